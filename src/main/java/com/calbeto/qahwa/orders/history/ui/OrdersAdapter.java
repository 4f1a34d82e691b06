/*
 * Binds each Order to one row of the order-history list, filling in the outlet name, brand logo,
 * product summary, order date, favourite state, status label and total price. For each row it
 * looks up the brand in OutletsDataSource and the brand's country in CountriesDataSource. Taps on
 * a row or on its favourite icon go to an optional OnOrderEventListener. The list is held by
 * reference: whoever changes it must call updateList or a notify method to redraw the rows.
 */
package com.calbeto.qahwa.orders.history.ui;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbeto.qahwa.R;
import com.calbeto.qahwa.data.CountriesDataSource;
import com.calbeto.qahwa.data.OutletsDataSource;
import com.calbeto.qahwa.models.Brand;
import com.calbeto.qahwa.models.Country;
import com.calbeto.qahwa.models.Outlet;
import com.calbeto.qahwa.orders.model.Order;
import com.calbeto.qahwa.orders.model.OrderProduct;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * This adapter class is used for order history list in {@link OrdersFragment}
 */
public class OrdersAdapter extends RecyclerView.Adapter<OrdersAdapter.ViewHolder> {

    /**
     * Assigned directly and never copied, so the caller's list and this adapter share one
     * instance. The list must not be null, because getItemCount and onBindViewHolder read it.
     */
    private List<Order> mItems;
    /**
     * Used as the Picasso context and to resolve the string resources for the status and price
     * text.
     */
    private Context mContext;

    /**
     * Optional; while it is null, row and favourite taps are ignored.
     */
    private OnOrderEventListener mOnOrderEventListener;

    public OrdersAdapter(List<Order> items, Activity context) {
        mItems = items;
        mContext = context;
    }

