/*
 * Drives the sign-in screen through email and password, field checks, a wrong password, and the
 * Facebook button. Before each test, location permission is granted, Global.customer is cleared
 * and a fresh activity is set up. The Facebook account is read from the facebook.* system
 * properties, so tests set these before clicking, and they are cleared after each test so one
 * test's profile cannot leak into the next.
 */
package com.calbeto.qahwa.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.calbeto.qahwa.AppTest;
import com.calbeto.qahwa.R;
import com.calbeto.qahwa.utils.Global;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class SplashSignInActivityTest extends AppTest {
    private Activity activity;

    @Before
    public void open() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Global.customer is static, so a customer signed in by an earlier test would otherwise
        // still be set.
        Global.customer = null;
        activity = Robolectric.setupActivity(SplashSignInActivity.class);
    }

    @After
    public void clearFacebook() {
        System.clearProperty("facebook.id");
        System.clearProperty("facebook.name");
        System.clearProperty("facebook.email");
    }

    /**
     * Fills both fields and presses sign in. It returns the email field so callers can read the
     * error set on it.
     */
    private EditText signIn(String email, String password) {
        ((EditText) activity.findViewById(R.id.emailEditText)).setText(email);
        ((EditText) activity.findViewById(R.id.passwordEditText)).setText(password);
        activity.findViewById(R.id.signInButton).performClick();
        return activity.findViewById(R.id.emailEditText);
    }


    @Test
    public void signsInWithEmailAndPassword() throws Exception {
        signIn("sara@example.com", "coffee123");
        assertEquals(MainActivity.class.getName(), started(activity).getComponent().getClassName());
        assertEquals(1, Global.customer.getId());
        assertEquals("SARA1001", Global.customer.getReferral_code());
        // The OkHttp log lines are searched to make sure the password never shows up in logged
        // requests.
        assertTrue(ShadowLog.getLogsForTag("OkHttp").stream().noneMatch(log -> log.msg.contains("coffee123")));
    }

    @Test
    public void rejectsBadInputAndTellsWrongPassword() throws Exception {
        assertEquals("Please enter your email", signIn("", "coffee123").getError().toString());
        assertEquals("Please enter a valid email", signIn("sara@", "coffee123").getError().toString());
        signIn("sara@example.com", "");
        assertEquals("Please enter your password",
                ((EditText) activity.findViewById(R.id.passwordEditText)).getError().toString());
        signIn("sara@example.com", "latte456");
        // The wrong-password toast comes after the server answers, so it is polled. No activity
        // may start.
        waitFor(() -> "Wrong e-mail or password".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void facebookKnownAccountOpensMain() throws Exception {
        // Setting only a Facebook id the server already knows signs in directly as customer 2.
        System.setProperty("facebook.id", "100200300");
        activity.findViewById(R.id.ImageButtonFacebook).performClick();
        assertEquals(MainActivity.class.getName(), started(activity).getComponent().getClassName());
        assertEquals(2, Global.customer.getId());
    }

    @Test
    public void facebookUnknownAccountRegistersWithItsProfile() throws Exception {
        // With no Facebook id set, sign-in fails with a toast.
        activity.findViewById(R.id.ImageButtonFacebook).performClick();
        waitFor(() -> "Sign in failed".equals(ShadowToast.getTextOfLatestToast()));

        // An id the server does not know, together with a name and email, opens registration in
        // EditProfileActivity with the profile already filled in and RegMode on.
        System.setProperty("facebook.id", "555");
        System.setProperty("facebook.name", "Nour Saleh");
        System.setProperty("facebook.email", "nour@example.com");
        activity.findViewById(R.id.ImageButtonFacebook).performClick();
        assertEquals(EditProfileActivity.class.getName(), started(activity).getComponent().getClassName());
        assertTrue(Global.RegMode);
        assertEquals("Nour Saleh", Global.customer.getFirst_name());
        assertEquals("nour@example.com", Global.customer.getEmail());
        assertEquals("555", Global.customer.getFacebook_id());

        answerEveryCallWith(204); // a check answered without a body: no account either
        activity.findViewById(R.id.ImageButtonFacebook).performClick();
        assertEquals(EditProfileActivity.class.getName(), started(activity).getComponent().getClassName());
    }
}
