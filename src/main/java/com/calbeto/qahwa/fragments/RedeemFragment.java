/*
 * Lets the user enter a redeem code, stores it on the shared Global.customer and asks the server,
 * through a Retrofit service, whether the code is accepted. onCreateView builds the HTTP client
 * and service and wires the save and skip buttons. The save click checks the field, then
 * redeemCode sends the request asynchronously and answers in its callback. Global.RegMode is read
 * both when the view is built and when a reply succeeds. It decides whether the skip controls show
 * and whether a successful redeem moves on to CarSettingsActivity.
 */
package com.calbeto.qahwa.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.calbeto.qahwa.R;
import com.calbeto.qahwa.activities.CarSettingsActivity;
import com.calbeto.qahwa.api.ApiHelper;
import com.calbeto.qahwa.api.QahwaService;
import com.calbeto.qahwa.models.Customer;
import com.calbeto.qahwa.models.Redeem;
import com.calbeto.qahwa.utils.AlertBuilder;
import com.calbeto.qahwa.utils.CommonUtils;
import com.calbeto.qahwa.utils.Global;
import com.calbeto.qahwa.utils.Utils;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import retrofit.Call;
import retrofit.Callback;
import retrofit.GsonConverterFactory;
import retrofit.Retrofit;

public class RedeemFragment extends Fragment {

    /**
     * Used as the log tag when the request fails.
     */
    public static final String TAG = RedeemFragment.class.getName();

    private FrameLayout mLayoutProgress;
    EditText mEtRedeemCode;

    /**
     * Assigned in onCreateView, so the click handlers and callbacks below depend on the view
     * having been created first.
     */
    private Context mCtx;
    QahwaService qahwaService;
    Retrofit retrofit;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_redeem, container, false);

        // A new client is built each time the view is created; interceptors run in the order
        // added, so the logging interceptor runs before the Connection header is attached.
        OkHttpClient client = new OkHttpClient();
        client.interceptors().add(new Utils.LoggingInterceptor());
        /* Close the connection after each request */
        client.interceptors().add(chain -> {
            Request newRequest = chain.request().newBuilder()
                    .addHeader("Connection", "close")
                    .build();
            return chain.proceed(newRequest);
        });
        // The Gson converter turns JSON response bodies into Redeem objects for the callback
        // below.
        retrofit = new Retrofit.Builder()
                .baseUrl(ApiHelper.SERVER_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();
        qahwaService = retrofit.create(QahwaService.class);

        mLayoutProgress = (FrameLayout) view.findViewById(R.id.layoutProgressBar);
        mCtx = getActivity();
        mEtRedeemCode = (EditText) view.findViewById(R.id.EditText_RedeemCode);

        ImageButton ib = (ImageButton) view.findViewById(R.id.imageButton);
        ib.setOnClickListener(mOnSaveClick);
        Button btnSkip = (Button) view.findViewById(R.id.skipButton);
        btnSkip.setOnClickListener(mOnSkipClick);

        TextView tvRedeemText = (TextView) view.findViewById(R.id.textView_redeemText);

        // Only in registration mode do the skip button and the explanatory text show; INVISIBLE
        // still keeps their space in the layout.
        if (Global.RegMode == true)
        {

            btnSkip.setVisibility(View.VISIBLE);
            tvRedeemText.setVisibility(View.VISIBLE);
        }else {
            btnSkip.setVisibility(View.INVISIBLE);
            tvRedeemText.setVisibility(View.INVISIBLE);

        }

        return view;
    }

    private View.OnClickListener mOnSaveClick = v -> {
        // When CommonUtils.validateFormField rejects the field, focus returns to it and no request
        // is sent.
        if (!CommonUtils.validateFormField(mEtRedeemCode, mCtx)) {
            mEtRedeemCode.requestFocus();
        } else {


            if (Global.customer == null) {
                Global.customer = new Customer();
            }
            // Trimming means an entry of "  ABC12 " is stored and sent as "ABC12".
            Global.customer.setRedeem_code(mEtRedeemCode.getText().toString().trim());


            // redeemCode reads Global.customer rather than its parameter, so both refer to the
            // same object here.
            redeemCode(Global.customer);
        }

    };

    private void redeemCode(Customer customer) {
        // When offline, only a toast is shown and the progress overlay stays hidden.
        if (!CommonUtils.isOnline(mCtx)) {
            AlertBuilder.showToast(mCtx, mCtx.getString(R.string.message_noInternet), Toast.LENGTH_LONG);
        } else {
            mLayoutProgress.setVisibility(View.VISIBLE);

            // Sends the customer's id together with the stored code.
            Call<Redeem> call = qahwaService.checkRedeemCode(Global.customer.getId(), Global.customer.getRedeem_code());
            call.enqueue(new Callback<Redeem>() {
                @Override
                public void onResponse(retrofit.Response<Redeem> response, Retrofit retrofitInstance) {
                    // The overlay is hidden before any branch runs, so every reply leaves it
                    // hidden.
                    mLayoutProgress.setVisibility(View.GONE);

                    Redeem redeemObject = response.body();

                    // isSuccess covers the HTTP status only; the body's own status_code then
                    // decides the outcome, with 1 meaning accepted.
                    if (response.isSuccess()) {
                        Log.i("SUCCESS : ", "Message : " + response.raw().message());
                        Log.i("SUCCESS : ", "Status Code : " + response.raw().code());



                        int statusCode = redeemObject.getStatus_code();
                        int successCode = 1;
                        // if succeeds
                        if (statusCode == successCode) {
                             // In every branch the server's message is shown, but only in
                             // registration mode does an accepted code finish this activity and
                             // open CarSettingsActivity.
                             if (Global.RegMode == true)
                            {
                                AlertBuilder.showToast(mCtx, redeemObject.getMessage(), Toast.LENGTH_LONG);

                                // the user may have left the screen before the reply came
                                if (getActivity() != null) {
                                    getActivity().finish();
                                    getActivity().startActivity(new Intent(getActivity(), CarSettingsActivity.class));
                                }

                            }else{
                                AlertBuilder.showToast(mCtx, redeemObject.getMessage(), Toast.LENGTH_LONG);

                            }

                        } else {

                           AlertBuilder.showToast(mCtx, redeemObject.getMessage(), Toast.LENGTH_LONG);

                        }


                    } else {
                        // A non-success HTTP status logs the raw message and code and shows a
                        // generic server error instead of the body.
                        Log.i("ERROR : ", "Message : " + response.raw().message());
                        Log.i("ERROR : ", "Status Code : " + response.raw().code());
                        AlertBuilder.showToast(mCtx, mCtx.getString(R.string.message_error_server), Toast.LENGTH_LONG);

                    }
                }

                @Override
                public void onFailure(Throwable throwable) {
                    // Runs on network or conversion failures, hiding the overlay just as
                    // onResponse does.
                    mLayoutProgress.setVisibility(View.GONE);
                    Log.w(TAG, "Failed to checkCustomerByRedeemCode: " + throwable.toString());
                    AlertBuilder.showToast(mCtx, mCtx.getString(R.string.message_something_wrong), Toast.LENGTH_LONG);
                }
            });
        }
    }


    /**
     * Skipping leads to the same screen that an accepted code leads to in registration mode,
     * without contacting the server.
     */
    private View.OnClickListener mOnSkipClick = v -> {
         getActivity().finish();
        getActivity().startActivity(new Intent(getActivity(), CarSettingsActivity.class));


    };

}
