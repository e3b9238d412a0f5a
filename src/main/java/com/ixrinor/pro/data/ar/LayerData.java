/*
 * One layer read from the markers JSON: its id, its title and its list of markers.
 */
package com.ixrinor.pro.data.ar;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class LayerData {

    @JsonProperty("id")
    int id;

    @JsonProperty("title")
    String mTitle;

    @JsonProperty("data")
    List<LayerMarker> mMarkers;

    public int getId() {
        return id;
    }

    /**
     * Stamps this layer's title onto every marker on each call, then returns the same list. The
     * data list must be present, because the loop dereferences it.
     */
    public List<LayerMarker> getMarkers() {
        for (LayerMarker marker : mMarkers) {
            marker.setLayerTitle(mTitle);
        }
        return mMarkers;
    }
}
