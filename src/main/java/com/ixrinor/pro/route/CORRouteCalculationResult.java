package com.ixrinor.pro.route;

import android.location.Location;

import com.ixrinor.pro.route.model.Bounds;
import com.ixrinor.pro.route.model.Point;

import net.osmand.data.LatLon;
import net.osmand.router.TurnType;
import net.osmand.util.MapUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A calculated route (or the error that stopped it) and the progress along it. A route always
 * starts with a "continue" direction at its first point and ends with one at its last point (the
 * arrival), so there is a next direction until the end is reached.
 */
public class CORRouteCalculationResult {

    /**
     * A change of heading below this many degrees is not a turn.
     */
    private static final int MIN_TURN_ANGLE = 30;
    /**
     * Headings are measured over at least this many metres before and after a point.
     */
    private static final int BEARING_DISTANCE = 10;
    /**
     * How far ahead along the route the current position is searched for, in metres.
     */
    private static final int SEARCH_AHEAD_DISTANCE = 1500;

    private final List<Location> locations;
    private final List<CORRouteDirectionInfo> directions;
    private final List<LatLon> intermediatePoints;
    /**
     * Metres left to the end of the route from each route point.
     */
    private final int[] listDistance;
    private final String errorMessage;
    private final Bounds bounds;
    private final String endName;
    private final Point endLocation;

    private long routeId;
    /**
     * Index of the next route point to pass.
     */
    private int currentRoute;

    public CORRouteCalculationResult(String errorMessage) {
        this.errorMessage = errorMessage;
        this.locations = Collections.emptyList();
        this.directions = Collections.emptyList();
        this.intermediatePoints = Collections.emptyList();
        this.listDistance = new int[0];
        this.bounds = null;
        this.endName = null;
        this.endLocation = null;
    }

    /**
     * @param directions         maneuvers, or null to find the turns from the route geometry
     * @param intermediatePoints the points the route passes on its way, or null for those of params
     */
    public CORRouteCalculationResult(List<Location> list, ArrayList<CORRouteDirectionInfo> directions,
                                     CORRouteCalculationParams params, List<LatLon> intermediatePoints,
                                     Bounds bounds, String endName, Point endLocation) {
        this.errorMessage = null;
        this.locations = new ArrayList<>(list);
        this.listDistance = calculateListDistance(locations);
        this.bounds = bounds;
        this.endName = endName;
        this.endLocation = endLocation;
        if (intermediatePoints == null) {
            intermediatePoints = params.intermediates;
        }
        this.intermediatePoints = intermediatePoints == null
                ? Collections.<LatLon>emptyList() : new ArrayList<>(intermediatePoints);

        float speed = (params.mode != null ? params.mode : CORApplicationMode.CAR).getDefaultSpeed();
        List<CORRouteDirectionInfo> dirs;
        if (directions == null) {
            dirs = calculateDirections(locations, listDistance, speed);
        } else {
            dirs = new ArrayList<>(directions);
        }
        addArrival(dirs, speed);
        this.directions = dirs;
        this.currentRoute = locations.size() > 1 ? 1 : 0;
    }

    private static int[] calculateListDistance(List<Location> locations) {
        int[] listDistance = new int[locations.size()];
        double left = 0;
        for (int i = locations.size() - 2; i >= 0; i--) {
            left += distance(locations.get(i), locations.get(i + 1));
            listDistance[i] = (int) Math.round(left);
        }
        return listDistance;
    }

    /**
     * Finds the turns of the route from the change of heading at its points.
     */
    private static List<CORRouteDirectionInfo> calculateDirections(List<Location> locations, int[] listDistance, float speed) {
        List<CORRouteDirectionInfo> dirs = new ArrayList<>();
        if (locations.isEmpty()) {
            return dirs;
        }
        CORRouteDirectionInfo start = new CORRouteDirectionInfo(speed, TurnType.valueOf(TurnType.C));
        start.routePointOffset = 0;
        start.setLastLocation(locations.get(0));
        dirs.add(start);

        int last = locations.size() - 1;
        int i = 1;
        while (i < last) {
            int back = i - 1;
            while (back > 0 && listDistance[back] - listDistance[i] < BEARING_DISTANCE) {
                back--;
            }
            int ahead = i + 1;
            while (ahead < last && listDistance[i] - listDistance[ahead] < BEARING_DISTANCE) {
                ahead++;
            }
            float in = bearing(locations.get(back), locations.get(i));
            float out = bearing(locations.get(i), locations.get(ahead));
            String turn = getTurn(MapUtils.unifyRotationTo360(out - in));
            if (turn == null) {
                i++;
                continue;
            }
            CORRouteDirectionInfo info = new CORRouteDirectionInfo(speed, TurnType.valueOf(turn));
            info.routePointOffset = i;
            info.setLastLocation(locations.get(i));
            dirs.add(info);
            // the rest of the same bend is not another turn
            int next = i + 1;
            while (next < last && listDistance[i] - listDistance[next] < BEARING_DISTANCE) {
                next++;
            }
            i = next;
        }

        for (int k = 0; k < dirs.size(); k++) {
            int to = k + 1 < dirs.size() ? listDistance[dirs.get(k + 1).routePointOffset] : 0;
            dirs.get(k).distance = listDistance[dirs.get(k).routePointOffset] - to;
        }
        return dirs;
    }

    /**
     * @param delta change of heading in degrees, positive to the right
     */
    private static String getTurn(float delta) {
        float abs = Math.abs(delta);
        boolean right = delta > 0;
        if (abs < MIN_TURN_ANGLE) {
            return null;
        } else if (abs < 60) {
            return right ? TurnType.TSLR : TurnType.TSLL;
        } else if (abs < 120) {
            return right ? TurnType.TR : TurnType.TL;
        } else if (abs < 160) {
            return right ? TurnType.TSHR : TurnType.TSHL;
        } else {
            return right ? TurnType.TRU : TurnType.TU;
        }
    }

