package com.ixrinor.pro.route;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.view.Surface;

import com.ixrinor.pro.MyApplication;

import net.osmand.util.MapUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the fixes accepted by CORNavigationService to the routing helper and turns the rotation
 * sensor into a compass heading for its listeners, corrected for the screen orientation.
 */
public class COROsmAndLocationProvider implements SensorEventListener {

    public interface OsmAndCompassListener {
        void updateCompassValue(float value);
    }

    private final MyApplication app;

    private final List<OsmAndCompassListener> compassListeners = new CopyOnWriteArrayList<>();

    private final float[] rotationMatrix = new float[9];
    private final float[] orientation = new float[3];

    /**
     * One of the Surface.ROTATION_* values.
     */
    private int currentScreenOrientation;

    private boolean sensorRegistered;

    public COROsmAndLocationProvider(MyApplication app) {
        this.app = app;
    }

    /**
     * The AR markers are updated first: the car's heading is taken from the routing helper's
     * previous fix to this one.
     */
    public void setLocationFromService(Location location) {
        app.getMarkerManager().onGPSLocationChanged(location);
        app.getRoutingHelper().getRoutingStateMachine().onCurrentLocationReceived(location);
    }

    public void updateScreenOrientation(int orientation) {
        currentScreenOrientation = orientation;
    }

    public synchronized void registerOrUnregisterCompassListener(boolean register) {
        if (sensorRegistered == register) {
            return;
        }
        SensorManager sensorMgr = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        if (sensorMgr == null) {
            return;
        }
        if (register) {
            Sensor sensor = sensorMgr.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            if (sensor != null) {
                sensorRegistered = sensorMgr.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
            }
        } else {
            sensorMgr.unregisterListener(this);
            sensorRegistered = false;
        }
    }

    public void addCompassListener(OsmAndCompassListener listener) {
        if (!compassListeners.contains(listener)) {
            compassListeners.add(listener);
        }
    }

    public void removeCompassListener(OsmAndCompassListener listener) {
        compassListeners.remove(listener);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_ROTATION_VECTOR) {
            return;
        }
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
        SensorManager.getOrientation(rotationMatrix, orientation);
        float heading = (float) Math.toDegrees(orientation[0]);
        if (currentScreenOrientation == Surface.ROTATION_90) {
            heading += 90;
        } else if (currentScreenOrientation == Surface.ROTATION_180) {
            heading += 180;
        } else if (currentScreenOrientation == Surface.ROTATION_270) {
            heading -= 90;
        }
        heading = MapUtils.unifyRotationTo360(heading);
        for (OsmAndCompassListener listener : compassListeners) {
            listener.updateCompassValue(heading);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
