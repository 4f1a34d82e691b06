/*
 * Acts as an RxJava one-argument action that sends each received value, cast to Throwable, to
 * OrderProductActivity.onAddToCartError.
 */
package com.calbeto.qahwa.orders.cart.ui;


import rx.functions.Action1;

final class OrderProductActivity$$Lambda$10 implements Action1 {
    private final OrderProductActivity activity;

    private OrderProductActivity$$Lambda$10(OrderProductActivity orderProductActivity) {
        this.activity = orderProductActivity;
    }

    public static Action1 create(OrderProductActivity orderProductActivity) {
        return new OrderProductActivity$$Lambda$10(orderProductActivity);
    }

    @Override
    public void call(Object obj) {
        // A value that is not a Throwable throws ClassCastException here, before the activity is
        // called.
        this.activity.onAddToCartError((Throwable) obj);
    }
}
