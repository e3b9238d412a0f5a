/*
 * Holds the northeast and southwest corner Points of a box; the southwest corner is read through
 * getSouthest.
 */
package com.ixrinor.pro.route.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Bounds {
    @JsonProperty(IGoogleJsonNames.SOUTHWEST)
    Point southest;

    public Point getNortheast() {
        return northeast;
    }

    @JsonProperty(IGoogleJsonNames.NORTHEAST)
    Point northeast;


    public Point getSouthest() {
        return southest;
    }

}
