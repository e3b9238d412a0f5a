package com.ixrinor.pro.route.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * One route, with its bounds, legs and overview line.
 */
public class Route {

    @JsonProperty(IGoogleJsonNames.BOUNDS)
    Bounds bounds;

    @JsonProperty(IGoogleJsonNames.COPYRIGHT)
    String copyright;

    @JsonProperty(IGoogleJsonNames.LEGS)
    List<Leg> legs;

    @JsonProperty(IGoogleJsonNames.SUMMARY)
    String summary;

    /**
     * Bound from the "overview_polyline" key, not from "polyline".
     */
    @JsonProperty(IGoogleJsonNames.OVERVIEW_POLYLINE)
    Polyline polyline;

    public Bounds getBounds() {
        return bounds;
    }

    public String getCopyright() {
        return copyright;
    }

    public String getSummary() {
        return summary;
    }

    public Polyline getPolyline() {
        return polyline;
    }

    public List<Leg> getLegs() {
        return legs;
    }
}
