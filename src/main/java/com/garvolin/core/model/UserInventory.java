/*
 * Tracks what a user owns: boosters as a map from name to an Integer, and upgrades as a set of
 * names. Both start empty.
 */
package com.garvolin.core.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class UserInventory {


    /**
     * A HashMap holds one value per key and no order, so putting a key again replaces its value.
     */
    private Map<String, Integer> boosters;

    private Set<String> upgrades;

    public UserInventory() {
        boosters = new HashMap<>();
        upgrades = new HashSet<>();
    }

    public Map<String, Integer> getBoosters() {
        return boosters;
    }

    /**
     * Keeps the caller's map itself, so later changes by the caller show here, and null makes
     * getBoosters return null.
     */
    public void setBoosters(Map<String, Integer> boosters) {
        this.boosters = boosters;
    }

    public Set<String> getUpgrades() {
        return upgrades;
    }

    public void setUpgrades(Set<String> upgrades) {
        this.upgrades = upgrades;
    }

    @Override
    public String toString() {
        return "UserInventory{" +
                "boosters=" + boosters +
                ", upgrades=" + upgrades +
                '}';
    }
}
