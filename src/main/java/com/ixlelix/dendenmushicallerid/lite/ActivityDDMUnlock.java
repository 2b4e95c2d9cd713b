/*
 * Shows the locked Den Den Mushi entries one at a time, with price, discount and a rendered
 * graphic, and lets the user browse them with buttons, swipes or a list popup and unlock one with
 * coins. onCreate starts getLockedDDMs. On its first run it reads ddms from the local database.
 * When that finishes with entries, it starts ConnectToServer once. readJsonResponse then merges
 * the server prices into ddms and reruns getLockedDDMs, which now only calls drawDDMGraphic. The
 * fields ddms, index, total_coins and requestFirstTime are shared by the tasks, click handlers and
 * popup results; an unlock removes the entry from ddms and redraws.
 */
package com.ixlelix.dendenmushicallerid.lite;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tapjoy.Tapjoy;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityDDMUnlock extends BaseActivity implements View.OnClickListener {
	/**
	 * Position of the shown entry in ddms; next, previous and fling wrap it around, and it is
	 * reset to 0 whenever an unlock shrinks the array.
	 */
	private int index = 0;
	/**
	 * Request codes let onActivityResult tell which popup returned.
	 */
	private static int POPUP_SELECT_DDM_CODE = 2;
	private static int POPUP_UNLOCK_CODE = 3;
	private static int POPUP_UNLOCK_ERROR_CODE = 4;
	/**
	 * Lets getLockedDDMs read the database and trigger the server fetch only once; it is cleared
	 * right after the fetch is started.
	 */
	private boolean requestFirstTime = true;
	/**
	 * Written on the background thread by ConnectToServer and read in its onPostExecute;
	 * onPreExecute resets it for each request.
	 */
	private boolean failed = false;
	/**
	 * Null when nothing was loaded or after the last entry is unlocked; drawDDMGraphic then hides
	 * every control.
	 */
	private ddm[] ddms;
	private NumberFormat numberFormat;
	/**
	 * Cached coin balance from prefs; it is compared with the discounted price and replaced by the
	 * value the unlock popup returns.
	 */
	int total_coins;
	private ImageButton bNext;
	private ImageButton bPrevious;
	private ImageButton bList;
	private ImageButton bUnlock;
	private ImageButton ibGetBeries;
	private ImageButton ibNews;
	private TextView tvDDMName;
	private TextView tvDDMPrice;
	private TextView tvDiscount;
	private TextView tvTotalBeries;
	private ddmGraphicView ddmGraphic;
	private FrameLayout container;
	private DatabaseAdapter dAdapter;
	private Tracker trackerGA;
	/**
	 * nanoTime taken when a price request starts, used for the load-time hit.
	 */
	private long startTime = 0;
	private Dialog loading;
	private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ddm_unlock);
		
		loading = new Dialog(this,R.style.Theme_Transparent);
		loading.setContentView(R.layout.loading);
		loading.setCancelable(false);
		
		container = (FrameLayout) findViewById(R.id.canvasContainer);
		prefs = getSharedPreferences("ddmLitePrefsFile",MODE_PRIVATE);
		
		bNext = (ImageButton)findViewById(R.id.bNext);
		bNext.setOnClickListener(this);
		bPrevious = (ImageButton)findViewById(R.id.bPrevious);
		bPrevious.setOnClickListener(this);
		bList = (ImageButton)findViewById(R.id.bList);
		bList.setOnClickListener(this);
		bUnlock = (ImageButton)findViewById(R.id.bUnlock);
		bUnlock.setOnClickListener(this);
		ibGetBeries = (ImageButton)findViewById(R.id.ibGetBeries);
		ibGetBeries.setOnClickListener(this);
		ibNews = (ImageButton)findViewById(R.id.ibNews);
		ibNews.setOnClickListener(this);
		if(prefs.getInt("total_new_msgs", 0)>0){
			ibNews.setImageResource(R.drawable.button_new_messages);
		}
    	// US formatting groups thousands with commas, so 12345 is shown as "12,345".
    	numberFormat = NumberFormat.getInstance(Locale.US);
    	tvTotalBeries = (TextView)findViewById(R.id.tvTotalBeries);
    	total_coins = prefs.getInt("total_coins", 0);
    	tvTotalBeries.setText(numberFormat.format(total_coins) + "");
    	
    	tvDiscount = (TextView)findViewById(R.id.tvDiscount);
    	tvDDMPrice = (TextView)findViewById(R.id.tvDDMPrice);
    	tvDDMName = (TextView)findViewById(R.id.tvDDMName);
		// Starts the load chain described above; the screen stays behind the loading dialog until
		// it finishes.
		new getLockedDDMs().execute();

    	// Send screen view to Google Analytics
		trackerGA = ((AnalyticsApp)getApplication()).getTracker(AnalyticsApp.TrackerName.APP_TRACKER);
		trackerGA.setScreenName("Activity: Unlock Den Den Mushi");
        trackerGA.send(new HitBuilders.ScreenViewBuilder().build());
        
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		Tapjoy.onActivityStart(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	    Tapjoy.onActivityStop(this);
	}
	
	/**
	 * Renders ddms[index], so index must be inside the array whenever ddms is non-null.
	 */
	private void drawDDMGraphic(){
		if(ddms!=null){
			if(ddms[index].discount!=0){
				// discount_until must hold at least two numeric colon-separated fields, days first
				// and hours second.
				String[] until_arr = ddms[index].discount_until.split(":");
				int days = Integer.parseInt(until_arr[0]);
				int hours = Integer.parseInt(until_arr[1]);
				String until ="";
				// Worked cases: "0:5" gives "5 " plus the hours string, "0:0" gives the minutes
				// string, "1:x" gives the single-day string and "2:7" gives "2 " plus the days
				// string. Hours are ignored whenever days is non-zero.
				if(days==0){
					if(hours==0){
						until = getResources().getString(R.string.notifications_time_minutes);
					}else if(hours==1){
						until = getResources().getString(R.string.notifications_time_hour);
					}else{
						until = hours + " " + getResources().getString(R.string.notifications_time_hours);
					}
				}else{
					if(days==1){
						until = getResources().getString(R.string.notifications_time_day);
					}else{
						until = days + " " + getResources().getString(R.string.notifications_time_days);
					}
				}
				// Discounted price is price minus price*discount/100; for example, price 1000 with
				// discount 15 gives 1000 - 150 = 850 Beri.
				tvDiscount.setText("-" + ddms[index].discount + "% for " + until + "\n" + numberFormat.format(ddms[index].price-(ddms[index].price*ddms[index].discount/100)) + " Beri");
				tvDiscount.setVisibility(View.VISIBLE);
			}else{
				tvDiscount.setVisibility(View.GONE);
			}
			tvDDMPrice.setText(numberFormat.format(ddms[index].price) + " Beri");
			tvDDMName.setText(ddms[index].name);
	    	bUnlock.setVisibility(View.VISIBLE);
	    	bList.setVisibility(View.VISIBLE);
			try{
				// The view is created and added on the first draw only; later draws swap its
				// parts, so only one graphic view stays in the container.
				if(ddmGraphic==null){
					ddmGraphic = new ddmGraphicView(this,ddmGraphicView.MODE_SIMPLE_DISPLAY,ddms[index].body,ddms[index].shell,ddms[index].eye,ddms[index].mouth,ddms[index].accessory,ddms[index].background);
					container.addView(ddmGraphic);
				}else{
					ddmGraphic.changeParts(ddms[index].body, ddms[index].shell, ddms[index].eye, ddms[index].mouth, ddms[index].accessory, ddms[index].background);
				}}catch(OutOfMemoryError err) {
			   		trackerGA.send(new HitBuilders.ExceptionBuilder().setDescription("OutOfMemoryError:" + Log.getStackTraceString(err)).setFatal(false).build());
					finish();
				}
		}else{
			bUnlock.setVisibility(View.GONE);
	    	bList.setVisibility(View.GONE);
			tvDiscount.setVisibility(View.GONE);
			tvDDMPrice.setVisibility(View.GONE);
			tvDDMName.setVisibility(View.GONE);
			bNext.setVisibility(View.GONE);
	    	bPrevious.setVisibility(View.GONE);
			container.removeAllViews();
		}
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ibNews:
			// Opening the news popup clears the unread count in prefs and resets the icon first.
			if(isNetworkOnline()){
				Intent i = new Intent(getApplicationContext(),PopupNews.class);
				ibNews.setImageResource(R.drawable.button_messages);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("total_new_msgs", 0);
				editor.commit();
				startActivity(i);
			}else {
				Toast.makeText(this, getResources().getString(R.string.toast_message_network_connection), Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.ibGetBeries:
			if(isNetworkOnline()){
				Intent i = new Intent(getApplicationContext(),ActivityGetBeries.class);
				startActivity(i);
				finish();
			}else {
				Toast.makeText(this, getResources().getString(R.string.toast_message_network_connection), Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.bNext:
			// Wraps around: with 3 entries, index 2 moves to 0.
			if(index==ddms.length-1){
				index=0;
			}else{
				index=index+1;
			}
			drawDDMGraphic();
			break;
		case R.id.bPrevious:
			// Wraps backwards: index 0 moves to the last entry.
			if(index==0){
				index=ddms.length-1;
			}else{
				index=index-1;
			}
			drawDDMGraphic();
			break;
		case R.id.bList:
			// Labels are built in the same order as ddms, so list position i describes ddms[i].
			String[] names= new String[ddms.length];
			for(int i=0;i<ddms.length;i++){
				if(ddms[i].discount>0){
					names[i] = ddms[i].name + "\n" + "\u2022" + " " + numberFormat.format(ddms[i].price-(ddms[i].price*ddms[i].discount/100)) + " Beri" + " " + "(-" + ddms[i].discount + "%)";
				}else{
					names[i] = ddms[i].name + "\n" + "\u2022" + " " + numberFormat.format(ddms[i].price) + " " + getResources().getString(R.string.beri_coin);
				}
			}			
			Intent i = new Intent(getApplicationContext(),PopupDDMList.class);
			i.putExtra("ddm_names", names);
			i.putExtra("activity", "Unlock");
			startActivityForResult(i, POPUP_SELECT_DDM_CODE);
			break;
		case R.id.bUnlock:
			// Affordability uses the discounted price, and the same discounted value is passed to
			// the unlock popup.
			if(total_coins>=ddms[index].price-(ddms[index].price*ddms[index].discount/100)){
				Intent i2 = new Intent(getApplicationContext(),PopupUnlocking.class);
				i2.putExtra("ddm_id", ddms[index].id);
				i2.putExtra("ddm_name", ddms[index].name);
				i2.putExtra("ddm_price",ddms[index].price-(ddms[index].price*ddms[index].discount/100));
				startActivityForResult(i2,POPUP_UNLOCK_CODE);
			}else{
				Intent i2 = new Intent(getApplicationContext(),PopupUnlockingError.class);
				startActivityForResult(i2,POPUP_UNLOCK_ERROR_CODE);
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		if (requestCode == POPUP_SELECT_DDM_CODE) {
            if (resultCode == RESULT_OK){
            	// The list popup returns the chosen position, which becomes the shown entry.
            	index = data.getExtras().getInt("index");
            	drawDDMGraphic();
            }
        } else if (requestCode == POPUP_UNLOCK_CODE) {
            if (resultCode == RESULT_OK){
            	// On a successful unlock, the popup's new balance replaces the cached one and the
            	// unlocked entry is dropped from the array.
            	total_coins = data.getExtras().getInt("total_coins");
            	tvTotalBeries.setText(numberFormat.format(total_coins) + "");
            	if(ddms.length>1){
            		// Copies every entry except ddms[index]. For example, with 3 entries and index
            		// 1, temp holds entries 0 and 2, and index returns to 0.
            		ddm[] temp = new ddm[ddms.length-1];
	            	int j=0;
            		for(int i=0;i<ddms.length;i++){
            			if(i != index){
            				temp[j]=ddms[i];
            				j++;
            			}
            		}
            		ddms=temp;
            		index=0;
            	}else{
            		// The last entry was unlocked, so the next draw shows the empty state.
            		ddms=null;
            	}
				// requestFirstTime was cleared when the first load finished, so this run skips the
				// database and only redraws the shortened list.
				new getLockedDDMs().execute();
            }
        } else if (requestCode == POPUP_UNLOCK_ERROR_CODE) {
            if (resultCode == RESULT_OK){
            	// An OK from the not-enough-coins popup closes this screen.
            	finish();
            }
        } 
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	@Override
	protected void onDestroy(){
		// Releases the graphic view and dismisses the dialog if it is still showing before the
		// activity is destroyed.
		if(ddmGraphic!=null){
			ddmGraphic.destroyView();
		}
		container.removeAllViews();
		dAdapter = null;
		if(loading.isShowing()){
			loading.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Fetches current prices and discounts from the web service off the UI thread.
	 */
	private class ConnectToServer extends AsyncTask<String, Void, JSONObject> {
		@Override
		protected void onPreExecute() {
			startTime = System.nanoTime();
			failed = false;
			if(loading!=null && !loading.isShowing()){
				// Any exception from show() is swallowed, so a failed show does not stop the
				// request.
				try {
					loading.show();
				} catch (Exception e) {
					
				}
			}
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject jObject = null;
			String jsonURL = "https://www.ddm-caller.example/wp-content/plugins/ddm_web_services/json/prices.php";
			
			HttpGet request = new HttpGet(jsonURL);
			AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
			try {
				HttpResponse response = client.execute(request);
				HttpEntity entity = response.getEntity();
				String responseStr = null;
				if (entity != null) {
					responseStr = EntityUtils.toString(entity);
					jObject = new JSONObject(responseStr);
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
			} finally{
				// The client is closed on every path, success or exception.
				client.close();
	        }
			return jObject;
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			// On a network or parse failure the user gets a toast and the screen closes.
			if(!failed){
				readJsonResponse(json);
			}else{
				Toast.makeText(ActivityDDMUnlock.this, getResources().getString(R.string.activity_unlock_message_failed_connection), Toast.LENGTH_SHORT).show();
				finish();
			}
			// Nanoseconds to milliseconds: 250,000,000 ns becomes 250 ms.
			long elapseTime = (System.nanoTime() - startTime) / 1000000;
			trackerGA.send(new HitBuilders.TimingBuilder("Server Communication - Get Prices", "load time", elapseTime).build());
		}
	}
	
	/**
	 * Loads locked entries from the database on the first run only; on later runs it just redraws.
	 */
	private class getLockedDDMs extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			if(loading!=null && !loading.isShowing()){
				try {
					loading.show();
				} catch (Exception e) {
					
				}
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			if(loading!=null && loading.isShowing()){
				try {
					loading.dismiss();
				} catch (Exception e) {
					
				}
			}
			// After the first load with entries, drawing waits: prices are fetched, and
			// readJsonResponse reruns this task to draw. If the database gave null, this branch
			// draws the empty state.
			if(requestFirstTime && ddms!=null){
				new ConnectToServer().execute();
				requestFirstTime = false;
			}else{
				drawDDMGraphic();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			if(requestFirstTime){
				dAdapter = new DatabaseAdapter(ActivityDDMUnlock.this);
				dAdapter.openToRead();
				ddms = dAdapter.getDDMsWithParts(true,false);
				dAdapter.close();
			}
			return null;
		}
	}

	/**
	 * Expects a status field and, on success, a "ddms" array of objects holding ddm_id, ddm_price,
	 * ddm_discount and ddm_discount_until. For each local entry, the array is scanned for a
	 * matching id. Entries with no match keep their database values. Any missing key throws
	 * JSONException, which shows a toast and closes the screen.
	 */
	private void readJsonResponse(JSONObject jObject){
		try{
			String status = jObject.getString("status");
			if(status.equals("success")){
				for(int j=0;j<ddms.length;j++){
					JSONArray jArray = jObject.getJSONArray("ddms");
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject jArrayObj = jArray.getJSONObject(i);
						int ddm_id = jArrayObj.getInt("ddm_id");
						if(ddm_id==ddms[j].id){
							ddms[j].price = jArrayObj.getInt("ddm_price");
							ddms[j].discount = jArrayObj.getInt("ddm_discount");
							ddms[j].discount_until = jArrayObj.getString("ddm_discount_until");
							break;
						}
					}
				}
				// With the merge done, this rerun sees requestFirstTime false and draws the priced
				// list.
				new getLockedDDMs().execute();
			}else{
				// A non-success status is reported as an event labelled with the server's "error"
				// text; if that key is absent, getString throws and the catch below handles it.
				trackerGA.send(new HitBuilders.EventBuilder("Get Prices-Error", jObject.getString("error")).build());
				Toast.makeText(this, getResources().getString(R.string.activity_unlock_message_failed_connection), Toast.LENGTH_SHORT).show();
				finish();
			}
		}catch(JSONException e){
			Toast.makeText(this, getResources().getString(R.string.activity_unlock_message_failed_connection), Toast.LENGTH_SHORT).show();
			trackerGA.send(new HitBuilders.ExceptionBuilder().setDescription("JSONException:" + Log.getStackTraceString(e)).setFatal(false).build());
			finish();
		}
	}
	
//	Detect gesture direction
	
    GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // Minimum horizontal travel in pixels for a fling to count.
            float sensitvity = 50;
            if(ddms!=null){
	            // Right-to-left swipe advances: start x 300 and end x 200 give 100, which is more
	            // than 50, so the next entry is shown. The opposite direction goes back, also
	            // wrapping around.
	            if((e1.getX() - e2.getX()) > sensitvity){
	                if(index==ddms.length-1){
	    				index=0;
	    			}else{
	    				index++;
	    			}
	    			drawDDMGraphic();
	            }else if((e2.getX() - e1.getX()) > sensitvity){
	                if(index==0){
	    				index=ddms.length-1;
	    			}else{
	    				index--;
	    			}
	    			drawDDMGraphic();
	            }
            }
          
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    };

    /**
     * Built from the listener above, so swipes on the activity drive the same navigation as the
     * buttons.
     */
    GestureDetector gestureDetector = new GestureDetector(simpleOnGestureListener);

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch the activity receives is passed to the detector, and its result is returned.
        return gestureDetector.onTouchEvent(event);
    }
	
}
