/*
 * Lets the user set up one product order (a size plus at most one add-on from each category) and
 * put it in the cart. A static ProductDetails set before launch fills the header at once, and a
 * fresh copy is then loaded in the background. Three reusable slot buttons show either the sizes
 * or the add-ons of the tab that is open. Selections build up in orderProduct, orderProductAddons
 * and totalPrice until add to cart checks them, works out the price, resolves an outlet and hands
 * the order to OrdersManager. mTask records the latest async job so that retry() can run it again.
 */
package com.calbeto.qahwa.orders.cart.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calbeto.qahwa.R;
import com.calbeto.qahwa.activities.BaseActivity;
import com.calbeto.qahwa.data.CountriesDataSource;
import com.calbeto.qahwa.data.ProductsDataSource;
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
import com.calbeto.qahwa.utils.Global;
import com.calbeto.qahwa.utils.PrefManager;
import com.calbeto.qahwa.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The first slot shown is the size list, with the category tabs beside it. The slot buttons' tags
 * say whether a tap picks a Size or an AddOns item. onCreate needs the static productDetails to be
 * set, because setBasicData and loadProductDetailsData read it before anything is loaded.
 */
public class OrderProductActivity extends BaseActivity implements View.OnClickListener {
    public static final String EXTRA_BRAND = "EXTRA_BRAND";
    public static final String EXTRA_OUTLET = "EXTRA_OUTLET";
    /**
     * Shared by every instance and written by the launching code. onProductLoaded replaces it with
     * the freshly loaded details, so later reads (sizes, product id at add time) see the server
     * copy.
     */
    public static ProductDetails productDetails;
    private static final String TAG = OrderProductActivity.class.getSimpleName();

    /**
     * Ids stored in mTask, and handed to startResolveError, so that retry() knows which job to
     * repeat. Only the product-details and add-order ids lead to any action in retry().
     */
    private static final int TASK_LOAD_PRODUCT_DETAILS = 0;
    private static final int TASK_LOAD_FAVOURITES = 1;
    private static final int TASK_ADD_ORDER = 2;
    private static final int TASK_ADD_FAVORITE = 3;

    private View mMainContentLayout, mOrderBackgroundLayout;
    private FrameLayout mLayoutProgress;

    private Brand brand;
    private Outlet outlet;
    private TextView addToCartTextView, productNameTextView, productDetailsTextView, productPriceTextView;
    private TextView addonsCategoryTextView, addonName1TextView, addonName2TextView, addonName3TextView;

    private TextView addonPrice1TextView;
    private TextView addonPrice2TextView;
    private TextView addonPrice3TextView;
    private ImageView brandLogoImageView, productPriceImageView;

    private View addonsCategoriesView, addonsCategoriesSelectedView;
    private View addone1View, addone2View, addone3View, sugarNumberView;
    private View addonsTabsView;

    private ImageButton sizeAddonsImageView, sugarAddonsImageView, milkAddonsImageView, flavorAddonsImageView;
    private ImageButton extraAddonsImageView, coffeeSugarAddonsImageView, sizeAddonsSelectedImageView, sugarAddonsSelectedImageView;

    private ImageButton milkAddonsSelectedImageView, flavorAddonsSelectedImageView, extraAddonsSelectedImageView, coffeeSugarAddonsSelectedImageView;
    private ImageButton addon1ImageButton, addon2ImageButton, addon3ImageButton, plusImageButton, minsImageButton;

    private TextView numberTextView;
    private String currency;

    /**
     * The order being built. onProductLoaded replaces it, and size taps set its sizeId, which
     * stays at or below zero until a size is picked. Add to cart fills in its count, product,
     * add-ons, price and outlet.
     */
    private OrderProduct orderProduct = new OrderProduct();
    /**
     * One entry per chosen add-on. selectAddOns first removes any entry with the same category id,
     * so each category holds at most one entry.
     */
    public ArrayList<OrderProductAddon> orderProductAddons = new ArrayList<>();
    /**
     * The category whose add-ons fill the three slots. It is set only by showAddonsView and read
     * by selectAddOns and unSelectAddon whenever a slot's tag is an AddOns.
     */
    private AddOnsCategories currentSelectedAddOnsCategories;

    /**
     * Price of the chosen size only, set in selectAddOns. It is 0 until a size is picked, and it
     * keeps the last size price after a size is unselected. The sizeId check in onAddToCartClick
     * blocks adding in that state.
     */
    private int totalPrice = 0;
    private List<ImageView> imageViews = new ArrayList<>();
    private int favCount=0;

    private Context mCtx;
    private SharedPreferences spOr;
    private SharedPreferences.Editor editor;
    /**
     * The outlet the order goes to. It comes from the intent's outlet, or else the customer's
     * preferred outlet at add time, and stays 0 while neither gives one.
     */
    private int prefOutletId;
    private int prefRegisterFreeCoffeeId;
    private String outletLng, outletLat;

    private boolean sugarCategoryExists = false;
    /**
     * Set to 1 by onClick while the sugar tab is open and to 0 for every other tab. selectAddOns
     * reads it to decide whether to copy the sugar counter into the add-on's quantity.
     */
    private int selectedSugarCategory = 0;
    private int selectedSugarAddons = 0;
    private boolean milkCategoryExists = false;
    private int selectedMilkCategory = 0;
    private int selectedMilkAddons = 0;

    // Subscription
    private Subscription mSubscription;
    /**
     * -1 until the first job starts. It is overwritten by loadProductDetailsData and addToCart,
     * never cleared.
     */
    private int mTask = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must come before initViews, because the views are looked up from this
        // layout.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_order_product);

        // Get intent data
        brand = getIntent().getParcelableExtra(EXTRA_BRAND);
        outlet = getIntent().getParcelableExtra(EXTRA_OUTLET);

        // Dereferences brand, so the EXTRA_BRAND extra must be present. When no country matches,
        // currency is an empty string and prices show with no unit.
        Country country = CountriesDataSource.getInstance().getCountry(brand.getCountryId());
        currency = (country != null) ? country.getCurrency() : "";

