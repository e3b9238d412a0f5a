/*
 * Response holding a list of GeoPoint values, bound on the field to the JSON key geopoints and
 * returned by getPoints, plus an error typed as AuthError.
 */
package com.ixrinor.pro.data.apiresponses;

import com.ixrinor.pro.data.GeoPoint;
import com.ixrinor.pro.data.errors.AuthError;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

public class VideoGeopointsResponse extends ErrorContainer<AuthError>{

    @JsonProperty("geopoints")
    private ArrayList<GeoPoint> geoPoints;

    @Override
    public Class getErrorClass() {
        return AuthError.class;
    }

    public ArrayList<GeoPoint> getPoints(){
        return geoPoints;
    }
}
