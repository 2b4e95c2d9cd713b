/*
 * Reads the stored coin total once, formats it and shows it, then reports a screen view. The start
 * and stop hooks open and close the analytics and Tapjoy sessions for the span the screen is
 * visible.
 */
package com.ixlelix.dendenmushicallerid.lite;

import android.os.Bundle;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tapjoy.Tapjoy;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Shows the coin balance and how this app earns coins.
 */
public class ActivityGetBeries extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_beries);

		// The total is whatever the last successful login saved, or 0 before any login. It is read
		// only here in onCreate, so it does not change while the screen stays open.
		int total_coins = getSharedPreferences("ddmLitePrefsFile", MODE_PRIVATE).getInt("total_coins", 0);
		TextView tvTotalBeries = (TextView) findViewById(R.id.tvTotalBeries);
		// US grouping is used whatever the app language, so 12345 shows as "12,345" followed by
		// the coin word.
		tvTotalBeries.setText(NumberFormat.getInstance(Locale.US).format(total_coins) + " " + getResources().getString(R.string.beri_coin));

		Tracker trackerGA = ((AnalyticsApp) getApplication()).getTracker(AnalyticsApp.TrackerName.APP_TRACKER);
		trackerGA.setScreenName("Activity: Get Beries");
		trackerGA.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		Tapjoy.onActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		Tapjoy.onActivityStop(this);
	}
}
