/*
 * Signs the user in by one of two paths: email and password sent through a Retrofit QahwaService,
 * or Facebook login followed by a server lookup of the Facebook user id. A customer the server
 * already knows is saved through UserHelper, placed in Global.customer, and sent to MainActivity.
 * An unknown Facebook user gets a new Global.customer filled from the Graph profile and goes to
 * EditProfileActivity in registration mode, which is also where the Register button leads. init
 * must run before any click: it sets up the Facebook callback manager, the HTTP client and
 * service, and the preferences. The progress overlay is shown during network calls and hidden on
 * every error path.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.calbeto.qahwa.R;
import com.calbeto.qahwa.api.ApiHelper;
import com.calbeto.qahwa.api.FacebookHelper;
import com.calbeto.qahwa.api.QahwaService;
import com.calbeto.qahwa.models.Customer;
import com.calbeto.qahwa.models.UserHelper;
import com.calbeto.qahwa.utils.AlertBuilder;
import com.calbeto.qahwa.utils.CommonUtils;
import com.calbeto.qahwa.utils.Global;
import com.calbeto.qahwa.utils.Utils;
import com.calbeto.qahwa.utils.ValidationUtils;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONObject;

import retrofit.Call;
import retrofit.GsonConverterFactory;
import retrofit.Retrofit;

/**
 * The application splash/welcome Sign in screen.
 */
public class SplashSignInActivity extends AppCompatActivity {

    private static final String[] LOCATION_PERMS = {"android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION"};
    private Retrofit retrofitInstance;
    private QahwaService qahwaService;
    private EditText mEmailEditText;
    private EditText mPasswordEditText;
    private Button mSignInButton;
    private Button mRegisterButton;
    private ImageButton mBtnFacebook;
    private FrameLayout mLayoutProgress;
    private Context mCtx;
    private String TAG = "";

    /**
     * Receives Facebook login results only through the forwarding in onActivityResult.
     */
    private CallbackManager mFacebookCallbackManager;

