package com.google.android.gms.maps;

import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Stand-in for Google Maps' GoogleMap (the real one renders tiles from Google's servers through
 * Play services). It draws nothing: the map counts as loaded once its plain view is laid out, and
 * a tap on the view becomes the point at that offset from the camera's centre, at the camera's
 * zoom (256 pixels span 360 degrees at zoom 0).
 */
public final class GoogleMap {
    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    private final View mView;
    private CameraUpdate mCamera = new CameraUpdate(new LatLng(0, 0), 2);
    private OnMapClickListener mOnMapClickListener;

    GoogleMap(View view) {
        mView = view;
        mView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP && mOnMapClickListener != null) {
                    double degreesPerPixel = 360 / (256 * Math.pow(2, mCamera.mZoom));
                    mOnMapClickListener.onMapClick(new LatLng(
                            mCamera.mTarget.latitude - (event.getY() - v.getHeight() / 2f) * degreesPerPixel,
                            mCamera.mTarget.longitude + (event.getX() - v.getWidth() / 2f) * degreesPerPixel));
                }
                return true;
            }
        });
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (mView.getWidth() > 0) {
            callback.onMapLoaded();
            return;
        }
        mView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                v.removeOnLayoutChangeListener(this);
                callback.onMapLoaded();
            }
        });
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options);
    }

    public void moveCamera(CameraUpdate update) {
        mCamera = update;
    }
}
