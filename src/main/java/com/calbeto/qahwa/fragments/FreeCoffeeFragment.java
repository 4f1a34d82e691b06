/*
 * Shows the customer's free coffee balance. The view is built with placeholder texts, and then a
 * background load from FreeCoffeeDataSource fills in the totals, enables or disables each order
 * button, and shows or hides the registration section. Only one load is kept in mSubscription: a
 * new load cancels the old one, onStop cancels and clears a running one, and onStart reloads only
 * when that field is null. The first load runs from onCreateView, so the first onStart finds a
 * subscription and does not load twice.
 */
package com.calbeto.qahwa.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calbeto.qahwa.R;
import com.calbeto.qahwa.data.FreeCoffeeDataSource;
import com.calbeto.qahwa.models.FreeCoffee;
import com.calbeto.qahwa.utils.Global;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class FreeCoffeeFragment extends BaseFragment {

    private View mLayoutProgress;
    private View mMainContent;
    private SharedPreferences.Editor editor;
    private SharedPreferences sharedpreferences;
    /**
     * Null means no load has started yet or onStop cancelled one; onStart relies on this to decide
     * whether to reload.
     */
    private Subscription mSubscription;
    private FreeCoffee freeCoffee;

    private TextView total;
    private TextView title;
    private TextView detail;
    private ImageButton orderButton;
    private TextView register_title;
    private TextView register_detail;
    private ImageButton register_orderButton;
    private RelativeLayout relativeLayout_register;
    private FrameLayout underline;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_free_coffee, container, false);

        mLayoutProgress = rootView.findViewById(R.id.layoutProgressBar);
        mMainContent = rootView.findViewById(R.id.main_content);

        total = (TextView) rootView.findViewById(R.id.textView_totalCount);
        // The placeholder texts set here stay until a load succeeds, because the success handler
        // overwrites the total and the redeem detail; the two titles are never changed after this.
        total.setText("100 Nos");

        underline = (FrameLayout)rootView.findViewById(R.id.frame_underline);
        underline.setVisibility(View.GONE);

        relativeLayout_register = (RelativeLayout)rootView.findViewById(R.id.relativeLayout_register);

        title = (TextView)rootView.findViewById(R.id.product_title);
        title.setText("Redeem Free Coffee");

        detail = (TextView)rootView.findViewById(R.id.product_details);
        detail.setText("Available Qty : 2 nos");

        orderButton = (ImageButton) rootView.findViewById(R.id.product_quickOrder);
        orderButton.setOnClickListener(mOnRedeemOrderClick);

        register_title = (TextView)rootView.findViewById(R.id.product_title_register);
        register_title.setText("Registration Free Coffee");

        register_detail = (TextView)rootView.findViewById(R.id.product_details_register);
        register_detail.setText("Available Qty : 2 nos");

        register_orderButton = (ImageButton) rootView.findViewById(R.id.product_quickOrder_register);
        register_orderButton.setOnClickListener(mOnRegisterOrderClick);

        sharedpreferences = getActivity().getSharedPreferences(Global.MY_ADD_PREFERENCES, Context.MODE_PRIVATE);
        editor = sharedpreferences.edit();

        // The first load needs the progress layout, the main content and the text views found
        // above, so it must stay after them.
        loadFreeCoffee();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // a load that onStop cut off starts again
        if (mSubscription == null) {
            loadFreeCoffee();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only a live subscription is cancelled and cleared; one that has already ended stays set,
        // so onStart will not reload data that was already delivered.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
            mSubscription = null;
        }
    }

    @Override
    public void onResolveErrorRetry() {
        super.onResolveErrorRetry();
        loadFreeCoffee();
    }

    public void loadFreeCoffee() {

        // Every load hides the content and shows the spinner; the error path hides only the
        // spinner, so the content stays hidden until a later load succeeds.
        mMainContent.setVisibility(View.GONE);
        mLayoutProgress.setVisibility(View.VISIBLE);

        // Cancelling the earlier request first stops a late result from it overwriting the views
        // after this newer load has started.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }

        // The request runs on a new thread and results are observed on the Android main thread, so
        // the callbacks below can update views; Global.customer must be non-null here.
        mSubscription = FreeCoffeeDataSource.getInstance()
                .getFreeCoffee(Global.customer.getId())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(coffee -> {
                    mLayoutProgress.setVisibility(View.GONE);
                    mMainContent.setVisibility(View.VISIBLE);

                    freeCoffee = coffee;
                    total.setText(freeCoffee.getCount()+" Nos");
                    detail.setText("Available Qty : "+freeCoffee.getReferral()+" nos");

                    // The redeem button is enabled only for a positive referral count; for
                    // example, a referral of 0 shows "Available Qty : 0 nos" with the disabled
                    // background.
                    if(freeCoffee.getReferral()>0){
                        orderButton.setBackgroundResource(R.drawable.coffeelist_quick_btn);
                        orderButton.setEnabled(true);
                    }else{
                        orderButton.setBackgroundResource(R.drawable.coffeelist_quick_disabled_btn);
                        orderButton.setEnabled(false);
                    }

                    // A new-registration count of 3 shows the divider and section, sets "Available
                    // Qty : 3 nos" and enables the button; zero or less hides both and disables
                    // the button.
                    if(freeCoffee.getNewregistration()>0){
                        underline.setVisibility(View.VISIBLE);
                        relativeLayout_register.setVisibility(View.VISIBLE);

                        register_detail.setText("Available Qty : "+freeCoffee.getNewregistration()+" nos");

                        register_orderButton.setBackgroundResource(R.drawable.coffeelist_quick_btn);
                        register_orderButton.setEnabled(true);
                    }else{
                        underline.setVisibility(View.GONE);
                        relativeLayout_register.setVisibility(View.GONE);


                        register_orderButton.setBackgroundResource(R.drawable.coffeelist_quick_disabled_btn);
                        register_orderButton.setEnabled(false);
                    }

                }, throwable -> {
                    mLayoutProgress.setVisibility(View.GONE);
                    Log.e("", "Failed to Product:", throwable);
                    startResolveError(0, -1);
                }, () -> {
                    // On complete.
                });
    }

    private View.OnClickListener mOnRedeemOrderClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        }
    };

    private View.OnClickListener mOnRegisterOrderClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        }
    };
}
