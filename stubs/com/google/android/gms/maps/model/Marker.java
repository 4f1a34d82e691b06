// Stand-in for Google Maps' Marker: position, alpha and whether its info window was shown.
package com.google.android.gms.maps.model;

public class Marker {
    private final LatLng mPosition;
    private float mAlpha;
    private boolean mInfoWindowShown;

    public Marker(MarkerOptions options) {
        mPosition = options.getPosition();
        mAlpha = options.getAlpha();
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setAlpha(float alpha) {
        mAlpha = alpha;
    }

    public float getAlpha() {
        return mAlpha;
    }

    public void showInfoWindow() {
        mInfoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return mInfoWindowShown;
    }
}
