// Stand-in for Google Maps' model.Polyline: a line kept in the map stand-in's list until it is
// removed or the map is cleared.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final GoogleMap mMap;
    private List<LatLng> mPoints;
    private int mColor;
    private float mWidth;
    private final boolean mGeodesic;
    private final float mZIndex;

    public Polyline(GoogleMap map, PolylineOptions options) {
        mMap = map;
        mPoints = new ArrayList<>(options.getPoints());
        mColor = options.getColor();
        mWidth = options.getWidth();
        mGeodesic = options.isGeodesic();
        mZIndex = options.getZIndex();
    }

    /**
     * A copy of the points; changing it does not change the line.
     */
    public List<LatLng> getPoints() {
        return new ArrayList<>(mPoints);
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
        mMap.onOverlayChanged();
    }

    public float getWidth() {
        return mWidth;
    }

    public boolean isGeodesic() {
        return mGeodesic;
    }

    public float getZIndex() {
        return mZIndex;
    }

    public void remove() {
        mMap.onOverlayRemoved(this);
    }
}
