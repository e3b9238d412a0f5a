/*
 * Shows a Google map with the user's position, the current route and its maneuver markers, and
 * lets the user pick a destination by long-press or marker tap. onCreate asks for the map
 * asynchronously and takes the routing helper from the application. onMapReady applies the options
 * to the map's UI settings and listeners, then redraws any location or route that arrived before
 * the map existed. While the fragment is resumed, the navigation service is started and two
 * event-bus listeners are registered: location events go through onMyLocationChange to the
 * position marker, accuracy circle and routing state machine, and route events either draw the
 * route with showRoute or clear it. The map, currentLocation, anglePolyline and fragmentOptions
 * are shared by all of these, and the camera-idle listener keeps zoom and tilt in the options.
 */
package com.ixrinor.pro.route;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;

import com.ixrinor.pro.MyApplication;
import com.ixrinor.pro.R;
import com.ixrinor.pro.eventbus.Events;
import com.ixrinor.pro.preferences.Prefs;
import com.ixrinor.pro.route.model.Bounds;
import com.ixrinor.pro.services.CORService;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import net.osmand.data.LatLon;

public class RouteMapFragment extends SupportMapFragment implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {

    private static final String TAG = RouteMapFragment.class.getCanonicalName();

    /**
     * Set in onMapReady; clearRoute, onMyLocationChange and showRoute leave the map alone while it
     * is still null.
     */
    private GoogleMap map;

    private BitmapDescriptor markerMyPosition;

    private Marker myPositionMarker;

    private CORRoutingHelper mRoutingHelper;

    /**
     * Kept even when the map is not ready, so onMapReady, clearRoute and showRoute can draw the
     * position later.
     */
    private Location currentLocation;

    private Circle accuracyCircle;

    /**
     * Black line created on the first location after the map is ready; showRoute re-adds it after
     * map.clear(), keeping its points and colour.
     */
    private Polyline anglePolyline;

    private RouteUpdatedListener mRouteUpdatedListener = new RouteUpdatedListener();

    private LocationUpdatedEventListener mLocationUpdatedEventListener = new LocationUpdatedEventListener();

    private boolean isMarkersAdded;

    /**
     * Stroke is fully opaque; the fill is white at alpha 100 of 255, so the map stays visible
     * under the circle.
     */
    private int accuracyStrokeColor = Color.argb(255, 255, 102, 0);

    private int accuracyFillColor = Color.argb(100, 255, 255, 255);

