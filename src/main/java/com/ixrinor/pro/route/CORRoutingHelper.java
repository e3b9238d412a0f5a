package com.ixrinor.pro.route;

import android.location.Location;
import android.text.TextUtils;

import com.ixrinor.pro.MyApplication;
import com.ixrinor.pro.eventbus.Events;
import com.ixrinor.pro.eventbus.Events.RouteUpdateEvent.State;
import com.ixrinor.pro.layers.MarkerManager;
import com.ixrinor.pro.route.geocoder.GeocoderFactory;
import com.ixrinor.pro.route.geocoder.GeocoderProxy;
import com.ixrinor.pro.route.model.Point;
import com.ixrinor.pro.route.voice.CORCommandPlayer;
import com.ixrinor.pro.utils.IRouteInformer;
import com.ixrinor.pro.utils.Statistics;
import com.squareup.otto.Produce;

import net.osmand.PlatformUtil;
import net.osmand.data.LatLon;
import net.osmand.router.TurnType;

import org.apache.commons.logging.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the current route: asks CORRouteProvider for it on a background thread once both ends are
 * known, follows the position along it (next direction, voice prompts, finish, recalculation when
 * the car leaves it) and reports every change as an Events.RouteUpdateEvent on the UI thread.
 * Its methods are meant to be called on the UI thread.
 */
public class CORRoutingHelper implements IRouteInformer {
    private static final Log log = PlatformUtil.getLog(CORRoutingHelper.class);

    /**
     * Closer than this to the end of the route (metres), the route is finished.
     */
    private static final int FINISH_DISTANCE = 50;
    /**
     * Farther than this from the route (metres), it is calculated again from the current position.
     */
    private static final int RECALCULATE_DISTANCE = 150;
    /**
     * A turn is announced when it is this close (metres)...
     */
    private static final int PREPARE_TURN_DISTANCE = 750;
    /**
     * ...and announced again right before it.
     */
    private static final int TURN_DISTANCE = 100;

    private final MyApplication app;
    private final RoutingStateMachine stateMachine = new RoutingStateMachine();
    private final CORRouteProvider provider = new CORRouteProvider();
    private final ExecutorService calculationExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService streetNamesExecutor = Executors.newSingleThreadExecutor();

    private volatile CORRouteCalculationResult route = new CORRouteCalculationResult("");
    private State state = State.NONE;
    private volatile Location lastFixedLocation;

    private LatLon finalLocation;
    private String finalTag;
    private Integer finalIcon;
    private List<LatLon> intermediates = new ArrayList<>();

    /**
     * Last id given to a route request; a recalculation keeps the id of its route.
     */
    private long lastRouteId;
    private long requestedRouteId;
    /**
     * Increased for every calculation and cancel, so a late result of a dropped one is ignored.
     */
    private int calculationNumber;
    private boolean isCalculating;

    private boolean followingMode;
    private volatile CORApplicationMode appMode = CORApplicationMode.CAR;
    private volatile CORCommandPlayer player;
    private int preparedDirectionInd = -1;
    private int turnedDirectionInd = -1;
    private final Set<CORRouteDirectionInfo> namedDirections = new HashSet<>();

    public CORRoutingHelper(MyApplication app) {
        this.app = app;
        MyApplication.registerEventBus(this);
    }

    /**
     * A screen that registers on the bus gets the route there is already as CREATED.
     */
    @Produce
    public Events.RouteUpdateEvent produceCreatedRoute() {
        return route.isCalculated() ? new Events.RouteUpdateEvent(State.CREATED) : null;
    }

    public RoutingStateMachine getRoutingStateMachine() {
        return stateMachine;
    }

    public CORRouteCalculationResult getRoute() {
        return route;
    }

    public boolean isRouteCalculated() {
        return route.isCalculated();
    }

    /**
     * The last point of the current route, or null without a route.
     */
    public Point getEndLocation() {
        return route.getEndLocation();
    }

    /**
     * The address of the end of the route; a favourite's tag when the address is unknown.
     */
    public String getEndLocationsName() {
        String name = route.getEndName();
        return name != null ? name : finalTag;
    }

    @Override
    public Location getLastFixedLocation() {
        return lastFixedLocation;
    }

    @Override
    public int getRouteLeftDistance() {
        return route.getDistanceToEnd(lastFixedLocation);
    }

    public CORRouteCalculationResult.NextDirectionInfo getNextRouteDirectionInfo(
            CORRouteCalculationResult.NextDirectionInfo info, boolean toSpeak) {
        CORRouteCalculationResult.NextDirectionInfo next =
                route.getNextRouteDirectionInfo(info, lastFixedLocation, toSpeak);
        if (next != null) {
            requestStreetNames(route, next.directionInfo);
        }
        return next;
    }

    public void setAppMode(CORApplicationMode mode) {
        appMode = mode;
    }

