/*
 * Checks the cart action view in MainActivity's toolbar. The badge shows the summed item count,
 * turns into "9+" above nine, and hides together with the icon when the cart is empty. Tapping the
 * icon starts CartActivity.
 */
package com.calbeto.qahwa.orders.cart.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.calbeto.qahwa.AppTest;
import com.calbeto.qahwa.R;
import com.calbeto.qahwa.activities.MainActivity;
import com.calbeto.qahwa.orders.OrdersManager;
import com.calbeto.qahwa.orders.model.OrderProduct;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class CartActionProviderTest extends AppTest {
    private OrdersManager orders;

    @Before
    public void signIn() {
        orders = signInWithEmptyCart();
    }

    /**
     * A bare item with only a count, put under outlet 1, is enough for the badge, which counts
     * quantities.
     */
    private void add(int count) {
        OrderProduct item = new OrderProduct();
        item.setCount(count);
        orders.addToCart(item, 1).toBlocking().first();
    }

    private View cartView(MainActivity activity) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // The cart menu item uses a custom action view, and the badge and icon are looked up
        // inside it.
        return MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.menu_cart));
    }

    private TextView badge(MainActivity activity) {
        return (TextView) cartView(activity).findViewById(R.id.cart_items_count_badge_text_view);
    }

    @Test
    public void badgeCountsItemsAndOpensCart() throws Exception {
        add(1);
        add(2);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The badge fills asynchronously, and 1 + 2 items must read "3", not the two rows.
        waitFor(() -> "3".equals(badge(activity).getText().toString()));
        cartView(activity).findViewById(R.id.cart_icon_image_view).performClick();
        assertEquals(CartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyCartHidesBadgeAndTenItemsShowMax() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // With an empty cart the badge and the cart icon are both GONE.
        waitFor(() -> badge(main.get()).getVisibility() == View.GONE);
        assertEquals(View.GONE, cartView(main.get()).findViewById(R.id.cart_icon_image_view).getVisibility());

        add(10);
        main.pause().resume(); // back from ordering: the badge reloads
        // Ten items exceed the badge limit, so it shows "9+" instead of the number.
        waitFor(() -> "9+".equals(badge(main.get()).getText().toString()));
    }
}
