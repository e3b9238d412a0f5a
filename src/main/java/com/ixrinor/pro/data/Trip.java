/*
 * Collects GeoPoints into one trip as long as consecutive points are at most five minutes apart.
 * It computes the trip's duration, its total distance in kilometres and per-period distance
 * buckets from the ordered list of points.
 */
package com.ixrinor.pro.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.osmand.util.MapUtils;

public class Trip {

    // пять минут
    private static final long TIME_DELTA_BETWEEN_TRIPS = 5 * 60 * 1000;

    /**
     * Points are kept in insertion order, and every calculation below reads them in that order.
     */
    private List<GeoPoint> points = new ArrayList<>();
    private GeoPoint mLastPoint;

    /**
     * The first point is always accepted. After that, a point whose GPS time differs from the last
     * accepted point by more than five minutes in either direction is rejected with false and not
     * stored. For example, a gap of 300001 ms is rejected, while 300000 is accepted.
     */
    public boolean addGeoPoint(GeoPoint point) {
        if (mLastPoint != null && Math.abs(point.getGpsTime() - mLastPoint.getGpsTime()) > TIME_DELTA_BETWEEN_TRIPS) {
            return false;
        }

        mLastPoint = point;
        points.add(point);
        return true;
    }

    public List<GeoPoint> getPoints() {
        return points;
    }

    /**
     * Last point's time minus first point's time. With zero or one point it is 0.
     */
    public long getTime() {
        if (points.isEmpty() || points.size() == 1) return 0;
        return points.get(points.size() - 1).getGpsTime() - points.get(0).getGpsTime();
    }

    /**
     * Sums straight-line segment lengths between consecutive points. Each MapUtils.getDistance
     * result, in metres, is divided by 1000 to give kilometres.
     */
    public float getDistance() {
        float distance = 0;
        if (points.size() > 1) {
            int pointsNum = points.size();
            for (int i = 1; i < pointsNum; i++) {
                GeoPoint point0 = points.get(i - 1);
                GeoPoint point1 = points.get(i);
                distance += MapUtils.getDistance(point0.getLat(), point0.getLng(), point1.getLat(), point1.getLng()) / 1000;
            }
        }
        return distance;
    }

    /**
     * Splits the trip into buckets that close once the time since the bucket start exceeds period.
     * With period 60000 and points at 0, 30000 and 70000 ms, one pair is emitted with the summed
     * distance and time 70000, and the counters reset. A trailing bucket that never exceeds period
     * is not returned.
     */
    public List<DistanceTimePair> getDistanceWithPeriod(long period) {
        if (points.isEmpty()) return Collections.emptyList();

        List<DistanceTimePair> result = new ArrayList<>();

        long startTime = points.get(0).getGpsTime();
        float distance = 0;
        GeoPoint point0 = points.get(0);
        GeoPoint point1;

        // On the first pass point0 and point1 are the same point, so that step adds zero distance.
        for (GeoPoint item : points) {
            point1 = item;
            distance += MapUtils.getDistance(point0.getLat(), point0.getLng(), point1.getLat(), point1.getLng()) / 1000;
            long time = point1.getGpsTime();

            if (time - startTime > period) {
                result.add(new DistanceTimePair(distance, time));

                startTime = time;
                distance = 0;
            }

            point0 = point1;
        }

        return result;
    }

    /**
     * Requires at least one point, otherwise get(0) throws.
     */
    public long getFirstTime() {
        return points.get(0).getGpsTime();
    }

    /**
     * Requires at least one point, otherwise the index is -1 and get throws.
     */
    public long getLastTime() {
        return points.get(points.size() - 1).getGpsTime();
    }

    public static class DistanceTimePair {
        public float distance;
        public long time;

        public DistanceTimePair(float distance, long time) {
            this.distance = distance;
            this.time = time;
        }
    }
}
