/*
 * Forwards map taps to the owning OutletsFragment. `create` wraps the fragment, and `onMapClick`
 * hands the tapped LatLng straight to `handleMapClick`; the listener keeps no state of its own.
 */
package com.calbeto.qahwa.fragments;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;


final class OutletsFragmentMapClickListener implements GoogleMap.OnMapClickListener {
  private final OutletsFragment fragment;

  private OutletsFragmentMapClickListener(OutletsFragment fragment) {
    this.fragment = fragment;
  }

  public static GoogleMap.OnMapClickListener create(OutletsFragment fragment) {
    return new OutletsFragmentMapClickListener(fragment);
  }

  @Override
  public void onMapClick(LatLng latLng) {
    fragment.handleMapClick(latLng);
  }
}
