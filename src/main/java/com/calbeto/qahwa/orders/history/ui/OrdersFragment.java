/*
 * Shows the signed-in customer's order history in a pull-to-refresh list backed by OrdersAdapter.
 * Orders are loaded on start, on a swipe and on an error retry, and only one load subscription is
 * kept; it is cancelled on stop or before a new load begins. Favourite toggles update the row at
 * once, then call OrdersManager and put the flag back if the call fails. The fragment and the
 * adapter share one mItems list, which each load clears and refills in place.
 */
package com.calbeto.qahwa.orders.history.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.calbeto.qahwa.R;
import com.calbeto.qahwa.fragments.BaseFragment;
import com.calbeto.qahwa.orders.OrdersManager;
import com.calbeto.qahwa.orders.data.OrdersDataSource;
import com.calbeto.qahwa.orders.model.Order;
import com.calbeto.qahwa.utils.AlertBuilder;
import com.calbeto.qahwa.utils.Global;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class OrdersFragment extends BaseFragment implements OrdersAdapter.OnOrderEventListener {

    private static final String TAG = OrdersFragment.class.getSimpleName();

    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout swipeLayout;
    private OrdersAdapter mAdapter;
    /**
     * Given to the adapter in onCreateView; loads refill this same instance, so the adapter sees
     * the new contents.
     */
    private List<Order> mItems;
    /**
     * A successful load scrolls to the last row only when this is not -1; a swipe refresh sets it
     * back to -1.
     */
    private int mStart = -1;

    /**
     * The running load; it is replaced on each loadOrders call.
     */
    private Subscription mSubscription;
    // favourite toggles run beside the list's load and each other
    private CompositeSubscription mFavoriteSubscriptions = new CompositeSubscription();

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_orders, container, false);

        swipeLayout = view.findViewById(R.id.refresh_view);
        swipeLayout.setOnRefreshListener(() -> {
            mStart = -1;
            loadOrders();
        });
        mRecyclerView = view.findViewById(R.id.recycler_view);
        // Tells RecyclerView that changes to the adapter's contents do not change its own size, so
        // it can skip a full relayout on updates.
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        mItems = new ArrayList<>();
        mAdapter = new OrdersAdapter(mItems, getActivity());
        mAdapter.setOnOrderEventListener(this);
        mRecyclerView.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads each time the fragment starts, which pairs with onStop cancelling any load still
        // running.
        loadOrders();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops a pending load from updating the list and spinner after the fragment has stopped.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // clear() unsubscribes every pending favourite call; the composite stays usable for later
        // additions.
        mFavoriteSubscriptions.clear();
    }

    @Override
    public void onResolveErrorRetry() {
        super.onResolveErrorRetry();
        loadOrders();
    }

    void loadOrders() {
        // Posted to the view's message queue, so the spinner is turned on during a later
        // main-thread pass rather than inside this call.
        swipeLayout.post(() -> {
            swipeLayout.setRefreshing(true);
        });
        // Cancels the earlier load so that only the newest result reaches the list.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
        // Needs Global.customer to be set. The query runs on a new thread, and results and errors
        // are delivered on the main thread, where views can be touched.
        mSubscription = OrdersDataSource.getInstance()
                .getAllOrders(Global.customer.getId())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(all -> {
                    swipeLayout.setRefreshing(false);
                    mItems.clear();
                    mItems.addAll(all);

                    // The adapter is told about the change only when the result has rows.
                    if (mItems != null && mItems.size() > 0) {
                        mAdapter.updateList(mItems);
                        if (mStart != -1) {
                            mRecyclerView.smoothScrollToPosition(mItems.size() - 1);
                        }
                    }
                }, throwable -> {
                    swipeLayout.setRefreshing(false);

                    // NoSuchElementException is treated as "no orders": the list is emptied and a
                    // toast is shown. Any other error goes to startResolveError, and a retry
                    // through onResolveErrorRetry loads the orders again.
                    if (throwable instanceof NoSuchElementException) {
                        mItems.clear();
                        mAdapter.updateList(mItems);
                        AlertBuilder.showToast(getActivity(), "No Orders made yet", Toast.LENGTH_SHORT);
                    } else {
                        startResolveError(0, -1);
                    }
                });
    }


    @Override public void onFavoriteClick(@NonNull Order order) {
        // Toggles the favourite: flag 1 removes it, and any other value adds it.
        boolean isFavorite = order.getIsFavorite() == 1;
        if (!isFavorite) {
            addToFavorites(order);
        } else {
            removeFromFavorites(order);
        }
    }

    @Override public void onOrderClick(@NonNull Order order) {
        // Opens the order's detail screen through the activity's own intent builder.
        startActivity(OrderHistoryActivity.getStartIntent(getContext(), order));
    }

    private void addToFavorites(@NonNull Order order) {
        // The flag is set and the list redrawn before the request, so the icon changes at once.
        order.setIsFavorite(1);
        mAdapter.notifyDataSetChanged();

        mFavoriteSubscriptions.add(OrdersManager.getInstance(getContext())
                .addToFavorites(order)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(favoriteOrder -> {
                    // On success the flag is set again, confirming the state the user already
                    // sees.
                    order.setIsFavorite(1);
                    mAdapter.notifyDataSetChanged();
                }, throwable -> {
                    // On failure the flag goes back to 0 and the row is redrawn before the error
                    // is reported.
                    order.setIsFavorite(0);
                    mAdapter.notifyDataSetChanged();
                    Log.e(TAG, "Error adding order to favorites", throwable);
                    startResolveError(0, -1);
                }));
    }

    private void removeFromFavorites(@NonNull Order order) {
        // Clears the favourite flag in the list before the request is sent, as addToFavorites
        // does.
        order.setIsFavorite(0);
        mAdapter.notifyDataSetChanged();

        mFavoriteSubscriptions.add(OrdersManager.getInstance(getContext())
                .removeFromFavorites(order)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    order.setIsFavorite(0);
                    Log.d(TAG, "Remove result " + result);
                    mAdapter.notifyDataSetChanged();
                }, throwable -> {
                    // On failure the flag goes back to 1, so the row shows the order as a
                    // favourite again.
                    order.setIsFavorite(1);
                    mAdapter.notifyDataSetChanged();
                    Log.e(TAG, "Error removing order from favorites", throwable);
                    startResolveError(0, -1);
                }));
    }

}
