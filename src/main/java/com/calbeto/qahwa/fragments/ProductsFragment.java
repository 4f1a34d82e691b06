/*
 * Shows one brand's menu at one outlet, with a tab per product category and a list of that
 * category's products. Each onStart fetches the categories from ProductsDataSource off the main
 * thread, rebuilds the tabs, and selecting a tab copies that category's products into the list the
 * adapter shows. Tapping a product asks OrdersManager whether it can go in the cart; if so it
 * opens OrderProductActivity, otherwise it offers to clear the cart first. setBrand and setOutlet
 * must be called before the view is created, and later recreations restore both from saved state.
 */
package com.calbeto.qahwa.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calbeto.qahwa.R;
import com.calbeto.qahwa.adapters.ProductsAdapter;
import com.calbeto.qahwa.data.OutletClosedException;
import com.calbeto.qahwa.data.ProductsDataSource;
import com.calbeto.qahwa.models.Brand;
import com.calbeto.qahwa.models.Category;
import com.calbeto.qahwa.models.Outlet;
import com.calbeto.qahwa.models.Product;
import com.calbeto.qahwa.models.ProductDetails;
import com.calbeto.qahwa.orders.OrdersManager;
import com.calbeto.qahwa.orders.cart.ui.OrderProductActivity;
import com.calbeto.qahwa.utils.ItemClickSupport;
import com.calbeto.qahwa.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ProductsFragment extends BaseFragment {
    private static final String TAG = ProductsFragment.class.getSimpleName();
    /**
     * Argument key whose string value onCreate copies into brandId; the key is absent when the
     * fragment has no arguments.
     */
    public static final String ARG_BRAND_ID = "ARG_BRAND_ID";

    private View mRetryLayout;
    private RecyclerView mRecyclerView;
    private ProductsAdapter mAdapter;
    private SwipeRefreshLayout swipeLayout;

    /**
     * Created once in onCreate, so the last loaded categories outlive view recreation and can
     * rebuild the tabs without another fetch.
     */
    private List<Category> mCategories;

    /**
     * Holds the only running load, which loadProducts replaces and onStop cancels.
     */
    private Subscription mSubscription;

    private Outlet outlet;
    private Brand brand;
    private String brandId;
    /**
     * The same list instance is handed to the adapter, so it is always cleared and refilled in
     * place and followed by notifyDataSetChanged.
     */
    private List<Product> mItems;
    /**
     * Remembers the tapped product while the clear-cart dialog is open, so it can be opened once
     * the cart is empty.
     */
    private Product mSelectedProduct;
    private int start = -1;
    private Boolean canLoadMore = true;
    private TabLayout tabLayout;
    /**
     * Gates loadProducts: it stays true until a load succeeds, so a failed or cancelled load is
     * retried on the next onStart, while a successful one is not repeated.
     */
    private boolean mFirstLoad = true;

    public ProductsFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            brandId = args.getString(ARG_BRAND_ID, null);
        }
        // the setters are not called again when the system makes the fragment anew
        if (savedInstanceState != null) {
            // These keys must match the ones written in onSaveInstanceState.
            brand = savedInstanceState.getParcelable("EXTRA_BRAND");
            outlet = savedInstanceState.getParcelable("EXTRA_OUTLET");
        }
        mCategories = new ArrayList<>();

        mFirstLoad = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_products_2, container, false);

        tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);

        int tabColor = ContextCompat.getColor(getContext(), R.color.colorPrimary);
        // brand must already be set; a null or invalid hex colour keeps the theme's primary
        // colour.
        if (brand.getPrimaryColor() != null && ValidationUtils.isValidHexaColor(brand.getPrimaryColor())){
            tabColor = Color.parseColor(brand.getPrimaryColor());
        }
        tabLayout.setSelectedTabIndicatorColor(tabColor);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tag is the Category attached in initCategoriesTabs; a tab with no tag leaves
                // the list unchanged.
                Category category = (Category) tab.getTag();
                if (category != null) {
                    mItems.clear();
                    mItems.addAll(category.getProducts());
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_view);
        // Setting mFirstLoad back to true is what lets loadProducts fetch again, since it does
        // nothing while the flag is false.
        swipeLayout.setOnRefreshListener(() -> {
            start = -1;
            mFirstLoad = true;
            loadProducts();
        });

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        mRecyclerView.setHasFixedSize(true);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL,false));

        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // The list and adapter must exist before initCategoriesTabs, because adding the first tab
        // to an empty TabLayout selects it and fires onTabSelected, which uses both.
        mItems = new ArrayList<>();
        mAdapter = new ProductsAdapter(mItems, brand, getContext());
        mRecyclerView.setAdapter(mAdapter);
        // categories already loaded (view made anew, e.g. back from the back stack) fill the list via the listener
        initCategoriesTabs();

        // The position indexes mItems, the same list the adapter shows.
        ItemClickSupport.addTo(mRecyclerView).setOnItemClickListener((recyclerView, position, v) -> onProductSelected(mItems.get(position)));

        return view;
    }

    private void onProductSelected(Product product) {
        // outlet must be non-null here.
        int outletId = outlet.getId();
        // When OrdersManager refuses this outlet id, the product is kept and the user is asked
        // whether to clear the cart.
        if (OrdersManager.getInstance(getContext()).canAddToCart(outletId)) {
            startProductDetails(product);
        } else {
            mSelectedProduct = product;
            showDifferentOutletError();
        }
    }

    private void startProductDetails(Product product) {
        if (product != null) {
            // The product reaches the activity through a static field; only brand and outlet
            // travel in the intent extras.
            OrderProductActivity.productDetails = new ProductDetails();
            OrderProductActivity.productDetails.setProduct(product);
            Intent intent = new Intent(getActivity(), OrderProductActivity.class);
            intent.putExtra(OrderProductActivity.EXTRA_BRAND, brand);
            intent.putExtra(OrderProductActivity.EXTRA_OUTLET, outlet);
            getActivity().startActivity(intent);
        }
    }

    private void showDifferentOutletError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.different_outlet_error_msg);
        // The negative button clears the cart and then opens the product, while the positive
        // button only closes the dialog.
        builder.setNegativeButton(R.string.clear_confirm_button_text, (d,s) -> clearCart());
        builder.setPositiveButton(R.string.cancel_button_text, (d,s) -> {
            // do nothing
        });
        builder.show();
    }

    private void clearCart() {
        // The subscription is not kept, so onStop does not cancel it; on success the remembered
        // product opens, and errors are only logged.
        OrdersManager.getInstance(getContext()).clearCart()
                .subscribe((cart) -> startProductDetails(mSelectedProduct),
                        (e) -> Log.e(TAG, "Error clearing cart", e));
    }

    @Override
    public void onStart() {
        super.onStart();
        loadProducts();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling a load before it finishes leaves mFirstLoad true, so the next onStart fetches
        // again.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("EXTRA_BRAND", brand);
        outState.putParcelable("EXTRA_OUTLET", outlet);
    }

    /**
     * Brand and outlet are not put in the arguments, so these setters must run before the fragment
     * is first shown; after a recreation they come from saved state.
     */
    public void setBrand(Brand brand) {
        this.brand = brand;
    }

    public void setOutlet(Outlet outlet) {
        this.outlet = outlet;
    }

    private void initCategoriesTabs(){
        // Clearing first keeps repeated loads from stacking duplicate tabs.
        tabLayout.removeAllTabs();
        for (Category category : mCategories) {
            TabLayout.Tab tab = tabLayout.newTab();
            tab.setText(category.getName());
            tab.setTag(category);
            tabLayout.addTab(tab);
        }
    }

    void loadProducts() {
        if (mFirstLoad) {
            // Posted to the view's queue so the spinner can be shown even before the layout has
            // been measured.
            swipeLayout.post(() -> swipeLayout.setRefreshing(true));
            // Cancels any earlier load so that only the newest result updates the tabs.
            if (mSubscription != null && !mSubscription.isUnsubscribed()) {
                mSubscription.unsubscribe();
            }
            mSubscription = ProductsDataSource.getInstance()
                    .loadProducts(brand.getId(), String.valueOf(outlet.getId()))
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            (categories) -> {
                                mFirstLoad = false;
                                swipeLayout.setRefreshing(false);
                                mCategories.clear();
                                mCategories.addAll(categories);
                                // Rebuilding the tabs selects the first one through the listener,
                                // which refills the product list; for example, two categories give
                                // two tabs and the first category's products.
                                initCategoriesTabs();
                            },
                            e -> {
                                Log.e(TAG, "Error loading products", e);

                                String title = "Error Loading Products";
                                String details = e.getMessage();
                                // A closed outlet empties both the product list and the tabs,
                                // while other errors keep what was shown before.
                                if (e instanceof OutletClosedException) {
                                    title = "Closed Outlet";
                                    details = "Can't load the menu right now";
                                    mItems.clear();
                                    mAdapter.notifyDataSetChanged();
                                    mCategories.clear();
                                    initCategoriesTabs();
                                }
                                swipeLayout.setRefreshing(false);
                                // The error screen's retry comes back through onResolveErrorRetry.
                                startResolveError(0,
                                        -1,
                                        title,
                                        details,
                                        true, false);
                            });
        }
    }

    @Override
    public void onResolveErrorRetry() {
        super.onResolveErrorRetry();
        loadProducts();
    }

    private void onRetryClick() {
        loadProducts();
    }

    private void showRetryLayout() {
        mRetryLayout.setVisibility(View.VISIBLE);
    }

    private void hideRetryLayout() {
        mRetryLayout.setVisibility(View.GONE);
    }

}
