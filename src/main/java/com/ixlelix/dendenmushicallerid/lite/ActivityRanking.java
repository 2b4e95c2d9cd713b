/*
 * Shows a leaderboard screen. The user's coin total and unread-message state come from shared
 * preferences, and a ranking list is fetched from a web service by a ConnectToServer task. A fetch
 * runs each time the screen resumes and whenever a different period tab is picked. onClick updates
 * rankBy and the tab heights and then starts a task; createURLWithValues builds the GET query from
 * stored user values and rankBy, and readJsonResponse turns the reply into rows. The activity and
 * each task share the failed flag, startTime and the loading dialog, which onPreExecute resets
 * before every background run.
 */
package com.ixlelix.dendenmushicallerid.lite;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityRanking extends BaseActivity implements View.OnClickListener{
	
	/**
	 * Shared by every ConnectToServer task; both showing and dismissing are guarded by isShowing
	 * checks, so a repeated show or dismiss call does nothing.
	 */
	private Dialog loading;
	/**
	 * Only tvTotalBeries, tvRankValue and tvBountyValue are bound to layout views; tvName,
	 * tvBounty and tvNum are reassigned to a new view for each row built in readJsonResponse.
	 */
	private TextView tvTotalBeries, tvName, tvBounty, tvNum, tvRankValue, tvBountyValue;
	private ImageButton ibGetBeries, ibEditName, ibNews;
	/**
	 * Spacer view, replaced for each row that readJsonResponse builds.
	 */
	private View view;
	private Button bDailyTop, bWeeklyTop, bMonthlyTop, bTotalBounty;
	/**
	 * llRow is replaced for each row; llRanksSpace receives every row and is emptied before each
	 * new fetch.
	 */
	private LinearLayout llRow, llRanksSpace;
	private ScrollView svRanks;
	private SharedPreferences prefs;
	/**
	 * rankBy starts as DAILY_POINTS, so the first load on resume fetches the daily list, and
	 * tapping the daily tab before any other tab does nothing.
	 */
	private String url = "https://www.ranking-service.example/wp-content/plugins/ddm_web_services/json/ranking.php", 
				   rankBy = DAILY_POINTS;
	/**
	 * Values sent as the rank_by query parameter; onClick compares rankBy against them with equals
	 * to tell whether the tapped tab is already selected.
	 */
	private static String DAILY_POINTS = "daily_points",
						  WEEKLY_POINTS = "weekly_points",
						  MONTHLY_POINTS = "monthly_points",
						  TOTAL_POINTS = "total_points";
	/**
	 * Set by doInBackground when a request throws and read by onPostExecute to decide on the
	 * failure toast; onPreExecute clears it for each new task.
	 */
	private boolean failed = false;
	private Tracker trackerGA;
	/**
	 * How many times each tab was switched to. Tapping the tab that is already selected, or the
	 * automatic load on resume, does not count; the totals are sent only on back press.
	 */
	private int countSelectDaily = 0, countSelectWeekly = 0, countSelectMonthly = 0, countSelectTotal = 0;
	/**
	 * System.nanoTime value taken when a task starts, used to time the request.
	 */
	private long startTime = 0;
	/**
	 * US grouping for coin amounts, so 1234567 is shown as 1,234,567.
	 */
	private NumberFormat numberFormat;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ranking);
		
		loading = new Dialog(this, R.style.Theme_Transparent);
		loading.setContentView(R.layout.loading);
		// Back can't dismiss the spinner while a request runs. Only onPostExecute or onDestroy
		// dismisses it.
		loading.setCancelable(false);
		
		// Same preferences file that CallReceiver reads; this screen reads the coin total, the
		// unread count, the user hash and the user name from it.
		prefs = getSharedPreferences("ddmLitePrefsFile", Context.MODE_PRIVATE);
        
        ibGetBeries = (ImageButton) findViewById(R.id.ibGetBeries);
        ibGetBeries.setOnClickListener(this);
        ibNews = (ImageButton) findViewById(R.id.ibNews);
        ibNews.setOnClickListener(this);
        
        // Only the new-messages icon is set here; onResume sets either icon each time it runs.
        int totalNewMsgs = prefs.getInt("total_new_msgs", 0);
        
        if (totalNewMsgs > 0) {
        	ibNews.setImageResource(R.drawable.button_new_messages);
        }
        
        ibEditName = (ImageButton) findViewById(R.id.ibEditName);
        ibEditName.setOnClickListener(this);
        
        // Must be created before the coin total is formatted a few lines below.
        numberFormat = NumberFormat.getInstance(Locale.US);
        
        tvTotalBeries = (TextView)findViewById(R.id.tvTotalBeries);
        int total_coins = prefs.getInt("total_coins", 0);
        tvTotalBeries.setText(numberFormat.format(total_coins)+"");
        
        tvRankValue = (TextView)findViewById(R.id.tvRankValue);
        tvBountyValue = (TextView)findViewById(R.id.tvBountyValue);
        llRanksSpace = (LinearLayout) findViewById(R.id.llRanksSpace);
        svRanks = (ScrollView) findViewById(R.id.svRanks);
        
        bDailyTop = (Button) findViewById(R.id.bDailyTop);
        bDailyTop.setOnClickListener(this);
        bWeeklyTop = (Button) findViewById(R.id.bWeeklyTop);
        bWeeklyTop.setOnClickListener(this);
        bMonthlyTop = (Button) findViewById(R.id.bMonthlyTop);
        bMonthlyTop.setOnClickListener(this);
        bTotalBounty = (Button) findViewById(R.id.bTotalBounty);
        bTotalBounty.setOnClickListener(this);
        
        // The cast requires the application class to be AnalyticsApp; the same tracker later
        // receives the event, exception and timing hits.
        trackerGA = ((AnalyticsApp) getApplication()).getTracker(AnalyticsApp.TrackerName.APP_TRACKER);
		trackerGA.setScreenName("Activity: Ranking Lists");
		trackerGA.send(new HitBuilders.ScreenViewBuilder().build());
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    // Paired with the stop calls in onStop so analytics and Tapjoy see each visible session.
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
		if(loading.isShowing()) {
			loading.dismiss();
		}
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// Each counter is sent only when non-zero, and all of them before super closes the screen;
		// leaving through the Get Beries button, which calls finish, sends none of them.
		if(countSelectDaily > 0) {
			trackerGA.send(new HitBuilders.EventBuilder()
            	.setCategory("Ranking")
            	.setAction("Top Daily Viewed")
            	.setValue(countSelectDaily)
            	.build());
		}
		if(countSelectWeekly > 0) {
			trackerGA.send(new HitBuilders.EventBuilder()
	        	.setCategory("Ranking")
	        	.setAction("Top Weekly Viewed")
	        	.setValue(countSelectWeekly)
	        	.build());
		}
		if(countSelectMonthly > 0) {
			trackerGA.send(new HitBuilders.EventBuilder()
	        	.setCategory("Ranking")
	        	.setAction("Top Monthly Viewed")
	        	.setValue(countSelectMonthly)
	        	.build());
		}
		if(countSelectTotal > 0) {
			trackerGA.send(new HitBuilders.EventBuilder()
	        	.setCategory("Ranking")
	        	.setAction("Top Total Viewed")
	        	.setValue(countSelectTotal)
	        	.build());
		}
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		// Converts dp to pixels with rounding; at density 1.5, 80dp gives (int)120.5 = 120 px and
		// 100dp gives 150 px.
		float scale = getResources().getDisplayMetrics().density;
		int height_80dp = (int) (80 * scale + 0.5f),
			height_100dp = (int) (100 * scale + 0.5f);
		switch(v.getId()) {
			case R.id.ibEditName:
				intent = new Intent(getApplicationContext(), PopupEditName.class);
				intent.putExtra("mode", "edit");
			    startActivity(intent);
				break;
			case R.id.ibGetBeries:
				// Opens the store screen and closes this one only when online; otherwise only a
				// toast is shown.
				if(isNetworkOnline()) {
					intent = new Intent(getApplicationContext(), ActivityGetBeries.class);
				    startActivity(intent);
				    finish();
				} else {
					Toast.makeText(this, getResources().getString(R.string.toast_message_network_connection), Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.ibNews:
				if(isNetworkOnline()) {
					intent = new Intent(getApplicationContext(), PopupNews.class);
					ibNews.setImageResource(R.drawable.button_messages);
					// The unread count is cleared and committed before the popup starts, so the
					// onResume that follows shows the plain icon.
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("total_new_msgs", 0);
					editor.commit();
					startActivity(intent);
				} else {
					Toast.makeText(this, getResources().getString(R.string.toast_message_network_connection), Toast.LENGTH_SHORT).show();
				}
			    break;
			case R.id.bDailyTop:
				// Runs only when a different tab is picked: it hides and empties the list, makes
				// the chosen button 100dp tall and the other three 80dp, sets rankBy and starts a
				// fetch. rankBy must be set before execute because createURLWithValues reads it
				// during the background work.
				if(!rankBy.equals(DAILY_POINTS)) {
					svRanks.setVisibility(View.GONE);
					llRanksSpace.removeAllViewsInLayout();
					ViewGroup.LayoutParams lParams;
					
					// Change button size
					lParams = bDailyTop.getLayoutParams();
					lParams.height = height_100dp;
					bDailyTop.setLayoutParams(lParams);
					
					// Change button size
					lParams =  bWeeklyTop.getLayoutParams();
					lParams.height = height_80dp;
					bWeeklyTop.setLayoutParams(lParams);
					
					// Change button size
					lParams = bMonthlyTop.getLayoutParams();
					lParams.height = height_80dp;
					bMonthlyTop.setLayoutParams(lParams);
					
					// Change button size
					lParams = bTotalBounty.getLayoutParams();
					lParams.height = height_80dp;
					bTotalBounty.setLayoutParams(lParams);
					
					rankBy = DAILY_POINTS;
					new ConnectToServer().execute();
					
					countSelectDaily++;
				}
				break;
			case R.id.bWeeklyTop:
				// Same steps as the daily case, with the weekly button made taller.
				if(!rankBy.equals(WEEKLY_POINTS)) {
					svRanks.setVisibility(View.GONE);
					llRanksSpace.removeAllViewsInLayout();
					ViewGroup.LayoutParams lParams;
					
					// Change button size
					lParams = bDailyTop.getLayoutParams();
					lParams.height = height_80dp;
					bDailyTop.setLayoutParams(lParams);
					
					// Change button size
					lParams =  bWeeklyTop.getLayoutParams();
					lParams.height = height_100dp;
					bWeeklyTop.setLayoutParams(lParams);
					
					// Change button size
					lParams = bMonthlyTop.getLayoutParams();
					lParams.height = height_80dp;
					bMonthlyTop.setLayoutParams(lParams);
					
					// Change button size
					lParams = bTotalBounty.getLayoutParams();
					lParams.height = height_80dp;
					bTotalBounty.setLayoutParams(lParams);
					
					rankBy = WEEKLY_POINTS;
					new ConnectToServer().execute();
					
					countSelectWeekly++;
				}
				break;
			case R.id.bMonthlyTop:
				// Same steps as the daily case, with the monthly button made taller.
				if(!rankBy.equals(MONTHLY_POINTS)) {
					svRanks.setVisibility(View.GONE);
					llRanksSpace.removeAllViewsInLayout();
					ViewGroup.LayoutParams lParams;
					
					// Change button size
					lParams = bDailyTop.getLayoutParams();
					lParams.height = height_80dp;
					bDailyTop.setLayoutParams(lParams);
					
					// Change button size
					lParams =  bWeeklyTop.getLayoutParams();
					lParams.height = height_80dp;
					bWeeklyTop.setLayoutParams(lParams);
					
					// Change button size
					lParams = bMonthlyTop.getLayoutParams();
					lParams.height = height_100dp;
					bMonthlyTop.setLayoutParams(lParams);
					
					// Change button size
					lParams = bTotalBounty.getLayoutParams();
					lParams.height = height_80dp;
					bTotalBounty.setLayoutParams(lParams);
					
					rankBy = MONTHLY_POINTS;
					new ConnectToServer().execute();
					
					countSelectMonthly++;
				}
				break;
			case R.id.bTotalBounty:
				// Same steps as the daily case, with the total button made taller.
				if(!rankBy.equals(TOTAL_POINTS)) {
					svRanks.setVisibility(View.GONE);
					llRanksSpace.removeAllViewsInLayout();
					ViewGroup.LayoutParams lParams;
					
					// Change button size
					lParams = bDailyTop.getLayoutParams();
					lParams.height = height_80dp;
					bDailyTop.setLayoutParams(lParams);
					
					// Change button size
					lParams =  bWeeklyTop.getLayoutParams();
					lParams.height = height_80dp;
					bWeeklyTop.setLayoutParams(lParams);
					
					// Change button size
					lParams = bMonthlyTop.getLayoutParams();
					lParams.height = height_80dp;
					bMonthlyTop.setLayoutParams(lParams);
					
					// Change button size
					lParams = bTotalBounty.getLayoutParams();
					lParams.height = height_100dp;
					bTotalBounty.setLayoutParams(lParams);
					
					rankBy = TOTAL_POINTS;
					new ConnectToServer().execute();
					
					countSelectTotal++;
				}
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-reads values that other screens may change while this one is paused.
		int total_coins = prefs.getInt("total_coins", 0);
		tvTotalBeries.setText(numberFormat.format(total_coins)+"");
		
		if (prefs.getInt("total_new_msgs", 0) > 0) {
        	ibNews.setImageResource(R.drawable.button_new_messages);
        } else {
        	ibNews.setImageResource(R.drawable.button_messages);
        }
		
		// Clear ranking lists in case that it already exists
    	svRanks.setVisibility(View.GONE);
    	llRanksSpace.removeAllViewsInLayout();
				
		// Fetches the list for the current rankBy on every resume, including the first one after
		// onCreate, so returning from a popup reloads the list.
		new ConnectToServer().execute();
	}
	
	/**
	 * Runs one ranking request: the dialog is shown before the background fetch, and the reply is
	 * applied on the UI thread. An AsyncTask can run only once, so each caller creates a new
	 * instance.
	 */
	private class ConnectToServer extends AsyncTask<String, Void, JSONObject> {
		
		@Override
		protected void onPreExecute() {			
			startTime = System.nanoTime();
			
			failed = false;
			
			if(loading != null && !loading.isShowing()) {
				loading.show();
			}
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject json = null;
			
			// When offline no request is made, and null is returned with failed still false, so
			// onPostExecute shows no toast and only dismisses the dialog.
			if(isNetworkOnline()) {
				String jsonURL = createURLWithValues(url);
				HttpGet request = new HttpGet(jsonURL);
				// A new client for each task, closed in finally whether the request succeeds or
				// throws.
				AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
				try {
					HttpResponse response = client.execute(request);
					HttpEntity entity = response.getEntity();
					// A response without a body leaves json null without setting failed.
					if(entity != null) {
						String responseStr = EntityUtils.toString(entity);
		        	   
						// A body that is not a JSON object throws JSONException and is handled
						// below.
						json = new JSONObject(responseStr);
					}
				} catch (IOException e) {
					// Each catch sets failed and sends a non-fatal exception hit with the stack
					// trace; json stays null.
					failed = true;
					// Send Exception Error to GA
					trackerGA.send(new HitBuilders.ExceptionBuilder()
						.setDescription("IOException:" + Log.getStackTraceString(e))
						.setFatal(false)
						.build());
				} catch (ParseException e) {
					failed = true;
					// Send Exception Error to GA
					trackerGA.send(new HitBuilders.ExceptionBuilder()
						.setDescription("ParseException:" + Log.getStackTraceString(e))
						.setFatal(false)
						.build());
				} catch (JSONException e) {
					failed = true;
					// Send Exception Error to GA
					trackerGA.send(new HitBuilders.ExceptionBuilder()
						.setDescription("JSONException:" + Log.getStackTraceString(e))
						.setFatal(false)
						.build());
				} finally {
					client.close();
				}
			}
			
			return json;
		}
		
		@Override
		protected void onPostExecute(JSONObject json) {
			// A null result skips parsing; the toast depends only on the failed flag.
			if(json != null) {
				readJsonResponse(json);
			}
			if(failed) {
				Toast.makeText(ActivityRanking.this, getResources()
						.getString(R.string.activity_ranking_message_failed_connection), Toast.LENGTH_SHORT).show();
			}
			if(loading != null && loading.isShowing()) {
				loading.dismiss();
			}
			
			// Nanoseconds divided by 1,000,000 give milliseconds, so 250,000,000 ns is sent as
			// 250; this timing is sent even for offline or failed runs.
			long elapseTime = (System.nanoTime() - startTime) / 1000000;
            trackerGA.send(new HitBuilders.TimingBuilder()
            	.setCategory("Server Communication - Ranking")
		    	.setVariable("load time")
		    	.setValue(elapseTime)
		    	.build());
		}
		
	}
	
	/**
	 * Expects a status key. On success it fills in the rank and bounty, adds a header row and one
	 * row for each ranking_data entry, then scrolls to the top and shows the list. A missing key
	 * or a wrong type jumps to the catch, leaving any rows already added in the container while
	 * svRanks stays hidden.
	 */
	private void readJsonResponse(JSONObject jObject) {
		
		SharedPreferences.Editor editor = prefs.edit();
		
		try {
			if(jObject.getString("status").equals("success")) {
				
				// Rank is shown as plain digits, while the bounty is grouped and followed by the
				// coin label.
				String userRank = jObject.getInt("user_rank")+"";
				tvRankValue.setText(userRank);
				
				String userBounty = numberFormat.format(jObject.getInt("user_bounty"))+" "+getResources().getString(R.string.beri_coin);
				tvBountyValue.setText(userBounty);
				
				// Header row with the same four-part layout as the data rows: number, name,
				// flexible spacer and bounty.
				llRow = new LinearLayout(this);  
				llRow.setOrientation(LinearLayout.HORIZONTAL);
				
				tvNum = new TextView(this);
				tvNum.setText("#.");
				tvNum.setTextAppearance(this, R.style.popupDialogTitles);
				tvNum.setPadding(15, 5, 0, 5);
				llRow.addView(tvNum);
				
				tvName = new TextView(this);
				tvName.setText("Pirate Name");
				tvName.setTextAppearance(this, R.style.popupDialogTitles);
				tvName.setPadding(5, 5, 0, 5);
				llRow.addView(tvName);
				
				view = new View(this);
				// Zero width with weight 1 makes the spacer take all remaining width, which pushes
				// the bounty to the right edge.
				view.setLayoutParams(new LinearLayout.LayoutParams( 0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
				llRow.addView(view);
				
				tvBounty = new TextView(this);
				tvBounty.setText("Bounty");
				tvBounty.setTextAppearance(this, R.style.popupDialogTitles);
				tvBounty.setPadding(5, 5, 15, 5);
				llRow.addView(tvBounty);
				
				llRanksSpace.addView(llRow);
				
				JSONArray jArray = jObject.getJSONArray("ranking_data");
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject jArrayObj = jArray.getJSONObject(i);
					String name = jArrayObj.getString("name"),
						   points = numberFormat.format(jArrayObj.getInt("points"))+" "+getResources().getString(R.string.beri_coin),
						   country = jArrayObj.getString("country");
					// Looks up a drawable named country_ plus the code; getIdentifier returns 0
					// when none exists, and 0 in setCompoundDrawablesWithIntrinsicBounds means no
					// icon is drawn.
					int countryIcon = getResources().getIdentifier("drawable/country_"+country, "drawable", getPackageName());
					
					llRow = new LinearLayout(this);  
					llRow.setOrientation(LinearLayout.HORIZONTAL);
			        
					tvNum = new TextView(this);
		            // Rows are numbered by array position, 1 for index 0, so the server's order is
		            // shown as the rank order.
		            tvNum.setText((i+1)+".");
		            tvNum.setTextAppearance(this, R.style.popupDialogTitles);
		            tvNum.setPadding(15, 5, 0, 5);
		            llRow.addView(tvNum);
		            
		            tvName = new TextView(this);
		            tvName.setText(name);
		            tvName.setTextAppearance(this, R.style.popupDialogTexts);
		            tvName.setPadding(5, 5, 0, 5);
		            tvName.setCompoundDrawablesWithIntrinsicBounds(0, 0, countryIcon, 0);
		            tvName.setCompoundDrawablePadding(5);
		            llRow.addView(tvName);
		            
		            view = new View(this);
					view.setLayoutParams(new LinearLayout.LayoutParams( 0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
					llRow.addView(view);
		            
		            tvBounty = new TextView(this);
		            tvBounty.setText(points);
		            tvBounty.setTextAppearance(this, R.style.paperButtonNote);
		            tvBounty.setPadding(5, 5, 15, 5);
		            llRow.addView(tvBounty);
					
					llRanksSpace.addView(llRow);
				}
				
				// Scroll is reset to the top before the list becomes visible again.
				svRanks.smoothScrollTo(0, 0);
				svRanks.setVisibility(View.VISIBLE);
			} else {
				Toast.makeText(this, getResources()
						.getString(R.string.activity_ranking_message_failed_connection), Toast.LENGTH_SHORT).show();
				// Send server error to GA
				trackerGA.send(new HitBuilders.EventBuilder("Ranking-Error", jObject.getString("error"))
					.build());
			}
		} catch (JSONException e) {
			Toast.makeText(this, getResources()
					.getString(R.string.activity_ranking_message_failed_connection), Toast.LENGTH_SHORT).show();
			// Send Exception Error to GA
			trackerGA.send(new HitBuilders.ExceptionBuilder()
				.setDescription("JSONException:" + Log.getStackTraceString(e))
				.setFatal(false)
				.build());
		}
					
		editor.commit();
	}
	
	/**
	 * Appends user_hash and user_name (empty when unset) and the current rankBy, URL-encoded as
	 * UTF-8; for example, rankBy weekly_points adds rank_by=weekly_points. The parameter hides the
	 * field, so the stored url is never changed.
	 */
	private String createURLWithValues(String url){
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		params.add(new BasicNameValuePair("user_hash", prefs.getString("user_hash", "")));
		params.add(new BasicNameValuePair("user_name", prefs.getString("user_name", "")));
		params.add(new BasicNameValuePair("rank_by", rankBy));
		
		String paramString = URLEncodedUtils.format(params, "utf-8");
		url += "?" + paramString;
		return url;
	}
}
