/*
 * Binds a list of Order objects into rows that show a brand logo, the outlet name, a one-line
 * product summary and a favourite toggle, and forwards taps to an optional listener. For each row
 * the brand is looked up again by id from the OutletsDataSource singleton and attached to the
 * order's outlet before that outlet's text is displayed. The constructor keeps the caller's list
 * reference instead of copying it, so the caller's later edits to that list reach the screen only
 * after the matching notify calls on this adapter.
 */
package com.calbeto.qahwa.orders.favorite.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbeto.qahwa.R;
import com.calbeto.qahwa.data.OutletsDataSource;
import com.calbeto.qahwa.models.Brand;
import com.calbeto.qahwa.models.Outlet;
import com.calbeto.qahwa.orders.model.Order;
import com.calbeto.qahwa.orders.model.OrderProduct;
import com.squareup.picasso.Picasso;

import java.util.Iterator;
import java.util.List;

public class FavouriteOrdersAdapter extends RecyclerView.Adapter<FavouriteOrdersAdapter.ViewHolder> {

    private Context mContext;
    private List<Order> mItems;
    /**
     * Stays null until setOnOrderEventListener is called, and taps are silently ignored while it
     * is null.
     */
    private OnOrderEventListener mOnOrderEventListener;

    /**
     * The constructor
     * @param items the items list
     * @param context the context object.
     */
    public FavouriteOrdersAdapter(List<Order> items, Context context){
        this.mItems = items;
        this.mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup viewGroup, int viewType) {
        // Passing the parent with attachToRoot false lets the parent's layout params apply while
        // RecyclerView attaches the view itself.
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.layout_favorite_order_list_item, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        Order order = mItems.get(position);
        Outlet outlet = order.getOutlet();

        // The brand taken from the data source, not the order's own Brand object, supplies both
        // the logo and the outlet's brand below.
        Brand brand = OutletsDataSource.getInstance().getBrand(order.getBrand().getId());

        // The logo address is a fixed base followed by the brand's logo value. The same drawable
        // is shown while loading and on failure.
        String logoImage = "http://brand-assets.example/" + brand.getLogo();
        Picasso.with(mContext).
                load(logoImage)
                .placeholder(R.drawable.coffeelist_img)
                .error(R.drawable.coffeelist_img)
                .into(viewHolder.mBrandLogoImageView);

        // This changes the Outlet held inside the Order, so the change outlives this bind. It
        // happens before the outlet's toString() text is shown; an order without an outlet shows
        // no outlet name.
        if (outlet != null) {
            outlet.setBrand(brand);
            viewHolder.mOutletNameTextView.setText(outlet.toString());
        } else {
            viewHolder.mOutletNameTextView.setText("");
        }

        // Two products, Latte with count 2 and Mocha with count 1, give "2 x Latte ,  1 x Mocha".
        // The separator is added only while the iterator has more items, so the text never ends
        // with it. A null or empty product list sets empty text, which also clears a recycled row.
        String orderDetails = "";
        if (order.getOrderProducts() != null) {
            Iterator<OrderProduct> iterator = order.getOrderProducts().iterator();
            while (iterator.hasNext()) {
                OrderProduct orderProduct = iterator.next();
                String productName = orderProduct.getName();
                int count = orderProduct.getCount();
                String data = count + " x " + productName;
                if(iterator.hasNext()) {
                    data = data + " ,  ";
                }
                orderDetails = orderDetails + data;
            }
        }
        viewHolder.mOrderProductsTextView.setText(orderDetails);

        // Only the value 1 marks the icon as selected, and every other value shows it unselected.
        boolean selected = (order.getIsFavorite() == 1);
        viewHolder.mFavoriteImageView.setSelected(selected);
        // Listeners are replaced on every bind so that a recycled holder reports the order it now
        // shows, not the one it showed before.
        viewHolder.mFavoriteImageView.setOnClickListener(v -> onFavoriteClick(order));
        viewHolder.itemView.setOnClickListener(v -> onOrderClick(order));
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    private void onFavoriteClick(Order order) {
        if (mOnOrderEventListener != null) {
            mOnOrderEventListener.onFavoriteClick(order);
        }
    }

    private void onOrderClick(Order order) {
        if (mOnOrderEventListener != null) {
            mOnOrderEventListener.onOrderClick(order);
        }
    }

    /**
     * The click handlers read the field when a tap happens, so setting or clearing the listener
     * affects all bound rows immediately.
     */
    public void setOnOrderEventListener(OnOrderEventListener onOrderEventListener) {
        this.mOnOrderEventListener = onOrderEventListener;
    }

    /**
     * The row's views are looked up once when the row is inflated, so each bind reuses them
     * without calling findViewById again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView mBrandLogoImageView;
        private ImageView mFavoriteImageView;
        private TextView mOutletNameTextView;
        private TextView mOrderProductsTextView;

        public ViewHolder(View itemView) {
            super(itemView);
            mBrandLogoImageView = (ImageView) itemView.findViewById(R.id.brand_logo_image_view);
            mFavoriteImageView = (ImageView) itemView.findViewById(R.id.favorite_image_view);
            mOutletNameTextView = (TextView) itemView.findViewById(R.id.outlet_name_text_view);
            mOrderProductsTextView = (TextView) itemView.findViewById(R.id.order_products_text_view);
        }
    }

    /**
     * Callback for order events.
     */
    public interface OnOrderEventListener {
        /**
         * Called when a click occurs on the favorite image
         * @param order the order that has been clicked.
         */
        void onFavoriteClick(@NonNull Order order);

        /**
         * Called when an order is clicked
         * @param order the order that has been clicked
         */
        void onOrderClick(@NonNull Order order);
    }
}
