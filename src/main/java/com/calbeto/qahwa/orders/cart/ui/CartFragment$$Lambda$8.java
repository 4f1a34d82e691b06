/*
 * Passes each Throwable to a static CartFragment handler for plus-click errors.
 */
package com.calbeto.qahwa.orders.cart.ui;


import rx.functions.Action1;

final class CartFragment$$Lambda$8 implements Action1 {
    /**
     * No fragment is captured, so one shared instance serves every caller.
     */
    private static final CartFragment$$Lambda$8 instance = new CartFragment$$Lambda$8();

    private CartFragment$$Lambda$8() {
    }

    public static Action1 create() {
        return instance;
    }

    public void call(Object obj) {
        CartFragment.onCountIncreaseError((Throwable) obj);
    }
}
