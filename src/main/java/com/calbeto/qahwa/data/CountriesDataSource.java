/*
 * Fetches the country list from the server as an Observable and, on success, caches countries and
 * their phone rules in memory so other methods can look them up synchronously by id. The cache is
 * filled only as a side effect of a successful getCountries subscription. Until then,
 * loadCountries is empty, getCountry and getPhoneRule return null, and getPhoneRules emits an
 * empty list. Each successful fetch replaces the whole cache.
 */
package com.calbeto.qahwa.data;

import com.facebook.stetho.okhttp.StethoInterceptor;
import com.calbeto.qahwa.api.ApiHelper;
import com.calbeto.qahwa.api.CountriesService;
import com.calbeto.qahwa.models.City;
import com.calbeto.qahwa.models.Country;
import com.calbeto.qahwa.models.PhoneRule;
import com.calbeto.qahwa.utils.Utils;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import retrofit.Call;
import retrofit.Callback;
import retrofit.GsonConverterFactory;
import retrofit.Retrofit;

import rx.Observable;
import rx.Subscriber;

public class CountriesDataSource {
    /**
     * Created on the first getInstance call; the in-memory maps therefore live as long as this
     * single instance.
     */
    private static CountriesDataSource INSTANCE = null;
    private CountriesService mApi;
    /**
     * Countries keyed by their id, rebuilt completely by cacheCountries.
     */
    private Map<Integer, Country> mCountries;
    private Map<Integer, Map<Integer, City>> mCities;
    /**
     * Two levels: the outer key is the country id and the inner key is the phone rule id, so rule
     * ids only need to be unique within one country.
     */
    private Map<Integer, Map<Integer, PhoneRule>> mPhoneRules;

    public static CountriesDataSource getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CountriesDataSource();
        }
        return INSTANCE;
    }

    private CountriesDataSource() {
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(ApiHelper.TIME_OUT, ApiHelper.TIME_OUT_UNIT);
        client.setReadTimeout(ApiHelper.TIME_OUT, ApiHelper.TIME_OUT_UNIT);
        client.setWriteTimeout(ApiHelper.TIME_OUT, ApiHelper.TIME_OUT_UNIT);
        client.interceptors().add(new Utils.LoggingInterceptor());

        // Runs after the logging interceptor and before the Connection header is added, following
        // the order of registration.
        client.interceptors().add(new StethoInterceptor());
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
        mApi = retrofit.create(CountriesService.class);
        mCountries = new HashMap<>();
        mCities = new HashMap<>();
        mPhoneRules = new HashMap<>();
    }

    public Observable<List<Country>> getCountries() {
        return Observable.create(new Observable.OnSubscribe<List<Country>>() {
            @Override
            public void call(final Subscriber subscriber) {
                Call<List<Country>> call = mApi.getCountries();
                call.enqueue(new Callback<List<Country>>() {
                    @Override
                    public void onResponse(retrofit.Response<List<Country>> response, Retrofit retrofit) {
                        if (response.isSuccess()) {
                            List<Country> countries = response.body();
                            if (countries != null) {
                                // The cache is refreshed before the subscription check, so a fetch
                                // whose subscriber has gone away still updates the lookups.
                                cacheCountries(countries);
                                if (!subscriber.isUnsubscribed()) {
                                    subscriber.onNext(countries);
                                    subscriber.onCompleted();
                                }
                            } else if (!subscriber.isUnsubscribed()) {
                                subscriber.onError(new NoSuchElementException());
                                subscriber.onCompleted();
                            }
                        } else if (!subscriber.isUnsubscribed()){
                            // Any non-2xx status ends up here, and the status code itself is not
                            // passed on.
                            subscriber.onError(new Exception("Server error,Please try again"));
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


    /**
     * Returns the map's live values view, not a copy, so it changes when a later fetch refills the
     * cache.
     */
    public Collection<Country> loadCountries() {
        return mCountries.values();
    }


    /**
     * Makes no network call; at subscription time it flattens every cached country's rules into a
     * new list. For example, two countries with 3 and 1 rules give a list of 4, in HashMap
     * iteration order.
     */
    public Observable<List<PhoneRule>> getPhoneRules() {
        return Observable.create(new Observable.OnSubscribe<List<PhoneRule>>() {
            @Override
            public void call(Subscriber subscriber) {
                List<PhoneRule> phoneRules = new ArrayList<>();
                for (Map<Integer, PhoneRule> map : mPhoneRules.values()) {
                    phoneRules.addAll(map.values());
                }
                if (!subscriber.isUnsubscribed()) {
                    subscriber.onNext(phoneRules);
                    subscriber.onCompleted();
                }
            }
        });

    }

    /**
     * Returns null when the country has no rule map, for example because it was never cached or
     * had no rule list, or when the rule id is absent.
     */
    public PhoneRule getPhoneRule(int id, int countryId) {
        Map<Integer, PhoneRule> countryPhoneRules = mPhoneRules.get(countryId);
        return countryPhoneRules != null ? countryPhoneRules.get(id) : null;
    }

    /**
     * Null for an unknown id or before the first successful fetch.
     */
    public Country getCountry(int id) {
        return mCountries.get(id);
    }


    /**
     * Clears every map first, so countries missing from the new response do not linger; if two
     * countries share an id, the later one in the list wins.
     */
    private void cacheCountries(List<Country> countries) {
        mCountries.clear();
        mCities.clear();
        mPhoneRules.clear();
        for (Country country : countries) {
            int countryId = country.getId();
            mCountries.put(countryId, country);
            // A country with a null rule list gets no entry in mPhoneRules, so its rules never
            // appear in getPhoneRules.
            List<PhoneRule> phoneRules = country.getPhoneRules();
            if (phoneRules != null) {
                Map<Integer, PhoneRule> phoneRuleMap = new HashMap<>();
                for (PhoneRule phoneRule : phoneRules) {
                    // Gives each rule a back-reference to its owning country before it is indexed
                    // by rule id.
                    phoneRule.setCountry(country);
                    phoneRuleMap.put(phoneRule.getId(), phoneRule);
                }
                mPhoneRules.put(countryId, phoneRuleMap);
            }
        }
    }
}
