/*
 * Binds a list of ordered products to cart rows in a RecyclerView. Each row shows the product
 * name, a picture loaded over the network, a one-line summary of size and add-ons, and a price
 * line. The currency is found through the outlet, brand and country data sources. Row clicks go to
 * an optional OnItemActionListener along with the product and its bound position, and setCanEdit
 * decides whether the quantity and delete controls are shown.
 */
package com.calbeto.qahwa.orders.cart.ui;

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
import com.calbeto.qahwa.models.Size;
import com.calbeto.qahwa.orders.model.OrderProduct;
import com.calbeto.qahwa.orders.model.OrderProductAddon;
import com.squareup.picasso.Picasso;

import java.util.Iterator;
import java.util.List;

public class CartItemsAdapter extends RecyclerView.Adapter<CartItemsAdapter.OrderProductViewHolder> {
    /**
     * The list is held by reference and not copied. getItemCount reads its size each time, so
     * edits to the caller's list show after a notify call.
     */
    private List<OrderProduct> mItems;
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Null until setOnItemActionListener is called, and the notify helpers drop clicks that arrive
     * before then.
     */
    private CartItemsAdapter.OnItemActionListener mOnItemActionListener;
    /**
     * False by default, so the quantity, plus, minus and delete controls stay hidden until
     * setCanEdit(true) is called.
     */
    private boolean mCanEdit;

