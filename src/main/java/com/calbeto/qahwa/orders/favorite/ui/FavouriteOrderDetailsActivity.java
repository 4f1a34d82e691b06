/*
 * Shows one order passed in through the Intent, hosting a FavoriteOrderFragment for it and
 * answering that fragment's checkout-success callback. Callers should build the Intent with
 * getStartIntent so the order sits under the key that init reads back. After a successful checkout
 * a dialog that cannot be dismissed by tapping outside it closes this screen and opens
 * MainActivity with a redirect flag.
 */
package com.calbeto.qahwa.orders.favorite.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.calbeto.qahwa.R;
import com.calbeto.qahwa.activities.BaseActivity;
import com.calbeto.qahwa.activities.MainActivity;
import com.calbeto.qahwa.orders.model.Order;

public class FavouriteOrderDetailsActivity extends BaseActivity implements FavoriteOrderFragment.OnOrderListener {

    private static final String TAG = FavouriteOrderDetailsActivity.class.getSimpleName();
    /**
     * Key shared by getStartIntent and init. Because init reads it with getParcelableExtra, Order
     * must be Parcelable.
     */
    public static final String EXTRA_ORDER = "EXTRA_ORDER";

    @NonNull
    public static Intent getStartIntent(@NonNull Context context, @NonNull Order order) {
        Intent intent = new Intent(context, FavouriteOrderDetailsActivity.class);
        intent.putExtra(EXTRA_ORDER, order);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite_order_details);
        init();
    }

    private void init() {
        Order order = getIntent().getParcelableExtra(EXTRA_ORDER);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.favorite_order_activity_title);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The fragment manager restores its fragments when the activity is recreated, for example
        // on rotation. Checking first means a second fragment is not stacked on top of the
        // restored one.
        FavoriteOrderFragment favoriteOrderFragment =
                (FavoriteOrderFragment) getSupportFragmentManager().findFragmentById(R.id.favorite_order_fragment);
        if (favoriteOrderFragment == null) {
            favoriteOrderFragment = FavoriteOrderFragment.newInstance(order);

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.favorite_order_fragment, favoriteOrderFragment)
                    .commit();
        }
        favoriteOrderFragment.setOnOrderListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The toolbar's up arrow acts like the back button, returning to whatever screen is
            // underneath rather than starting a fixed parent activity.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCheckoutSuccess() {
        // setCancelable(false) means back or an outside tap cannot close the dialog, so the Ok
        // button is the only way on from a completed checkout.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String msg = getString(R.string.order_saved);
        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("Ok", (dialog, which) -> {
                    // finish() removes this screen from the back stack, so pressing back in
                    // MainActivity does not return to the checked-out order.
                    finish();
                    dialog.dismiss();
                    Intent intent = new Intent(this, MainActivity.class);
                    Bundle extras = new Bundle();
                    // MainActivity receives 1 under this key.
                    extras.putInt("pageRedirectFromOrderProduct", 1);
                    intent.putExtras(extras);
                    startActivity(intent);
                });

        AlertDialog alert = builder.create();
        alert.show();
    }
}
