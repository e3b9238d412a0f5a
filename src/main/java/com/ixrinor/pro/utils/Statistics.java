/*
 * Sends analytics to Google Analytics and Flurry through static methods. init must run before any
 * event or activity call, because it creates the shared GoogleAnalytics instance and tracker that
 * the other methods use without null checks. Each event goes to both services: Google Analytics
 * receives category, action and label, while Flurry receives a joined name with an optional value
 * parameter. Activity start and stop also open and close Flurry sessions.
 */
package com.ixrinor.pro.utils;

import android.app.Activity;
import android.app.Application;

import com.ixrinor.pro.R;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

public class Statistics {
	
	/**
	 * Key passed to Flurry whenever a session starts in startActivity.
	 */
	private static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY"; 
	
	private static GoogleAnalytics mGoogleAnalytics;
	private static Tracker mTracker;
	
	public static void init(final Application application) {
		mGoogleAnalytics = GoogleAnalytics.getInstance(application.getApplicationContext());
		mGoogleAnalytics.enableAutoActivityReports(application);
		mTracker = mGoogleAnalytics.newTracker(R.xml.app_tracker);
		// Turns off Flurry location reporting and its log output.
		FlurryAgent.setReportLocation(false);
		FlurryAgent.setLogEnabled(false);
	}
	
	/**
	 * Fixed category and action strings for the tutorial funnel events.
	 */
	public interface FunnelTutorialEvents {
		String CATEGORY = "tutor";
		
		String SHOWED = "tutor_showed";		
		String FINISHED = "tutor_finished";
	}
	
	public static void bannerClicked(String bannerId) {
		sendEvent("banner_video_list", "clicked", bannerId, 0L);
	}
	
	public static void tutorialStarted() {
		sendEvent(FunnelTutorialEvents.CATEGORY, FunnelTutorialEvents.SHOWED, "tutorial started", 0L);
	}
	
	public static void tutorialFinished() {
		sendEvent(FunnelTutorialEvents.CATEGORY, FunnelTutorialEvents.FINISHED, "tutorial finished", 0L);
	}

	public static void sendEvent(String category, String action, String label, Long value) {

		// For tutorialStarted the Flurry name becomes "tutor_tutor_showed_tutorial started".
		String formattedLabel = category + "_" + action + "_" + label;
		// The value is not attached to the Google Analytics hit.
		mTracker.send(new HitBuilders.EventBuilder()
		.setCategory(category)
		.setAction(action)
		.setLabel(label)
		.build());
		
		// A null value logs the bare name; any non-null value, including the 0 the helpers pass,
		// adds a "Value" parameter.
		if (value == null) {
			FlurryAgent.logEvent(formattedLabel);
		} else {
			Map<String, String> eventParams = new HashMap<String, String>();
			eventParams.put("Value", String.valueOf(value));
			FlurryAgent.logEvent(formattedLabel, eventParams);
		}
	}	
	
	/**
	 * Reported to Flurry only.
	 */
	public static void trackBug(String errorId, String message, Throwable exception) {
		FlurryAgent.onError(errorId, message, exception);
	}
	
	public static void trackBug(Throwable exception) {
	}	

	/**
	 * Pair with stopActivity in the activity's start and stop callbacks so Flurry sessions open
	 * and close together.
	 */
	public static void startActivity(Activity activity) {
		mGoogleAnalytics.reportActivityStart(activity);
		FlurryAgent.onStartSession(activity, FLURRY_API_KEY);
	}
	
	public static void stopActivity(Activity activity) {
		mGoogleAnalytics.reportActivityStop(activity);
		FlurryAgent.onEndSession(activity);
	}	
}
