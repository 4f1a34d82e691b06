/*
 * Shows the cart screen: a toolbar tinted with the stored color, a CartFragment created for the
 * requested edit mode, and a loading overlay. The fragment reports back through
 * CartActionListener. A successful checkout opens a non-cancellable dialog whose OK button returns
 * to MainActivity; when the order is not marked favorite, a neutral button instead saves it as a
 * favorite through OrdersManager before the same redirect. The favorite request is tracked in a
 * CompositeSubscription that is created in onResume and unsubscribed in onPause; on failure the
 * base activity's error flow starts, and retry resends the kept order.
 */
package com.calbeto.qahwa.orders.cart.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.calbeto.qahwa.R;
import com.calbeto.qahwa.activities.BaseActivity;
import com.calbeto.qahwa.activities.MainActivity;
import com.calbeto.qahwa.orders.OrdersManager;
import com.calbeto.qahwa.orders.model.Order;
import com.calbeto.qahwa.utils.PrefManager;
import com.calbeto.qahwa.utils.Utils;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class CartActivity extends BaseActivity implements CartFragment.CartActionListener {

    private static final String TAG = CartActivity.class.getSimpleName();

    public static final String EXTRA_BRAND = "EXTRA_BRAND";
    public static final String EXTRA_OUTLET = "EXTRA_OUTLET";

    public static final String EXTRA_EDIT_MODE = "EXTRA_EDIT_MODE";

    private Toolbar mToolbar;
    private CompositeSubscription mSubscription;
    private Order mOrder;
    private View mLoadingLayout;


    /**
     * Carries no edit-mode extra, so init falls back to CartEditMode.EDIT.
     */
    public static Intent getStartIntent(Context context) {
        return new Intent(context, CartActivity.class);
    }

    /**
     * editMode should be one of the CartEditMode constants; init passes it on to the fragment.
     */
    public static Intent getStartIntent(Context context, int editMode) {
        Intent intent = new Intent(context, CartActivity.class);
        intent.putExtra(EXTRA_EDIT_MODE, editMode);

        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);

        init();
    }

    private void init() {
        // Defaults to EDIT when the extra is absent.
        int editMode = getIntent().getIntExtra(EXTRA_EDIT_MODE, CartEditMode.EDIT);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mToolbar.setTitle(R.string.cart_activity_title);
        setSupportActionBar(mToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        int color = PrefManager.getInstance().getCurrentColor();

        // -1 means no custom color has been stored
        if (color != -1) {
            mToolbar.setBackgroundColor(color);
            Utils.setStatusBarColor(color, getWindow());
        }

        mLoadingLayout = findViewById(R.id.layoutProgressBar);

        CartFragment cartFragment = (CartFragment) getSupportFragmentManager()
                .findFragmentById(R.id.cart_fragment);

        // After recreation the fragment manager restores the existing fragment, so a new fragment
        // and its listener are attached only when none is found.
        if (cartFragment == null) {
            cartFragment = CartFragment.newInstance(editMode);
            cartFragment.setCartActionListener(this);
            getSupportFragmentManager().beginTransaction().add(R.id.cart_fragment, cartFragment).commit();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // A fresh composite is needed on each resume, because one unsubscribed in onPause would
        // immediately unsubscribe anything added to it later.
        mSubscription = new CompositeSubscription();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mSubscription.unsubscribe();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        // The home/up arrow behaves like the back button.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public void onCheckoutSuccess(@NonNull Order order) {

        // Kept so the favorite button and retry can resend the same order.
        mOrder = order;

        AlertDialog.Builder builder;
        AlertDialog alertDialog;

        builder = new AlertDialog.Builder(this);
        String msg = getString(R.string.order_saved);
        // Non-cancellable, so the dialog closes only through one of its buttons.
        builder.setMessage(msg).setCancelable(false).
                setPositiveButton("Ok", (DialogInterface dialog, int id) -> {
                    finish();
                    dialog.dismiss();
                    Intent intent = new Intent(this, MainActivity.class);

                    Bundle extras = new Bundle();
                    // MainActivity receives pageRedirectFromOrderProduct set to 1; the favorite
                    // success path sends the same extra.
                    extras.putInt("pageRedirectFromOrderProduct", 1);

                    intent.putExtras(extras);

                    startActivity(intent);

                });

        // The neutral favorite button is added only when getIsFavorite() returns 0.
        if (order.getIsFavorite() == 0) {
            builder.setNeutralButton(R.string.add_to_favorite_button_text, (DialogInterface dialogInterface, int which) -> {
                dialogInterface.dismiss();

                addOrderToFavorites(mOrder);
            });
        }

        alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void onCartCleared() {
        // Clearing the cart closes this screen.
        finish();
    }

    private void addOrderToFavorites(Order order) {
        setLoadingIndicator(true);
        // Cancels any earlier request held in the composite before the new one is added.
        if (mSubscription != null) {
            mSubscription.clear();
            mSubscription = new CompositeSubscription();
        }
        Subscription subscription = OrdersManager.getInstance(this).addToFavorites(order)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Order favoriteOrder) -> {

                    // On success, opens MainActivity with the redirect extra and then finishes;
                    // the loading overlay stays visible as the activity closes.
                    Intent intent = new Intent(this, MainActivity.class);

                    Bundle extras = new Bundle();
                    extras.putInt("pageRedirectFromOrderProduct", 1);

                    intent.putExtras(extras);

                    startActivity(intent);

                    finish();

                }, (Throwable throwable) -> {
                    // On failure the overlay is hidden and the base error resolution starts with
                    // the arguments 0 and -1.
                    Log.e(TAG, "Error adding order to favorites", throwable);
                    setLoadingIndicator(false);
                    startResolveError(0, -1);
                });

        mSubscription.add(subscription);
    }

    private void setLoadingIndicator(boolean active) {
        // GONE takes the overlay out of layout entirely.
        int visibility = active ? View.VISIBLE : View.GONE;
        mLoadingLayout.setVisibility(visibility);
    }

    @Override
    public void retry() {
        // Runs the base retry handling first, then resends the order kept in mOrder.
        super.retry();

        addOrderToFavorites(mOrder);
    }
}
