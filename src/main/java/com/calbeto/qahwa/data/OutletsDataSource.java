/*
 * Loads the brand list from the Qahwa API and hands outlets back to callers as RxJava Observables,
 * keeping three in-memory caches in a process-wide singleton. A forced load enqueues the brands
 * request, then runs processBrands on a new thread to fill the caches, and emits a copy of either
 * the live or the all-outlets cache on the Android main thread. A non-forced load answers at once
 * from the brand cache. getBrand and getOutlet only return non-null after a forced load has filled
 * the caches.
 */
package com.calbeto.qahwa.data;

import android.util.Log;

import com.facebook.stetho.okhttp.StethoInterceptor;
import com.calbeto.qahwa.api.ApiHelper;
import com.calbeto.qahwa.api.QahwaService;
import com.calbeto.qahwa.models.Brand;
import com.calbeto.qahwa.models.Outlet;
import com.calbeto.qahwa.utils.Utils;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import retrofit.Call;
import retrofit.Callback;
import retrofit.GsonConverterFactory;
import retrofit.Retrofit;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class OutletsDataSource {
    static final String TAG = OutletsDataSource.class.getSimpleName();
    private static OutletsDataSource INSTANCE;
    private Map<String, Brand> mBrandsCache;
    Map<Integer, Outlet> mOutletsCache;
    Map<Integer, Outlet> mLiveOutletsCache;
    private QahwaService mApi;

    public static OutletsDataSource getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new OutletsDataSource();
        }
        return INSTANCE;
    }

    // Prevent direct instantiation.
    private OutletsDataSource() {
        // Interceptors run in the order they are added: logging, then Stetho, then the header
        // rewrite below.
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(ApiHelper.TIME_OUT, ApiHelper.TIME_OUT_UNIT);
        client.setReadTimeout(ApiHelper.TIME_OUT, ApiHelper.TIME_OUT_UNIT);
        client.setWriteTimeout(ApiHelper.TIME_OUT, ApiHelper.TIME_OUT_UNIT);
        client.interceptors().add(new Utils.LoggingInterceptor());
        client.interceptors().add(new StethoInterceptor());
        // Adds a "Connection: close" header to every request, which asks the server to close the
        // connection after each response.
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

        // LinkedHashMap keeps first-insertion order, and putting an existing key again does not
        // move it, so the outlet lists follow the order in which outlets were first seen.
        mBrandsCache = new HashMap<>();
        mOutletsCache = new LinkedHashMap<>();
        mLiveOutletsCache = new LinkedHashMap<>();
    }

    public Observable<List<Outlet>> loadOutlets(final boolean liveOutlets, boolean forceUpdate) {
        if (forceUpdate) {
            // Nothing happens until subscription, and each subscriber starts its own brands
            // request.
            return Observable.create(new Observable.OnSubscribe<List<Outlet>>() {
                @Override
                public void call(final Subscriber<? super List<Outlet>> subscriber) {
                    Call<List<Brand>> brandCall = mApi.getBrands();
                    brandCall.enqueue(new Callback<List<Brand>>() {
                        @Override
                        public void onResponse(retrofit.Response<List<Brand>> response, Retrofit retrofit) {
                            if (response.isSuccess()) {
                                List<Brand> brands = response.body();
                                if (brands != null) {
                                    // The list that processBrands emits is ignored; the subscriber
                                    // instead gets a fresh copy of the cache chosen by
                                    // liveOutlets, built after the caches are filled.
                                    processBrands(brands).subscribeOn(Schedulers.newThread())
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(new Action1<List<Outlet>>() {
                                                @Override
                                                public void call(List<Outlet> outlets) {
                                                    if (!subscriber.isUnsubscribed()) {
                                                        List<Outlet> outletList;
                                                        // Example: an earlier refresh cached outlet 3, and
                                                        // this response holds brand A with outlets 1 and 2.
                                                        // The live cache gives [1, 2], while the all-outlets
                                                        // cache gives [3, 1, 2].
                                                        if (liveOutlets) {
                                                            outletList = new ArrayList<>(mLiveOutletsCache.values());
                                                        } else {
                                                            outletList = new ArrayList<>(mOutletsCache.values());
                                                        }
                                                        subscriber.onNext(outletList);
                                                        subscriber.onCompleted();
                                                    }
                                                }
                                            });
                                } else {
                                    // A successful response with a null body is reported as
                                    // NoSuchElementException.
                                    Log.e(TAG, "Error Getting Outlet Brands == null");
                                    if (!subscriber.isUnsubscribed()) {
                                        subscriber.onError(new NoSuchElementException());
                                        subscriber.onCompleted();
                                    }
                                }
                            } else {
                                Log.e(TAG, "Error Getting Outlet " + response.errorBody().toString());
                                if (!subscriber.isUnsubscribed()) {
                                    subscriber.onError(new Exception());
                                    subscriber.onCompleted();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            // Transport or conversion failures pass the original Throwable to the
                            // subscriber.
                            Log.e(TAG, "Error Getting Outlet", t);
                            if (!subscriber.isUnsubscribed()) {
                                subscriber.onError(t);
                                subscriber.onCompleted();
                            }
                        }
                    });
                }
            });
        } else {
            // Respond immediately with cache if available
            return Observable.create(new Observable.OnSubscribe<List<Outlet>>() {
                // Runs synchronously on the subscribing thread and emits an empty list before any
                // forced load. It reads from the brand cache, so it includes the outlets of every
                // brand cached so far, ordered by HashMap iteration over brands.
                @Override
                public void call(Subscriber<? super List<Outlet>> subscriber) {
                    List<Outlet> outletList = new ArrayList<>();
                    for (Brand brand : mBrandsCache.values()) {
                        outletList.addAll(brand.getOutlets());
                    }
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onNext(outletList);
                        subscriber.onCompleted();
                    }
                }
            });
        }
    }

    /**
     * Returns null for an unknown id or before the first forced load.
     */
    public Brand getBrand(String brandId) {
        return mBrandsCache.get(brandId);
    }

    /**
     * The int id is autoboxed into the Integer key; returns null when the outlet is not cached.
     */
    public Outlet getOutlet(int outletId) {
        if (mOutletsCache == null) {
            mOutletsCache = new LinkedHashMap<>();
        }
        return mOutletsCache.get(outletId);
    }

    /**
     * Mutates the shared caches when subscribed and links each outlet back to its brand through
     * setBrand. Brands and outlets are replaced by id but never removed, so those two caches grow
     * across refreshes. Only the live cache is cleared, so it holds exactly the outlets of this
     * response.
     */
    final Observable<List<Outlet>> processBrands(final List<Brand> brands) {
        return Observable.create(new Observable.OnSubscribe<List<Outlet>>() {
            @Override
            public void call(Subscriber<? super List<Outlet>> s) {
                if (mBrandsCache == null) {
                    mBrandsCache = new HashMap<>();
                }
                if (mOutletsCache == null) {
                    mOutletsCache = new LinkedHashMap<>();
                }
                if (mLiveOutletsCache == null) {
                    mLiveOutletsCache = new LinkedHashMap<>();
                }

                mLiveOutletsCache.clear();
                for (Brand brand : brands) {
                    mBrandsCache.put(brand.getId(), brand);
                    for (Outlet outlet : brand.getOutlets()) {
                        outlet.setBrand(brand);
                        mOutletsCache.put(outlet.getId(), outlet);
                        mLiveOutletsCache.put(outlet.getId(), outlet);
                    }
                }
                if (!s.isUnsubscribed()) {
                    s.onNext(new ArrayList<>(mOutletsCache.values()));
                    s.onCompleted();
                }
            }
        });

    }
}
