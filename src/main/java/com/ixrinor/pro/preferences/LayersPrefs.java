/*
 * Keeps two long values, each behind a getter and setter pair, in BasePreference's file; they are
 * read uncached on every call and come back as 0 if never written.
 */
package com.ixrinor.pro.preferences;

import android.content.Context;

/**
 * Layers dates preferences
 */
public class LayersPrefs extends BasePreference {

    interface PrefsConstants {
        /**
         * These keys share the single preference file with other BasePreference subclasses, so
         * they must not collide with keys there.
         */
        String LAST_SPEEDCAMS_DB_UPDATE_DATE = "lastSpeedcamsUpdateDate";
        String LAST_LAYERS_INFO_UPDATE_DATE = "lastLayerInfoUpdateDate";
    }

    public static long getLastSpeedcamsDbUpdatedDate(Context ctx) {
        return BasePreference.getLong(ctx, PrefsConstants.LAST_SPEEDCAMS_DB_UPDATE_DATE, 0);
    }

    public static void putLastSpeedcamsDbUpdatedDate(Context ctx, long date) {
        BasePreference.putLong(ctx, PrefsConstants.LAST_SPEEDCAMS_DB_UPDATE_DATE, date);
    }

    //last update date for layers info
    public static long getLastLayersInfoUpdateDate(Context ctx) {
        return BasePreference.getLong(ctx, PrefsConstants.LAST_LAYERS_INFO_UPDATE_DATE, 0);
    }

    public static void putLastLayersInfoUpdateDate(Context ctx, long date) {
        BasePreference.putLong(ctx, PrefsConstants.LAST_LAYERS_INFO_UPDATE_DATE, date);
    }
}
