/*
 * Adapts an RxJava Action1 error callback to a CartFragment: call casts the emitted value to
 * Throwable and hands it to the fragment's check-out click error handler.
 */
package com.calbeto.qahwa.orders.cart.ui;


import rx.functions.Action1;

final class CartFragment$$Lambda$5 implements Action1 {
    private final CartFragment fragment;

    private CartFragment$$Lambda$5(CartFragment cartFragment) {
        this.fragment = cartFragment;
    }

    /**
     * Each call returns a new instance bound to the given fragment.
     */
    public static Action1 create(CartFragment cartFragment) {
        return new CartFragment$$Lambda$5(cartFragment);
    }

    public void call(Object obj) {
        this.fragment.onCheckOutError((Throwable) obj);
    }
}
