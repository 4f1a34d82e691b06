/*
 * Base for the menu-page tests: signIn runs before every test, and open then builds a fresh
 * MainActivity and switches its container to the page behind a menu item.
 */
package com.calbeto.qahwa.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;

import com.calbeto.qahwa.AppTest;
import com.calbeto.qahwa.R;
import com.calbeto.qahwa.activities.MainActivity;
import com.calbeto.qahwa.api.ApiHelper;
import com.calbeto.qahwa.api.QahwaService;
import com.calbeto.qahwa.models.Customer;
import com.calbeto.qahwa.utils.Global;

import org.junit.Before;
import org.robolectric.Robolectric;

import retrofit.GsonConverterFactory;
import retrofit.Retrofit;

/** Signs the seed customer in as the server's login answers it; opens a page of MainActivity from its menu. */
public abstract class MainPageTest extends AppTest {
    /**
     * Set by open, or directly by subclasses that build the activity themselves; it gives access
     * to the fragment manager and the activity shadow.
     */
    protected MainActivity main;

    /**
     * A separate Retrofit client on the app's server URL, so tests can read and change server
     * state without going through any page.
     */
    protected static QahwaService api() {
        return new Retrofit.Builder().baseUrl(ApiHelper.SERVER_URL).addConverterFactory(GsonConverterFactory.create())
                .build().create(QahwaService.class);
    }

    protected static Customer login(String email, String password) throws Exception {
        return api().login(email, password).execute().body();
    }

    @Before
    public void signIn() throws Exception {
        // Stored in Global.customer, which the pages use as the signed-in customer; tests may
        // replace it before opening a page.
        Global.customer = login("sara@example.com", "coffee123");
    }

    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T open(int menuId) throws Exception {
        main = Robolectric.setupActivity(MainActivity.class);
        while (shadowOf(main).getNextStartedActivity() != null) ;
        shadowOf(main).clickMenuItem(menuId);
        // Runs the queued main-looper tasks so the fragment transaction from the click has taken
        // effect before the container is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The cast is unchecked because of erasure, so a wrong type shows up as a
        // ClassCastException where the caller assigns or casts the result.
        return (T) main.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
