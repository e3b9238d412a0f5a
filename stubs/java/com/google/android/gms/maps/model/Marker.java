// Stand-in for Google Maps' model.Marker: a marker kept in the map stand-in's list until it is
// removed or the map is cleared.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

    private final GoogleMap mMap;
    private LatLng mPosition;
    private String mTitle;
    private final BitmapDescriptor mIcon;
    private final float mAnchorU;
    private final float mAnchorV;
    private final boolean mDraggable;
    private final float mZIndex;
    private boolean mInfoWindowShown;

    public Marker(GoogleMap map, MarkerOptions options) {
        mMap = map;
        mPosition = options.getPosition();
        mTitle = options.getTitle();
        mIcon = options.getIcon();
        mAnchorU = options.getAnchorU();
        mAnchorV = options.getAnchorV();
        mDraggable = options.isDraggable();
        mZIndex = options.getZIndex();
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
        mMap.onOverlayChanged();
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
        mMap.onOverlayChanged();
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    public float getAnchorU() {
        return mAnchorU;
    }

    public float getAnchorV() {
        return mAnchorV;
    }

    public boolean isDraggable() {
        return mDraggable;
    }

    public float getZIndex() {
        return mZIndex;
    }

    /**
     * Shows the title above the marker until hideInfoWindow, or until another marker shows its
     * own.
     */
    public void showInfoWindow() {
        mMap.onInfoWindowShown(this);
        mInfoWindowShown = true;
        mMap.onOverlayChanged();
    }

    public void hideInfoWindow() {
        mInfoWindowShown = false;
        mMap.onOverlayChanged();
    }

    public boolean isInfoWindowShown() {
        return mInfoWindowShown;
    }

    public void remove() {
        mMap.onOverlayRemoved(this);
    }
}
