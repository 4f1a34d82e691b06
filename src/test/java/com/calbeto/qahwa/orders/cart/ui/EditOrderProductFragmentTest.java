/*
 * Opens EditOrderProductActivity for a latte already in the cart, switches its size and its
 * flavour add-on, and checks the stored cart item is replaced. A second test shows that Done on an
 * item no longer in the cart opens the error screen.
 */
package com.calbeto.qahwa.orders.cart.ui;

import static com.calbeto.qahwa.orders.OrdersManagerTest.emptyCart;
import static com.calbeto.qahwa.orders.OrdersManagerTest.latte;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.calbeto.qahwa.AppTest;
import com.calbeto.qahwa.R;
import com.calbeto.qahwa.activities.ConnectivityErrorActivity;
import com.calbeto.qahwa.orders.OrdersManager;
import com.calbeto.qahwa.orders.model.OrderProduct;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class EditOrderProductFragmentTest extends AppTest {
    private OrdersManager manager;

    /** Puts a latte in the emptied cart and opens it for editing. */
    private Activity editLatte() throws Exception {
        manager = emptyCart();
        OrderProduct latte = latte(1);
        manager.addToCart(latte, 1).toBlocking().first();
        // The start intent carries the same latte object that was added, so the edit can find it
        // in the cart.
        return Robolectric.buildActivity(EditOrderProductActivity.class,
                EditOrderProductActivity.getStartIntent(RuntimeEnvironment.getApplication(), latte)).setup().get();
    }

    @Test
    public void changesSizeAndFlavourOfACartItem() throws Exception {
        Activity activity = editLatte();
        TextView large = (TextView) activity.findViewById(R.id.textView_addone3_price);
        // Sizes load asynchronously, and the third size button's price showing 16 means they are
        // on screen.
        waitFor(() -> large.getText().toString().equals("16 AED"));

        // The third size button picks the size with id 3.
        activity.findViewById(R.id.button_addone3).performClick();
        activity.findViewById(R.id.flavor_addon_image_view).performClick();
        // Opening the flavour category relabels the option buttons, and the second one becomes
        // Caramel.
        assertEquals("Caramel", ((TextView) activity.findViewById(R.id.textView_addone2_name)).getText().toString());
        activity.findViewById(R.id.button_addone2).performClick();
        activity.findViewById(R.id.done_text_view).performClick();
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        OrderProduct edited = manager.loadCart().toBlocking().first().getOrder().getOrderProducts().get(0);
        assertEquals(3, edited.getSizeId());
        // Size price 16 plus Caramel 2. It is compared with a zero delta as floating values.
        assertEquals(16 + 2, edited.getPrice(), 0);
        // The new flavour replaces vanilla and is not added beside it, leaving one add-on.
        assertEquals(1, edited.getOrderProductAddons().size());
        assertEquals("Caramel", edited.getOrderProductAddons().get(0).getName());
    }

    @Test
    public void doneOnAnItemNoLongerInTheCartOpensErrorScreen() throws Exception {
        Activity activity = editLatte();
        waitFor(() -> ((TextView) activity.findViewById(R.id.textView_addone3_price)).getText().length() > 0);
        manager.clearCart().toBlocking().first(); // emptied meanwhile

        activity.findViewById(R.id.done_text_view).performClick();
        // Done cannot update a missing item, and the screen routes to the connectivity error
        // screen.
        assertEquals(ConnectivityErrorActivity.class.getName(), started(activity).getComponent().getClassName());
    }
}
