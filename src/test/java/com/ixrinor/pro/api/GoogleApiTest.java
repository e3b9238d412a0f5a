package com.ixrinor.pro.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixrinor.pro.StandIn;
import com.ixrinor.pro.route.LocationAutocompleteFilterHandler;
import com.ixrinor.pro.route.geocoder.GoogleRestGeocoderImpl;
import com.ixrinor.pro.route.model.PlaceInfoResult;
import com.ixrinor.pro.services.CachingSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Google web calls (autocomplete, place details, reverse geocoding) against the stand-in's places. */
@RunWith(RobolectricTestRunner.class)
public class GoogleApiTest {

    /** Runs each request at once on the calling thread, as the RoboSpice service would in the background. */
    private static class InlineSpiceManager extends SpiceManager {
        InlineSpiceManager() {
            super(CachingSpiceService.class);
        }

        @Override
        public <T> void execute(SpiceRequest<T> request, RequestListener<T> listener) {
            try {
                listener.onRequestSuccess(request.loadDataFromNetwork());
            } catch (Exception e) {
                listener.onRequestFailure(new SpiceException(e));
            }
        }
    }

    /** Typed text → first suggestion → its details, as the route search resolves a typed address. */
    @Test
    public void typedAddressResolvesToThePlace() {
        StandIn.server();
        LocationAutocompleteFilterHandler handler = new LocationAutocompleteFilterHandler(new InlineSpiceManager());
        final PlaceInfoResult[] found = new PlaceInfoResult[1];
        handler.setGeocoderListener(handler.new GeocoderLoaderListener() {
            @Override
            public void onLoadingFinished(PlaceInfoResult data) {
                found[0] = data;
            }
        });
        handler.setLocation(59.93, 30.32);
        handler.requestPlaceInfoImmediate("Ligovsky");

        assertNotNull(found[0]);
        assertEquals(PlaceInfoResult.Status.OK, found[0].getStatus());
        assertTrue(found[0].getResult().getFormattedAddress(), found[0].getResult().getFormattedAddress().startsWith("Ligovsky Prospekt"));
    }

    @Test
    public void reverseGeocodingGivesTheStreet() {
        StandIn.server();
        GoogleRestGeocoderImpl geocoder = new GoogleRestGeocoderImpl();

        assertEquals("Nevsky Prospekt", geocoder.decodeStreetName(59.9357, 30.3260, false));
        assertTrue(geocoder.decodeStreetName(59.9357, 30.3260, true).startsWith("Nevsky Prospekt"));
    }
}
