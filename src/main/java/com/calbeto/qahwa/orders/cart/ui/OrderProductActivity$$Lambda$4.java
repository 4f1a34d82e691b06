/*
 * Relays a click on any view to OrderProductActivity.onAddon3Click, passing the clicked view
 * straight through.
 */
package com.calbeto.qahwa.orders.cart.ui;

import android.view.View;


final class OrderProductActivity$$Lambda$4 implements View.OnClickListener {
    private final OrderProductActivity activity;

    private OrderProductActivity$$Lambda$4(OrderProductActivity orderProductActivity) {
        this.activity = orderProductActivity;
    }

    public static View.OnClickListener create(OrderProductActivity orderProductActivity) {
        return new OrderProductActivity$$Lambda$4(orderProductActivity);
    }

    @Override
    public void onClick(View view) {
        // The call goes to the activity captured in create, whichever view raised the click.
        this.activity.onAddon3Click(view);
    }
}
