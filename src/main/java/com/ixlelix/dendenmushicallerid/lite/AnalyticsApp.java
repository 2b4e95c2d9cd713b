/*
 * Keeps one tracker per TrackerName in a map. Each tracker is made on its first request and the
 * same object is returned on every later request.
 */
package com.ixlelix.dendenmushicallerid.lite;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * The application class: hands every screen its analytics tracker, made once per name.
 */
public class AnalyticsApp extends Application {

	public enum TrackerName {
		APP_TRACKER
	}

	private HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();

	/**
	 * Synchronized so that two callers asking at the same moment cannot both create a tracker for
	 * the same name. With one enum value, the map never holds more than one entry.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (!trackers.containsKey(trackerId)) {
			trackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker("UA-XXXXXXXX-X"));
		}
		return trackers.get(trackerId);
	}
}
