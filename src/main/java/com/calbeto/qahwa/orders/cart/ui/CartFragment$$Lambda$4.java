/*
 * Adapts an RxJava Action1 to the CartFragment it was built with: call casts the emitted value to
 * Order and passes it to that fragment's check-out click handler.
 */
package com.calbeto.qahwa.orders.cart.ui;

import com.calbeto.qahwa.orders.model.Order;


import rx.functions.Action1;

final class CartFragment$$Lambda$4 implements Action1 {
    private final CartFragment fragment;

    private CartFragment$$Lambda$4(CartFragment cartFragment) {
        this.fragment = cartFragment;
    }

    public static Action1 create(CartFragment cartFragment) {
        return new CartFragment$$Lambda$4(cartFragment);
    }

    public void call(Object obj) {
        // The cast throws ClassCastException if the stream emits anything other than an Order.
        this.fragment.onCheckedOut((Order) obj);
    }
}
