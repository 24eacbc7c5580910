package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' Marker: a point placed on the stand-in map.
 */
public final class Marker {
    private LatLng mPosition;

    public Marker(MarkerOptions options) {
        mPosition = options.getPosition();
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }
}
