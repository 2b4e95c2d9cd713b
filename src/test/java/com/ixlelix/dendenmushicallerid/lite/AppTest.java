/*
 * Base class for screen tests. Before each test it starts the web service, points the app at it
 * through stubs.server and fetches the prefs file the app uses; after each test it clears the
 * property and stops the service. The helpers start a screen through its full lifecycle, idle the
 * main looper and read back which screens an activity started.
 */
package com.ixlelix.dendenmushicallerid.lite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import webservice.StubWebService;

/**
 * Starts the web service stand-in for each test and points the app at it.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTest {

	protected StubWebService service;
	protected Context app;
	protected SharedPreferences prefs;

	@Before
	public void startWebService() throws Exception {
		service = StubWebService.start(0);
		System.setProperty("stubs.server", service.url());
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("ddmLitePrefsFile", Context.MODE_PRIVATE);
	}

	@After
	public void stopWebService() {
		System.clearProperty("stubs.server");
		service.stop();
	}

	protected static void idle() {
		// Runs everything queued on the main looper, including the AsyncTask results posted there.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts a screen with the intent its caller sends and lets its tasks finish. */
	protected <T extends Activity> T start(Class<T> screen, Intent intent) {
		// setup() takes the activity through create, start, post-create and resume and makes it
		// visible.
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		idle();
		return activity;
	}

	protected <T extends Activity> T start(Class<T> screen) {
		return start(screen, new Intent(app, screen));
	}

	/** Logs in through MainActivity, as each start of the app does. */
	protected MainActivity login() {
		// A stored email makes MainActivity skip the account popup and log in at once.
		prefs.edit().putString("user_email", "pirate@example.com").commit();
		return start(MainActivity.class);
	}

	/** The next screen the activity started, or null. */
	protected static Intent next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Whether the activity started the named screen, among all it started so far. */
	protected static boolean opened(Activity activity, String screen) {
		// Consumes the started intents while it searches, so later calls see only the intents
		// after the match.
		for (Intent intent = next(activity); intent != null; intent = next(activity)) {
			if (intent.getComponent() != null && intent.getComponent().getShortClassName().equals("." + screen)) {
				return true;
			}
		}
		return false;
	}

	protected static String nextScreen(Activity activity) {
		Intent intent = next(activity);
		// substring(1) drops the leading dot of the short class name, giving for example
		// "PopupNews".
		return intent == null ? null : intent.getComponent().getShortClassName().substring(1);
	}
}
