/*
 * Acts as an RxJava one-argument action that hands each received value, cast to Throwable, to
 * EditOrderProductFragment.onProductLoadError on the captured fragment.
 */
package com.calbeto.qahwa.orders.cart.ui;


import rx.functions.Action1;

final class EditOrderProductFragment$$Lambda$9 implements Action1 {
    private final EditOrderProductFragment fragment;

    private EditOrderProductFragment$$Lambda$9(EditOrderProductFragment editOrderProductFragment) {
        this.fragment = editOrderProductFragment;
    }

    public static Action1 create(EditOrderProductFragment editOrderProductFragment) {
        return new EditOrderProductFragment$$Lambda$9(editOrderProductFragment);
    }

    @Override
    public void call(Object obj) {
        // Any value that is not a Throwable fails this cast with ClassCastException before the
        // fragment sees it.
        this.fragment.onProductLoadError((Throwable) obj);
    }
}
