/*
 * Acts as an RxJava one-argument action that passes each value it receives to
 * EditOrderProductFragment.onCartUpdated, after casting it to Cart.
 */
package com.calbeto.qahwa.orders.cart.ui;

import com.calbeto.qahwa.orders.model.Cart;


import rx.functions.Action1;

final class EditOrderProductFragment$$Lambda$10 implements Action1 {
    private final EditOrderProductFragment fragment;

    private EditOrderProductFragment$$Lambda$10(EditOrderProductFragment editOrderProductFragment) {
        this.fragment = editOrderProductFragment;
    }

    public static Action1 create(EditOrderProductFragment editOrderProductFragment) {
        return new EditOrderProductFragment$$Lambda$10(editOrderProductFragment);
    }

    @Override
    public void call(Object obj) {
        this.fragment.onCartUpdated((Cart) obj);
    }
}
