/*
 * Acts as an RxJava one-argument action that hands each received value, cast to ProductDetails, to
 * OrderProductActivity.onProductLoaded.
 */
package com.calbeto.qahwa.orders.cart.ui;

import com.calbeto.qahwa.models.ProductDetails;


import rx.functions.Action1;

final class OrderProductActivity$$Lambda$7 implements Action1 {
    private final OrderProductActivity activity;

    private OrderProductActivity$$Lambda$7(OrderProductActivity orderProductActivity) {
        this.activity = orderProductActivity;
    }

    public static Action1 create(OrderProductActivity orderProductActivity) {
        return new OrderProductActivity$$Lambda$7(orderProductActivity);
    }

    @Override
    public void call(Object obj) {
        this.activity.onProductLoaded((ProductDetails) obj);
    }
}
