/*
 * Checks the connectivity error screen from both sides. First it checks which result code each
 * dialog button returns. Then it checks how the orders page in MainActivity and the cart checkout
 * react when that code comes back to them. The tests use the test server from AppTest, which they
 * stop and restart on the same port. They also use the started helper, which reads the intent of
 * the next started activity, and waitFor, which polls until background work shows up on screen.
 * Across these tests, RESULT_OK or 1000 leads to a retry, RESULT_CANCELED changes nothing, and
 * 1001 closes the caller.
 */
package com.calbeto.qahwa.activities;

import static com.calbeto.qahwa.orders.favorite.ui.FavouritesTest.click;
import static com.calbeto.qahwa.orders.favorite.ui.FavouritesTest.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.calbeto.qahwa.AppTest;
import com.calbeto.qahwa.R;
import com.calbeto.qahwa.orders.OrdersManager;
import com.calbeto.qahwa.orders.cart.ui.CartActivity;
import com.calbeto.qahwa.orders.history.ui.OrderHistoryTest;
import com.calbeto.qahwa.orders.model.OrderProduct;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import qahwa.server.Server;

public class ConnectivityErrorActivityTest extends AppTest {

    /** Shows the error screen as startResolveError starts it and presses a button of its dialog. */
    private static Activity press(int errorType, boolean cancel, boolean autoRetry, int button) throws InterruptedException {
        // Builds the screen from the same intent the app uses. setup() runs create, start and
        // resume, so the dialog is already showing when dialog() fetches it.
        Activity screen = Robolectric.buildActivity(ConnectivityErrorActivity.class, ConnectivityErrorActivity.getStartIntent(
                RuntimeEnvironment.getApplication(), errorType, -1, cancel, autoRetry)).setup().get();
        click(dialog(), button);
        return screen;
    }

    @Test
    public void buttonsGiveResultCodes() throws Exception {
        // Each row is cancel flag, autoRetry flag, button pressed and expected result code. Take
        // the second row: no cancel, autoRetry on, positive button, so the screen must finish with
        // 1000 instead of RESULT_OK.
        int[][] cases = { // cancel, autoRetry, button, result
                {0, 0, DialogInterface.BUTTON_POSITIVE, Activity.RESULT_OK},
                {0, 1, DialogInterface.BUTTON_POSITIVE, 1000},
                {1, 0, DialogInterface.BUTTON_NEGATIVE, Activity.RESULT_CANCELED},
                {0, 1, DialogInterface.BUTTON_NEGATIVE, 1001}};
        for (int[] c : cases) {
            Activity screen = press(0, c[0] == 1, c[1] == 1, c[2]);
            assertTrue(screen.isFinishing());
            assertEquals(c[3], shadowOf(screen).getResultCode());
        }
        // The latest dialog belongs to the last case in the table (autoRetry on), so the labels
        // and message are checked on that one.
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Retry", shown.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Exit", shown.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("The server cannot be reached", ((TextView) shown.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void playServicesResolutionEndsInRetry() throws Exception {
        // With error type 2, the positive button opens a further dialog instead of finishing at
        // once. The screen only finishes with RESULT_OK after that dialog is dismissed and the
        // main looper has run the queued callbacks.
        Activity screen = press(2, false, false, DialogInterface.BUTTON_POSITIVE);
        Dialog resolution = ShadowDialog.getLatestDialog();
        assertTrue(resolution.isShowing());
        assertFalse(screen.isFinishing());
        resolution.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void fragmentRetriesOnOkDoesNothingOnCancelAndFinishesOnExit() throws Exception {
        OrderHistoryTest.signIn();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The server is stopped before the orders menu opens, so loading fails and the error
        // screen is started.
        server.stop();
        shadowOf(main).clickMenuItem(R.id.menu_orders);
        Intent error = started(main);
        // The server restarts on the same port before RESULT_OK comes back, so the retried load
        // succeeds and fills two rows.
        server = Server.start(server.getPort());
        shadowOf(main).receiveResult(error, Activity.RESULT_OK, null);
        waitFor(() -> ((RecyclerView) main.findViewById(R.id.recycler_view)).getChildCount() == 2);

        server.stop();
        shadowOf(main).clickMenuItem(R.id.menu_orders);
        shadowOf(main).receiveResult(started(main), Activity.RESULT_CANCELED, null);
        // The looper is drained before checking, so any retry queued by RESULT_CANCELED would
        // already have started an activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(main.isFinishing());

        shadowOf(main).clickMenuItem(R.id.menu_orders);
        shadowOf(main).receiveResult(started(main), 1001, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void activityRetriesOnAutoRetryDoesNothingOnCancelAndFinishesOnExit() throws Exception {
        OrderHistoryTest.signIn();
        OrdersManager orders = OrdersManager.getInstance(RuntimeEnvironment.getApplication());
        // Emptying the cart first means checkout sends only the single latte added below;
        // toBlocking().first() waits for each step to finish.
        orders.clearCart().toBlocking().first();
        OrderProduct latte = new OrderProduct();
        latte.setProductId(1);
        latte.setSizeId(1);
        latte.setCount(1);
        orders.addToCart(latte, 1).toBlocking().first();
        CartActivity cart = Robolectric.setupActivity(CartActivity.class);
        cart.findViewById(R.id.check_out_button).performClick();
        AlertDialog sent = dialog();

        server.stop();
        // The server is down when the neutral button sends the order, so sending fails and the
        // error screen starts.
        click(sent, DialogInterface.BUTTON_NEUTRAL);
        // Answering 1000 retries at once, but the server is still down, so a second error screen
        // starts. That second one is the intent answered next.
        shadowOf(cart).receiveResult(started(cart), 1000, null);
        Intent error = started(cart);
        shadowOf(cart).receiveResult(error, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(cart).getNextStartedActivity());
        assertFalse(cart.isFinishing());
        shadowOf(cart).receiveResult(error, 1001, null);
        assertTrue(cart.isFinishing());
    }
}
