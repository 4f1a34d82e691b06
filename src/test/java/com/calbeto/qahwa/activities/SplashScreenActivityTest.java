/*
 * Checks where the splash screen sends the user. It goes to sign-in with no saved user, to
 * MainActivity when a customer has been saved with UserHelper, and to the connectivity error
 * screen when the test server is down. The last test shows that after a successful retry, leaving
 * the splash screen and coming back loads again and moves on.
 */
package com.calbeto.qahwa.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.calbeto.qahwa.AppTest;
import com.calbeto.qahwa.models.Customer;
import com.calbeto.qahwa.models.UserHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import qahwa.server.Server;

public class SplashScreenActivityTest extends AppTest {

    @Test
    public void opensSignInWithoutSavedUser() throws Exception {
        Activity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        assertEquals(SplashSignInActivity.class.getName(), started(splash).getComponent().getClassName());
    }

    @Test
    public void opensMainForSavedUser() throws Exception {
        Customer customer = new Customer();
        customer.setId(1);
        // A customer with an id is saved before the splash screen is created, because the saved
        // user is read during setup.
        UserHelper.saveUser(customer);
        Activity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        assertEquals(MainActivity.class.getName(), started(splash).getComponent().getClassName());
    }

    @Test
    public void opensErrorScreenWhenServerIsDown() throws Exception {
        server.stop();
        Activity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        assertEquals(ConnectivityErrorActivity.class.getName(), started(splash).getComponent().getClassName());
    }

    @Test
    public void loadsAgainWhenReopenedDuringARetry() throws Exception {
        server.stop();
        ActivityController<SplashScreenActivity> controller = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Intent error = started(controller.get());
        // The server restarts on its old port so the load after RESULT_OK can reach it.
        server = Server.start(server.getPort());
        shadowOf(controller.get()).receiveResult(error, Activity.RESULT_OK, null);
        // Going through pause, stop, start and resume again makes the splash screen load once
        // more. With no saved user, that load ends on sign-in.
        controller.pause().stop().start().resume();
        assertEquals(SplashSignInActivity.class.getName(), started(controller.get()).getComponent().getClassName());
    }
}
