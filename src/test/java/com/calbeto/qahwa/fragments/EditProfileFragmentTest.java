/*
 * Checks the profile screen in two modes. In registration, it is opened from the sign-in register
 * button as EditProfileActivity. In editing, it is opened from the main menu. The tests fill the
 * fields, set the country code spinner, pick a birth date in the calendar dialog and choose a
 * photo from camera or gallery. The first photo choice asks for storage permission, and
 * allowStorage grants it and returns the intent that follows. Saved data is checked by signing in
 * again with login, which shows how it is stored: the phone with its "05" prefix, the date as
 * yyyy/MM/dd, and the photo path by customer id.
 */
package com.calbeto.qahwa.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.calbeto.qahwa.R;
import com.calbeto.qahwa.activities.CarSettingsActivity;
import com.calbeto.qahwa.activities.EditProfileActivity;
import com.calbeto.qahwa.activities.SplashSignInActivity;
import com.calbeto.qahwa.models.Customer;
import com.calbeto.qahwa.utils.Global;
import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

public class EditProfileFragmentTest extends MainPageTest {
    /**
     * This holds the activity that field() reads from: either the registration screen or
     * MainPageTest's main activity.
     */
    private AppCompatActivity activity;
    /**
     * Only openRegistration sets this controller, so tests that destroy it must open registration
     * first.
     */
    private ActivityController<EditProfileActivity> screen;

    @Before
    public void setUp() {
        // Location permission is granted before each test so opening these screens does not stop
        // at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void openRegistration() throws Exception {
        Global.customer = null;
        Activity signIn = Robolectric.setupActivity(SplashSignInActivity.class);
        signIn.findViewById(R.id.registerButton).performClick();
        // The registration screen is built from the intent the sign-in screen started, so it gets
        // the same extras as in the app.
        screen = Robolectric.buildActivity(EditProfileActivity.class, started(signIn)).setup();
        activity = screen.get();
        Spinner codes = (Spinner) activity.findViewById(R.id.country_codes_spinner);
        // The country codes come from the server, so the test waits until the spinner holds three
        // entries.
        waitFor(() -> codes.getCount() == 3);
    }

    private EditText field(int id) {
        return (EditText) activity.findViewById(id);
    }

    private void fill(String name, String email, String password, int country, String phone) throws Exception {
        field(R.id.etCustomerName).setText(name);
        field(R.id.etEmail).setText(email);
        field(R.id.etPassword).setText(password);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // lay the spinner out
        ((Spinner) activity.findViewById(R.id.country_codes_spinner)).setSelection(country);
        field(R.id.etPhoneNumber).setText(phone);
        TextView start = (TextView) activity.findViewById(R.id.phone_start_text_view);
        // The phone prefix label shows "05" once a country is chosen and "Code" for entry 0, so
        // this wait confirms the selection has taken effect.
        waitFor(() -> start.getText().toString().equals(country > 0 ? "05" : "Code"));
    }

