/*
 * Stands in for net.osmand.util.MapUtils of the (old) OsmAnd library, not served by any registry.
 * Spherical-earth geometry: great-circle distance and initial bearing.
 */
package net.osmand.util;

public class MapUtils {

    private static final double EARTH_RADIUS_M = 6371000d;

    /**
     * Great-circle (haversine) distance in metres.
     */
    public static double getDistance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_M * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * Initial bearing from the first point to the second, in degrees clockwise from north,
     * between -180 and 180 (like Location.bearingTo).
     */
    public static double getAngle(double lat1, double lon1, double lat2, double lon2) {
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double dLon = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dLon) * Math.cos(phi2);
        double x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dLon);
        return Math.toDegrees(Math.atan2(y, x));
    }

    /**
     * Brings an angle into [0, 360).
     */
    public static float unifyAngle(float angle) {
        angle = angle % 360f;
        if (angle < 0) {
            angle += 360f;
        }
        return angle;
    }

    /**
     * Brings a rotation into [-180, 180].
     */
    public static float unifyRotationTo360(float rotate) {
        while (rotate < -180) {
            rotate += 360;
        }
        while (rotate > 180) {
            rotate -= 360;
        }
        return rotate;
    }

    /**
     * A point with x = latitude and y = longitude.
     */
    public static class Point {
        private final double x;
        private final double y;

        public Point(double x, double y) {
            this.x = x;
            this.y = y;
        }

        public double getX() {
            return x;
        }

        public double getY() {
            return y;
        }
    }
}
