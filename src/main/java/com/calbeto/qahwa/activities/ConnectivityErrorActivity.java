package com.calbeto.qahwa.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.common.GoogleApiAvailability;
import com.calbeto.qahwa.fragments.ResolveConnectivityDialogFragment;

import static com.calbeto.qahwa.fragments.ResolveConnectivityDialogFragment.*;

/**
 * Shows {@link ResolveConnectivityDialogFragment} and returns the choice: RESULT_OK (1000 when an
 * automatic retry was asked) for retry, RESULT_CANCELED for cancel, 1001 for exit.
 */
public class ConnectivityErrorActivity extends AppCompatActivity implements ResolveConnectivityDialogFragment.Callback {

    private static final String EXTRA_AUTO_RETRY = "EXTRA_AUTO_RETRY";
    private static final String TAG_DIALOG = "ResolveConnectivityDialog";
    private static final int REQUEST_PLAY_SERVICES = 1;

    public static Intent getStartIntent(Context context, int errorType, int errorCode) {
        return getStartIntent(context, errorType, errorCode, false, false);
    }

    public static Intent getStartIntent(Context context, int errorType, int errorCode, boolean cancel,
                                        boolean autoRetry) {
        return getStartIntent(context, errorType, errorCode, null, null, cancel, autoRetry);
    }

    public static Intent getStartIntent(Context context, int errorType, int errorCode, String title,
                                        String message, boolean cancel, boolean autoRetry) {
        return new Intent(context, ConnectivityErrorActivity.class)
                .putExtra(ARG_ERROR_TYPE, errorType)
                .putExtra(ARG_ERROR_CODE, errorCode)
                .putExtra(ARG_ERROR_TITLE, title)
                .putExtra(ARG_ERROR_MESSAGE, message)
                .putExtra(ARG_CANCELABLE, cancel)
                .putExtra(EXTRA_AUTO_RETRY, autoRetry);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ResolveConnectivityDialogFragment dialog = (ResolveConnectivityDialogFragment)
                getSupportFragmentManager().findFragmentByTag(TAG_DIALOG);
        if (dialog == null) {
            Intent i = getIntent();
            dialog = ResolveConnectivityDialogFragment.newInstance(i.getIntExtra(ARG_ERROR_TYPE, 0),
                    i.getIntExtra(ARG_ERROR_CODE, -1), i.getStringExtra(ARG_ERROR_TITLE),
                    i.getStringExtra(ARG_ERROR_MESSAGE), i.getBooleanExtra(ARG_CANCELABLE, false));
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), TAG_DIALOG);
        }
        dialog.setCallback(this);
    }

    @Override
    public void onCancel() {
        finishWith(RESULT_CANCELED);
    }

    @Override
    public void onExitApp() {
        finishWith(1001);
    }

    @Override
    public void onRetryAgain() {
        finishWith(getIntent().getBooleanExtra(EXTRA_AUTO_RETRY, false) ? 1000 : RESULT_OK);
    }

    @Override
    public void onStartResolveError(int errType, int errCode) {
        // the caller checks Play services again once the resolution dialog is gone
        Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(this, errCode, REQUEST_PLAY_SERVICES);
        dialog.setOnDismissListener(d -> onRetryAgain());
        dialog.show();
    }

    private void finishWith(int resultCode) {
        setResult(resultCode);
        finish();
    }
}
