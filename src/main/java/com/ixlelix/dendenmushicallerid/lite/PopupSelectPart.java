/*
 * Lets the user browse every stored variant of one part type, named by the "part" extra, and
 * preview it together with the other four current parts, then hands the chosen part id back.
 * onCreate shows a loading dialog and starts readDatabase. That task loads the five current parts
 * from their "*_id" extras and every candidate of the chosen type on a background thread, and
 * points index at the current one. Its onPostExecute draws the preview, and from then on the
 * next/previous buttons and horizontal flings move index round the list and redraw. The back press
 * returns "part_id" and "index"; these handlers read parts, so they assume the load has finished.
 */
package com.ixlelix.dendenmushicallerid.lite;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tapjoy.Tapjoy;

public class PopupSelectPart extends BaseActivity implements View.OnClickListener{

	private ImageButton bNext;
	private ImageButton bPrevious;
	private TextView tvSelectPart;
	private Bundle extras;
	/**
	 * Candidates of the selected type, in the order getParts returns them; index always points
	 * into this array.
	 */
	private ddmPart[] parts;
	private DatabaseAdapter dAdapter;
	private AsyncTask<Void, Void, Void> readTask;
	private Dialog loading;
	/**
	 * Part type key from the intent; each branch compares it with "body", "shell", "eye", "mouth"
	 * or "accessory", and any other value leaves the label unset and changes no slot on redraw.
	 */
	private String part;
	private RelativeLayout llPopupLayout;
	
	/**
	 * Current part for each slot; drawDDMGraphic overwrites only the slot named by part with
	 * parts[index], and the other four keep the values loaded from the id extras.
	 */
	private ddmPart body;
	private ddmPart shell;
	private ddmPart eye;
	private ddmPart mouth;
	private ddmPart accessory;
	
	private ddmGraphicView ddmGraphic;
	/**
	 * Position of the previewed candidate in parts; it stays 0 if the current part id is not found
	 * in the list.
	 */
	private int index = 0;
	private FrameLayout container;
	
