/*
 * Maps a position plus a long timestamp to a row of the history_points table through ORMLite. The
 * coordinates are held by LatLngWrapper, and only the timestamp column is declared here.
 */
package com.ixrinor.pro.data;

import com.ixrinor.pro.utils.Utils;
import com.google.android.gms.maps.model.LatLng;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.osmand.data.LatLon;

@DatabaseTable(tableName = "history_points")
public class HistoryPoint extends LatLngWrapper {

    @DatabaseField
    private long timestamp;

    /**
     * ORMLite uses this empty constructor when it builds objects from rows.
     */
    public HistoryPoint() {
    }

    public HistoryPoint(LatLng latLng, long timestamp) {
        super(latLng);
        this.timestamp = timestamp;
    }

    /**
     * Passes longitude before latitude, the same order as the LatLng constructor below, and takes
     * the timestamp from Utils.getTimestampMillisWithTimezone() when the object is built.
     */
    public HistoryPoint(LatLon latLon) {
        super(latLon.getLongitude(), latLon.getLatitude());
        this.timestamp = Utils.getTimestampMillisWithTimezone();
    }

    public HistoryPoint(LatLng latLng) {
        super(latLng.longitude, latLng.latitude);
        this.timestamp = Utils.getTimestampMillisWithTimezone();
    }

    public long getTimestamp() {
        return timestamp;
    }
}
