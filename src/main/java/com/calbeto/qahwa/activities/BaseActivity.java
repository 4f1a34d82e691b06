package com.calbeto.qahwa.activities;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the order screens: starts the connectivity error screen and handles its result.
 */
public abstract class BaseActivity extends AppCompatActivity {

    public static final int REQUEST_RESOLVE_ERROR = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_RESOLVE_ERROR) {
            // 1000: automatic retry, 1001: exit
            if (resultCode == RESULT_OK || resultCode == 1000) {
                retry();
            } else if (resultCode == 1001) {
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void startResolveError(int errorType, int errorCode) {
        startActivityForResult(ConnectivityErrorActivity.getStartIntent(this, errorType, errorCode),
                REQUEST_RESOLVE_ERROR);
    }

    protected void startResolveError(int errorType, int errorCode, boolean cancel, boolean autoRetry) {
        startActivityForResult(ConnectivityErrorActivity.getStartIntent(this, errorType, errorCode,
                cancel, autoRetry), REQUEST_RESOLVE_ERROR);
    }

    protected void startResolveError(int errorType, int errorCode, String title, String message,
                                     boolean cancel, boolean autoRetry) {
        startActivityForResult(ConnectivityErrorActivity.getStartIntent(this, errorType, errorCode,
                title, message, cancel, autoRetry), REQUEST_RESOLVE_ERROR);
    }

    /** Repeats the failed task after the error screen answered retry. */
    public void retry() {

    }
}
