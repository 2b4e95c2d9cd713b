/*
 * Lets the user pick an account email, either from a list passed in the launching intent or by
 * typing one in, and hands it back to the caller. The submitButton flag tracks which mode is
 * showing. When false, the list is visible and the button switches to manual entry; when true, the
 * text field is visible and the button validates and submits. The choice goes back as the account
 * extra on the launching intent with RESULT_OK, and then the activity finishes.
 */
package com.ixlelix.dendenmushicallerid.lite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tapjoy.Tapjoy;

import java.util.regex.Pattern;

public class PopupSelectAccount extends Activity {
	
	private ListView lvNames;
	private EditText etEmailField;
	private Button bOtherEmail;
	private TextView msg;
	/**
	 * True while the manual email field is showing; the button click handler and onBackPressed
	 * both branch on it.
	 */
	private boolean submitButton = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_select_account);
        
        Tracker trackerGA = ((AnalyticsApp) getApplication()).getTracker(AnalyticsApp.TrackerName.APP_TRACKER);
		trackerGA.setScreenName("Popup Activity: Select Account");
		trackerGA.send(new HitBuilders.ScreenViewBuilder().build());
        
        etEmailField = (EditText)findViewById(R.id.etEmailField);
        bOtherEmail = (Button)findViewById(R.id.bOtherEmail);
        msg = (TextView)findViewById(R.id.tvSelectAccountMsg);
        lvNames = (ListView)findViewById(R.id.lvAccounts);
        // The launching intent must carry extras, because getBoolean is called on them below
        // without a check.
        Bundle extras = getIntent().getExtras();
        
        bOtherEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(submitButton) {
					Pattern emailPattern = Patterns.EMAIL_ADDRESS;
					String email = etEmailField.getText().toString();
					
					if (emailPattern.matcher(email).matches()) {
						// The launching intent is reused as the result, so any extras the caller
						// sent are returned along with account.
						Intent intent = getIntent();
						intent.putExtra("account", email);
						trackerGA.send(new HitBuilders.EventBuilder("Select Account", "Typed New").build());
						setResult(RESULT_OK, intent);
						finish();
					} else {
						Toast.makeText(PopupSelectAccount.this, getResources().getString(R.string.main_activity_toast_message_incorrect_email), Toast.LENGTH_LONG).show();
					}
				} else {
					lvNames.setVisibility(View.GONE);
					msg.setText(getResources().getString(R.string.main_activity_popup_accounts_manualy_select_msg));
					etEmailField.setVisibility(View.VISIBLE);
					bOtherEmail.setText(getResources().getString(R.string.main_activity_popup_accounts_button_submit));
					submitButton = true;
				}
			}
		});

        if(extras.getBoolean("manualy_get_account")) { //the account has to be typed in manually
    		lvNames.setVisibility(View.GONE);
			msg.setText(getResources().getString(R.string.main_activity_popup_accounts_manualy_select_msg));
			etEmailField.setVisibility(View.VISIBLE);
			bOtherEmail.setText(getResources().getString(R.string.main_activity_popup_accounts_button_submit));
			submitButton = true;
        } else { 
	        // In list mode the accounts array must be present, since the adapter is built directly
	        // from it.
	        final String[] names = extras.getStringArray("accounts");  //show accounts list to choose from
	        
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.listview_text, names);
			lvNames.setAdapter(adapter);
			
			lvNames.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
				@Override
				public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
					Intent intent = getIntent();
					// The position indexes names directly because the adapter was built from this
					// same array.
					intent.putExtra("account", names[position]);
					trackerGA.send(new HitBuilders.EventBuilder("Select Account", "Select from List").build());
					setResult(RESULT_OK, intent);
					finish();
				}
			});
        }
        
        // Runs after either branch, so in both modes this message replaces the one set above.
        if(extras.getBoolean("exceed_limit", false)) { //refers to exceeding number of devices that can be attached to one account
        	trackerGA.send(new HitBuilders.EventBuilder("Select Account", "Exceed Devices Limit").build());
			msg.setText(getResources().getString(R.string.main_activity_popup_exceed_devices_msg));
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
    
    /**
     * super is never called, so Back never closes this popup. From manual entry it only returns to
     * list mode, where there is a list; otherwise it does nothing.
     */
    @Override
    public void onBackPressed() {
        // An adapter is set only in the list branch of onCreate, so this check tells a popup
        // opened in manual mode apart from one that switched from the list.
        if(submitButton && lvNames.getAdapter() != null) { //takes back to the accounts list instead of manual selection
        	submitButton = false;
			etEmailField.setVisibility(View.GONE);
			lvNames.setVisibility(View.VISIBLE);
			msg.setText(getResources().getString(R.string.main_activity_popup_accounts_msg));
			bOtherEmail.setText(getResources().getString(R.string.main_activity_popup_accounts_button_other_email));
        }
    }
}
