package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' MarkerOptions: where a new marker goes.
 */
public final class MarkerOptions {
    private LatLng mPosition;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    LatLng getPosition() {
        return mPosition;
    }
}
