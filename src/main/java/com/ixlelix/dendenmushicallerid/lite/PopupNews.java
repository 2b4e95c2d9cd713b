/*
 * Fetches news messages as JSON from a web service and lists them in a scroll view, with four tab
 * buttons that choose which category is requested. Each start and each tab click launches a
 * ConnectToServer task. Its onPreExecute shows the loading dialog, doInBackground runs the HTTP
 * GET off the UI thread, and onPostExecute passes the parsed object to readJsonResponse, which
 * rebuilds the list. The task and the activity share the failed flag, startTime, new_type and the
 * loading dialog. The newest seen message ID is kept in shared preferences so that older items are
 * drawn in gray on later visits, and tab-click counts are sent to analytics when Back is pressed.
 */
package com.ixlelix.dendenmushicallerid.lite;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tapjoy.Tapjoy;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows to the user the last information messages from the server
 * Information type includes: Event News, Other News, Gift News and All News
 * 
 * News the user has already seen are shown in gray
 */
public class PopupNews extends BaseActivity implements View.OnClickListener {
	
	
	/**
	 * Hidden state is not set here; onPostExecute makes it visible after every request, whether or
	 * not the request succeeded.
	 */
	private ScrollView svNews;
	private LinearLayout llNewsSpace;
	private Dialog loading = null;
	private SharedPreferences prefs;
	
	/**
	 * Reset in onPreExecute and set in doInBackground only when an exception is caught;
	 * onPostExecute reads it to decide whether to show the failure toast.
	 */
	private boolean failed = false;
	private long startTime;
	
	/**
	 * Sent as the new_type query parameter of the request URL; onClick sets it to one of all,
	 * events, gifts or other.
	 */
	private String new_type = "all";
	/**
	 * Clicks on each tab during this visit, reported as event values in onBackPressed; the All tab
	 * is not counted.
	 */
	private int countSelectedEventNews = 0, countSelectedGiftNews = 0, countSelectedOtherNews = 0;
	
	private Button bAllNews, bEventNews, bGiftNews, bOtherNews;
	
