/*
 * Static helpers over one private SharedPreferences file named by PREFS, with in-memory caches for
 * string, boolean and float values. Reads of those types check the cache first, and on a miss load
 * from the file and store the result; writes update the cache before committing the editor, so
 * later reads skip the file. Long and int values bypass the caches and hit the file on every call.
 * The caches are static and shared by every subclass, so all of them see the same value for a key.
 */
package com.ixrinor.pro.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BasePreference {

    private static final String PREFS = "prefs";
    /**
     * Once a key is cached, values written to the file by anything other than these put methods
     * are not seen by the getters.
     */
    protected static Map<String, String> prefsString = new ConcurrentHashMap<String, String>();
    protected static Map<String, Boolean> prefsBool = new ConcurrentHashMap<String, Boolean>();
    protected static Map<String, Float> prefsFloat = new ConcurrentHashMap<String, Float>();

    /**
     * Whatever the first miss reads, the stored value or defaultValue, is cached, so later calls
     * return it whatever default they pass.
     */
    public static boolean getBoolean(Context ctx, String name, boolean defaultValue) {
        boolean value = false;
        if (prefsBool.containsKey(name)) {
            value = prefsBool.get(name);
        }
        else {
            SharedPreferences prefs = getPrefs(ctx);
            if (prefs != null) {
                value = prefs.getBoolean(name, defaultValue);
                prefsBool.put(name, value);
            }
        }

        return value;
    }

    public static String getString(Context ctx, String name, String defaultValue) {
        String value = "";
        if (prefsString.containsKey(name)) {
            value = prefsString.get(name);
        }
        else {
            SharedPreferences prefs = getPrefs(ctx);
            if (prefs != null) {
                value = prefs.getString(name, defaultValue);
                prefsString.put(name, value);
            }
        }

        return value;
    }

    public static Float getFloat(Context ctx, String name, float defaultValue) {
        Float value = 0f;
        if (prefsFloat.containsKey(name)) {
            value = prefsFloat.get(name);
        }
        else {
            SharedPreferences prefs = getPrefs(ctx);
            if (prefs != null) {
                value = prefs.getFloat(name, defaultValue);
                prefsFloat.put(name, value);
            }
        }

        return value;
    }

    public static void putFloat(Context ctx, String key, Float value) {
        prefsFloat.put(key, value);

        // commit() writes to disk synchronously before returning.
        SharedPreferences.Editor editor = getEditor(ctx);
        editor.putFloat(key, value);
        editor.commit();
    }

    /**
     * Null or empty input is stored as an empty string, so a key written here never reads back as
     * null.
     */
    public static void putString(Context ctx, String key, String str) {
        if (TextUtils.isEmpty(str)) {
            str = "";
        }

        Prefs.prefsString.put(key, str);

        SharedPreferences.Editor editor = getEditor(ctx);
        editor.putString(key, str);
        editor.commit();
    }

    public static void putBoolean(Context ctx, String key, boolean value) {
        prefsBool.put(key, value);

        SharedPreferences.Editor editor = getEditor(ctx);
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static void putLong(Context ctx, String name, long value) {
        SharedPreferences.Editor editor = getEditor(ctx);
        editor.putLong(name, value);
        editor.commit();
    }

    /**
     * Not cached: each call reads the file, giving defaultValue when the key is absent.
     */
    public static Long getLong(Context ctx, String name, long defaultValue) {
        long value = -1;
        SharedPreferences prefs = getPrefs(ctx);
        if (prefs != null) {
            value = prefs.getLong(name, defaultValue);
        }
        return value;
    }

    public static void putInt(Context ctx, String key, int value) {
        SharedPreferences.Editor editor = getEditor(ctx);
        if (editor != null) {
            editor.putInt(key, value);
            editor.commit();
        }
    }

    public static int getInt(Context ctx, String key, int defaultValue) {
        int value = -1;
        SharedPreferences prefs = getPrefs(ctx);
        if (prefs != null) {
            value = prefs.getInt(key, defaultValue);
        }
        return value;
    }

    public static SharedPreferences.Editor getEditor(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
    }

    public static SharedPreferences getPrefs(Context context) {
        return context != null ? context.getSharedPreferences(PREFS, Context.MODE_PRIVATE) : null;
    }
}
