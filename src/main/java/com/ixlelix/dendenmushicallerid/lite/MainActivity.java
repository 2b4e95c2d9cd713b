/*
 * Runs the app's start sequence in onCreate. It applies the saved locale, inflates the layout,
 * wires the buttons and the caller-ID switch, and starts NotificationService. It then syncs the
 * database on first run and either asks for an account or logs in. The login is the
 * ConnectToServer task: it sends the stored email, the device ANDROID_ID and the last message id
 * as a GET query. readJsonResponse saves the coins, the news count and the unlocked ids to prefs,
 * then calls syncDatabase and showBalance. The prefs file is the state shared with the other
 * screens, and showBalance redraws from it on every resume.
 */
package com.ixlelix.dendenmushicallerid.lite;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tapjoy.Tapjoy;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The start: applies the saved language, asks for the account, logs in with the daily gift, keeps
 * the database's unlocks in step with the server and opens every other screen.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Distinct request codes let onActivityResult tell the account popup's result apart from the
	 * about popup's.
	 */
	private static int POPUP_SELECT_ACCOUNT_CODE = 1;
	private static int POPUP_ABOUT_APP_CODE = 5;
	private SharedPreferences prefs;
	/**
	 * Full-screen loading dialog shared by every ConnectToServer run. This sharing is why
	 * onPreExecute checks that it is not already showing.
	 */
	private Dialog loading;
	private TextView tvTotalBeries;
	private ImageButton ibNews;
	private NumberFormat numberFormat;
	private Tracker trackerGA;
	/**
	 * Set on the background thread when the request, parsing or JSON step throws, and read in
	 * onPostExecute to decide on the failure toast. It is reset at the start of each login.
	 */
	private boolean failed = false;
	// Set when the news is opened while a login is on its way: that login's count is already read
	private boolean newsOpened = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getSharedPreferences("ddmLitePrefsFile", MODE_PRIVATE);

		// The saved language is applied before the layout is inflated, as PopupAboutApp applies it
		int lang = prefs.getInt("lang", -1);
		if (lang != -1) {
			// lang indexes Constants.LANGUAGES_CODES, and -1 means no choice was made, which keeps
			// the device locale. For example, 1 gives "es".
			Locale locale = new Locale(Constants.LANGUAGES_CODES[lang]);
			Locale.setDefault(locale);
			Configuration config = getBaseContext().getResources().getConfiguration();
			config.locale = locale;
			// Updating the base context's configuration makes the layout and getString resolve in
			// the chosen language for this activity.
			getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		}
		setContentView(R.layout.activity_main);

		loading = new Dialog(this, R.style.Theme_Transparent);
		loading.setContentView(R.layout.loading);
		// Not cancelable, so the back key cannot hide the dialog while a login runs. Only
		// onPostExecute or onDestroy dismiss it.
		loading.setCancelable(false);

		numberFormat = NumberFormat.getInstance(Locale.US);
		tvTotalBeries = (TextView) findViewById(R.id.tvTotalBeries);
		ibNews = (ImageButton) findViewById(R.id.ibNews);
		ibNews.setOnClickListener(this);
		findViewById(R.id.ibGetBeries).setOnClickListener(this);
		findViewById(R.id.bMyDDMs).setOnClickListener(this);
		findViewById(R.id.bCreateDDM).setOnClickListener(this);
		findViewById(R.id.bUnlockDDMs).setOnClickListener(this);
		findViewById(R.id.bRanking).setOnClickListener(this);
		findViewById(R.id.bAbout).setOnClickListener(this);

		// CallReceiver forwards calls to CallService only while this is checked
		CheckBox cbCallerId = (CheckBox) findViewById(R.id.cbCallerId);
		// setChecked runs before the listener is attached, so restoring the saved state neither
		// writes the pref nor sends an event.
		cbCallerId.setChecked(prefs.getBoolean("caller_id_activated", false));
		cbCallerId.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("caller_id_activated", isChecked);
				editor.commit();
				// trackerGA is assigned later in onCreate, but this listener only runs on a user
				// toggle after onCreate has returned, so the tracker is set by then.
				trackerGA.send(new HitBuilders.EventBuilder("Caller ID", isChecked ? "On" : "Off").build());
			}
		});

		trackerGA = ((AnalyticsApp) getApplication()).getTracker(AnalyticsApp.TrackerName.APP_TRACKER);
		trackerGA.setScreenName("Activity: Main");
		trackerGA.send(new HitBuilders.ScreenViewBuilder().build());

		// Called on every launch; starting a service that is already running only delivers another
		// start command to it.
		startService(new Intent(this, NotificationService.class));

		// First run, or CallService found broken parts
		if (!prefs.getBoolean("databaseHasUpdatedSuccessfull", false)) {
			syncDatabase();
		}

		// An empty email means no account was ever chosen, so the account popup comes first and
		// its result starts the login. Otherwise the login starts at once when the network is up
		// and is skipped when offline.
		if (prefs.getString("user_email", "").equals("")) {
			selectAccount(false);
		} else if (isNetworkOnline()) {
			new ConnectToServer().execute();
		}

		// Set by NotificationService on the notification's intent
		String notification = getIntent().getStringExtra("notification");
		// execute() runs onPreExecute at once, which clears newsOpened. openNews must therefore
		// come after it, so that the pending login's stale message count does not bring the badge
		// back.
		if ("news".equals(notification)) {
			openNews();
		} else if ("app_version".equals(notification)) {
			// The market: URI opens the store page for this package.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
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
	protected void onDestroy() {
		// A login still running would leave the dialog's window behind.
		if (loading.isShowing()) {
			loading.dismiss();
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redrawn on every resume, so changes to the coins or the news count made elsewhere show
		// when the user returns.
		showBalance();
	}

	private void showBalance() {
		// For example, 1500 coins shows as "1,500" followed by the coin word.
		tvTotalBeries.setText(numberFormat.format(prefs.getInt("total_coins", 0)) + " " + getResources().getString(R.string.beri_coin));
		// The badge depends only on the stored count, which readJsonResponse sets and openNews
		// sets to zero.
		if (prefs.getInt("total_new_msgs", 0) > 0) {
			ibNews.setImageResource(R.drawable.button_new_messages);
		} else {
			ibNews.setImageResource(R.drawable.button_messages);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bMyDDMs:
			startActivity(new Intent(getApplicationContext(), ActivityDDMChoose.class));
			break;
		case R.id.bCreateDDM:
			startActivity(new Intent(getApplicationContext(), ActivityDDMCreate.class));
			break;
		case R.id.bUnlockDDMs:
			startActivity(new Intent(getApplicationContext(), ActivityDDMUnlock.class));
			break;
		case R.id.bRanking:
			// The ranking needs a name first
			if (prefs.getString("user_name", "").equals("")) {
				Intent intent = new Intent(getApplicationContext(), PopupEditName.class);
				intent.putExtra("mode", "new");
				startActivity(intent);
			} else {
				startActivity(new Intent(getApplicationContext(), ActivityRanking.class));
			}
			break;
		case R.id.ibGetBeries:
			// Both the coin screen and the news need the network; when offline, a toast shows and
			// nothing opens.
			if (isNetworkOnline()) {
				startActivity(new Intent(getApplicationContext(), ActivityGetBeries.class));
			} else {
				Toast.makeText(this, getResources().getString(R.string.toast_message_network_connection), Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.ibNews:
			if (isNetworkOnline()) {
				openNews();
			} else {
				Toast.makeText(this, getResources().getString(R.string.toast_message_network_connection), Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.bAbout:
			// Started for a result: RESULT_OK means the language changed, which onActivityResult
			// handles.
			startActivityForResult(new Intent(getApplicationContext(), PopupAboutApp.class), POPUP_ABOUT_APP_CODE);
			break;
		}
	}

	private void openNews() {
		// Clears the badge and the stored count before the popup opens, and sets newsOpened so
		// that a login still running keeps the count at zero.
		ibNews.setImageResource(R.drawable.button_messages);
		newsOpened = true;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("total_new_msgs", 0);
		editor.commit();
		startActivity(new Intent(getApplicationContext(), PopupNews.class));
	}

	/**
	 * Offers the device's Google accounts, or manual entry when there are none.
	 */
	private void selectAccount(boolean exceedLimit) {
		Intent intent = new Intent(getApplicationContext(), PopupSelectAccount.class);
		Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
		if (accounts.length > 0) {
			String[] names = new String[accounts.length];
			for (int i = 0; i < accounts.length; i++) {
				names[i] = accounts[i].name;
			}
			intent.putExtra("accounts", names);
		} else {
			intent.putExtra("manualy_get_account", true);
		}
		// Passed on as exceed_limit. readJsonResponse calls this with true after the server
		// refuses a login with that error.
		intent.putExtra("exceed_limit", exceedLimit);
		startActivityForResult(intent, POPUP_SELECT_ACCOUNT_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a confirmed choice is saved. A cancelled popup leaves the email empty, so the next
		// launch asks again.
		if (requestCode == POPUP_SELECT_ACCOUNT_CODE && resultCode == RESULT_OK) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("user_email", data.getExtras().getString("account"));
			editor.commit();
			if (isNetworkOnline()) {
				new ConnectToServer().execute();
			}
		} else if (requestCode == POPUP_ABOUT_APP_CODE && resultCode == RESULT_OK) {
			// The language changed: draw this screen again in it
			recreate();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Unlocks the den den mushis the server lists as unlocked, then every part they use.
	 */
	private void syncDatabase() {
		// All writes go through one DatabaseAdapter, which is opened for writing here and closed
		// before the flag is set.
		DatabaseAdapter dAdapter = new DatabaseAdapter(this);
		dAdapter.openToWrite();
		String ddm_ids = "";
		// unlocked_ddms holds the comma list saved from the login; blanks are dropped and each id
		// is SQL-quoted. For example, "104, 105," becomes '104','105'.
		for (String id : prefs.getString("unlocked_ddms", "").split(",")) {
			if (id.trim().length() > 0) {
				ddm_ids += (ddm_ids.length() > 0 ? "," : "") + DatabaseUtils.sqlEscapeString(id.trim());
			}
		}
		dAdapter.unlockDDMs(ddm_ids);
		// Collects the six part ids of every den den mushi that getDDMs returns into one quoted
		// list. A part used by several rows appears more than once.
		ddm[] ddms = dAdapter.getDDMs(false, false);
		if (ddms != null) {
			String parts_ids = "";
			for (int i = 0; i < ddms.length; i++) {
				String[] parts = { ddms[i].body_id, ddms[i].shell_id, ddms[i].eye_id, ddms[i].mouth_id,
						ddms[i].accessory_id, ddms[i].background_id };
				for (int j = 0; j < parts.length; j++) {
					parts_ids += (parts_ids.length() > 0 ? "," : "") + DatabaseUtils.sqlEscapeString(String.valueOf(parts[j]));
				}
			}
			dAdapter.unlockDDMsParts(parts_ids);
		}
		dAdapter.close();
		SharedPreferences.Editor editor = prefs.edit();
		// Once the flag is set, later launches skip the call in onCreate, but every successful
		// login still calls syncDatabase directly.
		editor.putBoolean("databaseHasUpdatedSuccessfull", true);
		editor.commit();
	}

	/*
	 * AsyncTask for the login webservice
	 */
	private class ConnectToServer extends AsyncTask<String, Void, JSONObject> {

		@Override
		protected void onPreExecute() {
			failed = false;
			newsOpened = false;
			// A second login started while one runs reuses the dialog that is already showing. Any
			// exception from show() is swallowed.
			if (!loading.isShowing()) {
				try {
					loading.show();
				} catch (Exception e) {
				}
			}
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject json = null;
			// Builds the query string from prefs on the background thread.
			String jsonURL = createURLWithValues("http://www.ddm-services.example/wp-content/plugins/wgn_ddm_web_services/json/login.php");
			HttpGet request = new HttpGet(jsonURL);
			// A new client is made for each request and closed in finally, whatever the outcome.
			AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
			try {
				HttpResponse response = client.execute(request);
				HttpEntity entity = response.getEntity();
				// A response without a body leaves json null without setting failed, so neither an
				// update nor a toast follows.
				if (entity != null) {
					json = new JSONObject(EntityUtils.toString(entity));
				}
			} catch (IOException e) {
				failed = true;
				trackerGA.send(new HitBuilders.ExceptionBuilder().setDescription("IOException:" + Log.getStackTraceString(e)).setFatal(false).build());
			} catch (ParseException e) {
				failed = true;
				trackerGA.send(new HitBuilders.ExceptionBuilder().setDescription("ParseException:" + Log.getStackTraceString(e)).setFatal(false).build());
			} catch (JSONException e) {
				failed = true;
				trackerGA.send(new HitBuilders.ExceptionBuilder().setDescription("JSONException:" + Log.getStackTraceString(e)).setFatal(false).build());
			} finally {
				client.close();
			}
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			// Back on the main thread, the response is applied first, then the failure toast
			// shows, then the dialog closes.
			if (json != null) {
				readJsonResponse(json);
			}
			if (failed) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.activity_get_beries_message_failed_connection), Toast.LENGTH_SHORT).show();
			}
			if (loading.isShowing()) {
				try {
					loading.dismiss();
				} catch (Exception e) {
				}
			}
		}
	}

	private String createURLWithValues(String url) {
		List<NameValuePair> list = new LinkedList<NameValuePair>();
		list.add(new BasicNameValuePair("user_email", prefs.getString("user_email", "")));
		list.add(new BasicNameValuePair("device_id", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID)));
		list.add(new BasicNameValuePair("last_msg_id", prefs.getInt("last_msg_id", 0) + ""));
		return url + "?" + URLEncodedUtils.format(list, "utf-8");
	}

	private void readJsonResponse(JSONObject jObject) {
		SharedPreferences.Editor editor = prefs.edit();
		try {
			// A missing field throws JSONException, which skips the remaining fields. The values
			// put before it are still committed at the end.
			if (jObject.getString("status").equals("success")) {
				editor.putString("user_hash", jObject.getString("user_hash"));
				editor.putInt("total_coins", jObject.getInt("total_coins"));
				// Keeps a count the user already cleared by opening the news from being restored.
				if (!newsOpened) {
					editor.putInt("total_new_msgs", jObject.getInt("total_new_msgs"));
				}
				editor.putString("unlocked_ddms", jObject.getString("unlocked_ddms"));
				// Only the day's first login carries the gift
				if (jObject.has("daily_gift_amount")) {
					// A new day's gift also resets the daily share counter to 0.
					editor.putInt("daily_shares", 0);
					Intent gift = new Intent(getApplicationContext(), PopupDailyGift.class);
					gift.putExtra("coins_earned", jObject.getInt("coins_earned"));
					gift.putExtra("daily_gift_amount", jObject.getInt("daily_gift_amount"));
					gift.putExtra("stay_active_days", jObject.getInt("stay_active_days"));
					startActivity(gift);
				}
				editor.commit();
				// Runs after the commit, so it reads the new unlocked_ddms.
				syncDatabase();
				showBalance();
			} else {
				trackerGA.send(new HitBuilders.EventBuilder("Login-Error", jObject.getString("error")).build());
				// exceed_limit sends the user back to choose another account. Any other error only
				// shows the toast.
				if (jObject.getString("error").equals("exceed_limit")) {
					selectAccount(true);
				} else {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.activity_get_beries_message_failed_connection), Toast.LENGTH_SHORT).show();
				}
			}
		} catch (JSONException e) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.activity_get_beries_message_failed_connection), Toast.LENGTH_SHORT).show();
			trackerGA.send(new HitBuilders.ExceptionBuilder().setDescription("JSONException:" + Log.getStackTraceString(e)).setFatal(false).build());
		}
		editor.commit();
	}
}
