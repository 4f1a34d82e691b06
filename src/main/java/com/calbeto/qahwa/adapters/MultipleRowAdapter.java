/*
 * Shows products and favourite orders in one RecyclerView, with the products first and the
 * favourites after them. getItemViewType picks a row type from the position, and
 * onCreateViewHolder inflates the matching layout and holder. onBindViewHolder fills product rows
 * with the name, brief, price and an image loaded by Picasso. updateList swaps both lists and
 * redraws every row.
 */
package com.calbeto.qahwa.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbeto.qahwa.R;
import com.calbeto.qahwa.models.Product;
import com.calbeto.qahwa.orders.model.FavouriteProduct;
import com.calbeto.qahwa.orders.model.FavouriteProductAddon;
import com.calbeto.qahwa.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.List;

public class MultipleRowAdapter extends
        RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private static final int TYPE_PRODUCT = 1;
    private static final int TYPE_FAVOURITE = 2;

    /**
     * Package-visible fields; the lists are held by reference, not copied, so changes the caller
     * makes to them show up on the next bind.
     */
    List<Product> mItems;
    List<FavouriteProduct> mFavItems;
    Activity activity;

    /**
     * The logging calls size() on both lists, so neither may be null here, although getItemCount
     * and getItemViewType tolerate null later.
     */
    public MultipleRowAdapter(List<Product> mItems, List<FavouriteProduct> favItems, Activity activity) {
        this.mItems = mItems;
        Log.i("mItems", "" + mItems.size());
        this.mFavItems = favItems;
        Log.i("mFavItems", "" + favItems.size());
        this.activity = activity;

    }

    /**
     * Replaces both references at once; either may be null, in which case that section simply has
     * no rows.
     */
    public void updateList(List<Product> newItems, List<FavouriteProduct> favouriteProducts) {
        mItems = newItems;
        mFavItems = favouriteProducts;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(
            ViewGroup parent, int viewType) {
        // Stays null for any view type other than the two constants, but getItemViewType only
        // returns those two.
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case TYPE_PRODUCT: {
                View v1 = inflater.inflate(R.layout.row_product, parent, false);
                viewHolder = new ProductViewHolder(v1);
                break;
            }
            case TYPE_FAVOURITE: {
                View v2 = inflater.inflate(R.layout.layout_favorite_order_list_item, parent, false);
                viewHolder = new FavViewHolder(v2);
                break;
            }
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the type the holder was created with, which matches what getItemViewType
        // returned for this position.
        switch (holder.getItemViewType()) {
            case TYPE_PRODUCT: {
                configureProductViewHolder((ProductViewHolder) holder, position);
                break;
            }
            case TYPE_FAVOURITE: {
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        // Sums the two sections: for example, three products and two favourites give five rows,
        // and a null list counts as zero.
        int count = 0;
        if (mItems != null) {
            count += mItems.size();
        }
        if (mFavItems != null) {
            count += mFavItems.size();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // The rows of the product list come first, the favourites after them.
        if (mItems != null && position < mItems.size()) {
            return TYPE_PRODUCT;
        } else
            return TYPE_FAVOURITE;
    }

    private void configureProductViewHolder(ProductViewHolder holder, int position) {
        // The position can index mItems directly because product rows occupy positions 0 to
        // mItems.size() - 1.
        Product item = mItems.get(position);
        if (item != null) {
            holder.title.setText(item.getName());
            holder.details.setText(item.getBrief());
            // Appends "Dhs" straight after the price text with no space.
            holder.price.setText(item.getPrice() + "Dhs");
            // The image path from the product is appended to a fixed base address; the placeholder
            // shows while loading and also when loading fails.
            String imageUrl = "http://coffee-shop.example/" + item.getImage();
            Picasso.with(activity)
                    .load(imageUrl)
                    .placeholder(R.drawable.coffeelist_img)
                    .error(R.drawable.coffeelist_img)
                    .transform(new Utils.CircleTransform())
                    .into(holder.icon);
        }
    }

    /**
     * Builds the details text from the size name and each add-on name, each followed by two
     * spaces; for example, size "Large" with add-ons "Milk" and "Sugar" gives "Large  Milk  Sugar
     * ".
     */
    private void configureFavouriteViewHolder(FavViewHolder holder, int position) {
        FavouriteProduct item = mFavItems.get(position);
        if (item != null) {
            String details = "";
            holder.title.setText(item.getProduct_name());
            details += (item.getSize_name() + "  ");
            if (item.getProductAddOns() != null) {
                for (FavouriteProductAddon orderFavAddon : item.getProductAddOns()) {
                    details += (orderFavAddon.getName() + "  ");
                }
            }
            holder.details.setText(details);
            // Only the currency label is set as the price text.
            holder.price.setText("Dhs");

        }
    }

    /**
     * Looks up the same view ids as ProductViewHolder, so both row layouts need those ids.
     */
    class FavViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView title, details, price;
        public ImageButton quickOrder;

        public FavViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.img_thumbnail);
            title = (TextView) itemView.findViewById(R.id.product_title);
            details = (TextView) itemView.findViewById(R.id.product_details);
            price = (TextView) itemView.findViewById(R.id.product_price);
        }
    }

    class ProductViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView title, details, price;


        public ProductViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.img_thumbnail);
            title = (TextView) itemView.findViewById(R.id.product_title);
            details = (TextView) itemView.findViewById(R.id.product_details);
            price = (TextView) itemView.findViewById(R.id.product_price);
        }
    }
}
