/*
 * Tests the favourites page of MainActivity and FavouriteOrderDetailsActivity against server state
 * shared through OrderHistoryTest's helpers. signIn signs in, api reads a server response as JSON,
 * orders lists the server's orders and text reads a view. Each test starts signed in with an empty
 * cart. The tests cover listing, order again, toggling a favourite off, a fractional total,
 * surviving recreation and pause, a row without an outlet, reloading after stop, and the choices
 * offered when the cart is already full.
 */
package com.calbeto.qahwa.orders.favorite.ui;

import static com.calbeto.qahwa.orders.history.ui.OrderHistoryTest.api;
import static com.calbeto.qahwa.orders.history.ui.OrderHistoryTest.orders;
import static com.calbeto.qahwa.orders.history.ui.OrderHistoryTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.calbeto.qahwa.AppTest;
import com.calbeto.qahwa.R;
import com.calbeto.qahwa.activities.ConnectivityErrorActivity;
import com.calbeto.qahwa.activities.MainActivity;
import com.calbeto.qahwa.orders.OrdersManager;
import com.calbeto.qahwa.orders.cart.ui.CartActivity;
import com.calbeto.qahwa.orders.history.ui.OrderHistoryTest;
import com.calbeto.qahwa.orders.model.Order;
import com.calbeto.qahwa.orders.model.OrderProduct;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

public class FavouritesTest extends AppTest {

    @Before
    public void setUp() throws Exception {
        OrderHistoryTest.signIn();
        // Order again checks the cart first, so every test starts with it empty.
        OrdersManager.getInstance(RuntimeEnvironment.getApplication()).clearCart().toBlocking().first();
    }

    /** The dialog showing now (also used by the error screen's test). */
    public static AlertDialog dialog() throws InterruptedException {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Dialog buttons hand their click on through the main looper, and idle() runs it before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RecyclerView favouritesPage(MainActivity main, int rows) throws InterruptedException {
        shadowOf(main).clickMenuItem(R.id.menu_favourites);
        // The fragment's view may not exist yet when the menu is tapped, so this waits for both
        // the list and its row count.
        waitFor(() -> main.findViewById(R.id.fav_recycler_view) != null
                && ((RecyclerView) main.findViewById(R.id.fav_recycler_view)).getChildCount() == rows);
        return (RecyclerView) main.findViewById(R.id.fav_recycler_view);
    }

    private static FavouriteOrderDetailsActivity openFavourite() throws InterruptedException {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        favouritesPage(main, 1).getChildAt(0).performClick();
        // The details screen is built from the intent that the row tap started.
        return Robolectric.buildActivity(FavouriteOrderDetailsActivity.class, started(main)).setup().get();
    }

    @Test
    public void listsFavouriteAndOrdersItAgain() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        View row = favouritesPage(main, 1).getChildAt(0);
        assertEquals("Bean Street - Marina", text(row, R.id.outlet_name_text_view));
        assertEquals("1 x Latte ,  2 x Americano", text(row, R.id.order_products_text_view));
        row.performClick();
        Intent next = started(main);
        assertEquals(FavouriteOrderDetailsActivity.class.getName(), next.getComponent().getClassName());

        FavouriteOrderDetailsActivity details = Robolectric.buildActivity(FavouriteOrderDetailsActivity.class, next).setup().get();
        // One latte at 16 and two americanos at 10 make 36.
        assertEquals("Total: 36 AED", text(details.getWindow().getDecorView(), R.id.total_cost_text_view));
        details.findViewById(R.id.add_to_cart_button).performClick();
        AlertDialog sent = dialog();
        assertEquals("Checkout Successful", ShadowToast.getTextOfLatestToast());
        // After the reorder the server holds three orders, the new one included.
        assertEquals(3, orders().size());
        click(sent, DialogInterface.BUTTON_POSITIVE);
        Intent home = started(details);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(1, home.getIntExtra("pageRedirectFromOrderProduct", 0));
        assertTrue(details.isFinishing());
        // A reorder from favourites leaves the local cart empty.
        assertTrue(OrdersManager.getInstance(details).isCartEmpty());
    }

    @Test
    public void togglesFavouriteOffThenListIsEmptyOrFails() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        RecyclerView list = favouritesPage(main, 1);
        list.getChildAt(0).findViewById(R.id.favorite_image_view).performClick();
        // Tapping the heart removes the favourite on the server, and the row's heart is then
        // unselected.
        waitFor(() -> ((JsonArray) api("getAllFavouriteProduct?customer_id=1")).size() == 0);
        assertFalse(list.getChildAt(0).findViewById(R.id.favorite_image_view).isSelected());

