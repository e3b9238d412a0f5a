package com.ixrinor.pro.route.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A latitude/longitude pair, bound from JSON keys "lat" and "lng".
 */
public class Point {
    @JsonProperty(IGoogleJsonNames.LAT)
    double lat;

    @JsonProperty(IGoogleJsonNames.LON)
    double lon;

    public Point() {
    }

    public Point(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }
}
