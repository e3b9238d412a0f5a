package com.ixrinor.pro.api;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixrinor.pro.route.model.GeocoderResults;
import com.ixrinor.pro.route.model.PlaceInfoResult;
import com.ixrinor.pro.route.model.PredictionsResult;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Google Places and Geocoding web services: address suggestions, place details and reverse
 * geocoding. Each call is a blocking GET, so it must run off the UI thread.
 */
public class GoogleApi {

    private static final String AUTOCOMPLETE = "/maps/api/place/autocomplete/json";
    private static final String DETAILS = "/maps/api/place/details/json";
    private static final String GEOCODE = "/maps/api/geocode/json";

    private static final String KEY = "YOUR_GOOGLE_API_KEY";
    /**
     * Suggestions are biased to places within this many metres of the given location.
     */
    private static final int AUTOCOMPLETE_RADIUS = 50000;

    private final ObjectMapper mObjectMapper;

    public GoogleApi() {
        mObjectMapper = new ObjectMapper();
        mObjectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * Places matching the typed text, nearest to lat/lng first. A location of 0,0 means unknown
     * and is not sent.
     */
    public PredictionsResult loadAutocomplete(String input, double lat, double lng) throws IOException {
        StringBuilder params = new StringBuilder();
        params.append("input=").append(encode(input));
        if (lat != 0 || lng != 0) {
            params.append("&location=").append(lat).append(",").append(lng);
            params.append("&radius=").append(AUTOCOMPLETE_RADIUS);
        }
        return load(AUTOCOMPLETE, params, PredictionsResult.class);
    }

    /**
     * Address and location of the place a prediction refers to.
     */
    public PlaceInfoResult loadPlaceInfoByRef(String reference) throws IOException {
        StringBuilder params = new StringBuilder();
        params.append("reference=").append(encode(reference));
        return load(DETAILS, params, PlaceInfoResult.class);
    }

    /**
     * Addresses at a location, closest first.
     */
    public GeocoderResults loadPlaceInfo(double lat, double lng) throws IOException {
        StringBuilder params = new StringBuilder();
        params.append("latlng=").append(lat).append(",").append(lng);
        return load(GEOCODE, params, GeocoderResults.class);
    }

    private <T> T load(String path, StringBuilder params, Class<T> cls) throws IOException {
        params.append("&language=").append(Locale.getDefault().getLanguage());
        params.append("&key=").append(KEY);
        URL url = new URL(Constants.getGoogleUrl() + path + "?" + params);
        URLConnection connection = url.openConnection();
        connection.addRequestProperty("Accept-Language", Locale.getDefault().getLanguage());
        try (InputStream in = connection.getInputStream()) {
            return mObjectMapper.readValue(in, cls);
        }
    }

    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }
}
