/*
 * Collects a subject and a message, checks that both are filled, and sends them as a "suggestion"
 * through FeedbackHelper on a background thread, together with the customer's id. A positive id in
 * the reply counts as success: a toast is shown, the fields are cleared and MainActivity is
 * started. Any other id shows a server error toast. A failed request goes to the base class's
 * error handling, and onResolveErrorRetry sends again.
 */
package com.calbeto.qahwa.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.calbeto.qahwa.R;
import com.calbeto.qahwa.activities.MainActivity;
import com.calbeto.qahwa.feedback.FeedbackHelper;
import com.calbeto.qahwa.utils.AlertBuilder;
import com.calbeto.qahwa.utils.CommonUtils;
import com.calbeto.qahwa.utils.Global;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class LeaveFeedbackFragment extends BaseFragment {

    private EditText mEtSubject;
    private EditText mEtFeedback;
    private FrameLayout mLayoutProgress;
    /**
     * Holds the send in flight so that onStop can cancel it when the fragment stops.
     */
    private Subscription mSubscription;
    private Context mCtx;

    private String TAG = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_feedback, container, false);
        // The activity is kept as the context for validation and toasts, including inside the
        // result callback.
        mCtx = getActivity();

        mEtSubject = (EditText) rootView.findViewById(R.id.EditText_subject);
        mEtFeedback = (EditText) rootView.findViewById(R.id.EditText_feedback);
        mLayoutProgress = (FrameLayout) rootView.findViewById(R.id.layoutProgressBar);

        ImageButton saveButton = (ImageButton) rootView.findViewById(R.id.imageButton);
        saveButton.setOnClickListener(mOnSaveClick);
        return rootView;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
    }

    @Override
    public void onResolveErrorRetry() {
        super.onResolveErrorRetry();
        // A retry resends whatever the two fields hold at that moment, without the empty-field
        // checks that the save button runs.
        sendFeedback();
    }

    private void sendFeedback() {
        // The progress layout is shown for the whole send and is hidden on both the success path
        // and the failure path.
        mLayoutProgress.setVisibility(View.VISIBLE);
        mSubscription = FeedbackHelper.getInstance().sendFeedback("suggestion",
                mEtSubject.getText().toString(), mEtFeedback.getText().toString(),Global.customer.getId())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((id) -> {
                    mLayoutProgress.setVisibility(View.GONE);
                    // An id of 0 or less is treated as a rejected send, so the fields keep their
                    // text for another try.
                    if (id > 0) {
                        AlertBuilder.showToast(mCtx, mCtx.getString(R.string.info_sent), Toast.LENGTH_LONG);
                        mEtSubject.setText("");
                        mEtFeedback.setText("");

                        Intent intent = new Intent(getActivity(), MainActivity.class);
                        startActivity(intent);

                    } else {
                        AlertBuilder.showToast(mCtx, mCtx.getString(R.string.message_error_server), Toast.LENGTH_LONG);
                    }

                }, throwable -> {
                    mLayoutProgress.setVisibility(View.GONE);
                    Log.w(TAG, "Failed to checkCustomerBySocialId: " + throwable.toString());
                    startResolveError(0, -1);
                }, () -> {
                    // On complete.
                });
    }

    private View.OnClickListener mOnSaveClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Validate empty field
            if (!CommonUtils.validateFormField(mEtSubject, mCtx)) {
                mEtSubject.requestFocus();
                return;
            }

            if (!CommonUtils.validateFormField(mEtFeedback, mCtx)) {
                mEtFeedback.requestFocus();
                return;
            }

            sendFeedback();
        }
    };
}
