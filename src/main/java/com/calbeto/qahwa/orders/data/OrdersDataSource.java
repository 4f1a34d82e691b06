/*
 * Wraps a Retrofit orders-and-favourites API in RxJava Observables, so each HTTP request runs only
 * when something subscribes. One lazily created instance holds the single OkHttp client and
 * Retrofit proxy, and every method shares them. Some methods enqueue the call and report from its
 * callback. Others call execute, which blocks the subscribing thread until the response or an
 * IOException arrives. Each path either emits one value and completes or raises one error. It
 * first checks isUnsubscribed, so a subscriber that has left receives nothing.
 */
package com.calbeto.qahwa.orders.data;

import android.support.annotation.NonNull;
import android.util.Log;

import com.calbeto.qahwa.api.ApiHelper;
import com.calbeto.qahwa.data.OutletClosedException;
import com.calbeto.qahwa.orders.model.Order;
import com.calbeto.qahwa.orders.service.OrdersService;
import com.calbeto.qahwa.utils.Utils;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.io.IOException;
import java.util.List;
import java.util.NoSuchElementException;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Call;
import retrofit.Callback;
import retrofit.GsonConverterFactory;
import retrofit.Retrofit;

import rx.Observable;
import rx.Subscriber;

public class OrdersDataSource {
    /**
     * Log tag built from the class's simple name, used by the logging calls in addOrder,
     * cancelOrder and rateOrder.
     */
    private final static String TAG = OrdersDataSource.class.getSimpleName();
    /**
     * Retrofit-generated implementation of OrdersService, set once in the constructor and used by
     * every request method.
     */
    private OrdersService mApi;
    /**
     * Holds the only instance, created by the first getInstance call and reused after that.
     */
    private static OrdersDataSource INSTANCE;

