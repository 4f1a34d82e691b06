/*
 * Shows the history screen for one Order, which arrives as a parcelable extra, under a toolbar
 * whose up arrow acts as back. On first creation it adds an OrderHistoryFragment built from that
 * order; it registers itself as the cancel listener of that fragment or of the restored one. A
 * confirmed cancellation inside the fragment therefore closes this screen.
 */
package com.calbeto.qahwa.orders.history.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.calbeto.qahwa.R;
import com.calbeto.qahwa.activities.BaseActivity;
import com.calbeto.qahwa.orders.model.Order;

public class OrderHistoryActivity extends BaseActivity implements OrderHistoryFragment.OnOrderCanceledListener {
    public static final String
            EXTRA_ORDER = "EXTRA_ORDER";

    private static final String
            TAG = OrderHistoryActivity.class.getSimpleName();

    /**
     * Build the launching intent here so the extra key always matches the one init reads back.
     */
    public static Intent getStartIntent(@NonNull Context context, @NonNull Order order) {
        Intent intent = new Intent(context, OrderHistoryActivity.class);

        intent.putExtra(EXTRA_ORDER, order);

        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_order_history);

        init();
    }

    private void init() {
        Order order =
                getIntent().getParcelableExtra(EXTRA_ORDER);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.order_history_activity_title);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // After recreation the fragment manager restores the fragment itself, so a new one is
        // added only when none is found. The cancel listener is set on either.
        OrderHistoryFragment fragment = (OrderHistoryFragment) getSupportFragmentManager().findFragmentById(R.id.order_history_fragment);

        if (fragment == null) {
            fragment = OrderHistoryFragment.newInstance(order);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.order_history_fragment, fragment)
                    .commit();
        }
        fragment.setOnOrderCanceledListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // The toolbar's up arrow reports android.R.id.home and is handled as back; any other item
        // falls through to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();

                handled = true;

                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onOrderCanceled() {
        finish();
    }
}
