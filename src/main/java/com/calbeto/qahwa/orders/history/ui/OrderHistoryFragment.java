/*
 * Shows one order's products, total and status, and lets the user cancel a pending or in-progress
 * order or rate a delivered one. The order comes from the fragment arguments in onCreate, and
 * views are wired in onActivityCreated through init. Cancel and rate requests go through
 * OrdersManager on the io scheduler and deliver their results on the main thread. They are held in
 * a CompositeSubscription that is created in onResume and unsubscribed in onPause. mTask records
 * which request ran last, so onResolveErrorRetry can repeat it after an error.
 */
package com.calbeto.qahwa.orders.history.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.calbeto.qahwa.R;
import com.calbeto.qahwa.data.CountriesDataSource;
import com.calbeto.qahwa.fragments.BaseFragment;
import com.calbeto.qahwa.models.Brand;
import com.calbeto.qahwa.models.Country;
import com.calbeto.qahwa.models.Outlet;
import com.calbeto.qahwa.orders.OrdersManager;
import com.calbeto.qahwa.orders.model.Order;
import com.calbeto.qahwa.orders.model.OrderProduct;
import com.calbeto.qahwa.orders.model.OrderReview;
import com.calbeto.qahwa.utils.Global;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class OrderHistoryFragment extends BaseFragment {
    public static final String
            ARG_ORDER = "ARG_ORDER";

    private static final String
            TAG = OrderHistoryFragment.class.getSimpleName();

    /**
     * Values for mTask, naming which request a retry repeats.
     */
    private static final int
            TASK_CANCEL_ORDER = 0,
            TASK_RATE_ORDER = 1;

    private Order
            mOrder;
    private Button
            mCancelOrderButton;
    private ProgressBar
            mCancelProgressBar;
    private OrderProductsAdapter
            mAdapter;
    private View
            mLoadingLayout,
            mRateOrderLayout;
    private RatingBar
            mRatingBar;
    private TextView
            mRateOrderLabelTextView;

    /**
     * Created in onResume and unsubscribed in onPause, so pending requests are dropped when the
     * fragment leaves the foreground; it is null before the first onResume.
     */
    private CompositeSubscription
            mSubscription;

    private List<OrderProduct>
            mItems;

    private OnOrderCanceledListener
            mOnOrderCanceledListener;

    /**
     * The last request started; it defaults to 0, which is TASK_CANCEL_ORDER, until a request sets
     * it.
     */
    private int
            mTask;

    /**
     * The order goes into the arguments bundle rather than a field because the framework keeps
     * arguments when it recreates the fragment.
     */
    public static OrderHistoryFragment newInstance(@NonNull Order order) {
        OrderHistoryFragment fragment =
                new OrderHistoryFragment();
        Bundle args =
                new Bundle();

        args.putParcelable(ARG_ORDER, order);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args =
                getArguments();

        if (args != null) {
            mOrder = args.getParcelable(ARG_ORDER);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_history, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A fresh instance is needed on each resume, because an unsubscribed CompositeSubscription
        // immediately unsubscribes anything added to it later.
        mSubscription =
                new CompositeSubscription();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unsubscribing stops pending cancel or rate callbacks from touching views after the
        // fragment pauses.
        mSubscription.unsubscribe();
        mSubscription.clear();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View view =
                getView();

        // getView is null if onCreateView returned no view, and init then does nothing.
        init(view);
    }

    private void init(@Nullable View view) {
        if (view != null) {
            mLoadingLayout =
                    view.findViewById(R.id.layoutProgressBar);
            mCancelOrderButton =
                    (Button) view.findViewById(R.id.cancel_order_button);
            mCancelOrderButton.setOnClickListener(v -> onCancelClick());
            mCancelProgressBar =
                    (ProgressBar) view.findViewById(R.id.cancel_order_progress_bar);
            mRateOrderLayout =
                    view.findViewById(R.id.rate_order_layout);
            mRateOrderLabelTextView =
                    (TextView) view.findViewById(R.id.rate_order_label_text_view);
            mRatingBar =
                    (RatingBar) view.findViewById(R.id.order_rating_bar);
            // The fromUser check filters out the setRating call made by showOrderReview, so only a
            // user's touch sends a rating.
            mRatingBar.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> {
                if (fromUser) {
                    onRatingChanged(rating);
                }
            });
            RecyclerView orderProductsRecyclerView =
                    (RecyclerView) view.findViewById(R.id.order_products_recycler_view);
            orderProductsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
            orderProductsRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

            mItems =
                    new ArrayList<>();
            // Copies the products into a new list for the adapter; mOrder must be non-null here,
            // so the fragment needs ARG_ORDER in its arguments.
            mItems.addAll(mOrder.getOrderProducts());

            mAdapter = new OrderProductsAdapter(getContext(), mItems, mOrder);
            orderProductsRecyclerView.setAdapter(mAdapter);

            String currency =
                    getCurrency(mOrder);
            int totalCost =
                    mOrder.getFinalCost();

            TextView totalCostTextView =
                    (TextView) view.findViewById(R.id.total_cost_text_view);
            totalCostTextView.setText(getString(R.string.total_price_text_holder, totalCost, currency));

            int status =
                    mOrder.getStatus();
            // Status codes 0, 1 and 2 map to labels, and any other value leaves the label empty.
            String statusText = "";
            switch (status) {
                case 0:
                    statusText = "Pending";
                    break;
                case 1:
                    statusText = "In Progress";
                    break;
                case 2:
                    statusText = "Delivered";
                    break;
            }

            mCancelOrderButton.setText(getString(R.string.cancel_order_button_text, statusText));

            // Statuses 0 and 1 allow cancelling and status 2 shows rating; any other value leaves
            // the layout's default visibility unchanged.
            switch (status) {
                case 0:
                case 1: {
                    // Cancel button stays disabled until the progress animation completes
                    mRateOrderLayout.setVisibility(View.GONE);
                    mCancelOrderButton.setVisibility(View.VISIBLE);
                    mCancelOrderButton.setEnabled(false);
                    mCancelProgressBar.setVisibility(View.VISIBLE);

                    // Animates the bar from 0 to 100 over 6000 ms; ProgressBarAnimation enables
                    // the button once the bar reaches 100.
                    ProgressBarAnimation anim = new ProgressBarAnimation(mCancelProgressBar, 0, 100);
                    anim.setDuration(6000);
                    mCancelProgressBar.startAnimation(anim);

                    break;
                }
                case 2: {
                    mCancelOrderButton.setVisibility(View.GONE);
                    mCancelProgressBar.setVisibility(View.GONE);
                    mRateOrderLayout.setVisibility(View.VISIBLE);

                    showOrderReview();

                    break;
                }
            }
        }
    }

    /**
     * Currency comes from the brand's country through CountriesDataSource. The result is an empty
     * string if the outlet, brand or country is missing.
     */
    private String getCurrency(Order order) {
        String currency = "";
        Outlet outlet = order.getOutlet();

        if (outlet != null) {
            Brand brand =
                    order.getBrand();

            if (brand != null) {
                Country country = CountriesDataSource.getInstance().getCountry(brand.getCountryId());

                if (country != null) {
                    currency = country.getCurrency();
                }
            }
        }

        return currency;
    }

    public void setOnOrderCanceledListener(OnOrderCanceledListener listener) {
        mOnOrderCanceledListener = listener;
    }

    private void showOrderReview() {
        OrderReview orderReview =
                mOrder.getOrderReview();
        // A missing review or a rate of 0 counts as unrated, which leaves the bar editable.
        boolean rated = orderReview != null && orderReview.getRate() > 0;

        if (rated) {
            mRateOrderLabelTextView.setText(R.string.you_rated_order_label_text);

            float rating =
                    orderReview.getRate();

            mRatingBar.setRating(rating);
        } else {
            mRateOrderLabelTextView.setText(R.string.rate_order_label_text);
        }

        // An indicator bar ignores touches, so an order that is already rated can't be rated again
        // here.
        mRatingBar.setIsIndicator(rated);
    }

    private void onCancelClick() {
        cancelOrder();
    }

    /**
     * Clearing and replacing the composite drops any earlier request still running before this one
     * starts. On success onOrderCanceled runs only for a positive id with a listener set; otherwise
     * the loading layout is hidden, and a refused cancel (id not positive) shows the error screen.
     */
    private void cancelOrder() {
        mTask = TASK_CANCEL_ORDER;

        if (mSubscription != null) {
            mSubscription.clear();
            mSubscription = new CompositeSubscription();
        }

        setLoadingLayout(true);

        // Global.customer must be set before this runs; its id and the order id are passed to
        // OrdersManager.
        Subscription subscription =
                OrdersManager.getInstance(getContext())
                        .cancelOrder(Global.customer.getId(), mOrder.getId())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                id -> {
                                    if (id > 0 && mOnOrderCanceledListener != null) {
                                        mOnOrderCanceledListener.onOrderCanceled();
                                    } else {
                                        setLoadingLayout(false);
                                        if (id <= 0) {
                                            startResolveError(0, -1, true, false);
                                        }
                                    }
                                },
                                throwable -> {
                                    setLoadingLayout(false);
                                    // Hands the failure to BaseFragment; a retry from there comes
                                    // back through onResolveErrorRetry.
                                    startResolveError(0, -1, true, false);
                                }
                        );

        mSubscription.add(subscription);
    }

    private void onRatingChanged(final float rating) {
        rateOrder(rating);
    }

    /**
     * The rating is truncated to an int before sending, so 3.5 is sent as 3, with an empty
     * comment. The loading layout is not shown here but is hidden on both outcomes.
     */
    private void rateOrder(final float rating) {
        mTask = TASK_RATE_ORDER;

        if (mSubscription != null) {
            mSubscription.clear();
            mSubscription = new CompositeSubscription();
        }

        Subscription subscription =
                OrdersManager.getInstance(getContext())
                        .rateOrder(mOrder.getId(), (int)rating, "")
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                result -> {
                                    // Uses the rating captured when the request started, not the
                                    // bar's current value.
                                    if (rating > 0) {
                                        mRateOrderLabelTextView.setText(R.string.you_rated_order_label_text);
                                    } else {
                                        mRateOrderLabelTextView.setText(R.string.rate_order_label_text);
                                    }

                                    setLoadingLayout(false);
                                },
                                throwable -> {
                                    setLoadingLayout(false);
                                    startResolveError(0, -1, true, false);
                                }
                        );

        mSubscription.add(subscription);
    }

    /**
     * Repeats whichever request mTask names; a rating retry resends whatever value the bar shows
     * now.
     */
    @Override
    public void onResolveErrorRetry() {
        super.onResolveErrorRetry();

        switch (mTask) {
            case TASK_CANCEL_ORDER:
                cancelOrder();

                break;
            case TASK_RATE_ORDER:
                rateOrder(mRatingBar.getRating());

                break;
        }
    }

    /**
     * Only switches mLoadingLayout between VISIBLE and GONE.
     */
    private void setLoadingLayout(boolean visible) {
        int visibility =
                visible ? View.VISIBLE : View.GONE;

        mLoadingLayout.setVisibility(visibility);
    }

    /**
     * Implemented by the host and set through setOnOrderCanceledListener.
     */
    public interface OnOrderCanceledListener {
        void onOrderCanceled();
    }

    /**
     * Declared as an inner, non-static class so it can reach mCancelProgressBar and
     * mCancelOrderButton.
     */
    public class ProgressBarAnimation extends Animation {
        private ProgressBar progressBar;
        private float from, to;

        public ProgressBarAnimation(ProgressBar progressBar, float from, float to) {
            super();

            this.progressBar = progressBar;
            this.from = from;
            this.to = to;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);

            // Linear interpolation: with from 0, to 100 and interpolatedTime 0.5 the value is 50,
            // which is truncated to an int before setProgress.
            float value = from + ((to - from) * interpolatedTime);

            progressBar.setProgress((int)value);

            // Reads mCancelProgressBar rather than the progressBar field; in init they are the
            // same bar. When progress reaches 100 at interpolatedTime 1.0, the button is enabled
            // and the bar turns INVISIBLE, so it keeps its space in the layout.
            if (mCancelProgressBar.getProgress() == 100) {
                mCancelOrderButton.setEnabled(true);
                mCancelProgressBar.setVisibility(View.INVISIBLE);
            }
        }
    }
}
