/*
 * Pages through outlets, with one OutletPagerFragment per outlet. Each page's show-menu event is
 * forwarded to a single listener set on the adapter. The page count and order follow the list
 * given to the constructor.
 */
package com.calbeto.qahwa.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.calbeto.qahwa.fragments.OutletPagerFragment;
import com.calbeto.qahwa.models.Outlet;

import java.util.List;

public class OutletsPagerAdapter extends FragmentPagerAdapter {

    /**
     * Positions index this list directly, and its size is the page count.
     */
    private List<Outlet> mOutletList;
    private OnOutletEventListener mOnOutletEventListener;

    public OutletsPagerAdapter(FragmentManager fm, List<Outlet> outletList) {
        super(fm);
        mOutletList = outletList;
    }

    @Override
    public Fragment getItem(int position) {
        Outlet outlet = mOutletList.get(position);
        return OutletPagerFragment.newInstance(outlet);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // every page gets the listener here, the one getItem made and the one the fragment manager restored
        OutletPagerFragment fragment = (OutletPagerFragment) super.instantiateItem(container, position);
        // The wrapper reads mOnOutletEventListener when the event fires, so a listener set after
        // pages are created still receives events, and a null listener makes the event do nothing.
        fragment.setOnOutletEventListener(new OutletPagerFragment.OnOutletEventListener() {
            @Override
            public void onShowMenu(Outlet selectedOutlet) {
                if (mOnOutletEventListener != null) {
                    mOnOutletEventListener.onShowMenu(selectedOutlet);
                }
            }
        });
        return fragment;
    }

    @Override
    public int getCount() {
        return mOutletList.size();
    }

    /**
     * May be called at any time, and passing null stops forwarding.
     */
    public void setOnOutletEventListener(OnOutletEventListener listener) {
        mOnOutletEventListener = listener;
    }

    public interface OnOutletEventListener {
        void onShowMenu(Outlet outlet);
    }
}
