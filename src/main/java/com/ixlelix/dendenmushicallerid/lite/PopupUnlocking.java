/*
 * Confirms and performs the purchase of one ddm with coins. onCreate reads the ddm id, price and
 * name from the extras and the coin balance from "ddmLitePrefsFile", then shows the balance before
 * and after the price. OK starts ConnectToServer, which sends user_hash and ddm_id as query
 * parameters in an HTTP GET, parses the reply as JSON and passes it to readJsonResponse on the UI
 * thread. readJsonResponse updates the preferences and the local database and returns a result, or
 * opens PopupUnlockingError when the server reports too few coins. The failed flag and startTime
 * are shared across the task's steps.
 */
package com.ixlelix.dendenmushicallerid.lite;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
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

public class PopupUnlocking extends BaseActivity implements View.OnClickListener{

	private TextView tvUnlockingTxt;
	private Button bOk;
	private Button bCancel;
	/**
	 * Balance read once in onCreate; it fills the message and is returned unchanged on
	 * "already_unlocked".
	 */
	private int total_coins;
	private NumberFormat numberFormat;
	private SharedPreferences prefs;
	private Dialog loading;
	
    private int ddm_id;
    private int ddm_price;
    private String ddm_name;
	/**
	 * Reset in onPreExecute, set by any caught exception in doInBackground, and read in
	 * onPostExecute.
	 */
	private boolean failed = false;
	private long startTime = 0;
	
