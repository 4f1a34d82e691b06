/*
 * Shows one outlet as a page: the brand and outlet name, the address and the brand logo, all in
 * the brand's primary colour, plus a button that passes the outlet to a listener. The outlet
 * travels in the fragment arguments, so newInstance creates the fragment and onCreate reads the
 * outlet back before the view is built.
 */
package com.calbeto.qahwa.fragments;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbeto.qahwa.R;
import com.calbeto.qahwa.models.Brand;
import com.calbeto.qahwa.models.Outlet;
import com.calbeto.qahwa.utils.ValidationUtils;
import com.squareup.picasso.Picasso;

public class OutletPagerFragment extends Fragment {

    public interface OnOutletEventListener {
        void onShowMenu(Outlet outlet);
    }

    /**
     * Key for the parcelled Outlet in the arguments; newInstance writes it and onCreate reads it.
     */
    public static final String ARG_OUTLET = "ARG_OUTLET";

    private Outlet mOutlet;
    private OnOutletEventListener mOnOutletEventListener;

    public static OutletPagerFragment newInstance(Outlet outlet) {
        OutletPagerFragment fragment = new OutletPagerFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_OUTLET, outlet);
        fragment.setArguments(args);
        return fragment;
    }

    public OutletPagerFragment() {
        // Required empty public constructor
    }

    /**
     * The listener is optional; if none is set, tapping the show-menu button does nothing.
     */
    public void setOnOutletEventListener(OnOutletEventListener listener) {
        mOnOutletEventListener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // init dereferences mOutlet, so this fragment needs the arguments that newInstance sets.
        if (args != null) {
            mOutlet = args.getParcelable(ARG_OUTLET);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_outlet_list_item, container, false);
        init(view);
        return view;
    }

    private void init(View view) {
        TextView nameTextView = (TextView) view.findViewById(R.id.outlet_name_text_view);
        // For example, brand "Roast" and outlet "Downtown" give "Roast - Downtown".
        nameTextView.setText(mOutlet.getBrand().getName() + " - " + mOutlet.getName());
        TextView addressTextView = (TextView) view.findViewById(R.id.outlet_address_text_view);
        addressTextView.setText(mOutlet.getAddress());

        Brand brand = mOutlet.getBrand();

        final String primaryColor = brand.getPrimaryColor();
        // The theme's primary colour is the fallback; the brand's colour replaces it only when it
        // is non-null and passes the hex-colour check, such as "#6F4E37".
        int color = ContextCompat.getColor(getContext(), R.color.colorPrimary);

        if (primaryColor != null && ValidationUtils.isValidHexaColor(primaryColor)) {
            color = Color.parseColor(brand.getPrimaryColor());
        }

        nameTextView.setTextColor(color);
        addressTextView.setTextColor(color);

        ImageView brandLogoImageView = (ImageView) view.findViewById(R.id.brand_logo_image_view);
        // Picasso loads the logo asynchronously from the image host joined with the brand's logo
        // name.
        Picasso.with(getContext()).load("http://images.example/" + brand.getLogo()).into(brandLogoImageView);

        Button showMenuButton = (Button) view.findViewById(R.id.show_menu_button);
        // SRC_IN keeps the shape of the background but paints it in the chosen colour, so the
        // button, name and address all share one colour.
        showMenuButton.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        showMenuButton.setOnClickListener(v -> {
            if (mOnOutletEventListener != null) {
                mOnOutletEventListener.onShowMenu(mOutlet);
            }
        });

    }
}
