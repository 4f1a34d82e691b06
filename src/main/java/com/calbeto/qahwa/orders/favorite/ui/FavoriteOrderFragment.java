/*
 * Shows a saved favorite order as a list with its total and, on request, reorders it by copying
 * its products into the cart, checking the cart out and then clearing it. The steps are chained Rx
 * calls through OrdersManager: onAddToCartClick adds the order only when the cart is empty, its
 * success calls orderNow, whose success shows a toast and calls clearCart, which finally notifies
 * OnOrderListener. A non-empty cart instead raises a dialog whose clear option empties the cart
 * and restarts the add step. getTotalCost rewrites each product's stored price to include its
 * addons, and the adapter later shows that rewritten price.
 */
package com.calbeto.qahwa.orders.favorite.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.calbeto.qahwa.R;
import com.calbeto.qahwa.data.CountriesDataSource;
import com.calbeto.qahwa.data.OutletClosedException;
import com.calbeto.qahwa.fragments.BaseFragment;
import com.calbeto.qahwa.models.Brand;
import com.calbeto.qahwa.models.Country;
import com.calbeto.qahwa.models.Outlet;
import com.calbeto.qahwa.orders.OrdersManager;
import com.calbeto.qahwa.orders.cart.ui.CartActivity;
import com.calbeto.qahwa.orders.model.Order;
import com.calbeto.qahwa.orders.model.OrderProduct;
import com.calbeto.qahwa.orders.model.OrderProductAddon;

