package com.calbeto.qahwa.orders.cart.ui;

import com.calbeto.qahwa.orders.model.Cart;


import rx.functions.Action1;

final class OrderProductActivity$$Lambda$9 implements Action1 {
    private final OrderProductActivity arg$1;

    private OrderProductActivity$$Lambda$9(OrderProductActivity orderProductActivity) {
        this.arg$1 = orderProductActivity;
    }

    private static Action1 get$Lambda(OrderProductActivity orderProductActivity) {
        return new OrderProductActivity$$Lambda$9(orderProductActivity);
    }

    public static Action1 lambdaFactory$(OrderProductActivity orderProductActivity) {
        return new OrderProductActivity$$Lambda$9(orderProductActivity);
    }

    @Override
    public void call(Object obj) {
        this.arg$1.onAddedToCart((Cart) obj);
    }
}
