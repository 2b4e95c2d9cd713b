package com.tapjoy;

import android.app.Activity;

/**
 * Stand-in for the Tapjoy offer SDK (an offer service, not rebuilt): the session calls do nothing.
 */
public final class Tapjoy {

	private Tapjoy() {
	}

	public static void onActivityStart(Activity activity) {
	}

	public static void onActivityStop(Activity activity) {
	}
}