import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class FavoriteOrderFragment extends BaseFragment {

    private static final String TAG = FavoriteOrderFragment.class.getSimpleName();

    public static final String ARG_ORDER = "ARG_ORDER";

    /**
     * Id for the checkout step; orderNow stores it in mTask so onResolveErrorRetry knows to rerun
     * checkout.
     */
    private static final int TASK_CHECK_OUT = 0;

    private View mProgressLayout;
    /**
     * Holds at most one live Rx call: each starter unsubscribes the previous one before storing
     * its own, and onDestroy cancels whatever is left.
     */
    private Subscription mSubscription;
    private Order mOrder;
    private List<OrderProduct> mItems;
    private FavoriteOrderProductsAdapter mAdapter;
    /**
     * Stays -1 until orderNow runs, so a retry before any checkout attempt does nothing.
     */
    private int mTask = -1;
    /**
     * True once product prices include their addon prices; it keeps getTotalCost from adding
     * addons a second time, since it rewrites prices in place.
     */
    private boolean mPricesFolded;


    /**
     * May stay null; every notification checks for null first.
     */
    private OnOrderListener mOnOrderListener;

    public interface OnOrderListener {
        void onCheckoutSuccess();
    }

    @NonNull
    public static FavoriteOrderFragment newInstance(@NonNull Order order) {
        // The order travels as a Parcelable argument so it survives fragment recreation; onCreate
        // reads it back.
        FavoriteOrderFragment fragment = new FavoriteOrderFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_ORDER, order);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnOrderListener(OnOrderListener listener) {
        mOnOrderListener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            mOrder = arguments.getParcelable(ARG_ORDER);
        }
        // a restored fragment reads back the order whose prices it already folded
        mPricesFolded = savedInstanceState != null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_favorite_order, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are built here rather than in onCreateView; init returns early when there is no
        // view.
        init(getView());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
    }

    private void init(View view) {
        if (view == null) {
            return;
        }

        // Runs before the adapter is created, so each product's price already includes its addons
        // when rows are bound.
        int totalCost = getTotalCost(mOrder);


        mProgressLayout = view.findViewById(R.id.layoutProgressBar);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.order_items_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        mItems = mOrder.getOrderProducts();
        mAdapter = new FavoriteOrderProductsAdapter(getContext(), mItems, mOrder);

        recyclerView.setAdapter(mAdapter);

        String currency = getCurrency(mOrder);

        TextView costTextView = (TextView) view.findViewById(R.id.total_cost_text_view);
        // The total is an int already rounded in getTotalCost; currency may be an empty string.
        costTextView.setText(getString(R.string.total_price_text_holder, totalCost, currency));

        Button addToCartButton = (Button) view.findViewById(R.id.add_to_cart_button);
        addToCartButton.setOnClickListener(v -> onAddToCartClick());
    }

    // Folds each product's addon prices into its stored price once and sums count * price over all
    // products, rounded like the cart's total.
    private int getTotalCost(Order order) {
        double totalCost = 0;
        for (OrderProduct orderProduct : order.getOrderProducts()) {
            // Example: price 10 with addons 2 and 1.5 becomes 13.5; with count 3 the product adds
            // 40.5, and as the only product it rounds to a total of 41.
            double productPrice = orderProduct.getPrice();
            if (!mPricesFolded) {
                for (OrderProductAddon orderProductAddon : orderProduct.getOrderProductAddons()) {
                    productPrice += orderProductAddon.getPrice();
                }

                orderProduct.setPrice(productPrice);
            }

            totalCost += orderProduct.getCount() * productPrice;
        }
        // Set after the loop so a later call uses the stored prices instead of adding the addons
        // again.
        mPricesFolded = true;
        return (int) Math.round(totalCost);
    }

    private String getCurrency(Order order) {
        // Stays empty when the order has no outlet, no brand, or the brand's country id finds no
        // country; the outlet is only checked for presence.
        String currency = "";
        Outlet orderOutlet = order.getOutlet();
        if (orderOutlet != null) {
            Brand orderBrand = order.getBrand();
            if (orderBrand != null) {
                Country country = CountriesDataSource.getInstance().getCountry(orderBrand.getCountryId());
                if (country != null) {
                    currency = country.getCurrency();
                }
            }
        }
        return currency;
    }

    private void onAddToCartClick() {

        //Move items of order to cart order
        boolean cartEmpty = OrdersManager.getInstance(getContext()).isCartEmpty();
        // Only an empty cart receives the order; otherwise the user chooses in a dialog.
        if (cartEmpty) {
            setLoadingLayoutVisible(true);
            if (mSubscription != null && !mSubscription.isUnsubscribed()) {
                mSubscription.unsubscribe();
            }

            // Work runs on the computation scheduler and results arrive on the main thread because
            // both callbacks touch views; success goes straight on to checkout with the loading
            // layout still visible.
            mSubscription = OrdersManager.getInstance(getContext()).addToCart(mOrder)
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(cart -> orderNow()
                            , throwable -> {
                                Log.e(TAG, "Error adding order to cart", throwable);
                                setLoadingLayoutVisible(false);
                                // mTask is left unchanged here, so onResolveErrorRetry acts only
                                // if orderNow set it earlier.
                                startResolveError(0, -1, true, false);
                            });
        } else {
            showNotEmptyCartDialog();
        }
    }

    private void showNotEmptyCartDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.check_out_favorite_not_empty_cart_msg);
        // Clearing empties the cart and then reruns onAddToCartClick, which now finds it empty and
        // proceeds; the positive button only dismisses.
        builder.setNeutralButton(R.string.clear_confirm_button_text, (dialogInterface, i) -> clearCartAndOrder());
        builder.setNegativeButton(R.string.show_cart_button_text, (dialogInterface, i) -> showCart());
        builder.setPositiveButton(R.string.cancel_button_text, null);
        builder.show();
    }

    private void clearCartAndOrder() {
        // This subscription is not kept in mSubscription, so onDestroy does not cancel it.
        OrdersManager.getInstance(getContext()).clearCart()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(cart -> {
                    onAddToCartClick();
                }, throwable -> {
                    Log.e(TAG, "Error clearing cart", throwable);
                    startResolveError(0, -1, true, false);
                });
    }

    private void showCart() {
        startActivity(CartActivity.getStartIntent(getContext()));
    }

    private void orderNow() {
        // Recorded before the call so onResolveErrorRetry can rerun checkout after a failure.
        mTask = TASK_CHECK_OUT;
        setLoadingLayoutVisible(true);
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }

        // Checkout runs on the io scheduler, unlike the cart operations, which use computation.
        mSubscription = OrdersManager.getInstance(getContext()).checkOutCart()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(order -> {
                    setLoadingLayoutVisible(false);
                    onCheckoutSuccess();
                }, throwable -> {
                    setLoadingLayoutVisible(false);
                    String title = "Error Checking Out";
                    String message = throwable.getMessage();
                    // A closed outlet gets a fixed title and message; other failures show the
                    // throwable's own message.
                    if (throwable instanceof OutletClosedException) {
                        title = "Closed Outlet";
                        message = "Can't check out order right now";
                    }
                    startResolveError(TASK_CHECK_OUT, -1, title, message, true, false);
                });
    }

    private void onCheckoutSuccess() {
        Toast.makeText(getContext(), "Checkout Successful", Toast.LENGTH_LONG).show();
        // The cart is emptied only after a successful checkout.
        clearCart();
    }

    private void clearCart() {
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }

        mSubscription = OrdersManager.getInstance(getContext()).clearCart()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(cart -> {
                    if (mOnOrderListener != null) {
                        mOnOrderListener.onCheckoutSuccess();
                    }
                }, throwable -> {
                    // the order is placed even when the cart could not be cleared
                    Log.e(TAG, "Error clearing cart", throwable);
                    if (mOnOrderListener != null) {
                        mOnOrderListener.onCheckoutSuccess();
                    }
                });
    }

    private void setLoadingLayoutVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        // Requires init to have run, since mProgressLayout is assigned there.
        mProgressLayout.setVisibility(visibility);
    }

    @Override
    public void onResolveErrorRetry() {
        super.onResolveErrorRetry();
        // Only the checkout step can be retried; any other mTask value, including the initial -1,
        // does nothing.
        switch (mTask) {
            case TASK_CHECK_OUT: {
                orderNow();
                break;
            }
        }
    }
}
