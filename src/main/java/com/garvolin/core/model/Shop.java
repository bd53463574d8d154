/*
 * Groups the shop's three kinds of offers (boosters, upgrades and coin sales) as lists exposed
 * through getters only. Nothing here fills them.
 */
package com.garvolin.core.model;

import java.util.List;

public class Shop {

    private List<Booster> boosters;
    private List<Upgrade> upgrades;
    private List<Sale> sales;

    public List<Booster> getBoosters() {
        return boosters;
    }

    public List<Upgrade> getUpgrades() {
        return upgrades;
    }

    public List<Sale> getSales() {
        return sales;
    }
}
