/*
 * Checks the redeem page opened from MainActivity's menu against the server's code rules, reading
 * each outcome from the toast it shows. redeem types a code, submits it and waits for the exact
 * toast, because the reply arrives later. Codes are entered as the customer that MainPageTest
 * signs in.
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

public class RedeemFragmentTest extends MainPageTest {
    private static void redeem(View page, String code, String toast) throws Exception {
        ((EditText) page.findViewById(R.id.EditText_RedeemCode)).setText(code);
        page.findViewById(R.id.imageButton).performClick();
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void acceptsAnotherCustomersCodeOnce() throws Exception {
        View page = ((RedeemFragment) open(R.id.menu_redeem)).getView();
        // A second use of the same valid code is refused, so the server keeps the first
        // redemption.
        redeem(page, "OMAR1002", "Code accepted, a free coffee is waiting for you");
        redeem(page, "OMAR1002", "You have already redeemed a code");
    }

    @Test
    public void refusesOwnUnknownOrNoCode() throws Exception {
        View page = ((RedeemFragment) open(R.id.menu_redeem)).getView();
        EditText code = (EditText) page.findViewById(R.id.EditText_RedeemCode);
        // An empty code gets the required error on the field itself.
        code.setText("");
        page.findViewById(R.id.imageButton).performClick();
        assertEquals("This field is required", code.getError());

        // The signed-in customer's own code and an unknown code each get their own refusal.
        redeem(page, "SARA1001", "You can't redeem your own code");
        redeem(page, "NOPE0000", "This code is not valid");
    }

    @Test
    public void registrationReplyAfterLeavingIsStillShown() throws Exception {
        Fragment redeem = open(R.id.menu_redeem);
        // In registration mode the reply must still be shown after the page is removed while the
        // request is running.
        Global.RegMode = true;
        ((EditText) redeem.getView().findViewById(R.id.EditText_RedeemCode)).setText("OMAR1002");
        redeem.getView().findViewById(R.id.imageButton).performClick();
        main.getSupportFragmentManager().beginTransaction().remove(redeem).commitNow(); // the user leaves
        waitFor(() -> "Code accepted, a free coffee is waiting for you".equals(ShadowToast.getTextOfLatestToast()));
    }
}
