/*
 * Read-only holder for the name of one add-on on a favourite product.
 */
package com.calbeto.qahwa.orders.model;

public class FavouriteProductAddon {
    private String name;

    public String getName() {
        return name;
    }
}
