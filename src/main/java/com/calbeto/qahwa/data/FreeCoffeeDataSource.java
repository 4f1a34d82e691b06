/*
 * Fetches one customer's free-coffee record from the server as an Observable, using its own lazily
 * built singleton and an OkHttp client set up like the other data sources. Each subscription
 * enqueues a fresh call with the captured customer id. The subscriber gets the record and then
 * completion, or a single error. A null body and a non-2xx status both produce a bare Exception
 * with no message, so a subscriber cannot tell them apart by type.
 */
package com.calbeto.qahwa.data;

import android.support.annotation.NonNull;

import com.calbeto.qahwa.api.ApiHelper;
import com.calbeto.qahwa.api.QahwaService;
import com.calbeto.qahwa.models.FreeCoffee;
import com.calbeto.qahwa.utils.Utils;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import retrofit.Call;
import retrofit.Callback;
import retrofit.GsonConverterFactory;
import retrofit.Retrofit;

import rx.Observable;
import rx.Subscriber;

public class FreeCoffeeDataSource {

    /**
     * Created on the first getInstance call and shared by every caller afterwards.
     */
    private static FreeCoffeeDataSource INSTANCE;
    private QahwaService mApi;

    public static FreeCoffeeDataSource getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new FreeCoffeeDataSource();
        }

        return INSTANCE;
    }

    /**
     * Private, so callers must go through getInstance; connect, read and write share the ApiHelper
     * timeout.
     */
    private FreeCoffeeDataSource() {

        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(ApiHelper.TIME_OUT, ApiHelper.TIME_OUT_UNIT);
        client.setReadTimeout(ApiHelper.TIME_OUT, ApiHelper.TIME_OUT_UNIT);
        client.setWriteTimeout(ApiHelper.TIME_OUT, ApiHelper.TIME_OUT_UNIT);
        // Registered first, so it logs the request before the Connection header below is appended.
        client.interceptors().add(new Utils.LoggingInterceptor());

        // Ask the server to close the connection after each request
        client.interceptors().add(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request originalRequest = chain.request();
                Request newRequest = originalRequest.newBuilder()
                        .addHeader("Connection", "close")
                        .build();
                return chain.proceed(newRequest);
            }
        });
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(ApiHelper.SERVER_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();
        mApi = retrofit.create(QahwaService.class);
    }

    /**
     * Nothing is sent until subscription; subscribing again makes a new request for the same
     * customerId.
     */
    public Observable<FreeCoffee> getFreeCoffee(@NonNull final Integer customerId) {
        return Observable.create(new Observable.OnSubscribe<FreeCoffee>() {
            @Override
            public void call(final Subscriber subscriber) {
                Call<FreeCoffee> call = mApi.getFreeCoffee(customerId);
                call.enqueue(new Callback<FreeCoffee>() {
                    @Override
                    public void onResponse(retrofit.Response<FreeCoffee> response, Retrofit retrofit) {
                        if (response.isSuccess()) {
                            FreeCoffee freeCoffee = response.body();
                            // A 2xx response whose body converts to null is treated as an error,
                            // not as an empty record.
                            if (freeCoffee != null) {
                                if (!subscriber.isUnsubscribed()) {
                                    subscriber.onNext(freeCoffee);
                                    subscriber.onCompleted();
                                }
                            } else if (!subscriber.isUnsubscribed()) {
                                // Carries no message, unlike the data sources that use
                                // NoSuchElementException for this case.
                                subscriber.onError(new Exception());
                                subscriber.onCompleted();
                            }
                        } else if (!subscriber.isUnsubscribed()) {
                            // The response, including its status code, is discarded, so the error
                            // gives no hint of why the server refused.
                            subscriber.onError(new Exception());
                            subscriber.onCompleted();
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        // Transport and parsing failures keep their original throwable, so only
                        // this path tells the subscriber a specific cause.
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
