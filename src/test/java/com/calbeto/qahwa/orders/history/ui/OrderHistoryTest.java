/*
 * Robolectric tests of the order history screens, run against the test server that AppTest holds
 * in its server field and that api() reaches through the qahwa.server system property. Before each
 * test, signIn makes customer 1 the signed-in customer and waits until countries and outlets are
 * loaded. Each test opens the orders page from MainActivity's menu, or an order's
 * OrderHistoryActivity built from the intent a row tap started. It then checks the rows,
 * favouriting, cancelling and rating, reading the server's orders API directly to confirm what the
 * app changed. Stopping the server, or cancelling an order on the server first, forces the error
 * paths.
 */
package com.calbeto.qahwa.orders.history.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.calbeto.qahwa.AppTest;
import com.calbeto.qahwa.R;
import com.calbeto.qahwa.activities.ConnectivityErrorActivity;
import com.calbeto.qahwa.activities.MainActivity;
import com.calbeto.qahwa.data.CountriesDataSource;
import com.calbeto.qahwa.data.OutletsDataSource;
import com.calbeto.qahwa.fragments.ResolveConnectivityDialogFragment;
import com.calbeto.qahwa.models.Customer;
import com.calbeto.qahwa.utils.Global;
import com.calbeto.qahwa.orders.model.Order;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.Collections;

import qahwa.server.Server;
import rx.Observable;

