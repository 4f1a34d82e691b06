/*
 * Relays a click on any view to EditOrderProductFragment.onAddon3Click, passing the clicked view
 * straight through.
 */
package com.calbeto.qahwa.orders.cart.ui;

import android.view.View;


final class EditOrderProductFragment$$Lambda$6 implements View.OnClickListener {
    private final EditOrderProductFragment fragment;

    private EditOrderProductFragment$$Lambda$6(EditOrderProductFragment editOrderProductFragment) {
        this.fragment = editOrderProductFragment;
    }

    /**
     * The constructor is private, so this factory is the only entry point, and every call builds a
     * new listener for the given fragment.
     */
    public static View.OnClickListener create(EditOrderProductFragment editOrderProductFragment) {
        return new EditOrderProductFragment$$Lambda$6(editOrderProductFragment);
    }

    @Override
    public void onClick(View view) {
        this.fragment.onAddon3Click(view);
    }
}
