/*
 * Integer edit-mode constants for CartFragment; CartActivity defaults to EDIT.
 */
package com.calbeto.qahwa.orders.cart.ui;

public class CartEditMode {

    public static final int EDIT = 0;
    public static final int NO_EDIT = 1;

}