    /**
     * Defaults are controls on, no click event, no zoom to position, zoom 15 and tilt 0.
     * Replacements must be set before onMapReady to change the UI settings.
     */
    private RouteMapFragmentOptions fragmentOptions = RouteMapFragmentOptions.Builder.build();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The map arrives later in onMapReady; if there is no activity yet, mRoutingHelper stays
        // null.
        this.getMapAsync(this);
        if (getActivity() != null) {
            mRoutingHelper = ((MyApplication) getActivity().getApplication()).getRoutingHelper();
            MapsInitializer.initialize(getActivity());
        }
    }

    private void bindToCORNavigationService() {
        Intent corServiceIntent = new Intent(getActivity(), CORNavigationService.class);
        corServiceIntent.putExtra("start", true);
        getActivity().startService(corServiceIntent);
    }

    private void unbindCORNavigationService() {
        // The service is stopped only when CORService.isStatusRecord is false, so it keeps running
        // across onPause while that flag is set.
        if (!CORService.isStatusRecord) {
            Intent corServiceIntent = new Intent(getActivity(), CORNavigationService.class);
            getActivity().stopService(corServiceIntent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        unbindCORNavigationService();
        MyApplication.unregisterEventBus(mRouteUpdatedListener);
        MyApplication.unregisterEventBus(mLocationUpdatedEventListener);
        MyApplication.unregisterEventBus(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume and is undone in onPause, so registrations stay paired.
        bindToCORNavigationService();
        MyApplication.registerEventBus(mRouteUpdatedListener);
        MyApplication.registerEventBus(mLocationUpdatedEventListener);
        MyApplication.registerEventBus(this);
    }

    @Override
    public void onMapReady(GoogleMap map) throws SecurityException {
        this.map = map;
        if (this.map != null) {
            markerMyPosition = BitmapDescriptorFactory.fromResource(R.drawable.img_my_position);

            UiSettings settings = map.getUiSettings();
            // Every gesture, button and compass setting follows the single isControlsEnabled flag.
            settings.setAllGesturesEnabled(fragmentOptions.isControlsEnabled);
            settings.setCompassEnabled(fragmentOptions.isControlsEnabled);
            settings.setScrollGesturesEnabled(fragmentOptions.isControlsEnabled);
            settings.setZoomControlsEnabled(fragmentOptions.isControlsEnabled);
            settings.setZoomGesturesEnabled(fragmentOptions.isControlsEnabled);
            settings.setTiltGesturesEnabled(fragmentOptions.isControlsEnabled);
            settings.setMyLocationButtonEnabled(fragmentOptions.isControlsEnabled);

            if (fragmentOptions.isControlsEnabled) {
                map.setOnMapLongClickListener(latLng -> {
                    // A long-press becomes the destination only while location recording is on in
                    // Prefs.
                    if (!Prefs.isLocationRecording(getActivity())) return;
                    LatLon dest = new LatLon(latLng.latitude, latLng.longitude);
                    mRoutingHelper.getRoutingStateMachine().onDestinationLocationReceived(dest.getLatitude(), dest.getLongitude());
                });
                map.setOnMarkerClickListener(this);
            }
            if (fragmentOptions.isFireClickEvent) {
            // Taps post RouteFragmentClickedEvent only when isFireClickEvent is set; the flag is
            // read once, here.
            map.setOnMapClickListener(latLng -> MyApplication.postEventBus(new Events.RouteFragmentClickedEvent()));
            }

            // The built-in location layer is off because the position is drawn by
            // drawIconMyPosition.
            map.setMyLocationEnabled(false);
            map.setOnCameraIdleListener(() -> {
                // A zoom at or below 2.0 is stored as 16. For example, zooming out to 2.0 saves
                // 16, while 14.5 is kept as is. Later newLatLngZoom calls reuse the stored value.
                if (map.getCameraPosition().zoom <= 2.0) {
                    fragmentOptions.setZoom(16);
                } else fragmentOptions.setZoom(map.getCameraPosition().zoom);
                fragmentOptions.setTilt(map.getCameraPosition().tilt);
            });

            // Top padding equals the search place view height, so map controls and camera centring
            // leave that strip clear.
            map.setPadding(0, (int) getResources().getDimension(R.dimen.search_place_view_height), 0, 0);

            if (currentLocation != null) {
                onMyLocationChange(currentLocation);
            }
            if (mRoutingHelper != null) {
                CORRouteCalculationResult routes = mRoutingHelper.getRoute();
                if (isRouteCalculated()) {
                    // An existing route is drawn 400 ms later without fitting its bounds;
                    // showRoute then turns traffic off. With no route, traffic stays on.
                    new Handler().postDelayed(() -> showRoute(routes, false), 400);
                } else map.setTrafficEnabled(true);
            } else {
                map.setTrafficEnabled(true);
            }
        }
    }

    public boolean isRouteCalculated() {
        if (mRoutingHelper == null) return false;
        return mRoutingHelper.isRouteCalculated();
    }

    /**
     * map.clear() removes every marker, circle and polyline. Traffic comes back on, and the
     * position is redrawn only when recording is on and a location is known.
     */
    public void clearRoute() {
        if (map != null) {
            map.clear();
            map.setTrafficEnabled(true);
            if (Prefs.isLocationRecording(getActivity()) && currentLocation != null){
                drawIconMyPosition(currentLocation);
            }
        }
    }

    /**
     * Removes the previous marker and circle first, so at most one of each is on the map. The map
     * must already be set. The circle radius is the fix's accuracy in metres, so an accuracy of 12
     * draws a 12 m circle around the icon. The icon is centred on the point.
     */
    private void drawIconMyPosition(Location android) {
        float accurency = android.getAccuracy();
        if(myPositionMarker !=null) myPositionMarker.remove();
        myPositionMarker = map.addMarker(new MarkerOptions()
                .position(new LatLng(android.getLatitude(), android.getLongitude()))
                .icon(markerMyPosition)
                .anchor(0.5f, 0.5f));

        if (accuracyCircle != null){
            accuracyCircle.remove();
        }
        CircleOptions options = new CircleOptions()
                .center(new LatLng(android.getLatitude(), android.getLongitude()))
                .radius(accurency)
                .fillColor(accuracyFillColor)
                .strokeColor(accuracyStrokeColor)
                .strokeWidth(2);
        accuracyCircle = map.addCircle(options);
    }

    public void onMyLocationChange(Location android) {
        // Stored before the null-map check so a fix received before onMapReady is replayed there.
        currentLocation = android;

        if (map == null) return;

        // add position arrow marker
        if (Prefs.isLocationRecording(getActivity())) {
            drawIconMyPosition(android);
        }

        // move camera to new location
        if (fragmentOptions.isZoomToPosition) {
            CameraUpdate zoomToRegion = CameraUpdateFactory.newLatLngZoom(new LatLng(android.getLatitude(), android.getLongitude()), fragmentOptions.getZoom());
            map.moveCamera(zoomToRegion);
            // Moving the camera is one-shot: the flag is cleared, so later fixes leave the camera
            // where the user put it.
            fragmentOptions.isZoomToPosition = false;
        }
        // draw navigation polyline angle
        if (anglePolyline == null) anglePolyline = map.addPolyline(new PolylineOptions()
                .add(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()))
                .color(Color.BLACK)
                .width(5));

        // send new location to mRoutingHelper
        Location location = new Location(android.getProvider());
        location.setLatitude(android.getLatitude());
        location.setLongitude(android.getLongitude());
        mRoutingHelper.getRoutingStateMachine().onCurrentLocationReceived(location);
        //send new location to filter handler
        try {
            ((RouteActivity) getActivity()).mFilterHandler.setLocation(android.getLatitude(), android.getLongitude());
        } catch (Exception ignored){
           // no-op
        }
    }

    public void setFragmentOptions(RouteMapFragmentOptions fragmentOptions) {
        // Only changes the UI settings and listeners if called before onMapReady, which reads the
        // options once.
        this.fragmentOptions = fragmentOptions;
    }

    private class RouteUpdatedListener {
        @Subscribe
        public void routeUpdated(Events.RouteUpdateEvent event) {

            // Route events are ignored when no routing helper was obtained in onCreate.
            if (mRoutingHelper == null) {
                return;
            }

            // CREATED draws the route and fits its bounds; FINISHED and CANCELED clear the map;
            // other states do nothing.
            switch (event.getState()) {
                case CREATED:
                    onRouteCreated();
                    break;

                case FINISHED:
                case CANCELED:
                    clearRoute();
                default:
                    break;
            }
        }
    }

    public void onRouteCreated() {
        this.showRoute(mRoutingHelper.getRoute(), true);
    }

    private class LocationUpdatedEventListener {
        @Subscribe
        public void locationUpdated(Events.LocationUpdatedEvent event) {
            Location android = event.getLocation();
            if (android != null) onMyLocationChange(android);
        }
    }

    /**
     * Redraws the whole map for one route. The route's next locations must not be empty, because
     * the first one sets the camera and the last one places the destination marker. With fit set
     * and bounds present, the camera frames the route; otherwise it centres on the first location
     * at the stored zoom.
     */
    private void showRoute(CORRouteCalculationResult routeCalculationResult, boolean fit) {
        if (map == null) return;

        map.clear();
        List<Location> locations = routeCalculationResult.getNextLocations();

        int color = Color.BLACK;
        List<LatLng> points;
        // map.clear() above removed the old line, so it is re-added with the same points and
        // colour, or with two (0,0) points if none existed. zIndex 100 keeps it above the route
        // polyline.
        if (anglePolyline == null) {
            points = new ArrayList<>(2);
            points.add(new LatLng(0, 0));
            points.add(new LatLng(0, 0));
        } else {
            points = anglePolyline.getPoints();
            color = anglePolyline.getColor();
        }
        anglePolyline = map.addPolyline(new PolylineOptions().addAll(points).color(color).zIndex(100));

        CameraUpdate zoomToRegion;
        Location loc = locations.get(0);

        Bounds bnds = routeCalculationResult.getBounds();
        if (bnds != null && fit) {
            float padding = 20;
            float density = Resources.getSystem().getDisplayMetrics().density;
            // 20 dp converted to pixels with the system density; at density 2.0 the padding is 40
            // px.
            padding = padding * density;
            zoomToRegion = CameraUpdateFactory.newLatLngBounds(
                    new LatLngBounds(new LatLng(bnds.getSouthest().getLat(), bnds.getSouthest().getLon()),
                            new LatLng(bnds.getNortheast().getLat(), bnds.getNortheast().getLon())),
                    (int) padding);
        }
        else {
            zoomToRegion = CameraUpdateFactory.newLatLngZoom(new LatLng(loc.getLatitude(), loc.getLongitude()), fragmentOptions.getZoom());
        }
        CameraUpdate finalZoomToRegion = zoomToRegion;
        // The camera move waits until the map reports it has loaded, and the callback then removes
        // itself so later loads don't move the camera again.
        map.setOnMapLoadedCallback(() -> {
            map.moveCamera(finalZoomToRegion);
            map.setOnMapLoadedCallback(null);
        });

        // draw destination marker
        Location lastLoc = locations.get(locations.size() - 1);
        map.addMarker(new MarkerOptions()
                .position(new LatLng(lastLoc.getLatitude(), lastLoc.getLongitude())));

        //draw markers on route
        addManeuversToMap(map, routeCalculationResult);

        // then draw polyline of the route
        PolylineOptions opts = new PolylineOptions()
                .color(Color.parseColor("#ff8f45"))
                .geodesic(true);

        // add route to polyline
        for (Location loc1 : locations) opts.add(new LatLng(loc1.getLatitude(), loc1.getLongitude()));
        // The route is an orange geodesic polyline through every next location, in order.
        map.addPolyline(opts);

        // draw position marker
        if (currentLocation != null) {
            // map.clear() removed the position marker, so it is drawn again.
            drawIconMyPosition(currentLocation);
        }
        //disable traffic layer
        map.setTrafficEnabled(false);
    }

    /**
     * Adds a marker at the last location of each route direction, titled with its turn type.
     */
    private void addManeuversToMap(GoogleMap map, CORRouteCalculationResult result) {
        Location lastLoc;
        for (CORRouteDirectionInfo info : result.getDirections()) {
            lastLoc = info.getLastLocation();
            if (lastLoc != null) map.addMarker(new MarkerOptions()
                        .position(new LatLng(lastLoc.getLatitude(), lastLoc.getLongitude()))
                        .title(info.getTurnType().getValue()));
        }
    }

    /**
     * Created only through Builder.build(), because the constructor is private; the setters return
     * this so calls can be chained. The fragment reads isControlsEnabled and isFireClickEvent
     * directly. It clears isZoomToPosition after one use, and its camera-idle listener writes zoom
     * and tilt.
     */
    public static class RouteMapFragmentOptions {
        private boolean isControlsEnabled = true;
        private boolean isFireClickEvent = false;
        private boolean isZoomToPosition = false;
        private float zoom = 15.0F;
        private float tilt = 0.0F;

        private RouteMapFragmentOptions() {
        }

        public RouteMapFragmentOptions setZoomToPosition(boolean zoomToPosition) {
            isZoomToPosition = zoomToPosition;
            return this;
        }

        public float getZoom() {
            return zoom;
        }

        public RouteMapFragmentOptions setZoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public float getTilt() {
            return tilt;
        }

        public RouteMapFragmentOptions setTilt(float tilt) {
            this.tilt = tilt;
            return this;
        }

        public static class Builder {
            public static RouteMapFragmentOptions build() {
                return new RouteMapFragmentOptions();
            }
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Any marker, including maneuver, destination and position markers, becomes the new
        // destination. Returning true consumes the click, so the map does not open an info window
        // or move the camera.
        LatLng markerLatLan = marker.getPosition();
        mRoutingHelper.getRoutingStateMachine().onDestinationLocationReceived(markerLatLan.latitude, markerLatLan.longitude);
        return true;
    }

}
