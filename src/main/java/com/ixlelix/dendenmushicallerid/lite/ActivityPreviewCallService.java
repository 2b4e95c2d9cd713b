/*
 * Shows a preview of an incoming call for one stored ddm record chosen by an id passed in the
 * launching intent. onCreate wires the call screen, shows a loading dialog and starts a background
 * load. When the load ends, onPostExecute builds the graphic view, starts a looping ringing sound
 * and reveals the call layout. The buttons then switch the graphic's display mode, play or stop
 * the sounds and close the screen. Leaving the screen releases the players and finishes the
 * activity.
 */
package com.ixlelix.dendenmushicallerid.lite;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class ActivityPreviewCallService extends BaseActivity implements View.OnClickListener {
	
	public final static String PREFS_NAME = "ddmLitePrefsFile";
	
	private FrameLayout container;
	private ImageButton bAnswer, bDecline, bEndCall, bExit;
	private LinearLayout llIncomingCallButtons, llCallingButtonsLine;
	private RelativeLayout rlCallLayout;
	private TextView tvPhoneName, tvPhoneNumber, tvCallMessages;
	private DatabaseAdapter dAdapter;
	private ddmGraphicView ddmGraphic;
	private Dialog loading;
	private String previewDDM_ID;
	private ddm previewDDM;
	private MediaPlayer answerSound;
	private MediaPlayer ringtone;
	private Tracker trackerGA;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.call_layout);
	    rlCallLayout = (RelativeLayout) findViewById(R.id.rlCallLayout);
	    // The call layout stays hidden behind this dialog until onPostExecute makes rlCallLayout
	    // visible.
	    loading = new Dialog(this,R.style.Theme_Transparent);
        loading.setContentView(R.layout.loading);
        loading.setCancelable(false);
        // Stays up and cannot be cancelled until onPostExecute or onDestroy dismisses it.
        loading.show();
        tvPhoneName = (TextView) findViewById(R.id.tvPhoneName);
	    tvPhoneName.setText("Contact Name");
	    tvPhoneNumber = (TextView) findViewById(R.id.tvPhoneNumber);
	    tvPhoneNumber.setText("Phone Number");
	    tvCallMessages = (TextView) findViewById(R.id.tvCallMessages);
	    tvCallMessages.setText("Preview Call");
	    llIncomingCallButtons = (LinearLayout) findViewById(R.id.llIncomingCallButtons);
	    llCallingButtonsLine = (LinearLayout) findViewById(R.id.llCallingButtonsLine);
	    llIncomingCallButtons.setVisibility(View.VISIBLE);
	    bAnswer = (ImageButton) findViewById(R.id.bAnswer);
	    bAnswer.setOnClickListener(this);
	    bDecline = (ImageButton) findViewById(R.id.bDecline);
	    bDecline.setOnClickListener(this);
	    bEndCall = (ImageButton) findViewById(R.id.bEndCall);
	    bEndCall.setOnClickListener(this);
	    bExit = (ImageButton) findViewById(R.id.bExit);
	    bExit.setOnClickListener(this);
	    container = (FrameLayout) findViewById(R.id.canvasContainer);
	    Bundle bundle = getIntent().getExtras();
	    // The id extra is an int turned into the string key that getDDMWithParts takes, so 7
	    // becomes "7"; if the key is absent, Bundle.getInt yields 0 and "0" is looked up.
	    previewDDM_ID = String.valueOf(bundle.getInt("ddm_id"));
	    // Placeholder only; doInBackground replaces it with the loaded record.
	    previewDDM = new ddm();
	    new readDatabase().execute();
	    trackerGA = ((AnalyticsApp)getApplication()).getTracker(AnalyticsApp.TrackerName.APP_TRACKER);
		trackerGA.setScreenName("Activity: Preview Call Service");
		trackerGA.send(new HitBuilders.ScreenViewBuilder().build());
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    // Paired with reportActivityStop in onStop so analytics sees the whole visible session.
	    GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
	
	@Override
	protected void onStop() {
		// The players exist only once the load has finished.
		if(ringtone != null){
			if(ringtone.isPlaying()){
				ringtone.stop();
			}
			ringtone.release();
			answerSound.release();
		}
		// Leaving the screen ends the preview, so the players released above are never needed
		// again, and a load that finishes later starts none.
		finish();
	    GoogleAnalytics.getInstance(this).reportActivityStop(this);
	    super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// The view is null if the load has not finished or its creation ran out of memory.
		if(ddmGraphic != null){
			ddmGraphic.destroyView();
		}
		container.removeAllViews();
		if (loading.isShowing()) {
			loading.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bAnswer:
			// Disabled so a second tap cannot replay the answer sound and reset the display mode.
			bAnswer.setEnabled(false);
			ddmGraphic.setMode(ddmGraphicView.MODE_OPEN_DISPLAY);
			ringtone.stop();
			answerSound.start();
			llIncomingCallButtons.setVisibility(View.GONE);
			llCallingButtonsLine.setVisibility(View.VISIBLE);			
		break;
		case R.id.bDecline:
			ringtone.stop();
			ddmGraphic.setMode(ddmGraphicView.MODE_CLOSE_DISPLAY);
			// Finishing waits 300 ms so the close display mode shows before the screen goes.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					finish();
				}
			}, 300);
		break;
		case R.id.bEndCall:
			ddmGraphic.setMode(ddmGraphicView.MODE_CLOSE_DISPLAY);
			ringtone.stop();
			answerSound.start();
            // The longer 1000 ms wait leaves time for the answer sound started just above before
            // finish leads to onStop releasing the players.
            new Handler().postDelayed(new Runnable() {
				public void run() {
					finish();
				}
			}, 1000);
		break;
		case R.id.bExit:
			ringtone.stop();
			finish();
			break;
		}
	}
	
	/**
	 * Loads the record off the UI thread, then builds the view and sounds on the UI thread;
	 * onCreate starts one run per activity.
	 */
	private class readDatabase extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			if(dAdapter == null){
				dAdapter = new DatabaseAdapter(ActivityPreviewCallService.this);
				// The adapter is opened once and closed right after the single query.
				dAdapter.openToRead();
			}
			previewDDM = dAdapter.getDDMWithParts(previewDDM_ID);
			dAdapter.close();
			return null;
		}

		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(Void result) {
			// Returning here leaves the loading dialog up, for onDestroy to dismiss.
			if(isFinishing()){
				return;
			}
			try {
				// Guards against adding a second graphic view to the container.
				if(ddmGraphic == null){
					ddmGraphic = new ddmGraphicView(ActivityPreviewCallService.this,ddmGraphicView.MODE_RINGING_DISPLAY, 
									previewDDM.body, previewDDM.shell, previewDDM.eye,
									previewDDM.mouth, previewDDM.accessory, previewDDM.background);
					container.addView(ddmGraphic);
				}
			} catch (OutOfMemoryError ome) {
				trackerGA.send(new HitBuilders.ExceptionBuilder()
			    .setDescription("OutOfMemoryError:" + Log.getStackTraceString(ome))
			    .setFatal(false)
			    .build());
				finish();
			}
			answerSound = MediaPlayer.create(ActivityPreviewCallService.this, R.raw.answering);
			ringtone = MediaPlayer.create(ActivityPreviewCallService.this, R.raw.ringing);
			// Looping keeps the ringing going until the answer, decline, end or exit button stops
			// it.
			ringtone.setLooping(true);
			ringtone.start();
			rlCallLayout.setVisibility(View.VISIBLE);
			if (loading.isShowing()) {
				loading.dismiss();
			}
		}
    }
}
