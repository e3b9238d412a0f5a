package com.ixrinor.pro.route.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * One place of a place-details or geocoding answer.
 */
public class Result {
    @JsonProperty("formatted_address")
    String formattedAddress;

    @JsonProperty("address_components")
    List<AddressComponent> addressComponents;

    @JsonProperty("geometry")
    Geometry geometry;

    public String getFormattedAddress() {
        return formattedAddress;
    }

    public List<AddressComponent> getAddressComponents() {
        return addressComponents;
    }

    public Geometry getGeometry() {
        return geometry;
    }
}
