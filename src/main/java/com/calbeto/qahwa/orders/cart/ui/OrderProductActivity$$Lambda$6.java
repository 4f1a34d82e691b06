package com.calbeto.qahwa.orders.cart.ui;

import android.view.View;


final class OrderProductActivity$$Lambda$6 implements View.OnClickListener {
    private final OrderProductActivity arg$1;

    private OrderProductActivity$$Lambda$6(OrderProductActivity orderProductActivity) {
        this.arg$1 = orderProductActivity;
    }

    private static View.OnClickListener get$Lambda(OrderProductActivity orderProductActivity) {
        return new OrderProductActivity$$Lambda$6(orderProductActivity);
    }

    public static View.OnClickListener lambdaFactory$(OrderProductActivity orderProductActivity) {
        return new OrderProductActivity$$Lambda$6(orderProductActivity);
    }

    @Override
    public void onClick(View view) {
        this.arg$1.onMinusClick(view);
    }
}
