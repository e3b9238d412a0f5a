// Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent): the served SDK has
// another API, so this keeps the static calls the app makes and writes each one to the log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private static boolean sLogEnabled = true;

    private FlurryAgent() {
    }

    /** The stand-in sends nothing, locations included. */
    public static void setReportLocation(boolean reportLocation) {
    }

    public static void setLogEnabled(boolean logEnabled) {
        sLogEnabled = logEnabled;
    }

    public static void onStartSession(Context context, String apiKey) {
        log("session start: " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        log("session end: " + context.getClass().getSimpleName());
    }

    public static void logEvent(String eventId) {
        log("event: " + eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        log("event: " + eventId + " " + parameters);
    }

    public static void onError(String errorId, String message, Throwable exception) {
        log("error: " + errorId + " " + message + " " + exception);
    }

    private static void log(String message) {
        if (sLogEnabled) {
            Log.d(TAG, message);
        }
    }
}
