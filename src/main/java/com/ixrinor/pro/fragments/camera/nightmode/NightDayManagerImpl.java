/*
 * Connects the Activity's light sensor to a LightSensorListener and relays its day/night
 * callbacks, keeping the latest one in isDay. registerLightSensor creates the listener once and
 * reuses it. It subscribes the listener only when the auto night mode preference is on, then seeds
 * the listener's state from isDay so detection resumes from the last known state.
 * unregisterLightSensor detaches the callback and cancels pending switches but keeps the listener
 * for the next register.
 */
package com.ixrinor.pro.fragments.camera.nightmode;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.ixrinor.pro.preferences.Prefs;
import com.ixrinor.pro.utils.Statistics;

public class NightDayManagerImpl implements NightDayManager, LightSensorListener.OnDayNightChangeListener{

    /**
     * Starts as day, which matches the listener's initial DAY state.
     */
    private boolean isDay = true;

    private LightSensorListener.OnDayNightChangeListener mOnDayNightChangeListener;
    private LightSensorListener mLightSensorListener;
    private Activity mActivity;

    public NightDayManagerImpl(LightSensorListener.OnDayNightChangeListener onDayNightChangeListener, Activity context) {
        mOnDayNightChangeListener = onDayNightChangeListener;
        mActivity = context;
    }

    public void registerLightSensor() {
        final SensorManager mSensorManager = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager != null) {
            final Sensor mLight = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
            if (mLight != null) {
                if (mLightSensorListener == null) {
                    mLightSensorListener = new LightSensorListener(mActivity);
                }
                if (Prefs.isAutoNightMode(mActivity)) {
                    mLightSensorListener.setOnDayNightChangeListener(NightDayManagerImpl.this);
                    mSensorManager.registerListener(mLightSensorListener, mLight, SensorManager.SENSOR_DELAY_NORMAL);
                } else if(isNightModeButFeatureDisabled()) {
                    // disabled autoNightMode feature, but now is night - so set day state manually
                    onDay();
                }
                // Runs whether or not the sensor was subscribed; after the forced onDay above, it
                // sets DAY.
                if (isDay) {
                    mLightSensorListener.setStateDay();
                } else {
                    mLightSensorListener.setStateNight();
                }
            }
        }
    }

    private boolean isNightModeButFeatureDisabled() {
        return !isDay && !Prefs.isAutoNightMode(mActivity);
    }

    public void unregisterLightSensor() {
        if (mLightSensorListener == null) {
            return;
        }
        SensorManager mSensorManager = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
        try {
            // Any failure here is reported through Statistics instead of being thrown.
            mSensorManager.unregisterListener(mLightSensorListener);
            mLightSensorListener.setOnDayNightChangeListener(null);
            mLightSensorListener.onUnregistered();
        } catch (Exception e) {
            Statistics.trackBug(e);
        }
    }

    public boolean isDay() {
        return isDay;
    }

    @Override
    public void onDay() {
        isDay = true;
        // The external listener is called without a null check, so the constructor argument must
        // be non-null.
        mOnDayNightChangeListener.onDay();
    }

    @Override
    public void onNight() {
        isDay = false;
        mOnDayNightChangeListener.onNight();
    }
}
