package com.ixrinor.pro.route.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * One part of a geocoded address; the part typed "route" holds the street name.
 */
public class AddressComponent {
    @JsonProperty("long_name")
    String longName;

    @JsonProperty("types")
    List<String> types;

    public String getLongName() {
        return longName;
    }

    public List<String> getTypes() {
        return types;
    }
}
