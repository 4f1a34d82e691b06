/*
 * Keeps one in-memory shopping cart for the app and exposes cart changes as RxJava Observables,
 * while order history, cancelling, rating and favorites pass straight to OrdersDataSource. Cart
 * operations are deferred: the cart is read or changed only when the returned Observable is
 * subscribed, and it then emits the shared Cart and completes, or signals an error. A cart belongs
 * to one outlet, where -1 means no outlet yet. Checkout turns the cart into an order, submits it,
 * saves that outlet's coordinates in preferences and starts a location monitoring service with
 * them.
 */
package com.calbeto.qahwa.orders;

import android.content.Context;
import android.support.annotation.NonNull;

import com.calbeto.qahwa.api.LocationMonitorService;
import com.calbeto.qahwa.data.OutletsDataSource;
import com.calbeto.qahwa.models.Outlet;
import com.calbeto.qahwa.orders.data.OrdersDataSource;
import com.calbeto.qahwa.orders.model.Cart;
import com.calbeto.qahwa.orders.model.Order;
import com.calbeto.qahwa.orders.model.OrderProduct;
import com.calbeto.qahwa.utils.Global;
import com.calbeto.qahwa.utils.PrefManager;

import java.util.List;
import java.util.NoSuchElementException;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * Provides wrapper for orders handling, cart items handling ...
 */
public class OrdersManager {
    private static final String TAG = OrdersManager.class.getSimpleName();
    /**
     * Shared instance, created by the first getInstance call and reused afterwards.
     */
    private static OrdersManager INSTANCE = null;

    private OrdersDataSource mOrdersDataSource;
    /**
     * The one cart every method works on; clearCart and addToCart(Order) replace the object, so a
     * Cart reference obtained earlier keeps pointing at the old cart.
     */
    private Cart mCart;
    private Context mContext;


    public static OrdersManager getInstance(Context context) {
        if (INSTANCE == null) {
            // Storing the application context keeps the long-lived singleton from holding on to a
            // caller's Activity; it is used later to start the location service.
            INSTANCE = new OrdersManager(context.getApplicationContext());
        }
        return INSTANCE;
    }

    private OrdersManager(Context context) {
        mContext = context;
        mOrdersDataSource = OrdersDataSource.getInstance();
        // Starts with an empty cart whose outlet and brand are both -1.
        mCart = createCart();
    }

    public Observable<List<Order>> getOrders(@NonNull Integer customerId) {
        return mOrdersDataSource.getAllOrders(customerId);
    }

    /**
     * Recomputes the item count on each subscription by summing product counts, e.g. products with
     * counts 2 and 3 give 5; with no order the count is 0.
     */
    public Observable<Cart> loadCart() {

        return Observable.create(new Observable.OnSubscribe<Cart>() {
            @Override
            public void call(Subscriber<? super Cart> subscriber) {
                if (!subscriber.isUnsubscribed()) {
                    int itemsCount = 0;
                    Order order = mCart.getOrder();
                    if (order != null) {
                        List<OrderProduct> products = order.getOrderProducts();
                        for (OrderProduct product : products) {
                            itemsCount += product.getCount();
                        }
                    }
                    mCart.setItemsCount(itemsCount);
                    subscriber.onNext(mCart);
                    subscriber.onCompleted();
                }
            }
        });
    }

