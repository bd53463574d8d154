/*
 * Pairs a Boosters value with an int icon resource id, and getters and setters read or replace
 * each one.
 */
package com.garvolin.core.model;

import com.garvolin.core.model.enums.Boosters;

public class UserInventoryItem {
    /**
     * Package-private, so classes in this package can also change these fields directly, without
     * the setters.
     */
    Boosters booster;
    int iconResId;

    public UserInventoryItem(Boosters booster, int iconResId) {
        this.booster = booster;
        this.iconResId = iconResId;
    }

    public Boosters getBooster() {
        return booster;
    }

    public void setBooster(Boosters booster) {
        this.booster = booster;
    }

    public int getIconResId() {
        return iconResId;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    @Override
    public String toString() {
        return "UserInventoryItem{" +
                "booster=" + booster +
                ", iconResId=" + iconResId +
                '}';
    }
}
