/*
 * Acts as an RxJava one-argument action that passes each received value, cast to Cart, to
 * OrderProductActivity.onCartCleared.
 */
package com.calbeto.qahwa.orders.cart.ui;

import com.calbeto.qahwa.orders.model.Cart;


import rx.functions.Action1;

final class OrderProductActivity$$Lambda$13 implements Action1 {
    private final OrderProductActivity activity;

    private OrderProductActivity$$Lambda$13(OrderProductActivity orderProductActivity) {
        this.activity = orderProductActivity;
    }

    public static Action1 create(OrderProductActivity orderProductActivity) {
        return new OrderProductActivity$$Lambda$13(orderProductActivity);
    }

    @Override
    public void call(Object obj) {
        this.activity.onCartCleared((Cart) obj);
    }
}
