/*
 * Supplies the toolbar's cart action view. It inflates a layout holding a cart icon and a count
 * badge, loads the cart from OrdersManager on a computation thread, and updates both views on the
 * main thread. When the cart has items, the badge shows the count (or a fixed text above nine) and
 * both views fade to full opacity; an empty cart removes both views. Tapping the icon opens
 * CartActivity.
 */
package com.calbeto.qahwa.orders.cart.ui;

import android.content.Context;
import android.support.v4.view.ActionProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbeto.qahwa.R;
import com.calbeto.qahwa.orders.OrdersManager;
import com.calbeto.qahwa.orders.model.Cart;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CartActionProvider extends ActionProvider {
    private static final String TAG = CartActionProvider.class.getSimpleName();

    private ImageView mCartIconImageView;
    private TextView mCartItemsCountBadgeTextView;

    public CartActionProvider(Context context) {
        super(context);
    }

    @Override
    public View onCreateActionView() {
        // Inflated with no parent, so the root view's layout params are not resolved against a
        // container; init wires up the views inside this returned view.
        View actionView = LayoutInflater.from(getContext()).inflate(R.layout.layout_cart_action_provider, null);
        init(actionView);

        return actionView;
    }

    private void init(View actionView) {
        mCartIconImageView = (ImageView) actionView.findViewById(R.id.cart_icon_image_view);
        mCartItemsCountBadgeTextView = (TextView) actionView.findViewById(R.id.cart_items_count_badge_text_view);

        OrdersManager.getInstance(getContext()).loadCart()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Cart cart) -> {
                    int count = cart.getItemsCount();

                    // A count of 0 or below falls to the else branch and hides the icon and badge.
                    if (count > 0) {
                        // For example, 3 is formatted into the badge placeholder text, while 10 or
                        // more shows the fixed max string instead of a number.
                        if (count > 9) {
                           mCartItemsCountBadgeTextView.setText(getContext().getString(R.string.cart_items_count_max_text)) ;
                        } else {
                            mCartItemsCountBadgeTextView.setText(getContext().getString(R.string.cart_items_count_badge_text_holder, count));
                        }

                        // Only alpha is animated here; visibility is left as the layout set it.
                        mCartIconImageView.animate().alpha(1);
                        mCartItemsCountBadgeTextView.animate().alpha(1);

                    } else {
                        // GONE removes the views from layout instead of just making them
                        // transparent.
                        mCartIconImageView.setVisibility(View.GONE);
                        mCartItemsCountBadgeTextView.setVisibility(View.GONE);
                    }
                }, throwable -> {
                    Log.e(TAG, "Error Loading Cart", throwable);
                });


        // The listener is set straight away and does not wait for the cart load to finish.
        mCartIconImageView.setOnClickListener(view -> startShoppingCartActivity());
    }

    private void startShoppingCartActivity() {
        getContext().startActivity(CartActivity.getStartIntent(getContext()));
    }
}
