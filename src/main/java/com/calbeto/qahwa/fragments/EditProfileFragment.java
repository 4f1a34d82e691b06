/*
 * Lets a user register or edit a profile: name, email, optional password, a phone number tied to a
 * country phone rule, a birth date and a photo. Phone rules load through an Rx chain once the view
 * exists and again on start after onStop cancels it. When they arrive, the spinner is filled and
 * the form is prefilled from Global.customer. Sign-up validates every field, copies the values
 * into Global.customer and posts it through the Retrofit service. mTask records which step last
 * ran, so the error-retry hook can repeat it.
 */
package com.calbeto.qahwa.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.codetroopers.betterpickers.calendardatepicker.MonthAdapter;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.flipboard.bottomsheet.commons.MenuSheetView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.calbeto.qahwa.R;
import com.calbeto.qahwa.activities.CarSettingsActivity;
import com.calbeto.qahwa.adapters.CountryCodeAdapter;
import com.calbeto.qahwa.api.ApiHelper;
import com.calbeto.qahwa.api.QahwaService;
import com.calbeto.qahwa.data.CountriesDataSource;
import com.calbeto.qahwa.models.Country;
import com.calbeto.qahwa.models.Customer;
import com.calbeto.qahwa.models.PhoneRule;
import com.calbeto.qahwa.models.UserHelper;
import com.calbeto.qahwa.utils.AlertBuilder;
import com.calbeto.qahwa.utils.BitmapHelper;
import com.calbeto.qahwa.utils.CommonUtils;
import com.calbeto.qahwa.utils.Global;
import com.calbeto.qahwa.utils.RealPathUtil;
import com.calbeto.qahwa.utils.Utils;
import com.calbeto.qahwa.utils.ValidationUtils;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit.Call;
import retrofit.Callback;
import retrofit.GsonConverterFactory;
import retrofit.Response;
import retrofit.Retrofit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Fragment for editing user's profile
 */

