/*
 * Wraps the JSON features array as AppFeature entries; it stays null when the key is absent.
 */
package com.ixrinor.pro.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class BetaFeatures {
    @JsonProperty("features")
    private List<AppFeature> features;

    public List<AppFeature> getFeatures() {
        return features;
    }
}
