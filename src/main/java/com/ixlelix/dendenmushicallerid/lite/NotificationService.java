/*
 * Fetches a JSON notification feed in the background and can post two system notifications: one
 * for a server event whose id is newer than the last one stored, and one for an app update.
 * onStartCommand loads preferences, builds a shared notification builder and activity intent, then
 * starts ConnectToServer. Its onPostExecute runs on the main thread and passes the result to
 * readJsonResponse, which stores what it posted in preferences so the same item is not posted
 * twice. The `failed` flag carries the background error state to that callback.
 */
package com.ixlelix.dendenmushicallerid.lite;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService extends Service {
	
	private SharedPreferences prefs;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notification;
	private Intent mainActivityIntent;
	/**
	 * Set true by doInBackground on an I/O, HTTP parse or JSON error, and read in onPostExecute to
	 * choose between parsing and stopping.
	 */
	private boolean failed = false;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service cannot be bound and is only started.
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		prefs = getSharedPreferences("ddmLitePrefsFile",MODE_PRIVATE);
        
		mainActivityIntent = new Intent(this, MainActivity.class);
		
		// One builder serves both notifications, so fields set for the event must be overwritten
		// or cleared for the update notice; auto-cancel removes the notification when it is
		// tapped.
		notification = new NotificationCompat.Builder(this)
        	.setSmallIcon(R.drawable.ic_launcher)
    		.setWhen(System.currentTimeMillis())
    		.setAutoCancel(true);
		
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	    		
		new ConnectToServer().execute();
		
		
		// The system will not restart the service if it is killed before the fetch completes.
		return START_NOT_STICKY;
	}
	
	private class ConnectToServer extends AsyncTask<String, Void, JSONObject> {
		
		@Override
		protected void onPreExecute() {
			
		}
			
		@Override
		protected JSONObject doInBackground(String... params) {
			
			String jsonURL = "http://www.callerid-news.example/wp-content/plugins/web_services/json/notifications.php?version=lite";
			HttpGet request = new HttpGet(jsonURL);
		
			// The finally block closes the client on every path, including the early return for a
			// null entity.
			AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
			String responseStr;
		
			try {
				HttpResponse response = client.execute(request);
				HttpEntity entity = response.getEntity();
			
				// A null entity returns null without setting `failed`, so readJsonResponse
				// receives null and its catch-all stops the service.
				if (entity == null) {
					return null;
				}

				responseStr = EntityUtils.toString(entity);
				JSONObject jObject = new JSONObject(responseStr);
				return jObject;
			
			} catch (IOException e) {
				failed = true;
			} catch (ParseException e) {
				failed = true;
			} catch (JSONException e) {
				failed = true;
			} finally {
				client.close();
			}
		
			return null;
		}
			
		/**
		 * Runs on the main thread, so it can post notifications and stop the service.
		 */
		protected void onPostExecute(JSONObject json) {
			if (failed == false) {
				readJsonResponse(json);
			} else {
				stopSelf();
			}
		}
	}
	
	
	/***************************************** JSON PARSER ***********************************************************/
	private void readJsonResponse(JSONObject jObject) {
		
		try {
			// A missing key or wrong type throws here or below and is handled by the catch-all at
			// the end.
			if (jObject.getString("status").equals("success")) {
				/***** LAST EVENT ID ****************************************************************************/
				if (jObject.getInt("last_event_id") != 0) {
					int last_event_id_viewed = prefs.getInt("notification_last_event_id", 0);

					// Only an id greater than the stored one is posted, so each event is announced
					// once.
					if (last_event_id_viewed < jObject.getInt("last_event_id")) {
						String notification_content;
						String event_title = jObject.getString("event_title");
						// event_until is sent as "days-hours"
						String[] event_until_arr = jObject.getString("event_until").split("-");
						String until = "";
						// For example "0-0" gives the minutes string, "0-1" the hour string, "0-5"
						// gives "5 " plus the hours string, "1-3" the day string, and "3-2" gives
						// "3 " plus the days string.
						if (event_until_arr[0].equals("0")) {
							if (event_until_arr[1].equals("0")) {
								until = getResources().getString(R.string.notifications_time_minutes);
							} else if (event_until_arr[1].equals("1")) {
								until = getResources().getString(R.string.notifications_time_hour);
							} else {
								until = Integer.parseInt(event_until_arr[1]) + " " + getResources().getString(R.string.notifications_time_hours);
							}	
						} else if (event_until_arr[0].equals("1")) {
							until = getResources().getString(R.string.notifications_time_day);
						} else {
							until = event_until_arr[0] + " " + getResources().getString(R.string.notifications_time_days);
						}
						notification_content = event_title;
						notification.setContentTitle(getResources().getString(R.string.app_name));
						notification.setContentText(notification_content);
						notification.setContentInfo(until);
										
						mainActivityIntent.putExtra("notification", "news");
							          
						PendingIntent pIntent = PendingIntent.getActivity(this, 0, mainActivityIntent, 0);
						notification.setContentIntent(pIntent);
					    	    
						// The ids 100 and 400 differ, so the event and update notices can both be
						// shown at once.
						notificationManager.notify(100, notification.build());
				    	
						SharedPreferences.Editor editor = prefs.edit();
						editor.putInt("notification_last_event_id", jObject.getInt("last_event_id"));
						editor.commit();
							
						// Stopping here does not return, so the version check below still runs.
						stopSelf();
					}
				}
				
				/***** LAST APP VERSION *************************************************************************/
				int app_version = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
				// Dots are removed before comparing with the versionCode, so "1.2.3" becomes 123.
				int last_app_version = Integer.parseInt(jObject.getString("last_app_version").replace(".", ""));
				
				int last_app_version_viewed = prefs.getInt("notification_last_app_version_viewed", 0);
				// The update notice is shown only when the installed code is lower and this server
				// version has not already been announced.
				if ((app_version < last_app_version) && (last_app_version_viewed != last_app_version)) {
					
					notification.setContentTitle(getResources().getString(R.string.app_name));
					notification.setContentText(getResources().getString(R.string.notifications_update_available) + " " + jObject.getString("last_app_version") + "!");
					// Clears the remaining-time text the event notice may have left on the shared
					// builder.
					notification.setContentInfo("");
					
					mainActivityIntent.putExtra("notification", "app_version");
				          
					PendingIntent pIntent = PendingIntent.getActivity(this, 400, mainActivityIntent, 0);
					notification.setContentIntent(pIntent);
				    	    
					notificationManager.notify(400, notification.build());
			    	
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("notification_last_app_version_viewed", last_app_version);
					editor.commit();
				}
				
				stopSelf();
			} else {
				stopSelf();
			}
		} catch (Exception e) {
			// This also covers a null response, a version string that is not a number, and a
			// package lookup failure.
			stopSelf();
		}
	}
	
}
