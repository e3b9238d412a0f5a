// Stand-in for Google Maps' model.CircleOptions: the center, radius and style a circle is added
// with.
package com.google.android.gms.maps.model;

import android.graphics.Color;

public final class CircleOptions {

    private LatLng mCenter;
    private double mRadius;
    private int mStrokeColor = Color.BLACK;
    private float mStrokeWidth = 10;
    private int mFillColor = Color.TRANSPARENT;

    public CircleOptions center(LatLng center) {
        mCenter = center;
        return this;
    }

    /**
     * Radius in meters.
     */
    public CircleOptions radius(double radius) {
        mRadius = radius;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        mStrokeColor = color;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        mStrokeWidth = width;
        return this;
    }

    public CircleOptions fillColor(int color) {
        mFillColor = color;
        return this;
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
}
