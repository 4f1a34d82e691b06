/*
 * Lets the user pick a car brand and model from two spinners, enter a car number, a second text
 * field and a note, and saves them onto the shared Global.customer through a Retrofit call. The
 * brand list comes from an Rx observable in CarsDataSource. Its first result fills both spinners
 * and restores earlier choices from Global.customer, and later brand changes rebuild the model
 * list through the brand spinner's listener. The chosen ids live in carInfoId and carModelId,
 * which the save handler reads. mTask records whether the last operation was a load or a save so
 * that the base class's error retry can repeat it, and mSubscription tracks the running load so
 * onStop can cancel it and onStart can restart it.
 */
package com.calbeto.qahwa.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListPopupWindow;
import android.widget.Spinner;
import android.widget.Toast;

import com.calbeto.qahwa.R;
import com.calbeto.qahwa.activities.MainActivity;
import com.calbeto.qahwa.api.ApiHelper;
import com.calbeto.qahwa.api.QahwaService;
import com.calbeto.qahwa.data.CarsDataSource;
import com.calbeto.qahwa.models.CarModelsInfo;
import com.calbeto.qahwa.models.CarsInfo;
import com.calbeto.qahwa.models.Customer;
import com.calbeto.qahwa.models.EmiratesInfo;
import com.calbeto.qahwa.utils.AlertBuilder;
import com.calbeto.qahwa.utils.CommonUtils;
import com.calbeto.qahwa.utils.Global;
import com.calbeto.qahwa.utils.Utils;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import retrofit.Call;
import retrofit.Callback;
import retrofit.GsonConverterFactory;
import retrofit.Retrofit;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Relies on BaseFragment for startResolveError, which shows error handling, and for
 * onResolveErrorRetry, which this class overrides to rerun the failed task.
 */
public class CarSettingsFragment extends BaseFragment {

    public static final String TAG = CarSettingsFragment.class.getName();

    private static final int TASK_LOAD_CAR_INFO = 0;
    private final static int TASK_GET_EMIRATES = 1;

    private static final int TASK_SAVE_CAR_INFO = 2;

    private View mMainContentLayout;
    private FrameLayout mLayoutProgress;
    private Subscription mSubscription;
    /**
     * Set at the start of loadCarsInfo and saveCarInfo, so onResolveErrorRetry knows which of the
     * two to repeat.
     */
    private int mTask;
    private Context mCtx;
    EditText mEtCarNumber;
    EditText mEtCarColor;
    EditText mEtCarNote;

    Spinner mSCarInfo;
    Spinner msCarModel;

    /**
     * Each flag swallows the first onItemSelected call of its spinner, which the framework fires
     * after an adapter is set rather than the user. The third flag is not read in this class.
     */
    private boolean initializedView1 = false;
    private boolean initializedView2 = false;
    private boolean initializedView3 = false;

    QahwaService qahwaService;

    Retrofit retrofit;

    /**
     * These lists back the spinner adapters and are changed in place, so any edit to them must be
     * followed by notifyDataSetChanged or a new adapter.
     */
    List<CarsInfo> labelsCarsInfo;
    List<CarModelsInfo> labelsCarsModelInfo;
    List<EmiratesInfo> labelsEmiratesInfo;

