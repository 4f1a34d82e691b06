/*
 * Drives the free-coffee page of MainActivity against the test server and checks the counts and
 * controls it shows once its content is visible. Each test either reads the page as MainPageTest
 * signs in, or first changes the signed-in customer or server state and then loads. Two tests
 * cover reloading: one restarts the server behind the connectivity error screen and retries, and
 * the other stops and restarts the activity while the first load is still running.
 */
package com.calbeto.qahwa.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.calbeto.qahwa.R;
import com.calbeto.qahwa.activities.ConnectivityErrorActivity;
import com.calbeto.qahwa.activities.MainActivity;
import com.calbeto.qahwa.utils.Global;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import qahwa.server.Server;

public class FreeCoffeeFragmentTest extends MainPageTest {
    /**
     * Returns the page's root view only after main_content turns visible, so assertions read the
     * loaded values instead of racing the request.
     */
    private View loaded() throws Exception {
        View page = ((FreeCoffeeFragment) open(R.id.menu_free_coffee)).getView();
        waitFor(() -> page.findViewById(R.id.main_content).getVisibility() == View.VISIBLE);
        return page;
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void showsRegistrationCoffee() throws Exception {
        View page = loaded();
        // For the default customer: a total of 1, the main product at 0 with quick order disabled,
        // and the registration section visible with 1.
        assertEquals("1 Nos", text(page, R.id.textView_totalCount));
        assertEquals("Available Qty : 0 nos", text(page, R.id.product_details));
        assertFalse(page.findViewById(R.id.product_quickOrder).isEnabled());
        assertEquals(View.VISIBLE, page.findViewById(R.id.relativeLayout_register).getVisibility());
        assertEquals("Available Qty : 1 nos", text(page, R.id.product_details_register));
    }

    @Test
    public void showsReferralCoffeeOnly() throws Exception {
        // Switches the signed-in customer before the page loads and redeems a code for the
        // customer with id 2 directly through the API, so the page has to read the changed state
        // from the server.
        Global.customer = login("omar@example.com", "latte456");
        api().checkRedeemCode(2, "SARA1001").execute();
        View page = loaded();
        assertEquals("1 Nos", text(page, R.id.textView_totalCount));
        assertEquals("Available Qty : 1 nos", text(page, R.id.product_details));
        assertTrue(page.findViewById(R.id.product_quickOrder).isEnabled());
        assertEquals(View.GONE, page.findViewById(R.id.relativeLayout_register).getVisibility());
    }

    @Test
    public void retriesFromErrorScreen() throws Exception {
        loaded();
        // With the server stopped, clicking the menu item again starts a fresh load that fails.
        server.stop();
        shadowOf(main).clickMenuItem(R.id.menu_free_coffee);
        // A one-element array lets the lambda store the started intent; each poll both checks for
        // it and takes it.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(ConnectivityErrorActivity.class.getName(), next[0].getComponent().getClassName());

        // Restarts on the same port because the API client is built on the fixed
        // ApiHelper.SERVER_URL. Delivering RESULT_OK for the error screen's intent then stands for
        // the user choosing to retry.
        server = Server.start(server.getPort());
        shadowOf(main).receiveResult(next[0], Activity.RESULT_OK, null);
        // The fragment is looked up again from the container rather than reusing an earlier view.
        View page = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        waitFor(() -> page.findViewById(R.id.main_content).getVisibility() == View.VISIBLE);
        assertEquals("1 Nos", text(page, R.id.textView_totalCount));
    }

    @Test
    public void reloadsWhenShownAgainAfterLeavingDuringTheLoad() throws Exception {
        // Builds the activity directly instead of through open, so the lifecycle can be driven
        // while the first load is still in flight.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        shadowOf(main).clickMenuItem(R.id.menu_free_coffee);
        // Commits the menu transaction at once, so the page is attached and loading before the
        // activity leaves the screen.
        main.getSupportFragmentManager().executePendingTransactions();
        // The activity is paused, stopped and brought back before anything waits on the first
        // load. The page must still end up showing its content, so a load cut off by stopping has
        // to start again on return.
        controller.pause().stop().restart().start().resume();
        View page = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        waitFor(() -> page.findViewById(R.id.main_content).getVisibility() == View.VISIBLE);
        assertEquals("1 Nos", text(page, R.id.textView_totalCount));
    }
}
