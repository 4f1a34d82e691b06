/*
 * Acts as a dialog click listener that forwards both the dialog and the integer identifying the
 * chosen button or item to OrderProductActivity.onClearAndAddClick.
 */
package com.calbeto.qahwa.orders.cart.ui;

import android.content.DialogInterface;


final class OrderProductActivity$$Lambda$11 implements DialogInterface.OnClickListener {
    private final OrderProductActivity activity;

    private OrderProductActivity$$Lambda$11(OrderProductActivity orderProductActivity) {
        this.activity = orderProductActivity;
    }

    public static DialogInterface.OnClickListener create(OrderProductActivity orderProductActivity) {
        return new OrderProductActivity$$Lambda$11(orderProductActivity);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        this.activity.onClearAndAddClick(dialogInterface, i);
    }
}
