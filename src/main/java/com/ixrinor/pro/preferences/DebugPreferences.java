/*
 * Named boolean switches for debug behaviour, each a getter and setter pair over BasePreference's
 * cached boolean storage under a fixed key.
 */
package com.ixrinor.pro.preferences;

import android.content.Context;

/**
 * Debug preferences
 */
public class DebugPreferences extends BasePreference {

    /**
     * These keys share the single preference file with every other BasePreference subclass, so
     * they must stay distinct from other keys there.
     */
    interface PrefConstants {
        String SPEED_GPS_STATUS = "speedGPSStatus";
        String USE_CRITERIA_FOR_SPEED = "useCriteriaForSpeed";
        String USE_GOOGLE_DIRECTIONS = "useGoogleDirections";
        String DRAW_POI_AREA = "draw_poi_area";
    }

    /**
     * Because booleans are cached, the first read fixes the value until putBoolean stores a new
     * one.
     */
    public static boolean isDrawPOIAreaEnabled(Context ctx) {
        return BasePreference.getBoolean(ctx, PrefConstants.DRAW_POI_AREA, false);
    }

    public static void setDrawPOIAreaEnabled(Context ctx, boolean value) {
        BasePreference.putBoolean(ctx, PrefConstants.DRAW_POI_AREA, value);
    }

    public static void setSpeedStatusBasedOnDelay(Context ctx, boolean value) {
        BasePreference.putBoolean(ctx, PrefConstants.SPEED_GPS_STATUS, value);
    }

    public static boolean isSpeedStatusBasedOnDelayEnabled(Context ctx) {
        return BasePreference.getBoolean(ctx, PrefConstants.SPEED_GPS_STATUS, false);
    }

    public static void setUseCriteriaForSpeed(Context ctx, boolean value) {
        BasePreference.putBoolean(ctx, PrefConstants.USE_CRITERIA_FOR_SPEED, value);
    }

    /**
     * The only switch that defaults to true; the other three default to false when never set.
     */
    public static boolean isUseCriteriaForSpeed(Context ctx) {
        return BasePreference.getBoolean(ctx, PrefConstants.USE_CRITERIA_FOR_SPEED, true);
    }

    public static void setUseGoogleDirections(Context ctx, boolean value) {
        BasePreference.putBoolean(ctx, PrefConstants.USE_GOOGLE_DIRECTIONS, value);
    }

    public static boolean isUseGoogleDirections(Context ctx) {
        return BasePreference.getBoolean(ctx, PrefConstants.USE_GOOGLE_DIRECTIONS, false);
    }
}
