package com.calbeto.qahwa.orders.cart.ui;

import android.view.View;


final class EditOrderProductFragment$$Lambda$6 implements View.OnClickListener {
    private final EditOrderProductFragment arg$1;

    private EditOrderProductFragment$$Lambda$6(EditOrderProductFragment editOrderProductFragment) {
        this.arg$1 = editOrderProductFragment;
    }

    private static View.OnClickListener get$Lambda(EditOrderProductFragment editOrderProductFragment) {
        return new EditOrderProductFragment$$Lambda$6(editOrderProductFragment);
    }

    public static View.OnClickListener lambdaFactory$(EditOrderProductFragment editOrderProductFragment) {
        return new EditOrderProductFragment$$Lambda$6(editOrderProductFragment);
    }

    @Override
    public void onClick(View view) {
        this.arg$1.onAddon3Click(view);
    }
}
