package com.ixrinor.pro.route.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.ixrinor.pro.utils.Statistics;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * Reverse-geocodes with the platform Geocoder, requesting at most one address. The full address is
 * that address's first line, and the short form is its thoroughfare, which can itself be null.
 * Only IOException is caught and reported; other exceptions reach the caller.
 */
public class GoogleSystemGeocoderImpl implements GeocoderProxy {

    private final Geocoder mGeocoder;

    /**
     * The locale is fixed when the object is built, so later changes to the default locale are not
     * picked up.
     */
    public GoogleSystemGeocoderImpl(Context context) {
        mGeocoder = new Geocoder(context, Locale.getDefault());
    }

    @Nullable
    @Override
    public String decodeStreetName(double latitude, double longitude, boolean fullAddress) {
        try {
            List<Address> addresses = mGeocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);

                if (fullAddress) {
                    return address.getAddressLine(0);
                } else {
                    return address.getThoroughfare();
                }
            }
        } catch (IOException e) {
            Statistics.trackBug(e);
        }
        return null;
    }

}
