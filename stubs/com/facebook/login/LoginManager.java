// Stand-in for the Facebook SDK's LoginManager: logging in succeeds for the account whose id the system
// property facebook.id names (cancelled when unset), answered on the main looper.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    private FacebookCallback<LoginResult> mCallback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        FacebookCallback<LoginResult> callback = mCallback;
        String id = System.getProperty("facebook.id");
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback == null) return;
            if (id == null) callback.onCancel();
            else callback.onSuccess(new LoginResult(new AccessToken(id)));
        });
    }
}
