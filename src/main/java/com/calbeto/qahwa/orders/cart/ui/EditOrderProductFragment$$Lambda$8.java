/*
 * Acts as an RxJava one-argument action that passes each received value, cast to ProductDetails,
 * to EditOrderProductFragment.onProductLoaded.
 */
package com.calbeto.qahwa.orders.cart.ui;

import com.calbeto.qahwa.models.ProductDetails;


import rx.functions.Action1;

final class EditOrderProductFragment$$Lambda$8 implements Action1 {
    private final EditOrderProductFragment fragment;

    private EditOrderProductFragment$$Lambda$8(EditOrderProductFragment editOrderProductFragment) {
        this.fragment = editOrderProductFragment;
    }

    public static Action1 create(EditOrderProductFragment editOrderProductFragment) {
        return new EditOrderProductFragment$$Lambda$8(editOrderProductFragment);
    }

    @Override
    public void call(Object obj) {
        this.fragment.onProductLoaded((ProductDetails) obj);
    }
}
