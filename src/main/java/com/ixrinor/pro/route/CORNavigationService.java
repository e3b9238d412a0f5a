/*
 * Runs as a started and bound service that, on a start request with location recording enabled,
 * subscribes a GPS and a network listener to the LocationManager. Each incoming fix goes through
 * updateLocation, which fills in a missing speed, rejects implausible jumps and speeds of 100 m/s
 * or more, and then hands accepted fixes to the location provider and the event bus. When a route
 * is calculated, it also posts the next direction info. mLastLocation is shared by both listeners
 * and getLastLocation and serves as the baseline for the next fix. A stop request or onDestroy
 * removes both listeners.
 */
package com.ixrinor.pro.route;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.ixrinor.pro.MyApplication;
import com.ixrinor.pro.eventbus.Events;
import com.ixrinor.pro.preferences.Prefs;
import com.ixrinor.pro.utils.Utils;

public class CORNavigationService extends Service {

    public static final String EXTRA_START = "start";
    public static final String EXTRA_STOP = "stop";
    private static final int LOCATION_INTERVAL_NET = 2000;
    private static final int LOCATION_INTERVAL_GPS = 1000;
    /**
     * A minimum distance of 0 means updates are paced by the time intervals alone.
     */
    private static final float LOCATION_DISTANCE = 0F;
    private final String TAG = "CORNavigationService";
    private MyApplication application;
    private LocationManager mLocationManager = null;
    private Location mLastLocation;
    private COROsmAndLocationProvider locationProvider;
    /**
     * Lets a client in the same process that binds to the service get the service instance
     * directly.
     */
    private final Binder mBinder = new NavigationServiceBinder();

    /**
     * Index 0 is GPS and index 1 is network, and initLocationManager depends on these positions.
     * Each constructor also sets mLastLocation to an empty fix at 0,0, so it starts out non-null.
     */
    LocationListener[] mLocationListeners = new LocationListener[] {
            new LocationListener(LocationManager.GPS_PROVIDER),
            new LocationListener(LocationManager.NETWORK_PROVIDER)
    };

    /**
     * Set while updateLocation runs, so a fix that arrives during processing is dropped rather
     * than handled twice at once.
     */
    private boolean isProcessUpdateLocation = false;

    public class NavigationServiceBinder extends Binder {
        public CORNavigationService getService() {
            return CORNavigationService.this;
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        application = (MyApplication) getApplication();
        locationProvider = application.getLocationProvider();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Both extras may be set on one intent, and then start runs before stop.
            // START_NOT_STICKY keeps the system from recreating the service after it is killed.
            boolean start = intent.getBooleanExtra(EXTRA_START, false);
            boolean stop = intent.getBooleanExtra(EXTRA_STOP, false);

            if (start) {
                onStart();
            }

            if (stop) {
                onStop();
            }
        }
        return START_NOT_STICKY;
    }

    public void onStart() {
        if (Prefs.isLocationRecording(this)) {
            // getLastLocation returns null here if the last fix is older than 60 s or lies at
            // 0,0.
            MyApplication.postEventBus(new Events.LocationUpdatedEvent(getLastLocation()));
            initLocationManager();
        }
    }

    public void onStop() {
        // The manager is null until initLocationManager has run, so a stop before any start does
        // nothing.
        if (mLocationManager != null) {
            for (int i = 0; i < mLocationListeners.length; i++) {
                // Each removal has its own try block, so a failure for one listener still lets the
                // other be removed.
                try {
                    mLocationManager.removeUpdates(mLocationListeners[i]);
                } catch (Exception ex) {
                    Log.d(TAG, "fail to remove location listners, ignore", ex);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        onStop();
        super.onDestroy();
    }

    private void initLocationManager() {
        // The manager is fetched once and reused on later starts.
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }

        // Network and GPS are requested in separate try blocks, so a missing provider or a denied
        // permission for one still lets the other subscribe.
        try {
            mLocationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, LOCATION_INTERVAL_NET, LOCATION_DISTANCE,
                    mLocationListeners[1]);
        } catch (SecurityException ex) {
            Log.i(TAG, "fail to request location update, ignore", ex);
        } catch (IllegalArgumentException ex) {
            Log.d(TAG, "network provider does not exist, " + ex.getMessage());
        }

        try {
            mLocationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, LOCATION_INTERVAL_GPS, LOCATION_DISTANCE,
                    mLocationListeners[0]);
        } catch (SecurityException ex) {
            Log.d(TAG, "fail to request location update, ignore", ex);
        } catch (IllegalArgumentException ex) {
            Log.d(TAG, "gps provider does not exist " + ex.getMessage());
        }

        // Reports whether the GPS provider is currently enabled, which is false if the manager is
        // missing.
        MyApplication.postEventBus(new Events.GpsSwitchedEvent(hasGPS()));
    }