	private Tracker trackerGA;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup_unlocking);
		
		//Set loading dialog box
		loading = new Dialog(this, R.style.Theme_Transparent);
		loading.setContentView(R.layout.loading);
		loading.setCancelable(false);
		
		//Initial controller
		tvUnlockingTxt = (TextView) findViewById(R.id.tvUnlockingTxt);
		
		//Get global preferences
		prefs = this.getSharedPreferences("ddmLitePrefsFile", MODE_PRIVATE);
		
		// Fixed US grouping, so 12345 is shown as "12,345" whatever the device locale.
		numberFormat = NumberFormat.getInstance(Locale.US);
		
		//Initial Button
		bOk = (Button) findViewById(R.id.bOK);
		bOk.setOnClickListener(this);
				
		bCancel = (Button) findViewById(R.id.bCancel);
		bCancel.setOnClickListener(this);
		
		//Get current statistics
		total_coins = prefs.getInt("total_coins", 0);
		
		//Get ddm information
		Bundle extras = getIntent().getExtras();
		// Bundle.getInt gives 0 when a key is missing.
		ddm_id = extras.getInt("ddm_id");
		ddm_price = extras.getInt("ddm_price");
		ddm_name = extras.getString("ddm_name");
		
		String msg = getResources().getString(R.string.popup_unlock_unlocking_message);
		// Fills the "xxx" and "yyy" placeholders; with total_coins 500 and price 120 they become
		// "500" and "380", and a price of 520 would give "-20".
		msg = msg.replace("xxx", numberFormat.format(total_coins));
		msg = msg.replace("yyy", numberFormat.format(total_coins-ddm_price));
		tvUnlockingTxt.setText(msg);
		
		// Get tracker.
		trackerGA = ((AnalyticsApp)getApplication()).getTracker(
		    AnalyticsApp.TrackerName.APP_TRACKER);
		
		// Set screen name.
		trackerGA.setScreenName("Popup Activity: Unlocking");
		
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
    protected void onDestroy() {
        // A request still running would leave the dialog's window behind.
        if (loading.isShowing()){
            loading.dismiss();
        }
        super.onDestroy();
    }
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.bOK:
			// Each press starts a new task; the loading dialog shown in onPreExecute covers the
			// screen while it runs.
			new ConnectToServer().execute();
			break;
			
		case R.id.bCancel:
			finish();
			break;
		}
	}
	
	private class ConnectToServer extends AsyncTask<String, Void, JSONObject>{

		@Override
		protected void onPreExecute() {
			// Nanosecond start mark; onPostExecute divides the difference by 1,000,000, so
			// 250,000,000 ns is sent as 250 ms.
			startTime = System.nanoTime();
			
			failed = false;
			
			if (loading != null){
				if (loading.isShowing() == false){
					loading.show();
				}
			}
		}

		@Override
		protected JSONObject doInBackground(String... arg0) {
			
			// When offline no request is made and null is returned with failed still false;
			// onPostExecute treats a null reply as a failure anyway.
			if (isNetworkOnline() == true){
			
				//Generate json url with values
				String jsonURL = createURLWithValues("https://www.ddm-service.example/wp-content/plugins/ddm_web_services/json/unlocking_ddm.php");
				
				HttpGet request = new HttpGet(jsonURL);
				
		        String responseStr;
		        // The client is closed in the finally block on every path through the try.
		        AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
		        
		        try {
		        	
		            //Send to server
		            HttpResponse response = client.execute(request);
		
		            //Check response
		            HttpEntity entity = response.getEntity();
		            // A response with no entity falls through to the final return of null.
		            if (entity != null) {
		                responseStr = EntityUtils.toString(entity);
		                JSONObject responseJSON = new JSONObject(responseStr);
		                
		                return responseJSON;
		            }
		            
		        } catch (IOException e) {
		        	failed = true;
		        	
			    	trackerGA.send(new HitBuilders.ExceptionBuilder()
						.setDescription("IOException:" + Log.getStackTraceString(e))
						.setFatal(false)
						.build()
					);
		            
		        } catch (ParseException e) {
		        	failed = true;
			    	
			    	trackerGA.send(new HitBuilders.ExceptionBuilder()
						.setDescription("ParseException:" + Log.getStackTraceString(e))
						.setFatal(false)
						.build()
					);
					
		        } catch (JSONException e) {
		        	failed = true;
			    	
			    	trackerGA.send(new HitBuilders.ExceptionBuilder()
						.setDescription("JSONException:" + Log.getStackTraceString(e))
						.setFatal(false)
						.build()
					);
			    	
		        } finally {
		        	
		            client.close();
		        }
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			// readJsonResponse runs before the toast and may already have finished the activity.
			if(json != null){
				readJsonResponse(json);
			}
			
			// The toast depends only on failed and on whether json is null, not on the status
			// inside json.
			if (failed == true || json == null){
				//Failed connect to server
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.activity_get_beries_message_failed_connection), Toast.LENGTH_LONG).show();				
			} else {
				//Unlock request answered
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.activity_unlock_message_unlocked_success), Toast.LENGTH_LONG).show();
			}
			
			if (loading != null){
				if (loading.isShowing()){
					loading.dismiss();
				}
			}
			
			// Sent as a timing hit whether or not the request succeeded.
			long elapseTime = (System.nanoTime() - startTime) / 1000000; 
			
			trackerGA.send(new HitBuilders.TimingBuilder(
				    "Server Communication - Unlocking",
				    "load time",
				    elapseTime).build());
		}

	}
		
	
	/**
	 * Builds "URL?user_hash=...&ddm_id=..." with UTF-8 URL encoding, in insertion order; ddm_id 7
	 * gives "&ddm_id=7", and a missing user_hash preference gives "user_hash=".
	 */
	private String createURLWithValues(String URL){
		List<NameValuePair> nameValuePairs = new LinkedList<NameValuePair>();

		//Add user_hash
		String user_hash = prefs.getString("user_hash", "");
		nameValuePairs.add(new BasicNameValuePair("user_hash",user_hash));
		
		//Add ddm id
		nameValuePairs.add(new BasicNameValuePair("ddm_id", String.valueOf(ddm_id)));
				
		String paramString = URLEncodedUtils.format(nameValuePairs, "utf-8");
		URL += "?";
		URL += paramString;
		
		return URL;
	}

	/**
	 * Branches on "status". The local total_coins hides the field, so on success the server's
	 * balance is returned, while "already_unlocked" returns the field read in onCreate.
	 */
	private void readJsonResponse(JSONObject jObject){
		
		int total_coins;
		
		//Open global preferences
		SharedPreferences.Editor editor = prefs.edit();
		
		try {
			// getString throws JSONException if "status" is missing; the catch below then reports
			// it and shows the failure toast.
			if(jObject.getString("status").equals("success")){
				
				//Get total coins
				total_coins = jObject.getInt("total_coins");
				//Save total coins
				editor.putInt("total_coins", total_coins);
				
				//Insert unlocked ddm to database
				DatabaseAdapter dAdapter = new DatabaseAdapter(this);
				dAdapter.openToWrite();
				// The returned ddm must have all six part objects filled, since each part_id is
				// read to record the unlock.
				ddm unlocked_ddm = dAdapter.getDDMWithParts(String.valueOf(ddm_id));
				dAdapter.unlockDDM(String.valueOf(ddm_id),
						unlocked_ddm.body.part_id,
						unlocked_ddm.shell.part_id,
						unlocked_ddm.eye.part_id,
						unlocked_ddm.mouth.part_id,
						unlocked_ddm.accessory.part_id,
						unlocked_ddm.background.part_id);
				dAdapter.close();
				
				//Save updated unlocked_ddms
				editor.putString("unlocked_ddms", jObject.getString("unlocked_ddms"));
				
				//Return result
				Intent extra = getIntent();
				extra.putExtra("total_coins", total_coins);
				// Committed before setResult and finish so the new balance is saved when the
				// caller resumes.
				editor.commit();
				setResult(RESULT_OK, extra);
				
		    	trackerGA.send(new HitBuilders.EventBuilder(
					    "Unlock",
					    ddm_name)
					    .build());
				
				//Close activity
				finish();
			} else{
				
		    	trackerGA.send(new HitBuilders.EventBuilder(
					    "Unlock-Error",
					    jObject.getString("error"))
					    .build());
			
				// Recorded locally even though the server made no new purchase; unlocked_ddms is
				// blanked and the balance is left unchanged.
				if (jObject.getString("error").equals("already_unlocked")){
					//Insert unlocked ddm to database
					DatabaseAdapter dAdapter = new DatabaseAdapter(this);
					dAdapter.openToWrite();
					ddm unlocked_ddm = dAdapter.getDDMWithParts(String.valueOf(ddm_id));
					dAdapter.unlockDDM(String.valueOf(ddm_id),
							unlocked_ddm.body.part_id,
							unlocked_ddm.shell.part_id,
							unlocked_ddm.eye.part_id,
							unlocked_ddm.mouth.part_id,
							unlocked_ddm.accessory.part_id,
							unlocked_ddm.background.part_id);
					dAdapter.close();
					
					//Set updated unlocked_ddms is blank
					editor.putString("unlocked_ddms", "");
					
					//Return result
					Intent extra = getIntent();
					extra.putExtra("total_coins", this.total_coins);
					editor.commit();
					setResult(RESULT_OK, extra);
					
					//Close activity
					finish();
				} else if (jObject.getString("error").equals("not_enouph_beri")){
					//Open activity for not enough beries
					Intent intent = new Intent(getApplicationContext(), PopupUnlockingError.class);
					startActivity(intent);
					editor.commit();
					finish();
				} else{
					//Failed connect to server
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.activity_get_beries_message_failed_connection), Toast.LENGTH_SHORT).show();
				}
			}
		} catch (JSONException e) {
	    	// JSON errors while handling the reply are reported and shown as a connection failure,
	    	// and the activity stays open.
	    	trackerGA.send(new HitBuilders.ExceptionBuilder()
				.setDescription("JSONException:" + Log.getStackTraceString(e))
				.setFatal(false)
				.build()
			);
			
			//Failed connect to server
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.activity_get_beries_message_failed_connection), Toast.LENGTH_SHORT).show();
		}
		
		// Runs on every path, including error branches that put nothing in the editor.
		editor.commit();
	}
}