    public CartItemsAdapter(Context context, List<OrderProduct> items) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mItems = items;
    }

    @Override
    public CartItemsAdapter.OrderProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        return new OrderProductViewHolder(mInflater.inflate(R.layout.layout_cart_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(CartItemsAdapter.OrderProductViewHolder holder, final int position) {
        final OrderProduct orderProduct = mItems.get(position);


        String currency = getCurrency(orderProduct);


        holder.mProductTitleTextView.setText(orderProduct.getName());
        // The image path is appended to a fixed base address, and the same drawable is shown while
        // the image loads and when loading fails.
        Picasso.with(mContext).load("http://shop.example/" + orderProduct.getImage())
                .placeholder(R.drawable.coffeelist_img).error(R.drawable.coffeelist_img)
                .into(holder.mProductPicImageView);

        //// build the summary from the add-ons and size
        String addOnsSummary = "";
        Size size = orderProduct.getSize();

        Iterator<OrderProductAddon> addOnsIterator = orderProduct.getOrderProductAddons().iterator();
        // The size leads the summary and gets a separator only when add-ons follow, so the summary
        // never ends with a comma.
        if (size != null) {
            addOnsSummary = size.getName();
            if (addOnsIterator.hasNext()) {
                addOnsSummary += ", ";
            }
        }

        while (addOnsIterator.hasNext()) {
            OrderProductAddon orderProductAddon = addOnsIterator.next();

            String name = orderProductAddon.getName();
            // A missing name, an empty name or the literal text null falls back to the add-on's
            // category name.
            if(name == null || name.isEmpty() || name.equals("null")){
                name = orderProductAddon.getCategory_name();
            }

            int quantity = orderProductAddon.getQuantity();

            // A quantity of zero or less is left out. For example, size Large, add-on Shot with
            // quantity 2 and an unnamed add-on in category Syrup with quantity 0 give "Large, 2
            // Shot, Syrup".
            if (quantity > 0) {
                addOnsSummary += quantity + " " + name;
            } else {
                addOnsSummary += name;
            }
            if (addOnsIterator.hasNext()) {
                addOnsSummary += ", ";
            }
        }
        holder.mAddOnsTextView.setText(addOnsSummary);

        // The format resource receives the count, the price and the currency in that order. The
        // currency is empty when no country is found.
        holder.mPriceTextView.setText(mContext.getString(R.string.cart_list_item_price_string_holder,
                orderProduct.getCount(), orderProduct.getPrice(), currency));
        holder.mQuantityTextView.setText(mContext.getString(R.string.cart_item_quantity_string_holder,
                orderProduct.getCount()));

        //// set click Listeners
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyItemEditClick(orderProduct, position);
            }
        });
        holder.mDeleteImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyItemDeleteClick(orderProduct, position);
            }
        });
        holder.mPlusImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyItemPlusClick(orderProduct, position);
            }
        });
        holder.mMinusImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyItemMinusClick(orderProduct, position);
            }
        });

        // GONE rather than INVISIBLE lets the row give up the space of the hidden controls. A
        // change to mCanEdit reaches only rows bound after it.
        int visibility = mCanEdit ? View.VISIBLE : View.GONE;
        holder.mQuantityTextView.setVisibility(visibility);
        holder.mPlusImageView.setVisibility(visibility);
        holder.mMinusImageView.setVisibility(visibility);
        holder.mDeleteImageView.setVisibility(visibility);

    }

    /**
     * Follows the outlet id to the outlet, then its brand, then the brand's country. Any missing
     * link gives an empty currency, and every bind repeats these lookups.
     */
    private String getCurrency(OrderProduct orderProduct) {
        String currency = "";
        int outletId = orderProduct.getOutletId();

        OutletsDataSource outletsDataSource = OutletsDataSource.getInstance();

        Outlet outlet = outletsDataSource.getOutlet(outletId);
        if (outlet != null) {
            Brand brand = outlet.getBrand();

            if (brand != null) {
                Country country = CountriesDataSource.getInstance()
                        .getCountry(brand.getCountryId());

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

    public void setOnItemActionListener(OnItemActionListener onItemActionListener) {
        mOnItemActionListener = onItemActionListener;
    }

    /**
     * Does not notify the adapter, so rows already on screen keep their old visibility until they
     * are bound again.
     */
    public void setCanEdit(boolean canEdit) {
        mCanEdit = canEdit;
    }


    /**
     * Looks up its child views once, so binding does not search the row again each time.
     */
    public static class OrderProductViewHolder extends RecyclerView.ViewHolder {
        private ImageView mProductPicImageView;
        private TextView mProductTitleTextView;
        private TextView mPriceTextView;
        private ImageView mDeleteImageView;
        private ImageView mPlusImageView;
        private ImageView mMinusImageView;
        private TextView mAddOnsTextView;
        private TextView mQuantityTextView;

        public OrderProductViewHolder(View itemView) {
            super(itemView);

            mProductPicImageView = (ImageView) itemView.findViewById(R.id.product_pic_image_view);
            mDeleteImageView = (ImageView) itemView.findViewById(R.id.delete_image_view);
            mPlusImageView = (ImageView) itemView.findViewById(R.id.plus_image_view);
            mMinusImageView = (ImageView) itemView.findViewById(R.id.minus_image_view);
            mQuantityTextView = (TextView) itemView.findViewById(R.id.quantity_text_view);
            mProductTitleTextView = (TextView) itemView.findViewById(R.id.product_title_text_view);
            mAddOnsTextView = (TextView) itemView.findViewById(R.id.add_ons_summary_text_view);
            mPriceTextView = (TextView) itemView.findViewById(R.id.price_text_view);

        }
    }

    /**
     * Each notify helper forwards the click only when a listener has been set.
     */
    private void notifyItemEditClick(OrderProduct orderProduct, int position) {
        if (mOnItemActionListener != null) {
            mOnItemActionListener.onEditClick(orderProduct, position);
        }
    }

    private void notifyItemDeleteClick(OrderProduct orderProduct, int position) {
        if (mOnItemActionListener != null) {
            mOnItemActionListener.onDeleteClick(orderProduct, position);
        }
    }

    private void notifyItemPlusClick(OrderProduct orderProduct, int position) {
        if (mOnItemActionListener != null) {
            mOnItemActionListener.onPlusClick(orderProduct, position);
        }
    }

    private void notifyItemMinusClick(OrderProduct orderProduct, int position) {
        if (mOnItemActionListener != null) {
            mOnItemActionListener.onMinusClick(orderProduct, position);
        }
    }


    /**
     * Each callback receives the product and the adapter position captured when the row was bound.
     */
    public interface OnItemActionListener {
        void onEditClick(@NonNull OrderProduct orderProduct, int position);

        void onDeleteClick(@NonNull OrderProduct orderProduct, int position);

        void onPlusClick(@NonNull OrderProduct orderProduct, int position);

        void onMinusClick(@NonNull OrderProduct orderProduct, int position);
    }


}
