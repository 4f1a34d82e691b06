package com.calbeto.qahwa.orders.cart.ui;


import rx.functions.Action1;

final /* synthetic */ class EditOrderProductFragment$$Lambda$11 implements Action1 {
    private static final EditOrderProductFragment$$Lambda$11 instance = new EditOrderProductFragment$$Lambda$11();

    private EditOrderProductFragment$$Lambda$11() {
    }

    public static Action1 lambdaFactory$() {
        return instance;
    }

    @Override
    public void call(Object obj) {
        EditOrderProductFragment.onCartUpdateError((Throwable) obj);
    }
}
