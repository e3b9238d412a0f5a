// Stand-in for Google Maps' CameraUpdate: a camera move that the map stand-in turns into a new
// CameraPosition for its current size.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    static final float MIN_ZOOM = 2.0f;
    static final float MAX_ZOOM = 21.0f;

    private final LatLng mTarget;
    private final float mZoom;
    private final LatLngBounds mBounds;
    private final int mBoundsPadding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int boundsPadding) {
        mTarget = target;
        mZoom = zoom;
        mBounds = bounds;
        mBoundsPadding = boundsPadding;
    }

    /**
     * The camera after this update on a map of the given size (the map padding already taken
     * off). A bounds update picks the largest zoom that shows the whole bounds inside the size
     * less the bounds padding on each side.
     *
     * @throws IllegalStateException for a bounds update while the map has no size yet
     */
    CameraPosition apply(CameraPosition current, int width, int height, float tileSize) {
        if (mBounds == null) {
            return new CameraPosition(mTarget, clampZoom(mZoom), current.tilt, current.bearing);
        }
        if (width <= 0 || height <= 0) {
            throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
        }
        double west = GoogleMap.worldX(mBounds.southwest.longitude);
        double east = GoogleMap.worldX(mBounds.northeast.longitude);
        double north = GoogleMap.worldY(mBounds.northeast.latitude);
        double south = GoogleMap.worldY(mBounds.southwest.latitude);
        double availableWidth = Math.max(1, width - 2 * mBoundsPadding);
        double availableHeight = Math.max(1, height - 2 * mBoundsPadding);
        double zoom = MAX_ZOOM;
        if (east - west > 0) {
            zoom = Math.min(zoom, log2(availableWidth / ((east - west) * tileSize)));
        }
        if (south - north > 0) {
            zoom = Math.min(zoom, log2(availableHeight / ((south - north) * tileSize)));
        }
        LatLng center = GoogleMap.fromWorld((west + east) / 2, (north + south) / 2);
        return new CameraPosition(center, clampZoom((float) zoom), current.tilt, current.bearing);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }
}
