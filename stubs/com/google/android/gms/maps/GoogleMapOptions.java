// Stand-in for Google Maps' GoogleMapOptions: accepted and ignored (the stand-in map draws nothing).
package com.google.android.gms.maps;

public class GoogleMapOptions {
    public GoogleMapOptions compassEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions mapToolbarEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions mapType(int type) {
        return this;
    }
}
