/*
 * Base class for the app's activities that adds a connectivity check and an ad banner size choice.
 * isNetworkOnline checks the mobile network and then Wi-Fi. getAdmobAdViewSizes picks a size from
 * the screen's dp dimensions and reports each choice to analytics.
 */
package com.ixlelix.dendenmushicallerid.lite;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Random;

public class BaseActivity extends Activity {
		
	/**
	 * Returns true only when the mobile or Wi-Fi network reports CONNECTED; other network types, a
	 * null result or any exception give false.
	 */
	public boolean isNetworkOnline() {
        boolean status=false;
        try{
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (netInfo != null && netInfo.getState()==NetworkInfo.State.CONNECTED) {
                status= true;
            } else {
                netInfo= cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if(netInfo!=null && netInfo.getState()==NetworkInfo.State.CONNECTED)
                    status= true;
            }
        } catch(Exception e){
            status=false;
        }
        return status;
    }
	
	public AdSize getAdmobAdViewSizes(boolean largeBanner){
		AdSize size = AdSize.SMART_BANNER;
		
		Tracker trackerGA = ((AnalyticsApp) getApplication()).getTracker(AnalyticsApp.TrackerName.APP_TRACKER);
		
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Pixels divided by density give dp; 1080 px at density 3 is 360 dp wide, which lands in
        // the phone branch.
        float screenHeight = displayMetrics.heightPixels / displayMetrics.density;
        float screenWidth = displayMetrics.widthPixels / displayMetrics.density;
        
        // Sizes are tested from largest to smallest, so a screen that meets several thresholds
        // gets the first one it meets.
        if(screenWidth >= 728 && screenHeight >= 90){ //Tablet
        	size = AdSize.LEADERBOARD;
        	// Send size info to GA
	        trackerGA.send(new HitBuilders.EventBuilder("Admob Banner Size", "LEADERBOARD").build());
        }
        else if(screenWidth >= 468 && screenHeight >= 60){ //Tablet
        	size = AdSize.FULL_BANNER;
        	// Send size info to GA
	        trackerGA.send(new HitBuilders.EventBuilder("Admob Banner Size", "FULL_BANNER").build());
        }
        else if(screenWidth >= 320 && screenHeight >= 50){ //Phones
        	if(largeBanner){
        		Random generator = new Random(); 
        		// nextInt(100) returns 0 to 99, so values 0 to 14 choose LARGE_BANNER, about 15
        		// percent of calls when largeBanner is true.
        		int i = generator.nextInt(100);
        		if(i < 15){
        			size = AdSize.LARGE_BANNER;
        			// Send size info to GA
        	        trackerGA.send(new HitBuilders.EventBuilder("Admob Banner Size", "LARGE_BANNER").build());
        		} else {
        			size = AdSize.BANNER;
        			// Send size info to GA
        	        trackerGA.send(new HitBuilders.EventBuilder("Admob Banner Size", "BANNER").build());
        		}
        	} else {
        		size = AdSize.BANNER;
        		// Send size info to GA
    	        trackerGA.send(new HitBuilders.EventBuilder("Admob Banner Size", "BANNER").build());
        	}    	
        }
        else{
        	// Used for screens narrower than 320dp or shorter than 50dp.
        	size = AdSize.SMART_BANNER;
        	// Send size info to GA
	        trackerGA.send(new HitBuilders.EventBuilder("Admob Banner Size", "SMART_BANNER").build());
        }
        
        return size;
	}
	
}
