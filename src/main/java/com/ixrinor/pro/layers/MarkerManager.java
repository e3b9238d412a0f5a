/*
 * Keeps a single sorted list of the AR markers on screen. The list merges neighbour markers, layer
 * markers from MarkersLoader and an optional destination marker. A one-thread scheduler runs this
 * object every 5 s until a run sees a location fix, then every 10 s; each run feeds the last fix
 * to the loader and rebuilds the list. GPS callbacks recompute the car heading, the angles and
 * distances to the markers, run layer processors and re-sort. MarkersLoader's init callback and
 * onResume restart the cycle, and onPause stops the neighbours loader and the timer.
 */
package com.ixrinor.pro.layers;

import android.content.Context;
import android.location.Location;

import com.ixrinor.pro.MyApplication;
import com.ixrinor.pro.data.ar.AbstractARObjectProvider;
import com.ixrinor.pro.preferences.Prefs;
import com.ixrinor.pro.utils.IRouteInformer;
import com.ixrinor.pro.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.osmand.util.MapUtils;

import org.jetbrains.annotations.NotNull;

public class MarkerManager implements Runnable, MarkersLoader.IInitNotifier {

    /**
     * Period used after the first run that had a location fix.
     */
    private static final int TIMER_DELAY_SEC = 10; //таймре создан для периодического опрашивания слоев
    /**
     * Starting period, kept until run() first gets a fix.
     */
    private static final int INIT_TIMER_DELAY_SEC = 5;

