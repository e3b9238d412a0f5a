/*
 * Picks the geocoder: the platform Geocoder when Geocoder.isPresent reports a backend, otherwise
 * the REST-based implementation.
 */
package com.ixrinor.pro.route.geocoder;

import android.content.Context;
import android.location.Geocoder;

import org.jetbrains.annotations.NotNull;

public class GeocoderFactory {

    public static GeocoderProxy createGeocoder(@NotNull Context context) {
        if (Geocoder.isPresent()) {
            return new GoogleSystemGeocoderImpl(context);
        } else {
            return new GoogleRestGeocoderImpl();
        }
    }
}
