package com.calbeto.qahwa.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.calbeto.qahwa.R;
import com.calbeto.qahwa.adapters.NotificationsAdapter;
import com.calbeto.qahwa.api.ApiHelper;
import com.calbeto.qahwa.api.QahwaService;
import com.calbeto.qahwa.fragments.CarSettingsFragment;
import com.calbeto.qahwa.fragments.EditProfileFragment;
import com.calbeto.qahwa.fragments.FreeCoffeeFragment;
import com.calbeto.qahwa.fragments.LeaveFeedbackFragment;
import com.calbeto.qahwa.fragments.OutletsFragment;
import com.calbeto.qahwa.fragments.PaymentsFragment;
import com.calbeto.qahwa.fragments.ProductsFragment;
import com.calbeto.qahwa.fragments.RedeemFragment;
import com.calbeto.qahwa.models.Notification;
import com.calbeto.qahwa.models.Outlet;
import com.calbeto.qahwa.orders.favorite.ui.FavouritesFragment;
import com.calbeto.qahwa.orders.history.ui.OrdersFragment;
import com.calbeto.qahwa.utils.Global;
import com.calbeto.qahwa.utils.PrefManager;
import com.calbeto.qahwa.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.GsonConverterFactory;
import retrofit.Response;
import retrofit.Retrofit;

/**
 * The screen after sign-in: a toolbar with the cart badge and one container for the pages,
 * chosen from the overflow menu. "pageRedirectFromOrderProduct" = 1 opens the orders page.
 */
public class MainActivity extends AppCompatActivity {
    private static final String TAG = MainActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Global.RegMode = false;
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (savedInstanceState == null) {
            boolean toOrders = getIntent().getIntExtra("pageRedirectFromOrderProduct", 0) == 1;
            showPage(toOrders ? new OrdersFragment() : newOutletsFragment());
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // the outlets page that the fragment manager restores gets its listener back
        if (fragment instanceof OutletsFragment) {
            ((OutletsFragment) fragment).setOnOutletSelectedListener(this::showProducts);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        supportInvalidateOptionsMenu(); // reload the cart badge
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Fragment page;
        switch (item.getItemId()) {
            case R.id.menu_outlets: page = newOutletsFragment(); break;
            case R.id.menu_orders: page = new OrdersFragment(); break;
            case R.id.menu_favourites: page = new FavouritesFragment(); break;
            case R.id.menu_free_coffee: page = new FreeCoffeeFragment(); break;
            case R.id.menu_notifications: page = new NotificationsFragment(); break;
            case R.id.menu_profile: page = new EditProfileFragment(); break;
            case R.id.menu_car: page = new CarSettingsFragment(); break;
            case R.id.menu_payment: page = new PaymentsFragment(); break;
            case R.id.menu_redeem: page = new RedeemFragment(); break;
            case R.id.menu_feedback: page = new LeaveFeedbackFragment(); break;
            default: return super.onOptionsItemSelected(item);
        }
        showPage(page);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // a page (the profile form) asked through this activity
        getSupportFragmentManager().findFragmentById(R.id.container)
                .onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void showPage(Fragment page) {
        FragmentManager fm = getSupportFragmentManager();
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fm.beginTransaction().replace(R.id.container, page).commit();
    }

    private OutletsFragment newOutletsFragment() {
        OutletsFragment fragment = new OutletsFragment();
        fragment.setOnOutletSelectedListener(this::showProducts);
        return fragment;
    }

    /** Opens the menu of the outlet and stores its brand colour for the order screens (-1: none). */
    private void showProducts(Outlet outlet) {
        String color = outlet.getBrand().getPrimaryColor();
        PrefManager.getInstance().setCurrentColor(color != null && ValidationUtils.isValidHexaColor(color)
                ? Color.parseColor(color) : -1);
        ProductsFragment fragment = new ProductsFragment();
        fragment.setBrand(outlet.getBrand());
        fragment.setOutlet(outlet);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment)
                .addToBackStack(null).commit();
    }

    /** The notifications page: swiping a row away removes the notification. */
    public static class NotificationsFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            RecyclerView recyclerView = new RecyclerView(getContext());
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            NotificationsAdapter adapter = new NotificationsAdapter(new ArrayList<>(), getActivity());
            recyclerView.setAdapter(adapter);
            new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
                @Override
                public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder holder, RecyclerView.ViewHolder target) {
                    return false;
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
                    adapter.removeItem(holder.getAdapterPosition());
                }
            }).attachToRecyclerView(recyclerView);

            new Retrofit.Builder().baseUrl(ApiHelper.SERVER_URL).addConverterFactory(GsonConverterFactory.create())
                    .build().create(QahwaService.class).GetNotifications()
                    .enqueue(new Callback<List<Notification>>() {
                        @Override
                        public void onResponse(Response<List<Notification>> response, Retrofit retrofit) {
                            if (response.isSuccess()) {
                                adapter.updateList(response.body());
                            }
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            Log.w(TAG, "Failed to load notifications", t);
                        }
                    });
            return recyclerView;
        }
    }
}
