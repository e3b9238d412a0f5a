// Stand-in for Google Maps' model.Circle: a circle kept in the map stand-in's list until it is
// removed or the map is cleared.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Circle {

    private final GoogleMap mMap;
    private final LatLng mCenter;
    private final double mRadius;
    private final int mStrokeColor;
    private final float mStrokeWidth;
    private final int mFillColor;

    public Circle(GoogleMap map, CircleOptions options) {
        mMap = map;
        mCenter = options.getCenter();
        mRadius = options.getRadius();
        mStrokeColor = options.getStrokeColor();
        mStrokeWidth = options.getStrokeWidth();
        mFillColor = options.getFillColor();
    }

    public LatLng getCenter() {
        return mCenter;
    }

    public double getRadius() {
        return mRadius;
    }

    public int getStrokeColor() {
        return mStrokeColor;
    }

    public float getStrokeWidth() {
        return mStrokeWidth;
    }

    public int getFillColor() {
        return mFillColor;
    }

    public void remove() {
        mMap.onOverlayRemoved(this);
    }
}
