/*
 * Drives CartActivity under Robolectric on a cart filled through the OrdersManagerTest helpers. It
 * covers the count buttons, delete with snackbar undo, the clear dialog, the order note, checkout
 * success, and the error screens for server replies. openCart stores the manager and the activity
 * controller in the fields, and most tests call it first. Cart loads and updates finish
 * asynchronously, so assertions wait with waitFor instead of reading once.
 */
package com.calbeto.qahwa.orders.cart.ui;

import static com.calbeto.qahwa.fragments.ResolveConnectivityDialogFragment.ARG_ERROR_MESSAGE;
import static com.calbeto.qahwa.fragments.ResolveConnectivityDialogFragment.ARG_ERROR_TITLE;
import static com.calbeto.qahwa.orders.OrdersManagerTest.americano;
import static com.calbeto.qahwa.orders.OrdersManagerTest.emptyCart;
import static com.calbeto.qahwa.orders.OrdersManagerTest.latte;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.calbeto.qahwa.AppTest;
import com.calbeto.qahwa.R;
import com.calbeto.qahwa.activities.ConnectivityErrorActivity;
import com.calbeto.qahwa.activities.MainActivity;
import com.calbeto.qahwa.api.LocationMonitorService;
import com.calbeto.qahwa.orders.OrdersManager;
import com.calbeto.qahwa.orders.model.Order;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class CartFragmentTest extends AppTest {
    private OrdersManager manager;
    private ActivityController<CartActivity> cart;

    /** Opens the cart filled with a latte (16) and an americano (10) of the given outlet. */
    private CartActivity openCart(int outletId) throws Exception {
        // emptyCart signs in and loads countries and outlets before the cart is filled.
        manager = emptyCart();
        manager.addToCart(latte(outletId), outletId).toBlocking().first();
        manager.addToCart(americano(outletId), outletId).toBlocking().first();
        cart = Robolectric.buildActivity(CartActivity.class).setup();
        CartActivity activity = cart.get();
        // The screen is usable only once both rows are laid out.
        waitFor(() -> itemsShown(activity) == 2);
        return activity;
    }

    private static int itemsShown(Activity activity) {
        // getChildCount counts the row views laid out, not the adapter's items.
        return ((RecyclerView) activity.findViewById(R.id.items_recycler_view)).getChildCount();
    }

    private static String total(Activity activity) {
        return ((TextView) activity.findViewById(R.id.total_cost_text_view)).getText().toString();
    }

    private static void click(Activity activity, int row, int id) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.items_recycler_view);
        list.getChildAt(row).findViewById(id).performClick();
    }

    private static AlertDialog dialogAfter(Dialog previous) throws InterruptedException {
        // Waits for a showing dialog other than the one given. Passing null accepts any dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }


    @Test
    public void changesCountsRemovesWithUndoAndClears() throws Exception {
        CartActivity activity = openCart(1);
        // Latte 16 plus americano 10.
        assertEquals("Total: 26 AED", total(activity));
        click(activity, 0, R.id.plus_image_view);
        // Plus on the latte row raises its count to 2: 2 × 16 + 10 = 42.
        waitFor(() -> total(activity).equals("Total: 42 AED"));
        click(activity, 0, R.id.minus_image_view);
        click(activity, 0, R.id.minus_image_view);
        // Two minus taps from a count of 2 land back at 26. The later delete still finds a second
        // row, so the tap at count 1 neither lowers nor removes the latte.
        waitFor(() -> total(activity).equals("Total: 26 AED"));

        click(activity, 1, R.id.delete_image_view);
        // Deleting the americano row leaves only the latte at 16.
        waitFor(() -> itemsShown(activity) == 1 && total(activity).equals("Total: 16 AED"));
        waitFor(() -> activity.findViewById(R.id.snackbar_action) != null);
        // The snackbar's undo action restores the removed americano and the 26 total.
        activity.findViewById(R.id.snackbar_action).performClick();
        waitFor(() -> itemsShown(activity) == 2 && total(activity).equals("Total: 26 AED"));

        shadowOf(activity).clickMenuItem(R.id.action_clear);
        // In this dialog the negative button confirms clearing. The screen then finishes with an
        // empty cart.
        dialogAfter(null).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> activity.isFinishing() && manager.isCartEmpty());
    }

    @Test
    public void deleteTappedTwiceOrClearPendingOnLeavingKeepsTheAppRunning() throws Exception {
        Thread main = Thread.currentThread();
        // The previous handler is kept so that the finally block can restore it for later tests.
        Thread.UncaughtExceptionHandler handler = main.getUncaughtExceptionHandler();
        Throwable[] crash = new Throwable[1];
        main.setUncaughtExceptionHandler((thread, e) -> crash[0] = e); // on a device: the app ends
        try {
            CartActivity activity = openCart(1);
            click(activity, 1, R.id.delete_image_view);
            Thread.sleep(200); // removed, the row still shown
            // A second tap on the row already removed but still on screen must not crash.
            click(activity, 1, R.id.delete_image_view);
            waitFor(() -> itemsShown(activity) == 1);

            shadowOf(activity).clickMenuItem(R.id.action_clear);
            dialogAfter(null).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            // Runs only the queued click, so the clear is under way when the screen is torn down.
            shadowOf(Looper.getMainLooper()).runOneTask(); // the click: clears, closes the screen
            Thread.sleep(200); // cleared, not yet shown
            // Destroying the activity while the clear's result is still pending, then idling the
            // looper, lets that result arrive after the screen is gone.
            cart.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            main.setUncaughtExceptionHandler(handler);
        }
        // Nothing may have reached the handler, and the cart must still end up empty.
        assertNull(crash[0]);
        assertTrue(manager.isCartEmpty());
    }

    @Test
    public void noteTappedBeforeTheCartLoadsShowsNothing() throws Exception {
        manager = emptyCart();
        manager.addToCart(latte(1), 1).toBlocking().first();
        // Only create, start and resume run, and nothing waits for the cart to load, so the note
        // is tapped while the cart is not yet loaded.
        CartActivity activity = Robolectric.buildActivity(CartActivity.class).create().start().resume().get();
        shadowOf(activity).clickMenuItem(R.id.action_note);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void checksOutWithNoteAndAddsTheOrderToFavourites() throws Exception {
        CartActivity activity = openCart(1);
        shadowOf(activity).clickMenuItem(R.id.action_note);
        AlertDialog note = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) note.findViewById(R.id.custom)).getChildAt(0)).setText("No sugar");
        note.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog hands the click on through the looper

        activity.findViewById(R.id.check_out_button).performClick();
        // The success dialog is the first one to show after the note dialog.
        AlertDialog success = dialogAfter(note);
        assertEquals("Your order was sent", ((TextView) success.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Checkout Successful", ShadowToast.getTextOfLatestToast());
        // A successful checkout starts LocationMonitorService with the outlet's latitude as a
        // string extra.
        Intent tracking = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(LocationMonitorService.class.getName(), tracking.getComponent().getClassName());
        assertEquals("25.0800", tracking.getStringExtra("EXTRA_OUTLET_LAT"));
        assertTrue(manager.isCartEmpty());

        // The neutral button returns to MainActivity and stores the order as a favourite, note
        // included, as the favourites list then shows.
        success.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Intent main = started(activity);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        List<Order>[] favourites = new List[1];
        manager.getFavorites().subscribe(list -> favourites[0] = list);
        waitFor(() -> favourites[0] != null);
        assertEquals("No sugar", favourites[0].get(0).getNotes());
    }

    @Test
    public void okAfterCheckOutOpensMain() throws Exception {
        CartActivity activity = openCart(2);
        activity.findViewById(R.id.check_out_button).performClick();
        dialogAfter(null).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent main = started(activity);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The positive button opens MainActivity with pageRedirectFromOrderProduct set to 1. The
        // default of 0 shows when the extra is absent.
        assertEquals(1, main.getIntExtra("pageRedirectFromOrderProduct", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showsClosedOutletServerMessageAndServerError() throws Exception {
        CartActivity activity = openCart(1);
        View checkOut = activity.findViewById(R.id.check_out_button);

        // The cart is swapped under the open screen. Checkout sends what the manager holds, not
        // the rows on screen.
        manager.clearCart().toBlocking().first();
        manager.addToCart(americano(4), 4).toBlocking().first();
        checkOut.performClick();
        Intent error = started(activity);
        assertEquals(ConnectivityErrorActivity.class.getName(), error.getComponent().getClassName());
        // For an outlet 4 cart the server reports the outlet as closed, and the error screen gets
        // that title.
        assertEquals("Closed Outlet", error.getStringExtra(ARG_ERROR_TITLE));

        manager.clearCart().toBlocking().first();
        manager.addToCart(americano(3), 3).toBlocking().first();
        checkOut.performClick();
        // A product error message from the server is passed through to the error screen unchanged.
        assertEquals("This product is not sold at Olaya", started(activity).getStringExtra(ARG_ERROR_MESSAGE));

        server.stop();
        checkOut.performClick();
        // Once the server is stopped, the failure becomes a generic message.
        assertEquals("Server error please try again!", started(activity).getStringExtra(ARG_ERROR_MESSAGE));
    }
}