    /**
     * A single worker thread, so scheduled runs never overlap one another; other methods touch the
     * marker list at the same time, which is why it is copy-on-write and the rebuild and sort
     * methods are synchronized.
     */
    private final ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);
    private final AngleHandler mAngleHandler = new AngleHandler();
    private final Context context;

    /**
     * The list callers get from getArARObjects; invalidateMarkersList rebuilds it and sortMarkers
     * orders it with mComparator.
     */
    private CopyOnWriteArrayList<IARObjectProvider> mArARObjects = new CopyOnWriteArrayList<>();
    private ARObject mDestinationARObject;
    private AngleCalculator mAngleCalculator = new AngleCalculator();   //вычисляет отклонение точки от оси движения

    private Collection<IARObjectProvider> mTemp = new ArrayList<>(40); //временный список маркеров соседей

    private MarkersLoader mMarkersLoader;
    private NeighboursLoader mNeighboursLoader; //объект, отвечающий за сбор соседей и его пересылку серверу
    private ScheduledFuture<?> mScheduledFuture;

    private final IRouteInformer mRouteInformer;
    /**
     * Period of the active schedule; run() compares it with INIT_TIMER_DELAY_SEC to detect the
     * first pass with a fix.
     */
    private int mCurrentDelay = INIT_TIMER_DELAY_SEC;

    private AbstractARObjectProvider.ARComparator mComparator = new AbstractARObjectProvider.ARComparator();

    public MarkerManager(@NotNull MyApplication context, @NotNull IRouteInformer routeInformer) {
        this.context = context;
        this.mRouteInformer = routeInformer;

        // The loader shares this manager's angle calculator and reports its initialisation back
        // through onMarkersLoaderInitialized.
        mMarkersLoader = new MarkersLoader(context, routeInformer, this, mAngleCalculator);
    }

    @NotNull
    public IRouteInformer getRouteInformer() {
        return mRouteInformer;
    }

    public void onPause() {
        turnNeighbourLoaderOff();
        stopUpdates();
    }

    public void onResume() {
        startUpdates();
    }

    /**
     * Layers are reloaded before the check so that isLayersEnabled sees the current selection. Any
     * running schedule is cancelled first. With no enabled layer, the loader's markers are cleared
     * and no timer runs.
     */
    public void startUpdates() {
        reloadLayers();
        stopUpdates();

        //планируем периодический луп, если есть включенные слои
        if (!isLayersEnabled()) {
            mMarkersLoader.clearAllMarkers();
            Utils.log("There's no need to run layers checker", this);
            return;
        }

        scheduleNextUpdate(mCurrentDelay);
    }

    /**
     * Starts a repeating run at once (initial delay 0) and replaces mScheduledFuture without
     * cancelling the old one; startUpdates cancels before calling it.
     */
    public void scheduleNextUpdate(int delay) {
        mCurrentDelay = delay;
        mScheduledFuture = scheduledThreadPoolExecutor.scheduleAtFixedRate(this, 0, delay, TimeUnit.SECONDS);
    }

    public void reloadLayers() {
        mMarkersLoader.reloadLayers();
    }

    /**
     * cancel(false) lets a run already in progress finish.
     */
    public void stopUpdates() {
        if (mScheduledFuture != null) {
            mScheduledFuture.cancel(false);
        }
    }

    /**
     * Everything is caught because a scheduleAtFixedRate task that throws gets no further
     * executions.
     */
    @Override
    public void run() {
        try {
            Utils.log("layers distance checker: run", this);

            final Location location = mRouteInformer.getLastFixedLocation();

            if (location != null) {
                mMarkersLoader.processLocationUpdate(location);
            }

            invalidateMarkersList();

            // A pass without a fix keeps the 5 s rate. The first pass with a fix sets 10 s and
            // calls startUpdates, which cancels this schedule and starts a new one that runs
            // immediately.
            if (location != null && mCurrentDelay == INIT_TIMER_DELAY_SEC) {
                //слои отработали,  можно пустить проход с более редкими опросами
                Utils.log("slowing down checking rate", this);
                mCurrentDelay = TIMER_DELAY_SEC;
                startUpdates();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Does nothing until initNeighboursLoader has created a loader.
     */
    public void turnNeighbourLoaderOn() {
        if (mNeighboursLoader != null) {
            mNeighboursLoader.startUpdates();
            if (mTemp != null) mArARObjects.addAll(mTemp);
        }
    }

    /**
     * Only acts when the loader is running; its temporary markers are removed from the displayed
     * list before that collection is emptied.
     */
    public void turnNeighbourLoaderOff() {
        if (mNeighboursLoader != null && mNeighboursLoader.isRunning()) {
            mNeighboursLoader.cancelAllUpdates();
            mArARObjects.removeAll(mTemp);
            mTemp.clear();
        }
    }

    /**
     * A userId of 0 is rejected. An existing loader is cancelled if running and then replaced. The
     * new loader is not started here; turnNeighbourLoaderOn starts it.
     */
    public void initNeighboursLoader(long userId, String email) {
        if (userId == 0) {
            Utils.log("initNeighboursLoader:: userId is invalid;", this);
            return;
        }

        if (mNeighboursLoader != null) {
            if(mNeighboursLoader.isRunning()) {
                mNeighboursLoader.cancelAllUpdates();
            }
            Utils.log("Neighbours loader leak prevented", this);
        }
        mNeighboursLoader = new NeighboursLoader(this, context, userId, email);
        Utils.log("initNeighboursLoader:: userId is: " + userId + "; initializing...", this);
    }

    /**
     * Any mode other than FRIENDS_ONLY or ALL counts as disabled.
     */
    public boolean isNeighboursModeEnabled() {
        FriendsMode mode = Prefs.isNeighboursEnabled(context);
        return mode == FriendsMode.FRIENDS_ONLY || mode == FriendsMode.ALL;
    }

    public boolean isLayersEnabled() {
        return mMarkersLoader.isLayersEnabled();
    }


    /**
     * Only writes the preference; setFriendsMode is what passes a mode to a live loader.
     */
    public void setNeighboursModeEnabled(FriendsMode mode) {
        Prefs.setNeighboursEnabled(context, mode);
    }

    public void clearMarkersExceptDestination() {
        mArARObjects.clear();

        if (mDestinationARObject != null) {
            mArARObjects.add(mDestinationARObject);
        }
    }

    public List<IARObjectProvider> getArARObjects() {
        return mArARObjects;
    }

    public AngleHandler getAngleHandler() {
        return mAngleHandler;
    }

    /**
     * Neighbours, then layer markers, then the destination are added. The final sort means the
     * displayed order depends only on the comparator, not on that order. Between clear and the
     * sort, readers of the list can briefly see it partly filled.
     */
    public synchronized void invalidateMarkersList() {
        mArARObjects.clear();

        if (mNeighboursLoader != null) {
            mArARObjects.addAll(mNeighboursLoader.getNeighboursARObjects());
        }
        mArARObjects.addAll(mMarkersLoader.getAllAvailableMarkers());

        if (mDestinationARObject != null) {
            mArARObjects.add(mDestinationARObject);
        }

        sortMarkers(mArARObjects);
    }

    public AngleCalculator getAngleCalculator() {
        return mAngleCalculator;
    }

    /**
     * The heading is computed against the route informer's last fixed location. Then the angle and
     * distance to every displayed marker are recomputed, each layer's custom processor runs, and
     * the list is re-sorted with the new values.
     */
    public void onGPSLocationChanged(@NotNull final Location location) {
        calculateCarAngle(location);
        Utils.calculateAnglesToMarkers(location, mArARObjects); //пересчитываем углы для всех отображаемых точек
        Utils.calculateDistancesToMarkers(location, mArARObjects, mRouteInformer);
        mMarkersLoader.processRegularLocationUpdate(location);

        sortMarkers(mArARObjects);
    }

    /**
     * Sorts a copy and writes it back, because a copy-on-write list is rewritten on each change;
     * Collections.sort is stable, so equal markers keep their relative order.
     */
    private synchronized void sortMarkers(CopyOnWriteArrayList<IARObjectProvider> arObjects) {
        List<IARObjectProvider> toSort = new LinkedList<IARObjectProvider>(arObjects);
        Collections.sort(toSort, mComparator);
        arObjects.clear();
        arObjects.addAll(toSort);
        toSort.clear();
    }

    /**
     * Bearing from the last fixed location to the given one. A result of exactly 0 is not passed
     * to the calculator, and nothing happens if either location is null.
     */
    public void calculateCarAngle(Location location) {

        if (mRouteInformer.getLastFixedLocation() != null && location != null) {

            float angle = (float) MapUtils.getAngle(
                    mRouteInformer.getLastFixedLocation().getLatitude(),
                    mRouteInformer.getLastFixedLocation().getLongitude(),
                    location.getLatitude(),
                    location.getLongitude()
            );

            if (angle != 0) {
                mAngleCalculator.setAngleFromGPS(angle, location.getSpeed());
            }

        }
    }

    /**
     * Any previous destination is removed first, so at most one exists. A non-null favIcon selects
     * the favourite badge. The distance is taken from the route's remaining distance. The marker
     * goes to the end of the list and is only sorted into place by the next sort.
     */
    public void addDestinationMarker(double latitude, double longitude, String title, Integer favIcon) {
        removeDestinationMarker();
        if (favIcon != null) {
            mDestinationARObject = ARObject.createMarker(
                    ARObject.Type.DESTINATION,
                    new MapUtils.Point(latitude, longitude),
                    Badge.CommonBadgesCreator.createFavoritDestinationBadge()
            );
        } else {
            mDestinationARObject = ARObject.createMarker(
                    ARObject.Type.DESTINATION,
                    new MapUtils.Point(latitude, longitude),
                    Badge.CommonBadgesCreator.createDestinationBadge()
            );
        }

        mDestinationARObject.setDistance(mRouteInformer.getRouteLeftDistance());
        mDestinationARObject.setRawTitle(title);
        mDestinationARObject.setTitle(title);
        mDestinationARObject.setFavIcon(favIcon);

        mArARObjects.add(mDestinationARObject);
    }

    /**
     * No-op when no destination is set.
     */
    public void removeDestinationMarker() {
        if (mDestinationARObject == null) {
            return;
        }

        mArARObjects.remove(mDestinationARObject);
        mDestinationARObject = null;
    }

    /**
     * Ignored until a neighbours loader exists and does not save the mode to preferences.
     */
    public void setFriendsMode(FriendsMode mode) {
        if (mNeighboursLoader != null) {
            mNeighboursLoader.setFriendsMode(mode);
        }
    }

    /**
     * Called by MarkersLoader once it is ready; restarts the whole cycle at the current rate.
     */
    @Override
    public void onMarkersLoaderInitialized() {
        startUpdates();
    }
}
