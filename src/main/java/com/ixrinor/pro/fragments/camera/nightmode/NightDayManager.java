/*
 * Contract for starting and stopping light sensing and for asking whether it is day.
 */
package com.ixrinor.pro.fragments.camera.nightmode;

public interface NightDayManager {
    public void registerLightSensor();
    public void unregisterLightSensor();
    boolean isDay();
}