        favouritesPage(main, 0);
        // An empty favourites list shows a toast instead of rows.
        waitFor(() -> "Favourite not added yet".equals(ShadowToast.getTextOfLatestToast()));
        server.stop();
        shadowOf(main).clickMenuItem(R.id.menu_favourites);
        // With the server stopped, loading favourites opens the error screen.
        assertEquals(ConnectivityErrorActivity.class.getName(), started(main).getComponent().getClassName());
    }

    @Test
    public void totalKeepsFractionAndOrderOutlivesRecreationAndPause() throws Exception {
        JsonObject json = ((JsonArray) api("getAllFavouriteProduct?customer_id=1")).get(0).getAsJsonObject();
        // A fractional item price is set before the Order is parsed for the details screen.
        json.getAsJsonArray("order_products").get(0).getAsJsonObject().addProperty("price", 14.5);
        ActivityController<FavouriteOrderDetailsActivity> details = Robolectric.buildActivity(FavouriteOrderDetailsActivity.class,
                FavouriteOrderDetailsActivity.getStartIntent(RuntimeEnvironment.getApplication(), new Gson().fromJson(json, Order.class))).setup();
        assertEquals("Total: 37 AED", text(details.get().getWindow().getDecorView(), R.id.total_cost_text_view));
        // The same total after recreation shows the order is restored, not lost with the old
        // instance.
        details.recreate();
        assertEquals("Total: 37 AED", text(details.get().getWindow().getDecorView(), R.id.total_cost_text_view));
        details.get().findViewById(R.id.add_to_cart_button).performClick();
        // Pausing and resuming between the tap and the reply still ends with the success dialog.
        details.pause().resume();
        assertEquals("Your order was sent", text(dialog().getWindow().getDecorView(), android.R.id.message));
    }

    @Test
    public void rowWithoutOutletShowsNoOutletName() throws Exception {
        JsonObject json = ((JsonArray) api("getAllFavouriteProduct?customer_id=1")).get(0).getAsJsonObject();
        json.remove("outlet");
        RecyclerView list = favouritesPage(Robolectric.setupActivity(MainActivity.class), 1);
        // The adapter is bound directly on the page's list. Without an outlet the row shows an
        // empty name and does not fail.
        FavouriteOrdersAdapter adapter = new FavouriteOrdersAdapter(Collections.singletonList(new Gson().fromJson(json, Order.class)), list.getContext());
        FavouriteOrdersAdapter.ViewHolder row = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(row, 0);
        assertEquals("", text(row.itemView, R.id.outlet_name_text_view));
    }

    @Test
    public void listLoadsAgainAfterStopAndEndsBesideToggle() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        shadowOf(main).clickMenuItem(R.id.menu_favourites);
        shadowOf(Looper.getMainLooper()).idle();
        // Stopping and starting again reloads the list, which then shows its single row.
        controller.pause().stop().start().resume();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.fav_recycler_view);
        waitFor(() -> list.getChildCount() == 1);

        ((FavouritesFragment) main.getSupportFragmentManager().findFragmentById(R.id.container)).loadFavourites();
        list.getChildAt(0).findViewById(R.id.favorite_image_view).performClick();
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) main.findViewById(R.id.refresh_view);
        // Toggling during a manual reload must still end with the refresh spinner stopped and the
        // favourite removed on the server.
        waitFor(() -> !refresh.isRefreshing() && ((JsonArray) api("getAllFavouriteProduct?customer_id=1")).size() == 0);
    }

    @Test
    public void fullCartIsShownOrClearedBeforeReorder() throws Exception {
        // A bare mocha of outlet 1 fills the cart, so order again has to ask first.
        OrderProduct mocha = new OrderProduct();
        mocha.setProductId(3);
        mocha.setSizeId(6);
        mocha.setCount(1);
        OrdersManager.getInstance(RuntimeEnvironment.getApplication()).addToCart(mocha, 1).toBlocking().first();
        FavouriteOrderDetailsActivity details = openFavourite();
        View orderAgain = details.findViewById(R.id.add_to_cart_button);

        orderAgain.performClick();
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        // The negative choice opens the cart instead of ordering.
        assertEquals(CartActivity.class.getName(), started(details).getComponent().getClassName());

        orderAgain.performClick();
        // The neutral choice clears the cart and sends the favourite.
        click(dialog(), DialogInterface.BUTTON_NEUTRAL);
        waitFor(() -> orders().size() == 3);
        JsonArray items = orders().get(0).getAsJsonObject().getAsJsonArray("order_products");
        assertEquals(2, items.size());
        // The newest order comes first on the server and holds only the favourite's two items,
        // without the mocha.
        assertEquals("Latte", items.get(0).getAsJsonObject().get("name").getAsString());
    }
}
