package com.ixrinor.pro.data;

import com.google.android.gms.maps.model.LatLng;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * A stored point: generated id and the "lat"/"lng" columns the DAOs query. The two-number
 * constructor takes the longitude first.
 */
public abstract class LatLngWrapper implements Serializable {

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(columnName = "lat")
    private double latitude;
    @DatabaseField(columnName = "lng")
    private double longitude;

    public LatLngWrapper() {
    }

    public LatLngWrapper(long id) {
        this.id = (int) id;
    }

    public LatLngWrapper(LatLng location) {
        this(location.longitude, location.latitude);
    }

    public LatLngWrapper(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public int getId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