    /**
     * Zero means nothing chosen, which is the id of the placeholder entries. The save handler
     * refuses to save while carInfoId is 0.
     */
    int carInfoId = 0, carModelId = 0, carEmirateId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_car_setting, container, false);

        // Connect, read and write timeouts all use the same ApiHelper values.
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setConnectTimeout(ApiHelper.TIME_OUT, ApiHelper.TIME_OUT_UNIT);
        okHttpClient.setReadTimeout(ApiHelper.TIME_OUT, ApiHelper.TIME_OUT_UNIT);
        okHttpClient.setWriteTimeout(ApiHelper.TIME_OUT, ApiHelper.TIME_OUT_UNIT);
        okHttpClient.interceptors().add(new Utils.LoggingInterceptor());
        // Adds a Connection: close header to every request so each call ends its connection
        // instead of keeping it for reuse.
        Interceptor interceptor = (Interceptor.Chain chain) -> {

            Request request = chain.request();
            Request.Builder ongoing = request.newBuilder();
            ongoing.addHeader("Connection","close");
            return chain.proceed(ongoing.build());


        };

        okHttpClient.interceptors().add(interceptor);

        retrofit = new Retrofit.Builder()
                .baseUrl(ApiHelper.SERVER_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .build();

        // qahwaService is used only by saveCarInfo. The car lists come from CarsDataSource
        // instead.
        qahwaService = retrofit.create(QahwaService.class);

        mMainContentLayout = view.findViewById(R.id.main_content);

        mLayoutProgress = (FrameLayout) view.findViewById(R.id.layoutProgressBar);

        mCtx = getActivity();

        mEtCarNumber = (EditText) view.findViewById(R.id.EditText_car_number);
        mEtCarColor = (EditText) view.findViewById(R.id.EditText_car_color);
        mEtCarNote = (EditText) view.findViewById(R.id.EditText_car_note);
        mSCarInfo = (Spinner) view.findViewById(R.id.spinner_cars);
        msCarModel = (Spinner) view.findViewById(R.id.spinner_car_model);

        labelsCarsInfo = new ArrayList<>();
        labelsCarsModelInfo = new ArrayList<>();
        labelsEmiratesInfo = new ArrayList<>();

        // Only the brand spinner gets the fixed popup height; the model spinner keeps its default.
        spinnerHeight(mSCarInfo);

        mSCarInfo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                //handle dummy onItemSelected
                if (!initializedView1) {
                    // Skipping this first event is why loadCarsInfo fills the model spinner itself
                    // after setting the brand selection.
                    initializedView1 = true;
                } else {

                    // A real brand change: the model list is rebuilt from the models carried by
                    // the chosen CarsInfo, with no network call.
                    CarsInfo mSelected = (CarsInfo) mSCarInfo.getSelectedItem();

                    carInfoId = mSelected.getId();
                    labelsCarsModelInfo.clear();
                    // The brand placeholder has id 0 and no models, so the list stays empty and
                    // ends up holding only the model placeholder.
                    if (mSelected.getId() != 0) {
                        labelsCarsModelInfo.addAll(mSelected.getModels());
                    }

                    ArrayAdapter<CarModelsInfo> dataAdapter = new ArrayAdapter<CarModelsInfo>(getActivity(),
                            android.R.layout.simple_list_item_1, labelsCarsModelInfo);

                    msCarModel.setAdapter(dataAdapter);

                    int selectedSpinnerPos = -1;

                    // Restores the model stored on the customer. For example, with car_model "12"
                    // and models with ids 4, 12 and 20, the match is found at position 1 and no
                    // placeholder is added.
                    if (Global.customer != null && Global.customer.getCar_model() != null && !Global.customer.getCar_model().equals("")) {
                        carModelId = Integer.parseInt(Global.customer.getCar_model());

                        for (int i = 0; i < dataAdapter.getCount(); i++) {
                            if (dataAdapter.getItem(i).getId() ==
                                    Integer.valueOf(Global.customer.getCar_model())) {
                                selectedSpinnerPos = i;
                                break;
                            }
                        }
                    }

                    // No stored model matched, so a placeholder with id 0 is put at the front and
                    // selected. This leaves carModelId unchanged.
                    if (selectedSpinnerPos == -1) {
                        labelsCarsModelInfo.add(0, new CarModelsInfo(0, "Select Car Model"));
                        dataAdapter.notifyDataSetChanged();
                        selectedSpinnerPos = 0;
                    }

                    msCarModel.setSelection(selectedSpinnerPos);

                    Log.i("mSCarInfo", "" + mSelected.getId());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        msCarModel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                //handle dummy onItemSelected
                if (!initializedView2) {
                    initializedView2 = true;
                } else {

                    // Reads the item through parent and position. This works here because both
                    // placeholder and real models are in the same backing list.
                    CarModelsInfo mSelected = (CarModelsInfo) parent.getItemAtPosition(position);
                    carModelId = mSelected.getId();
                    Log.i("msCarModel", "" + mSelected.getId());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        ImageButton saveButton = (ImageButton) view.findViewById(R.id.imageButton);
        saveButton.setOnClickListener(mOnSaveClick);

        Button button_skipCar = (Button) view.findViewById(R.id.button_skipCar);
        button_skipCar.setOnClickListener(mOnSkipCar);

        // INVISIBLE keeps the button's space in the layout. Skipping is offered only while
        // registering.
        if (Global.RegMode) {
            button_skipCar.setVisibility(View.VISIBLE);
        } else {
            button_skipCar.setVisibility(View.INVISIBLE);
        }

        // The second text field is shown from and saved to the customer's car_model_year value.
        if (Global.customer != null) {
            mEtCarNumber.setText(Global.customer.getCar_number());
            mEtCarColor.setText(Global.customer.getCar_model_year());
            mEtCarNote.setText(Global.customer.getCar_note());
        }

        // Starts the brand load and sets mSubscription. That way, the onStart that follows this
        // view creation does not start a second load.
        loadCarsInfo();

        return view;
    }

    /**
     * Reaches Spinner's private mPopup field by reflection to cap the dropdown height. If the
     * field is absent or does not hold a ListPopupWindow, the caught exception leaves the default
     * height.
     */
    private void spinnerHeight(Spinner spinner) {
        try {
            Field popup = Spinner.class.getDeclaredField("mPopup");
            popup.setAccessible(true);

            // Get private mPopup member variable and try cast to ListPopupWindow
            ListPopupWindow popupWindow = (ListPopupWindow) popup.get(spinner);

            // Set popupWindow height to 500px
            popupWindow.setHeight(500);
        } catch (Exception e) {
            // silently fail...
        }
    }

    /**
     * Checks in order that a brand is chosen, that the number field passes
     * CommonUtils.validateFormField, and that the second field does too. Only the first check that
     * fails reacts. The model may still be the placeholder id 0 when saving.
     */
    private View.OnClickListener mOnSaveClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (carInfoId == 0) {
                AlertBuilder.showToast(mCtx, "Select Car", Toast.LENGTH_LONG);
            } else if (!CommonUtils.validateFormField(mEtCarNumber, mCtx)) {
                mEtCarNumber.requestFocus();
            } else if (!CommonUtils.validateFormField(mEtCarColor, mCtx)) {
                mEtCarColor.requestFocus();
            } else {

                // A missing customer is created so that the car data can be attached and sent.
                if (Global.customer == null) {
                    Global.customer = new Customer();
                }

                Global.customer.setCar_brand(String.valueOf(carInfoId));
                Global.customer.setCar_model(String.valueOf(carModelId));
                Global.customer.setCar_number(mEtCarNumber.getText().toString().trim());
                Global.customer.setCar_model_year(mEtCarColor.getText().toString().trim());
                Global.customer.setCar_note(mEtCarNote.getText().toString().trim());
                saveCarInfo(Global.customer);
            }
        }
    };

    /**
     * Finishes the hosting activity and opens MainActivity without saving anything.
     */
    private View.OnClickListener mOnSkipCar = v -> {
        getActivity().finish();
        getActivity().startActivity(new Intent(getActivity(), MainActivity.class));

    };


    @Override
    public void onStart() {
        super.onStart();
        // load again what onStop cancelled
        if (mSubscription == null) {
            // onStop clears mSubscription only when it cancels a running load. A load that already
            // finished leaves the field set, so coming back does not reload.
            loadCarsInfo();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancelling stops the subscriber from touching views after the fragment stops. Nulling
        // the field tells onStart to load again.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
            mSubscription = null;
        }
    }

    @Override
    public void onResolveErrorRetry() {
        super.onResolveErrorRetry();

        // Only load and save are retried. Other values of mTask do nothing.
        switch (mTask) {
            case TASK_LOAD_CAR_INFO:
                loadCarsInfo();
                break;

            case TASK_SAVE_CAR_INFO:
                saveCarInfo(Global.customer);
                break;
        }
    }


    /**
     * Sets mTask first so a retry after a failure resends Global.customer. The progress overlay
     * stays up until the call returns.
     */
    private void saveCarInfo(Customer customer) {
        mTask = TASK_SAVE_CAR_INFO;

        Log.v(TAG, "signUp started with customer: " + customer.toString());


        mLayoutProgress.setVisibility(View.VISIBLE);


        Call<Customer> call = qahwaService.updateCar(customer);
        call.enqueue(new Callback<Customer>() {
            @Override
            public void onResponse(retrofit.Response<Customer> response, Retrofit retrofit) {

                // The overlay is hidden before the isAdded check, and every other step is skipped
                // once the fragment is detached.
                mLayoutProgress.setVisibility(View.GONE);
                if (!isAdded()) return;

                Customer customer = null;

                if (response.isSuccess()) {
                    customer = response.body();
                    // A successful HTTP status is not enough: the returned customer must carry a
                    // positive id before it replaces Global.customer. Otherwise the server error
                    // toast is shown.
                    if (customer.getId() > 0) {
                        Global.customer = customer;

                        // In registration mode, a saved car ends registration and moves on to
                        // MainActivity. Otherwise the user stays on this screen.
                        if (Global.RegMode) {
                            //Show notification
                            AlertBuilder.showToast(mCtx, mCtx.getString(R.string.info_saved), Toast.LENGTH_LONG);
                            getActivity().finish();
                            getActivity().startActivity(new Intent(getActivity(), MainActivity.class));
                        } else {
                            AlertBuilder.showToast(mCtx, mCtx.getString(R.string.info_saved), Toast.LENGTH_LONG);
                        }
                    } else {
                        AlertBuilder.showToast(mCtx, mCtx.getString(R.string.message_error_server), Toast.LENGTH_LONG);
                    }
                } else {
                    AlertBuilder.showToast(mCtx, mCtx.getString(R.string.message_error_server), Toast.LENGTH_LONG);
                }
            }

            @Override
            public void onFailure(Throwable t) {

                mLayoutProgress.setVisibility(View.GONE);
                if (!isAdded()) return;

                Log.w(TAG, "Failed to checkCustomerBySocialId: " + t.toString());
                // Passes the request to BaseFragment's error handling. Any retry then goes through
                // onResolveErrorRetry with mTask still set to the save task.
                startResolveError(0, -1, true, false);
            }


        });


    }

    /**
     * Cancels any earlier load, fetches the brands on a new thread and handles the result on the
     * main thread. Both spinners are filled in one pass, because the brand listener skips the
     * event caused by this first setSelection.
     */
    private void loadCarsInfo() {
        mTask = TASK_LOAD_CAR_INFO;
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }

        mSubscription = CarsDataSource.getInstance()
                .getCarInfo()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(carsInfos -> {
                            labelsCarsInfo.clear();
                            labelsCarsInfo.addAll(carsInfos);

                            ArrayAdapter<CarsInfo> dataAdapter = new ArrayAdapter<CarsInfo>(getActivity(),
                                    android.R.layout.simple_list_item_1, labelsCarsInfo);

                            mSCarInfo.setAdapter(dataAdapter);

                            int selectedSpinnerPos = -1;

                            // For example, with car_brand "7" and brands with ids 3, 7 and 9, the
                            // match is at position 1. With car_brand "5", nothing matches and the
                            // placeholder below is selected.
                            if (Global.customer != null && Global.customer.getCar_brand() != null && !Global.customer.getCar_brand().equals("")) {
                                carInfoId = Integer.parseInt(Global.customer.getCar_brand());

                                for (int i = 0; i < dataAdapter.getCount(); i++) {
                                    if (dataAdapter.getItem(i).getId() ==
                                            Integer.valueOf(Global.customer.getCar_brand())) {
                                        selectedSpinnerPos = i;
                                        break;
                                    }
                                }
                            }

                            if (selectedSpinnerPos == -1) {
                                // The placeholder with id 0 goes at index 0 and is selected, so
                                // carInfoId 0 later blocks saving until a real brand is picked.
                                labelsCarsInfo.add(0, new CarsInfo(0, "Select Car Brand"));
                                dataAdapter.notifyDataSetChanged();
                                selectedSpinnerPos = 0;
                            }

                            mSCarInfo.setSelection(selectedSpinnerPos);

                            CarsInfo mSelected = (CarsInfo) mSCarInfo.getSelectedItem();

                            // With the placeholder selected, the model list is not rebuilt. On a
                            // first load it is empty, so only the model placeholder appears.
                            if (mSelected.getId() != 0) {
                                carInfoId = mSelected.getId();
                                labelsCarsModelInfo.clear();
                                labelsCarsModelInfo.addAll(mSelected.getModels());
                            }

                            ArrayAdapter<CarModelsInfo> dataAdapter2 = new ArrayAdapter<CarModelsInfo>(getActivity(),
                                    android.R.layout.simple_list_item_1, labelsCarsModelInfo);

                            msCarModel.setAdapter(dataAdapter2);

                            int selectedSpinnerPos2 = -1;

                            if (Global.customer != null && Global.customer.getCar_model() != null && !Global.customer.getCar_model().equals("")) {
                                // The same restore as in the brand listener: the stored model id
                                // is parsed and looked up in the current brand's models.
                                carModelId = Integer.parseInt(Global.customer.getCar_model());

                                for (int i = 0; i < dataAdapter2.getCount(); i++) {
                                    if (dataAdapter2.getItem(i).getId() ==
                                            Integer.valueOf(Global.customer.getCar_model())) {
                                        selectedSpinnerPos2 = i;
                                        break;
                                    }
                                }
                            }

                            if (selectedSpinnerPos2 == -1) {
                                labelsCarsModelInfo.add(0, new CarModelsInfo(0, "Select Car Model"));
                                dataAdapter2.notifyDataSetChanged();
                                selectedSpinnerPos2 = 0;
                            }

                            msCarModel.setSelection(selectedSpinnerPos2);

                            // The content is revealed only when loading succeeds. On error the
                            // layout stays as it was and the retry path takes over.
                            mLayoutProgress.setVisibility(View.GONE);
                            mMainContentLayout.setVisibility(View.VISIBLE);
                        },
                        throwable -> {
                            Log.e(TAG, "Error Loading Cars info", throwable);
                            // Hands off to BaseFragment with the load task id. A retry calls
                            // loadCarsInfo again through mTask.
                            startResolveError(TASK_LOAD_CAR_INFO, -1);
                        },
                        () -> {
                        });

    }

    /**
     * Fetches the models for one brand id from CarsDataSource. It shares mSubscription with
     * loadCarsInfo, so calling it cancels a running brand load. It does not set mTask, and errors
     * are ignored.
     */
    private void loadCarModels(int carId) {
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }

        mSubscription = CarsDataSource.getInstance()
                .getCarModels(carId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(carModelsInfos -> {
                            labelsCarsModelInfo.clear();
                            labelsCarsModelInfo.addAll(carModelsInfos);

                            ArrayAdapter<CarModelsInfo> dataAdapter = new ArrayAdapter<CarModelsInfo>(getActivity(),
                                    android.R.layout.simple_list_item_1, labelsCarsModelInfo);

                            msCarModel.setAdapter(dataAdapter);


                            // Selects the stored model if it is in the fetched list. It adds no
                            // placeholder, so with no match the spinner keeps its first item while
                            // carModelId holds the stored id.
                            if (Global.customer != null && Global.customer.getCar_model() != null && !Global.customer.getCar_model().equals("")) {
                                carModelId = Integer.parseInt(Global.customer.getCar_model());

                                for (int i = 0; i < dataAdapter.getCount(); i++) {
                                    if (dataAdapter.getItem(i).getId() ==
                                            Integer.valueOf(Global.customer.getCar_model())) {
                                        msCarModel.setSelection(i);
                                        break;
                                    }
                                }
                            }
                        },
                        throwable -> {
                        },
                        () -> {
                        });

    }

}
