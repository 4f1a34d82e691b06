/*
 * Binds each product of a favorite order to a list row showing its count, name, image, a
 * size-and-addons summary and its price in the order's currency. Rows read prices as stored on the
 * products, so once the fragment has folded addon prices in, the shown unit price includes the
 * addons. The list is taken at construction and the adapter never changes it.
 */
package com.calbeto.qahwa.orders.favorite.ui;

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

public class FavoriteOrderProductsAdapter extends RecyclerView.Adapter<FavoriteOrderProductsAdapter.OrderProductsViewHolder> {

    private Context mContext;
    private LayoutInflater mInflater;
    private List<OrderProduct> mItems;

    /**
     * Used only to look up the currency for each row.
     */
    private Order mOrder;

    public FavoriteOrderProductsAdapter(Context context, List<OrderProduct> items, Order order) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mItems = items;
        mOrder = order;
    }

    @Override
    public OrderProductsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new OrderProductsViewHolder(mInflater.inflate(R.layout.layout_order_favorite_product_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(OrderProductsViewHolder holder, int position) {
        OrderProduct orderProduct = mItems.get(position);

        // Resolved again for every bound row; empty when the outlet, brand or country is missing.
        String currency = getCurrency(mOrder);

        holder.mProductCountTextView.setText(mContext.getString(R.string.favorite_order_product_count_string, orderProduct.getCount()));
        holder.mProductNameTextView.setText(orderProduct.getName());


        // The product's image path is appended to a fixed base URL; the same placeholder drawable
        // shows while loading and on error.
        String productImageUrl = "http://cafe-images.example/" + orderProduct.getImage();
        Picasso.with(mContext).load(productImageUrl).placeholder(R.drawable.coffeelist_img)
                .error(R.drawable.coffeelist_img).into(holder.mProductPicImageView);

        String addOnsText = orderProduct.getSizeName();
        // Each addon is preceded by a comma and space after the size name. Example: size Large
        // with an addon of quantity 2, name Vanilla, category Syrup gives "Large, 2 Vanilla
        // Syrup".
        for (Iterator<OrderProductAddon> iterator = orderProduct.getOrderProductAddons().iterator(); iterator.hasNext(); ) {
            if (iterator.hasNext()) {
                addOnsText += ", ";
            }

            OrderProductAddon addon = iterator.next();
            String addOnName = addon.getName();
            // A missing, empty or literal "null" name falls back to the category name, which then
            // appears twice, as in "Syrup Syrup".
            if (addOnName == null || addOnName.isEmpty() || addOnName.equals("null")) {
                addOnName = addon.getCategory_name();
            }

            int quantity = addon.getQuantity();
            // A quantity of zero or less leaves the number out.
            if (quantity > 0) {
                addOnsText = (addOnsText + addon.getQuantity() + " " + addOnName + " " + addon.getCategory_name());
            }else {
                addOnsText = (addOnsText + addOnName + " " + addon.getCategory_name());
            }
        }
        // Includes addon prices only if the fragment has already folded them into the product's
        // price.
        double unitPrice = orderProduct.getPrice();
        holder.mAddOnsTextView.setText(addOnsText);
        // The format receives count, unit price and currency in that order.
        holder.mPriceTextView.setText(mContext.getString(R.string.cart_list_item_price_string_holder, orderProduct.getCount(), unitPrice, currency));
    }

    private String getCurrency(Order order) {
        String currency = "";
        Outlet orderOutlet = order.getOutlet();
        if (orderOutlet != null) {
            Brand orderBrand = order.getBrand();
            if (orderBrand != null) {
                Country country = CountriesDataSource.getInstance().getCountry(orderBrand.getCountryId());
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
     * Finds the row's views once per inflated row so binding does not search the layout again.
     */
    public static class OrderProductsViewHolder extends RecyclerView.ViewHolder {

        private ImageView mProductPicImageView;
        private TextView mProductCountTextView;
        private TextView mProductNameTextView;
        private TextView mAddOnsTextView;
        private TextView mPriceTextView;

        public OrderProductsViewHolder(View itemView) {
            super(itemView);

            mProductPicImageView = (ImageView) itemView.findViewById(R.id.product_pic_image_view);
            mProductCountTextView = (TextView) itemView.findViewById(R.id.product_count_text_view);
            mProductNameTextView = (TextView) itemView.findViewById(R.id.product_title_text_view);
            mAddOnsTextView = (TextView) itemView.findViewById(R.id.add_ons_summary_text_view);
            mPriceTextView = (TextView) itemView.findViewById(R.id.price_text_view);
        }
    }
}