public class OrderHistoryTest extends AppTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test starts with Global.customer set to customer 1 and
        // the lookup data loaded.
        signIn();
    }

    /** Signs in customer 1 and loads countries and outlets as the splash does. */
    public static void signIn() throws Exception {
        Global.customer = new Customer();
        Global.customer.setId(1);
        // The two sources are loaded one after the other: the loop does not subscribe to the
        // outlets until the countries have completed. An onError fails the test with an
        // AssertionError that carries the cause.
        for (Observable<?> o : new Observable<?>[]{CountriesDataSource.getInstance().getCountries(),
                OutletsDataSource.getInstance().loadOutlets(true, true)}) {
            // This is a one-element array because the completion lambda may not assign a plain
            // local variable, but it may set an array slot.
            boolean[] done = {false};
            o.subscribe(x -> { }, e -> { throw new AssertionError(e); }, () -> done[0] = true);
            waitFor(() -> done[0]);
        }
    }

    /** The replacement server's answer to an orders call. */
    public static JsonElement api(String call) {
        // The URL is the property value followed directly by api/orders/ and the call, so the
        // property must end with a slash. The reader is closed on every path, and any I/O or parse
        // error is rethrown unchecked so that waitFor lambdas can call this.
        try (Reader r = new InputStreamReader(new URL(System.getProperty("qahwa.server") + "api/orders/" + call).openStream())) {
            return new JsonParser().parse(r);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static JsonArray orders() {
        // If the server answers with anything other than a JSON array, the cast throws a
        // ClassCastException.
        return (JsonArray) api("GetAllOrders?customer_id=1");
    }

    public static String text(View parent, int id) {
        // The id must name a TextView under parent; a missing view gives a NullPointerException.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }


    /**
     * Waits until the list exists and holds exactly rows children. With rows 0 it waits for an
     * empty list. The view is looked up again after the wait because the fragment creates it only
     * after the menu click.
     */
    private static RecyclerView ordersPage(MainActivity main, int rows) throws InterruptedException {
        shadowOf(main).clickMenuItem(R.id.menu_orders);
        waitFor(() -> main.findViewById(R.id.recycler_view) != null
                && ((RecyclerView) main.findViewById(R.id.recycler_view)).getChildCount() == rows);
        return (RecyclerView) main.findViewById(R.id.recycler_view);
    }

    private static OrderHistoryActivity openOrder(MainActivity main, int row) throws InterruptedException {
        // Assumes the two-row history of customer 1. The activity is built from the intent that
        // the row tap asked MainActivity to start, so it gets the same extras the app passed.
        ordersPage(main, 2).getChildAt(row).performClick();
        return Robolectric.buildActivity(OrderHistoryActivity.class, started(main)).setup().get();
    }

    private static void rate(Activity details) {
        // Each DPAD_RIGHT press raises the rating bar by one step: the tests expect 1 after the
        // first press and 2 after the second.
        details.findViewById(R.id.order_rating_bar).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
    }

    private static int rating() {
        // Reads the saved rate of the second order, the delivered one that
        // ratesDeliveredOrderAlsoAfterRetry opens.
        return orders().get(1).getAsJsonObject().getAsJsonObject("order_review").get("rate").getAsInt();
    }

    @Test
    public void listsOrdersTogglesFavouriteAndCancelsPendingOne() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Row 0 is the pending order; row 1 is already a favourite on the server.
        RecyclerView list = ordersPage(main, 2);
        View pending = list.getChildAt(0);
        assertEquals("Bean Street - Downtown", text(pending, R.id.outlet_name_text_view));
        assertEquals("1 x Iced Mocha", text(pending, R.id.order_products_text_view));
        assertEquals("Status: Pending", text(pending, R.id.order_status_text_view));
        assertEquals("Total: 19 AED", text(pending, R.id.order_price_text_view));
        assertTrue(list.getChildAt(1).findViewById(R.id.favorite_image_view).isSelected());

        pending.findViewById(R.id.favorite_image_view).performClick();
        // Favouriting the pending order's product brings the server's favourites to 2.
        waitFor(() -> ((JsonArray) api("getAllFavouriteProduct?customer_id=1")).size() == 2);
        assertTrue(list.getChildAt(0).findViewById(R.id.favorite_image_view).isSelected());

        OrderHistoryActivity details = openOrder(main, 0);
        assertEquals("Cancel order (Pending)", text(details.getWindow().getDecorView(), R.id.cancel_order_button));
        details.findViewById(R.id.cancel_order_button).performClick();
        waitFor(details::isFinishing);
        // A successful cancel finishes the details screen and leaves one order on the server.
        assertEquals(1, orders().size());
    }

    @Test
    public void favouriteDuringReloadAndCancelAfterRecreationFinish() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        RecyclerView list = ordersPage(main, 2);
        ((OrdersFragment) main.getSupportFragmentManager().findFragmentById(R.id.container)).loadOrders();
        list.getChildAt(0).findViewById(R.id.favorite_image_view).performClick();
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) main.findViewById(R.id.refresh_view);
        waitFor(() -> !refresh.isRefreshing() && ((JsonArray) api("getAllFavouriteProduct?customer_id=1")).size() == 2);

        list.getChildAt(0).performClick();
        // The activity is recreated before the cancel to check that the cancel still works after a
        // configuration change.
        OrderHistoryActivity details = Robolectric.buildActivity(OrderHistoryActivity.class, started(main)).setup().recreate().get();
        details.findViewById(R.id.cancel_order_button).performClick();
        waitFor(details::isFinishing);
    }

    @Test
    public void rowWithoutOutletOrReadableDateShowsNoOutletAndTheDateAsSent() throws Exception {
        RecyclerView list = ordersPage(Robolectric.setupActivity(MainActivity.class), 2);
        // Builds an order from the server's own JSON, but without an outlet and with an
        // unparseable date. It then replaces the adapter's list with just that order.
        JsonObject json = orders().get(0).getAsJsonObject();
        json.remove("outlet");
        json.addProperty("date", "yesterday");
        ((OrdersAdapter) list.getAdapter()).updateList(Collections.singletonList(new Gson().fromJson(json, Order.class)));
        waitFor(() -> list.getChildCount() == 1 && text(list.getChildAt(0), R.id.order_date_text_view).equals("yesterday"));
        // With no outlet, the outlet name is shown as an empty text.
        assertEquals("", text(list.getChildAt(0), R.id.outlet_name_text_view));
    }

    @Test
    public void ratesDeliveredOrderAlsoAfterRetry() throws Exception {
        OrderHistoryActivity details = openOrder(Robolectric.setupActivity(MainActivity.class), 1);
        View screen = details.getWindow().getDecorView();
        assertEquals(View.GONE, details.findViewById(R.id.cancel_order_button).getVisibility());
        assertEquals("Rate this order", text(screen, R.id.rate_order_label_text_view));
        // With the server down, the rating request fails, and the activity starts the intent that
        // started(details) returns.
        server.stop();
        rate(details);
        Intent error = started(details);
        // The server is restarted on the port it had before.
        server = Server.start(server.getPort());
        // Returning RESULT_OK for the error screen's intent makes the activity send the rating
        // again; the waits below check that it reaches the server.
        shadowOf(details).receiveResult(error, Activity.RESULT_OK, null);
        waitFor(() -> "You rated this order".equals(text(screen, R.id.rate_order_label_text_view)));
        assertEquals(1, rating());
        rate(details);
        waitFor(() -> rating() == 2);
    }

    @Test
    public void cancelRefusedByServerShowsErrorScreen() throws Exception {
        OrderHistoryActivity details = openOrder(Robolectric.setupActivity(MainActivity.class), 0);
        // Cancels order 2 on the server before the app tries to. The app's own cancel should then
        // open the cancelable error screen, hide the progress bar and keep the details screen
        // open.
        api("cancelOrder?customer_id=1&order_id=2");
        details.findViewById(R.id.cancel_order_button).performClick();
        Intent error = started(details);
        assertEquals(ConnectivityErrorActivity.class.getName(), error.getComponent().getClassName());
        assertTrue(error.getBooleanExtra(ResolveConnectivityDialogFragment.ARG_CANCELABLE, false));
        assertEquals(View.GONE, details.findViewById(R.id.layoutProgressBar).getVisibility());
        assertFalse(details.isFinishing());
    }

    @Test
    public void emptyHistoryToldAndFailedLoadShowsErrorScreen() throws Exception {
        // Customer 99 has no orders, so the page shows zero rows and a toast.
        Global.customer.setId(99);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ordersPage(main, 0);
        waitFor(() -> "No Orders made yet".equals(ShadowToast.getTextOfLatestToast()));
        // With the server stopped, opening the orders page again goes straight to the connectivity
        // error screen.
        server.stop();
        shadowOf(main).clickMenuItem(R.id.menu_orders);
        assertEquals(ConnectivityErrorActivity.class.getName(), started(main).getComponent().getClassName());
    }
}