	private Tracker trackerGA;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup_select_part);
		
		//Set loading dialog box
		loading = new Dialog(this, R.style.Theme_Transparent);
		// Not cancelable, so the user cannot dismiss it while the database load is running.
		loading.setContentView(R.layout.loading);
		loading.setCancelable(false);
		
		container = (FrameLayout)findViewById(R.id.canvasContainer);
		llPopupLayout = (RelativeLayout)findViewById(R.id.llPopupLayout);
		
		//Set next & previous button
		bNext = (ImageButton)findViewById(R.id.bNext);
		bNext.setOnClickListener(this);
		bPrevious = (ImageButton)findViewById(R.id.bPrevious);
		bPrevious.setOnClickListener(this);
		
		//Select part text
		tvSelectPart = (TextView) findViewById(R.id.tvSelectPart);
		
		// The extras must carry "part" and the five "*_id" keys; if "part" is absent, part.equals
		// throws.
		extras = getIntent().getExtras();
		part = extras.getString("part");
		if (part.equals("body"))
			tvSelectPart.setText(getResources().getString(R.string.activity_create_select_body));
		else if (part.equals("shell"))
			tvSelectPart.setText(getResources().getString(R.string.activity_create_select_shell));
		else if (part.equals("eye"))
			tvSelectPart.setText(getResources().getString(R.string.activity_create_select_eye));
		else if (part.equals("mouth"))
			tvSelectPart.setText(getResources().getString(R.string.activity_create_select_mouth));
		else if (part.equals("accessory"))
			tvSelectPart.setText(getResources().getString(R.string.activity_create_select_accessory));
		
		//Load Parts
		readTask = new readDatabase().execute();
		
		// Get tracker.
		trackerGA = ((AnalyticsApp)getApplication()).getTracker(
		    AnalyticsApp.TrackerName.APP_TRACKER);
			
		// Set screen name.
		trackerGA.setScreenName("Popup Activity: Select Part");
		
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
	
	/**
	 * A fling whose horizontal travel exceeds 50 pixels moves one step: right to left advances,
	 * left to right goes back, and both wrap at the ends. Example: e1.x = 300 and e2.x = 200 give
	 * 100 > 50, so index advances, and with 4 parts index 3 wraps to 0. Short or vertical flings
	 * change nothing.
	 */
	GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			
			float sensitvity = 50;
			
			if((e1.getX() - e2.getX()) > sensitvity){
				if (index == (parts.length-1))
					index = 0;
				else
					index++;
				drawDDMGraphic();
			}
			else if((e2.getX() - e1.getX()) > sensitvity){
				if (index == 0)
					index = parts.length-1;
				else
					index--;
				drawDDMGraphic();
			}
			
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	};
	
	/**
	 * Receives every touch event through onTouchEvent and calls simpleOnGestureListener.
	 */
	GestureDetector gestureDetector = new GestureDetector(simpleOnGestureListener);
	
	/**
	 * Shows the dialog on the UI thread, does all database work in doInBackground, then draws and
	 * reveals the layout back on the UI thread.
	 */
	private class readDatabase extends AsyncTask<Void, Void, Void>{

		@Override
		protected void onPreExecute() {
			loading.show();
		}

		@Override
		protected void onPostExecute(Void result) {
			//Draw ddm graphic
			drawDDMGraphic();
			llPopupLayout.setVisibility(View.VISIBLE);
			
			if (loading.isShowing())
				loading.dismiss();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			//Initial Database
			dAdapter = new DatabaseAdapter(PopupSelectPart.this);
			// Closing and nulling dAdapter before the method returns lets onDestroy tell whether a
			// connection is still open.
			dAdapter.openToRead();
			
			//Load part
			body = dAdapter.getPart(extras.getString("body_id"));
			shell = dAdapter.getPart(extras.getString("shell_id"));
			mouth = dAdapter.getPart(extras.getString("mouth_id"));
			eye = dAdapter.getPart(extras.getString("eye_id"));
			accessory = dAdapter.getPart(extras.getString("accessory_id"));
			parts = dAdapter.getParts(part);
			
			//Close database access
			dAdapter.close();
			dAdapter = null;
			
			// Linear scan for the entry whose part_id matches the current part of this type; the
			// first match wins, and with no match index keeps its earlier value.
			if (part.equals("body")){
				for (int i = 0; i<parts.length; i++){
					if (parts[i].part_id.equals(body.part_id)){
						index = i;
						break;
					}
				}
			}
			else if (part.equals("shell")){
				for (int i = 0; i<parts.length; i++){
					if (parts[i].part_id.equals(shell.part_id)){
						index = i;
						break;
					}
				}
			}
			else if (part.equals("eye")){
				for (int i = 0; i<parts.length; i++){
					if (parts[i].part_id.equals(eye.part_id)){
						index = i;
						break;
					}
				}
			}
			else if (part.equals("mouth")){
				for (int i = 0; i<parts.length; i++){
					if (parts[i].part_id.equals(mouth.part_id)){
						index = i;
						break;
					}
				}
			}
			else if (part.equals("accessory")){
				for (int i = 0; i<parts.length; i++){
					if (parts[i].part_id.equals(accessory.part_id)){
						index = i;
						break;
					}
				}
			}
			
			return null;
		}
		
	}
	
	/**
	 * Writes parts[index] into the slot being edited, then builds the preview view once and adds
	 * it to container, or on later calls passes all five parts to changeParts. An OutOfMemoryError
	 * is reported as a non-fatal exception and the activity finishes with no result set, so the
	 * caller receives RESULT_CANCELED.
	 */
	private void drawDDMGraphic(){
		//Modify parts
		if (part.equals("body"))
			body = parts[index];
		else if (part.equals("shell"))
			shell = parts[index];
		else if (part.equals("eye"))
			eye = parts[index];
		else if (part.equals("mouth"))
			mouth = parts[index];
		else if (part.equals("accessory"))
			accessory = parts[index];
		
		//Draw DDM graphic
		try{
			if (ddmGraphic == null){
				ddmGraphic = new ddmGraphicView(this, ddmGraphicView.MODE_SELECT_PART, body, shell, eye, mouth, accessory, null);
				container.addView(ddmGraphic);
			} else {
				ddmGraphic.changeParts(body, shell, eye, mouth, accessory, null);				
			}
		}
		catch(OutOfMemoryError e){
	    	trackerGA.send(new HitBuilders.ExceptionBuilder()
				.setDescription("OutOfMemoryError:" + Log.getStackTraceString(e))
				.setFatal(false)
				.build()
			);
	    	finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		// A load still running closes the adapter itself, and once cancelled it skips
		// onPostExecute.
		if (!readTask.cancel(false) && dAdapter != null)
			dAdapter.close();
		if (loading.isShowing())
			loading.dismiss();
		
		// Releases the preview view before it is detached from the container.
		if (ddmGraphic != null)
			ddmGraphic.destroyView();
		
		container.removeAllViews();
		
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// The result is the launching intent, so all of its original extras go back along with
		// part_id and index.
		Intent extra = getIntent();
		extra.putExtra("part_id", parts[index].part_id);
		extra.putExtra("index", index);
		setResult(RESULT_OK, extra);
		
		if (ddmGraphic != null)
			ddmGraphic.destroyView();
		
		container.removeAllViews();
		
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// Same wrap-around stepping as a fling: with 5 parts, bPrevious at index 0 moves to 4, and
		// bNext at index 4 moves to 0.
		switch(v.getId()){
		case R.id.bNext:
			if (index == (parts.length-1))
				index = 0;
			else
				index++;
			drawDDMGraphic();
			break;
			
		case R.id.bPrevious:
			if (index == 0)
				index = parts.length-1;
			else
				index--;
			drawDDMGraphic();
			break;
		}
	}
	
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// Every touch is passed to the gesture detector, whose return value decides whether the
    	// event counts as consumed.
    	return gestureDetector.onTouchEvent(event);
    }

}
