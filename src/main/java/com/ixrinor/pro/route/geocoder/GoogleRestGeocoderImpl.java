/*
 * Reverse-geocodes through GoogleApi.loadPlaceInfo, reading only the first result of the response.
 * With fullAddress it returns that result's formatted address; otherwise it returns the long name
 * of the first address component typed as a route. Any failure is reported to Statistics and turns
 * into a null result.
 */
package com.ixrinor.pro.route.geocoder;

import com.ixrinor.pro.api.GoogleApi;
import com.ixrinor.pro.route.model.AddressComponent;
import com.ixrinor.pro.route.model.GeocoderResults;
import com.ixrinor.pro.route.model.Result;
import com.ixrinor.pro.utils.Statistics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GoogleRestGeocoderImpl implements GeocoderProxy {
    private static final String ROUTE = "route";

    @NotNull
    private final GoogleApi mGoogleApi = new GoogleApi();

    @Override
    @Nullable
    public String decodeStreetName(double latitude, double longitude, boolean fullAddress) {
        try {
            GeocoderResults response = mGoogleApi.loadPlaceInfo(latitude, longitude);
            GeocoderResults googleResponse = response;

            // Even the full-address path needs the first result to carry address components, or
            // null is returned.
            if (isBadResult(googleResponse)) return null;

            Result result = googleResponse.getResults().get(0);

            if (fullAddress) return result.getFormattedAddress();

            // Components are scanned in response order, so the first route-typed one wins; no
            // match gives null.
            for (AddressComponent component : result.getAddressComponents()) {
                if (hasRoute(component)) {
                    return component.getLongName();
                }
            }
            return null;
        }catch (Exception e){
            Statistics.trackBug(e);
        }
        return null;
    }

    private boolean hasRoute(AddressComponent component) {
        return component.getTypes() != null && component.getTypes().contains(ROUTE);
    }

    private boolean isBadResult(GeocoderResults googleResponse) {
        return googleResponse == null
                || googleResponse.getResults() == null
                || googleResponse.getResults().size() == 0
                || googleResponse.getResults().get(0).getAddressComponents() == null;
    }

}
