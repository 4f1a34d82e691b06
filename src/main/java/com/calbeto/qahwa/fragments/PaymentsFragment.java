/*
 * Shows a credit-card form, prefilled from the shared Global.customer, and saves it to the server.
 * `onCreateView` builds the Retrofit service and binds the five fields. The save button's listener
 * validates the fields in order, copies the trimmed values into Global.customer (creating it if
 * absent) and passes it to `savePayment`. `savePayment` checks connectivity, shows a progress
 * overlay and sends the update asynchronously. A reply with a positive id replaces
 * Global.customer, and in registration mode it also moves the user on to car settings. The
 * listener reads views and mCtx set in `onCreateView`, so that method must run before any click.
 */
package com.calbeto.qahwa.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.calbeto.qahwa.R;
import com.calbeto.qahwa.activities.CarSettingsActivity;
import com.calbeto.qahwa.api.ApiHelper;
import com.calbeto.qahwa.api.QahwaService;
import com.calbeto.qahwa.models.Customer;
import com.calbeto.qahwa.utils.AlertBuilder;
import com.calbeto.qahwa.utils.CommonUtils;
import com.calbeto.qahwa.utils.Global;

import retrofit.Call;
import retrofit.Callback;
import retrofit.GsonConverterFactory;
import retrofit.Response;
import retrofit.Retrofit;

public class PaymentsFragment extends Fragment {
    public static final String TAG = PaymentsFragment.class.getName();

    /**
     * Bound in onCreateView, so these fields are null until the view exists.
     */
    EditText mEtNumber, mEtHolder, mEtYear, mEtMonth, mEtCcv;
    private Context mCtx;
    private FrameLayout mLayoutProgress;

    /**
     * Rebuilt on every onCreateView, and savePayment depends on qahwaService being set there.
     */
    Retrofit retrofit;
    QahwaService qahwaService;

    /**
     * Checks the fields top to bottom and stops at the first one that fails, giving it focus, so
     * only one field is flagged per tap. The customer is updated and saved only when all five
     * pass.
     */
    private View.OnClickListener mOnSaveClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (!CommonUtils.validateFormField(mEtNumber, mCtx)) {
                mEtNumber.requestFocus();
            } else if (!CommonUtils.validateFormField(mEtHolder, mCtx)) {
                mEtHolder.requestFocus();
            } else if (!CommonUtils.validateFormField(mEtYear, mCtx)) {
                mEtYear.requestFocus();
            } else if (!CommonUtils.validateFormField(mEtMonth, mCtx)) {
                mEtMonth.requestFocus();
            } else if (!CommonUtils.validateFormField(mEtCcv, mCtx)) {
                mEtCcv.requestFocus();
            } else {
                // Created on demand so a user with no customer yet can still save a card. After
                // that the shared object is changed in place and sent as is.
                if (Global.customer == null) {
                    Global.customer = new Customer();
                }
                // Each value is trimmed first, so spaces typed around a field's text are never
                // stored or sent.
                Global.customer.setCredit_card_number(mEtNumber.getText().toString().trim());
                Global.customer.setCredit_card_type(mEtHolder.getText().toString().trim());
                Global.customer.setCredit_card_year(mEtYear.getText().toString().trim());
                Global.customer.setCredit_card_month(mEtMonth.getText().toString().trim());
                Global.customer.setCredit_card_cvv(mEtCcv.getText().toString().trim());
                savePayment(Global.customer);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_payment, container, false);

