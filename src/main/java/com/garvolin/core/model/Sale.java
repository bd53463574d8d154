package com.garvolin.core.model;

import java.util.List;

/**
 * A coin sale offered in the shop, bought through the store.
 */
public class Sale {

    private String id;
    private String name;
    private String description;
    private String appleProductId;
    private int price; // in cents
    private List<String> icons; // paths relative to the base url, one per screen density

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

    public List<String> getIcons() {
        return icons;
    }
}