    /**
     * While following, the helper speaks the turns and recalculates a route the car has left.
     */
    public synchronized void setFollowingMode(boolean following) {
        followingMode = following;
    }

    public void setCommandPlayer(CORCommandPlayer player) {
        this.player = player;
    }

    private void setState(State newState) {
        state = newState;
        app.runInUIThread(() -> MyApplication.postEventBus(new Events.RouteUpdateEvent(newState)));
    }

    private void setNewDestination(LatLon end, String tag, Integer icon, List<LatLon> points) {
        dropRoute(true);
        finalLocation = end;
        finalTag = tag;
        finalIcon = icon;
        intermediates = points;
        requestedRouteId = ++lastRouteId;
        if (lastFixedLocation == null) {
            setState(State.WAITING_FOR_START_LOCATION);
        } else {
            startCalculation(lastFixedLocation, false);
        }
    }

    /**
     * Forgets the current route and any calculation in progress.
     *
     * @param reportCancel whether a dropped calculated route is reported as CANCELED
     */
    private void dropRoute(boolean reportCancel) {
        boolean hadRoute = route.isCalculated();
        calculationNumber++;
        isCalculating = false;
        MyApplication.setRoutingProcess(false);
        route = new CORRouteCalculationResult("");
        CORCommandPlayer p = player;
        if (p != null) {
            p.clear();
        }
        if (hadRoute) {
            app.runInUIThread(() -> getMarkerManager().removeDestinationMarker());
            if (reportCancel) {
                setState(State.CANCELED);
            }
        }
    }

    private MarkerManager getMarkerManager() {
        return app.getMarkerManager();
    }

    private void startCalculation(Location start, final boolean recalculation) {
        final CORRouteCalculationParams params = new CORRouteCalculationParams();
        params.start = new Location(start);
        params.end = finalLocation;
        params.intermediates = new ArrayList<>(recalculation ? route.getIntermediatePoints() : intermediates);
        params.ctx = app;
        params.mode = appMode;
        final long routeId = recalculation ? route.getRouteId() : requestedRouteId;
        final int number = ++calculationNumber;
        isCalculating = true;
        MyApplication.setRoutingProcess(true);
        if (!recalculation) {
            setState(State.CREATING);
        }
        calculationExecutor.execute(() -> {
            CORRouteCalculationResult res;
            try {
                res = provider.calculateRouteImpl(params);
            } catch (RuntimeException e) {
                Statistics.trackBug(e);
                res = new CORRouteCalculationResult(null);
            }
            res.setRouteId(routeId);
            final CORRouteCalculationResult result = res;
            app.runInUIThread(() -> onRouteCalculated(number, result, recalculation));
        });
    }

    private synchronized void onRouteCalculated(int number, CORRouteCalculationResult res, boolean recalculation) {
        if (number != calculationNumber) {
            log.info("Dropped route calculation " + number);
            return;
        }
        isCalculating = false;
        MyApplication.setRoutingProcess(false);
        if (!res.isCalculated()) {
            if (recalculation) {
                // the old route stays until a recalculation succeeds
                return;
            }
            finalLocation = null;
            intermediates = new ArrayList<>();
            String error = res.getErrorMessage();
            if (!TextUtils.isEmpty(error)) {
                app.showToastMessage(error);
            }
            setState(State.FAILED_TO_CREATE);
            return;
        }

        route = res;
        preparedDirectionInd = -1;
        turnedDirectionInd = -1;
        namedDirections.clear();
        if (lastFixedLocation != null) {
            res.updateCurrentRoute(lastFixedLocation);
        }

        MarkerManager markerManager = getMarkerManager();
        markerManager.removeDestinationMarker();
        Point end = res.getEndLocation();
        if (end != null) {
            markerManager.addDestinationMarker(end.getLat(), end.getLon(),
                    finalTag != null ? finalTag : res.getEndName(), finalIcon);
        }

        CORCommandPlayer p = player;
        if (p != null && !recalculation) {
            p.newCommandBuilder().newRouteCalculated(res.getWholeDistance(), res.getWholeTime()).play();
        }

        // a recalculated route is reported again, so the screens redraw it
        setState(State.CREATED);
    }

    private void onLocation(Location location) {
        lastFixedLocation = location;
        switch (state) {
            case NONE:
                setState(State.WAITING_FOR_END_LOCATION);
                break;
            case WAITING_FOR_START_LOCATION:
                startCalculation(location, false);
                break;
            case CREATED:
                if (route.isCalculated()) {
                    updateProgress(location);
                }
                break;
            default:
                break;
        }
    }

