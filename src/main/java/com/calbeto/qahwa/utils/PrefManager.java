/*
 * Keeps app settings in one private SharedPreferences file behind a singleton: the sync flag,
 * stored user data, first-launch flag, brand colour and the last order's outlet coordinates. init
 * must run before getInstance, which otherwise returns null. Every setter saves with apply, so
 * reads see the new value at once while the disk write happens in the background.
 */
package com.calbeto.qahwa.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefManager {
    private static final String PREF_NAME = "qahwa_prefs";
    private static final String KEY_FROM_SYNC = "fromSync";
    private static final String KEY_USER_DATA = "userData";
    private static final String KEY_FIRST_TIME_LAUNCH = "firstTimeLaunch";
    private static final String KEY_CURRENT_COLOR = "currentColor";
    private static final String KEY_LAST_OUTLET_LAT = "lastOrderOutletLat";
    private static final String KEY_LAST_OUTLET_LNG = "lastOrderOutletLng";

    private static PrefManager sInstance;
    private final SharedPreferences mPrefs;

    private PrefManager(Context context) {
        mPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /** called once by the application class */
    public static void init(Context context) {
        // Using the application context keeps the singleton from holding on to an activity.
        sInstance = new PrefManager(context.getApplicationContext());
    }

    public static PrefManager getInstance() {
        return sInstance;
    }

    public boolean isFromSync() {
        // Defaults to false when nothing was saved.
        return mPrefs.getBoolean(KEY_FROM_SYNC, false);
    }

    public void setFromSync(boolean fromSync) {
        mPrefs.edit().putBoolean(KEY_FROM_SYNC, fromSync).apply();
    }

    public String getUserData() {
        return mPrefs.getString(KEY_USER_DATA, null);
    }

    public void setUserData(String userData) {
        // Passing null removes the key, which makes isUserLoggedIn answer false.
        mPrefs.edit().putString(KEY_USER_DATA, userData).apply();
    }

    public boolean isUserLoggedIn() {
        // Logged in means only that some user data string is stored.
        return getUserData() != null;
    }

    public void setFirstTimeLaunch(boolean firstTime) {
        mPrefs.edit().putBoolean(KEY_FIRST_TIME_LAUNCH, firstTime).apply();
    }

    /** the brand colour, -1 when none is stored */
    public int getCurrentColor() {
        return mPrefs.getInt(KEY_CURRENT_COLOR, -1);
    }

    public void setCurrentColor(int color) {
        mPrefs.edit().putInt(KEY_CURRENT_COLOR, color).apply();
    }

    public String getLastOrderOutletLat() {
        // The coordinates are stored as strings and come back null when they were never set.
        return mPrefs.getString(KEY_LAST_OUTLET_LAT, null);
    }

    public void setLastOrderOutletLat(String lat) {
        mPrefs.edit().putString(KEY_LAST_OUTLET_LAT, lat).apply();
    }

    public String getLastOrderOutletLng() {
        return mPrefs.getString(KEY_LAST_OUTLET_LNG, null);
    }

    public void setLastOrderOutletLng(String lng) {
        mPrefs.edit().putString(KEY_LAST_OUTLET_LNG, lng).apply();
    }
}
