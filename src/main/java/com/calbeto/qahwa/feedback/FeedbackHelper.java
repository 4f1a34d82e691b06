/*
 * Builds one Retrofit-backed service with its own OkHttp client and wraps its feedback call in an
 * RxJava Observable. The private constructor sets the timeouts from ApiHelper, adds a logging
 * interceptor and one that adds a "Connection: close" header, then creates the QahwaService proxy
 * kept in mApi. sendFeedback waits until subscription to make the network call and enqueues it
 * asynchronously. It then turns the Retrofit callback into onNext with the returned id, or into
 * onError.
 */
package com.calbeto.qahwa.feedback;

import com.calbeto.qahwa.api.ApiHelper;
import com.calbeto.qahwa.api.QahwaService;
import com.calbeto.qahwa.utils.Utils;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import retrofit.Callback;
import retrofit.GsonConverterFactory;
import retrofit.Retrofit;

import rx.Observable;
import rx.Subscriber;

/**
 * Sends the user's feedback to the server.
 */
public class FeedbackHelper {

    private static FeedbackHelper INSTANCE;

    public static FeedbackHelper getInstance() {
        // The instance is created lazily on the first call, and later calls return the same
        // object, so the HTTP client and service proxy are built only once.
        if (INSTANCE == null) INSTANCE = new FeedbackHelper();
        return INSTANCE;
    }

    private QahwaService mApi;

    private FeedbackHelper() {
        // Init OkHttpClient
        OkHttpClient okHttpClient = new OkHttpClient();
        // The same ApiHelper value and unit is used for the connect, read and write limits.
        okHttpClient.setConnectTimeout(ApiHelper.TIME_OUT, ApiHelper.TIME_OUT_UNIT);
        okHttpClient.setReadTimeout(ApiHelper.TIME_OUT, ApiHelper.TIME_OUT_UNIT);
        okHttpClient.setWriteTimeout(ApiHelper.TIME_OUT, ApiHelper.TIME_OUT_UNIT);
        okHttpClient.interceptors().add(new Utils.LoggingInterceptor());
        okHttpClient.interceptors().add(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // Ask the server to close the connection after each request
                Request request = chain.request().newBuilder()
                        .addHeader("Connection", "close")
                        .build();
                // The request passed on is the rebuilt one, so the header reaches the server.
                return chain.proceed(request);
            }
        });

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(ApiHelper.SERVER_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .build();
        // Retrofit generates the QahwaService implementation that all sendFeedback calls go
        // through.
        mApi = retrofit.create(QahwaService.class);
    }

    public Observable<Integer> sendFeedback(final String feedbackType, final String feedbackTitle,
                                          final String feedbackBody, final Integer userId) {
        // Nothing is sent until something subscribes, and each subscription enqueues a new call,
        // so subscribing twice submits the feedback twice.
        return Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(final Subscriber<? super Integer> subscriber) {
                mApi.sendFeedback(feedbackType, feedbackTitle, feedbackBody, userId)
                        .enqueue(new Callback<Integer>() {
                    @Override
                    public void onResponse(retrofit.Response<Integer> response, Retrofit retrofit) {
                        // Only a 2xx status counts as success here; any other status, such as 500,
                        // falls to the else branch and is reported as a plain Exception with no
                        // status details.
                        if (response.isSuccess()) {
                            Integer feedbackId = response.body();
                            // A successful response whose body is empty or can't be read as an
                            // Integer gives null, and that is reported as an error.
                            if (feedbackId != null) {
                                // The callback still runs after the subscriber unsubscribes (for
                                // example, when the screen is left mid-request), so the
                                // subscriber's state is checked before each delivery.
                                if (!subscriber.isUnsubscribed()) {
                                    subscriber.onNext(feedbackId);
                                    subscriber.onCompleted();
                                }
                            } else {
                                if (!subscriber.isUnsubscribed()) {
                                    subscriber.onError(new Exception());
                                    subscriber.onCompleted();
                                }
                            }
                        } else {
                            if (!subscriber.isUnsubscribed()) {
                                subscriber.onError(new Exception());
                                subscriber.onCompleted();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        // Network errors and timeouts pass their original Throwable on to the
                        // subscriber.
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
