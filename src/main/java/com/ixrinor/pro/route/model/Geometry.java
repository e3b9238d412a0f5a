/*
 * Maps a geocoding geometry object: the location Point, the location_type string and the viewport
 * Bounds, each bound by Jackson from the literal keys shown.
 */
package com.ixrinor.pro.route.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Geometry {
    @JsonProperty("location")
    Point location;

    @JsonProperty("location_type")
    String locationType;

    @JsonProperty("viewport")
    Bounds viewport;

    public Point getLocation() {
        return location;
    }

    public String getLocationType() {
        return locationType;
    }

    public Bounds getViewport() {
        return viewport;
    }
}
