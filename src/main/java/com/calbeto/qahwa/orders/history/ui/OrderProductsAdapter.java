/*
 * Binds each OrderProduct of one order to a row showing its count, name, image, a size-and-add-ons
 * summary and a price with the order's currency. The adapter holds the list it is given and never
 * changes it. Images load through Picasso, with one drawable serving as both the placeholder and
 * the error image. The currency is resolved on every bind from the order's brand country, the same
 * way the fragment does.
 */
package com.calbeto.qahwa.orders.history.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbeto.qahwa.R;
import com.calbeto.qahwa.data.CountriesDataSource;
import com.calbeto.qahwa.models.Brand;
import com.calbeto.qahwa.models.Country;
import com.calbeto.qahwa.models.Outlet;
import com.calbeto.qahwa.orders.model.Order;
import com.calbeto.qahwa.orders.model.OrderProduct;
import com.calbeto.qahwa.orders.model.OrderProductAddon;
import com.squareup.picasso.Picasso;

import java.util.Iterator;
import java.util.List;

public class OrderProductsAdapter extends RecyclerView.Adapter<OrderProductsAdapter.OrderProductsViewHolder> {
    private Context
            mContext;
    private LayoutInflater
            mInflater;
    /**
     * The list passed by the fragment; getItemCount and onBindViewHolder read it directly.
     */
    private List<OrderProduct>
            mItems;
    private Order
            mOrder;

    public OrderProductsAdapter(Context context, List<OrderProduct> items, Order order) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mItems = items;
        mOrder = order;
    }

    @Override
    public OrderProductsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new OrderProductsViewHolder(
                mInflater.inflate(
                        R.layout.layout_order_history_product_list_item,
                        parent,
                        false
                )
        );
    }

    @Override
    public void onBindViewHolder
            (
                    OrderProductsViewHolder holder,
                    int position
            )
    {
        OrderProduct orderProduct =
                mItems.get(position);
        // Resolved on each bind from the same order, so every row shows the same currency.
        String currency =
                getCurrency(mOrder);

        holder
                .mProductCountTextView
                .setText
                        (
                                mContext
                                        .getString
                                                (
                                                        R.string.favorite_order_product_count_string,
                                                        orderProduct.getCount()
                                                )
                        );
        holder
                .mProductNameTextView
                .setText
                        (
                                orderProduct.getName()
                        );
        // The product's image path is appended to a fixed base URL; the placeholder drawable also
        // covers failed loads.
        Picasso
            .with(mContext)
            .load(
                  "http://cms.example/" + orderProduct.getImage()
            )
            .placeholder(R.drawable.coffeelist_img)
            .error(R.drawable.coffeelist_img)
                .into(holder.mProductPicImageView);

        // The summary starts with the size name, then a comma, then each add-on separated by
        // commas. For example, size "Large" with add-ons (2, "Shot", category "Espresso") and (0,
        // null name, category "Syrup") gives "Large, 2 Shot Espresso, Syrup Syrup".
        String addOnsText =
                orderProduct.getSizeName();

        Iterator<OrderProductAddon> iterator =
                orderProduct.getOrderProductAddons().iterator();

        if (iterator.hasNext()) {
            addOnsText += ", ";
        }

        while (iterator.hasNext()) {
            OrderProductAddon orderProductAddon =
                    iterator.next();

            String addOnName =
                    orderProductAddon.getName();

            // A null, empty or literal "null" name falls back to the category name, so that add-on
            // shows its category twice.
            if (addOnName == null || addOnName.isEmpty() || addOnName.equals("null")) {
                addOnName = orderProductAddon.getCategory_name();
            }

            int quantity =
                    orderProductAddon.getQuantity();

            // A quantity of 0 or less leaves the number out.
            if (quantity > 0) {
                addOnsText += orderProductAddon.getQuantity() + " " + addOnName + " " + orderProductAddon.getCategory_name();
            } else {
                addOnsText += addOnName + " " + orderProductAddon.getCategory_name();
            }

            if (iterator.hasNext()) {
                addOnsText += ", ";
            }
        }

        holder.mAddOnsTextView.setText(addOnsText);

        // The count, unit price and currency fill the price format string; the price is not
        // multiplied by the count here.
        holder.mPriceTextView.setText(mContext.getString(R.string.cart_list_item_price_string_holder, orderProduct.getCount(), orderProduct.getPrice(), currency));
    }

    /**
     * Same lookup as the fragment's getCurrency; the result is empty unless the outlet, brand and
     * country are all present.
     */
    private String getCurrency(Order order) {
        String currency = "";
        Outlet outlet = order.getOutlet();

        if (outlet != null) {
            Brand brand =
                    order.getBrand();

            if (brand != null) {
                Country country = CountriesDataSource.getInstance().getCountry(brand.getCountryId());

                if (country != null) {
                    currency = country.getCurrency();
                }
            }
        }

        return currency;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Finds the five row views once per holder, so binding doesn't search the view tree again.
     */
    public static class OrderProductsViewHolder extends RecyclerView.ViewHolder {
        private ImageView
                mProductPicImageView;
        private TextView
                mProductCountTextView,
                mProductNameTextView,
                mAddOnsTextView,
                mPriceTextView;

        public OrderProductsViewHolder(View itemView) {
            super(itemView);

            mProductPicImageView =
                    (ImageView)itemView.findViewById(R.id.product_pic_image_view);
            mProductCountTextView =
                    (TextView)itemView.findViewById(R.id.product_count_text_view);
            mProductNameTextView =
                    (TextView)itemView.findViewById(R.id.product_title_text_view);
            mAddOnsTextView =
                    (TextView)itemView.findViewById(R.id.add_ons_summary_text_view);
            mPriceTextView =
                    (TextView)itemView.findViewById(R.id.price_text_view);
        }
    }
}