        // Views are bound before setBasicData writes into them. The cached product text is then
        // shown while the fresh copy loads.
        initViews();
        setBasicData();

        mCtx = this;
        spOr = getApplicationContext().getSharedPreferences(Global.MY_ADD_PREFERENCES, Context.MODE_PRIVATE);
        editor = spOr.edit();
        // When an outlet was passed, its id becomes the target outlet and its coordinates are
        // saved to shared preferences. apply() writes asynchronously. With no outlet, prefOutletId
        // stays 0 and the customer's preferred outlet is used at add time.
        if(outlet!=null)
        {
            prefOutletId = outlet.getId();
            editor.putString(Global.MyADD_LAT_PREF,outlet.getLat());
            editor.putString(Global.MyADD_LNG_PREF, outlet.getLon());
            editor.apply();
        }
        prefRegisterFreeCoffeeId = spOr.getInt(Global.MyADD_FREE_REGISTER_PREF, 0);
        Log.i("prefRegisterId : ", "" + prefRegisterFreeCoffeeId);

        // Runs last, so every view and field the success and error handlers touch is already set.
        loadProductDetailsData();
    }

    void initViews() {
        mOrderBackgroundLayout = findViewById(R.id.order_background_layout);

        // A color of -1 means none is stored, and the layout's own background is kept.
        int color = PrefManager.getInstance().getCurrentColor();
        if (color != -1) {
            mOrderBackgroundLayout.setBackgroundColor(color);
            Utils.setStatusBarColor(color, getWindow());
        }

        mMainContentLayout = findViewById(R.id.main_content);

        mLayoutProgress = (FrameLayout) findViewById(R.id.layoutProgressBar);

        addToCartTextView = (TextView) findViewById(R.id.add_to_cart_text_view);
        brandLogoImageView = (ImageView) findViewById(R.id.brand_image_view);

        // Each slot button, the add-to-cart text and the sugar plus and minus buttons get one
        // listener object bound to this activity. The tab buttons are wired later, in
        // initAddonsCategoriesBar, once the categories are known.
        addToCartTextView.setOnClickListener(OrderProductActivity$$Lambda$1.create(this));


        addonsTabsView = findViewById(R.id.addonsTabsView);

        productNameTextView = (TextView) findViewById(R.id.textView_product_name);
        productDetailsTextView = (TextView) findViewById(R.id.textView_product_details);
        productPriceTextView = (TextView) findViewById(R.id.textView_product_price);
        productPriceImageView = (ImageView) findViewById(R.id.imageView_product_image);
        addonsCategoryTextView = (TextView) findViewById(R.id.textView_addones_category);

        addonsCategoriesView = findViewById(R.id.view_addons);
        addonsCategoriesSelectedView = findViewById(R.id.view_addons_s);

        sizeAddonsImageView = (ImageButton) findViewById(R.id.imageView_size);
        sugarAddonsImageView = (ImageButton) findViewById(R.id.imageView_suger);
        milkAddonsImageView = (ImageButton) findViewById(R.id.imageView_milk);
        flavorAddonsImageView = (ImageButton) findViewById(R.id.imageView_flavor);
        extraAddonsImageView = (ImageButton) findViewById(R.id.imageView_extra_shot);
        coffeeSugarAddonsImageView = (ImageButton) findViewById(R.id.imageView_coffee_sugar);

        sizeAddonsSelectedImageView = (ImageButton) findViewById(R.id.imageView_size_s);
        sugarAddonsSelectedImageView = (ImageButton) findViewById(R.id.imageView_suger_s);
        milkAddonsSelectedImageView = (ImageButton) findViewById(R.id.imageView_milk_s);
        flavorAddonsSelectedImageView = (ImageButton) findViewById(R.id.imageView_flavor_s);
        extraAddonsSelectedImageView = (ImageButton) findViewById(R.id.imageView_extra_shot_s);
        coffeeSugarAddonsSelectedImageView = (ImageButton) findViewById(R.id.imageView_coffee_sugar_s);

        addone1View = findViewById(R.id.view_addone1);
        addone2View = findViewById(R.id.view_addone2);
        addone3View = findViewById(R.id.view_addone3);

        addonName1TextView = (TextView) findViewById(R.id.textView_addone1_name);
        addonName2TextView = (TextView) findViewById(R.id.textView_addone2_name);
        addonName3TextView = (TextView) findViewById(R.id.textView_addone3_name);

        addonPrice1TextView = (TextView) findViewById(R.id.textView_addone1_price);
        addonPrice2TextView = (TextView) findViewById(R.id.textView_addone2_price);
        addonPrice3TextView = (TextView) findViewById(R.id.textView_addone3_price);

        addon1ImageButton = (ImageButton) findViewById(R.id.button_addone1);
        addon2ImageButton = (ImageButton) findViewById(R.id.button_addone2);
        addon3ImageButton = (ImageButton) findViewById(R.id.button_addone3);

        addon1ImageButton.setOnClickListener(OrderProductActivity$$Lambda$2.create(this));

        addon2ImageButton.setOnClickListener(OrderProductActivity$$Lambda$3.create(this));

        addon3ImageButton.setOnClickListener(OrderProductActivity$$Lambda$4.create(this));

        /////// calculation sugar
        sugarNumberView = findViewById(R.id.layout_item_quantity);
        plusImageButton = (ImageButton) findViewById(R.id.plusImageButton);
        minsImageButton = (ImageButton) findViewById(R.id.minsImageButton);
        numberTextView = (TextView) findViewById(R.id.numberTextView);

        plusImageButton.setOnClickListener(OrderProductActivity$$Lambda$5.create(this));
        minsImageButton.setOnClickListener(OrderProductActivity$$Lambda$6.create(this));
    }

    void onAddToCartTextClick(View v) {
        onAddToCartClick();
    }

    /**
     * Toggles slot 1 using the view's own selected state. When it is off, the slot's Size or
     * AddOns is chosen. selectAddOns deselects all three slots, so the selected look is set again
     * afterwards. When it is on, the choice is dropped. Slots 2 and 3 have identical handlers for
     * their own buttons.
     */
    void onAddon1Click(View view) {
        boolean selected = view.isSelected();
        if (!selected) {
            if (selectedSugarCategory == 1) {
                selectedSugarAddons = 1;
            }
            if (selectedMilkCategory == 1) {
                selectedMilkAddons = 1;
            }
            // Must run before setSelected(true): selectAddOns clears the selected state of every
            // slot, and would undo it if run after.
            selectAddOns(addon1ImageButton);
            addon1ImageButton.setSelected(true);
            addonName1TextView.setTextColor(ContextCompat.getColor(OrderProductActivity.this, R.color.textWhite));
        } else {
            if (selectedSugarCategory == 1) {
                selectedSugarAddons = 0;
            }
            if (selectedMilkCategory == 1) {
                selectedMilkAddons = 0;
            }
            unSelectAddon(addon1ImageButton);
            addon1ImageButton.setSelected(false);
            addonName1TextView.setTextColor(ContextCompat.getColor(OrderProductActivity.this, R.color.colorPrimary));
        }
    }

    void onAddon2Click(View view) {
        boolean selected = view.isSelected();
        if (!selected) {
            if (selectedSugarCategory == 1) {
                selectedSugarAddons = 1;
            }
            if (selectedMilkCategory == 1) {
                selectedMilkAddons = 1;
            }
            selectAddOns(addon2ImageButton);
            addon2ImageButton.setSelected(true);
            addonName2TextView.setTextColor(ContextCompat.getColor(OrderProductActivity.this, R.color.textWhite));
        } else {
            if (selectedSugarCategory == 1) {
                selectedSugarAddons = 0;
            }
            if (selectedMilkCategory == 1) {
                selectedMilkAddons = 0;
            }
            unSelectAddon(addon2ImageButton);
            addon2ImageButton.setSelected(false);
            addonName2TextView.setTextColor(ContextCompat.getColor(OrderProductActivity.this, R.color.colorPrimary));
        }
    }

    void onAddon3Click(View view) {
        boolean selected = view.isSelected();
        if (!selected) {
            if (selectedSugarCategory == 1) {
                selectedSugarAddons = 1;
            }
            if (selectedMilkCategory == 1) {
                selectedMilkAddons = 1;
            }
            selectAddOns(addon3ImageButton);
            addon3ImageButton.setSelected(true);
            addonName3TextView.setTextColor(ContextCompat.getColor(OrderProductActivity.this, R.color.textWhite));
        } else {
            if (selectedSugarCategory == 1) {
                selectedSugarAddons = 0;
            }
            if (selectedMilkCategory == 1) {
                selectedMilkAddons = 0;
            }
            unSelectAddon(addon3ImageButton);
            addon3ImageButton.setSelected(false);
            addonName3TextView.setTextColor(ContextCompat.getColor(OrderProductActivity.this, R.color.colorPrimary));
        }
    }

    /**
     * Raises the sugar count, capped at 5. For example, 5 stays 5 and 2 becomes 3. The selected
     * slot is then chosen again so that its sugar entry is rebuilt with the new quantity. With no
     * slot selected, only the text changes.
     */
    void onPlusClick(View view) {
        int sugarNumber = Integer.parseInt(numberTextView.getText().toString());
        if (sugarNumber < 5) {
            sugarNumber++;
        }
        numberTextView.setText(String.valueOf(sugarNumber));
        // selectAddOns unselects every slot, so once the first selected slot is handled, the later
        // checks see false. At most one slot is ever selected per category anyway.
        if (addon1ImageButton.isSelected()) {
            selectAddOns(addon1ImageButton);
            addon1ImageButton.setSelected(true);
            addonName1TextView.setTextColor(ContextCompat.getColor(OrderProductActivity.this, R.color.textWhite));
        }
        if (addon2ImageButton.isSelected()) {
            selectAddOns(addon2ImageButton);
            addon2ImageButton.setSelected(true);
            addonName2TextView.setTextColor(ContextCompat.getColor(OrderProductActivity.this, R.color.textWhite));
        }
        if (addon3ImageButton.isSelected()) {
            selectAddOns(addon3ImageButton);
            addon3ImageButton.setSelected(true);
            addonName3TextView.setTextColor(ContextCompat.getColor(OrderProductActivity.this, R.color.textWhite));
        }
    }

    /**
     * Same as onPlusClick but counts down with a floor of 0, so 0 stays 0 and 3 becomes 2. The
     * selected add-on's quantity is then refreshed.
     */
    void onMinusClick(View view) {
        int sugarNumber = Integer.parseInt(numberTextView.getText().toString());
        if (sugarNumber > 0) {
            sugarNumber--;
        }
        numberTextView.setText(String.valueOf(sugarNumber));
        if (addon1ImageButton.isSelected()) {
            selectAddOns(addon1ImageButton);
            addon1ImageButton.setSelected(true);
            addonName1TextView.setTextColor(ContextCompat.getColor(OrderProductActivity.this, R.color.textWhite));
        }
        if (addon2ImageButton.isSelected()) {
            selectAddOns(addon2ImageButton);
            addon2ImageButton.setSelected(true);
            addonName2TextView.setTextColor(ContextCompat.getColor(OrderProductActivity.this, R.color.textWhite));
        }
        if (addon3ImageButton.isSelected()) {
            selectAddOns(addon3ImageButton);
            addon3ImageButton.setSelected(true);
            addonName3TextView.setTextColor(ContextCompat.getColor(OrderProductActivity.this, R.color.textWhite));
        }
    }

    /**
     * Checks the sugar choice and the size, works out the price and picks an outlet before calling
     * addToCart. Sugar must be both picked and counted: a sugar add-on with count 0, or a count
     * above 0 with no sugar add-on, stops with a toast. retry() and onCartCleared also come here,
     * so every attempt checks again and rebuilds the order from the current state.
     */
    private void onAddToCartClick() {
        int orderTotalCount;
        int sugarCount;
        boolean sugarInOrder;
        sugarCount = Integer.parseInt(numberTextView.getText().toString());
        sugarInOrder = isAddOnCategorySelected("sugar");

        if (sugarInOrder && sugarCount == 0) {
            Toast.makeText(this, "Please specify how many sugar", Toast.LENGTH_SHORT).show();
        } else if ((sugarCount > 0 && !sugarInOrder)) {
            Toast.makeText(this, "Please select sugar type", Toast.LENGTH_SHORT).show();
        } else {

            // Only a size id above 0 passes. The initial value, and the -1 set by unSelectAddon,
            // both fall through to the select-size toast.
            if(orderProduct.getSizeId()>0) {

                // The count is fixed at one per add, so each add puts in a single item.
                orderTotalCount = 1;
                Log.w("TAG", "orderTotalCount: " + orderTotalCount);
                orderProduct.setCount(orderTotalCount);
                orderProduct.setProductId(productDetails.getProduct().getId());
                orderProduct.setOrderProductAddons(orderProductAddons);

                // Size price plus the selected add-ons, computed fresh on every attempt
                int orderPrice = totalPrice;
                // For example, a size at 12 with add-ons at 2 and 3 gives 12 + 2 + 3 = 17. The
                // price field of each add-on is summed, not a getter.
                for (OrderProductAddon orderProductAddon : orderProductAddons) {
                    orderPrice += (orderProductAddon.price);
                }
                orderProduct.setPrice(orderPrice);

                // The intent's outlet wins. Otherwise the customer's preferred outlet is copied
                // into prefOutletId, so later attempts skip this lookup. With neither, the user is
                // told to pick one and nothing is sent.
                if (prefOutletId != 0) {

                    orderProduct.setOutletId(prefOutletId);
                    addToCart(orderProduct);
                } else {
                    Log.i("prefOutletId", " : " + Global.customer.getPrefered_outlet());
                    if (Global.customer.getPrefered_outlet() != 0) {
                        prefOutletId = Global.customer.getPrefered_outlet();
                        orderProduct.setOutletId(prefOutletId);
                        addToCart(orderProduct);
                    } else {
                        AlertBuilder.showToast(mCtx, "Select Outlet in Address menu", Toast.LENGTH_LONG);
                    }
                }
            }
            else{
                AlertBuilder.showToast(this, getString(R.string.select_size), Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Turns a slot tap into order state. The tag decides the kind: an AddOns replaces whatever the
     * current category had in orderProductAddons, and a Size sets the order's size and totalPrice.
     * All three slots are unselected first, and callers mark the chosen slot afterwards.
     */
    private void selectAddOns(ImageButton imageButton) {

        addon1ImageButton.setSelected(false);
        addonName1TextView.setTextColor(getResources().getColor(R.color.colorPrimary));

        addon2ImageButton.setSelected(false);
        addonName2TextView.setTextColor(getResources().getColor(R.color.colorPrimary));

        addon3ImageButton.setSelected(false);
        addonName3TextView.setTextColor(getResources().getColor(R.color.colorPrimary));


        if (imageButton.getTag() instanceof AddOns) {

            // Keeps one add-on per category: picking a second milk option, for example, removes
            // the first before the new one is added.
            removeAllAddonsForCategory(currentSelectedAddOnsCategories);

            AddOns addOns = (AddOns) imageButton.getTag();
            OrderProductAddon orderProductAddon = new OrderProductAddon();
            // The add-on's price arrives as a string and is trimmed and parsed as an int. A value
            // with decimals or other text would throw NumberFormatException here.
            orderProductAddon.setPrice(Integer.parseInt(addOns.getPrice().trim()));
            orderProductAddon.setAddOnsCategoryId(currentSelectedAddOnsCategories.getId());
            orderProductAddon.setAddonsId(addOns.getId());
            orderProductAddon.setName(addOns.getName());
            orderProductAddon.setCategory_name(currentSelectedAddOnsCategories.getName());
            orderProductAddon.price = Integer.parseInt(addOns.getPrice().trim());
            // Only the sugar tab sets a quantity, copied from the counter. Other categories leave
            // the quantity at its default.
            if (selectedSugarCategory == 1) {
                orderProductAddon.setQuantity(Integer.parseInt(numberTextView.getText().toString()));
            }

            orderProductAddons.add(orderProductAddon);
        } else {
            // Any tag that is not an AddOns is cast to Size. A null tag, for example a slot not
            // yet filled, is skipped.
            Size size = (Size) imageButton.getTag();
            if (size != null) {
                orderProduct.setSizeId(size.getId());
                orderProduct.setSize(size);
                totalPrice = size.getPrice();
            }
        }
    }

    /**
     * Drops the current category's add-on, or clears the size by setting sizeId to -1 and size to
     * null. totalPrice is left unchanged, and the sizeId check in onAddToCartClick keeps that
     * stale value out of an order.
     */
    private void unSelectAddon(ImageButton imageButton) {

        if (imageButton.getTag() instanceof AddOns) {
            removeAllAddonsForCategory(currentSelectedAddOnsCategories);
        } else {
            Size size = (Size) imageButton.getTag();
            if (size != null) {
                orderProduct.setSizeId(-1);
                orderProduct.setSize(null);
            }
        }
    }


    /**
     * Records the task for retry, shows the progress overlay and cancels any running job before
     * starting a new one. The load runs on a new thread and its result is delivered on the main
     * thread, where views may be updated.
     */
    void loadProductDetailsData() {
        mTask = TASK_LOAD_PRODUCT_DETAILS;
        setLoadingIndicator(true);

        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }

        // Reads the id from the static productDetails, so it must be set before this runs,
        // including on a retry.
        mSubscription = ProductsDataSource.getInstance()
                .loadProduct(String.valueOf(productDetails.getProduct().getId()))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(OrderProductActivity$$Lambda$7.create(this), OrderProductActivity$$Lambda$8.create(this));
    }

    /**
     * Builds a new order with id -1 from the loaded product, with the product's base price, and
     * stores the details in the static field. It then builds the tabs and opens the sizes view.
     * Any earlier size choice is lost here, but orderProductAddons is not cleared. The content
     * layout is shown here because setLoadingIndicator(false) only hides the progress overlay.
     */
    void onProductLoaded(ProductDetails productDetails) {
        orderProduct = new OrderProduct();
        orderProduct.setId(-1L);
        OrderProductActivity.productDetails = productDetails;
        Product product = productDetails.getProduct();
        orderProduct.setProduct(product);
        orderProduct.setName(product.getName());
        orderProduct.setImage(product.getImage());
        orderProduct.setPrice(product.getPrice());
        initAddonsCategoriesBar();
        // Sizes come first, so the opening panel is the size list, with nothing selected since the
        // new order has no size.
        showSizesView(OrderProductActivity.productDetails.getSizes());
        if (brand != null) {
            Log.d(TAG, "Brand Logo " + brand.getLogo());
            Picasso.with(OrderProductActivity.this).load("http://shop-media.example/" + brand.getLogo()).into(brandLogoImageView);
        }

        mMainContentLayout.setVisibility(View.VISIBLE);
        setLoadingIndicator(false);
    }

    /**
     * Hides the progress overlay but leaves the content hidden, then hands
     * TASK_LOAD_PRODUCT_DETAILS to the base error flow. A retry with that id reloads the product.
     */
    void onProductLoadError(Throwable throwable) {
        Log.e(TAG, "Error loading Product Details", throwable);
        setLoadingIndicator(false);
        startResolveError(TASK_LOAD_PRODUCT_DETAILS, -1);
    }

    /**
     * Cancels the previous job, since mSubscription holds just one, and sends the order to
     * OrdersManager on the computation scheduler. The result comes back on the main thread. The
     * outlet goes both inside the order and as a separate argument.
     */
    private void addToCart(@NonNull OrderProduct orderProduct) {
        mTask = TASK_ADD_ORDER;

        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }

        mSubscription = OrdersManager.getInstance(this)
                .addToCart(orderProduct, prefOutletId)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(OrderProductActivity$$Lambda$9.create(this), OrderProductActivity$$Lambda$10.create(this));
    }

    /**
     * The toast uses the application context because the activity is closed on the very next line.
     */
    void onAddedToCart(Cart cart) {
        setLoadingIndicator(false);
        AlertBuilder.showToast(getApplicationContext(), getString(R.string.add_to_cart_success_msg), Toast.LENGTH_SHORT);
        finish();
    }

    /**
     * An IllegalArgumentException is taken to mean the cart belongs to a different outlet, and the
     * user is offered to clear it. Any other error goes to the shared error flow as an add-order
     * task.
     */
    void onAddToCartError(Throwable throwable) {
        Log.e(TAG, "Error adding to cart", throwable);
        if (throwable instanceof IllegalArgumentException) {
            showDifferentOutletError();
        } else {
            startResolveError(TASK_ADD_ORDER, -1);
        }
    }

    /**
     * Repeats the last recorded job. For an add, the whole click path runs again, so checks, price
     * and outlet are worked out afresh. The two favourites ids and -1 do nothing.
     */
    @Override
    public void retry() {
        switch (mTask) {
            case TASK_ADD_FAVORITE:
                break;
            case TASK_ADD_ORDER:
                onAddToCartClick();
                break;
            case TASK_LOAD_FAVOURITES:
                break;
            case TASK_LOAD_PRODUCT_DETAILS:
                loadProductDetailsData();
                break;
        }
    }

    /**
     * Fills the header from the static productDetails before the fresh load. The price is joined
     * to the currency with no space, for example 15 and an empty currency show as "15".
     */
    void setBasicData() {
        Product product = productDetails.getProduct();

        productNameTextView.setText(product.getName());
        productDetailsTextView.setText(product.getBrief());
        productPriceTextView.setText(product.getPrice() + currency);
    }

    /**
     * Shows a tab for each non-empty category whose name matches one of five known names, ignoring
     * case. The tab's tag holds the category, which onClick reads back. Categories with other
     * names, or with no add-ons, get no tab. If two categories share a name, the later one's tag
     * wins.
     */
    void initAddonsCategoriesBar() {
        List<AddOnsCategories> addOnsCategories = productDetails.getAddOnsCategories();
        imageViews.add(sizeAddonsImageView);
        // The size tab is always listed first, then the matched tabs in the order their categories
        // arrive.
        for (AddOnsCategories addOnsCategory : addOnsCategories) {
            List<AddOns> addOns = addOnsCategory.getAddOns();
            if (!addOns.isEmpty()) {

                if (addOnsCategory.getName().equalsIgnoreCase("sugar")) {
                    sugarAddonsImageView.setTag(addOnsCategory);
                    sugarAddonsImageView.setVisibility(View.VISIBLE);
                    imageViews.add(sugarAddonsImageView);
                    sugarCategoryExists = true;
                }

                if (addOnsCategory.getName().equalsIgnoreCase("milk")) {
                    milkAddonsImageView.setTag(addOnsCategory);
                    milkAddonsImageView.setVisibility(View.VISIBLE);
                    imageViews.add(milkAddonsImageView);
                    milkCategoryExists = true;
                }

                if (addOnsCategory.getName().equalsIgnoreCase("flavor")) {
                    flavorAddonsImageView.setTag(addOnsCategory);
                    flavorAddonsImageView.setVisibility(View.VISIBLE);
                    imageViews.add(flavorAddonsImageView);
                }

                if (addOnsCategory.getName().equalsIgnoreCase("extra shot")) {
                    extraAddonsImageView.setTag(addOnsCategory);
                    extraAddonsImageView.setVisibility(View.VISIBLE);
                    imageViews.add(extraAddonsImageView);
                }

                if (addOnsCategory.getName().equalsIgnoreCase("Coffee Taste")) {
                    coffeeSugarAddonsImageView.setTag(addOnsCategory);
                    coffeeSugarAddonsImageView.setVisibility(View.VISIBLE);
                    imageViews.add(coffeeSugarAddonsImageView);
                }
            }
        }

        // Every tab and every selected indicator is wired, visible or not. Hidden ones can't be
        // tapped, so an untagged category is never opened through them.
        sizeAddonsImageView.setOnClickListener(this);
        sugarAddonsImageView.setOnClickListener(this);
        milkAddonsImageView.setOnClickListener(this);
        flavorAddonsImageView.setOnClickListener(this);
        extraAddonsImageView.setOnClickListener(this);
        coffeeSugarAddonsImageView.setOnClickListener(this);

        sizeAddonsSelectedImageView.setOnClickListener(this);
        sugarAddonsSelectedImageView.setOnClickListener(this);
        milkAddonsSelectedImageView.setOnClickListener(this);
        flavorAddonsSelectedImageView.setOnClickListener(this);
        extraAddonsSelectedImageView.setOnClickListener(this);
        coffeeSugarAddonsSelectedImageView.setOnClickListener(this);
    }

    /**
     * Makes addOnsCategories the current category and fills the slots with at most its first three
     * add-ons, in list order. Any after the third are not shown. A slot is marked selected when
     * its add-on's id is already in the order, so switching tabs keeps choices visible.
     */
    void showAddonsView(AddOnsCategories addOnsCategories, int status) {
        // Prices are always shown, whatever the status
        int priceVisible = 1;
        currentSelectedAddOnsCategories = addOnsCategories;
        addonsCategoryTextView.setText(currentSelectedAddOnsCategories.getName());
        addonsTabsView.setVisibility(View.VISIBLE);

        // All slots are reset and hidden first, so a category with fewer add-ons than the previous
        // tab doesn't leave old entries showing.
        addon1ImageButton.setSelected(false);
        addonName1TextView.setTextColor(getResources().getColor(R.color.colorPrimary));

        addon2ImageButton.setSelected(false);
        addonName2TextView.setTextColor(getResources().getColor(R.color.colorPrimary));

        addon3ImageButton.setSelected(false);
        addonName3TextView.setTextColor(getResources().getColor(R.color.colorPrimary));

        addone1View.setVisibility(View.GONE);
        addone2View.setVisibility(View.GONE);
        addone3View.setVisibility(View.GONE);

        List<AddOns> addOns = addOnsCategories.getAddOns();
        for (int i = 0; i < addOns.size(); i++) {
            AddOns addOn = addOns.get(i);
            if (i == 0) {

                if (checkIfAddonInOrder(addOn)) {
                    addon1ImageButton.setSelected(true);
                    addonName1TextView.setTextColor(getResources().getColor(R.color.textWhite));
                } else {
                    addon1ImageButton.setSelected(false);
                    addonName1TextView.setTextColor(getResources().getColor(R.color.colorPrimary));
                }

                addone1View.setVisibility(View.VISIBLE);
                addonName1TextView.setText(addOn.getName());
                addonPrice1TextView.setText(addOn.getPrice().trim() + " " + currency);
                if (priceVisible == 1) {
                    addonPrice1TextView.setVisibility(View.VISIBLE);
                } else {
                    addonPrice1TextView.setVisibility(View.GONE);
                }
                // The tag must be set, since selectAddOns and unSelectAddon take the AddOns from
                // it when the slot is tapped.
                addon1ImageButton.setTag(addOn);
            } else if (i == 1) {

                if (checkIfAddonInOrder(addOn)) {
                    addon2ImageButton.setSelected(true);
                    addonName2TextView.setTextColor(getResources().getColor(R.color.textWhite));
                } else {
                    addon2ImageButton.setSelected(false);
                    addonName2TextView.setTextColor(getResources().getColor(R.color.colorPrimary));
                }

                addone2View.setVisibility(View.VISIBLE);
                addonName2TextView.setText(addOn.getName());
                addonPrice2TextView.setText(addOn.getPrice().trim() + " " + currency);
                if (priceVisible == 1) {
                    addonPrice2TextView.setVisibility(View.VISIBLE);
                } else {
                    addonPrice2TextView.setVisibility(View.GONE);
                }
                addon2ImageButton.setTag(addOn);
            } else if (i == 2) {

                if (checkIfAddonInOrder(addOn)) {
                    addon3ImageButton.setSelected(true);
                    addonName3TextView.setTextColor(getResources().getColor(R.color.textWhite));
                } else {
                    addon3ImageButton.setSelected(false);
                    addonName3TextView.setTextColor(getResources().getColor(R.color.colorPrimary));
                }

                addone3View.setVisibility(View.VISIBLE);
                addonName3TextView.setText(addOn.getName());
                addonPrice3TextView.setText(addOn.getPrice().trim() + " " + currency);
                if (priceVisible == 1) {
                    addonPrice3TextView.setVisibility(View.VISIBLE);
                } else {
                    addonPrice3TextView.setVisibility(View.GONE);
                }
                addon3ImageButton.setTag(addOn);
            }

        }
    }

    /**
     * Fills the slots with the first three sizes and sets the title to "Sizes". A slot is selected
     * when its size id matches the order's sizeId. Each slot's tag becomes the Size, which makes
     * later taps act on the size rather than on an add-on. currentSelectedAddOnsCategories is left
     * unchanged.
     */
    void showSizesView(List<Size> sizes) {
        addonsCategoryTextView.setText("Sizes");
        addonsTabsView.setVisibility(View.VISIBLE);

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
            Size size = sizes.get(i);
            if (i == 0) {
                if (orderProduct.getSizeId() == size.getId()) {
                    addon1ImageButton.setSelected(true);
                    addonName1TextView.setTextColor(getResources().getColor(R.color.textWhite));
                } else {
                    addon1ImageButton.setSelected(false);
                    addonName1TextView.setTextColor(getResources().getColor(R.color.colorPrimary));
                }
                addone1View.setVisibility(View.VISIBLE);
                addonName1TextView.setText(size.getName());
                addonPrice1TextView.setVisibility(View.VISIBLE);
                addonPrice1TextView.setText(size.getPrice() + " " + currency);
                addon1ImageButton.setTag(size);
            } else {
                if (i == 1) {
                    if (orderProduct.getSizeId() == size.getId()) {
                        addon2ImageButton.setSelected(true);
                        addonName2TextView.setTextColor(getResources().getColor(R.color.textWhite));
                    } else {
                        addon2ImageButton.setSelected(false);
                        addonName2TextView.setTextColor(getResources().getColor(R.color.colorPrimary));
                    }
                    addone2View.setVisibility(View.VISIBLE);

                    addonName2TextView.setText(size.getName());
                    addonPrice2TextView.setVisibility(View.VISIBLE);
                    addonPrice2TextView.setText(size.getPrice() + " " + currency);
                    addon2ImageButton.setTag(size);
                } else {
                    if (i == 2) {
                        if (orderProduct.getSizeId() == size.getId()) {
                            addon3ImageButton.setSelected(true);
                            addonName3TextView.setTextColor(getResources().getColor(R.color.textWhite));
                        } else {
                            addon3ImageButton.setSelected(false);
                            addonName3TextView.setTextColor(getResources().getColor(R.color.colorPrimary));
                        }
                        addone3View.setVisibility(View.VISIBLE);

                        addonName3TextView.setText(size.getName());
                        addonName3TextView.setVisibility(View.VISIBLE);
                        addonPrice3TextView.setText(size.getPrice() + " " + currency);
                        addon3ImageButton.setTag(size);
                    }
                }
            }
        }
    }

    /**
     * Handles all twelve tab and indicator buttons. The sugar counter is hidden first, and only
     * the sugar case shows it again. Each case sets the sugar and milk flags, fills the slots,
     * then shows the selected indicator for the tapped tab and for every visible tab before it in
     * the order size, sugar, milk, flavor, extra shot, coffee taste, and hides the ones after it.
     */
    @Override
    public void onClick(View view) {
        sugarNumberView.setVisibility(View.GONE);
        switch (view.getId()) {
            case R.id.imageView_size:
            case R.id.imageView_size_s:
                // Both flags are reset on the size tab, so slot taps there never set a sugar
                // quantity.
                selectedSugarCategory = 0;
                selectedMilkCategory = 0;
                showSizesView(productDetails.getSizes());
                if (sizeAddonsImageView.getVisibility() == View.VISIBLE) {
                    sizeAddonsSelectedImageView.setVisibility(View.VISIBLE);
                }
                sugarAddonsSelectedImageView.setVisibility(View.GONE);
                milkAddonsSelectedImageView.setVisibility(View.GONE);
                flavorAddonsSelectedImageView.setVisibility(View.GONE);
                extraAddonsSelectedImageView.setVisibility(View.GONE);
                coffeeSugarAddonsSelectedImageView.setVisibility(View.GONE);
                break;
            case R.id.imageView_suger:
            case R.id.imageView_suger_s:
                selectedSugarCategory = 1;
                selectedMilkCategory = 0;
                sugarNumberView.setVisibility(View.VISIBLE);
                // The tag was set in initAddonsCategoriesBar. This tab is visible, and so
                // tappable, only when that tag exists.
                showAddonsView((AddOnsCategories) sugarAddonsImageView.getTag(), 0);

                if (sizeAddonsImageView.getVisibility() == View.VISIBLE) {
                    sizeAddonsSelectedImageView.setVisibility(View.VISIBLE);
                }

                if (sugarAddonsImageView.getVisibility() == View.VISIBLE) {
                    sugarAddonsSelectedImageView.setVisibility(View.VISIBLE);
                }

                milkAddonsSelectedImageView.setVisibility(View.GONE);
                flavorAddonsSelectedImageView.setVisibility(View.GONE);
                extraAddonsSelectedImageView.setVisibility(View.GONE);
                coffeeSugarAddonsSelectedImageView.setVisibility(View.GONE);
                break;
            case R.id.imageView_milk:
            case R.id.imageView_milk_s:
                selectedSugarCategory = 0;
                selectedMilkCategory = 1;
                showAddonsView((AddOnsCategories) milkAddonsImageView.getTag(), 0);

                if (sizeAddonsImageView.getVisibility() == View.VISIBLE) {
                    sizeAddonsSelectedImageView.setVisibility(View.VISIBLE);
                }
                if (sugarAddonsImageView.getVisibility() == View.VISIBLE) {
                    sugarAddonsSelectedImageView.setVisibility(View.VISIBLE);
                }
                if (milkAddonsImageView.getVisibility() == View.VISIBLE) {
                    milkAddonsSelectedImageView.setVisibility(View.VISIBLE);
                }

                flavorAddonsSelectedImageView.setVisibility(View.GONE);
                extraAddonsSelectedImageView.setVisibility(View.GONE);
                coffeeSugarAddonsSelectedImageView.setVisibility(View.GONE);
                break;
            case R.id.imageView_flavor:
            case R.id.imageView_flavor_s:
                selectedSugarCategory = 0;
                selectedMilkCategory = 0;
                showAddonsView((AddOnsCategories) flavorAddonsImageView.getTag(), 1);

                if (sizeAddonsImageView.getVisibility() == View.VISIBLE) {
                    sizeAddonsSelectedImageView.setVisibility(View.VISIBLE);
                }
                if (sugarAddonsImageView.getVisibility() == View.VISIBLE) {
                    sugarAddonsSelectedImageView.setVisibility(View.VISIBLE);
                }
                if (milkAddonsImageView.getVisibility() == View.VISIBLE) {
                    milkAddonsSelectedImageView.setVisibility(View.VISIBLE);
                }
                if (flavorAddonsImageView.getVisibility() == View.VISIBLE) {
                    flavorAddonsSelectedImageView.setVisibility(View.VISIBLE);
                }

                extraAddonsSelectedImageView.setVisibility(View.GONE);
                coffeeSugarAddonsSelectedImageView.setVisibility(View.GONE);
                break;
            case R.id.imageView_extra_shot:
            case R.id.imageView_extra_shot_s:
                selectedSugarCategory = 0;
                selectedMilkCategory = 0;
                showAddonsView((AddOnsCategories) extraAddonsImageView.getTag(), 1);

                if (sizeAddonsImageView.getVisibility() == View.VISIBLE) {
                    sizeAddonsSelectedImageView.setVisibility(View.VISIBLE);
                }
                if (sugarAddonsImageView.getVisibility() == View.VISIBLE) {
                    sugarAddonsSelectedImageView.setVisibility(View.VISIBLE);
                }
                if (milkAddonsImageView.getVisibility() == View.VISIBLE) {
                    milkAddonsSelectedImageView.setVisibility(View.VISIBLE);
                }
                if (flavorAddonsImageView.getVisibility() == View.VISIBLE) {
                    flavorAddonsSelectedImageView.setVisibility(View.VISIBLE);
                }
                if (extraAddonsImageView.getVisibility() == View.VISIBLE) {
                    extraAddonsSelectedImageView.setVisibility(View.VISIBLE);
                }

                coffeeSugarAddonsSelectedImageView.setVisibility(View.GONE);
                break;

            case R.id.imageView_coffee_sugar:
            case R.id.imageView_coffee_sugar_s:
                selectedSugarCategory = 0;
                selectedMilkCategory = 0;
                showAddonsView((AddOnsCategories) coffeeSugarAddonsImageView.getTag(), 1);

                if (sizeAddonsImageView.getVisibility() == View.VISIBLE) {
                    sizeAddonsSelectedImageView.setVisibility(View.VISIBLE);
                }
                if (sugarAddonsImageView.getVisibility() == View.VISIBLE) {
                    sugarAddonsSelectedImageView.setVisibility(View.VISIBLE);
                }
                if (milkAddonsImageView.getVisibility() == View.VISIBLE) {
                    milkAddonsSelectedImageView.setVisibility(View.VISIBLE);
                }
                if (flavorAddonsImageView.getVisibility() == View.VISIBLE) {
                    flavorAddonsSelectedImageView.setVisibility(View.VISIBLE);
                }
                if (extraAddonsImageView.getVisibility() == View.VISIBLE) {
                    extraAddonsSelectedImageView.setVisibility(View.VISIBLE);
                }
                if (coffeeSugarAddonsImageView.getVisibility() == View.VISIBLE) {
                    coffeeSugarAddonsSelectedImageView.setVisibility(View.VISIBLE);
                }
                break;
        }
    }


    /**
     * Matches on the add-on id alone, ignoring category. It returns a boxed Boolean, which the
     * callers unbox in their if checks.
     */
    Boolean checkIfAddonInOrder(AddOns addon) {
        for (OrderProductAddon orderProductAddon : orderProductAddons) {
            if (orderProductAddon.getAddonsId() == addon.getId()) {
                return (true);
            }
        }
        return (false);
    }

    /**
     * Matches on category name, ignoring case. onAddToCartClick uses it to tell whether a sugar
     * add-on was picked, so it depends on the server's category name, not its id.
     */
    private boolean isAddOnCategorySelected(String categoryName) {
        Iterator<OrderProductAddon> iterator = orderProductAddons.iterator();
        while (iterator.hasNext()) {
            OrderProductAddon orderProductAddon = iterator.next();
            if (orderProductAddon.getCategory_name().equalsIgnoreCase(categoryName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes through the iterator, so the list can shrink during the loop without a
     * ConcurrentModificationException. Matches by category id and needs a non-null category.
     */
    void removeAllAddonsForCategory(AddOnsCategories addOnsCategories) {
        for (Iterator<OrderProductAddon> iterator = orderProductAddons.iterator(); iterator.hasNext(); ) {
            OrderProductAddon orderProductAddon = iterator.next();
            if (orderProductAddon.getAddOnsCategoryId() == addOnsCategories.getId()) {
                iterator.remove();
            }
        }
    }

    /**
     * Offers to clear the cart and add this order. Cancel only dismisses the dialog and leaves the
     * cart and the order state untouched.
     */
    private void showDifferentOutletError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.different_outlet_error_msg);
        builder.setPositiveButton(R.string.clear_and_add_confirm_button_text, OrderProductActivity$$Lambda$11.create(this));
        builder.setNegativeButton(R.string.cancel_button_text, OrderProductActivity$$Lambda$12.create());
        builder.show();
    }

    void onClearAndAddClick(DialogInterface dialogInterface, int i) {
        clearCartAndAdd();
    }

    static void onCancelClick(DialogInterface dialogInterface, int i) {
        // User cancelled the dialog
    }

    /**
     * The subscription is not kept in mSubscription, so onDestroy does not cancel it. On success
     * the whole add flow runs again from the current selections.
     */
    private void clearCartAndAdd() {
        OrdersManager.getInstance(this)
                .clearCart()
                .subscribe(OrderProductActivity$$Lambda$13.create(this), OrderProductActivity$$Lambda$14.create(this));
    }

    /**
     * Re-runs the full add-to-cart path instead of sending the earlier order again, so the checks
     * and the outlet lookup repeat.
     */
    void onCartCleared(Cart cart) {
        onAddToCartClick();
    }

    /**
     * Reports the failure under TASK_ADD_ORDER, so a retry runs onAddToCartClick instead of the
     * clear.
     */
    void onClearCartError(Throwable throwable) {
        Log.e(TAG, "Error clearing cart", throwable);
        startResolveError(TASK_ADD_ORDER, -1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the last load or add so its handlers don't touch views after the activity is gone.
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
    }

    /**
     * Showing progress also hides the content. Hiding progress does not show the content again, so
     * callers that need it visible, such as onProductLoaded, do that themselves.
     */
    private void setLoadingIndicator(boolean visible) {
        mLayoutProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            mMainContentLayout.setVisibility(View.GONE);
        }
    }
}
