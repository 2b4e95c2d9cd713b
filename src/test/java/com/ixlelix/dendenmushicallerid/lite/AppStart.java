/*
 * Starts the stub web service, publishes its URL in the stubs.server system property, then takes
 * the launcher activity named in the manifest through its full lifecycle. After idling the main
 * looper so that queued work finishes, it prints every visible text view and image button in the
 * view tree. It also prints the first screen the activity started, if any. The service is stopped
 * in finally.
 */
package com.ixlelix.dendenmushicallerid.lite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import webservice.StubWebService;

/**
 * The start (see README): runs the launcher activity that the manifest names, against the web
 * service stand-in, and prints what its screen shows.
 */
@RunWith(AppTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		StubWebService service = StubWebService.start(0);
		System.setProperty("stubs.server", service.url());
		try {
			Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			// The launcher class is resolved by name, so the test follows whatever activity the
			// manifest declares.
			Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
			// With the runner's inline AsyncTask executor, idling the main looper delivers the
			// login result to the screen.
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("== " + launcher.getSimpleName() + " ==");
			print(activity.getWindow().getDecorView());
			// peek leaves the intent in the queue, and only the first started screen is printed.
			Intent next = shadowOf(activity).peekNextStartedActivity();
			if (next != null) {
				System.out.println("== then opens " + next.getComponent().getShortClassName() + " ==");
			}
		} finally {
			service.stop();
		}
	}

	private static void print(View view) {
		// An invisible or gone view is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons extend TextView, so they print as text; image buttons print their content
		// description instead.
		if (view instanceof TextView) {
			System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		} else if (view instanceof ImageButton) {
			System.out.println("ImageButton: " + view.getContentDescription());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
