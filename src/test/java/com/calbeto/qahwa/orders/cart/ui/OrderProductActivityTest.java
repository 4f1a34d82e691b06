/*
 * Drives OrderProductActivity as an outlet menu opens it. The product goes in through the static
 * productDetails field, and the brand and outlet go in as intent extras. Tests pick a size, then
 * add-ons through the category icons and the three shared option buttons. They check the
 * validation toasts, the dialog that swaps a cart holding another outlet's item, the error screen
 * for an unknown product, and that nothing is started after the screen is destroyed.
 */
package com.calbeto.qahwa.orders.cart.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.calbeto.qahwa.AppTest;
import com.calbeto.qahwa.R;
import com.calbeto.qahwa.activities.ConnectivityErrorActivity;
import com.calbeto.qahwa.models.Brand;
import com.calbeto.qahwa.models.Outlet;
import com.calbeto.qahwa.models.Product;
import com.calbeto.qahwa.models.ProductDetails;
import com.calbeto.qahwa.orders.OrdersManager;
import com.calbeto.qahwa.orders.model.OrderProduct;
import com.calbeto.qahwa.orders.model.OrderProductAddon;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class OrderProductActivityTest extends AppTest {
    private OrderProductActivity activity;
    private OrdersManager orders;

    @Before
    public void signIn() {
        orders = signInWithEmptyCart();
    }

    /** Opens a product as the menu of outlet 1 (Bean Street, Marina) does. */
    private void open(int id, String name) {
        // setup() runs the whole lifecycle, so the activity is resumed and visible.
        activity = build(id, name).setup().get();
    }

    private ActivityController<OrderProductActivity> build(int id, String name) {
        Gson gson = new Gson();
        // Gson's fromJson on a string parses leniently, which allows these unquoted keys and
        // single-quoted values.
        Brand brand = gson.fromJson("{id:'1',name:'Bean Street',primary_color:'#6F4E37',country_id:1}", Brand.class);
        Outlet outlet = gson.fromJson("{id:1,name:'Marina',lat:'25.08',lon:'55.14'}", Outlet.class);
        outlet.setBrand(brand);
        // productDetails is static, so each build replaces it before the activity reads it.
        OrderProductActivity.productDetails = new ProductDetails();
        // Only id and name are set. The sizes appear later, which is why the tests wait for the
        // first size button's name.
        OrderProductActivity.productDetails.setProduct(gson.fromJson("{id:" + id + ",name:'" + name + "'}", Product.class));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderProductActivity.class)
                .putExtra(OrderProductActivity.EXTRA_BRAND, brand).putExtra(OrderProductActivity.EXTRA_OUTLET, outlet);
        return Robolectric.buildActivity(OrderProductActivity.class, intent);
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void addToCartAndExpect(String toast) {
        tap(R.id.add_to_cart_text_view);
        // The toast is read right after the tap, so validation must show it synchronously.
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    private List<OrderProduct> cart() {
        return orders.loadCart().toBlocking().first().getOrder().getOrderProducts();
    }

    private List<String> addons(OrderProduct item) {
        List<String> out = new ArrayList<>();
        // Each add-on becomes "id x quantity", for example "1x2" for two units of the first sugar
        // type.
        for (OrderProductAddon a : item.getOrderProductAddons()) out.add(a.getAddonsId() + "x" + a.getQuantity());
        return out;
    }

    @Test
    public void ordersSizeAndAddOnsIntoTheCart() throws Exception {
        open(1, "Latte");
        waitFor(() -> "Small".equals(text(R.id.textView_addone1_name)));
        tap(R.id.button_addone2); // Medium, 14
        // Opening the sugar category and pressing plus twice sets the quantity to 2 before the
        // sugar type is picked.
        tap(R.id.imageView_suger);
        tap(R.id.plusImageButton);
        tap(R.id.plusImageButton);
        tap(R.id.button_addone1); // White, two
        tap(R.id.imageView_milk);
        tap(R.id.button_addone3); // Almond, 3
        tap(R.id.imageView_flavor);
        tap(R.id.button_addone1); // Vanilla, 2
        tap(R.id.imageView_extra_shot);
        tap(R.id.button_addone1); // Single, 3
        tap(R.id.add_to_cart_text_view);
        waitFor(activity::isFinishing);
        assertEquals("Added to cart", ShadowToast.getTextOfLatestToast());

        assertEquals(1, cart().size());
        OrderProduct item = cart().get(0);
        assertEquals(1, item.getProductId());
        assertEquals(2, item.getSizeId());
        // Medium 14, Almond 3, Vanilla 2 and a single shot 3 make 22. Sugar adds nothing.
        assertEquals(22, item.getPrice(), 0);
        // Only the sugar entry carries a quantity, and the other add-ons hold 0.
        assertEquals(List.of("1x2", "6x0", "7x0", "10x0"), addons(item));
    }

    @Test
    public void checksSizeAndSugarAndKeepsOneOutletPerCart() throws Exception {
        OrderProduct other = new OrderProduct();
        other.setCount(1);
        // The cart starts with an item of outlet 2, while this screen belongs to outlet 1.
        orders.addToCart(other, 2).toBlocking().first();
        open(2, "Americano");
        waitFor(() -> "Small".equals(text(R.id.textView_addone1_name)));
        // Adding with no size chosen is refused.
        addToCartAndExpect("Please select a size");
        tap(R.id.button_addone1); // Small
        // The coffee sugar icon switches the shared buttons to the "Coffee Taste" category.
        tap(R.id.imageView_coffee_sugar);
        assertEquals("Coffee Taste", text(R.id.textView_addones_category));
        tap(R.id.button_addone3); // Strong
        tap(R.id.imageView_suger);
        tap(R.id.plusImageButton);
        // A sugar amount without a sugar type is refused.
        addToCartAndExpect("Please select sugar type");
        tap(R.id.button_addone1); // White
        tap(R.id.minsImageButton);
        // Minus takes the sugar count from 1 to 0, which is refused.
        addToCartAndExpect("Please specify how many sugar");
        tap(R.id.plusImageButton);

        tap(R.id.add_to_cart_text_view); // the cart holds outlet 2's item
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);
        assertEquals(1, cart().size());
        assertEquals(1, cart().get(0).getOutletId());
        // The taste choice with quantity 0 and one white sugar.
        assertEquals(List.of("14x0", "1x1"), addons(cart().get(0)));
    }

    @Test
    public void unknownProductOpensErrorScreen() throws Exception {
        open(99, "Gone");
        // The server knows no product 99, and the screen routes to the error screen.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(ConnectivityErrorActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        ActivityController<OrderProductActivity> left = build(99, "Gone").create();
        Thread.sleep(500); // the answer has come, not yet handled
        left.destroy(); // the user left the screen
        shadowOf(Looper.getMainLooper()).idle();
        // The answer, handled after destroy, must not start any screen.
        assertNull(shadowOf(left.get()).getNextStartedActivity());
    }
}
