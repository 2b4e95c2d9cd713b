/*
 * Shows the app version, the stored user email and a language spinner; when the user presses back,
 * a changed choice is saved and applied. The spinner position is used as an index into
 * Constants.LANGUAGES_CODES, so that array's order must match R.array.languages_array. Applying a
 * language saves the index under "lang", sets the default Locale, updates the base resources'
 * configuration, logs an analytics event and returns RESULT_OK to the caller.
 */
package com.ixlelix.dendenmushicallerid.lite;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tapjoy.Tapjoy;

import java.util.Locale;

public class PopupAboutApp extends Activity implements AdapterView.OnItemSelectedListener{

	/**
	 * Stored spinner index, or -1 when the user has never chosen a language.
	 */
	private int selectedLang;
	/**
	 * Tracks the spinner position through onItemSelected.
	 */
	private int newSelectedLang;
	private String lang;
	private SharedPreferences prefs;
	private Configuration config;
	private Tracker trackerGA;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup_about_app);
		
		config = getBaseContext().getResources().getConfiguration();
		
		TextView tvAppVersion = (TextView) findViewById(R.id.tvAppVersion);
		
		try {
			String app_version = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
			tvAppVersion.setText(app_version);
		} catch (PackageManager.NameNotFoundException e) {
			// Hides the version field instead of showing empty text if the package lookup fails.
			tvAppVersion.setVisibility(View.GONE);
		}		
		
		// SHARED PREFERENCES 
		prefs = getSharedPreferences("ddmLitePrefsFile",MODE_PRIVATE);
		
		TextView tvUserEmail = (TextView) findViewById(R.id.tvUserEmail);
		tvUserEmail.setText(prefs.getString("user_email", ""));
		
		trackerGA = ((AnalyticsApp) this.getApplication()).getTracker(AnalyticsApp.TrackerName.APP_TRACKER);
		trackerGA.setScreenName("Popup Activity: About App");
		trackerGA.send(new HitBuilders.ScreenViewBuilder().build());
		
		selectedLang = prefs.getInt("lang", -1);
		Spinner sSelectLanguage = (Spinner) findViewById(R.id.sSelectLanguage);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.languages_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sSelectLanguage.setAdapter(adapter);
		sSelectLanguage.setOnItemSelectedListener(this);
		
		// When no choice is stored, the spinner is set to the device language if a code matches,
		// otherwise it stays at position 0. Because no position equals -1, pressing back then
		// saves whatever is shown.
		if (selectedLang == -1) {
			// keep same language as the phone or TAB has
    		String device_language = getResources().getConfiguration().locale.getLanguage();
    		String[] codes = Constants.LANGUAGES_CODES;
    		for (int i = 0; i < codes.length; i++) {
    			if (codes[i].equals(device_language)) {
    				sSelectLanguage.setSelection(i);
    			}
    		}
		} else {
			sSelectLanguage.setSelection(selectedLang);
		}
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
	public void onBackPressed() {
		if(newSelectedLang != selectedLang) {
			SharedPreferences.Editor editor = prefs.edit();
    		editor.putInt("lang",newSelectedLang);
    		editor.commit();
    		
    		// The index must be within LANGUAGES_CODES.
    		lang = Constants.LANGUAGES_CODES[newSelectedLang];
    		Locale locale = new Locale(lang);
    		Locale.setDefault(locale);
    		config.locale = locale;
    		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    		trackerGA.send(new HitBuilders.EventBuilder("Change Language", lang).build());
    		Intent intent = getIntent();
            // The result is set before super.onBackPressed finishes the activity; if the language
            // is unchanged, no result is set.
            setResult(RESULT_OK,intent);
		}
		super.onBackPressed();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		newSelectedLang = pos;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {}
}
