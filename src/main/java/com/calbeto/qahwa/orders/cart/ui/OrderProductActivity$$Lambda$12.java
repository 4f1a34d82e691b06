/*
 * Acts as a dialog click listener with no captured state that forwards each click to the static
 * OrderProductActivity.onCancelClick.
 */
package com.calbeto.qahwa.orders.cart.ui;

import android.content.DialogInterface;


final class OrderProductActivity$$Lambda$12 implements DialogInterface.OnClickListener {
    /**
     * A single shared instance suffices because nothing is captured, so create always returns this
     * same object.
     */
    private static final OrderProductActivity$$Lambda$12 instance = new OrderProductActivity$$Lambda$12();

    private OrderProductActivity$$Lambda$12() {
    }

    public static DialogInterface.OnClickListener create() {
        return instance;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        OrderProductActivity.onCancelClick(dialogInterface, i);
    }
}