    private class LocationListener implements android.location.LocationListener {
        public LocationListener(String provider) {
            mLastLocation = new Location(provider);
        }

        @Override
        public void onLocationChanged(Location location) {
            // Because the listener constructors seed mLastLocation with an empty 0,0 fix, the
            // first real fix is compared against that seed, and the 0,0 checks in updateLocation
            // skip the speed and plausibility steps.
            if (mLastLocation == null){
                mLastLocation = location;
            }

            if (!isProcessUpdateLocation) {
                updateLocation(mLastLocation, location);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.e(TAG, "onProviderDisabled: " + provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.e(TAG, "onProviderEnabled: " + provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    }

    public Location getLastLocation() {
        if (mLastLocation == null){
            return null;
        }
        if (hasLocation(mLastLocation)) {
            // Ages use the elapsed-realtime clock, so changes to wall-clock time do not affect
            // them. The division truncates, so an age of 59.9 s counts as 59 and the fix is still
            // returned.
            long timeAgo = SystemClock.elapsedRealtimeNanos() - mLastLocation.getElapsedRealtimeNanos();

            if ((int) (timeAgo / 1000000000L) < 60) {
                return mLastLocation;
            }
        }
        return null;
    }

    public boolean hasLocation(Location location) {
        // Only the empty point at latitude 0 and longitude 0 does not count as a location.
        return location.getLongitude() != 0 || location.getLatitude() != 0;
    }

    public boolean hasGPS() {
        if (mLocationManager != null) {
            return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        return false;
    }

    private void updateLocation(Location lastLocation, Location location) {
        isProcessUpdateLocation = true;
        // the received location, kept even if it is rejected below
        Location receivedLocation = location;
        // time stays 0 when there is no previous fix, so the baseline reset at the end does not
        // fire.
        double time = 0.0D;
        if (lastLocation != null) {
            // track time
            time = timeOnGeo(lastLocation, location);

            if (!location.hasSpeed() && hasLocation(lastLocation) && hasLocation(location)) {
                double distance = distanceOnGeo(lastLocation, location);
                double time2 = timeOnGeo(lastLocation, location);
                // Distance is in metres and the gap is in whole seconds, so 30 m over 2 s gives 15
                // m/s. A gap under one second truncates to 0, and the division then gives
                // Infinity, which rounds to Integer.MAX_VALUE and is dropped by the 100 m/s cap,
                // or NaN for zero distance, which rounds to 0.
                float s = Math.round((float) (distance / time2));
                location.setSpeed(s);
            }

            // Plausibility is checked only when a speed exists and neither fix lies at 0,0.
            if (location.hasSpeed() && hasLocation(lastLocation) && hasLocation(location)) {
                if (!isValidLocation(lastLocation, location)) {
                    // Only the accepted copy is cleared; receivedLocation still holds the fix for
                    // the baseline reset below.
                    location = null;
                }
            }
        }

        // 100 m/s is 360 km/h; such a fix is dropped even when the plausibility check was skipped.
        if (location != null && location.getSpeed() >= 100.0F) {
            location = null;
        }

        if (location != null) {
            // Speeds up to 2 m/s are reported as standing still.
            if (location.getSpeed() <= 2.0F) {
                location.setSpeed(0.0F);
            }
            mLastLocation = location;
            locationProvider.setLocationFromService(mLastLocation);
            MyApplication.postEventBus(new Events.LocationUpdatedEvent(mLastLocation));

            CORRoutingHelper routingHelper = application.getRoutingHelper();
            if (routingHelper != null && routingHelper.isRouteCalculated()) {
                CORRouteCalculationResult.NextDirectionInfo info =
                        routingHelper.getNextRouteDirectionInfo(
                                new CORRouteCalculationResult.NextDirectionInfo(), false);
                if (info != null) {
                    MyApplication.postEventBus(new Events.NextDirectionInfoEvent(info));
                    Utils.log(String.format("next direction info index: %s",
                            info.directionInfoInd), this);
                }
            }
        }

        // isValidLocation rejects any gap over 3 s, so after a pause every new fix with a speed
        // would be rejected against the old baseline. Once the gap is 4 s or more, the newest
        // received fix becomes the baseline, even if it was rejected, so the next fix one second
        // later can pass.
        if (time >= 4) {
            mLastLocation = receivedLocation;
        }

        isProcessUpdateLocation = false;
    }

    /**
     * A fix is rejected when its accuracy is 100 m or worse or it comes more than 3 s after the
     * previous one. Otherwise the whole-second gap sets a distance limit of 2, 50, 100 or 150 m
     * for gaps of 0 to 3 s, plus limits on how many times faster the new speed may be. A negative
     * gap matches no case and passes.
     */
    public boolean isValidLocation(Location location1, Location location2) {
        double gapSeconds = timeOnGeo(location1, location2);
        double distance = distanceOnGeo(location1, location2);

        if (location2.hasAccuracy() && location2.getAccuracy() >= 100F) {
            return false;
        }

        if (gapSeconds > 3.0) {
            return false;
        }

        switch ((int) gapSeconds) {
            case 0:
                if (distance >= 2.0D) {
                    return false;
                }
                break;
            case 1:
                if (distance >= 50.0D) {
                    return false;
                }

                if (location1.hasSpeed() && location2.hasSpeed()) {
                    // For example, at a 1 s gap a previous speed of 4 m/s allows at most 20 m/s,
                    // so 21 m/s is rejected.
                    if (location1.getSpeed() >= 3.0F && location2.getSpeed() > location1.getSpeed() * 5F) {
                        return false;
                    }

                    if (location1.getSpeed() >= 10.0F && location2.getSpeed() > location1.getSpeed() * 3F) {
                        return false;
                    }

                    if (location1.getSpeed() >= 18.0F && location2.getSpeed() > location1.getSpeed() * 2F) {
                        return false;
                    }
                }
                break;
            case 2:
                if (distance >= 100.0D) {
                    return false;
                }

                if (location1.hasSpeed() && location2.hasSpeed()) {
                    if (location1.getSpeed() >= 3.0F && location2.getSpeed() > location1.getSpeed() * 7F) {
                        return false;
                    }

                    if (location1.getSpeed() >= 10.0F && location2.getSpeed() > location1.getSpeed() * 4F) {
                        return false;
                    }

                    if (location1.getSpeed() >= 18.0F && location2.getSpeed() > location1.getSpeed() * 3F) {
                        return false;
                    }
                }
                break;
            case 3:
                if (distance >= 150.0D) {
                    return false;
                }

                if (location1.hasSpeed() && location2.hasSpeed()) {
                    if (location1.getSpeed() >= 5.0F && location2.getSpeed() > location1.getSpeed() * 7F) {
                        return false;
                    }

                    if (location1.getSpeed() >= 12.0F && location2.getSpeed() > location1.getSpeed() * 4F) {
                        return false;
                    }

                    if (location1.getSpeed() >= 20.0F && location2.getSpeed() > location1.getSpeed() * 3F) {
                        return false;
                    }
                }
                break;
        }

        return true;
    }

    public long timeOnGeo(Location location1, Location location2) {
        // Truncates toward zero to whole seconds, so 3.9 s gives 3, and a reversed pair gives a
        // negative gap.
        return ((location2.getElapsedRealtimeNanos() - location1.getElapsedRealtimeNanos()) / 1000000000L);
    }

    /**
     * Places both points on a sphere of radius 6378100 m and returns the arc length between them,
     * in metres.
     */
    private double distanceOnGeo(Location location1, Location location2) {
        double latitude1 = location1.getLatitude();
        double longitude1 = location1.getLongitude();

        double latitude2 = location2.getLatitude();
        double longitude2 = location2.getLongitude();

        latitude1 = latitude1 * Math.PI / 180.0D;
        longitude1 = longitude1 * Math.PI / 180.0D;
        latitude2 = latitude2 * Math.PI / 180.0D;
        longitude2 = longitude2 * Math.PI / 180.0D;
        double lat = Math.cos(latitude1) * 6378100.0D;
        double x = lat * Math.cos(longitude1);
        double y = lat * Math.sin(longitude1);
        lat = Math.sin(latitude1) * 6378100.0D;
        double z = lat;
        lat = Math.cos(latitude2) * 6378100.0D;
        // Multiplying each coordinate of the first point by the matching coordinate of the second
        // makes x + y + z the dot product of the two position vectors.
        x *= lat * Math.cos(longitude2);
        y *= lat * Math.sin(longitude2);
        z *= Math.sin(latitude2) * 6378100.0D;
        // 4.068015961E13 equals 6378100 squared, so dividing gives the cosine of the central
        // angle, and multiplying the angle by the radius gives metres.
        return Math.acos((x + y + z) / 4.068015961E13D) * 6378100.0D;
    }
}
