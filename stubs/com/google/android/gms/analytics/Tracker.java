package com.google.android.gms.analytics;

import java.util.Map;

/**
 * Stand-in for a Google Analytics tracker (an analytics service, not rebuilt): sends no hit.
 */
public class Tracker {

	/**
	 * The name is not kept for later hits, as Google Analytics does.
	 */
	public void setScreenName(String screenName) {
	}

	public void send(Map<String, String> hit) {
	}
}
