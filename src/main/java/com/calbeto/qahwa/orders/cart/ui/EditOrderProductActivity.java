/*
 * Hosts an EditOrderProductFragment for the one order product passed in the launching intent, and
 * tints the status bar with the saved color. When the fragment signals that editing is done, the
 * activity reports RESULT_OK and closes. Build the launching intent with getStartIntent so the
 * product extra is present.
 */
package com.calbeto.qahwa.orders.cart.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.calbeto.qahwa.R;
import com.calbeto.qahwa.activities.BaseActivity;
import com.calbeto.qahwa.orders.model.OrderProduct;
import com.calbeto.qahwa.utils.PrefManager;
import com.calbeto.qahwa.utils.Utils;

public class EditOrderProductActivity extends BaseActivity implements EditOrderProductFragment.OnEditActionListener {

    /**
     * Intent extra key under which the parcelable OrderProduct is stored.
     */
    public final static String EXTRA_ORDER_PRODUCT = "EXTRA_ORDER_PRODUCT";

    @NonNull
    public static Intent getStartIntent(@NonNull Context context, @NonNull OrderProduct orderProduct) {
        Intent intent = new Intent(context, EditOrderProductActivity.class);
        intent.putExtra(EXTRA_ORDER_PRODUCT, orderProduct);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_order_product);
        init();
    }

    private void init() {

        int currentColor = PrefManager.getInstance().getCurrentColor();
        // A stored color of -1 leaves the status bar unchanged.
        if (currentColor != -1) {
            Utils.setStatusBarColor(currentColor, getWindow());
        }

        OrderProduct orderProduct = getIntent().getParcelableExtra(EXTRA_ORDER_PRODUCT);

        EditOrderProductFragment editOrderProductFragment = (EditOrderProductFragment)
                getSupportFragmentManager().findFragmentById(R.id.edit_order_product_fragment);

        // A fragment already restored into the container after recreation is kept. Only a fresh
        // start creates one from the intent's product and registers this activity as its listener.
        if (editOrderProductFragment == null) {
            editOrderProductFragment = EditOrderProductFragment.newInstance(orderProduct);

            editOrderProductFragment.setOnEditActionListener(this);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.edit_order_product_fragment, editOrderProductFragment)
                    .commit();
        }


    }

    @Override
    public void onEditDone() {
        // The result carries no data, so the caller learns only that the edit finished.
        setResult(RESULT_OK);
        finish();
    }


}
