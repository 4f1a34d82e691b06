/*
 * Acts as an RxJava one-argument action that routes each received value, cast to Throwable, to
 * OrderProductActivity.onClearCartError.
 */
package com.calbeto.qahwa.orders.cart.ui;


import rx.functions.Action1;

final class OrderProductActivity$$Lambda$14 implements Action1 {
    private final OrderProductActivity activity;

    private OrderProductActivity$$Lambda$14(OrderProductActivity orderProductActivity) {
        this.activity = orderProductActivity;
    }

    public static Action1 create(OrderProductActivity orderProductActivity) {
        return new OrderProductActivity$$Lambda$14(orderProductActivity);
    }

    @Override
    public void call(Object obj) {
        // A value that is not a Throwable throws ClassCastException at this cast, before the
        // activity is reached.
        this.activity.onClearCartError((Throwable) obj);
    }
}
