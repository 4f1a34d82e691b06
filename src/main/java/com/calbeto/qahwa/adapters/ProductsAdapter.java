/*
 * Binds products to RecyclerView rows, showing each product's name, brief, price with a "Dhs"
 * suffix, and an image that Picasso loads from a fixed base address plus the product's image path.
 * The placeholder drawable shows while the image loads and if loading fails, and
 * Utils.CircleTransform is applied to the result. The list is held by reference and read on every
 * bind and count.
 */
package com.calbeto.qahwa.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbeto.qahwa.R;
import com.calbeto.qahwa.models.Brand;
import com.calbeto.qahwa.models.Product;
import com.calbeto.qahwa.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ProductsAdapter extends RecyclerView.Adapter<ProductsAdapter.ViewHolder> {

    private List<Product> mItems;
    private Brand mBrand;
    private Context mContext;
    /**
     * Created once from the constructor's context and reused for every row.
     */
    private LayoutInflater mInflater;

    public ProductsAdapter(List<Product> items, Brand brand, Context context) {
        mItems = items;
        mBrand = brand;
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflates row_product without attaching it, since RecyclerView attaches the row itself.
        return new ViewHolder(mInflater.inflate(R.layout.row_product, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // mItems must not be null, and position ranges from 0 to getItemCount() - 1.
        Product item = mItems.get(position);

        viewHolder.title.setText(item.getName());
        viewHolder.details.setText(item.getBrief());
        viewHolder.price.setText(item.getPrice()+"Dhs");
        // Each bind starts a new Picasso load for the row's image view, so a recycled row shows
        // the placeholder until its new image arrives.
        String imageUrl = "http://coffee-shop.example/" + item.getImage();

        Picasso.with(mContext)
                .load(imageUrl)
                .placeholder(R.drawable.coffeelist_img)
                .error(R.drawable.coffeelist_img)
                .transform(new Utils.CircleTransform())
                .into(viewHolder.icon);
    }

    @Override
    public int getItemCount() {
        // The row count equals the list size, so an empty list shows no rows.
        return mItems.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView icon;
        private TextView title, details, price;

        public ViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.img_thumbnail);
            title = (TextView) itemView.findViewById(R.id.product_title);
            details = (TextView) itemView.findViewById(R.id.product_details);
            price = (TextView) itemView.findViewById(R.id.product_price);
        }
    }
}
