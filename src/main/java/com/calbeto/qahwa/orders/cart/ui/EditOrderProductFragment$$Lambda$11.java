/*
 * Acts as an RxJava one-argument action that routes each received value, cast to Throwable, to
 * EditOrderProductFragment.onCartUpdateError on the fragment captured by create.
 */
package com.calbeto.qahwa.orders.cart.ui;


import rx.functions.Action1;

final class EditOrderProductFragment$$Lambda$11 implements Action1 {
    private final EditOrderProductFragment fragment;

    private EditOrderProductFragment$$Lambda$11(EditOrderProductFragment editOrderProductFragment) {
        this.fragment = editOrderProductFragment;
    }

    public static Action1 create(EditOrderProductFragment editOrderProductFragment) {
        return new EditOrderProductFragment$$Lambda$11(editOrderProductFragment);
    }

    @Override
    public void call(Object obj) {
        // A value that is not a Throwable fails the cast with ClassCastException before the
        // fragment is reached.
        this.fragment.onCartUpdateError((Throwable) obj);
    }
}