    private void addArrival(List<CORRouteDirectionInfo> dirs, float speed) {
        if (locations.isEmpty()) {
            return;
        }
        int last = locations.size() - 1;
        if (!dirs.isEmpty() && dirs.get(dirs.size() - 1).routePointOffset >= last) {
            return;
        }
        CORRouteDirectionInfo arrival = new CORRouteDirectionInfo(speed, TurnType.valueOf(TurnType.C));
        arrival.routePointOffset = last;
        arrival.setLastLocation(locations.get(last));
        dirs.add(arrival);
    }

    private static float bearing(Location from, Location to) {
        return (float) MapUtils.getAngle(from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude());
    }

    private static double distance(Location from, Location to) {
        return MapUtils.getDistance(from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude());
    }

    /**
     * Distance in metres from a location to the segment between two route points (flat-earth
     * approximation around the location).
     */
    private static double distanceToSegment(Location loc, Location a, Location b) {
        double mPerDegLat = 111320d;
        double mPerDegLon = 111320d * Math.cos(Math.toRadians(loc.getLatitude()));
        double ax = (a.getLongitude() - loc.getLongitude()) * mPerDegLon;
        double ay = (a.getLatitude() - loc.getLatitude()) * mPerDegLat;
        double bx = (b.getLongitude() - loc.getLongitude()) * mPerDegLon;
        double by = (b.getLatitude() - loc.getLatitude()) * mPerDegLat;
        double dx = bx - ax;
        double dy = by - ay;
        double len2 = dx * dx + dy * dy;
        double t = len2 == 0 ? 0 : -(ax * dx + ay * dy) / len2;
        t = Math.max(0, Math.min(1, t));
        double px = ax + t * dx;
        double py = ay + t * dy;
        return Math.sqrt(px * px + py * py);
    }

    /**
     * Moves the progress to the route segment nearest to the location (searching only ahead).
     *
     * @return the distance in metres from the location to the route
     */
    public double updateCurrentRoute(Location loc) {
        if (locations.isEmpty()) {
            return 0;
        }
        if (locations.size() == 1) {
            return distance(loc, locations.get(0));
        }
        int best = currentRoute;
        double bestDist = Double.MAX_VALUE;
        for (int k = Math.max(1, currentRoute); k < locations.size(); k++) {
            double d = distanceToSegment(loc, locations.get(k - 1), locations.get(k));
            // on a tie (standing on a route point) the later segment wins, so the point is passed
            if (d <= bestDist) {
                bestDist = d;
                best = k;
            }
            if (listDistance[currentRoute] - listDistance[k] > SEARCH_AHEAD_DISTANCE) {
                break;
            }
        }
        currentRoute = best;
        return bestDist;
    }

    /**
     * The next direction after the current position. To speak, plain "continue" directions on the
     * way are passed over (the arrival is kept).
     *
     * @param fromLoc the current location; its distance to the next route point is added
     */
    public NextDirectionInfo getNextRouteDirectionInfo(NextDirectionInfo info, Location fromLoc, boolean toSpeak) {
        if (!isCalculated()) {
            return null;
        }
        for (int k = 0; k < directions.size(); k++) {
            CORRouteDirectionInfo dir = directions.get(k);
            if (dir.routePointOffset < currentRoute) {
                continue;
            }
            if (toSpeak && k < directions.size() - 1 && TurnType.C.equals(dir.getTurnType().getValue())) {
                continue;
            }
            int dist = listDistance[currentRoute] - listDistance[Math.min(dir.routePointOffset, listDistance.length - 1)];
            if (fromLoc != null) {
                dist += (int) distance(fromLoc, locations.get(currentRoute));
            }
            info.directionInfo = dir;
            info.directionInfoInd = k;
            info.distanceTo = dist;
            return info;
        }
        return null;
    }

    /**
     * Metres left to the end of the route from the given location (or from the next route point).
     */
    public int getDistanceToEnd(Location fromLoc) {
        if (!isCalculated()) {
            return 0;
        }
        int dist = listDistance[currentRoute];
        if (fromLoc != null) {
            dist += (int) distance(fromLoc, locations.get(currentRoute));
        }
        return dist;
    }

    /**
     * Whole length of the route in metres.
     */
    public int getWholeDistance() {
        return listDistance.length > 0 ? listDistance[0] : 0;
    }

    /**
     * Expected driving time of the whole route in seconds.
     */
    public int getWholeTime() {
        int time = 0;
        for (CORRouteDirectionInfo dir : directions) {
            time += dir.getExpectedTime();
        }
        return time;
    }

    public boolean isCalculated() {
        return !locations.isEmpty();
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public long getRouteId() {
        return routeId;
    }

    void setRouteId(long routeId) {
        this.routeId = routeId;
    }

    /**
     * The route points from the last passed one to the end.
     */
    public List<Location> getNextLocations() {
        return locations.subList(Math.max(0, currentRoute - 1), locations.size());
    }

    public List<Location> getLocations() {
        return locations;
    }

    public List<CORRouteDirectionInfo> getDirections() {
        return directions;
    }

    public List<LatLon> getIntermediatePoints() {
        return intermediatePoints;
    }

    public Bounds getBounds() {
        return bounds;
    }

    public String getEndName() {
        return endName;
    }

    public Point getEndLocation() {
        return endLocation;
    }

    public static class NextDirectionInfo {
        public CORRouteDirectionInfo directionInfo;
        public int directionInfoInd;
        /**
         * Metres to the turn.
         */
        public int distanceTo;
    }
}
