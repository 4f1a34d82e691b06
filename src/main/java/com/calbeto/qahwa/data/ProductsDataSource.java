/*
 * Fetches product categories for a brand and outlet, and the details of a single product, from the
 * Qahwa API, wrapping each request in an RxJava Observable. Responses and failures are turned into
 * onNext or onError with exceptions the caller can tell apart: NoSuchElementException for an empty
 * result, OutletClosedException for the no-content status, and a generic Exception otherwise.
 * Category lists are stored per brand id in a singleton cache. The client setup matches the
 * outlets data source: shared timeouts, logging, Stetho, and a Connection: close header.
 */
package com.calbeto.qahwa.data;

import android.support.annotation.NonNull;
import android.util.Log;

import com.facebook.stetho.okhttp.StethoInterceptor;
import com.calbeto.qahwa.api.ApiHelper;
import com.calbeto.qahwa.api.QahwaService;
import com.calbeto.qahwa.models.Category;
import com.calbeto.qahwa.models.ProductDetails;
import com.calbeto.qahwa.utils.Utils;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;

import retrofit.Call;
import retrofit.Callback;
import retrofit.GsonConverterFactory;
import retrofit.Retrofit;

import rx.Observable;
import rx.Subscriber;

public class ProductsDataSource {
    private static final String TAG = ProductsDataSource.class.getSimpleName();

    private static ProductsDataSource INSTANCE;
    private HashMap<String, List<Category>> mProductsCache;
    private boolean mDirtyCache;
    private QahwaService mApi;

    public static ProductsDataSource getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ProductsDataSource();
        }
        return INSTANCE;
    }

    private ProductsDataSource() {
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(ApiHelper.TIME_OUT, ApiHelper.TIME_OUT_UNIT);
        client.setReadTimeout(ApiHelper.TIME_OUT, ApiHelper.TIME_OUT_UNIT);
        client.setWriteTimeout(ApiHelper.TIME_OUT, ApiHelper.TIME_OUT_UNIT);
        client.interceptors().add(new Utils.LoggingInterceptor());
        client.interceptors().add(new StethoInterceptor());
        // Adds a "Connection: close" header to every request, asking the server not to keep the
        // connection open.
        client.interceptors().add(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request().newBuilder()
                        .addHeader("Connection", "close")
                        .build();
                return chain.proceed(request);
            }
        });

        //Init Retrofit
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(ApiHelper.SERVER_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();

        mApi = retrofit.create(QahwaService.class);
        mProductsCache = new HashMap<>();
    }

    public Observable<List<Category>> loadProducts(@NonNull final String brandId, @NonNull final String outletId) {
        // Uses the blocking execute(), so the network call runs on whatever thread subscribes.
        // Subscribing on the Android main thread would make the platform throw
        // NetworkOnMainThreadException, so callers must subscribe on a background scheduler.
        return Observable.create(new Observable.OnSubscribe<List<Category>>() {
            @Override
            public void call(final Subscriber<? super List<Category>> s) {
                Call<List<Category>> products = mApi.getProducts(brandId, outletId);
                try {
                    retrofit.Response<List<Category>> response = products.execute();
                    // Both checks must pass. A success code other than SUCCESS_OK passes isSuccess
                    // but falls through to the SUCCESS_NO_CONTENT check below.
                    if (response.isSuccess() && response.code() == ApiHelper.StatusCodes.SUCCESS_OK) {
                        List<Category> categories = response.body();
                        // A null or empty list is treated as missing data: the brand's cached
                        // entry is dropped and NoSuchElementException is emitted.
                        if (categories != null && !categories.isEmpty()) {
                            // The cache is keyed only by brandId, so a later call for the same
                            // brand at another outlet replaces this entry.
                            mProductsCache.remove(brandId);
                            mProductsCache.put(brandId, categories);
                            if (!s.isUnsubscribed()) {
                                s.onNext(categories);
                                s.onCompleted();
                            }
                        } else {
                            mProductsCache.remove(brandId);
                            if (!s.isUnsubscribed()) {
                                s.onError(new NoSuchElementException());
                                s.onCompleted();
                            }
                        }
                    } else if (response.code() == ApiHelper.StatusCodes.SUCCESS_NO_CONTENT) {
                        if (!s.isUnsubscribed()) {
                            s.onError(new OutletClosedException("The outlet is closed now"));
                            s.onCompleted();
                        }
                    } else if (!s.isUnsubscribed()) {
                        s.onError(new Exception("Server error please try again!"));
                        s.onCompleted();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Error Loading Products", e);
                    if (!s.isUnsubscribed()) {
                        s.onError(new Exception("Server error please try again!"));
                        s.onCompleted();
                    }
                }
            }
        });
    }

    public Observable<ProductDetails> loadProduct(@NonNull final String id) {
        // Unlike loadProducts, this uses enqueue, so the request runs on Retrofit's executor and
        // the subscribing thread is not blocked. The result is not cached.
        return Observable.create(new Observable.OnSubscribe<ProductDetails>() {
            @Override
            public void call(final Subscriber<? super ProductDetails> s) {
                mApi.getProduct(id).enqueue(new Callback<ProductDetails>() {
                    @Override
                    public void onResponse(retrofit.Response<ProductDetails> response, Retrofit retrofit) {
                        // A non-success status gives the generic exception, and a success with a
                        // null body gives NoSuchElementException.
                        if(response.isSuccess()) {
                            ProductDetails productDetails = response.body();
                            if(productDetails != null) {
                                if (!s.isUnsubscribed()) {
                                    s.onNext(productDetails);
                                    s.onCompleted();
                                }
                            } else {
                                if (!s.isUnsubscribed()) {
                                    s.onError(new NoSuchElementException());
                                    s.onCompleted();
                                }
                            }
                        } else {
                            if (!s.isUnsubscribed()) {
                                s.onError(new Exception("Server error please try again!"));
                                s.onCompleted();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        // The failure cause is logged with the product id but replaced by a
                        // generic exception for the subscriber.
                        Log.e(TAG, "Error Loading Product " + id, t);
                        if (!s.isUnsubscribed()) {
                            s.onError(new Exception("Server error please try again!"));
                            s.onCompleted();
                        }
                    }
                });
            }
        });
    }
}
