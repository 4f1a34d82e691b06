/*
 * Holds one line of an order and carries it through a Parcel the same way Order does: the product
 * id, name, image, unit price, count, size, outlet and chosen add-ons. The Parcel constructor
 * mirrors writeToParcel field by field, and the add-ons travel through OrderProductAddon.CREATOR.
 * The product object is never written to the Parcel, so a rebuilt item keeps only product_id to
 * identify its product.
 */
package com.calbeto.qahwa.orders.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.calbeto.qahwa.models.Product;
import com.calbeto.qahwa.models.Size;

import java.util.ArrayList;
import java.util.List;

public class OrderProduct implements Parcelable {
    /** -1 until the cart gives the item an id */
    private long id = -1;
    /** kept in the app only; the JSON carries product_id */
    private transient Product product;
    private int product_id;
    private String name;
    private String image;
    /** price of one item: its size's price plus its add-ons' prices */
    private double price;
    private int count;
    private Size size;
    /**
     * Kept apart from size, so the id is still there when no Size object is set; the setters do
     * not keep the two in step.
     */
    private int size_id;
    private int outlet_id;
    private List<OrderProductAddon> order_product_addons = new ArrayList<>();

    public OrderProduct() {
    }

    /**
     * Reads in the same order that writeToParcel writes, and product stays null in the rebuilt
     * copy because it is never written.
     */
    protected OrderProduct(Parcel in) {
        id = in.readLong();
        product_id = in.readInt();
        name = in.readString();
        image = in.readString();
        price = in.readDouble();
        count = in.readInt();
        size = in.readParcelable(Size.class.getClassLoader());
        size_id = in.readInt();
        outlet_id = in.readInt();
        order_product_addons = in.createTypedArrayList(OrderProductAddon.CREATOR);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public int getProductId() {
        return product_id;
    }

    public void setProductId(int productId) {
        this.product_id = productId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public Size getSize() {
        return size;
    }

    public void setSize(Size size) {
        this.size = size;
    }

    /**
     * Falls back to an empty string when no size is set, so callers can show the result without a
     * null check.
     */
    public String getSizeName() {
        return size != null ? size.getName() : "";
    }

    public int getSizeId() {
        return size_id;
    }

    public void setSizeId(int sizeId) {
        this.size_id = sizeId;
    }

    public int getOutletId() {
        return outlet_id;
    }

    public void setOutletId(int outletId) {
        this.outlet_id = outletId;
    }

    public List<OrderProductAddon> getOrderProductAddons() {
        return order_product_addons;
    }

    public void setOrderProductAddons(List<OrderProductAddon> orderProductAddons) {
        this.order_product_addons = orderProductAddons;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(product_id);
        dest.writeString(name);
        dest.writeString(image);
        dest.writeDouble(price);
        dest.writeInt(count);
        // A null size is written as null and read back as null.
        dest.writeParcelable(size, flags);
        dest.writeInt(size_id);
        dest.writeInt(outlet_id);
        // The add-on list goes last, as a typed list; a null list is rebuilt as null, not as an
        // empty list.
        dest.writeTypedList(order_product_addons);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets Android rebuild single items from a Parcel, and lets Order rebuild its item list.
     */
    public static final Creator<OrderProduct> CREATOR = new Creator<OrderProduct>() {
        @Override
        public OrderProduct createFromParcel(Parcel in) {
            return new OrderProduct(in);
        }

        @Override
        public OrderProduct[] newArray(int size) {
            return new OrderProduct[size];
        }
    };
}
