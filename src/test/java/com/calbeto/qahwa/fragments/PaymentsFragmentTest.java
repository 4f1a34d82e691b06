/*
 * Tests the payment page of the main screen against the replacement server that AppTest starts.
 * Each test opens the page, edits its fields, taps the save button and then waits for the toast
 * that reports the outcome. A blank holder name is refused on the spot. An unknown customer id, a
 * stopped server and a 500 status each end in a failure toast. A save made in registration mode
 * still shows its toast after the page has been removed.
 */
package com.calbeto.qahwa.fragments;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.calbeto.qahwa.R;
import com.calbeto.qahwa.utils.Global;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PaymentsFragmentTest extends MainPageTest {
    /**
     * The reply arrives asynchronously, so this idles the main looper until the latest toast has
     * this text, for at most 10 s.
     */
    private static void saveAndSee(View page, String toast) throws Exception {
        page.findViewById(R.id.imageButton).performClick();
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void savesTheCard() throws Exception {
        View page = ((PaymentsFragment) open(R.id.menu_payment)).getView();
        EditText number = (EditText) page.findViewById(R.id.EditText_number);
        assertEquals("4111111111111111", number.getText().toString());
        number.setText("5500000000000004");
        ((EditText) page.findViewById(R.id.EditText_ccv)).setText("456");
        saveAndSee(page, "Saved");
        // The stored values are read back through login with the seed account, not from the form.
        assertEquals("5500000000000004", login("sara@example.com", "coffee123").getCredit_card_number());
        assertEquals("456", login("sara@example.com", "coffee123").getCredit_card_cvv());
    }

    @Test
    public void refusesEmptyFieldAndTellsOfFailures() throws Exception {
        View page = ((PaymentsFragment) open(R.id.menu_payment)).getView();
        EditText holder = (EditText) page.findViewById(R.id.EditText_holder);
        holder.setText(" ");
        page.findViewById(R.id.imageButton).performClick();
        assertEquals("This field is required", holder.getError());

        holder.setText("Sara Ali");
        Global.customer.setId(99);
        saveAndSee(page, "Server error");
        // The expected text differs from the one before, so the wait cannot pass on the earlier
        // toast.
        server.stop();
        saveAndSee(page, "Something went wrong");
    }

    @Test
    public void tellsOfAnErrorStatus() throws Exception {
        View page = ((PaymentsFragment) open(R.id.menu_payment)).getView();
        answerEveryCallWith(500);
        saveAndSee(page, "Server error");
    }

    @Test
    public void registrationReplyAfterLeavingIsStillShown() throws Exception {
        Fragment payments = open(R.id.menu_payment);
        Global.RegMode = true;
        payments.getView().findViewById(R.id.imageButton).performClick();
        // commitNow removes the page before the reply can arrive.
        main.getSupportFragmentManager().beginTransaction().remove(payments).commitNow(); // the user leaves
        waitFor(() -> "Saved".equals(ShadowToast.getTextOfLatestToast()));
    }
}
