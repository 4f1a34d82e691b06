/*
 * Runs the startup chain for the app: it checks Google Play services, loads countries and then
 * outlets in the background, and finally opens the main screen or the sign-in screen depending on
 * the stored logged-in flag. Any failure opens ConnectivityErrorActivity for a result. mErrorType
 * remembers which kind of error screen is showing, and mTask remembers which load step to repeat,
 * so onActivityResult can retry that step or exit. mSubscription holds the one load in flight, so
 * it can be cancelled in onStop or replaced by the next step.
 */
package com.calbeto.qahwa.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.calbeto.qahwa.R;
import com.calbeto.qahwa.data.CountriesDataSource;
import com.calbeto.qahwa.data.OutletsDataSource;
import com.calbeto.qahwa.models.UserHelper;
import com.calbeto.qahwa.utils.AlertBuilder;
import com.calbeto.qahwa.utils.CommonUtils;
import com.calbeto.qahwa.utils.Global;
import com.calbeto.qahwa.utils.PrefManager;

import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The application splash/welcome screen.
 */
public class SplashScreenActivity extends AppCompatActivity {
    private static final String TAG = SplashScreenActivity.class.getSimpleName();
    /**
     * Request code for ConnectivityErrorActivity, matched in onActivityResult.
     */
    private static final int REQUEST_RESOLVE_ERROR = 0;
    /**
     * Values of mTask that retry switches on.
     */
    private static final int TASK_LOAD_COUNTRIES = 0;
    private static final int TASK_LOAD_OUTLETS = 1;
    private FrameLayout mLayoutProgress;
    private Subscription mSubscription;

    /**
     * -1 means no error screen is pending. Any other value makes onStart skip loading, so when the
     * activity comes back from the error screen, onActivityResult alone decides whether to retry.
     */
    private int mErrorType = -1;
    /**
     * Starts at 0, which equals TASK_LOAD_COUNTRIES, so a retry before any load has begun repeats
     * the countries step.
     */
    private int mTask;
    private static int SPLASH_TIME_OUT = 1000;
    private PrefManager prefManager;

    SharedPreferences sharedpreferences;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PrefManager.getInstance().setFromSync(true);

        // lay the content out behind the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        setContentView(R.layout.activity_splash);

        // set the views (initialization).
        mLayoutProgress = (FrameLayout) findViewById(R.id.layoutProgressBarSplash);

        // Preferences file read in continueToApp for the stored user id.
        sharedpreferences = getApplicationContext().getSharedPreferences(Global.MY_PREFERENCES, Context.MODE_PRIVATE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        switch (requestCode) {
            case REQUEST_RESOLVE_ERROR: {
                // 1001: the user chose to exit
                if(resultCode != 1001) {

                    // 2: Google Play services error
                    if(mErrorType == 2) {
                        // Availability is checked again after the user returns, because the
                        // resolution screen may have fixed it. Success repeats the pending load
                        // step; anything else reopens the error screen with the new code.
                        int errorCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
                        if (errorCode == ConnectionResult.SUCCESS) {
                            retry();
                        } else {
                            startResolveError(2, errorCode);
                        }
                    }else {
                        // Errors passed with type 0 (load failures) are retried straight away.
                        retry();

                    }
                }else{
                    finish();
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // After onStop cancels a load, mErrorType is still -1, so the next onStart begins again
        // from countries rather than from mTask.
        if(mErrorType == -1) {
            int errorCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
            if (errorCode == ConnectionResult.SUCCESS) {
                loadCountries();
            } else {
                startResolveError(2, errorCode);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Cancels the pending load so its callbacks cannot navigate away or open the error screen
        // while the activity is stopped.
        if(mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void loadCountries() {
        mTask = TASK_LOAD_COUNTRIES;
        // Drops any earlier subscription so only one load is tracked at a time.
        if(mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
        // The fetch runs on a new thread and its callbacks run on the main thread. The countries
        // list is not used here; success only moves on to the outlets step.
        mSubscription = CountriesDataSource.getInstance()
                .getCountries()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(countries -> loadOutlets(), throwable -> {
                    Log.e(TAG, "Error loading countries", throwable);
                    // Load failures use error type 0 with code 0, so onActivityResult takes the
                    // plain retry branch.
                    startResolveError(0, 0);
                });
    }

    private void loadOutlets() {
        mTask = TASK_LOAD_OUTLETS;
        if(mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
        // Same threading as loadCountries. Success ignores the outlets list and goes on to
        // routing, and a failure opens the error screen with type 0.
        mSubscription = OutletsDataSource.getInstance()
                .loadOutlets(true, true)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(outletsList -> continueToApp(), throwable -> startResolveError(0, 0));
    }

    private void retry() {
        // Clearing the error state first keeps a later onStart from being blocked and keeps the
        // Play services branch from being taken on the next result.
        mErrorType = -1;
        switch (mTask) {
            case TASK_LOAD_COUNTRIES:
                loadCountries(); break;
            case TASK_LOAD_OUTLETS:
                loadOutlets(); break;
            default: break;
        }
    }

    private void startResolveError(int errorType, int errorCode) {
        // The type is stored before launching so onActivityResult knows whether to check Play
        // services again.
        mErrorType = errorType;
        Intent intent = ConnectivityErrorActivity.getStartIntent(this, errorType, errorCode ,false,true);
        startActivityForResult(intent, REQUEST_RESOLVE_ERROR);
    }

    private void continueToApp() {
        boolean loggedIn = PrefManager.getInstance().isUserLoggedIn();
        if(loggedIn) {
            // The stored user id is only logged. The user itself is loaded through UserHelper.
            String prefUserId = sharedpreferences.getString(Global.MyUSER_ID_PREF, null);
            UserHelper.loadUser();
            Log.i("FB_prefUserId", " : " + prefUserId);
            launchMainScreen();
        } else {
            launchLoginScreen();

        }

    }

    private void launchMainScreen() {
        Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
        startActivity(intent);
        // Finishing removes the splash from the back stack.
        finish();

    }

    private void launchLoginScreen() {
        // Clears the first-launch flag before sending the user to sign in.
        PrefManager.getInstance().setFirstTimeLaunch(false);
        Intent intent = new Intent(SplashScreenActivity.this, SplashSignInActivity.class);
        startActivity(intent);
        finish();
    }

    private void launchOnBoardScreen() {
        Intent intent = new Intent(SplashScreenActivity.this, OnboardingScreenActivity.class);
        startActivity(intent);
        finish();
    }


    /**
     * Check for internet.
     *
     * @return boolean value
     */
    private boolean checkForInternet() {
        // Returns false and shows a long toast when CommonUtils reports no connection.
        boolean isConnected = true;
        if (!CommonUtils.isOnline(SplashScreenActivity.this)) {
            AlertBuilder.showToast(this, getString(R.string.message_noInternet),
                    Toast.LENGTH_LONG);
            isConnected = false;
        }
        return isConnected;
    }
}