public class EditProfileFragment extends BaseFragment {
    public static final String TAG = EditProfileFragment.class.getName();
    /**
     * Values for mTask, which onResolveErrorRetry reads to decide whether to reload phone rules or
     * resend the registration.
     */
    private static final int TASK_LOAD_PHONE_RULES = 0;
    private static final int TASK_REGISTER = 1;
    private static int REQUEST_IMAGE_GALLERY = 4; // not 1, BaseFragment.REQUEST_RESOLVE_ERROR
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult to
     * route the returned picture.
     */
    private static int REQUEST_IMAGE_CAMERA = 2;
    private static int GALLERY_KITKAT_INTENT_CALLED = 3;
    /**
     * Set by onBirthDateSet and kept on the fragment; the other date parsing uses local formatters
     * instead.
     */
    SimpleDateFormat formatter;
    QahwaService qahwaService;
    Retrofit retrofit;
    LinearLayout lLRedeemDummy;
    private Context mCtx;
    private RoundedImageView mImgCustomerLogo;
    private EditText mEtCustomerName;
    private EditText mEtEmail;
    private EditText mEtPassword;
    private Spinner mCountryCodesSpinner;
    private TextView mPhoneStartTextView;
    private EditText mEtPhoneNumber;
    private TextView mEtCustomerAge;
    private Button btnCustomerSignUp;
    private FrameLayout mLayoutProgress;
    private View mProgressOverlay;
    private View mMainContent;
    /**
     * Base64 text of the downsampled picked or captured image, sent as the upload when
     * mSelectedImagePath is set.
     */
    private String mSelectedImageData;
    private ArrayAdapter<PhoneRule> mCountryCodeAdapter;
    /**
     * Rules in the order the spinner shows them, shifted by one: spinner position p maps to
     * mPhoneRules.get(p - 1), because position 0 means no country chosen.
     */
    private List<PhoneRule> mPhoneRules;
    /**
     * The running phone-rule load; it is null once onStop has cancelled it, which tells onStart to
     * load again.
     */
    private Subscription mSubscription;
    private int mTask;
    private PhoneRule mSelectedPhoneRule;
    private View.OnClickListener mOnCustomerPhotoClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Closes the sheet first, then runs the chosen source only if Utils.checkPermission
            // reports permission. userChosenTask is stored either way, so
            // onRequestPermissionsResult can replay the choice once permission is granted.
            AlertBuilder.showMenuBottomSheet(mCtx, null, R.menu.menu_upload_image, MenuSheetView.MenuType.LIST, new
                    MenuSheetView
                            .OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (mBottomSheetLayout.isSheetShowing())
                                mBottomSheetLayout.dismissSheet();

                            boolean result = Utils.checkPermission(getActivity());
                            switch (item.getItemId()) {
                                case R.id.camera:
                                    userChosenTask = "Take Photo";
                                    if (result)
                                        dispatchTakePictureIntent();

                                    break;
                                case R.id.gallery:
                                    userChosenTask = "Choose from Library";
                                    if (result)
                                        pickImageFromGallery();
                                    break;
                            }
                            return true;
                        }
                    }, mBottomSheetLayout);
        }
    };

    private TextView tvRedeemCodeShare;
    private TextView textView_redeemCode;

    private View.OnClickListener mOnShareRedeemClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent i = new Intent();
            i.setAction(Intent.ACTION_SEND);
            i.putExtra(Intent.EXTRA_SUBJECT, "Redeem Code");
            // Shares Global.customer's referral code as plain text through the system chooser; the
            // share view is only made visible when that code is non-null.
            i.putExtra(Intent.EXTRA_TEXT, "Shared Redeem code is : " + Global.customer.getReferral_code());
            i.setType("text/plain");
            startActivity(Intent.createChooser(i, "Share Redeem to"));

        }
    };
    private View.OnClickListener mOnCalendarClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clears an earlier "required" error before the picker opens, so a newly chosen date
            // is not shown under a stale error.
            mEtCustomerAge.setError(null);
            Log.i("mEtCustomerAge", "Clicked");
            selectBirthDate();
        }
    };
    private boolean mCameraPermGranted;
    private boolean mStoragePermGranted;
    private String mSelectedImagePath;
    private String userChosenTask;
    private View.OnClickListener mOnSignUpClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Every field is validated before any focus is moved, so each invalid field gets its
            // error at once; focus then goes to the first failure in the order name, email,
            // password, phone, age.
            boolean isValidName = CommonUtils.validateFormField(mEtCustomerName, mCtx);
            boolean isValidEmail = CommonUtils.validateFormField(mEtEmail, mCtx);
            // The password counts only while its field is visible; it is hidden outside RegMode
            // and for a customer with a getFacebook_id, and then it passes unchecked.
            boolean isValidPassword = true;
            if (mEtPassword.getVisibility() == View.VISIBLE) {
                if (!ValidationUtils.isValidPassword(mEtPassword.getText().toString())) {
                    isValidPassword = false;
                    mEtPassword.setError(getString(R.string.password_required));
                }
            }

            String phoneNumber = mEtPhoneNumber.getText().toString().trim();
            // In RegMode the stored number gets the rule's prefix. For example, a prefix "5" and
            // typed "1234567" give "51234567", and that full string is what validatePhone checks.
            if (Global.RegMode) {
                if (mSelectedPhoneRule != null) {
                    phoneNumber = mSelectedPhoneRule.getStartWith() + phoneNumber;
                }
            }
            boolean validPhone = ValidationUtils.validatePhone(mEtPhoneNumber, phoneNumber, mSelectedPhoneRule, mCtx);
            boolean validAge = CommonUtils.validateTVFormField(mEtCustomerAge, mCtx);

            if (!isValidName)
                mEtCustomerName.requestFocus();
            else if (!isValidEmail || !validateEmail())
                mEtEmail.requestFocus();
            else if (!isValidPassword) {
                mEtPassword.requestFocus();
            } else if (!validPhone) {
                mEtPhoneNumber.requestFocus();
            } else if (!validAge) {
                mEtCustomerAge.requestFocus();
            } else {
                // A new customer gets id -1; doSignUp treats a reply id above 0 as success, so the
                // server decides what a new record's id is.
                if (Global.customer == null) {
                    /* New user */
                    Global.customer = new Customer();
                    Global.customer.setId(-1);
                }

                Global.customer.setFirst_name(mEtCustomerName.getText().toString().trim());
                Global.customer.setEmail(mEtEmail.getText().toString().trim());
                // Copied even when the password field is hidden, so the customer then carries
                // whatever text that field holds.
                Global.customer.setPassword(mEtPassword.getText().toString());
                Global.customer.setPhone_number(phoneNumber);

                Global.customer.setPhone_rule_id(mSelectedPhoneRule.getId());
                Global.customer.setCountry_id(mSelectedPhoneRule.getCountry().getId());
                Global.customer.setBirth_date(mEtCustomerAge.getText().toString().trim());

                // A fresh picture is uploaded as base64; otherwise the existing photo value is
                // sent back so the server keeps it.
                if (mSelectedImagePath != null)
                    Global.customer.setUpload(mSelectedImageData);
                else
                    Global.customer.setUpload(Global.customer.getPhoto());

                doSignUp(Global.customer);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the host Activity as the context for the helpers, resources and toasts used below.
        mCtx = getActivity();

        // Each of connect, read and write gets the same ApiHelper timeout, and a logging
        // interceptor sees every call before Retrofit is built on this client.
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(ApiHelper.TIME_OUT, ApiHelper.TIME_OUT_UNIT);
        client.setReadTimeout(ApiHelper.TIME_OUT, ApiHelper.TIME_OUT_UNIT);
        client.setWriteTimeout(ApiHelper.TIME_OUT, ApiHelper.TIME_OUT_UNIT);
        client.interceptors().add(new Utils.LoggingInterceptor());


        retrofit = new Retrofit.Builder()
                .baseUrl(ApiHelper.SERVER_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();

        // The service shares this fragment's lifetime; doSignUp calls register on it.
        qahwaService = retrofit.create(QahwaService.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_edit, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views must be found before listeners are set, because setListeners uses the fields that
        // findViews fills.
        findViews(view);
        setListeners();
    }

    @Override
    public void onStart() {
        super.onStart();
        // load again what onStop cancelled
        if (mSubscription == null)
            loadPhoneRules();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels an unfinished load and clears the field so onStart knows to reload. A load that
        // already finished is not unsubscribed and keeps its reference, so it is not repeated.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
            mSubscription = null;
        }
    }

    private BottomSheetLayout mBottomSheetLayout;

    private void findViews(View view) {
        mBottomSheetLayout = (BottomSheetLayout) view.findViewById(R.id.bottomSheet);
        mImgCustomerLogo = (RoundedImageView) view.findViewById(R.id.imgCustomerLogo);
        mEtCustomerName = (EditText) view.findViewById(R.id.etCustomerName);
        mEtEmail = (EditText) view.findViewById(R.id.etEmail);
        mEtPassword = (EditText) view.findViewById(R.id.etPassword);
        mCountryCodesSpinner = (Spinner) view.findViewById(R.id.country_codes_spinner);
        mCountryCodesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is the no-country entry. Any other position selects rule i - 1, shows
                // its code in the closed spinner and its prefix beside the phone field.
                if (i > 0) {
                    mSelectedPhoneRule = mPhoneRules.get(i - 1);
                    ((TextView) view).setText(mSelectedPhoneRule.getCode());
                    mPhoneStartTextView.setText(mSelectedPhoneRule.getStartWith());
                    Log.d(TAG, "Selected phone rule " + mSelectedPhoneRule);
                } else {
                    // With no rule selected, the prefix label shows a prompt, and sign-up has no
                    // rule to prefix or check the number with.
                    mSelectedPhoneRule = null;
                    mPhoneStartTextView.setText(R.string.select_country_code_text);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        mPhoneStartTextView = (TextView) view.findViewById(R.id.phone_start_text_view);
        // The prefix label only appears in RegMode, the same mode in which sign-up prepends the
        // prefix to the number.
        if (Global.RegMode) {
            mPhoneStartTextView.setVisibility(View.VISIBLE);
        } else {
            mPhoneStartTextView.setVisibility(View.GONE);
        }
        mEtPhoneNumber = (EditText) view.findViewById(R.id.etPhoneNumber);

        mEtCustomerAge = (TextView) view.findViewById(R.id.etCustomerAge);


        btnCustomerSignUp = (Button) view.findViewById(R.id.btnCustomerSignUp);
        // Outside RegMode the password is always hidden. In RegMode it is shown for a customer
        // without a getFacebook_id and hidden for one with it; with no customer, the layout's own
        // visibility stands.
        if (Global.RegMode) {
            btnCustomerSignUp.setText("Register");
            if (Global.customer != null) {
                String fbId = Global.customer.getFacebook_id();
                if (fbId != null)
                    mEtPassword.setVisibility(View.GONE);
                else
                    mEtPassword.setVisibility(View.VISIBLE);
            }
        } else {
            mEtPassword.setVisibility(View.GONE);
        }

        mLayoutProgress = (FrameLayout) view.findViewById(R.id.layoutProgressBar);
        mProgressOverlay = view.findViewById(R.id.progressOverlay);
        mMainContent = view.findViewById(R.id.main_content);

        lLRedeemDummy = (LinearLayout) view.findViewById(R.id.lLRedeemDummy);
        textView_redeemCode = (TextView) view.findViewById(R.id.textView_redeemCode);

        tvRedeemCodeShare = (TextView) view.findViewById(R.id.tvRedeemCodeShare);
        tvRedeemCodeShare.setOnClickListener(mOnShareRedeemClick);
        // The referral block is shown only for an existing customer who has a referral code.
        if (Global.customer != null && Global.customer.getReferral_code() != null) {
            tvRedeemCodeShare.setVisibility(View.VISIBLE);
            lLRedeemDummy.setVisibility(View.VISIBLE);
            textView_redeemCode.setText(Global.customer.getReferral_code());
        } else {
            tvRedeemCodeShare.setVisibility(View.GONE);
            lLRedeemDummy.setVisibility(View.GONE);
        }
        // Starts the rule load; onPhoneRulesLoaded later fills the form, because prefilling the
        // phone needs the rule list.
        loadPhoneRules();
    }

    private void setListeners() {
        btnCustomerSignUp.setOnClickListener(mOnSignUpClick);
        mImgCustomerLogo.setOnClickListener(mOnCustomerPhotoClick);

        mEtCustomerAge.setOnClickListener(mOnCalendarClick);
    }

    /**
     * Runs after each rule load to prefill the form from Global.customer; with no customer the
     * form stays empty.
     */
    private void setCustomerInfo() {
        if (Global.customer == null) {
            return;
        }
        mEtCustomerName.setText(Global.customer.getFirst_name());
        mEtEmail.setText(Global.customer.getEmail());

        String mEtCustomerAgeTxt = Global.customer.getBirth_date();
        if (mEtCustomerAgeTxt != null) {

            SimpleDateFormat formatter = new SimpleDateFormat(
                    "dd-MM-yyyy", Locale.getDefault());
            // The birth date is parsed in either accepted form and rewritten as dd-MM-yyyy, so the
            // field always shows one form.
            Date dt = parseBirthDate(formatter, mEtCustomerAgeTxt);
            String s = formatter.format(dt);
            System.out.println(s);
            mEtCustomerAge.setText(s);
        }

        int phoneRuleId = Global.customer.getPhone_rule_id();
        int countryId = Global.customer.getCountry_id();
        String phoneNumberFull = Global.customer.getPhone_number();
        if (phoneNumberFull != null) {
            // The rule is looked up by its stored ids and then located in mPhoneRules. Adding 1
            // maps list index to spinner position: index 2 becomes position 3, and a rule not in
            // the list (indexOf -1) lands on position 0, the no-country entry.
            mSelectedPhoneRule = CountriesDataSource.getInstance().getPhoneRule(phoneRuleId, countryId);
            if (mSelectedPhoneRule != null)
                mCountryCodesSpinner.setSelection(mPhoneRules.indexOf(mSelectedPhoneRule) + 1);
            mEtPhoneNumber.setText(phoneNumberFull);
        }

        // A reload after onStop does not overwrite a picture picked in this session, because the
        // stored photo is loaded only while no new image data exists.
        if (mSelectedImageData == null && Global.customer.getPhoto() != null) {
            Log.i("getPhoto", "Not empty: " + Global.customer.getPhoto());
            // A photo value containing "https" is loaded as a full address; any other value is
            // treated as a path on the API host and prefixed.
            if (Global.customer.getPhoto().contains("https"))
                Picasso.with(mCtx).load(Global.customer.getPhoto()).into(mImgCustomerLogo);
            else
                Picasso.with(mCtx).load("http://api.brew-house.example/" + Global.customer.getPhoto()).into(mImgCustomerLogo);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case Utils.REQUEST_STORAGE_PERMISSION:
                // Replays the source the user chose before permission was asked; a denial or empty
                // result does nothing.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (userChosenTask.equals("Take Photo"))
                        dispatchTakePictureIntent();
                    else if (userChosenTask.equals("Choose from Library"))
                        pickImageFromGallery();
                }
                break;
        }
    }

    /**
     * open Photo Gallery for pick image
     */
    private void pickImageFromGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, mCtx.getString(R.string.label_select_gallery)),
                REQUEST_IMAGE_GALLERY);
    }

    /**
     * take Picture From Camera
     */
    private void dispatchTakePictureIntent() {
        // No output file is supplied, so the result handled in onCaptureImageResult comes from the
        // returned intent's data and its "data" extra.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAMERA);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks change nothing; the request code decides whether the result is
        // a gallery pick or a camera capture.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_IMAGE_GALLERY) {
                onSelectFromGalleryResult(data);
            } else if (requestCode == REQUEST_IMAGE_CAMERA) {
                onCaptureImageResult(data);
            }
        }
    }

    /**
     * Capture Image From Camera
     */
    private void onCaptureImageResult(Intent data) {

        // The upload is downsampled to the extra-large avatar size, so the base64 stays small
        // whatever the camera resolution.
        int mImageSize = (int) mCtx.getResources().getDimension(R.dimen.image_avatar_extra_large);
        Uri selectedImageUri = data.getData();
        mSelectedImagePath = BitmapHelper.getRealPathFromURI(selectedImageUri, mCtx);
        Log.d(TAG, "mSelectedImagePathCamera : " + mSelectedImagePath);
        if (mSelectedImagePath != null) {
            Bitmap imgBitmap = BitmapHelper.decodeSampledBitmapFromFile(mSelectedImagePath, mImageSize, mImageSize);
            if (imgBitmap != null) {
                mSelectedImageData = BitmapHelper.convertToBase64(imgBitmap);

            }
        }

        // The bitmap in the "data" extra is compressed to JPEG at quality 90 and written to
        // external storage under a millisecond timestamp name, which gives each capture a fresh
        // file.
        Bitmap thumbnail = (Bitmap) data.getExtras().get("data");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        File destination = new File(Environment.getExternalStorageDirectory(),
                System.currentTimeMillis() + ".jpg");
        FileOutputStream fo;
        try {
            // Write failures are only logged; the thumbnail still fills the preview and, when no
            // path came back, the upload.
            destination.createNewFile();
            fo = new FileOutputStream(destination);
            fo.write(bytes.toByteArray());
            fo.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Used only when the intent gave no readable path, so a full-size file found above always
        // takes priority over the thumbnail.
        if (mSelectedImagePath == null) {
            // no file came back from the camera: upload the captured picture itself
            mSelectedImagePath = destination.getPath();
            mSelectedImageData = BitmapHelper.convertToBase64(thumbnail);
        }

        // The preview always shows the thumbnail, even when the upload came from the full file.
        mImgCustomerLogo.setImageBitmap(thumbnail);
    }


    /**
     * Loads the image picked from the gallery
     */
    private void onSelectFromGalleryResult(Intent data) {
        Bitmap bm = null;
        if (data != null) {
            try {
                // The full bitmap is only for the preview; the upload is decoded again from the
                // file path, downsampled to the avatar size.
                bm = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), data.getData());
                Uri selectedImageUri = data.getData();
                // From KitKat on, picker URIs can be document URIs, so RealPathUtil resolves them;
                // older versions use the gallery query helper.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    mSelectedImagePath = RealPathUtil.getPath(mCtx, selectedImageUri);
                } else {
                    mSelectedImagePath = BitmapHelper.getRealPathFromURIGallery(selectedImageUri, mCtx);
                }
                Log.d(TAG, "mSelectedImagePathGallery: " + mSelectedImagePath);
                int mImageSize = (int) mCtx.getResources().getDimension(R.dimen.image_avatar_extra_large);

                if (mSelectedImagePath != null) {
                    Bitmap imgBitmap = BitmapHelper.decodeSampledBitmapFromFile(mSelectedImagePath, mImageSize, mImageSize);
                    if (imgBitmap != null) {
                        mSelectedImageData = BitmapHelper.convertToBase64(imgBitmap);
                        // The customer's photo is set to the local path only when decoding worked,
                        // so a failed decode leaves the previous photo value in place.
                        if (Global.customer != null)
                            Global.customer.setPhoto(mSelectedImagePath);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                AlertBuilder.showToast(mCtx, mCtx.getString(R.string.message_something_wrong), Toast.LENGTH_LONG);
                return;
            }
        }
        mImgCustomerLogo.setImageBitmap(bm);
    }

    /**
     * validate email
     */
    private boolean validateEmail() {
        // Checks the trimmed text, the same value that sign-up stores.
        if (!CommonUtils.isValidEmail(mEtEmail.getText().toString().trim())) {
            mEtEmail.setError(mCtx.getString(R.string.message_invalid_email));
            mEtEmail.requestFocus();
            return false;
        }
        return true;
    }

    // birth date picker; latest selectable date is January 1st, 16 years ago
    void selectBirthDate() {
        Log.i("mEtCustomerAge", "selectStartDate");
        // Computes the latest allowed date: with current year Y this is January 1 of Y - 16.
        // getTimeInMillis makes the calendar recompute its fields before they are read.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -16);
        c.set(Calendar.MONTH, Calendar.JANUARY);
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.getTimeInMillis();

        int maxYear = c.get(Calendar.YEAR), maxMonth = c.get(Calendar.MONTH), maxDay = c.get(Calendar.DAY_OF_MONTH);
        int year = maxYear, month = maxMonth, day = maxDay;
        // In edit mode the picker opens on the stored birth date; in RegMode, or without a stored
        // date, it opens on the latest allowed date.
        if (!Global.RegMode) {
            Customer customer = Global.customer;
            if (customer != null && customer.getBirth_date() != null) {
                String mEtCustomerAgeTxt = customer.getBirth_date();

                SimpleDateFormat formatter = new SimpleDateFormat(
                        "dd-MM-yyyy", Locale.getDefault());

                Date date = parseBirthDate(formatter, mEtCustomerAgeTxt);
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                year = cal.get(Calendar.YEAR);
                month = cal.get(Calendar.MONTH);
                day = cal.get(Calendar.DAY_OF_MONTH);

            }
        }
        // A null lower bound leaves the earliest date open, while the upper bound stops any date
        // after the limit computed above.
        CalendarDatePickerDialogFragment cdp = new CalendarDatePickerDialogFragment().setOnDateSetListener(
                new BirthDateSetListener(this)).setFirstDayOfWeek(Calendar.SUNDAY).setPreselectedDate(year, month, day).setDateRange(null, new MonthAdapter.CalendarDay(maxYear, maxMonth, maxDay));
        cdp.show(getFragmentManager(), "1");
    }

    /** The birth date in the day-month-year form that the form saves, else in the form the server sends. */
    private static Date parseBirthDate(SimpleDateFormat formatter, String birthDate) {
        try {
            return formatter.parse(birthDate);
        } catch (ParseException e) {
            return new Date(birthDate);
        }
    }

    void onBirthDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth) {
        Log.i("mEtCustomerAge", "CalendarDatePickerDialogFragment");
        formatter = new SimpleDateFormat(
                "dd-MM-yyyy", Locale.getDefault());
        // The picker's month is zero-based, hence + 1. For example, day 5, month 0, year Y gives
        // "5-1-Y", which is parsed and shown as "05-01-Y".
        String inputString = dayOfMonth + "-" + (monthOfYear + 1) + "-" + year;
        Date date = null;
        try {
            date = formatter.parse(inputString);
            Log.i("formatter", ": " + formatter.format(date));
            mEtCustomerAge.setText(formatter.format(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    private void doSignUp(final Customer customer) {
        // Records the step so a retry from the error screen resends the registration.
        mTask = TASK_REGISTER;
        showProgressDialog();
        Call<Customer> call = qahwaService.register(customer);
        call.enqueue(new Callback<Customer>() {
            @Override
            public void onResponse(Response<Customer> response, Retrofit retrofit) {
                hideProgressDialog();
                if (response.isSuccess()) {
                    Customer cst = response.body();
                    // The id decides the outcome: above 0 the reply is stored as the new global
                    // customer and saved; 0 or below means the email is already registered.
                    if (cst != null) {
                        if (cst.getId() > 0) {
                            // Global and saved state are updated before the isAdded check, so the
                            // new customer is kept even if the fragment has left its activity.
                            Global.customer = cst;
                            UserHelper.saveUser(cst);
                            if (!isAdded()) return;
                            if (Global.RegMode) {
                                AlertBuilder.showToast(mCtx, mCtx.getString(R.string.info_saved), Toast.LENGTH_LONG);
                                // In RegMode a successful registration opens car settings as a new
                                // task and clears the old one, so back does not return to this
                                // form.
                                Intent intent = new Intent(getActivity(), CarSettingsActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else {
                                AlertBuilder.showToast(mCtx, mCtx.getString(R.string.info_saved), Toast.LENGTH_LONG);
                            }
                        } else {
                            AlertBuilder.showToast(mCtx, mCtx.getString(R.string.message_email_registered), Toast.LENGTH_LONG);
                        }
                    } else if (isAdded()) {
                        startResolveError(TASK_LOAD_PHONE_RULES, -1, true, false);
                    }
                } else {
                    Log.i("ERROR : ", "Message : " + response.raw().message());
                    Log.i("ERROR : ", "Status Code : " + response.raw().code());
                    if (isAdded())
                        startResolveError(TASK_LOAD_PHONE_RULES, -1, true, false);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                hideProgressDialog();
                // Nothing is shown once the fragment is detached, since the error screen needs a
                // host.
                if (!isAdded()) return;
                Log.w(TAG, "Failed to checkCustomerBySocialId: " + t.toString());
                startResolveError(TASK_LOAD_PHONE_RULES, -1, true, false);
            }
        });
    }


    private void loadPhoneRules() {
        // The form stays hidden behind the progress view until rules arrive, so the user cannot
        // pick a country before the list exists.
        hideMainContent();
        showProgressDialog();
        mTask = TASK_LOAD_PHONE_RULES;
        // Cancels a load still running so two results cannot both fill the spinner.
        if (mSubscription != null && !mSubscription.isUnsubscribed())
            mSubscription.unsubscribe();
        // Countries are fetched first and then replaced by the phone-rule stream. The work runs on
        // a new thread, and results come back on the main thread, where the views are touched.
        mSubscription = CountriesDataSource.getInstance().getCountries()
                .flatMap(new PhoneRulesFunction())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new PhoneRulesLoadedAction(this),
                        new PhoneRulesLoadErrorAction(this),
                        new PhoneRulesLoadCompletedAction());
    }

    /**
     * Returns the data source's phone rules without reading the country list, so the countries
     * only control when the rule load starts.
     */
    static Observable<List<PhoneRule>> toPhoneRules(List<Country> countries) {
        return CountriesDataSource.getInstance().getPhoneRules();
    }

    /**
     * The adapter has to be in place before setCustomerInfo, which selects the spinner position of
     * the customer's rule and so needs mPhoneRules.
     */
    void onPhoneRulesLoaded(List<PhoneRule> phoneRules) {
        mPhoneRules = phoneRules;

        mCountryCodeAdapter = new CountryCodeAdapter(getContext(),
                android.R.layout.simple_spinner_item, mPhoneRules);
        mCountryCodeAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCountryCodesSpinner.setAdapter(mCountryCodeAdapter);

        setCustomerInfo();
        hideProgressDialog();
        showMainContent();
    }

    /**
     * Opens the error screen; its retry reloads the rules, because mTask is TASK_LOAD_PHONE_RULES
     * here.
     */
    void onPhoneRulesLoadError(Throwable throwable) {
        startResolveError(TASK_LOAD_PHONE_RULES, -1);
    }

    /**
     * Nothing is needed on completion, since the loaded callback already hides the progress and
     * shows the form.
     */
    static void onPhoneRulesLoadCompleted() {
    }

    @Override
    public void onResolveErrorRetry() {
        super.onResolveErrorRetry();
        // Repeats whichever step set mTask last; a registration retry resends Global.customer as
        // sign-up last filled it.
        switch (mTask) {
            case TASK_LOAD_PHONE_RULES:
                loadPhoneRules();
                break;
            case TASK_REGISTER:
                doSignUp(Global.customer);
                break;
        }
    }

    /**
     * The progress layout and its overlay always change together, so the overlay covers the form
     * only while work is running.
     */
    private void showProgressDialog() {
        mLayoutProgress.setVisibility(View.VISIBLE);
        mProgressOverlay.setVisibility(View.VISIBLE);

    }

    private void hideProgressDialog() {
        mLayoutProgress.setVisibility(View.GONE);
        mProgressOverlay.setVisibility(View.GONE);

    }

    private void showMainContent() {
        mMainContent.setVisibility(View.VISIBLE);

    }

    private void hideMainContent() {
        mMainContent.setVisibility(View.GONE);

    }

    /**
     * A static class holding an explicit fragment reference, which forwards the picked date to
     * onBirthDateSet.
     */
    private static final class BirthDateSetListener implements CalendarDatePickerDialogFragment.OnDateSetListener {

        private final EditProfileFragment mFragment;

        BirthDateSetListener(EditProfileFragment fragment) {
            mFragment = fragment;
        }

        @Override
        public void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth) {
            mFragment.onBirthDateSet(dialog, year, monthOfYear, dayOfMonth);
        }
    }

    /**
     * Uses raw Func1 and Action types, so each call casts its Object argument to the list or
     * Throwable that the chain carries.
     */
    private static final class PhoneRulesFunction implements Func1 {
        @Override
        public Object call(Object countries) {
            return EditProfileFragment.toPhoneRules((List) countries);
        }
    }

    /**
     * Forwards the loaded rule list to the fragment on the main thread.
     */
    private static final class PhoneRulesLoadedAction implements Action1 {

        private final EditProfileFragment mFragment;

        PhoneRulesLoadedAction(EditProfileFragment fragment) {
            mFragment = fragment;
        }

        @Override
        public void call(Object phoneRules) {
            mFragment.onPhoneRulesLoaded((List) phoneRules);
        }
    }

    /**
     * Forwards a load failure to the fragment, which opens the error screen.
     */
    private static final class PhoneRulesLoadErrorAction implements Action1 {

        private final EditProfileFragment mFragment;

        PhoneRulesLoadErrorAction(EditProfileFragment fragment) {
            mFragment = fragment;
        }

        @Override
        public void call(Object throwable) {
            mFragment.onPhoneRulesLoadError((Throwable) throwable);
        }
    }

    /**
     * Calls the static no-op completion hook.
     */
    private static final class PhoneRulesLoadCompletedAction implements Action0 {
        @Override
        public void call() {
            EditProfileFragment.onPhoneRulesLoadCompleted();
        }
    }
}
