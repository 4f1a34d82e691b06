// Stand-in for Google Maps' MarkerOptions.
package com.google.android.gms.maps.model;

public class MarkerOptions {
    private LatLng mPosition;
    private float mAlpha = 1f;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    /**
     * Discards the icon, unlike Google Maps, which keeps it for the marker.
     */
    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }

    public MarkerOptions alpha(float alpha) {
        mAlpha = alpha;
        return this;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public float getAlpha() {
        return mAlpha;
    }
}
