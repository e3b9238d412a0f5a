/*
 * Callback that LayerModel invokes on each regular location fix, passing the layer's live list of
 * current markers.
 */
package com.ixrinor.pro.layers;

import android.location.Location;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface ICustomLocationProcessor {
    void processMarkers(@NotNull Location location, @NotNull List<IARObjectProvider> currentMarkers);
}
