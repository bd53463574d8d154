/*
 * Holds one shop booster as read-only data: an id from the Boosters enum, its display texts and
 * its price in coins. The class has no setters or constructor arguments.
 */
package com.garvolin.core.model;

import com.garvolin.core.model.enums.Boosters;

/**
 * A booster offered in the shop, bought with coins.
 */
public class Booster {

    private Boosters id;
    private String name;
    private String description;
    private int coins;

    public Boosters getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getCoins() {
        return coins;
    }
}
