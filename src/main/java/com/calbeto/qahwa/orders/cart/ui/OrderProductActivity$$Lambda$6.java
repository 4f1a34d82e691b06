/*
 * Relays a click on any view to OrderProductActivity.onMinusClick, passing the clicked view
 * straight through.
 */
package com.calbeto.qahwa.orders.cart.ui;

import android.view.View;


final class OrderProductActivity$$Lambda$6 implements View.OnClickListener {
    /**
     * This is a final reference set once in the constructor, so the listener keeps this activity
     * reachable while it stays registered.
     */
    private final OrderProductActivity activity;

    private OrderProductActivity$$Lambda$6(OrderProductActivity orderProductActivity) {
        this.activity = orderProductActivity;
    }

    public static View.OnClickListener create(OrderProductActivity orderProductActivity) {
        return new OrderProductActivity$$Lambda$6(orderProductActivity);
    }

    @Override
    public void onClick(View view) {
        this.activity.onMinusClick(view);
    }
}
