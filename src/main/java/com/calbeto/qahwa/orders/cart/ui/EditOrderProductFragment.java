/*
 * Lets the user edit one cart line. It reads the OrderProduct from the arguments and looks up a
 * currency through outlet, brand and country. On each resume it loads the product's details, then
 * fills a category bar and a three-slot choice panel. Tapping a category icon refills the slots
 * with sizes or that category's add-ons, and tapping a slot writes the choice straight into the
 * OrderProduct, replacing any earlier choice in the same category. Done checks sugar and size,
 * totals the price, sends the item to OrdersManager and tells the listener when the cart update
 * succeeds.
 */
package com.calbeto.qahwa.orders.cart.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calbeto.qahwa.R;
import com.calbeto.qahwa.data.CountriesDataSource;
import com.calbeto.qahwa.data.OutletsDataSource;
import com.calbeto.qahwa.data.ProductsDataSource;
import com.calbeto.qahwa.fragments.BaseFragment;
import com.calbeto.qahwa.models.AddOns;
import com.calbeto.qahwa.models.AddOnsCategories;
import com.calbeto.qahwa.models.Brand;
import com.calbeto.qahwa.models.Country;
import com.calbeto.qahwa.models.Outlet;
import com.calbeto.qahwa.models.Product;
import com.calbeto.qahwa.models.ProductDetails;
import com.calbeto.qahwa.models.Size;
import com.calbeto.qahwa.orders.OrdersManager;
import com.calbeto.qahwa.orders.model.Cart;
import com.calbeto.qahwa.orders.model.OrderProduct;
import com.calbeto.qahwa.orders.model.OrderProductAddon;
import com.calbeto.qahwa.utils.AlertBuilder;
import com.calbeto.qahwa.utils.PrefManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Shows the panel in one of two modes. In size mode the slot buttons are tagged with Size objects;
 * in add-on mode they are tagged with AddOns. selectAddOns and unSelectAddon pick their branch
 * from that tag.
 */
public class EditOrderProductFragment extends BaseFragment {
    /**
     * Bundle key under which newInstance stores the parcelable OrderProduct and onCreate reads it
     * back.
     */
    public static final String ARG_ORDER_PRODUCT = "ARG_ORDER_PRODUCT";
    private static final String TAG = EditOrderProductFragment.class.getSimpleName();

    private View mLoadingLayout;
    private View mMainContent;

    private ImageView mBrandLogoImageView;
    private TextView mProductNameTextView;
    private TextView mProductDescriptionTextView;

    private ImageView mSizeAddonImageView;
    private ImageView mSizeAddonSelectedImageView;

    private ImageView mSugarAddonImageView;
    private ImageView mSugarAddonSelectedImageView;

    private ImageView mMilkAddonImageView;
    private ImageView mMilkAddonSelectedImageView;

    private ImageView mFlavorAddonImageView;
    private ImageView mFlavorAddonSelectedImageView;

    private ImageView mExtraShotAddonImageView;
    private ImageView mExtraShotAddonSelectedImageView;


    private ImageView mCoffeeSugarAddonsImageView;
    private ImageView mCoffeeSugarAddonsSelectedImageView;

    private View mQuantityLayout;
    private TextView mQuantityTextView;
    private ImageView mPlusImageView;
    private ImageView mMinusImageView;

    private View addonsTabsView;
    private TextView addonsCategoryTextView;
    private View addone1View;
    private View addone2View;
    private View addone3View;

    private TextView addonName1TextView;
    private TextView addonName2TextView;
    private TextView addonName3TextView;

    private TextView addonPrice1TextView;
    private TextView addonPrice2TextView;
    private TextView addonPrice3TextView;

    private ImageButton addon1ImageButton;
    private ImageButton addon2ImageButton;
    private ImageButton addon3ImageButton;

    private TextView mDoneTextView;

    private OnEditActionListener mOnEditActionListener;
    private OrderProduct mOrderProduct;
    private ProductDetails mProductDetails;
    /**
     * Suffix added after every size and add-on price. It stays empty when onCreate cannot resolve
     * the outlet, brand or country.
     */
    private String mCurrency = "";

    /**
     * Set once a non-empty category named sugar or milk is found; nothing in this class reads
     * these flags back.
     */
    private boolean sugarCategoryExists = false;
    /**
     * The value 1 means the sugar category is the one being shown. selectAddOns then stores the
     * stepper count as the new add-on's quantity; every other category tap resets it to 0.
     */
    private int selectedSugarCategory = 0;
    private int selectedSugarAddons = 0;

    private boolean milkCategoryExists = false;
    private int selectedMilkCategory = 0;
    private int selectedMilkAddons = 0;

    /**
     * Category whose add-ons fill the slots. selectAddOns and unSelectAddon use its id to find and
     * replace earlier picks, so it must be set by showAddonsView before an add-on slot is tapped.
     */
    private AddOnsCategories currentSelectedAddOnsCategories;

    /**
     * Holds the load and update calls. It is recreated in each onResume because an unsubscribed
     * CompositeSubscription cannot take new subscriptions.
     */
    private CompositeSubscription mSubscription;
    /**
     * Filled in initAddonsCategoriesBar from the add-ons the order already had, keyed by category
     * name; a later add-on with the same category name replaces the earlier one in the map.
     */
    private List<String> mSelectedAddonsCategories;
    private Map<String, OrderProductAddon> mSelectedAddonsMap;
    /**
     * Size whose id matched the order's size id the last time showSizesView ran; it stays at its
     * old value if no size matches.
     */
    private Size mSelectedSize;