    /**
     * The first call runs the private constructor and builds the client. Later calls return the
     * same object, so the client setup happens once per process.
     */
    public static OrdersDataSource getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new OrdersDataSource();
        }
        return INSTANCE;
    }

    /**
     * Private, so getInstance is the only way to get an instance. The client is fully configured
     * before it is handed to Retrofit, because every later call uses this same client.
     */
    private OrdersDataSource() {
        OkHttpClient client = new OkHttpClient();
        // Connect, read and write each get the same ApiHelper timeout. A request that runs past it
        // fails with an IOException, which reaches onFailure or the catch blocks below.
        client.setConnectTimeout(ApiHelper.TIME_OUT, ApiHelper.TIME_OUT_UNIT);
        client.setReadTimeout(ApiHelper.TIME_OUT, ApiHelper.TIME_OUT_UNIT);
        client.setWriteTimeout(ApiHelper.TIME_OUT, ApiHelper.TIME_OUT_UNIT);
        // Application interceptors run in list order, so this logging interceptor sees each
        // request before the header interceptor below adds its header.
        client.interceptors().add(new Utils.LoggingInterceptor());
        // Ask the server not to keep the connection alive between requests
        client.interceptors().add(chain -> {
            // Request objects are immutable, so newBuilder copies the request. The header is added
            // to the copy, and that copy is sent on.
            Request request = (chain.request().newBuilder().addHeader("Connection", "close")).build();
            return chain.proceed(request);
        });
        // The Gson converter turns response bodies into the Order, List<Order> and Integer types
        // declared by the service methods.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(ApiHelper.SERVER_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();
        mApi = retrofit.create(OrdersService.class);
    }


    @NonNull
    public Observable<List<Order>> getAllOrders(@NonNull final Integer customerId) {
        // Observable.create defers the work: nothing is sent until subscribe, and each new
        // subscription sends a fresh request.
        return Observable.create(new Observable.OnSubscribe<List<Order>>() {
            @Override
            public void call(final Subscriber<? super List<Order>> subscriber) {
                mApi.GetAllOrders(customerId)
                        .enqueue(new Callback<List<Order>>() {
                            @Override
                            public void onResponse(retrofit.Response<List<Order>> response, Retrofit retrofit) {
                                // isSuccess is true only for 2xx status codes. Anything else falls
                                // to the generic server error below.
                                if (response.isSuccess()) {
                                    List<Order> orders = response.body();
                                    // An empty list is reported as an error, not emitted. If the
                                    // server answers [], the subscriber gets
                                    // NoSuchElementException("No orders were found"), so callers
                                    // must treat that error as "no orders" and not as a failure.
                                    if (orders != null && !orders.isEmpty()) {
                                        if (!subscriber.isUnsubscribed()) {
                                            subscriber.onNext(orders);
                                            subscriber.onCompleted();
                                        }
                                    } else {
                                        if (!subscriber.isUnsubscribed()) {
                                            subscriber.onError(new NoSuchElementException("No orders were found"));
                                            subscriber.onCompleted();
                                        }
                                    }
                                } else {
                                    // The status code is dropped here. Every non-2xx answer
                                    // becomes the same generic message.
                                    if (!subscriber.isUnsubscribed()) {
                                        subscriber.onError(new Exception("Server error please try again!"));
                                        subscriber.onCompleted();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Throwable throwable) {
                                // The network or conversion failure is passed on unchanged, so
                                // callers can inspect the real cause. addOrder and cancelOrder do
                                // not do this.
                                if (!subscriber.isUnsubscribed()) {
                                    subscriber.onError(throwable);
                                    subscriber.onCompleted();
                                }
                            }
                        });
            }
        });
    }

    @NonNull
    public Observable<Order> addOrder(@NonNull Order order) {
        // The order must stay unchanged until subscribe, because it is only serialized then, when
        // the call is built.
        return Observable.create(new Observable.OnSubscribe<Order>() {
            @Override
            public void call(final Subscriber<? super Order> subscriber) {
                mApi.addOrder(order).enqueue(new Callback<Order>() {
                    @Override
                    public void onResponse(retrofit.Response<Order> response, Retrofit retrofit) {
                        if (response.isSuccess()) {
                            // This status passes isSuccess, so it is checked before the body is
                            // read. It means the outlet is closed, and it becomes an
                            // OutletClosedException that callers can tell apart from a generic
                            // Exception.
                            if (response.code() == ApiHelper.StatusCodes.SUCCESS_NO_CONTENT) {
                                String errorMsg = "The Outlet is closed now";
                                if (!subscriber.isUnsubscribed()) {
                                    subscriber.onError(new OutletClosedException(errorMsg));
                                    subscriber.onCompleted();
                                }
                            } else {
                                // Any other 2xx answer must carry the created order. A null body
                                // is treated as a server error.
                                Order addedOrder = response.body();
                                if (addedOrder != null) {
                                    if (!subscriber.isUnsubscribed()) {
                                        subscriber.onNext(addedOrder);
                                        subscriber.onCompleted();
                                    }
                                } else {
                                    if (!subscriber.isUnsubscribed()) {
                                        subscriber.onError(new Exception("Server error please try again!"));
                                        subscriber.onCompleted();
                                    }
                                }
                            }
                        } else {
                            // Default text, kept for every status code except the two handled in
                            // the switch.
                            String errorMsg = "Server error please try again!";
                            switch (response.code()) {
                                // Both codes fall through to the same parsing. They are the only
                                // cases where the server's own message replaces the default.
                                case ApiHelper.StatusCodes.ERROR_BAD_REQUEST:
                                case ApiHelper.StatusCodes.ERROR_NOT_ACCEPTABLE:
                                    try {
                                        // string() reads and consumes the error body. It is read
                                        // once into errorStr, and that one string is both logged
                                        // and parsed.
                                        String errorStr = response.errorBody().string();
                                        Log.e(TAG, "Error adding order " + errorStr);
                                        // The body is expected to be a JSON object with a
                                        // "Message" field, for example {"Message":"Item
                                        // unavailable"}, whose text becomes the error. If the body
                                        // is not JSON or lacks that key, JSONException is caught
                                        // and the default text stays.
                                        errorMsg = new JSONObject(errorStr).getString("Message");
                                    } catch (IOException | JSONException e) {
                                        e.printStackTrace();
                                    }
                                    break;
                            }

                            if (!subscriber.isUnsubscribed()) {
                                subscriber.onError(new Exception(errorMsg));
                                subscriber.onCompleted();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        // Unlike getAllOrders, the original throwable t is not passed on. A
                        // timeout and other transport failures all arrive as the same generic
                        // Throwable.
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onError(new Throwable("Server error please try again!"));
                            subscriber.onCompleted();
                        }
                    }
                });
            }
        });
    }


    /**
     * The request is made with a blocking execute inside the subscription. The thread that
     * subscribes waits for the whole round trip.
     */
    @NonNull
    public Observable<Integer> cancelOrder(final int customerId, final int orderId) {
        return Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(final Subscriber<? super Integer> subscriber) {
                Call<Integer> cancelCall = mApi.cancelOrder(customerId, orderId);
                try {
                    // An IOException here, such as a timeout, goes to the catch block below, not
                    // to an onFailure callback.
                    retrofit.Response<Integer> response = cancelCall.execute();
                    if (response.isSuccess()) {
                        Integer canceledOrderId = response.body();
                        // The Integer body is emitted as it stands. A 2xx answer with no parseable
                        // body is treated the same as a server error.
                        if (canceledOrderId != null) {
                            if (!subscriber.isUnsubscribed()) {
                                subscriber.onNext(canceledOrderId);
                                subscriber.onCompleted();
                            }
                        } else {
                            if (!subscriber.isUnsubscribed()) {
                                subscriber.onError(new Throwable("Server error please try again!"));
                                subscriber.onCompleted();
                            }
                        }
                    } else {
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onError(new Throwable("Server error please try again!"));
                            subscriber.onCompleted();
                        }
                    }
                } catch (IOException e) {
                    // The IOException is logged with its stack trace, and subscribers get only the
                    // generic message.
                    Log.e(TAG, "Error canceling order", e);
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onError(new Throwable("Server error please try again!"));
                        subscriber.onCompleted();
                    }
                }
            }
        });
    }


    /**
     * Blocks the subscribing thread like cancelOrder. Rating and comment are sent as given,
     * without any range or null check here.
     */
    @NonNull
    public Observable<Integer> rateOrder(final int orderId, final int rating, final String comment) {
        return Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                Call<Integer> rateCall = mApi.rateOrder(orderId, rating, comment);
                try {
                    retrofit.Response<Integer> response = rateCall.execute();
                    if (response.isSuccess()) {
                        // Unlike cancelOrder, the body is not null-checked. A 2xx answer with an
                        // empty body makes onNext receive null.
                        Integer result = response.body();
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onNext(result);
                            subscriber.onCompleted();
                        }
                    } else {
                        // Only the status code is logged. The error body is not read.
                        Log.e(TAG, "Error canceling order " + response.code());
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onError(new Throwable("Server error please try again!"));
                            subscriber.onCompleted();
                        }
                    }
                } catch (IOException e) {
                    // Logs the IOException with its stack trace, then reports the same generic
                    // message as the non-2xx branch.
                    Log.e(TAG, "Error canceling order", e);
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onError(new Throwable("Server error please try again!"));
                        subscriber.onCompleted();
                    }
                }
            }
        });
    }

    @NonNull
    public Observable<Order> addFavoriteOrder(@NonNull Order order) {
        return Observable.create(new Observable.OnSubscribe<Order>() {
            @Override
            public void call(Subscriber<? super Order> subscriber) {
                // The service takes the order id as a String, so the numeric id is converted
                // before the call. The rest of the order is not sent.
                mApi.addFavourite(String.valueOf(order.getId())).enqueue(new Callback<Order>() {
                            @Override
                            public void onResponse(retrofit.Response<Order> response, Retrofit retrofit) {
                                if (response.isSuccess()) {
                                    Order addedOrder = response.body();
                                    // The order returned by the server is emitted, not the one
                                    // passed in. A null body becomes a generic server error.
                                    if (addedOrder != null) {
                                        if (!subscriber.isUnsubscribed()) {
                                            subscriber.onNext(addedOrder);
                                            subscriber.onCompleted();
                                        }
                                    } else {
                                        if (!subscriber.isUnsubscribed()) {
                                            subscriber.onError(new Exception("Server error please try again!"));
                                            subscriber.onCompleted();
                                        }
                                    }
                                } else {
                                    if (!subscriber.isUnsubscribed()) {
                                        subscriber.onError(new Exception("Server error please try again!"));
                                        subscriber.onCompleted();
                                    }
                                }

                            }

                            @Override
                            public void onFailure(Throwable t) {
                                if (!subscriber.isUnsubscribed()) {
                                    // The original failure is passed through, as in getAllOrders.
                                    subscriber.onError(t);
                                    subscriber.onCompleted();
                                }

                            }
                        }
                );
            }
        });
    }

    /**
     * Runs a blocking execute like cancelOrder, so the subscribing thread waits for the response.
     */
    public Observable<Integer> removeFromFavorites(@NonNull final Integer orderId) {
        return Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                Call<Integer> call = mApi.removeFavorite(orderId);
                try {
                    retrofit.Response<Integer> response = call.execute();
                    // Both checks share one branch. A non-2xx status and a 2xx answer with no body
                    // both end as the same generic Exception.
                    if (response.isSuccess() && response.body() != null) {
                        // The null case was excluded by the condition above, so unboxing to int
                        // cannot meet null.
                        int result = response.body();
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onNext(result);
                            subscriber.onCompleted();
                        }
                    } else {
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onError(new Exception("Server error please try again!"));
                            subscriber.onCompleted();
                        }
                    }
                } catch (IOException e) {
                    // The IOException goes to printStackTrace, not Log, and subscribers get only
                    // the generic message.
                    e.printStackTrace();
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onError(new Exception("Server error please try again!"));
                        subscriber.onCompleted();
                    }
                }
            }
        });
    }

    /**
     * The userId is passed straight to getAllFavouriteProduct. The answer is handled with the same
     * rules as getAllOrders.
     */
    public Observable<List<Order>> getFavourites(@NonNull final Integer userId) {
        return Observable.create(new Observable.OnSubscribe<List<Order>>() {
            @Override
            public void call(final Subscriber<? super List<Order>> subscriber) {
                mApi.getAllFavouriteProduct(userId).enqueue(new Callback<List<Order>>() {
                    @Override
                    public void onResponse(retrofit.Response<List<Order>> response, Retrofit retrofit) {
                        if (response.isSuccess()) {
                            List<Order> favs = response.body();
                            // As in getAllOrders, an empty or missing list becomes
                            // NoSuchElementException("No Favorites Found"), not an empty emission.
                            if (favs != null && !favs.isEmpty()) {
                                if (!subscriber.isUnsubscribed()) {
                                    subscriber.onNext(favs);
                                    subscriber.onCompleted();
                                }
                            } else {
                                if (!subscriber.isUnsubscribed()) {
                                    subscriber.onError(new NoSuchElementException("No Favorites Found"));
                                    subscriber.onCompleted();
                                }
                            }
                        } else {
                            if (!subscriber.isUnsubscribed()) {
                                subscriber.onError(new Exception("Server error please try again!"));
                                subscriber.onCompleted();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onError(throwable);
                            subscriber.onCompleted();
                        }
                    }
                });
            }
        });
    }

    /**
     * Looks up one customer's favourite for one product. The answer is either the single matching
     * Order or an error.
     */
    @NonNull
    public Observable<Order> getFavourite(@NonNull final Integer customerId, @NonNull final Integer productId) {
        return Observable.create(new Observable.OnSubscribe<Order>() {
            @Override
            public void call(final Subscriber<? super Order> subscriber) {
                mApi.getFavouriteProduct(customerId, productId).enqueue(new Callback<Order>() {
                    @Override
                    public void onResponse(retrofit.Response<Order> response, Retrofit retrofit) {
                        if (response.isSuccess()) {
                            Order order = response.body();
                            // A 2xx answer with no body means no favourite exists for this pair.
                            // That is reported as a message-less NoSuchElementException, separate
                            // from the generic server error.
                            if (order != null) {
                                if (!subscriber.isUnsubscribed()) {
                                    subscriber.onNext(order);
                                    subscriber.onCompleted();
                                }
                            } else {
                                if (!subscriber.isUnsubscribed()) {
                                    subscriber.onError(new NoSuchElementException());
                                    subscriber.onCompleted();
                                }
                            }
                        } else {
                            if (!subscriber.isUnsubscribed()) {
                                subscriber.onError(new Exception("Server error please try again!"));
                                subscriber.onCompleted();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        // The transport failure is passed through unchanged, so callers can tell
                        // it apart from the "not found" case above.
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onError(t);
                            subscriber.onCompleted();
                        }
                    }
                });
            }
        });
    }
}