    private SharedPreferences sharedpreferences;
    private SharedPreferences.Editor editor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_sign_in);
        init();
    }

    @Override
    public void onResume() {
        super.onResume();


    }

    private void init() {
        // The SDK is initialized before the callback manager is created and registered with
        // LoginManager.
        FacebookSdk.sdkInitialize(this);
        mFacebookCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mFacebookCallbackManager, mFacebookCallback);

        OkHttpClient client = new OkHttpClient();
        // Connect, read and write all share the timeout and unit from ApiHelper.
        client.setConnectTimeout(ApiHelper.TIME_OUT, ApiHelper.TIME_OUT_UNIT);
        client.setReadTimeout(ApiHelper.TIME_OUT, ApiHelper.TIME_OUT_UNIT);
        client.setWriteTimeout(ApiHelper.TIME_OUT, ApiHelper.TIME_OUT_UNIT);
        // Interceptors run in the order they are added: logging first, then the header rewrite.
        client.interceptors().add(new Utils.LoggingInterceptor());
        client.interceptors().add(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {

                // Adds "Connection: close" to every request, which asks for the connection to be
                // closed after each response instead of being reused.
                Request newRequest = chain.request().newBuilder()
                        .addHeader("Connection", "close")
                        .build();
                return chain.proceed(newRequest);
            }
        });
        // Gson converts response bodies such as Customer. The base URL comes from ApiHelper.
        retrofitInstance = new Retrofit.Builder().baseUrl(ApiHelper.SERVER_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();
        qahwaService = retrofitInstance.create(QahwaService.class);

        sharedpreferences = getApplicationContext().getSharedPreferences(Global.MY_PREFERENCES, Context.MODE_PRIVATE);

        initViews();
    }

    private void initViews() {
        mEmailEditText = (EditText) findViewById(R.id.emailEditText);
        mPasswordEditText = (EditText) findViewById(R.id.passwordEditText);
        mSignInButton = (Button) findViewById(R.id.signInButton);
        mRegisterButton = (Button) findViewById(R.id.registerButton);
        mBtnFacebook = (ImageButton) findViewById(R.id.ImageButtonFacebook);
        mLayoutProgress = (FrameLayout) findViewById(R.id.layoutProgressBar);
        // Kept for the callbacks, which use it for toasts and string lookups.
        mCtx = this;

        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSignInClick();
            }
        });

        mRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRegisterClick();
            }
        });
        mBtnFacebook.setOnClickListener(mOnFacebookClick);

        //location permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Runtime permission checks apply only from API 23 (M) on.
            Utils.checkLocationPermission(SplashSignInActivity.this);
        }
    }

    /**
     * On success, the server is asked about the Facebook user id first. The Graph profile is
     * fetched only when that lookup calls the listener, that is, for an unknown user.
     */
    private FacebookCallback<LoginResult> mFacebookCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(final LoginResult loginResult) {
            Log.d(TAG, String.format("Facebook Login attempt succeeded. UserId: %s",
                    loginResult.getAccessToken().getUserId()));

            checkCustomerBySocialId(loginResult.getAccessToken().getUserId(), new SocialNetworkProfileListener() {
                @Override
                public void onGetSocialNetworkProfile() {
                    getFacebookProfile(loginResult.getAccessToken());
                }
            });
        }

        @Override
        public void onCancel() {
            Log.d(TAG, "Facebook Login attempt canceled.");
            // A cancelled login shows the same toast as a failed one.
            AlertBuilder.showToast(mCtx, mCtx.getString(R.string.message_login_failed), Toast.LENGTH_LONG);
        }

        @Override
        public void onError(FacebookException e) {
            Log.d(TAG, "Facebook Login attempt failed.");
            AlertBuilder.showToast(mCtx, mCtx.getString(R.string.message_login_failed), Toast.LENGTH_LONG);
            e.printStackTrace();
        }
    };

    private View.OnClickListener mOnFacebookClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Asks for public_profile and email. The outcome arrives via onActivityResult, then
            // the callback manager, then mFacebookCallback.
            LoginManager.getInstance().logInWithReadPermissions(SplashSignInActivity.this, Arrays.asList("public_profile", "email"));
        }
    };

    private void getFacebookProfile(final AccessToken accessToken) {
        GraphRequest request = GraphRequest.newMeRequest(
                accessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        // Hides the overlay shown by checkCustomerBySocialId.
                        mLayoutProgress.setVisibility(View.GONE);

                        Log.d(TAG, "getFacebook profile object: " + object.toString());
                        // optString returns an empty string for a missing field. For example, if
                        // email was not granted, the customer's email is set to "".
                        Global.customer.setFirst_name(object.optString("name"));
                        Global.customer.setEmail(object.optString("email"));
                        // the user's facebook image url is saved as the customer photo
                        Global.customer.setPhoto(FacebookHelper.getFacebookProfilePictureUrl(accessToken.getUserId()));
                        // Upload gets the same picture URL as photo.
                        Global.customer.setUpload(FacebookHelper.getFacebookProfilePictureUrl(accessToken.getUserId()));
                        // Stores the Facebook id on the customer so registration carries it along.
                        Global.customer.setFacebook_id(accessToken.getUserId());
                        startRegisterActivity();
                        Log.d(TAG, "facebook profile team: " + Global.customer.toString());
                    }
                });
        Bundle parameters = new Bundle();
        // Limits the Graph response to id, name and email.
        parameters.putString("fields", "id,name,email");
        request.setParameters(parameters);
        request.executeAsync();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without this forwarding, the Facebook login callbacks never fire.
        mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }


    private void onSignInClick() {
        if (isInputValid()) {
            signIn();
        }
    }

    private void onRegisterClick() {
        startRegisterActivity();
    }

    /**
     * Email is checked first, and the password only once the email is valid, so at most one field
     * shows an error per click. For example, with both fields empty only the email field is
     * flagged.
     */
    private boolean isInputValid() {
        boolean result = false;
        String email = getEmail();
        if (email.isEmpty()) {
            setError(mEmailEditText, "Please enter your email");
        } else if (!ValidationUtils.isValidMail(email)) {
            setError(mEmailEditText, "Please enter a valid email");
        } else {
            String password = getPassword();
            if (password.isEmpty()) {
                setError(mPasswordEditText, "Please enter your password");
            } else {
                result = true;
            }
        }
        return result;
    }

    private String getEmail() {
        return mEmailEditText.getText().toString();
    }

    private String getPassword() {
        return mPasswordEditText.getText().toString();
    }

    private void setError(EditText editText, final String error) {
        editText.setError(error);
    }

    private void signIn() {

        // When offline, a toast is shown and the method returns before the overlay appears.
        if (!checkForInternet()) {
            AlertBuilder.showToast(mCtx, mCtx.getString(R.string.message_noInternet), Toast.LENGTH_LONG);
            return;
        }
        mLayoutProgress.setVisibility(View.VISIBLE);

        Call<Customer> loginCall = qahwaService.login(getEmail(), getPassword());
        loginCall.enqueue(new retrofit.Callback<Customer>() {
            @Override
            public void onResponse(retrofit.Response<Customer> response, Retrofit retrofitInstance) {

                // There are three outcomes: a success with a body saves the user and opens the
                // main screen; a success with a null body shows the invalid-login message; a
                // non-success status shows the server error.
                if (response.isSuccess()) {
                    Customer customer = response.body();
                    if (customer != null) {
                        UserHelper.saveUser(customer);
                        Global.customer = customer;
                        Global.RegMode = false;

                        // Finishing keeps back navigation from returning to sign-in.
                        startActivity(new Intent(SplashSignInActivity.this, MainActivity.class));
                        finish();
                    } else {
                        mLayoutProgress.setVisibility(View.GONE);
                        AlertBuilder.showToast(mCtx, mCtx.getString(R.string.error_invalid_login_message), Toast.LENGTH_LONG);
                    }
                } else {
                    mLayoutProgress.setVisibility(View.GONE);
                    AlertBuilder.showToast(mCtx, mCtx.getString(R.string.error_server_error_message), Toast.LENGTH_LONG);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                mLayoutProgress.setVisibility(View.GONE);
                Log.w(TAG, "Failed to Sign In: " + t.toString());
                AlertBuilder.showToast(mCtx, mCtx.getString(R.string.error_server_error_message), Toast.LENGTH_LONG);
            }
        });
    }

    private void checkCustomerBySocialId(final String userId, final SocialNetworkProfileListener listener) {
        // When offline, the method returns without showing a message or the overlay.
        if (!checkForInternet()) return;
        mLayoutProgress.setVisibility(View.VISIBLE);

        Call<Customer> call = qahwaService.checkCustomerBySocial(userId);
        call.enqueue(new retrofit.Callback<Customer>() {
            @Override
            public void onResponse(retrofit.Response<Customer> response, Retrofit retrofit) {

                if (response.isSuccess()) {
                    // Every successful response clears the whole preferences file and then writes
                    // only the Facebook user id. That id is later read by the splash screen.
                    editor = sharedpreferences.edit();
                    editor.clear();
                    editor.putString(Global.MyUSER_ID_PREF, userId);
                    editor.apply();
                    Log.i("FB_USER_ID", " : " + userId);
                    Customer customer = response.body();
                    Log.i("GET_ID_USER_ID", " : " + (customer != null ? customer.getId() : 0));
                    // An id above 0 means the server knows this customer. A null body or an id of
                    // 0 is treated as a new user.
                    if (customer != null && customer.getId() > 0) {
                        //the logged in user exists on the server so navigate him to the home screen
                        mLayoutProgress.setVisibility(View.GONE);
                        Global.RegMode = false;
                        Global.customer = customer;
                        UserHelper.saveUser(Global.customer);
                        // finish only marks the activity to close, so the startActivity call after
                        // it still opens the main screen.
                        finish();

                        startActivity(new Intent(SplashSignInActivity.this, MainActivity.class));
                    } else {
                        // unknown user: start registration with an empty customer
                        Global.RegMode = true;
                        // The empty customer is filled in by getFacebookProfile once the listener
                        // fetches the profile.
                        Global.customer = new Customer();
                        if (listener != null)
                            listener.onGetSocialNetworkProfile();
                    }
                } else {
                    mLayoutProgress.setVisibility(View.GONE);
                    AlertBuilder.showToast(mCtx, mCtx.getString(R.string.error_server_error_message), Toast.LENGTH_LONG);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                mLayoutProgress.setVisibility(View.GONE);
                Log.w(TAG, "Failed to checkCustomerBySocialId: " + t.toString());
                AlertBuilder.showToast(mCtx, mCtx.getString(R.string.error_server_error_message), Toast.LENGTH_LONG);
            }
        });
    }

    private void startRegisterActivity() {
        // Registration mode is set for EditProfileActivity. This activity stays open, so back
        // returns to sign-in.
        Global.RegMode = true;
        Intent intent = new Intent(SplashSignInActivity.this, EditProfileActivity.class);
        startActivity(intent);
    }

    private boolean checkForInternet() {
        // Only checks connectivity. Each caller decides whether to show a message.
        return CommonUtils.isOnline(mCtx);
    }

    /**
     * Lets checkCustomerBySocialId hand control back so the profile is fetched only for unknown
     * users.
     */
    private interface SocialNetworkProfileListener {
        void onGetSocialNetworkProfile();
    }

}
