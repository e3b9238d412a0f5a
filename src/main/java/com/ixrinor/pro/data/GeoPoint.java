/*
 * Track point stored in table video_geos, tying coordinates, speed and times to a video guid. It
 * is built from an Android Location during recording, from explicit coordinates, or from JSON,
 * where created is parsed into timestamp. Several getters are excluded from JSON, and a point at
 * 666.0, 666.0 serves as a marker that isHellGeopoint recognises.
 */
package com.ixrinor.pro.data;

import android.annotation.SuppressLint;
import android.location.Location;
import android.util.Log;

import com.ixrinor.pro.services.framesuploader.FrameUploader;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;

@DatabaseTable(tableName = "video_geos")
public class GeoPoint implements Serializable {
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private double lat;
    @DatabaseField
    private double lng;
    @DatabaseField
    private float speed;
    @DatabaseField
    private String guid;
    @DatabaseField
    private long timestamp;
    @DatabaseField
    private String timezone;
    @DatabaseField
    private String location;
    @DatabaseField(columnName = "gps_time")
    private long gpsTime;
    @DatabaseField(columnName = "seconds_from_video_start")
    private long secondsFromVideoStart;

    public GeoPoint() {
    }

    @SuppressLint("NewApi")
    public GeoPoint(Location location, String timezone, String guid, long startTime) {
        lat = location.getLatitude();
        lng = location.getLongitude();
        // timestamp is the device clock when the point is built, while gpsTime is the fix time
        // reported by the Location.
        timestamp = System.currentTimeMillis();
        gpsTime = location.getTime();

        this.timezone = timezone;
        speed = location.getSpeed();
        this.guid = guid;
        // startTime must be on the elapsed-realtime nanosecond clock, and integer division
        // truncates, so a gap of 2,500,000,000 ns gives 2 seconds. getElapsedRealtimeNanos needs a
        // newer API level, which the NewApi lint suppression covers.
        secondsFromVideoStart = (location.getElapsedRealtimeNanos() - startTime) / 1000000000L;
        if (FrameUploader.DEBUG) Log.e("GeoPoint", "Time " + secondsFromVideoStart);
    }

    /**
     * Argument order is longitude first, then latitude.
     */
    public GeoPoint(double lng, double lat, String guid) {
        this.lat = lat;
        this.lng = lng;
        this.guid = guid;
    }

    @JsonProperty("seconds_from_video_start")
    public long getSecondsFromVideoStart() {
        return secondsFromVideoStart;
    }

    @JsonProperty("gps_time")
    public long getGpsTime() {
        return gpsTime;
    }


    public void setGpsTime(long gpsTime) {
        this.gpsTime = gpsTime;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @JsonProperty("created")
    public void setTimestamp(String timestamp) throws ParseException {
        // Parses yyyy-MM-dd HH:mm:ss in the device default zone; a malformed value throws
        // ParseException out of deserialization.
        this.timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(timestamp).getTime();
    }

    public void setLongTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @JsonIgnore
    public String getTimezone() {
        return timezone;
    }

    @JsonIgnore
    public String getLocation() {
        return location;
    }

    public float getSpeed() {
        return speed;
    }

    @JsonIgnore
    public float getSpeedInKMH() {
        // Location speed is in meters per second; multiplying by 3.6 gives km/h, so 10 m/s reads
        // as 36.
        return speed * 3.6f;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    @JsonIgnore
    public String getGuid() {
        return guid;
    }

    @JsonIgnore
    public boolean isHellGeopoint() {
        // Both coordinates must equal 666.0, which is outside the valid latitude range, so real
        // fixes never match.
        return lat == 666.0 && lng == 666.0;
    }

    public static GeoPoint newHellGeopoint(String guid){
        return new GeoPoint(666.0, 666.0, guid);
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }
}
