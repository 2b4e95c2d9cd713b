/*
 * Lets the user compose a character preview from stored part lists and save it as a new database
 * row or as an update to an existing one. onCreate wires the buttons, reads the "edit" and
 * "ddm_id" extras and starts readDatabase. That task loads the six part arrays off the UI thread
 * and then either loads the stored entry or picks random parts; on completion it fills the name
 * field and draws the preview. Part buttons open PopupSelectPart for a result, and
 * onActivityResult uses the remembered part kind plus the returned index to swap one part.
 * Backgrounds cycle through bg_index with wraparound, from the Next and Previous buttons or from
 * horizontal flings.
 */
package com.ixlelix.dendenmushicallerid.lite;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tapjoy.Tapjoy;

import java.util.Random;

public class ActivityDDMCreate extends BaseActivity implements View.OnClickListener{
	/**
	 * Request code given to every startActivityForResult call here; onActivityResult acts only on
	 * results carrying it.
	 */
	private static int POPUP_SELECT_PART_CODE = 0;
	private int ddm_id;
	/**
	 * part holds the kind of part the last popup was opened for, so onActivityResult knows which
	 * array the returned index belongs to.
	 */
	private String ddm_name, part;
	/**
	 * True when editing an existing row, and set true after the first insert so that later saves
	 * update that row instead of inserting again.
	 */
	private Boolean edit=false;
	private FrameLayout container;
	/**
	 * Created by the first drawDDMGraphic call and reused after that, so the container holds a
	 * single preview view.
	 */
	private ddmGraphicView ddmGraphic;
	private EditText etDDMName;
	private Bundle extras;
	/**
	 * The composition on screen; in edit mode doInBackground replaces the whole object with the
	 * stored entry.
	 */
	private ddm previewDDM;
	private DatabaseAdapter dAdapter;
	private ImageButton bSave,bBody,bAccessory,bShell,bMouth,bEyes,bShuffle,bNext,bPrevious;
    /**
     * Filled by readDatabase and null until it runs; popup indexes, random picks and bg_index all
     * index into these arrays.
     */
    private ddmPart[] bodies,shells,mouths,eyes,accessories,backgrounds;
    private Random randomGenerator;
    /**
     * Position of previewDDM.background within backgrounds, kept in step so stepping starts from
     * the background shown.
     */
    private int bg_index=0;
    /**
     * Non-cancelable dialog shown while readDatabase loads data.
     */
    private Dialog loading;
    
	//Admob
	private RelativeLayout llCreate;
	private AdView adView;
	
	//Google Analytics
	private Tracker trackerGA;

    
	/**
	 * Horizontal swipes step through backgrounds: e1 is the down event, e2 the end. A swipe to the
	 * left moves forward and one to the right moves back, wrapping at both ends. Example with 4
	 * backgrounds: bg_index 3 plus a left swipe gives 0, and bg_index 0 plus a right swipe gives
	 * 3.
	 */
	GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

	        // Minimum horizontal travel in pixels; velocity is not used, and a shorter move
	        // changes nothing.
	        float sensitvity = 50;