    private void updateProgress(Location location) {
        double deviation = route.updateCurrentRoute(location);
        if (route.getDistanceToEnd(location) < FINISH_DISTANCE) {
            finish();
            return;
        }
        if (!followingMode) {
            return;
        }
        if (deviation > RECALCULATE_DISTANCE && !isCalculating) {
            log.info("Off the route by " + (int) deviation + " m, recalculating");
            startCalculation(location, true);
            return;
        }
        speak(location);
    }

    private void speak(Location location) {
        CORCommandPlayer p = player;
        if (p == null) {
            return;
        }
        CORRouteCalculationResult.NextDirectionInfo next =
                route.getNextRouteDirectionInfo(new CORRouteCalculationResult.NextDirectionInfo(), location, true);
        if (next == null) {
            return;
        }
        boolean arrival = next.directionInfoInd == route.getDirections().size() - 1;
        TurnType turn = next.directionInfo.getTurnType();
        if (next.distanceTo <= TURN_DISTANCE) {
            if (turnedDirectionInd != next.directionInfoInd) {
                turnedDirectionInd = next.directionInfoInd;
                preparedDirectionInd = next.directionInfoInd;
                if (arrival) {
                    p.newCommandBuilder().goAhead(next.distanceTo).andArriveAtDestination().play();
                } else {
                    p.newCommandBuilder().turn(turn).play();
                }
            }
        } else if (next.distanceTo <= PREPARE_TURN_DISTANCE) {
            if (preparedDirectionInd != next.directionInfoInd) {
                preparedDirectionInd = next.directionInfoInd;
                if (arrival) {
                    p.newCommandBuilder().goAhead(next.distanceTo).andArriveAtDestination().play();
                } else {
                    p.newCommandBuilder().prepareTurn(turn, next.distanceTo).play();
                }
            }
        }
    }

    private void finish() {
        dropRoute(false);
        finalLocation = null;
        finalTag = null;
        finalIcon = null;
        intermediates = new ArrayList<>();
        CORCommandPlayer p = player;
        if (p != null) {
            p.newCommandBuilder().arrivedAtDestination().play();
        }
        setState(State.FINISHED);
    }

    /**
     * Looks up, once per direction, the street before the turn and the one after it.
     */
    private void requestStreetNames(final CORRouteCalculationResult res, final CORRouteDirectionInfo dir) {
        synchronized (namedDirections) {
            if (dir == null || !namedDirections.add(dir)) {
                return;
            }
        }
        final List<Location> locations = res.getLocations();
        final int offset = Math.min(dir.routePointOffset, locations.size() - 1);
        streetNamesExecutor.execute(() -> {
            GeocoderProxy geocoder = GeocoderFactory.createGeocoder(app.getMainContext());
            Location before = locations.get(Math.max(0, offset - 1));
            Location after = locations.get(Math.min(locations.size() - 1, offset + 1));
            dir.setPrevStreetName(geocoder.decodeStreetName(before.getLatitude(), before.getLongitude(), false));
            dir.setStreetName(geocoder.decodeStreetName(after.getLatitude(), after.getLongitude(), false));
        });
    }

    /**
     * The inputs of the routing: where to go, where the car is, and cancel.
     */
    public class RoutingStateMachine {

        public void onDestinationLocationReceived(double latitude, double longitude) {
            onDestinationLocationReceived(latitude, longitude, null, null);
        }

        /**
         * @param tag  favourite's name, shown on the destination marker
         * @param icon favourite's icon, or null for a plain destination
         */
        public void onDestinationLocationReceived(double latitude, double longitude, String tag, Integer icon) {
            synchronized (CORRoutingHelper.this) {
                setNewDestination(new LatLon(latitude, longitude), tag, icon, new ArrayList<LatLon>());
            }
        }

        /**
         * Adds a point to pass on the way to the current destination; without a destination the
         * point becomes the destination.
         */
        public void onIntermediateLocationAdded(double latitude, double longitude) {
            synchronized (CORRoutingHelper.this) {
                if (finalLocation == null) {
                    setNewDestination(new LatLon(latitude, longitude), null, null, new ArrayList<LatLon>());
                    return;
                }
                List<LatLon> points = new ArrayList<>(route.isCalculated() ? route.getIntermediatePoints() : intermediates);
                points.add(new LatLon(latitude, longitude));
                setNewDestination(finalLocation, finalTag, finalIcon, points);
            }
        }

        public void onCurrentLocationReceived(Location location) {
            if (location == null) {
                return;
            }
            synchronized (CORRoutingHelper.this) {
                onLocation(location);
            }
        }

        public void onCancel() {
            synchronized (CORRoutingHelper.this) {
                boolean active = route.isCalculated() || isCalculating || state == State.WAITING_FOR_START_LOCATION;
                finalLocation = null;
                finalTag = null;
                finalIcon = null;
                intermediates = new ArrayList<>();
                if (!active) {
                    return;
                }
                dropRoute(false);
                setState(State.CANCELED);
            }
        }
    }
}
