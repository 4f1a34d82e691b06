/*
 * Shows the user's favourite orders in a pull-to-refresh list and lets each row be toggled in or
 * out of favourites or opened in a details screen. The order list is one ArrayList shared with the
 * adapter, so loads and toggles change it in place and then notify the adapter. Loads run through
 * a single subscription that is replaced on each refresh and cancelled in onStop, while toggle
 * requests collect in a composite that is cleared in onDestroy. Toggles redraw the row at once and
 * revert it if the request fails; failures open the base fragment's error flow, whose retry
 * reloads the list.
 */
package com.calbeto.qahwa.orders.favorite.ui;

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
import com.calbeto.qahwa.orders.model.Order;
import com.calbeto.qahwa.utils.AlertBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class FavouritesFragment extends BaseFragment implements FavouriteOrdersAdapter.OnOrderEventListener {
    private static final String TAG = FavouritesFragment.class.getSimpleName();

    private SwipeRefreshLayout mSwipeLayout;

    /**
     * The adapter holds this same instance, so it must be cleared and refilled, never reassigned,
     * or the adapter would keep showing the old list.
     */
    private List<Order> mFavoriteOrders;
    private FavouriteOrdersAdapter mAdapter;

    /**
     * onStop nulls this only when it cancels a load that is still subscribed, so onStart reloads
     * only after a stop that cut off an active load.
     */
    private Subscription mSubscription;
    // favourite toggles run beside the list's load and each other
    private CompositeSubscription mFavoriteSubscriptions = new CompositeSubscription();

    private OrdersManager mOrdersManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mOrdersManager = OrdersManager.getInstance(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_favourite, container, false);
        init(rootView);
        return rootView;
    }

    private void init(View rootView) {
        mSwipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_view);
        // A pull goes through loadFavourites, which cancels any load already running before
        // starting a new one.
        mSwipeLayout.setOnRefreshListener(this::loadFavourites);

        RecyclerView favoriteOrdersRecyclerView = (RecyclerView) rootView.findViewById(R.id.fav_recycler_view);
        favoriteOrdersRecyclerView.setHasFixedSize(true);
        favoriteOrdersRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        favoriteOrdersRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        mFavoriteOrders = new ArrayList<>();
        mAdapter = new FavouriteOrdersAdapter(mFavoriteOrders, getActivity());
        mAdapter.setOnOrderEventListener(this);
        favoriteOrdersRecyclerView.setAdapter(mAdapter);

        // The first load starts here, before onStart, so mSubscription is already set when onStart
        // first runs and no second load begins.
        loadFavourites();
    }

    @Override
    public void onStart() {
        super.onStart();
        // load again what onStop cancelled
        if (mSubscription == null)
            loadFavourites();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
            mSubscription = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // clear unsubscribes pending toggles but leaves the composite usable, unlike unsubscribe,
        // which would make it reject later adds.
        mFavoriteSubscriptions.clear();
    }

    @Override
    public void onResolveErrorRetry() {
        super.onResolveErrorRetry();
        loadFavourites();
    }

    void loadFavourites() {
        mSwipeLayout.post(() -> mSwipeLayout.setRefreshing(true));
        // Cancelling the previous load keeps its late result from overwriting the newer one.
        if (mSubscription != null && !mSubscription.isUnsubscribed())
            mSubscription.unsubscribe();
        // Each load runs on a fresh thread and delivers on the main thread, where the list and
        // adapter may be touched.
        mSubscription = mOrdersManager.getFavorites()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(favouriteOrders -> {
                    mSwipeLayout.setRefreshing(false);
                    mFavoriteOrders.clear();
                    mFavoriteOrders.addAll(favouriteOrders);
                    mAdapter.notifyDataSetChanged();

                    // An empty result still replaces the list, so favourites removed elsewhere
                    // disappear, and the toast explains the blank screen.
                    if (mFavoriteOrders.isEmpty()) {
                        AlertBuilder.showToast(getActivity(), "Favourite not added yet", Toast.LENGTH_LONG);
                    }
                }, error -> {
                    mSwipeLayout.setRefreshing(false);
                    // NoSuchElementException counts as "no favourites" and empties the list like
                    // an empty result; any other error opens the error flow.
                    if (error instanceof NoSuchElementException) {
                        mFavoriteOrders.clear();
                        mAdapter.notifyDataSetChanged();
                        AlertBuilder.showToast(getActivity(), "Favourite not added yet", Toast.LENGTH_LONG);
                    } else {
                        showErrorLoadingFavourites();
                    }
                });
    }

    private void showErrorLoadingFavourites() {
        startResolveError(0, -1);
    }

    @Override
    public void onFavoriteClick(@NonNull Order order) {
        // The flag is an int: only 1 means favourite, so any other value leads to an add.
        boolean isFavorite = order.getIsFavorite() == 1;

        if (!isFavorite) {
            addToFavorites(order);
        } else {
            removeFromFavorites(order);
        }
    }

    private void addToFavorites(@NonNull Order order) {
        // The flag is set and the row redrawn before the request; for a row at 0, the tap shows it
        // as favourite at once, and if the call fails the error path puts it back to 0 and opens
        // the error flow.
        order.setIsFavorite(1);
        mAdapter.notifyDataSetChanged();

        mFavoriteSubscriptions.add(OrdersManager.getInstance(getContext()).addToFavorites(order)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(favOrder -> {
                    order.setIsFavorite(1);
                    mAdapter.notifyDataSetChanged();
                }, error -> {
                    order.setIsFavorite(0);
                    mAdapter.notifyDataSetChanged();
                    Log.e(TAG, "Error adding order to favorites", error);
                    startResolveError(0, -1);
                }));
    }

    private void removeFromFavorites(@NonNull Order order) {
        // Mirrors addToFavorites: the flag is cleared up front and restored to 1 on failure; the
        // row itself stays in the list until the next load.
        order.setIsFavorite(0);
        mAdapter.notifyDataSetChanged();

        mFavoriteSubscriptions.add(OrdersManager.getInstance(getContext()).removeFromFavorites(order)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(removeResult -> {
                    order.setIsFavorite(0);
                    Log.d(TAG, "Remove result " + removeResult);
                    mAdapter.notifyDataSetChanged();
                }, error -> {
                    Log.e(TAG, "Error removing order from favorites", error);
                    order.setIsFavorite(1);
                    mAdapter.notifyDataSetChanged();
                    startResolveError(0, -1);
                }));
    }

    @Override
    public void onOrderClick(@NonNull Order order) {
        startActivity(FavouriteOrderDetailsActivity.getStartIntent(getContext(), order));
    }
}
