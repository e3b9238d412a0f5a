/*
 * Holds an encoded polyline string and decodes it on every getLocations call into Location objects
 * via Utils.decodePoly.
 */
package com.ixrinor.pro.route.model;

import android.location.Location;

import com.ixrinor.pro.utils.Utils;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class Polyline {
    @JsonProperty(IGoogleJsonNames.POINTS)
    String points;

    public List<Location> getLocations() {
        // scale factor of the encoded coordinates
        return Utils.decodePoly(points, 100000.0);
    }
}
