/*
 * Holds one add-on chosen for an order line and carries it through a Parcel: its id, category id,
 * name, category name, quantity and whole-number price. The Parcel constructor reads these six
 * values in the order writeToParcel writes them. OrderProduct parcels its add-on list through this
 * class's CREATOR, so any change here also changes how order lines travel.
 */
package com.calbeto.qahwa.orders.model;

import android.os.Parcel;
import android.os.Parcelable;

public class OrderProductAddon implements Parcelable {
    private int addons_id;
    private int add_ons_category_id;
    private String name;
    private String category_name;
    private int quantity;
    public int price;

    public OrderProductAddon() {
    }

    /**
     * The order must match writeToParcel: two ids, then two strings, then quantity and price; a
     * mismatch shifts every later value.
     */
    protected OrderProductAddon(Parcel in) {
        addons_id = in.readInt();
        add_ons_category_id = in.readInt();
        name = in.readString();
        category_name = in.readString();
        quantity = in.readInt();
        price = in.readInt();
    }

    public int getAddonsId() {
        return addons_id;
    }

    public void setAddonsId(int addonsId) {
        this.addons_id = addonsId;
    }

    public int getAddOnsCategoryId() {
        return add_ons_category_id;
    }

    public void setAddOnsCategoryId(int addOnsCategoryId) {
        this.add_ons_category_id = addOnsCategoryId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCategory_name() {
        return category_name;
    }

    public void setCategory_name(String category_name) {
        this.category_name = category_name;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    /**
     * A null name or category name is written as a null string and read back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(addons_id);
        dest.writeInt(add_ons_category_id);
        dest.writeString(name);
        dest.writeString(category_name);
        dest.writeInt(quantity);
        dest.writeInt(price);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<OrderProductAddon> CREATOR = new Creator<OrderProductAddon>() {
        @Override
        public OrderProductAddon createFromParcel(Parcel in) {
            return new OrderProductAddon(in);
        }

        @Override
        public OrderProductAddon[] newArray(int size) {
            return new OrderProductAddon[size];
        }
    };
}
