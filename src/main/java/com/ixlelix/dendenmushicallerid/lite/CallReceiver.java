/*
 * Passes call broadcasts on to CallService only while the caller_id_activated preference is true.
 * It copies the broadcast's extras and adds a new_outgoing_call flag that is true only for the
 * outgoing-call action.
 */
package com.ixlelix.dendenmushicallerid.lite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class CallReceiver extends BroadcastReceiver {
	
	@Override
    public void onReceive(Context context, Intent intent) {
		// Forwards call broadcasts to the service when the caller id is activated
		SharedPreferences prefs = context.getSharedPreferences("ddmLitePrefsFile", Context.MODE_PRIVATE);
		boolean ddmActivated = prefs.getBoolean("caller_id_activated", false);
		
		if(ddmActivated) {
			Intent intentService = new Intent(context, CallService.class);
			// Extras are copied before the flag is added, so the flag replaces any extra with the
			// same name.
			intentService.putExtras(intent);
			
			// The comparison ignores case, and any other action sets the flag to false.
			if(intent.getAction().equalsIgnoreCase("android.intent.action.NEW_OUTGOING_CALL")) {
				intentService.putExtra("new_outgoing_call", true);
			} else {
				intentService.putExtra("new_outgoing_call", false);
			}
			
			context.startService(intentService);
		}
	}
	
}
