/*
 * No-op manager for unsupported devices: sensor calls do nothing and isDay always returns true.
 */
package com.ixrinor.pro.fragments.camera.nightmode;

public class FakeNightDayManagerImpl implements NightDayManager {


    @Override
    public void registerLightSensor() {
        // do nothing
    }

    @Override
    public void unregisterLightSensor() {
        // do nothing
    }

    @Override
    public boolean isDay() {
        return true;
    }
}