        // Points at ApiHelper.SERVER_URL and uses Gson to convert request and response bodies to
        // and from Customer objects.
        retrofit = new Retrofit.Builder()
                .baseUrl(ApiHelper.SERVER_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        qahwaService = retrofit.create(QahwaService.class);

        mLayoutProgress = (FrameLayout) rootView.findViewById(R.id.layoutProgressBar);
        // The hosting activity serves as the context for validation, toasts and the connectivity
        // check in savePayment.
        mCtx = getActivity();
        mEtNumber = (EditText) rootView.findViewById(R.id.EditText_number);
        mEtHolder = (EditText) rootView.findViewById(R.id.EditText_holder);
        mEtYear = (EditText) rootView.findViewById(R.id.EditText_year);
        mEtMonth = (EditText) rootView.findViewById(R.id.EditText_month);
        mEtCcv = (EditText) rootView.findViewById(R.id.EditText_ccv);
        ImageButton mIbSave = (ImageButton) rootView.findViewById(R.id.imageButton);
        mIbSave.setOnClickListener(mOnSaveClick);

        // Prefilling from the shared customer means a return to this screen shows the last saved
        // card. With no customer, the fields keep what the layout defines.
        if (Global.customer != null) {
            mEtNumber.setText(Global.customer.getCredit_card_number());
            mEtHolder.setText(Global.customer.getCredit_card_type());
            mEtYear.setText(Global.customer.getCredit_card_year());
            mEtMonth.setText(Global.customer.getCredit_card_month());
            mEtCcv.setText(Global.customer.getCredit_card_cvv());
        }
        return rootView;
    }

    private void savePayment(Customer customer) {
        // Card data must not end up in the log, so only the id is written
        Log.v(TAG, "signUp started with customer id: " + customer.getId());
        // When offline, only a toast is shown and no request is made. The values already copied
        // into Global.customer stay there anyway.
        if (!CommonUtils.isOnline(mCtx)) {
            AlertBuilder.showToast(mCtx, mCtx.getString(R.string.message_noInternet), Toast.LENGTH_LONG);
        } else {
            // The overlay is shown before the call is queued and hidden first thing in both
            // callbacks, so every outcome clears it.
            mLayoutProgress.setVisibility(View.VISIBLE);
            Call<Customer> call = qahwaService.updatePayment(customer);
            call.enqueue(new Callback<Customer>() {
                @Override
                public void onResponse(Response<Customer> response, Retrofit retrofit) {
                    mLayoutProgress.setVisibility(View.GONE);
                    if (response.isSuccess()) {
                        Customer customer = response.body();
                        // A successful HTTP reply is not enough, because the returned id must also
                        // be positive. For example, a body with id 0 gets the server-error toast
                        // and leaves Global.customer unchanged.
                        if (customer.getId() > 0) {
                            // The server's copy replaces the shared customer, so later screens
                            // read what was actually stored.
                            Global.customer = customer;
                            // During registration, a save also opens CarSettingsActivity.
                            // Otherwise the user stays here after the toast.
                            if (Global.RegMode) {
                                AlertBuilder.showToast(mCtx, mCtx.getString(R.string.info_saved), Toast.LENGTH_LONG);
                                // the user may have left the screen before the reply came
                                if (getActivity() != null) {
                                    getActivity().startActivity(new Intent(getActivity(), CarSettingsActivity.class));
                                }
                            } else {
                                AlertBuilder.showToast(mCtx, mCtx.getString(R.string.info_saved), Toast.LENGTH_LONG);
                            }
                        } else {
                            AlertBuilder.showToast(mCtx, mCtx.getString(R.string.message_error_server), Toast.LENGTH_LONG);
                        }
                    } else {
                        // A reply that is not successful gets the same server-error toast as one
                        // with an invalid id.
                        AlertBuilder.showToast(mCtx, mCtx.getString(R.string.message_error_server), Toast.LENGTH_LONG);
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    // Network and conversion failures end here: the throwable is logged at warning
                    // level and a generic message is shown.
                    mLayoutProgress.setVisibility(View.GONE);
                    Log.w(TAG, "Failed to checkCustomerBySocialId: " + t.toString());
                    AlertBuilder.showToast(mCtx, mCtx.getString(R.string.message_something_wrong), Toast.LENGTH_LONG);
                }
            });
        }
    }
}
