/*
 * Shown when the server says the balance is too low, and offers to earn more coins or to close.
 * The earn button opens ActivityGetBeries, sets RESULT_OK and finishes; cancel just finishes. Like
 * the other popups, it sends a screen view on create and reports start and stop to analytics and
 * Tapjoy.
 */
package com.ixlelix.dendenmushicallerid.lite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tapjoy.Tapjoy;

public class PopupUnlockingError extends Activity implements View.OnClickListener{

	private Button bCancel;
	private ImageButton bEarnBeri;
	private Tracker trackerGA;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup_unlocking_error);
		
		bEarnBeri = (ImageButton) findViewById(R.id.ibEarnBeri);
		bEarnBeri.setOnClickListener(this);
		
		//Initial Button Cancel
		bCancel = (Button) findViewById(R.id.bCancel);
		bCancel.setOnClickListener(this);
		
		// Get tracker.
		trackerGA = ((AnalyticsApp)getApplication()).getTracker(
		    AnalyticsApp.TrackerName.APP_TRACKER);
		
		// Set screen name.
		trackerGA.setScreenName("Popup Activity: Unlocking Error");
		
		// Send a screen view.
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
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.ibEarnBeri:
			//Open activity for earn beries
			Intent intent = new Intent(getApplicationContext(), ActivityGetBeries.class);
			startActivity(intent);
			// The intent that starts ActivityGetBeries is also passed as this activity's result
			// data.
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.bCancel:
			finish();
			break;
		}
	}
}
