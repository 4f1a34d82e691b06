/*
 * Tests the products page reached by tapping an outlet's info window on the outlets map, together
 * with the data source behind it. openMenu builds MainActivity, waits for the four markers and
 * taps one, which swaps the container to ProductsFragment; tabs, list and title then read that
 * page. The tests cover categories shown as tabs and products as rows, opening a product, a closed
 * outlet or stopped server leading to the error screen, a cart from another outlet prompting to
 * clear it, and the menu being filled again after its view or activity is made anew.
 */
package com.calbeto.qahwa.fragments;

import static com.calbeto.qahwa.fragments.ResolveConnectivityDialogFragment.ARG_ERROR_MESSAGE;
import static com.calbeto.qahwa.fragments.ResolveConnectivityDialogFragment.ARG_ERROR_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.calbeto.qahwa.AppTest;
import com.calbeto.qahwa.R;
import com.calbeto.qahwa.activities.MainActivity;
import com.calbeto.qahwa.data.OutletClosedException;
import com.calbeto.qahwa.data.ProductsDataSource;
import com.calbeto.qahwa.models.Category;
import com.calbeto.qahwa.models.Outlet;
import com.calbeto.qahwa.orders.OrdersManager;
import com.calbeto.qahwa.orders.cart.ui.OrderProductActivity;
import com.calbeto.qahwa.orders.model.OrderProduct;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import rx.observers.TestSubscriber;

public class ProductsFragmentTest extends AppTest {
    private MainActivity activity;
    private ProductsFragment products;

    @Before
    public void signIn() {
        signInWithEmptyCart();
    }

    /** Shows the outlets and taps the info window of the outlet at index (seed order: outlets 1 to 4). */
    private void openMenu(int index) throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        OutletsFragment outlets = (OutletsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) outlets.getChildFragmentManager().findFragmentByTag("MapFragment")).getMapAsync(g -> map[0] = g);
        // Waits for all four markers so the index points at a placed outlet.
        waitFor(() -> map[0] != null && map[0].getMarkers().size() == 4);
        map[0].clickInfoWindow(map[0].getMarkers().get(index));
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ProductsFragment);
        products = (ProductsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private TabLayout tabs() {
        return (TabLayout) products.getView().findViewById(R.id.tab_layout);
    }

    private RecyclerView list() {
        return (RecyclerView) products.getView().findViewById(R.id.recycler_view);
    }

    private String title(int row) {
        // getChildAt counts only laid-out child views, so row is a position on screen, not an
        // adapter position.
        return ((TextView) list().getChildAt(row).findViewById(R.id.product_title)).getText().toString();
    }

    private Intent errorScreen() throws Exception {
        // Peeks first so the wait does not consume the intent, then takes it so later calls see
        // only newer starts.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void showsCategoriesAndProductsAndOpensProduct() throws Exception {
        openMenu(0);
        // Outlet 1's menu has two categories; the first, Hot Coffee, lists two products with Latte
        // first.
        waitFor(() -> tabs().getTabCount() == 2 && list().getChildCount() == 2);
        assertEquals("Hot Coffee", tabs().getTabAt(0).getText());
        assertEquals("Latte", title(0));

        // Selecting the second tab swaps the list to its single product.
        tabs().getTabAt(1).select();
        waitFor(() -> list().getChildCount() == 1);
        assertEquals("Iced Mocha", title(0));
        list().getChildAt(0).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderProductActivity.class.getName(), started.getComponent().getClassName());
        // The started screen gets the outlet through its extras and the product through the static
        // OrderProductActivity.productDetails.
        assertEquals(1, ((Outlet) started.getParcelableExtra(OrderProductActivity.EXTRA_OUTLET)).getId());
        assertEquals("Iced Mocha", OrderProductActivity.productDetails.getProduct().getName());
    }

    @Test
    public void loadingProductsEndsOnce() {
        TestSubscriber<List<Category>> menu = new TestSubscriber<>(), closed = new TestSubscriber<>();
        // unsafeSubscribe attaches the test subscriber directly. The first pair of ids emits
        // exactly one category list with no error, and the second ends in OutletClosedException.
        ProductsDataSource.getInstance().loadProducts("1", "1").unsafeSubscribe(menu);
        menu.assertValueCount(1);
        menu.assertNoErrors();
        ProductsDataSource.getInstance().loadProducts("2", "4").unsafeSubscribe(closed);
        closed.assertError(OutletClosedException.class);
    }

    @Test
    public void closedOutletAndServerErrorOpenErrorScreen() throws Exception {
        openMenu(3); // outlet 4 is closed
        Intent error = errorScreen();
        assertEquals("Closed Outlet", error.getStringExtra(ARG_ERROR_TITLE));

        // The retry runs with the server down, so the second error screen carries the server-error
        // title and message instead of the closed-outlet title.
        server.stop();
        shadowOf(activity).receiveResult(error, Activity.RESULT_OK, null); // retry
        error = errorScreen();
        assertEquals("Error Loading Products", error.getStringExtra(ARG_ERROR_TITLE));
        assertEquals("Server error please try again!", error.getStringExtra(ARG_ERROR_MESSAGE));
    }

    @Test
    public void productOfAnotherOutletAsksToClearTheCart() throws Exception {
        // Fills the cart with one item before the menu opens; toBlocking().first() waits until the
        // add is done, so the cart is not empty when the product is tapped.
        OrderProduct item = new OrderProduct();
        item.setCount(1);
        OrdersManager orders = OrdersManager.getInstance(RuntimeEnvironment.getApplication());
        orders.addToCart(item, 2).toBlocking().first();
        openMenu(0);
        waitFor(() -> list().getChildCount() == 2);
        list().getChildAt(0).performClick();
        // Tapping a product starts nothing yet, because a dialog asks about the cart first.
        assertNull(shadowOf(activity).getNextStartedActivity());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.different_outlet_error_msg),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "Clear"
        // After the cart is cleared, the product screen opens and the cart is empty.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(OrderProductActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(orders.isCartEmpty());
    }

    @Test
    public void showsTheMenuAgainWhenItsViewOrActivityIsMadeAnew() throws Exception {
        openMenu(0);
        waitFor(() -> list().getChildCount() == 2);
        FragmentManager fragments = activity.getSupportFragmentManager();
        fragments.beginTransaction().detach(products).commitNow(); // its view goes, as on the back stack
        fragments.beginTransaction().attach(products).commitNow();
        // Reattaching builds a new view that must be filled again with the two products.
        waitFor(() -> list().getChildCount() == 2);

        activity.recreate(); // as on rotation
        // Idles the main looper so the recreation runs before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        // recreate replaces the activity, so the new resumed instance is found through the
        // lifecycle monitor and the fragment is read again from its container.
        activity = (MainActivity) ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next();
        products = (ProductsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        waitFor(() -> list().getChildCount() == 2);
        assertEquals("Latte", title(0));
    }
}
