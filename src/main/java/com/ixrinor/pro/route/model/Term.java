package com.ixrinor.pro.route.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One part of a prediction's description.
 */
public class Term {
    @JsonProperty("value")
    String value;

    public String getValue() {
        return value;
    }

    /**
     * Prediction joins its terms through this string form.
     */
    @Override
    public String toString() {
        return value;
    }
}
