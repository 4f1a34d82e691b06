/*
 * Holds one customer order and carries it between Android components as a Parcelable: its outlet,
 * brand, line items, notes, final cost, status, favourite flag, date and review. The Parcel
 * constructor reads the fields in exactly the order writeToParcel writes them. The outlet, brand,
 * products and review go through their own Parcelable code. OrdersService sends and receives
 * orders of this type.
 */
package com.calbeto.qahwa.orders.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.calbeto.qahwa.models.Brand;
import com.calbeto.qahwa.models.Outlet;

import java.util.ArrayList;
import java.util.List;

public class Order implements Parcelable {
    private int id;
    private int customer_id;
    private int outlet_id;
    private Outlet outlet;
    private Brand brand;
    /**
     * A new order starts with an empty list, but an order read from a Parcel that held a null list
     * comes back with null.
     */
    private List<OrderProduct> order_products = new ArrayList<>();
    private String notes;
    private int final_cost;
    /** 0 pending, 1 in progress, 2 delivered */
    private int status;
    /** 1 when a favourite, else 0 */
    private int is_favorite;
    private String date;
    private OrderReview order_review;

    public Order() {
    }

    /**
     * Each read must match writeToParcel step for step; a new field has to go in at the same
     * position in both, or every later field is read from the wrong bytes.
     */
    protected Order(Parcel in) {
        id = in.readInt();
        customer_id = in.readInt();
        outlet_id = in.readInt();
        outlet = in.readParcelable(Outlet.class.getClassLoader());
        brand = in.readParcelable(Brand.class.getClassLoader());
        // Rebuilds each line item through OrderProduct.CREATOR, so the items come back without
        // their transient product.
        order_products = in.createTypedArrayList(OrderProduct.CREATOR);
        notes = in.readString();
        final_cost = in.readInt();
        status = in.readInt();
        is_favorite = in.readInt();
        date = in.readString();
        order_review = in.readParcelable(OrderReview.class.getClassLoader());
    }

    public int getId() {
        return id;
    }

    public void setCustomerId(int customerId) {
        this.customer_id = customerId;
    }

    public int getOutletId() {
        return outlet_id;
    }

    public void setOutletId(int outletId) {
        this.outlet_id = outletId;
    }

    public Outlet getOutlet() {
        return outlet;
    }

    public Brand getBrand() {
        return brand;
    }

    public List<OrderProduct> getOrderProducts() {
        return order_products;
    }

    public void setOrderProducts(List<OrderProduct> orderProducts) {
        this.order_products = orderProducts;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public int getFinalCost() {
        return final_cost;
    }

    public void setFinalCost(int finalCost) {
        this.final_cost = finalCost;
    }

    public int getStatus() {
        return status;
    }

    public int getIsFavorite() {
        return is_favorite;
    }

    public void setIsFavorite(int isFavorite) {
        this.is_favorite = isFavorite;
    }

    public String getDate() {
        return date;
    }

    public OrderReview getOrderReview() {
        return order_review;
    }

    /**
     * Nested objects are written with the same flags, and a null outlet, brand or review is
     * written as null and read back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(customer_id);
        dest.writeInt(outlet_id);
        dest.writeParcelable(outlet, flags);
        dest.writeParcelable(brand, flags);
        dest.writeTypedList(order_products);
        dest.writeString(notes);
        dest.writeInt(final_cost);
        dest.writeInt(status);
        dest.writeInt(is_favorite);
        dest.writeString(date);
        dest.writeParcelable(order_review, flags);
    }

    /**
     * No file descriptors are held, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this to rebuild orders, and arrays of orders, from a Parcel.
     */
    public static final Creator<Order> CREATOR = new Creator<Order>() {
        @Override
        public Order createFromParcel(Parcel in) {
            return new Order(in);
        }

        @Override
        public Order[] newArray(int size) {
            return new Order[size];
        }
    };
}
