/*
 * Checks the car settings page, both from the main menu and as CarSettingsActivity during
 * registration. It covers loading the saved car, saving a new one, the checks made before saving,
 * and a retry from the connectivity error screen. Page content counts as loaded once main_content
 * becomes visible. Saved values are confirmed by signing in again with login from MainPageTest.
 */
package com.calbeto.qahwa.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.calbeto.qahwa.R;
import com.calbeto.qahwa.activities.CarSettingsActivity;
import com.calbeto.qahwa.activities.ConnectivityErrorActivity;
import com.calbeto.qahwa.activities.MainActivity;
import com.calbeto.qahwa.models.Customer;
import com.calbeto.qahwa.utils.Global;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import qahwa.server.Server;

public class CarSettingsFragmentTest extends MainPageTest {
    /**
     * main_content only becomes visible once the page has finished loading, so the test waits for
     * that instead of a fixed delay.
     */
    private static View loaded(Activity activity) throws Exception {
        View page = activity.findViewById(R.id.main_content);
        waitFor(() -> page.getVisibility() == View.VISIBLE);
        return page;
    }

    private static String selected(View page, int spinner) {
        // String.valueOf turns an empty selection into "null" instead of throwing.
        return String.valueOf(((Spinner) page.findViewById(spinner)).getSelectedItem());
    }

    @Test
    public void showsTheCarAndSavesAnother() throws Exception {
        open(R.id.menu_car);
        View page = loaded(main);
        assertEquals("Toyota", selected(page, R.id.spinner_cars));
        assertEquals("Land Cruiser", selected(page, R.id.spinner_car_model));
        assertEquals("A 12345", ((EditText) page.findViewById(R.id.EditText_car_number)).getText().toString());
        // The skip button stays invisible when the page is opened outside registration.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.button_skipCar).getVisibility());

        ((Spinner) page.findViewById(R.id.spinner_cars)).setSelection(1);
        // Choosing another brand reloads the model list, which first shows its placeholder.
        // Waiting for it keeps the model chosen next from being reset.
        waitFor(() -> "Select Car Model".equals(selected(page, R.id.spinner_car_model)));
        ((Spinner) page.findViewById(R.id.spinner_car_model)).setSelection(2);
        ((EditText) page.findViewById(R.id.EditText_car_number)).setText("B 777");
        ((EditText) page.findViewById(R.id.EditText_car_color)).setText("Black");
        ((EditText) page.findViewById(R.id.EditText_car_note)).setText("By the gate");
        // The reloaded list can arrive after the selection was made, so the test waits until the
        // model shows as chosen.
        waitFor(() -> "Altima".equals(selected(page, R.id.spinner_car_model)));
        page.findViewById(R.id.imageButton).performClick();
        waitFor(() -> "Saved".equals(ShadowToast.getTextOfLatestToast()));

        // The server stores ids rather than names: brand item 1 is saved as "2" and model item 2
        // as "4".
        Customer saved = login("sara@example.com", "coffee123");
        assertEquals("2", saved.getCar_brand());
        assertEquals("4", saved.getCar_model());
        assertEquals("B 777", saved.getCar_number());
        assertEquals("Black", saved.getCar_model_year());
        assertEquals("By the gate", saved.getCar_note());
    }

    @Test
    public void skipsOrSavesToMainWhileRegistering() throws Exception {
        Global.RegMode = true;
        // During registration, both skip and save must close the page and open MainActivity.
        for (int button : new int[]{R.id.button_skipCar, R.id.imageButton}) {
            Activity activity = Robolectric.setupActivity(CarSettingsActivity.class);
            loaded(activity).findViewById(button).performClick();
            waitFor(activity::isFinishing);
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void loadsAgainAfterLeavingAndOutlivesItsSave() throws Exception {
        Global.RegMode = true;
        ActivityController<CarSettingsActivity> screen = Robolectric.buildActivity(CarSettingsActivity.class).create().start();
        // The stop and start before resume make the page load again after being left. Save is then
        // pressed on that second load.
        loaded(screen.stop().start().resume().get()).findViewById(R.id.imageButton).performClick();
        View progress = screen.get().findViewById(R.id.layoutProgressBar);
        screen.pause().stop().destroy();
        // The activity is destroyed while still saving, and the progress view must still end up
        // hidden when the save completes.
        waitFor(() -> progress.getVisibility() == View.GONE);
    }

    @Test
    public void refusesBrandPlaceholderWithoutCustomer() throws Exception {
        Global.customer = null;
        View page = loaded(Robolectric.setupActivity(CarSettingsActivity.class));
        Spinner models = (Spinner) page.findViewById(R.id.spinner_car_model);
        ((Spinner) page.findViewById(R.id.spinner_cars)).setSelection(1);
        waitFor(() -> models.getCount() == 3);
        ((Spinner) page.findViewById(R.id.spinner_cars)).setSelection(0);
        waitFor(() -> models.getCount() == 1);
        page.findViewById(R.id.imageButton).performClick();
        assertEquals("Select Car", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusesToSaveWithoutCarOrNumber() throws Exception {
        // This account has no car saved, so the brand spinner shows its placeholder.
        Global.customer = login("omar@example.com", "latte456");
        open(R.id.menu_car);
        View page = loaded(main);
        assertEquals("Select Car Brand", selected(page, R.id.spinner_cars));
        page.findViewById(R.id.imageButton).performClick();
        assertEquals("Select Car", ShadowToast.getTextOfLatestToast());

        ((Spinner) page.findViewById(R.id.spinner_cars)).setSelection(1);
        waitFor(() -> ((Spinner) page.findViewById(R.id.spinner_car_model)).getCount() == 3);
        page.findViewById(R.id.imageButton).performClick();
        // Once a brand is chosen, the next check to fail is the empty car number.
        assertEquals("This field is required", ((EditText) page.findViewById(R.id.EditText_car_number)).getError());
    }

    @Test
    public void retriesLoadingFromErrorScreenAndReportsAFailedSave() throws Exception {
        // With the server down, loading starts the error screen. That screen is started after a
        // network call, so it is polled for.
        server.stop();
        Activity activity = Robolectric.setupActivity(CarSettingsActivity.class);
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(ConnectivityErrorActivity.class.getName(), next[0].getComponent().getClassName());

        // The server is restarted on its old port before RESULT_OK, so the reload shows the saved
        // car again.
        server = Server.start(server.getPort());
        shadowOf(activity).receiveResult(next[0], Activity.RESULT_OK, null);
        View page = loaded(activity);
        assertEquals("Toyota", selected(page, R.id.spinner_cars));

        // Every call now gets 404, so the save fails with "Server error".
        answerEveryCallWith(404);
        page.findViewById(R.id.imageButton).performClick();
        waitFor(() -> "Server error".equals(ShadowToast.getTextOfLatestToast()));
    }
}
