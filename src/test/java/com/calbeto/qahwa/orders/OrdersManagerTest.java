/*
 * Exercises OrdersManager against the server that AppTest runs. It checks that a cart keeps items
 * of one outlet only, that totals and item counts add up, that removals can be undone, and what a
 * checkout sends. The static helpers sign in, load reference data and build cart items the way the
 * product screen does, and the UI tests in other packages import them. Each test begins from
 * emptyCart, so carts never leak between tests.
 */
package com.calbeto.qahwa.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calbeto.qahwa.AppTest;
import com.calbeto.qahwa.data.CountriesDataSource;
import com.calbeto.qahwa.data.OutletsDataSource;
import com.calbeto.qahwa.models.Size;
import com.calbeto.qahwa.orders.model.Cart;
import com.calbeto.qahwa.orders.model.Order;
import com.calbeto.qahwa.orders.model.OrderProduct;
import com.calbeto.qahwa.orders.model.OrderProductAddon;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class OrdersManagerTest extends AppTest {
    /** Signs in customer 1, loads countries and outlets as the splash does and empties the cart. */
    public static OrdersManager emptyCart() throws Exception {
        // One flag per source. The lambdas may only write to array slots, because captured locals
        // must be effectively final.
        boolean[] loaded = new boolean[2];
        CountriesDataSource.getInstance().getCountries().subscribe(countries -> loaded[0] = true);
        OutletsDataSource.getInstance().loadOutlets(true, true).subscribe(outlets -> loaded[1] = true);
        // waitFor polls until both subscriptions have emitted, so sign-in runs only after
        // countries and outlets are loaded.
        waitFor(() -> loaded[0] && loaded[1]);
        return signInWithEmptyCart();
    }

    /** An item as OrderProductActivity builds it: one of a size, with add-ons, priced with them. */
    public static OrderProduct item(int productId, String name, String size, int outletId,
                                    OrderProductAddon... addons) throws Exception {
        Size chosen = new Size(new JSONObject(size));
        OrderProduct product = new OrderProduct();
        product.setId(productId); // the cart's own ids come from the clock, alike within a millisecond
        product.setName(name);
        product.setProductId(productId);
        product.setSizeId(chosen.getId());
        product.setSize(chosen);
        product.setCount(1);
        product.setOutletId(outletId);
        List<OrderProductAddon> list = new ArrayList<>();
        // The unit price is the size price plus each add-on's price. For example, latte() gives 14
        // + 2 = 16. The count is not multiplied in here.
        int price = chosen.getPrice();
        for (OrderProductAddon addon : addons) {
            list.add(addon);
            price += addon.price;
        }
        product.setOrderProductAddons(list);
        product.setPrice(price);
        return product;
    }

    /** Latte, medium (14), with vanilla (2). */
    public static OrderProduct latte(int outletId) throws Exception {
        OrderProductAddon vanilla = new OrderProductAddon();
        vanilla.setAddonsId(7);
        vanilla.setAddOnsCategoryId(3);
        vanilla.setName("Vanilla");
        vanilla.setCategory_name("Flavor");
        vanilla.price = 2;
        // org.json accepts the unquoted keys and single-quoted strings in this size literal.
        return item(1, "Latte", "{id: 2, name: 'Medium', price: 14}", outletId, vanilla);
    }

    public static OrderProduct americano(int outletId) throws Exception {
        return item(2, "Americano", "{id: 4, name: 'Small', price: 10}", outletId);
    }

    @Test
    public void keepsOneOutletCountsTotalsAndUndoesRemoval() throws Exception {
        OrdersManager manager = emptyCart();
        OrderProduct latte = latte(1), americano = americano(1);
        // toBlocking().first() waits for the first emission, which makes the asynchronous cart
        // call synchronous for the assertion.
        manager.addToCart(latte, 1).toBlocking().first();
        try {
            // The cart already holds an outlet 1 item, so adding an outlet 2 item must throw
            // IllegalArgumentException. The catch then checks that canAddToCart agrees.
            manager.addToCart(americano(2), 2).toBlocking().first();
            fail("added an item of another outlet");
        } catch (IllegalArgumentException expected) {
            assertFalse(manager.canAddToCart(2));
        }
        manager.addToCart(americano, 1).toBlocking().first();
        // The count is changed on the object that is already in the cart, and updateCartItem
        // stores it. The total becomes 16 + 3 × 10 = 46.
        americano.setCount(3);
        Cart cart = manager.updateCartItem(americano).toBlocking().first();
        assertEquals(16 + 3 * 10, cart.getTotalPrice());
        // The item count sums the counts rather than the rows: 1 latte + 3 americanos = 4.
        assertEquals(4, manager.loadCart().toBlocking().first().getItemsCount());

        manager.removeFromCart(latte).toBlocking().first();
        cart = manager.undoRemove().toBlocking().first();
        // Undo puts the latte back at index 0, the position it held before removal.
        assertEquals(latte.getId(), cart.getOrder().getOrderProducts().get(0).getId());

        manager.removeFromCart(latte).toBlocking().first();
        manager.removeFromCart(americano).toBlocking().first();
        assertTrue(manager.isCartEmpty());
        assertTrue(manager.canAddToCart(2));
        // After two removals, a single undo restores only the last one, the americano with count
        // 3. The cart is then locked to outlet 1 again and totals 3 × 10 = 30.
        manager.undoRemove().toBlocking().first();
        assertFalse(manager.canAddToCart(2));
        assertEquals(30, manager.loadCart().toBlocking().first().getTotalPrice());
    }

    @Test
    public void checkOutSendsCustomerOutletItemsNotesAndCost() throws Exception {
        OrdersManager manager = emptyCart();
        OrderProduct latte = latte(2);
        latte.setCount(2);
        manager.addToCart(latte, 2).toBlocking().first();
        Cart cart = manager.addToCart(americano(2), 2).toBlocking().first();
        // The notes are set on the Order object returned by addToCart, and the checkout carries
        // them. This shows the manager hands back the order it holds, not a detached copy.
        cart.getOrder().setNotes("Extra hot");
        Order[] sent = new Order[1];
        manager.checkOutCart().subscribe(order -> sent[0] = order);
        waitFor(() -> sent[0] != null);

        List<Order>[] orders = new List[1];
        manager.getOrders(1).subscribe(list -> orders[0] = list);
        waitFor(() -> orders[0] != null);
        // The first entry of the fetched list is taken as the order just sent, and the id
        // comparison confirms it.
        Order saved = orders[0].get(0);
        assertEquals(sent[0].getId(), saved.getId());
        assertEquals(2, saved.getOutletId());
        assertEquals("Extra hot", saved.getNotes());
        assertEquals(2, saved.getOrderProducts().size());
        assertEquals(2, saved.getOrderProducts().get(0).getCount());
        // The latte counts twice and the americano once: 2 × 16 + 10 = 42.
        assertEquals(2 * 16 + 10, saved.getFinalCost());
    }
}
