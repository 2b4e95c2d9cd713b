/*
 * Shows a daily-gift summary by filling three placeholders in a string resource with counts taken
 * from the launching intent's extras, then reports the screen view to analytics.
 */
package com.ixlelix.dendenmushicallerid.lite;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tapjoy.Tapjoy;

import java.text.NumberFormat;
import java.util.Locale;

public class PopupDailyGift extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup_daily_gift);
		
		// A US format groups digits with commas whatever the device locale, so 12345 shows as
		// "12,345".
		NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
		
		String text;
		
		// The intent must carry extras; a missing key reads as 0.
		Bundle extras = getIntent().getExtras();
		int coins_earned = extras.getInt("coins_earned");
		int daily_gift_amount = extras.getInt("daily_gift_amount");
		int stay_active_days = extras.getInt("stay_active_days");
		
		text = getResources().getString(R.string.popup_daily_gift_summary);
		// Each replace swaps every occurrence of its placeholder.
		text = text.replace("xxsummary", numberFormat.format(coins_earned));
		text = text.replace("xxgift", numberFormat.format(daily_gift_amount));
		text = text.replace("xxactive", numberFormat.format(stay_active_days));
        
		TextView tvPopupDailyGiftText = (TextView) findViewById(R.id.tvPopupDailyGiftText);
		tvPopupDailyGiftText.setText(text);
		
		Tracker trackerGA = ((AnalyticsApp) this.getApplication()).getTracker(AnalyticsApp.TrackerName.APP_TRACKER);
		trackerGA.setScreenName("Popup Activity: Daily Gift");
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
