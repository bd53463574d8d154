package com.garvolin.core.model;

/**
 * An upgrade offered in the shop, bought through the store.
 */
public class Upgrade {

    private String id;
    private String name;
    private String description;
    private String appleProductId;
    private int price; // in cents

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getAppleProductId() {
        return appleProductId;
    }

    public int getPrice() {
        return price;
    }
}
