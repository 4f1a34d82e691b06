/*
 * Forwards marker taps to OutletsFragment. `create` wraps the fragment, and `onMarkerClick`
 * returns whatever `handleMarkerClick` returns, so the fragment decides whether Google Maps skips
 * its default marker behaviour.
 */
package com.calbeto.qahwa.fragments;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;


final class OutletsFragmentMarkerClickListener implements GoogleMap.OnMarkerClickListener {
  private final OutletsFragment fragment;

  private OutletsFragmentMarkerClickListener(OutletsFragment fragment) {
    this.fragment = fragment;
  }

  public static GoogleMap.OnMarkerClickListener create(OutletsFragment fragment) {
    return new OutletsFragmentMarkerClickListener(fragment);
  }

  @Override
  public boolean onMarkerClick(Marker marker) {
    return fragment.handleMarkerClick(marker);
  }
}
