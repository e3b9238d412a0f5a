/*
 * Common contract for reverse geocoding a coordinate, returning null when nothing is found.
 */
package com.ixrinor.pro.route.geocoder;

import org.jetbrains.annotations.Nullable;

public interface GeocoderProxy {
    @Nullable
    String decodeStreetName(double latitude, double longitude, boolean fullAddress);
}
