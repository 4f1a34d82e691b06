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
        switch (requestCode) {
            case REQUEST_RESOLVE_ERROR:
                // 1000: automatic retry, 1001: exit
                if (resultCode == Activity.RESULT_OK ||
                        resultCode == 1000) {
                    onResolveErrorRetry();
                } else if (resultCode == 1001) {
                    onResolveErrorExit();
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    onResolveErrorCancel();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void startResolveError(int detailTitleRes, int detailDescRes) {
        startActivityForResult(ConnectivityErrorActivity.getStartIntent(getContext(), detailTitleRes,
                detailDescRes), REQUEST_RESOLVE_ERROR);
    }

    protected void startResolveError(int detailTitleRes, int detailDescRes, boolean cancel,
                                     boolean autoRetry) {
        startActivityForResult(ConnectivityErrorActivity.getStartIntent(getContext(), detailTitleRes,
                detailDescRes, cancel, autoRetry), REQUEST_RESOLVE_ERROR);
    }

    protected void startResolveError(int titleRes, int descRes, String detailTitle,
                                     String detailMessage, boolean cancel, boolean autoRetry) {
        startActivityForResult(ConnectivityErrorActivity.getStartIntent(getContext(), titleRes, descRes,
                detailTitle, detailMessage, cancel, autoRetry), REQUEST_RESOLVE_ERROR);
    }

    public void onResolveErrorRetry() {

    }

    public void onResolveErrorCancel() {

    }

    public void onResolveErrorExit() {
        getActivity().finish();
    }
}
