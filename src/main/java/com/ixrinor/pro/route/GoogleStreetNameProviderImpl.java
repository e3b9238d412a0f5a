/*
 * Finds the street name at the route's last fixed location by reverse geocoding on a single
 * background thread. update reads the location, cancels any lookup still running, writes the
 * coordinates into the one reusable StreetNameLoader and submits it. The loader stores the first
 * result's thoroughfare in mLastStreetName, which getCurrentStreetName reads without locking.
 * update, reset and the loader's final write share this object's lock, so a lookup whose thread
 * has been interrupted by cancellation does not overwrite the name.
 */
package com.ixrinor.pro.route;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.ixrinor.pro.utils.IRouteInformer;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class GoogleStreetNameProviderImpl implements IStreetNameProvider {

    private final IRouteInformer mRouteInformer;

    private final ExecutorService mExecutorService;

    /**
     * Volatile so that reads on other threads see the latest value written on the executor thread.
     */
    private volatile String mLastStreetName;

    /**
     * A single loader reused for every submission; each update overwrites its coordinates.
     */
    private StreetNameLoader mTask;

    private Future<?> mLoaderFuture;

    public GoogleStreetNameProviderImpl(Context context, IRouteInformer routeInformer) {
        mRouteInformer = routeInformer;

        mExecutorService = Executors.newSingleThreadExecutor();

        mTask = new StreetNameLoader(context);
    }

    @Override
    public String getCurrentStreetName() {
        return mLastStreetName;
    }

    @Override
    public synchronized void update() {
        Location location = mRouteInformer.getLastFixedLocation();

        // Without a fix, no lookup starts and the previous name is kept.
        if (location == null)
            return;

        // cancel(true) interrupts a running lookup, which the interrupt check in run then sees.
        if (mLoaderFuture != null && !mLoaderFuture.isDone())
            mLoaderFuture.cancel(true);

        mTask.setLongitude(location.getLongitude());

        mTask.setLatitude(location.getLatitude());

        mLoaderFuture = mExecutorService.submit(mTask);
    }

    @Override
    public void recalculate() {

    }

    @Override
    public synchronized void reset() {
        // Clears the name first, so it reads null even if a lookup is still finishing.
        mLastStreetName = null;
        if (mLoaderFuture != null && !mLoaderFuture.isDone())
            mLoaderFuture.cancel(true);
    }

    private class StreetNameLoader implements Runnable {
        private final Geocoder mGeocoder;

        private double mLongitude;
        private double mLatitude;

        public StreetNameLoader(Context context) {
            mGeocoder = new Geocoder(context);
        }

        public void setLatitude(double latitude) {
            mLatitude = latitude;
        }

        public void setLongitude(double longitude) {
            mLongitude = longitude;
        }

        @Override
        public void run() {
            try {
                // Asks for at most one address. Network or service failures throw IOException,
                // which is caught below and leaves the previous name unchanged.
                List<Address> addresses = mGeocoder.getFromLocation(mLatitude, mLongitude, 1);

                String streetName = null;
                if (addresses != null && addresses.size() != 0) {
                    Address address = addresses.get(0);
                    // getThoroughfare can return null, which clears the stored name.
                    streetName = address.getThoroughfare();
                }
                // Holding the lock makes the interrupt check and the write one step relative to
                // cancel in update and reset.
                synchronized (GoogleStreetNameProviderImpl.this) {
                    if (!Thread.currentThread().isInterrupted())
                        mLastStreetName = streetName;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
