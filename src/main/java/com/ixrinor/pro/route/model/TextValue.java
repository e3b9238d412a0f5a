package com.ixrinor.pro.route.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A display text with its numeric value, such as "1.2 km" with 1234 (metres) or "3 mins" with 180
 * (seconds).
 */
public class TextValue {
    @JsonProperty(IGoogleJsonNames.TEXT)
    String text;

    @JsonProperty(IGoogleJsonNames.VALUE)
    long value;
}
