package com.ixrinor.pro.route.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Reverse-geocoding answer; the first result is the closest address.
 */
public class GeocoderResults {
    @JsonProperty("results")
    List<Result> results;

    @JsonProperty(IGoogleJsonNames.STATUS)
    String status;

    public List<Result> getResults() {
        return results;
    }
}
