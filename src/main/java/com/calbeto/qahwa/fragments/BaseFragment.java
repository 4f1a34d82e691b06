/*
 * Base class for fragments that open ConnectivityErrorActivity to handle connection errors and
 * then act on its result. Each startResolveError overload launches that activity under
 * REQUEST_RESOLVE_ERROR. onActivityResult maps the returned code to one of three hooks. By
 * default, retry and cancel do nothing, and exit finishes the host activity.
 */
package com.calbeto.qahwa.fragments;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.calbeto.qahwa.activities.ConnectivityErrorActivity;

/**
 * <b>Base Fragment Class</b>
 * <p>
 *
 */
public abstract class BaseFragment extends Fragment {

    public static final int REQUEST_RESOLVE_ERROR = 1;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for REQUEST_RESOLVE_ERROR are dispatched to the hooks, and a result code
        // that matches none of the branches calls no hook.
        switch (requestCode) {
            case REQUEST_RESOLVE_ERROR:
                // 1000: automatic retry, 1001: exit
                if (resultCode == Activity.RESULT_OK ||
                        resultCode == 1000) {
                    // Example: RESULT_OK (-1) and 1000 both land here, while 1001 goes to the exit
                    // hook below.
                    onResolveErrorRetry();
                } else if (resultCode == 1001) {
                    onResolveErrorExit();
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    onResolveErrorCancel();
                }
                break;
        }
        // The superclass is called in every case, after any hook has run.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * All overloads use the same request code, so their results reach the switch above.
     */
    protected void startResolveError(int errorType, int errorCode) {
        startActivityForResult(ConnectivityErrorActivity.getStartIntent(getContext(), errorType,
                errorCode), REQUEST_RESOLVE_ERROR);
    }

    protected void startResolveError(int errorType, int errorCode, boolean cancel,
                                     boolean autoRetry) {
        startActivityForResult(ConnectivityErrorActivity.getStartIntent(getContext(), errorType,
                errorCode, cancel, autoRetry), REQUEST_RESOLVE_ERROR);
    }

    protected void startResolveError(int errorType, int errorCode, String title,
                                     String message, boolean cancel, boolean autoRetry) {
        startActivityForResult(ConnectivityErrorActivity.getStartIntent(getContext(), errorType, errorCode,
                title, message, cancel, autoRetry), REQUEST_RESOLVE_ERROR);
    }

    public void onResolveErrorRetry() {

    }

    public void onResolveErrorCancel() {

    }

    public void onResolveErrorExit() {
        // The default exit closes the whole host activity, not only this fragment.
        getActivity().finish();
    }
}
