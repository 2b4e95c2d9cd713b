/*
 * Shows the names the calling screen passes in and returns the tapped position as a RESULT_OK
 * result on the same intent it was started with. The caller must map that position back to its own
 * array. Leaving without a tap sets no result, so the caller gets RESULT_CANCELED.
 */
package com.ixlelix.dendenmushicallerid.lite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tapjoy.Tapjoy;

/**
 * Lists the "ddm_names" extra; a tap returns its position as "index".
 */
public class PopupDDMList extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup_ddm_list);

		Bundle extras = getIntent().getExtras();
		// List positions equal indexes in this array, which is why the returned index can address
		// the caller's matching list.
		String[] names = extras.getStringArray("ddm_names");

		ListView lvDDMs = (ListView) findViewById(R.id.lvDDMs);
		lvDDMs.setAdapter(new ArrayAdapter<String>(this, R.layout.listview_text, names));
		lvDDMs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				// Reusing the starting intent sends its extras, including ddm_names, back together
				// with index.
				Intent intent = getIntent();
				intent.putExtra("index", position);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		// "activity" tells which screen opened the list
		Tracker trackerGA = ((AnalyticsApp) getApplication()).getTracker(AnalyticsApp.TrackerName.APP_TRACKER);
		trackerGA.setScreenName("Popup Activity: DDM List " + extras.getString("activity"));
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
