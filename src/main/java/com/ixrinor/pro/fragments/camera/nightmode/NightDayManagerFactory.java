/*
 * Chooses the manager from the static device check: the sensor-backed one when supported,
 * otherwise the no-op one that always reports day.
 */
package com.ixrinor.pro.fragments.camera.nightmode;

import android.app.Activity;

public class NightDayManagerFactory {
    public static NightDayManager createManager(LightSensorListener.OnDayNightChangeListener listener,
                                                Activity activity) {
        if (LightSensorListener.currentDeviceIsSupported()) {
            return new NightDayManagerImpl(listener, activity);
        } else {
            return new FakeNightDayManagerImpl();
        }
    }
}
