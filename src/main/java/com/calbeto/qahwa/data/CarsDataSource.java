/*
 * Wraps two server lookups, the full car list and the models of one car, as RxJava Observables
 * backed by one shared Retrofit proxy. getInstance builds the instance on first use, and the
 * constructor sets up a single OkHttp client that both methods reuse. Each subscription enqueues
 * its own asynchronous call. The enqueue callback then delivers the result to the subscriber:
 * either one list followed by completion, or an error.
 */
package com.calbeto.qahwa.data;

import android.support.annotation.NonNull;

import com.calbeto.qahwa.api.ApiHelper;
import com.calbeto.qahwa.api.QahwaService;
import com.calbeto.qahwa.models.CarModelsInfo;
import com.calbeto.qahwa.models.CarsInfo;
import com.calbeto.qahwa.utils.Utils;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.List;
import java.util.NoSuchElementException;

import retrofit.Call;
import retrofit.Callback;
import retrofit.GsonConverterFactory;
import retrofit.Retrofit;

import rx.Observable;
import rx.Subscriber;

public class CarsDataSource {

    /**
     * Created on the first getInstance call and reused afterwards, so every caller shares one
     * client and one API proxy.
     */
    private static CarsDataSource INSTANCE;
    /**
     * Built once in the constructor; both fetch methods issue their calls through it.
     */
    private QahwaService mApi;

    public static CarsDataSource getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CarsDataSource();
        }

        return INSTANCE;
    }

    /**
     * Private so that instances come only from getInstance; connect, read and write all use the
     * same timeout from ApiHelper.
     */
    private CarsDataSource() {
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(ApiHelper.TIME_OUT, ApiHelper.TIME_OUT_UNIT);
        client.setReadTimeout(ApiHelper.TIME_OUT, ApiHelper.TIME_OUT_UNIT);
        client.setWriteTimeout(ApiHelper.TIME_OUT, ApiHelper.TIME_OUT_UNIT);
        // Application interceptors run in the order added, so the logger sees the request before
        // the Connection header below is appended.
        client.interceptors().add(new Utils.LoggingInterceptor());

        // Ask the server to close the connection after each request
        client.interceptors().add(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request originalRequest = chain.request();
                // newBuilder copies the original request, and addHeader appends a header rather
                // than replacing one.
                Request newRequest = originalRequest.newBuilder()
                        .addHeader("Connection", "close")
                        .build();
                return chain.proceed(newRequest);
            }
        });
        // The Gson converter turns JSON response bodies into the list types declared on
        // QahwaService.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(ApiHelper.SERVER_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();
        mApi = retrofit.create(QahwaService.class);
    }

    /**
     * Nothing is sent until subscription, and every subscription sends a fresh request, so
     * subscribing twice makes two calls.
     */
    public Observable<List<CarsInfo>> getCarInfo() {
        return Observable.create(new Observable.OnSubscribe<List<CarsInfo>>() {
            @Override
            public void call(final Subscriber subscriber) {
                Call<List<CarsInfo>> call = mApi.getCars();
                call.enqueue(new Callback<List<CarsInfo>>() {
                    @Override
                    public void onResponse(retrofit.Response<List<CarsInfo>> response, Retrofit retrofit) {
                        // Only 2xx statuses count as success; other statuses become a generic
                        // Exception with a user-facing message, while network or parsing failures
                        // arrive in onFailure with their original throwable.
                        if (response.isSuccess()) {
                            List<CarsInfo> carsInfoList = response.body();
                            // A 2xx response whose body converts to null, for example a literal
                            // JSON null, is reported as NoSuchElementException instead of an empty
                            // list.
                            if (carsInfoList != null) {
                                // If the subscriber has already unsubscribed, the result is
                                // dropped; the HTTP call itself is not cancelled.
                                if (!subscriber.isUnsubscribed()) {
                                    subscriber.onNext(carsInfoList);
                                    subscriber.onCompleted();
                                }
                            } else if (!subscriber.isUnsubscribed()) {
                                subscriber.onError(new NoSuchElementException());
                                subscriber.onCompleted();
                            }
                        } else if (!subscriber.isUnsubscribed()) {
                            subscriber.onError(new Exception("Couldn't connect to server, Try Again"));
                            subscriber.onCompleted();
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onError(t);
                            subscriber.onCompleted();
                        }
                    }
                });
            }
        });
    }

    public Observable<List<CarModelsInfo>> getCarModels(@NonNull final Integer carId) {
        return Observable.create(new Observable.OnSubscribe<List<CarModelsInfo>>() {
            @Override
            public void call(final Subscriber subscriber) {
                // carId is captured when the Observable is created, so every subscription requests
                // the same car's models.
                Call<List<CarModelsInfo>> call = mApi.getCarModel(carId);
                call.enqueue(new Callback<List<CarModelsInfo>>() {
                    @Override
                    public void onResponse(retrofit.Response<List<CarModelsInfo>> response, Retrofit retrofit) {
                        if (response.isSuccess()) {
                            List<CarModelsInfo> carModelsInfoList = response.body();
                            if (carModelsInfoList != null) {
                                if (!subscriber.isUnsubscribed()) {
                                    subscriber.onNext(carModelsInfoList);
                                    subscriber.onCompleted();
                                }
                            } else if (!subscriber.isUnsubscribed()) {
                                subscriber.onError(new NoSuchElementException());
                                subscriber.onCompleted();
                            }
                        } else if (!subscriber.isUnsubscribed()) {
                            subscriber.onError(new Exception("Couldn't connect to server, Try Again"));
                            subscriber.onCompleted();
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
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
