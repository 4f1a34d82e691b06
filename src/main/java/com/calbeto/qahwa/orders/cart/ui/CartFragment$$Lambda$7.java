/*
 * Forwards each value from an RxJava stream, cast to Cart, to the plus-click handler of the
 * CartFragment captured when the instance was built.
 */
package com.calbeto.qahwa.orders.cart.ui;

import com.calbeto.qahwa.orders.model.Cart;


import rx.functions.Action1;

final class CartFragment$$Lambda$7 implements Action1 {
    private final CartFragment fragment;

    private CartFragment$$Lambda$7(CartFragment cartFragment) {
        this.fragment = cartFragment;
    }

    /**
     * Returns a new instance on every call, and that instance keeps the fragment reference for as
     * long as it is held.
     */
    public static Action1 create(CartFragment cartFragment) {
        return new CartFragment$$Lambda$7(cartFragment);
    }

    public void call(Object obj) {
        this.fragment.onCountIncreased((Cart) obj);
    }
}