    private void pickBirthDate(int year, int month, int day) {
        activity.findViewById(R.id.etCustomerAge).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CalendarDatePickerDialogFragment picker = (CalendarDatePickerDialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("1");
        // Months start at zero, so (1995, 5, 20) is shown as 20-06-1995.
        picker.onDayOfMonthSelected(year, month, day);
        picker.getView().findViewById(R.id.done_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Grants the storage that choosing a photo asked for first; the chosen source opens then. */
    private Intent allowStorage() throws Exception {
        // Under Robolectric, the permission request with code 123 shows up as a started activity.
        // Granting it and calling onRequestPermissionsResult lets the chosen camera or gallery
        // source open next.
        assertEquals(123, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started(activity).getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(123, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        return started(activity);
    }

    private void save() {
        activity.findViewById(R.id.btnCustomerSignUp).performClick();
    }


    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void registersWithPhotoThenOpensCarSettings() throws Exception {
        openRegistration();
        fill("Huda Karim", "huda@example.com", "mocha789", 1, "01112223");
        pickBirthDate(1995, 5, 20);
        assertEquals("20-06-1995", ((TextView) activity.findViewById(R.id.etCustomerAge)).getText().toString());

        View photo = activity.findViewById(R.id.imgCustomerLogo);
        photo.performClick();
        activity.findViewById(R.id.camera).performClick();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, allowStorage().getAction());
        photo.performClick();
        activity.findViewById(R.id.gallery).performClick();
        Intent chooser = started(activity);
        // The gallery opens a chooser that wraps a GET_CONTENT intent.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        File image = File.createTempFile("photo", ".png");
        // An 8 by 8 PNG is written to a real file, so the screen has an image it can load from the
        // returned URI.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", image);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        shadowOf(Looper.getMainLooper()).idle();

        save();
        assertEquals(CarSettingsActivity.class.getName(), started(activity).getComponent().getClassName());
        Customer saved = login("huda@example.com", "mocha789");
        assertEquals("Huda Karim", saved.getFirst_name());
        // Country 1 plus "01112223" is stored as "0501112223": the "05" prefix followed by the
        // digits typed.
        assertEquals("0501112223", saved.getPhone_number());
        assertEquals(1, saved.getPhone_rule_id());
        assertEquals("1995/06/20", saved.getBirth_date());
        // The uploaded photo is stored under the new customer's id.
        assertEquals("uploads/customers/" + saved.getId() + ".jpg", saved.getPhoto());
    }

    @Test
    public void registrationRejectsMissingFieldsBadPhoneAndTakenEmail() throws Exception {
        openRegistration();
        save();
        assertEquals("This field is required", field(R.id.etCustomerName).getError().toString());
        assertEquals("This field is required", field(R.id.etEmail).getError().toString());
        assertEquals("Password is required", field(R.id.etPassword).getError().toString());
        assertEquals("Select a country code", field(R.id.etPhoneNumber).getError().toString());
        assertEquals("This field is required",
                ((TextView) activity.findViewById(R.id.etCustomerAge)).getError().toString());

        // A seven-digit number and an email without a domain both fail the checks. The nine-digit
        // number used below passes.
        fill("Huda Karim", "huda@", "mocha789", 1, "0111222");
        pickBirthDate(1995, 5, 20);
        save();
        assertEquals("Invalid e-mail", field(R.id.etEmail).getError().toString());
        assertEquals("Invalid phone number", field(R.id.etPhoneNumber).getError().toString());

        fill("Huda Karim", "sara@example.com", "mocha789", 1, "01112223");
        save();
        // A well-formed form with an email that is already registered is only rejected by the
        // server, so the toast is polled and no next screen may start.
        waitFor(() -> "This e-mail is already registered".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void registrationOutlivesLeavingWhileSaving() throws Exception {
        openRegistration();
        fill("Huda Karim", "huda@example.com", "mocha789", 1, "01112223");
        pickBirthDate(1995, 5, 20);
        save();
        View progress = activity.findViewById(R.id.layoutProgressBar);
        // The screen is destroyed mid-save, and the progress view must still end up hidden.
        screen.pause().stop().destroy();
        waitFor(() -> progress.getVisibility() == View.GONE);
    }

    @Test
    public void loadsAgainAfterLeavingAndReadsBirthDateAsSaved() throws Exception {
        Global.RegMode = false;
        // A stored birth date in dd-MM-yyyy form must appear unchanged after the screen has been
        // stopped and started before resuming.
        Global.customer.setBirth_date("20-06-1995");
        activity = Robolectric.buildActivity(EditProfileActivity.class).create().start().stop().start().resume().get();
        TextView age = (TextView) activity.findViewById(R.id.etCustomerAge);
        waitFor(() -> "20-06-1995".equals(age.getText().toString()));
        pickBirthDate(1996, 0, 2);
        assertEquals("02-01-1996", age.getText().toString());
    }

    @Test
    public void editsProfileFromMainAndSharesReferralCode() throws Exception {
        open(R.id.menu_profile);
        activity = main;
        EditText name = field(R.id.etCustomerName);
        waitFor(() -> "Sara Ali".equals(name.getText().toString()));
        assertEquals("0501234567", field(R.id.etPhoneNumber).getText().toString());
        assertEquals("15-03-1990", ((TextView) activity.findViewById(R.id.etCustomerAge)).getText().toString());
        // The password field is hidden when editing an existing profile.
        assertEquals(View.GONE, field(R.id.etPassword).getVisibility());
        assertEquals("SARA1001", ((TextView) activity.findViewById(R.id.textView_redeemCode)).getText().toString());

        View photo = activity.findViewById(R.id.imgCustomerLogo);
        photo.performClick();
        activity.findViewById(R.id.gallery).performClick();
        // Here the gallery goes straight to a chooser once storage is granted.
        assertEquals(Intent.ACTION_CHOOSER, allowStorage().getAction());
        photo.performClick();
        activity.findViewById(R.id.camera).performClick();
        // The camera runs with no new permission request, since storage was granted just above.
        // Its result carries the picture as a "data" bitmap extra.
        shadowOf(activity).receiveResult(started(activity), Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));

        name.setText("Sara Nasser");
        field(R.id.etPhoneNumber).setText("0509876543");
        save();
        waitFor(() -> "Saved".equals(ShadowToast.getTextOfLatestToast()));
        Customer saved = login("sara@example.com", "coffee123");
        assertEquals("Sara Nasser", saved.getFirst_name());
        assertEquals("0509876543", saved.getPhone_number());
        // The edited photo is stored under customer 1's id.
        assertEquals("uploads/customers/1.jpg", saved.getPhoto());

        activity.findViewById(R.id.tvRedeemCodeShare).performClick();
        // Sharing opens a chooser whose inner intent carries the referral code in its text.
        Intent share = started(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("SARA1001"));
    }
}