    /**
     * This function replaces the current list of items with the new one
     * and re-invokes the list update
     *
     * @param items list
     */
    public void updateList(List<Order> items) {
        // Redraws every row instead of computing which rows changed, so passing the same list
        // again is enough to refresh after in-place edits.
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // The view is inflated against the parent so it takes the parent's layout params, but
        // attachToRoot is false because RecyclerView attaches the view itself.
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.layout_order_list_item, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        final Order order = mItems.get(position);

        // Get outlet and brand data
        Outlet outlet = order.getOutlet();
        // The brand is looked up again by the id on the order, and its country id then selects the
        // Country; country may be null, which is handled in the price step.
        Brand brand = OutletsDataSource.getInstance().getBrand(order.getBrand().getId());
        Country country = CountriesDataSource.getInstance().getCountry(brand.getCountryId());

        if (outlet != null) {
            // The looked-up brand is set on the outlet before its toString() text is shown. The
            // else branch clears the text so a recycled holder does not keep the previous order's
            // outlet name.
            outlet.setBrand(brand);
            viewHolder.mOutletNameTextView.setText(outlet.toString());
        } else {
            viewHolder.mOutletNameTextView.setText("");
        }
        // Load brand logo
        String logoUrl = "http://brand-logos.example/" + brand.getLogo();
        // Loads asynchronously; the same drawable is shown while loading and if the load fails.
        // Picasso also cancels any earlier request for this recycled ImageView.
        Picasso.with(mContext)
                .load(logoUrl)
                .placeholder(R.drawable.coffeelist_img)
                .error(R.drawable.coffeelist_img)
                .into(viewHolder.mBrandLogoImageView);

        // Concat products
        String concatProductsString = "";
        // A null product list leaves the products text empty.
        if (order.getOrderProducts() != null) {
            Iterator<OrderProduct> iterator = order.getOrderProducts().iterator();
            while (iterator.hasNext()) {
                OrderProduct orderProduct = iterator.next();
                String name = orderProduct.getName();
                int count = orderProduct.getCount();
                String temp = count + " x " + name;
                // Appends the separator only when another product follows, e.g. counts 2 and 1 for
                // Latte and Mocha give "2 x Latte ,  1 x Mocha".
                if (iterator.hasNext()) {
                    temp = temp + " ,  ";
                }
                concatProductsString = concatProductsString + temp;
            }
        }
        viewHolder.mOrderProductsTextView.setText(concatProductsString);

        // Format date
        String orderDateString = order.getDate().replace('T', ' ');
        // After 'T' is replaced, a value in the form yyyy-MM-ddTHH:mm:ss parses here and is shown
        // as dd-MM-yyyy with a 12-hour time and AM/PM marker in the device locale.
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date orderDate = simpleDateFormat.parse(orderDateString);
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.getDefault());
            viewHolder.mOrderDateTextView.setText(dateFormat.format(orderDate));
        } catch (ParseException e) {
            e.printStackTrace();
            // If parsing fails, the string with 'T' already replaced is shown unchanged.
            viewHolder.mOrderDateTextView.setText(orderDateString);
        }

        // Set favorite
        boolean isFavorite = order.getIsFavorite() == 1;
        // Only the value 1 counts as a favourite; any other value shows the icon unselected.
        viewHolder.mFavoriteImageView.setSelected(isFavorite);
        // Each bind replaces the click listener, so a recycled holder always reports the order it
        // currently shows.
        viewHolder.mFavoriteImageView.setOnClickListener(v -> {
            onFavoriteClick(order);
        });

        // Order status
        int status = order.getStatus();
        String orderStatusString = "";
        // Status codes 0, 1 and 2 map to labels; any other code keeps the empty string, and only
        // the surrounding format text is shown.
        switch (status) {
            case 0:
                orderStatusString = "Pending";
                break;
            case 1:
                orderStatusString = "In Progress";
                break;
            case 2:
                orderStatusString = "Delivered";
        }

        viewHolder.mOrderStatusTextView.setText(mContext.getString(R.string.order_status_text_holder, orderStatusString));

        // Format price
        String currency = country == null ? "" : country.getCurrency();
        // The final cost and the currency (empty when no country was found) fill the price format
        // resource.
        viewHolder.mOrderPriceTextView.setText(mContext.getString(R.string.total_price_text_holder, order.getFinalCost(), currency));
        viewHolder.itemView.setOnClickListener(v -> onOrderClick(order));
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Holds a single listener; a later call replaces the earlier one.
     */
    public void setOnOrderEventListener(OnOrderEventListener listener) {
        mOnOrderEventListener = listener;
    }

    private void onFavoriteClick(@NonNull Order order) {
        if (mOnOrderEventListener != null) {
            mOnOrderEventListener.onFavoriteClick(order);
        }
    }

    private void onOrderClick(@NonNull Order order) {
        if (mOnOrderEventListener != null) {
            mOnOrderEventListener.onOrderClick(order);
        }
    }

    /**
     * The OnOrderEventListener interface is the interface to handle order related details
     */
    public interface OnOrderEventListener {
        /**
         * Called when the favourite icon is tapped; the adapter does not change the order's
         * favourite flag itself.
         */
        void onFavoriteClick(@NonNull Order order);

        void onOrderClick(@NonNull Order order);
    }

    /**
     * The ViewHolder static class for {@link android.support.v7.widget.RecyclerView}
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView mBrandLogoImageView;
        private ImageView mFavoriteImageView;
        private TextView mOutletNameTextView;
        private TextView mOrderProductsTextView;
        private TextView mOrderDateTextView;
        private TextView mOrderStatusTextView;
        private TextView mOrderPriceTextView;

        /**
         * Each view is looked up once here, so onBindViewHolder can fill a recycled row without
         * calling findViewById again.
         */
        public ViewHolder(View itemView) {
            super(itemView);

            mBrandLogoImageView = itemView.findViewById(R.id.brand_logo_image_view);
            mFavoriteImageView = itemView.findViewById(R.id.favorite_image_view);
            mOutletNameTextView = itemView.findViewById(R.id.outlet_name_text_view);
            mOrderProductsTextView = itemView.findViewById(R.id.order_products_text_view);
            mOrderDateTextView = itemView.findViewById(R.id.order_date_text_view);
            mOrderStatusTextView = itemView.findViewById(R.id.order_status_text_view);
            mOrderPriceTextView = itemView.findViewById(R.id.order_price_text_view);
        }
    }

}
