/*
 * Read-only holder for a favourite product's name, its size name and its add-ons; it has no
 * setters and only the default constructor.
 */
package com.calbeto.qahwa.orders.model;

import java.util.List;

public class FavouriteProduct {
    private String product_name;
    private String size_name;
    private List<FavouriteProductAddon> product_add_ons;

    public String getProduct_name() {
        return product_name;
    }

    public String getSize_name() {
        return size_name;
    }

    public List<FavouriteProductAddon> getProductAddOns() {
        return product_add_ons;
    }
}