    /**
     * Factory that places the order product in the arguments so onCreate can read it again after
     * the fragment is recreated.
     */
    @NonNull
    public static EditOrderProductFragment newInstance(@NonNull OrderProduct orderProduct) {
        EditOrderProductFragment fragment = new EditOrderProductFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_ORDER_PRODUCT, orderProduct);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Receives onEditDone only after the cart update succeeds. If no listener is set, success is
     * silent.
     */
    public void setOnEditActionListener(OnEditActionListener onEditActionListener) {
        mOnEditActionListener = onEditActionListener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // With no argument, mOrderProduct stays null, and loadProductDetails in onResume would
        // then dereference it.
        if (arguments != null && arguments.containsKey(ARG_ORDER_PRODUCT)) {
            mOrderProduct = arguments.getParcelable(ARG_ORDER_PRODUCT);
            OutletsDataSource outletsDataSource = OutletsDataSource.getInstance();
            // Currency lookup walks outlet, then brand, then country. Any missing link leaves
            // mCurrency as the empty string, so prices show as the bare number followed by a
            // space.
            Outlet outlet = outletsDataSource.getOutlet(mOrderProduct.getOutletId());
            if (outlet != null) {
                Brand brand = outlet.getBrand();
                if (brand != null) {
                    Country country = CountriesDataSource.getInstance().getCountry(brand.getCountryId());
                    if (country != null) {
                        mCurrency = country.getCurrency();
                    }
                }
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_order_product, container, false);
        return view;
    }

    /**
     * Views are bound here rather than in onCreateView, using getView(), so initViews only sees
     * the view once the host activity exists.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews(getView());
    }

    /**
     * Looks up every widget, applies the stored theme colour and attaches the stepper, slot and
     * Done listeners. The category icon listeners are attached later, once the product data has
     * arrived.
     */
    private void initViews(@Nullable View v) {
        if (v != null) {
            int currentColor = PrefManager.getInstance().getCurrentColor();
            // A stored colour of -1 keeps the layout's own background.
            if (currentColor != -1) {
                v.setBackgroundColor(currentColor);
            }

            mLoadingLayout = v.findViewById(R.id.layoutProgressBar);
            mMainContent = v.findViewById(R.id.main_content);

            mBrandLogoImageView = (ImageView) v.findViewById(R.id.brand_image_view);
            mProductNameTextView = (TextView) v.findViewById(R.id.textView_product_name);
            mProductDescriptionTextView = (TextView) v.findViewById(R.id.textView_product_details);

            mSizeAddonImageView = (ImageView) v.findViewById(R.id.size_addon_image_view);
            mSizeAddonSelectedImageView = (ImageView) v.findViewById(R.id.size_addon_selected_image_view);

            mSugarAddonImageView = (ImageView) v.findViewById(R.id.sugar_addon_image_view);
            mSugarAddonSelectedImageView = (ImageView) v.findViewById(R.id.sugar_addon_selected_image_view);

            mMilkAddonImageView = (ImageView) v.findViewById(R.id.milk_addon_image_view);
            mMilkAddonSelectedImageView = (ImageView) v.findViewById(R.id.milk_addon_selected_image_view);

            mFlavorAddonImageView = (ImageView) v.findViewById(R.id.flavor_addon_image_view);
            mFlavorAddonSelectedImageView = (ImageView) v.findViewById(R.id.flavor_addon_selected_image_view);

            mExtraShotAddonImageView = (ImageView) v.findViewById(R.id.extra_shot_addon_image_view);
            mExtraShotAddonSelectedImageView = (ImageView) v.findViewById(R.id.extra_shot_addon_selected_image_view);

            mCoffeeSugarAddonsImageView = (ImageView) v.findViewById(R.id.imageView_coffee_sugar);
            mCoffeeSugarAddonsSelectedImageView = (ImageView) v.findViewById(R.id.imageView_coffee_sugar_s);

            mQuantityLayout = v.findViewById(R.id.layout_item_quantity);
            mQuantityTextView = (TextView) v.findViewById(R.id.quantity_text_view);
            mPlusImageView = (ImageView) v.findViewById(R.id.plus_image_view);
            mMinusImageView = (ImageView) v.findViewById(R.id.minus_image_view);
            mPlusImageView.setOnClickListener(EditOrderProductFragment$$Lambda$2.create(this));
            mMinusImageView.setOnClickListener(EditOrderProductFragment$$Lambda$3.create(this));

            addonsTabsView = v.findViewById(R.id.addonsTabsView);
            addonsCategoryTextView = (TextView) v.findViewById(R.id.textView_addones_category);
            addone1View = v.findViewById(R.id.view_addone1);
            addone2View = v.findViewById(R.id.view_addone2);
            addone3View = v.findViewById(R.id.view_addone3);

            addonName1TextView = (TextView) v.findViewById(R.id.textView_addone1_name);
            addonName2TextView = (TextView) v.findViewById(R.id.textView_addone2_name);
            addonName3TextView = (TextView) v.findViewById(R.id.textView_addone3_name);

            addonPrice1TextView = (TextView) v.findViewById(R.id.textView_addone1_price);
            addonPrice2TextView = (TextView) v.findViewById(R.id.textView_addone2_price);
            addonPrice3TextView = (TextView) v.findViewById(R.id.textView_addone3_price);

            addon1ImageButton = (ImageButton) v.findViewById(R.id.button_addone1);
            addon2ImageButton = (ImageButton) v.findViewById(R.id.button_addone2);
            addon3ImageButton = (ImageButton) v.findViewById(R.id.button_addone3);

            addon1ImageButton.setOnClickListener(EditOrderProductFragment$$Lambda$4.create(this));
            addon2ImageButton.setOnClickListener(EditOrderProductFragment$$Lambda$5.create(this));
            addon3ImageButton.setOnClickListener(EditOrderProductFragment$$Lambda$6.create(this));

            mDoneTextView = (TextView) v.findViewById(R.id.done_text_view);
            mDoneTextView.setOnClickListener(EditOrderProductFragment$$Lambda$7.create(this));
        }
    }

    /**
     * A single listener shared by all twelve category icons, plain and highlighted. It is attached
     * only at the end of initAddonsCategoriesBar, so taps before the product loads do nothing.
     */
    private View.OnClickListener mOnAddonCategoryClickListener = EditOrderProductFragment$$Lambda$1.create(this);

    /**
     * The highlight markers act as a progress trail in the order size, sugar, milk, flavor, extra
     * shot, coffee taste. Tapping a category shows the marker for it and for each earlier category
     * whose icon is visible, and hides the markers after it. For example, tapping milk marks size,
     * sugar and milk and clears flavor, extra shot and coffee taste.
     */
    final void onAddonCategoryClick(View view) {
        switch (view.getId()) {
            case R.id.size_addon_image_view:
            case R.id.size_addon_selected_image_view:
                selectedSugarCategory = 0;
                selectedMilkCategory = 0;
                // The marker is shown only for categories whose plain icon is visible, so
                // categories the product lacks never appear highlighted.
                if (mSizeAddonImageView.getVisibility() == View.VISIBLE) {
                    mSizeAddonSelectedImageView.setVisibility(View.VISIBLE);
                }

                // Size mode hides the sugar quantity stepper, because the stepper only applies to
                // sugar.
                mSugarAddonSelectedImageView.setVisibility(View.GONE);
                mQuantityLayout.setVisibility(View.GONE);
                mMilkAddonSelectedImageView.setVisibility(View.GONE);
                mFlavorAddonSelectedImageView.setVisibility(View.GONE);
                mExtraShotAddonSelectedImageView.setVisibility(View.GONE);
                mCoffeeSugarAddonsSelectedImageView.setVisibility(View.GONE);

                showSizesView();
                break;
            case R.id.milk_addon_image_view:
            case R.id.milk_addon_selected_image_view:
                selectedSugarCategory = 0;
                selectedMilkCategory = 1;
                if (mSizeAddonImageView.getVisibility() == View.VISIBLE) {
                    mSizeAddonSelectedImageView.setVisibility(View.VISIBLE);
                }
                if (mSugarAddonImageView.getVisibility() == View.VISIBLE) {
                    mSugarAddonSelectedImageView.setVisibility(View.VISIBLE);
                }
                if (mMilkAddonImageView.getVisibility() == View.VISIBLE) {
                    mMilkAddonSelectedImageView.setVisibility(View.VISIBLE);
                }


                mFlavorAddonSelectedImageView.setVisibility(View.GONE);
                mExtraShotAddonSelectedImageView.setVisibility(View.GONE);
                mCoffeeSugarAddonsSelectedImageView.setVisibility(View.GONE);


                // The category object comes from the tag set in initAddonsCategoriesBar; the
                // second argument does not change what showAddonsView displays.
                showAddonsView((AddOnsCategories) mMilkAddonImageView.getTag(), 0);
                break;
            case R.id.sugar_addon_image_view:
            case R.id.sugar_addon_selected_image_view:
                selectedSugarCategory = 1;
                selectedMilkCategory = 0;
                if (mSizeAddonImageView.getVisibility() == View.VISIBLE) {
                    mSizeAddonSelectedImageView.setVisibility(View.VISIBLE);
                }

                if (mSugarAddonImageView.getVisibility() == View.VISIBLE) {
                    mSugarAddonSelectedImageView.setVisibility(View.VISIBLE);
                }

                mMilkAddonSelectedImageView.setVisibility(View.GONE);
                mFlavorAddonSelectedImageView.setVisibility(View.GONE);
                mExtraShotAddonSelectedImageView.setVisibility(View.GONE);
                mCoffeeSugarAddonsSelectedImageView.setVisibility(View.GONE);

                showAddonsView((AddOnsCategories) mSugarAddonImageView.getTag(), 0);
                // Placed after showAddonsView because that method hides the stepper; reversing the
                // two lines would leave the stepper hidden for sugar.
                mQuantityLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.flavor_addon_image_view:
            case R.id.flavor_addon_selected_image_view:
                selectedSugarCategory = 0;
                selectedMilkCategory = 0;
                if (mSizeAddonImageView.getVisibility() == View.VISIBLE) {
                    mSizeAddonSelectedImageView.setVisibility(View.VISIBLE);
                }
                if (mSugarAddonImageView.getVisibility() == View.VISIBLE) {
                    mSugarAddonSelectedImageView.setVisibility(View.VISIBLE);
                }
                if (mMilkAddonImageView.getVisibility() == View.VISIBLE) {
                    mMilkAddonSelectedImageView.setVisibility(View.VISIBLE);
                }
                if (mFlavorAddonImageView.getVisibility() == View.VISIBLE) {
                    mFlavorAddonSelectedImageView.setVisibility(View.VISIBLE);
                }

                mExtraShotAddonSelectedImageView.setVisibility(View.GONE);
                mCoffeeSugarAddonsSelectedImageView.setVisibility(View.GONE);

                showAddonsView((AddOnsCategories) mFlavorAddonImageView.getTag(), 1);
                break;
            case R.id.extra_shot_addon_image_view:
            case R.id.extra_shot_addon_selected_image_view:
                selectedSugarCategory = 0;
                selectedMilkCategory = 0;
                if (mSizeAddonImageView.getVisibility() == View.VISIBLE) {
                    mSizeAddonSelectedImageView.setVisibility(View.VISIBLE);
                }
                if (mSugarAddonImageView.getVisibility() == View.VISIBLE) {
                    mSugarAddonSelectedImageView.setVisibility(View.VISIBLE);
                }
                if (mMilkAddonImageView.getVisibility() == View.VISIBLE) {
                    mMilkAddonSelectedImageView.setVisibility(View.VISIBLE);
                }
                if (mFlavorAddonImageView.getVisibility() == View.VISIBLE) {
                    mFlavorAddonSelectedImageView.setVisibility(View.VISIBLE);
                }
                if (mExtraShotAddonImageView.getVisibility() == View.VISIBLE) {
                    mExtraShotAddonSelectedImageView.setVisibility(View.VISIBLE);
                }

                mCoffeeSugarAddonsSelectedImageView.setVisibility(View.GONE);

                showAddonsView((AddOnsCategories) mExtraShotAddonImageView.getTag(), 1);
                break;
            case R.id.imageView_coffee_sugar:
            case R.id.imageView_coffee_sugar_s:
                selectedSugarCategory = 0;
                selectedMilkCategory = 0;
                if (mSizeAddonImageView.getVisibility() == View.VISIBLE) {
                    mSizeAddonSelectedImageView.setVisibility(View.VISIBLE);
                }
                if (mSugarAddonImageView.getVisibility() == View.VISIBLE) {
                    mSugarAddonSelectedImageView.setVisibility(View.VISIBLE);
                }
                if (mMilkAddonImageView.getVisibility() == View.VISIBLE) {
                    mMilkAddonSelectedImageView.setVisibility(View.VISIBLE);
                }
                if (mFlavorAddonImageView.getVisibility() == View.VISIBLE) {
                    mFlavorAddonSelectedImageView.setVisibility(View.VISIBLE);
                }

                if (mExtraShotAddonImageView.getVisibility() == View.VISIBLE) {
                    mExtraShotAddonSelectedImageView.setVisibility(View.VISIBLE);
                }
                if (mCoffeeSugarAddonsImageView.getVisibility() == View.VISIBLE) {
                    mCoffeeSugarAddonsSelectedImageView.setVisibility(View.VISIBLE);
                }
                showAddonsView((AddOnsCategories) mCoffeeSugarAddonsImageView.getTag(), 1);
                break;

        }
    }

    /**
     * Raises the sugar count, capped at 5: from "5" the text stays "5". It then re-applies the
     * highlighted slot so the stored sugar add-on is rebuilt with the new quantity. Because
     * selectAddOns clears every slot first, only the first highlighted slot in order 1, 2, 3 is
     * re-applied, which is why each branch re-highlights its button afterwards.
     */
    final void onPlusClick(View view) {
        // The stepper text is expected to hold an integer. It starts from the layout's text, or
        // from the existing sugar add-on's quantity set in initAddonsCategoriesBar.
        int number = Integer.parseInt(mQuantityTextView.getText().toString());
        if (number < 5)
            number = number + 1;
        mQuantityTextView.setText(String.valueOf(number));
        if (addon1ImageButton.isSelected()) {
            selectAddOns(addon1ImageButton);
            addon1ImageButton.setSelected(true);
            addonName1TextView.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.textWhite));
        }
        if (addon2ImageButton.isSelected()) {
            selectAddOns(addon2ImageButton);
            addon2ImageButton.setSelected(true);
            addonName2TextView.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.textWhite));
        }
        if (addon3ImageButton.isSelected()) {
            selectAddOns(addon3ImageButton);
            addon3ImageButton.setSelected(true);
            addonName3TextView.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.textWhite));
        }
    }

    /**
     * Lowers the sugar count, never below 0, then rebuilds the highlighted add-on exactly as
     * onPlusClick does. A count of 0 with sugar still chosen is later refused by onDoneClick.
     */
    final void onMinusClick(View view) {
        int number = Integer.parseInt(mQuantityTextView.getText().toString());
        if (number > 0)
            number = number - 1;
        mQuantityTextView.setText(String.valueOf(number));
        if (addon1ImageButton.isSelected()) {
            selectAddOns(addon1ImageButton);
            addon1ImageButton.setSelected(true);
            addonName1TextView.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.textWhite));
        }
        if (addon2ImageButton.isSelected()) {
            selectAddOns(addon2ImageButton);
            addon2ImageButton.setSelected(true);
            addonName2TextView.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.textWhite));
        }
        if (addon3ImageButton.isSelected()) {
            selectAddOns(addon3ImageButton);
            addon3ImageButton.setSelected(true);
            addonName3TextView.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.textWhite));
        }
    }

    /**
     * Toggles slot 1. If it was not highlighted, it becomes the only pick in the current category
     * or the new size; if it was highlighted, the category's add-ons are dropped or the size is
     * cleared. The other two slot handlers behave the same way for their own buttons.
     */
    final void onAddon1Click(View view) {
        boolean selected = view.isSelected();

        if (selectedSugarCategory == 1) {
            selectedSugarAddons = 1;
        }
        if (selectedMilkCategory == 1) {
            selectedMilkAddons = 1;
        }

        // The button's state is read before any change, so a second tap on a highlighted slot
        // unselects it instead of choosing it again.
        if (!selected) {
            selectAddOns(addon1ImageButton);
            addon1ImageButton.setSelected(true);
            addonName1TextView.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.textWhite));
        }
        else {
            unSelectAddon(addon1ImageButton);
            addon1ImageButton.setSelected(false);
            addonName1TextView.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.colorPrimary));
        }
    }

    final void onAddon2Click(View view) {

        boolean selected = view.isSelected();

        if (selectedSugarCategory == 1) {
            selectedSugarAddons = 1;
        }
        if (selectedMilkCategory == 1) {
            selectedMilkAddons = 1;
        }

        if (!selected) {
            selectAddOns(addon2ImageButton);
            addon2ImageButton.setSelected(true);
            addonName2TextView.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.textWhite));
        }
        else {
            unSelectAddon(addon2ImageButton);
            addon2ImageButton.setSelected(false);
            addonName2TextView.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.colorPrimary));
        }
    }

    final void onAddon3Click(View view) {
        boolean selected = view.isSelected();

        if (selectedSugarCategory == 1) {
            selectedSugarAddons = 1;
        }
        if (selectedMilkCategory == 1) {
            selectedMilkAddons = 1;
        }

        if (!selected) {
            selectAddOns(addon3ImageButton);
            addon3ImageButton.setSelected(true);
            addonName3TextView.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.textWhite));
        }
        else {
            unSelectAddon(addon3ImageButton);
            addon3ImageButton.setSelected(false);
            addonName3TextView.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.colorPrimary));
        }
    }

    final void onDoneTextClick(View view) {
        onDoneClick();
    }

    /**
     * Each resume starts a fresh subscription holder and reloads the product, so returning to the
     * screen redraws the panel from the current OrderProduct.
     */
    @Override
    public void onResume() {
        super.onResume();

        mSubscription = new CompositeSubscription();
        loadProductDetails();
    }

    /**
     * Unsubscribing here drops any pending load or cart update. A result arriving after pause is
     * never delivered to this fragment.
     */
    @Override
    public void onPause() {
        super.onPause();
        mSubscription.unsubscribe();
    }

    /**
     * Fetches the product details on the IO scheduler and delivers them on the main thread to
     * onProductLoaded, or to onProductLoadError on failure.
     */
    private void loadProductDetails() {
        // clear() cancels an earlier load, for example after a retry, without closing the holder,
        // so the new subscription can still be added.
        mSubscription.clear();
        Subscription subscription = ProductsDataSource.getInstance().loadProduct(String.valueOf(mOrderProduct.getProductId()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(EditOrderProductFragment$$Lambda$8.create(this), EditOrderProductFragment$$Lambda$9.create(this));
        mSubscription.add(subscription);
    }

    /**
     * Stores the details before setProductBasicInfo runs, because showSizesView and
     * initAddonsCategoriesBar read mProductDetails. Only after that is the content shown in place
     * of the spinner.
     */
    final void onProductLoaded(ProductDetails productDetails) {
        mProductDetails = productDetails;
        setProductBasicInfo(mProductDetails);
        setLoadingLayoutVisible(false);
        setMainContentVisible(true);

    }

    /**
     * Both error arguments go to the base fragment's resolve-error flow; its retry reaches
     * onResolveErrorRetry, which loads the product again.
     */
    final void onProductLoadError(Throwable error) {
        Log.e(TAG, "Error loading Product Details", error);
        startResolveError(0, -1);
    }

    @Override
    public void onResolveErrorRetry() {
        super.onResolveErrorRetry();
        loadProductDetails();
    }

    /**
     * Runs on every successful load. It resets the selection records, fills the header, builds the
     * category bar from the product's categories and opens in size mode.
     */
    private void setProductBasicInfo(ProductDetails productDetails) {

        String logoUrl = getImageUrl(mOrderProduct);
        Picasso.with(getContext()).load(logoUrl).into(mBrandLogoImageView);

        // New collections on each load, so a reload after resume does not add the order's add-ons
        // to the records a second time.
        mSelectedAddonsCategories = new ArrayList<>();
        mSelectedAddonsMap = new HashMap<>();

        Product product = productDetails.getProduct();
        mProductNameTextView.setText(product.getName());
        mProductDescriptionTextView.setText(product.getBrief());

        initAddonsCategoriesBar(mProductDetails.getAddOnsCategories());

        showSizesView();
    }

    /**
     * Builds the logo address from a fixed base and the brand's logo path. With no outlet or brand
     * it returns an empty string, which is passed to Picasso unchanged.
     */
    @NonNull
    private String getImageUrl(OrderProduct orderProduct) {
        String logoUrl = "";
        int outletId = orderProduct.getOutletId();
        Outlet outlet = OutletsDataSource.getInstance().getOutlet(outletId);
        Brand brand = outlet != null ? outlet.getBrand() : null;
        if (brand != null) {
            logoUrl = "http://coffee-shop.example/" + brand.getLogo();
        }
        return logoUrl;
    }

    /**
     * Shows an icon only for categories that have at least one add-on and whose name matches one
     * of five fixed names, ignoring case. Each matching icon is tagged with its category so later
     * taps know what to show. Other names are ignored, and a second category with the same name
     * replaces the first icon's tag.
     */
    private void initAddonsCategoriesBar(List<AddOnsCategories> productAddOns) {
        for (AddOnsCategories addOnsCategories : productAddOns) {
            List<AddOns> addOns = addOnsCategories.getAddOns();
            if (!addOns.isEmpty()) {

                if (addOnsCategories.getName().equalsIgnoreCase("sugar")) {
                    mSugarAddonImageView.setTag(addOnsCategories);
                    mSugarAddonImageView.setVisibility(View.VISIBLE);
                    sugarCategoryExists = true;
                }

                if (addOnsCategories.getName().equalsIgnoreCase("milk")) {
                    mMilkAddonImageView.setTag(addOnsCategories);
                    mMilkAddonImageView.setVisibility(View.VISIBLE);
                    milkCategoryExists = true;
                }

                if (addOnsCategories.getName().equalsIgnoreCase("flavor")) {
                    mFlavorAddonImageView.setTag(addOnsCategories);
                    mFlavorAddonImageView.setVisibility(View.VISIBLE);
                }
                if (addOnsCategories.getName().equalsIgnoreCase("extra shot")) {
                    mExtraShotAddonImageView.setTag(addOnsCategories);
                    mExtraShotAddonImageView.setVisibility(View.VISIBLE);
                }
                if (addOnsCategories.getName().equalsIgnoreCase("Coffee Taste")) {
                    mCoffeeSugarAddonsImageView.setTag(addOnsCategories);
                    mCoffeeSugarAddonsImageView.setVisibility(View.VISIBLE);
                }


            }
        }
        // Seeds the stepper with the quantity of the order's existing sugar add-on. The category
        // name must not be null, since equalsIgnoreCase is called on it.
        List<OrderProductAddon> orderProductAddons = mOrderProduct.getOrderProductAddons();
        for (OrderProductAddon orderProductAddon: orderProductAddons) {
            String category_name = orderProductAddon.getCategory_name();
            if (category_name.equalsIgnoreCase("sugar")) {
                mQuantityTextView.setText(String.valueOf(orderProductAddon.getQuantity()));
            }
            mSelectedAddonsCategories.add(category_name);
            mSelectedAddonsMap.put(category_name, orderProductAddon);
        }
        // Listeners are attached only here, after each tagged icon has its category, so a tap
        // cannot reach showAddonsView before the data is present.
        mSizeAddonImageView.setOnClickListener(mOnAddonCategoryClickListener);
        mSizeAddonSelectedImageView.setOnClickListener(mOnAddonCategoryClickListener);
        mSugarAddonImageView.setOnClickListener(mOnAddonCategoryClickListener);
        mSugarAddonSelectedImageView.setOnClickListener(mOnAddonCategoryClickListener);
        mMilkAddonImageView.setOnClickListener(mOnAddonCategoryClickListener);
        mMilkAddonSelectedImageView.setOnClickListener(mOnAddonCategoryClickListener);
        mFlavorAddonImageView.setOnClickListener(mOnAddonCategoryClickListener);
        mFlavorAddonSelectedImageView.setOnClickListener(mOnAddonCategoryClickListener);
        mExtraShotAddonImageView.setOnClickListener(mOnAddonCategoryClickListener);
        mExtraShotAddonSelectedImageView.setOnClickListener(mOnAddonCategoryClickListener);
        mCoffeeSugarAddonsImageView.setOnClickListener(mOnAddonCategoryClickListener);
        mCoffeeSugarAddonsSelectedImageView.setOnClickListener(mOnAddonCategoryClickListener);
    }

    /**
     * Switches the panel to size mode. It clears all three slots, then fills and tags one slot per
     * product size, highlighting the one whose id equals the order's size id. With sizes ids 4, 5
     * and 6 and an order size of 5, only the second slot is highlighted. Sizes after the third get
     * no slot.
     */
    private void showSizesView() {
        List<Size> sizes = mProductDetails.getSizes();
        int size_id = mOrderProduct.getSizeId();
        addonsCategoryTextView.setText("Sizes");
        addonsTabsView.setVisibility(View.VISIBLE);
        // Every slot is cleared before the loop so that slots left from an earlier category do not
        // stay highlighted or visible.
        addon1ImageButton.setSelected(false);
        addonName1TextView.setTextColor(getResources().getColor(R.color.colorPrimary));
        addon2ImageButton.setSelected(false);
        addonName2TextView.setTextColor(getResources().getColor(R.color.colorPrimary));
        addon3ImageButton.setSelected(false);
        addonName3TextView.setTextColor(getResources().getColor(R.color.colorPrimary));

        addone1View.setVisibility(View.GONE);
        addone2View.setVisibility(View.GONE);
        addone3View.setVisibility(View.GONE);

        for (int i = 0; i < sizes.size(); i++) {
            Size productSize = sizes.get(i);
            if (i == 0) {
                if (size_id == productSize.getId()) {
                    mSelectedSize = productSize;
                    addon1ImageButton.setSelected(true);
                    addonName1TextView.setTextColor(getResources().getColor(R.color.textWhite));
                }
                else {
                    addon1ImageButton.setSelected(false);
                    addonName1TextView.setTextColor(getResources().getColor(R.color.colorPrimary));
                }

                addone1View.setVisibility(View.VISIBLE);
                addonName1TextView.setText(productSize.getName());
                addonPrice1TextView.setVisibility(View.VISIBLE);
                addonPrice1TextView.setText(productSize.getPrice() + " " + mCurrency);
                addon1ImageButton.setTag(productSize);
            }
            else if (i == 1) {
                if (size_id == productSize.getId()) {
                    mSelectedSize = productSize;
                    addon2ImageButton.setSelected(true);
                    addonName2TextView.setTextColor(getResources().getColor(R.color.textWhite));
                }
                else {

                    addon2ImageButton.setSelected(false);
                    addonName2TextView.setTextColor(getResources().getColor(R.color.colorPrimary));
                }
                addone2View.setVisibility(View.VISIBLE);
                addonName2TextView.setText(productSize.getName());
                addonPrice2TextView.setVisibility(View.VISIBLE);
                addonPrice2TextView.setText(productSize.getPrice() + " " + mCurrency);
                addon2ImageButton.setTag(productSize);
            }
            else if (i == 2) {
                if (size_id == productSize.getId()) {
                    mSelectedSize = productSize;
                    addon3ImageButton.setSelected(true);
                    addonName3TextView.setTextColor(getResources().getColor(R.color.textWhite));
                }
                else {
                    addon3ImageButton.setSelected(false);
                    addonName3TextView.setTextColor(getResources().getColor(R.color.colorPrimary));
                }
                addone3View.setVisibility(View.VISIBLE);
                addonName3TextView.setText(productSize.getName());
                addonName3TextView.setVisibility(View.VISIBLE);
                addonPrice3TextView.setText(productSize.getPrice() + " " + mCurrency);
                addon3ImageButton.setTag(productSize);
            }
        }
    }

    /**
     * Switches the panel to the given category's add-ons. It remembers the category for later
     * taps, hides the stepper, and fills up to three slots. A slot is highlighted when its add-on
     * id appears anywhere in the order's add-ons.
     */
    private void showAddonsView(AddOnsCategories addOnsCategories, int status) {
        // Prices are shown for every category, whatever the status
        int showPrice = 1;
        // Must be set before any slot tap, because selectAddOns and unSelectAddon remove add-ons
        // by this category's id.
        this.currentSelectedAddOnsCategories = addOnsCategories;
        addonsCategoryTextView.setText(currentSelectedAddOnsCategories.getName());
        addonsTabsView.setVisibility(View.VISIBLE);
        addon1ImageButton.setSelected(false);
        addonName1TextView.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.colorPrimary));
        addon2ImageButton.setSelected(false);
        addonName2TextView.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.colorPrimary));
        addon3ImageButton.setSelected(false);
        addonName3TextView.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.colorPrimary));

        // Hidden for every category. The sugar branch of onAddonCategoryClick shows the stepper
        // again after this call.
        mQuantityLayout.setVisibility(View.GONE);

        addone1View.setVisibility(View.GONE);
        addone2View.setVisibility(View.GONE);
        addone3View.setVisibility(View.GONE);

        List<AddOns> addOns = addOnsCategories.getAddOns();
        for (int i = 0; i < addOns.size(); i++) {
            AddOns addon = addOns.get(i);
            if (i == 0) {
                // The match is by add-on id alone, across all categories of the order.
                if (checkIfAddonInOrder(addon)) {
                    addon1ImageButton.setSelected(true);
                    addonName1TextView.setTextColor(getResources().getColor(R.color.textWhite));
                }
                else {
                    addon1ImageButton.setSelected(false);
                    addonName1TextView.setTextColor(getResources().getColor(R.color.colorPrimary));
                }
                addone1View.setVisibility(View.VISIBLE);
                addonName1TextView.setText(addon.getName());
                addonPrice1TextView.setText(addon.getPrice().trim() + " " + mCurrency);
                if ( showPrice == 1 ) {
                    addonPrice1TextView.setVisibility(View.VISIBLE);
                }
                else  {
                    addonPrice1TextView.setVisibility(View.INVISIBLE);
                }
                addon1ImageButton.setTag(addon);
            }
            else if (i == 1) {
                if (checkIfAddonInOrder(addon)) {
                    addon2ImageButton.setSelected(true);
                    addonName2TextView.setTextColor(getResources().getColor(R.color.textWhite));
                }
                else {
                    addon2ImageButton.setSelected(false);
                    addonName2TextView.setTextColor(getResources().getColor(R.color.colorPrimary));
                }
                addone2View.setVisibility(View.VISIBLE);
                addonName2TextView.setText(addon.getName());
                addonPrice2TextView.setText(addon.getPrice().trim() + " " + mCurrency);
                if (showPrice == 1) {
                    addonPrice2TextView.setVisibility(View.VISIBLE);
                }
                else  {
                    addonPrice2TextView.setVisibility(View.INVISIBLE);
                }
                addon2ImageButton.setTag(addon);
            }
            else if (i == 2) {
                if (checkIfAddonInOrder(addon)) {
                    addon3ImageButton.setSelected(true);
                    addonName3TextView.setTextColor(getResources().getColor(R.color.textWhite));
                }
                else {
                    addon3ImageButton.setSelected(false);
                    addonName3TextView.setTextColor(getResources().getColor(R.color.colorPrimary));
                }
                addone3View.setVisibility(View.VISIBLE);
                addonName3TextView.setText(addon.getName());
                addonPrice3TextView.setText(addon.getPrice().trim() + " " + mCurrency);
                if (showPrice == 1) {
                    addonPrice3TextView.setVisibility(View.VISIBLE);
                }
                else  {
                    addonPrice3TextView.setVisibility(View.INVISIBLE);
                }
                addon3ImageButton.setTag(addon);
            }
        }

    }

    /**
     * Returns true on the first order add-on with the same id, and false for an empty add-on list.
     */
    private Boolean checkIfAddonInOrder(AddOns addOns) {
        List<OrderProductAddon> orderProductAddons = mOrderProduct.getOrderProductAddons();
        for (OrderProductAddon orderProductAddon: orderProductAddons) {
            if (orderProductAddon.getAddonsId() == addOns.getId())
                return  true;
        }
        return false;
    }

    /**
     * Case-insensitive name match over the order's add-ons; onDoneClick uses it to ask whether any
     * sugar add-on is chosen.
     */
    private boolean isAddOnCategorySelected(String categoryName) {
        List<OrderProductAddon> orderProductAddons = mOrderProduct.getOrderProductAddons();
        for (OrderProductAddon orderProductAddon: orderProductAddons) {
            if (orderProductAddon.getCategory_name().equalsIgnoreCase(categoryName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears every slot's highlight first, so callers must highlight the chosen button again
     * afterwards. Then, for an add-on, it drops the current category's earlier add-ons and appends
     * a new OrderProductAddon, keeping one pick per category. For a size, it sets the order's size
     * id and size.
     */
    private void selectAddOns (ImageButton addOnImgButton) {
        addon1ImageButton.setSelected(false);
        addonName1TextView.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.colorPrimary));
        addon2ImageButton.setSelected(false);
        addonName2TextView.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.colorPrimary));
        addon3ImageButton.setSelected(false);
        addonName3TextView.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.colorPrimary));

        // The slot's tag decides the mode: AddOns in add-on mode, Size in size mode.
        if (addOnImgButton.getTag() instanceof AddOns) {

            // Removing the whole category before adding gives single-choice behaviour. For
            // example, choosing a second sugar type replaces the first rather than adding a second
            // entry.
            removeAllAddonsForCategory(currentSelectedAddOnsCategories);

            AddOns addOns = (AddOns) addOnImgButton.getTag();

            OrderProductAddon orderProductAddon = new OrderProductAddon();
            orderProductAddon.setAddOnsCategoryId(currentSelectedAddOnsCategories.getId());
            orderProductAddon.setAddonsId(addOns.getId());
            orderProductAddon.setName(addOns.getName());
            orderProductAddon.setCategory_name(currentSelectedAddOnsCategories.getName());
            // The add-on price text must hold a whole number after trimming, or Integer.parseInt
            // throws a NumberFormatException.
            orderProductAddon.price = Integer.parseInt(addOns.getPrice().trim());
            // Only while sugar is the shown category does the add-on carry the stepper count; for
            // other categories the quantity is left as the new object has it.
            if (selectedSugarCategory == 1) {
                orderProductAddon.setQuantity(Integer.parseInt(mQuantityTextView.getText().toString()));
            }

            // The change goes straight into the order product's own add-on list, so
            // checkIfAddonInOrder and the total in onDoneClick see it at once.
            mOrderProduct.getOrderProductAddons().add(orderProductAddon);
        } else {
            // A null tag, on a slot never filled, leaves the order unchanged.
            Size size = (Size)addOnImgButton.getTag();
            if (size != null) {
                mOrderProduct.setSizeId(size.getId());
                mOrderProduct.setSize(size);
            }
        }
    }

    /**
     * Undoes a slot. For an add-on it drops every add-on of the current category, which is at most
     * the one pick. For a size it clears the size.
     */
    private void unSelectAddon(ImageButton addOnImgButton) {
        if (addOnImgButton.getTag() instanceof AddOns) {
            removeAllAddonsForCategory(currentSelectedAddOnsCategories);
        } else {
            Size size = (Size)addOnImgButton.getTag();
            if (size != null) {
                // A size id of -1 makes onDoneClick refuse to save until a size is chosen again.
                mOrderProduct.setSizeId(-1);
                mOrderProduct.setSize(null);
            }
        }
    }

    /**
     * Removes the order's add-ons whose category id equals the given category's id. Removing
     * through the iterator lets the list shrink during the walk without a
     * ConcurrentModificationException.
     */
    private void removeAllAddonsForCategory(AddOnsCategories addOnsCategories) {
        Iterator<OrderProductAddon> iterator = mOrderProduct.getOrderProductAddons().iterator();
        while (iterator.hasNext()) {
            OrderProductAddon orderProductAddon = iterator.next();
            if (orderProductAddon.getAddOnsCategoryId() == addOnsCategories.getId())
                iterator.remove();
        }
    }

    /**
     * Checks the input in order and stops at the first problem, showing a toast. Only when all
     * checks pass does it total the price and update the cart item.
     */
    private void onDoneClick() {
        int sugarCount = Integer.parseInt(mQuantityTextView.getText().toString());
        boolean sugarInOrder = isAddOnCategorySelected("sugar");
        // A sugar type is chosen but the stepper shows 0.
        if (sugarInOrder && sugarCount == 0) {
            Toast.makeText(getContext(), "Please specify how many sugar", Toast.LENGTH_SHORT).show();
        }
        else if (sugarCount > 0 && !sugarInOrder) {
            Toast.makeText(getContext(), "Please select sugar type", Toast.LENGTH_SHORT).show();
        }
        else if (mOrderProduct.getSizeId() <= 0) {
            AlertBuilder.showToast(getContext(), getString(R.string.select_size), Toast.LENGTH_LONG);
        }

        else {
            // Total is the size price plus every add-on price. A size of 10 with add-ons of 2 and
            // 3 gives 15; add-on quantity does not multiply its price here. getSize() must not be
            // null once the size id passes the check above.
            int orderProductPrice = mOrderProduct.getSize().getPrice();
            List<OrderProductAddon> orderProductAddons = mOrderProduct.getOrderProductAddons();
            for (OrderProductAddon orderProductAddon: orderProductAddons) {
                orderProductPrice = orderProductPrice + orderProductAddon.price;
            }
            mOrderProduct.setPrice(orderProductPrice);

            // Any earlier request in the holder is cancelled before the update is added. The
            // update runs on the computation scheduler and reports back on the main thread to
            // onCartUpdated or onCartUpdateError.
            mSubscription.clear();
            Subscription subscription = OrdersManager.getInstance(getContext()).updateCartItem(mOrderProduct)
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(EditOrderProductFragment$$Lambda$10.create(this), EditOrderProductFragment$$Lambda$11.create(this));
            mSubscription.add(subscription);
        }
    }

    /**
     * The returned cart is not used; success only notifies the listener.
     */
    final void onCartUpdated(Cart cart) {
        if (mOnEditActionListener != null) {
            mOnEditActionListener.onEditDone();
        }
    }

    /**
     * Uses the same resolve-error flow as a failed load, but its retry runs onResolveErrorRetry,
     * which reloads the product instead of repeating the update.
     */
    void onCartUpdateError(Throwable error) {
        Log.e(TAG, "Error Updating Order Product", error);
        startResolveError(0, -1);
    }


    private void setMainContentVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        mMainContent.setVisibility(visibility);
    }

    /**
     * Showing the spinner also hides the main content, but hiding it does not show the content
     * again, so onProductLoaded calls both setters.
     */
    private void setLoadingLayoutVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        mLoadingLayout.setVisibility(visibility);
        if (visible) {
            setMainContentVisible(false);
        }
    }

    /**
     * Implemented by the host to close or refresh the editor after the cart item has been saved.
     */
    public interface OnEditActionListener  {
        void onEditDone();
    }
}