    /**
     * Accepted only when the cart has no outlet yet or already uses this one: a cart on outlet 7
     * accepts outlet 7 but rejects outlet 9 with an IllegalArgumentException. The cart is changed
     * even if the subscriber has unsubscribed; only the emission is skipped.
     */
    public Observable<Cart> addToCart(@NonNull final OrderProduct product, final int outletId) {
        return Observable.create(new Observable.OnSubscribe<Cart>() {
            @Override
            public void call(Subscriber<? super Cart> subscriber) {
                int currentOutletId = mCart.getOutletId();
                if (currentOutletId == -1 || currentOutletId == outletId) {
                    // A negative id marks a product without an id, so the current time in
                    // milliseconds is used as a local one.
                    if (product.getId() < 0) {
                        product.setId(System.currentTimeMillis());
                    }
                    mCart.add(product);
                    mCart.setOutletId(outletId);
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onNext(mCart);
                        subscriber.onCompleted();
                    }
                } else {
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onError(
                            new IllegalArgumentException("Different outlet id " + outletId + " it should be " + currentOutletId)
                        );
                        subscriber.onCompleted();
                    }
                }
            }
        });
    }

    /**
     * Discards the current contents and builds a new cart from the given order, without any outlet
     * check.
     */
    public Observable<Cart> addToCart(@NonNull final Order order) {
        return Observable.create(new Observable.OnSubscribe<Cart>() {
            @Override
            public void call(Subscriber<? super Cart> subscriber) {
                mCart = createCart(order);
                if (!subscriber.isUnsubscribed()) {
                    subscriber.onNext(mCart);
                    subscriber.onCompleted();
                }
            }
        });
    }

    /**
     * Signals NoSuchElementException when the product is not in the cart.
     */
    public Observable<Cart> removeFromCart(@NonNull final OrderProduct product) {
        return Observable.create(new Observable.OnSubscribe<Cart>() {
            @Override
            public void call(Subscriber<? super Cart> subscriber) {
                if (mCart.contains(product)) {
                    mCart.remove(product);
                    // Once the last item is gone, outlet and brand go back to -1, so the next add
                    // may come from any outlet.
                    if (mCart.isEmpty()) {
                        mCart.setOutletId(-1);
                        mCart.setBrandId(-1);
                    }
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onNext(mCart);
                        subscriber.onCompleted();
                    }
                } else {
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onError(new NoSuchElementException());
                        subscriber.onCompleted();
                    }
                }
            }
        });
    }

    /**
     * Emits the cart even when nothing was restored.
     */
    public Observable<Cart> undoRemove() {
        return Observable.create(new Observable.OnSubscribe<Cart>() {
            @Override
            public void call(Subscriber<? super Cart> subscriber) {
                OrderProduct undoProduct = mCart.undoDelete();
                if (undoProduct != null) {
                    // Removing the last item may have reset the outlet to -1, so the restored
                    // product's outlet is put back.
                    mCart.setOutletId(undoProduct.getOutletId());
                }
                if (!subscriber.isUnsubscribed()) {
                    subscriber.onNext(mCart);
                    subscriber.onCompleted();
                }
            }
        });
    }

    /**
     * Replaces a product already in the cart; an unknown product signals NoSuchElementException.
     */
    public Observable<Cart> updateCartItem(@NonNull final OrderProduct product) {
        return Observable.create(new Observable.OnSubscribe<Cart>() {
            @Override
            public void call(Subscriber<? super Cart> subscriber) {
                if (mCart.contains(product)) {
                    mCart.update(product);
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onNext(mCart);
                        subscriber.onCompleted();
                    }
                } else {
                    subscriber.onError(new NoSuchElementException());
                    subscriber.onCompleted();
                }
            }
        });
    }

    public Observable<Cart> clearCart() {
        return Observable.create(new Observable.OnSubscribe<Cart>() {
            @Override
            public void call(Subscriber<? super Cart> subscriber) {
                mCart = createCart();
                if (!subscriber.isUnsubscribed()) {
                    subscriber.onNext(mCart);
                    subscriber.onCompleted();
                }
            }
        });
    }

    /**
     * Returns false rather than throwing when there is no cart.
     */
    public boolean isCartEmpty() {
        return mCart != null && mCart.isEmpty();
    }

    /**
     * The cart is not cleared here; callers that want an empty cart after checkout must call
     * clearCart.
     */
    public Observable<Order> checkOutCart() {
             return Observable.create(new Observable.OnSubscribe<Order>() {
                 @Override
                 public void call(Subscriber<? super Order> subscriber) {
                     // The order is built from the cart at subscription time, so later cart
                     // changes are not included.
                     Order order = mCart.setUpOrder();
                     if (!subscriber.isUnsubscribed()) {
                         subscriber.onNext(order);
                         subscriber.onCompleted();
                     }
                 }
             }).flatMap(new Func1<Order, Observable<Order>>() {
                 @Override
                 public Observable<Order> call(Order order) {
                     // flatMap passes on the order returned by the data source, not the locally
                     // built one, so the next step sees the stored version.
                     return mOrdersDataSource.addOrder(order);
                 }
             }).doOnNext(new Action1<Order>() {
                            @Override
                            public void call(Order order) {
                                // If the returned order's outlet is not known locally, no
                                // coordinates are saved and no service is started.
                                int outletId = order.getOutletId();
                                Outlet outlet = OutletsDataSource.getInstance().getOutlet(outletId);
                                if (outlet != null) {
                                    PrefManager.getInstance().setLastOrderOutletLat(outlet.getLat());
                                    PrefManager.getInstance().setLastOrderOutletLng(outlet.getLon());

                                    // Runs after the coordinates are saved because the service
                                    // start reads them back from preferences.
                                    startLocationTrackingService();
                                }
                            }
                        });
    }

    public Observable<Integer> cancelOrder(int customerId, int orderId) {
        return mOrdersDataSource.cancelOrder(customerId, orderId);
    }

    public Observable<Integer> rateOrder(int orderId, int rating, String comment) {
        return mOrdersDataSource.rateOrder(orderId, rating, comment);
    }

    public Observable<Order> addToFavorites(@NonNull Order order) {
        return mOrdersDataSource.addFavoriteOrder(order);
    }

    public Observable<Integer> removeFromFavorites(@NonNull Order order) {
        return mOrdersDataSource.removeFromFavorites(order.getId());
    }

    /**
     * Uses Global.customer, so a customer must already be set.
     */
    public Observable<List<Order>> getFavorites() {
        return mOrdersDataSource.getFavourites(Global.customer.getId());
    }

    public Observable<Order> getFavorite(int productId) {
        return mOrdersDataSource.getFavourite(Global.customer.getId(), productId);
    }

    /**
     * Applies the same outlet rule as addToCart without changing the cart.
     */
    public boolean canAddToCart(int outletId) {

        int currentOutletId = mCart.getOutletId();
        if (currentOutletId == -1 || currentOutletId == outletId) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Returns the latitude string that the last checkout saved.
     */
    public String getLastOrderOutletLat() {
        return PrefManager.getInstance().getLastOrderOutletLat();
    }

    public String getLastOrderOutletLng() {
        return PrefManager.getInstance().getLastOrderOutletLng();
    }

    /**
     * -1 for both outlet and brand means none has been chosen.
     */
    private Cart createCart() {
        return createCart(-1, -1);
    }

    private Cart createCart(@NonNull Integer outletId, @NonNull Integer brandId) {
        return Cart.emptyCart(outletId, brandId);
    }

    private Cart createCart(@NonNull Order order) {
        return Cart.createCart(order);
    }

    /**
     * Passes the saved latitude and longitude strings to the service's start intent.
     */
    private void startLocationTrackingService() {
        mContext.startService(LocationMonitorService.getStartIntent(mContext, getLastOrderOutletLat(), getLastOrderOutletLng()));
    }
}
