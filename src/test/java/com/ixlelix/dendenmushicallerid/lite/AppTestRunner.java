/*
 * Configures Robolectric for the app's tests. The class loader configuration leaves ITelephony to
 * the app, and a custom lifecycle resets shared state before every test. Two shadows replace
 * bitmap decoding and the telephony lookup. The telephony shadow's call list is static, so
 * beforeTest clears it to keep one test's record out of the next.
 */
package com.ixlelix.dendenmushicallerid.lite;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.TestLifecycle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * Runs the app under Robolectric with the app's own ITelephony (android-all holds one without the
 * methods CallService calls) and the device's part: a telephony service behind it, media info for
 * MediaPlayer and 32-bit decoded bitmaps (Robolectric's legacy graphics can't draw RGB_565 ones).
 * AsyncTask work runs in order, so that a test idles the main looper for each task's result.
 */
public class AppTestRunner extends RobolectricTestRunner {

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// doNotAcquireClass keeps Robolectric from instrumenting this class name, so the app's
		// three-method interface is the one loaded.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquireClass("com.android.internal.telephony.ITelephony").build();
	}

	@Override
	protected Class<? extends TestLifecycle> getTestLifecycleClass() {
		return Lifecycle.class;
	}

	public static class Lifecycle extends DefaultTestLifecycle {
		@Override
		public void beforeTest(Method method) {
			// Every data source reports a duration of 1000 ms and no preparation delay.
			ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
			// Runnable::run runs background work on the calling thread at once, so results are
			// posted in the order the tasks start.
			ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
			ShadowDeviceTelephonyManager.calls.clear();
			super.beforeTest(method);
		}
	}

	/** Set in robolectric.properties: decodes as a device draws, in 32 bits. */
	@Implements(BitmapFactory.class)
	public static class ShadowArgbBitmapFactory extends ShadowBitmapFactory {
		@Implementation
		protected static Bitmap decodeResource(Resources res, int id, BitmapFactory.Options options) {
			// Forces ARGB_8888 into the caller's options, which must not be null, before the
			// default decoding runs.
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			return ShadowBitmapFactory.decodeResource(res, id, options);
		}
	}

	/** Set in robolectric.properties: the device's telephony service, which records its calls. */
	@Implements(TelephonyManager.class)
	public static class ShadowDeviceTelephonyManager extends ShadowTelephonyManager {
		/**
		 * Static, so it outlives each telephony object that getITelephony creates; tests read it
		 * to see which calls CallService made.
		 */
		static final List<String> calls = new ArrayList<String>();

		@Implementation
		protected static ITelephony getITelephony() {
			return new ITelephony() {
				public boolean endCall() {
					// Returns the result of the list's add, which is always true, so ending a call
					// always reports success.
					return calls.add("endCall");
				}

				public void answerRingingCall() {
					calls.add("answerRingingCall");
				}

				public void silenceRinger() {
					calls.add("silenceRinger");
				}
			};
		}
	}
}
