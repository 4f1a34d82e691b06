package com.calbeto.qahwa.orders.cart.ui;


import rx.functions.Action1;

final /* synthetic */ class OrderProductActivity$$Lambda$14 implements Action1 {
    private static final OrderProductActivity$$Lambda$14 instance = new OrderProductActivity$$Lambda$14();

    private OrderProductActivity$$Lambda$14() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    @Override
    public void call(Object obj) {
        OrderProductActivity._lambda$clearCartAndAdd$13((Throwable) obj);
    }
}
