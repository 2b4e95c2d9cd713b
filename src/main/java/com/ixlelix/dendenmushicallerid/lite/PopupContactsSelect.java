/*
 * Builds a list in which the first row means every call and the other rows are contacts with a
 * phone number, sorted by display name. contactIds holds those contacts' ids in the same order,
 * one place behind the list positions. A tap saves the parts string under the den den mushi's key,
 * then saves either the default id or a per-contact id, commits, reports the choice and closes.
 */
package com.ixlelix.dendenmushicallerid.lite;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tapjoy.Tapjoy;

import java.util.ArrayList;
import java.util.List;

/**
 * Assigns the den den mushi in "ddm_id" to all calls or to one contact. Its "#"-joined parts are
 * stored as ddm_&lt;id&gt;, where CallService reads them.
 */
public class PopupContactsSelect extends Activity {

	private SharedPreferences prefs;
	private Tracker trackerGA;
	/**
	 * Index i holds the contact shown at list position i + 1, because position 0 is the all-calls
	 * row.
	 */
	private List<Long> contactIds = new ArrayList<Long>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup_contacts_select);

		prefs = getSharedPreferences("ddmLitePrefsFile", MODE_PRIVATE);
		Bundle extras = getIntent().getExtras();
		// getInt returns 0 when ddm_id is absent.
		final int ddm_id = extras.getInt("ddm_id");
		final String ddm_parts = extras.getString("ddm_parts");

		// The first entry stands for all calls, the rest for contacts with a phone number
		List<String> names = new ArrayList<String>();
		names.add(getResources().getString(R.string.popup_contacts_select_all_calls));
		Cursor c = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
				new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME },
				ContactsContract.Contacts.HAS_PHONE_NUMBER + " = ?", new String[] { "1" },
				ContactsContract.Contacts.DISPLAY_NAME + " ASC");
		// query may return null, in which case only the all-calls row is shown.
		if (c != null) {
			while (c.moveToNext()) {
				contactIds.add(c.getLong(c.getColumnIndex(ContactsContract.Contacts._ID)));
				names.add(c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
			}
			c.close();
		}

		ListView lvContacts = (ListView) findViewById(R.id.lvContacts);
		lvContacts.setAdapter(new ArrayAdapter<String>(this, R.layout.listview_text, names));
		lvContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				SharedPreferences.Editor editor = prefs.edit();
				// Saved on every choice, overwriting any earlier copy stored for the same id.
				editor.putString("ddm_" + ddm_id, ddm_parts);
				if (position == 0) {
					// Choosing all calls replaces the previous default; per-contact choices are
					// stored under their own keys and stay as they are.
					editor.putInt("default_ddm", ddm_id);
				} else {
					// For example, position 3 maps to contactIds.get(2), the third contact listed,
					// and stores contact_ddmid_ followed by that contact's id.
					editor.putInt("contact_ddmid_" + contactIds.get(position - 1), ddm_id);
				}
				editor.commit();
				trackerGA.send(new HitBuilders.EventBuilder("Den Den Mushi Select", position == 0 ? "All Calls" : "Contact").build());
				Toast.makeText(PopupContactsSelect.this, getResources().getString(R.string.toast_message_ddm_assigned), Toast.LENGTH_SHORT).show();
				finish();
			}
		});

		trackerGA = ((AnalyticsApp) getApplication()).getTracker(AnalyticsApp.TrackerName.APP_TRACKER);
		trackerGA.setScreenName("Popup Activity: Contacts Select");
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