	        if((e1.getX() - e2.getX()) > sensitvity){
		          if(bg_index==backgrounds.length - 1){
		        	  bg_index=0;
		          }else{
		        	  bg_index++;
		          }
		          previewDDM.background = backgrounds[bg_index];
		          drawDDMGraphic();

	        }else if((e2.getX() - e1.getX()) > sensitvity){
		          if(bg_index==0){
		        	  bg_index = backgrounds.length - 1;
		          }else{
		        	  bg_index--;
		          }
		          previewDDM.background = backgrounds[bg_index];
		          drawDDMGraphic();
	        }
	        return super.onFling(e1, e2, velocityX, velocityY);
	    }
	};
	/**
	 * Fed by onTouchEvent so flings on the activity reach the listener above.
	 */
	GestureDetector gestureDetector = new GestureDetector(simpleOnGestureListener);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ddm_create);
		// Transparent-themed dialog whose content is the loading layout.
		this.loading = new Dialog(this, R.style.Theme_Transparent);
		this.loading.setContentView(R.layout.loading);
		this.loading.setCancelable(false);
		this.container = (FrameLayout) findViewById(R.id.canvasContainer);
		this.etDDMName = (EditText) findViewById(R.id.etDDMName);
		
		this.randomGenerator = new Random();
		
		this.bSave = (ImageButton) findViewById(R.id.bSave);
		this.bSave.setOnClickListener(this);
		this.bAccessory = (ImageButton) findViewById(R.id.bAccessory);
		this.bAccessory.setOnClickListener(this);
		this.bBody = (ImageButton) findViewById(R.id.bBody);
		this.bBody.setOnClickListener(this);
		this.bShell = (ImageButton) findViewById(R.id.bShell);
		this.bShell.setOnClickListener(this);
		this.bMouth = (ImageButton) findViewById(R.id.bMouth);
		this.bMouth.setOnClickListener(this);
		this.bEyes = (ImageButton) findViewById(R.id.bEyes);
		this.bEyes.setOnClickListener(this);
		this.bNext = (ImageButton) findViewById(R.id.bNext);
		this.bNext.setOnClickListener(this);
		this.bPrevious = (ImageButton) findViewById(R.id.bPrevious);
		this.bPrevious.setOnClickListener(this);
		this.bShuffle = (ImageButton) findViewById(R.id.bShuffle);
		this.bShuffle.setOnClickListener(this);
		
		//get Intent extras
		extras = getIntent().getExtras();
		// With no extras, edit stays false and ddm_id stays 0, so a new entry is built.
		if(extras!=null){
			edit = extras.getBoolean("edit");
			ddm_id = extras.getInt("ddm_id");
		}
		
		// Empty holder whose part fields the non-edit branch of doInBackground fills in.
		previewDDM = new ddm();
		
        // Load parts in background, plus the edited DDM if any
        new readDatabase().execute();
        
		// Admob
		this.adView = new AdView(this);
		this.adView.setAdSize(getAdmobAdViewSizes(false));
		this.adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		this.llCreate = (RelativeLayout) findViewById(R.id.llCreate);
		this.llCreate.addView(this.adView);
 
		// Initiate a generic request to load it with an ad
		AdRequest adRequest = new AdRequest.Builder().build();
		this.adView.loadAd(adRequest);
		
		// Google Analytics
		this.trackerGA = ((AnalyticsApp) getApplication()).getTracker(AnalyticsApp.TrackerName.APP_TRACKER);
		this.trackerGA.setScreenName("Activity: Create Den Den Mushi");
		this.trackerGA.send(new HitBuilders.ScreenViewBuilder().build());
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Reports activity start to Analytics and Tapjoy; onStop makes the matching stop calls.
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
	 * Renders previewDDM. The first call builds the view from the current parts and adds it to the
	 * container; later calls hand the parts to changeParts on the same view. An OutOfMemoryError
	 * is sent to Analytics as a non-fatal exception with its stack trace, and the activity then
	 * finishes.
	 */
	private void drawDDMGraphic(){
		try{
			if(ddmGraphic==null){
				ddmGraphic = new ddmGraphicView(this, ddmGraphicView.MODE_SIMPLE_DISPLAY, previewDDM.body, previewDDM.shell, previewDDM.eye, previewDDM.mouth, previewDDM.accessory, previewDDM.background);
				container.addView(ddmGraphic);
			}else{
				ddmGraphic.changeParts(previewDDM.body, previewDDM.shell, previewDDM.eye, previewDDM.mouth, previewDDM.accessory, previewDDM.background);
			}
		}catch(OutOfMemoryError exception){
			this.trackerGA.send(new HitBuilders.ExceptionBuilder()
	        .setDescription("OutOfMemoryError:" + Log.getStackTraceString(exception))
	        .setFatal(false)
	        .build());
			finish();
		}
	}

	@Override
	public void onClick(View view) {
		Intent i;
		switch(view.getId()){
		// Same wraparound as a left swipe; for example, with 5 backgrounds bg_index 4 becomes 0.
		case R.id.bNext:
	          if(bg_index==backgrounds.length - 1){
	        	  bg_index=0;
	          }else{
	        	  bg_index++;
	          }
	          previewDDM.background = backgrounds[bg_index];
	          drawDDMGraphic();
			break;
		case R.id.bPrevious:
	          // Same wraparound as a right swipe; bg_index 0 becomes the last index.
	          if(bg_index==0){
	        	  bg_index = backgrounds.length - 1;
	          }else{
	        	  bg_index--;
	          }
	          previewDDM.background = backgrounds[bg_index];
	          drawDDMGraphic();
			break;
		// Each part button records its kind and sends the popup that kind plus all five current
		// part ids; the background id is not sent.
		case R.id.bBody:
			part = "body";
			i = new Intent(getApplicationContext(), PopupSelectPart.class);
			i.putExtra("part", "body");
			i.putExtra("body_id", previewDDM.body.part_id);
			i.putExtra("shell_id", previewDDM.shell.part_id);
			i.putExtra("eye_id", previewDDM.eye.part_id);
			i.putExtra("mouth_id", previewDDM.mouth.part_id);
			i.putExtra("accessory_id", previewDDM.accessory.part_id);
			startActivityForResult(i, POPUP_SELECT_PART_CODE);
			break;
		case R.id.bShell:
			part = "shell";
			i = new Intent(getApplicationContext(), PopupSelectPart.class);
			i.putExtra("part", "shell");
			i.putExtra("body_id", previewDDM.body.part_id);
			i.putExtra("shell_id", previewDDM.shell.part_id);
			i.putExtra("eye_id", previewDDM.eye.part_id);
			i.putExtra("mouth_id", previewDDM.mouth.part_id);
			i.putExtra("accessory_id", previewDDM.accessory.part_id);
			startActivityForResult(i, POPUP_SELECT_PART_CODE);
			break;
		case R.id.bMouth:
			part = "mouth";
			i = new Intent(getApplicationContext(), PopupSelectPart.class);
			i.putExtra("part", "mouth");
			i.putExtra("body_id", previewDDM.body.part_id);
			i.putExtra("shell_id", previewDDM.shell.part_id);
			i.putExtra("eye_id", previewDDM.eye.part_id);
			i.putExtra("mouth_id", previewDDM.mouth.part_id);
			i.putExtra("accessory_id", previewDDM.accessory.part_id);
			startActivityForResult(i, POPUP_SELECT_PART_CODE);
			break;
		case R.id.bEyes:
			part = "eye";
			i = new Intent(getApplicationContext(), PopupSelectPart.class);
			i.putExtra("part", "eye");
			i.putExtra("body_id", previewDDM.body.part_id);
			i.putExtra("shell_id", previewDDM.shell.part_id);
			i.putExtra("eye_id", previewDDM.eye.part_id);
			i.putExtra("mouth_id", previewDDM.mouth.part_id);
			i.putExtra("accessory_id", previewDDM.accessory.part_id);
			startActivityForResult(i, POPUP_SELECT_PART_CODE);
			break;
		case R.id.bAccessory:
			part = "accessory";
			i = new Intent(getApplicationContext(), PopupSelectPart.class);
			i.putExtra("part", "accessory");
			i.putExtra("body_id", previewDDM.body.part_id);
			i.putExtra("shell_id", previewDDM.shell.part_id);
			i.putExtra("eye_id", previewDDM.eye.part_id);
			i.putExtra("mouth_id", previewDDM.mouth.part_id);
			i.putExtra("accessory_id", previewDDM.accessory.part_id);
			startActivityForResult(i, POPUP_SELECT_PART_CODE);
			break;
		// Re-picks the five parts uniformly at random; the background and bg_index stay as they
		// are.
		case R.id.bShuffle:
            previewDDM.body = bodies[randomGenerator.nextInt(bodies.length)];
            previewDDM.shell = shells[randomGenerator.nextInt(shells.length)];
            previewDDM.mouth = mouths[randomGenerator.nextInt(mouths.length)];
            previewDDM.eye = eyes[randomGenerator.nextInt(eyes.length)];
            previewDDM.accessory = accessories[randomGenerator.nextInt(accessories.length)];
            drawDDMGraphic();
			break;
		case R.id.bSave:
			// The name is saved exactly as typed, so an empty name is passed through unchanged.
			ddm_name = etDDMName.getText().toString();
			// In edit mode ddm_id names the existing row. Otherwise it receives the id of the
			// newly inserted row, narrowed to int, and later saves update that row.
			if(edit){
				dAdapter.updateDDM(ddm_id, ddm_name, previewDDM.body.part_id,
														previewDDM.shell.part_id,
														previewDDM.eye.part_id,
														previewDDM.mouth.part_id,
														previewDDM.accessory.part_id,
														previewDDM.background.part_id);
				Toast.makeText(this, this.getResources().getString(R.string.activity_create_message_updated_ddm), Toast.LENGTH_SHORT).show();
			}else{
				ddm_id = (int) dAdapter.insertDDM(ddm_name, previewDDM.body.part_id,
							previewDDM.shell.part_id,
							previewDDM.eye.part_id,
							previewDDM.mouth.part_id,
							previewDDM.accessory.part_id,
							previewDDM.background.part_id);
				edit = true;
				Toast.makeText(this, this.getResources().getString(R.string.activity_create_message_saved_ddm), Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The popup returns "index", a position in the array for the kind stored in part. With any
		// result other than RESULT_OK the preview is left unchanged.
		if (requestCode == POPUP_SELECT_PART_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				// A part value that matches no branch changes nothing, but the preview is still
				// redrawn.
				if(part.equals("body")){
					previewDDM.body = bodies[data.getExtras().getInt("index")];
				}else if(part.equals("shell")){
					previewDDM.shell = shells[data.getExtras().getInt("index")];
				}else if(part.equals("eye")){
					previewDDM.eye = eyes[data.getExtras().getInt("index")];
				}else if(part.equals("mouth")){
					previewDDM.mouth = mouths[data.getExtras().getInt("index")];
				}else if(part.equals("accessory")){
					previewDDM.accessory = accessories[data.getExtras().getInt("index")];
				}
				drawDDMGraphic();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onDestroy() {
		// Teardown releases the preview view before emptying the container, closes the database
		// and nulls the adapter, and dismisses the dialog if it is still showing, all before
		// super.onDestroy.
		if (ddmGraphic!=null)
			ddmGraphic.destroyView();
		container.removeAllViews();
		if (dAdapter!=null)
			dAdapter.close();
		dAdapter = null;
		if (loading.isShowing())
			loading.dismiss();
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		// Resumes the ad view along with the activity; onPause pauses it before the activity
		// pauses.
		if (this.adView != null) {
			this.adView.resume();
		}
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		if (this.adView != null) {
			this.adView.pause();
		}
		super.onPause();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    // Every touch on the activity goes to the gesture detector, and its return value becomes
	    // the result.
	    return gestureDetector.onTouchEvent(event);
	}

	/**
	 * Loads all part lists and the starting composition in the background, then updates the UI on
	 * the main thread.
	 */
	private class readDatabase extends AsyncTask<Void, Void, Void> {

		 @Override
		 protected void onPreExecute() {
	      // Shows the dialog only if it is not already showing; any exception from show is ignored
	      // and loading carries on.
	      if(!loading.isShowing())
	    	try{
	    		loading.show();
	    	}catch(Exception e){}
		 }

		 @Override
		 protected void onPostExecute(Void result) {
			// The name field gets the stored name when editing, or a default label otherwise;
			// drawing happens before the dialog is dismissed.
			if(edit){
				etDDMName.setText(previewDDM.name);
			}else{
				etDDMName.setText("My Den Den Mushi");
			}
			drawDDMGraphic();
	      if (loading != null && loading.isShowing()) {
	        try {
	          loading.dismiss();
	        } catch (Exception e) {
	        }
	      }
		 }

		@Override
		protected Void doInBackground(Void... params) {
			// The adapter is opened once here and then reused by saves in onClick until onDestroy
			// closes it.
			if(dAdapter==null){
				dAdapter = new DatabaseAdapter(ActivityDDMCreate.this);
				dAdapter.openToRead();
			}
			bodies = dAdapter.getParts("body");
			shells = dAdapter.getParts("shell");
			mouths = dAdapter.getParts("mouth");
			eyes = dAdapter.getParts("eye");
			accessories = dAdapter.getParts("accessory");
			backgrounds = dAdapter.getParts("background");
			// Editing replaces previewDDM with the stored entry and its parts. A new entry gets a
			// random pick from each list, background included, and each list must be non-empty.
			// bg_index follows the background shown, so Next and Previous step from it.
			if(edit){
				// The id is passed as a string. If no background's part_id equals the stored one,
				// bg_index keeps its earlier value, 0 on first load.
				previewDDM=dAdapter.getDDMWithParts(ddm_id+"");
				for(int i=0; i<backgrounds.length; i++)
					if(backgrounds[i].part_id.equals(previewDDM.background.part_id))
						bg_index = i;
			}else{
	            previewDDM.body = bodies[randomGenerator.nextInt(bodies.length)];
	            previewDDM.shell = shells[randomGenerator.nextInt(shells.length)];
	            previewDDM.mouth = mouths[randomGenerator.nextInt(mouths.length)];
	            previewDDM.eye = eyes[randomGenerator.nextInt(eyes.length)];
	            previewDDM.accessory = accessories[randomGenerator.nextInt(accessories.length)];
	            bg_index = randomGenerator.nextInt(backgrounds.length);
	            previewDDM.background = backgrounds[bg_index];
			}
			return null;
		}
	}
}
