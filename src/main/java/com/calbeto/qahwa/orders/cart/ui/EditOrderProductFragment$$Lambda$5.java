/*
 * Relays a click on any view to EditOrderProductFragment.onAddon2Click, passing the clicked view
 * straight through.
 */
package com.calbeto.qahwa.orders.cart.ui;

import android.view.View;


final class EditOrderProductFragment$$Lambda$5 implements View.OnClickListener {
    /**
     * This is a final reference set once in the constructor, so the listener keeps this fragment
     * reachable for as long as it stays attached.
     */
    private final EditOrderProductFragment fragment;

    private EditOrderProductFragment$$Lambda$5(EditOrderProductFragment editOrderProductFragment) {
        this.fragment = editOrderProductFragment;
    }

    public static View.OnClickListener create(EditOrderProductFragment editOrderProductFragment) {
        return new EditOrderProductFragment$$Lambda$5(editOrderProductFragment);
    }

    @Override
    public void onClick(View view) {
        this.fragment.onAddon2Click(view);
    }
}
