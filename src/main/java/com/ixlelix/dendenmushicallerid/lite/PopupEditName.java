/*
 * Edits the user name stored as "user_name" in shared preferences. The "mode" extra controls the
 * flow: "edit" sets the edit title and subtitle and only closes the popup on OK. Any other mode
 * keeps the layout's default text and opens ActivityRanking after saving.
 */
package com.ixlelix.dendenmushicallerid.lite;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tapjoy.Tapjoy;

public class PopupEditName extends Activity {

	private String mode;

	private Button bOK;
	private TextView tvEditNameTitle;
	private TextView tvEditNameSubitle;
	private EditText etEditName;
	private SharedPreferences prefs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup_edit_name);
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// The mode extra must be present, because it is compared with equals both in the click
		// handler and below.
		mode = extras.getString("mode");
		
		// SHARED PREFERENCES 
		prefs = getSharedPreferences("ddmLitePrefsFile",MODE_PRIVATE);
		
		tvEditNameTitle = (TextView) findViewById(R.id.tvEditNameTitle); 
		
		tvEditNameSubitle = (TextView) findViewById(R.id.tvEditNameSubitle);
		
		bOK = (Button) findViewById(R.id.bOK);
		bOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// etEditName is assigned later in onCreate, but a click can only happen after
				// onCreate returns, so it is set by then.
				String name = etEditName.getText().toString();
				// Only names of 5 to 10 characters are saved; any other length leaves the popup
				// open with no message.
				if ((name.length() > 4) && (name.length() < 11)) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("user_name", name);
					editor.commit();

					if (mode.equals("edit")) {
						PopupEditName.this.finish();
					} else {
						Intent rankingActivity = new Intent(getApplicationContext(), ActivityRanking.class);
						startActivity(rankingActivity);
						// Finishing after starting the ranking screen keeps this popup out of the
						// back stack.
						PopupEditName.this.finish();
					}
				}
			}
		});
		
		if (mode.equals("edit")) {
			tvEditNameTitle.setText(getResources().getString(R.string.popup_ranking_edit_name_title));
			tvEditNameSubitle.setText(getResources().getString(R.string.popup_ranking_edit_name_subtitle));
		}
		
		etEditName = (EditText) findViewById(R.id.etEditName);
		// Pre-fills the field with the saved name, or an empty string if there is none.
		etEditName.setText(prefs.getString("user_name", ""));
		
		Tracker trackerGA = ((AnalyticsApp) this.getApplication()).getTracker(AnalyticsApp.TrackerName.APP_TRACKER);
		trackerGA.setScreenName("Popup Activity: Edit Name");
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
