package com.calbeto.qahwa.orders.cart.ui;


import rx.functions.Action1;

final class OrderProductActivity$$Lambda$10 implements Action1 {
    private final OrderProductActivity arg$1;

    private OrderProductActivity$$Lambda$10(OrderProductActivity orderProductActivity) {
        this.arg$1 = orderProductActivity;
    }

    private static Action1 get$Lambda(OrderProductActivity orderProductActivity) {
        return new OrderProductActivity$$Lambda$10(orderProductActivity);
    }

    public static Action1 lambdaFactory$(OrderProductActivity orderProductActivity) {
        return new OrderProductActivity$$Lambda$10(orderProductActivity);
    }

    @Override
    public void call(Object obj) {
        this.arg$1.onAddToCartError((Throwable) obj);
    }
}
