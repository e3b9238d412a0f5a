/*
 * Upload metadata for one video: uuid, checksum, size, time in seconds, coordinates as strings and
 * duration, serialised with snake_case keys.
 */
package com.ixrinor.pro.data;

import com.fasterxml.jackson.annotation.JsonProperty;

public class VideoInfo {

    private String uuid;
    private String checksum;
    private long fileSize;
    private long ts;
    /**
     * Empty strings stay as the coordinates when no GeoPoint is given.
     */
    private String lat = "";
    private String lng = "";
    private long duration;

    public VideoInfo(String uuid, String checksum, long fileSize, long ts, GeoPoint geoPoint, long duration) {
        this.uuid = uuid;
        this.checksum = checksum;
        this.fileSize = fileSize;
        // The incoming time is in milliseconds and is stored in seconds by integer division, so
        // 1500999 becomes 1500.
        this.ts = ts / 1000;
        this.duration = duration;
        if (geoPoint != null) {
            // Coordinates are sent as Double.toString text, not as JSON numbers.
            this.lat = Double.toString(geoPoint.getLat());
            this.lng = Double.toString(geoPoint.getLng());
        }
    }

    @JsonProperty("uuid")
    public String getUuid() {
        return uuid;
    }

    @JsonProperty("checksum")
    public String getChecksum() {
        return checksum;
    }

    @JsonProperty("file_size")
    public long getFileSize() {
        return fileSize;
    }

    @JsonProperty("ts") // в секундах
    public long getTs() {
        return ts;
    }

    @JsonProperty
    public String getLat() {
        return lat;
    }

    @JsonProperty
    public String getLng() {
        return lng;
    }

    @JsonProperty
    public long getDuration() {
        return duration;
    }
}
