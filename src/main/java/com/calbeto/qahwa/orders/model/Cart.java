package com.calbeto.qahwa.orders.model;

import com.calbeto.qahwa.utils.Global;

import java.util.List;

/**
 * One order for one outlet and brand; items are told apart by their id.
 */
public class Cart {
    private Order order;
    private int outletId;
    private int brandId;
    private int itemsCount;
    private OrderProduct lastRemoved;
    private int lastRemovedIndex;

    public static Cart emptyCart(int outletId, int brandId) {
        Cart cart = new Cart();
        cart.order = new Order();
        cart.outletId = outletId;
        cart.brandId = brandId;
        return cart;
    }

    public static Cart createCart(Order order) {
        Cart cart = emptyCart(order.getOutletId(), -1);
        cart.order = order;
        return cart;
    }

    private List<OrderProduct> items() {
        return order.getOrderProducts();
    }

    private int indexOf(OrderProduct product) {
        List<OrderProduct> items = items();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == product.getId()) {
                return i;
            }
        }
        return -1;
    }

    public void add(OrderProduct product) {
        items().add(product);
    }

    public boolean contains(OrderProduct product) {
        return indexOf(product) >= 0;
    }

    public void update(OrderProduct product) {
        int index = indexOf(product);
        if (index >= 0) {
            items().set(index, product);
        }
    }

    public void remove(OrderProduct product) {
        int index = indexOf(product);
        if (index >= 0) {
            lastRemoved = items().remove(index);
            lastRemovedIndex = index;
        }
    }

    /** Puts the last removed item back where it was; returns it, or null if none. */
    public OrderProduct undoDelete() {
        OrderProduct product = lastRemoved;
        if (product != null) {
            items().add(Math.min(lastRemovedIndex, items().size()), product);
            lastRemoved = null;
        }
        return product;
    }

    public boolean isEmpty() {
        return items().isEmpty();
    }

    public int getItemsCount() {
        return itemsCount;
    }

    public void setItemsCount(int itemsCount) {
        this.itemsCount = itemsCount;
    }

    /** Each item's price (add-ons included) times its count. */
    public int getTotalPrice() {
        double total = 0;
        for (OrderProduct product : items()) {
            total += product.getPrice() * product.getCount();
        }
        return (int) Math.round(total);
    }

    public int getOutletId() {
        return outletId;
    }

    public void setOutletId(int outletId) {
        this.outletId = outletId;
    }

    public int getBrandId() {
        return brandId;
    }

    public void setBrandId(int brandId) {
        this.brandId = brandId;
    }

    public Order getOrder() {
        return order;
    }

    /** The order sent at checkout. */
    public Order setUpOrder() {
        Order checkout = new Order();
        checkout.setCustomerId(Global.customer.getId());
        checkout.setOutletId(outletId);
        checkout.setOrderProducts(items());
        checkout.setNotes(order.getNotes());
        checkout.setFinalCost(getTotalPrice());
        return checkout;
    }
}
