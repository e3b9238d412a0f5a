/*
 * Server response holding a list of layers. It regroups them into a SparseArray of marker lists
 * keyed by layer id.
 */
package com.ixrinor.pro.data.ar;

import android.util.SparseArray;

import com.ixrinor.pro.data.apiresponses.ErrorContainer;
import com.ixrinor.pro.data.errors.JustError;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class LayersMarkersResponse extends ErrorContainer<JustError> {

    @JsonProperty("markers")
    List<LayerData> markers;

    /**
     * Builds a new array on each call. Each getMarkers call on a layer also stamps that layer's
     * title onto its markers. When a layer id repeats, the last layer's list is the one kept.
     */
    public SparseArray<List<LayerMarker>> getMarkers() {
        SparseArray<List<LayerMarker>> res = new SparseArray<>();
        for (LayerData data : markers) {
            res.put(data.getId(), data.getMarkers());
        }
        return res;
    }

    @Override
    public Class getErrorClass() {
        return JustError.class;
    }
}
