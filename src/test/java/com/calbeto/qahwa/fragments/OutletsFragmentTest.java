/*
 * Exercises the outlets page that MainActivity first puts in its container. The page holds a map
 * with four outlet markers, a pager of outlet pages and a search field, and all three follow the
 * same selected outlet. start waits until the map has its four markers. Tests then select outlets
 * by marker, suggestion or pager and check the pager position, marker alpha and camera target.
 * Show menu and info windows must swap in ProductsFragment and set the current color. Other tests
 * cover recreation, restarts during or after loading, a failed load and marker sizing.
 */
package com.calbeto.qahwa.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.calbeto.qahwa.AppTest;
import com.calbeto.qahwa.R;
import com.calbeto.qahwa.activities.ConnectivityErrorActivity;
import com.calbeto.qahwa.activities.MainActivity;
import com.calbeto.qahwa.utils.PrefManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

public class OutletsFragmentTest extends AppTest {
    /**
     * Set by start; tests that skip start assign only what they use.
     */
    private MainActivity activity;
    private OutletsFragment outlets;
    private GoogleMap map;

    @Before
    public void signIn() {
        signInWithEmptyCart();
    }

    private void start() throws Exception {
        start(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /**
     * Takes a controller so a recreated activity can be checked the same way; the fragment and map
     * are read anew from the controller's current activity.
     */
    private void start(ActivityController<MainActivity> controller) throws Exception {
        activity = controller.get();
        outlets = (OutletsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // The map arrives through a callback, so the array holds it, and the wait covers both its
        // arrival and the placing of all four markers.
        GoogleMap[] m = new GoogleMap[1];
        ((SupportMapFragment) outlets.getChildFragmentManager().findFragmentByTag("MapFragment")).getMapAsync(g -> m[0] = g);
        waitFor(() -> m[0] != null && m[0].getMarkers().size() == 4);
        map = m[0];
    }

    private ViewPager pager() {
        return (ViewPager) outlets.getView().findViewById(R.id.outlets_view_pager);
    }

    /**
     * Finds a pager page by the tag format FragmentPagerAdapter gives its items,
     * android:switcher:<pager id>:<position>; only pages the adapter has already created are
     * found.
     */
    private View page(int position) {
        return outlets.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.outlets_view_pager + ":" + position).getView();
    }

    @Test
    public void markerSelectsOutletAndShowMenuOpensProducts() throws Exception {
        start();
        // Marker 1 in load order is the Downtown outlet, shown on pager page 1.
        Marker downtown = map.getMarkers().get(1);
        map.clickMarker(downtown);
        waitFor(() -> pager().getCurrentItem() == 1);
        assertEquals(View.VISIBLE, pager().getVisibility());
        assertEquals("Bean Street - Downtown", ((TextView) page(1).findViewById(R.id.outlet_name_text_view)).getText().toString());
        // The selected marker is drawn at full alpha and the camera moves onto it; the latitude
        // must match within 1e-6.
        assertEquals(1f, downtown.getAlpha(), 0);
        assertEquals(downtown.getPosition().latitude, map.getCameraPosition().target.latitude, 1e-6);

        // Show menu on the selected page swaps the container to ProductsFragment and makes that
        // outlet's color current.
        page(1).findViewById(R.id.show_menu_button).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ProductsFragment);
        assertEquals(Color.parseColor("#6F4E37"), PrefManager.getInstance().getCurrentColor()); // Bean Street's
    }

    @Test
    public void searchAndPagerSelectOutletAndInfoWindowOpensProducts() throws Exception {
        start();
        List<Marker> markers = map.getMarkers();
        AutoCompleteTextView search = (AutoCompleteTextView) outlets.getView().findViewById(R.id.search_edit_text);
        // Typing a prefix narrows the suggestions to one outlet.
        search.setText("Ola");
        waitFor(() -> search.getAdapter().getCount() == 1); // the suggestions (Robolectric shows no popup)
        // The item listener is called by hand at position 0; this selects that outlet and moves
        // the pager to its page, 2.
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);
        waitFor(() -> pager().getCurrentItem() == 2);
        assertEquals(1f, markers.get(2).getAlpha(), 0);

        // Moving the pager by hand selects outlet 0: its marker goes to full alpha and the
        // previously selected one drops back to 0.75.
        pager().setCurrentItem(0);
        waitFor(() -> markers.get(0).getAlpha() == 1f);
        assertEquals(0.75f, markers.get(2).getAlpha(), 0);

        // An info window opens products even for an outlet the pager has not selected, and that
        // outlet's color becomes current.
        map.clickInfoWindow(markers.get(3));
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ProductsFragment);
        assertEquals(Color.parseColor("#B5651D"), PrefManager.getInstance().getCurrentColor()); // Desert Brew's
    }

    @Test
    public void showMenuOpensProductsAfterRecreation() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        for (int round = 0; round < 2; round++) { // the second time with the pages that the system restores
            // recreate returns the same controller holding a new activity, so start reads a new
            // fragment and map in each round.
            start(round == 0 ? controller : controller.recreate());
            map.clickMarker(map.getMarkers().get(1));
            waitFor(() -> pager().getCurrentItem() == 1);
        }
        // Show menu must still work on page 1 as restored after recreation.
        page(1).findViewById(R.id.show_menu_button).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ProductsFragment);
    }

    @Test
    public void failedLoadOpensErrorScreen() throws Exception {
        // With the server stopped before the activity exists, the very first outlets load fails
        // and starts the error screen.
        server.stop();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(ConnectivityErrorActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void suggestionAfterRestartSelectsTheReloadedOutlet() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        outlets = (OutletsFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.container);
        // Waits until the pager holds all four outlets before searching.
        waitFor(() -> pager().getAdapter().getCount() == 4);
        AutoCompleteTextView search = (AutoCompleteTextView) outlets.getView().findViewById(R.id.search_edit_text);
        search.setText("Ola");
        waitFor(() -> search.getAdapter().getCount() == 1);
        // Keeps the suggestion object so the wait below can tell, by identity rather than
        // equality, when the list has been rebuilt from the reloaded outlets.
        Object before = search.getAdapter().getItem(0);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller.pause().stop().restart().start().resume(); // the outlets load anew
        // The text is set again on every poll so the filter runs against whichever outlets are
        // current at that moment.
        waitFor(() -> {
            search.setText("Ola");
            return search.getAdapter().getCount() == 1 && search.getAdapter().getItem(0) != before;
        });
        // Selecting the new suggestion must still move the pager to page 2, that outlet's index in
        // the reloaded list.
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);
        waitFor(() -> pager().getCurrentItem() == 2);
    }

    @Test
    public void markerSizeFollowsTheDensityNotThePhysicalDpi() throws Exception {
        start();
        DisplayMetrics metrics = outlets.getResources().getDisplayMetrics();
        metrics.xdpi = metrics.densityDpi * 1.5f; // a screen whose physical dpi is off its density bucket
        // Expects 28 dp times density, so at density 2 the result is 56 px whatever xdpi says.
        assertEquals(Math.round(28 * metrics.density), outlets.dpToPx(28));
    }

    @Test
    public void loadCutOffByLeavingStartsAgainOnReturn() throws Exception {
        // Only created and started, not resumed, so the load can be caught before it finishes.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start();
        outlets = (OutletsFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.container);
        GoogleMap[] m = new GoogleMap[1];
        ((SupportMapFragment) outlets.getChildFragmentManager().findFragmentByTag("MapFragment")).getMapAsync(g -> m[0] = g);
        while (m[0] == null) shadowOf(Looper.getMainLooper()).runOneTask(); // the outlets start to load
        controller.stop().restart().start().resume(); // the user leaves and comes back before they come
        // The pager must reach four outlets, which shows that the cut-off load was started again
        // rather than left unfinished.
        waitFor(() -> pager().getAdapter().getCount() == 4);
    }
}
