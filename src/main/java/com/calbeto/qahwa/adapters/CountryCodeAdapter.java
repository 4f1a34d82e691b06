/*
 * Presents phone rules in a spinner with an extra first row that prompts the user to choose a
 * country code. getCount reports one row more than the backing list, and getItemViewType marks
 * position 0 as that prompt row. getView and getDropDownView both shift every other position down
 * by one before reading the list. The closed spinner shows only the code, while the dropdown shows
 * the country name followed by the code.
 */
package com.calbeto.qahwa.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calbeto.qahwa.R;
import com.calbeto.qahwa.models.PhoneRule;

import java.util.List;
import java.util.Locale;

public class CountryCodeAdapter extends ArrayAdapter<PhoneRule> {

    /**
     * Row kinds returned by getItemViewType: 0 is the prompt row at the top, and 1 is any row
     * backed by a PhoneRule.
     */
    private static final int VIEW_TYPE_NO_SELECTION = 0;
    private static final int VIEW_TYPE_ITEM = 1;

    private LayoutInflater mInflater;
    private int mSelectedPhoneRuleId;

    /**
     * Each of the six constructors passes its arguments to ArrayAdapter and then calls init, so
     * the inflater exists before any row is requested.
     */
    public CountryCodeAdapter(Context context, int resource) {
        super(context, resource);
        init();
    }

    public CountryCodeAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
        init();
    }

    public CountryCodeAdapter(Context context, int resource, PhoneRule[] objects) {
        super(context, resource, objects);
        init();
    }

    public CountryCodeAdapter(Context context, int resource, int textViewResourceId,
                              PhoneRule[] objects) {
        super(context, resource, textViewResourceId, objects);
        init();
    }

    public CountryCodeAdapter(Context context, int resource, List<PhoneRule> objects) {
        super(context, resource, objects);
        init();
    }

    public CountryCodeAdapter(Context context, int resource, int textViewResourceId,
                              List<PhoneRule> objects) {
        super(context, resource, textViewResourceId, objects);
        init();
    }

    /**
     * getContext only has a value after the superclass constructor has stored the context, so this
     * must run after super.
     */
    private void init() {
        mInflater = LayoutInflater.from(getContext());
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a new spinner_item for each call rather than reusing convertView, and casts the
        // root of that layout to TextView.
        View view = mInflater.inflate(R.layout.spinner_item, parent, false);

        if (getItemViewType(position) == VIEW_TYPE_ITEM) {
            // Row positions are one ahead of list indices because of the prompt row; for example,
            // position 1 reads list index 0 and position 3 reads index 2.
            PhoneRule selectedPhoneRule = getItem(position - 1);
            ((TextView) view).setText(selectedPhoneRule.getCode());
        } else {
            ((TextView) view).setText(getContext().getText(R.string.select_country_code_text));
        }

        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The dropdown uses the platform layout, and the instanceof checks below guard the cast
        // before text is set.
        View view = mInflater.inflate(android.R.layout.simple_spinner_dropdown_item,
                parent, false);
        int viewType = getItemViewType(position);

        if (viewType == VIEW_TYPE_ITEM) {
            // Same shift as getView: for example, a rule at list index 0 appears at dropdown
            // position 1 as "name (code)".
            PhoneRule phoneRule = getItem(position - 1);
            if (view instanceof TextView) {
                ((TextView) view).setText(String.format(Locale.getDefault(), "%s (%s)",
                        phoneRule.getCountry().getName(), phoneRule.getCode()));
            }
        } else {
            if (view instanceof TextView) {
                ((TextView) view).setText(
                        getContext().getText(R.string.select_country_code_text));
            }
        }

        return view;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the prompt, so with three rules, positions 1 to 3 are items.
        return position == 0 ? VIEW_TYPE_NO_SELECTION : VIEW_TYPE_ITEM;
    }

    @Override
    public int getCount() {
        // Adds the prompt row to the count, so a list of three rules yields four spinner rows, and
        // an empty list still yields one.
        return super.getCount() + 1;
    }

    /**
     * Stores the id and asks attached views to redraw.
     */
    public void setSelectedPhoneRuleId(int id) {
        mSelectedPhoneRuleId = id;
        notifyDataSetChanged();
    }
}
