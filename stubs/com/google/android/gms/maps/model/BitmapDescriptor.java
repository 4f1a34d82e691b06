// Stand-in for Google Maps' BitmapDescriptor: a marker icon (not drawn by the stand-in map).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