	private Tracker trackerGA;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_news);
        
        // Not cancelable, so the user cannot dismiss it while a request runs. Only onPostExecute
        // or onDestroy dismisses it.
        loading = new Dialog(this, R.style.Theme_Transparent);
		loading.setContentView(R.layout.loading);
		loading.setCancelable(false);
        
		prefs = getSharedPreferences("ddmLitePrefsFile", Context.MODE_PRIVATE);
		
		svNews = (ScrollView)findViewById(R.id.svNews);
		llNewsSpace = (LinearLayout)findViewById(R.id.llNewsSpace);
		
		bAllNews = (Button)findViewById(R.id.bAllNews);
		bAllNews.setOnClickListener(this);
		// All starts selected but still enabled, so clicking it first triggers a refetch. After
		// any tab click the chosen tab is disabled, which blocks repeat requests for the tab
		// already shown.
		bAllNews.setSelected(true);
		bEventNews = (Button)findViewById(R.id.bEventsNews);
		bEventNews.setOnClickListener(this);
		bGiftNews = (Button)findViewById(R.id.bGiftNews);
		bGiftNews.setOnClickListener(this);
		bOtherNews = (Button)findViewById(R.id.bOtherNews);
		bOtherNews.setOnClickListener(this);
		
		trackerGA = ((AnalyticsApp) getApplication()).getTracker(AnalyticsApp.TrackerName.APP_TRACKER);
		trackerGA.setScreenName("Popup Activity: News");
		trackerGA.send(new HitBuilders.ScreenViewBuilder().build());
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.bAllNews:
				new_type = "all";
				bAllNews.setSelected(true);
				bEventNews.setSelected(false);
				bGiftNews.setSelected(false);
				bOtherNews.setSelected(false);
				bAllNews.setEnabled(false);
				bEventNews.setEnabled(true);
				bGiftNews.setEnabled(true);
				bOtherNews.setEnabled(true);
				break;
			case R.id.bEventsNews:
				new_type = "events";
				bAllNews.setSelected(false);
				bEventNews.setSelected(true);
				bGiftNews.setSelected(false);
				bOtherNews.setSelected(false);
				bAllNews.setEnabled(true);
				bEventNews.setEnabled(false);
				bGiftNews.setEnabled(true);
				bOtherNews.setEnabled(true);
				countSelectedEventNews++;
				break;
			case R.id.bGiftNews:
				new_type = "gifts";
				bAllNews.setSelected(false);
				bEventNews.setSelected(false);
				bGiftNews.setSelected(true);
				bOtherNews.setSelected(false);
				bAllNews.setEnabled(true);
				bEventNews.setEnabled(true);
				bGiftNews.setEnabled(false);
				bOtherNews.setEnabled(true);
				countSelectedGiftNews++;
				break;
			case R.id.bOtherNews:
				new_type = "other";
				bAllNews.setSelected(false);
				bEventNews.setSelected(false);
				bGiftNews.setSelected(false);
				bOtherNews.setSelected(true);
				bAllNews.setEnabled(true);
				bEventNews.setEnabled(true);
				bGiftNews.setEnabled(true);
				bOtherNews.setEnabled(false);
				countSelectedOtherNews++;
				break;
		}
		// Runs after every click handled here, and the background task reads the new_type just set
		// when it builds its URL.
		new ConnectToServer().execute();
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		Tapjoy.onActivityStart(this);
		// Fetching here rather than in onCreate reloads the current tab each time the activity
		// comes back to the foreground.
		new ConnectToServer().execute();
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
		if(loading.isShowing()) {
			loading.dismiss();
		}
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// Counts are only sent on Back, so leaving the screen any other way does not report them;
		// for example, opening Events twice sends the value 2.
		if(countSelectedEventNews > 0) {
			trackerGA.send(new HitBuilders.EventBuilder().setCategory("News").setAction("Event News Viewed").setValue(countSelectedEventNews).build());
		}
		if(countSelectedGiftNews > 0) {
			trackerGA.send(new HitBuilders.EventBuilder().setCategory("News").setAction("Gift News Viewed").setValue(countSelectedGiftNews).build());
		}
		if(countSelectedOtherNews > 0) {
			trackerGA.send(new HitBuilders.EventBuilder().setCategory("News").setAction("Other News Viewed").setValue(countSelectedOtherNews).build());
		}
		super.onBackPressed();
	}
	
	private class ConnectToServer extends AsyncTask<String, Void, JSONObject> {
		
		@Override
		protected void onPreExecute() {
			// Both startTime and failed live on the activity, so each new task resets them before
			// its request starts.
			startTime = System.nanoTime();
			failed = false;
			if(loading != null && !loading.isShowing()) {
				loading.show();
			}
		}
		
		protected JSONObject doInBackground(String... params) {
			// When offline, the method returns null without setting failed, so no toast appears
			// and the list from any earlier request is left in place.
			if(isNetworkOnline()) {
				String jsonURL = "http://www.news-service.example/wp-content/plugins/wgn_ddm_web_services/json/news.php?new_type=" + new_type;
				
				HttpGet request = new HttpGet(jsonURL);
				AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
				
				try {
					HttpResponse response = client.execute(request);
					HttpEntity entity = response.getEntity();
					// A response with no entity also falls through to return null with failed
					// still false.
					if(entity != null){
						String responseStr = EntityUtils.toString(entity);
						JSONObject jObject = new JSONObject(responseStr);
						return jObject;
					}

				} catch (IOException ioe) {
					failed = true;
					trackerGA.send(new HitBuilders.ExceptionBuilder().setDescription("IOException:"+Log.getStackTraceString(ioe)).setFatal(false).build());
				} catch (ParseException pe) {
					failed = true;
					trackerGA.send(new HitBuilders.ExceptionBuilder().setDescription("ParseException:"+Log.getStackTraceString(pe)).setFatal(false).build());
				} catch (JSONException je) {
					failed = true;
					trackerGA.send(new HitBuilders.ExceptionBuilder().setDescription("JSONException:"+Log.getStackTraceString(je)).setFatal(false).build());
				} finally {
					// Runs on every path, including the early return inside the try, so the client
					// is always closed.
					client.close();
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(JSONObject json) {
			if(json != null) {
				readJsonResponse(json);
			}
			if(failed) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.activity_get_beries_message_failed_connection), Toast.LENGTH_SHORT).show();
			}
			svNews.setVisibility(View.VISIBLE);
			
			if(loading != null && loading.isShowing()) {
				loading.dismiss();
			}
			
			// Converts nanoseconds to milliseconds; for example, 1,500,000,000 ns becomes 1500 ms
			// for the timing hit.
			long elapseTime = (System.nanoTime() - startTime) / 1000000;
			
			//do some analytics
			trackerGA.send(new HitBuilders.TimingBuilder("Server Communication - News", "load time", elapseTime).build());
		}
	}
	
	private void readJsonResponse(JSONObject jObject) {
		//read json object
		String jsonStatus;
		
		try {
			jsonStatus = jObject.getString("status");
			// Reached only after status was read, so a reply with no status key keeps the old list
			// and only shows the toast from the catch below.
			llNewsSpace.removeAllViews();
			
			if(jsonStatus.equals("success")) { //Gets new messages
				JSONArray jArray = jObject.getJSONArray("messages");
				// Read once, before the loop below stores the newest ID.
				int last_msg_id = prefs.getInt("last_msg_id", 0);
				
				for(int i = 0; i < jArray.length(); i++) {
					JSONObject jArrayObj = jArray.getJSONObject(i);
					// date[0] is the text before the first space, or the whole value if it has no
					// space; it is shown in parentheses below.
					String[] date = jArrayObj.getString("post_date").split(" ");
					
					//create the colored flag to mark the title item
		    		float scale = getResources().getDisplayMetrics().density;
		        	Drawable img = getResources().getDrawable(R.drawable.rounded_button_shape_blue_unpressed);
		    		// The flag color comes from the item's new_type: red for event, green for the
		    		// three gift types, and gray for anything else.
		    		if(jArrayObj.getString("new_type").equals("event")) {
		    			img = getResources().getDrawable(R.drawable.rounded_button_shape_red_unpressed);
		    		} else if (jArrayObj.getString("new_type").equals("daily_gifts") || jArrayObj.getString("new_type").equals("weekly_gifts") || jArrayObj.getString("new_type").equals("monthly_gifts")) {
		    			img = getResources().getDrawable(R.drawable.rounded_button_shape_green_unpressed);
		    		} else {
		    			img = getResources().getDrawable(R.drawable.rounded_button_shape_gray_unpressed);
		    		}
		    		img.setBounds(0,0,(int)(10 * scale + 0.5f),(int)(10 * scale + 0.5f));
					
		    		//create a title view for each news item
					TextView tvTitle = new TextView(this);
		    		tvTitle.setCompoundDrawables(img, null, null, null);
		    		tvTitle.setText(jArrayObj.getString("post_title"));
		    		tvTitle.setTextAppearance(this, R.style.popupDialogTitles);
		    		// 20 dp of padding on the left, top and right; at density 1.5 that is 30 px.
		    		tvTitle.setPadding((int)(20*scale + 0.5f),(int)(20*scale + 0.5f),(int)(20*scale + 0.5f),0);
					// Any message whose ID is at or below the last_msg_id stored before this list
					// was read is grayed. The default of 0 applies before anything has been stored.
					if(last_msg_id >= jArrayObj.getInt("ID")) { //The user already read the news
						tvTitle.setTextColor(Color.parseColor("#666666"));
					}
		    		llNewsSpace.addView(tvTitle);
		    		
		    		//create a date view for each news item
					TextView tvDate = new TextView(this);
		    		tvDate.setText("(" + date[0] + ")");
		    		tvDate.setTextAppearance(this, R.style.popupDialogNotes);
		    		tvDate.setPadding((int)(20*scale + 0.5f),0,(int)(20*scale + 0.5f),0);
		    		if(last_msg_id >= jArrayObj.getInt("ID")) { //The user already read the news
		    			tvDate.setTextColor(Color.parseColor("#666666"));
		    		}
		    		llNewsSpace.addView(tvDate);
		    		
		    		//create a content view for each news item
					TextView tvContent = new TextView(this);
					tvContent.setText(jArrayObj.getString("post_content"));
		    		tvContent.setTextAppearance(this, R.style.popupDialogTexts);
		    		tvContent.setPadding((int)(20*scale + 0.5f),(int)(20*scale + 0.5f),(int)(20*scale + 0.5f),0);
		    		if(last_msg_id >= jArrayObj.getInt("ID")) { //The user already read the news
		    			tvContent.setTextColor(Color.parseColor("#666666"));
		    		}
		    		llNewsSpace.addView(tvContent);
		    		
		    		// Only the first array entry's ID is considered, and it is stored only if it
		    		// is larger; for example, stored 40 and first ID 45 saves 45, so on a later
		    		// visit items with ID 45 or lower are gray.
		    		if(i == 0 && prefs.getInt("last_msg_id", 0) < jArrayObj.getInt("ID")) { //remembers the newest message id for next time
		    			SharedPreferences.Editor editor = prefs.edit();
		    			editor.putInt("last_msg_id", jArrayObj.getInt("ID"));
						editor.commit();
		    		}
				}
			} else { //error from server
				// A non-success reply leaves the list empty because it was already cleared; a
				// reply with no error key throws JSONException and goes to the catch instead.
				trackerGA.send(new HitBuilders.EventBuilder("News-Error", jObject.getString("error")).build());
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.activity_get_beries_message_failed_connection), Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.activity_get_beries_message_failed_connection), Toast.LENGTH_SHORT).show();
			trackerGA.send(new HitBuilders.ExceptionBuilder().setDescription("JSONException:"+Log.getStackTraceString(e)).setFatal(false).build());
		}
	}
}
