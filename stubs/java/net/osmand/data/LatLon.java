/*
 * Stands in for net.osmand.data.LatLon of the OsmAnd library (not served by any registry).
 */
package net.osmand.data;

public class LatLon {

    private final double latitude;
    private final double longitude;

    public LatLon(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public String toString() {
        return "Lat " + ((float) latitude) + " Lon " + ((float) longitude);
    }
}
