/*
 * Shows stored records loaded from a database one at a time in a graphic view, and lets the user
 * page through them with buttons, horizontal swipes or a list popup, then edit, delete, preview,
 * assign to contacts, save as an image or share the current one. onCreate builds the views and
 * starts readDatabase, whose onPostExecute calls drawDDMGraphic; every navigation path changes the
 * shared index and calls drawDDMGraphic again. Sharing captures the container's drawing cache to a
 * file and opens a chooser. When the chooser returns, ConnectToServer reports the share to a web
 * service, and readJsonResponse counts it in preferences while the count is below five.
 */
package com.ixlelix.dendenmushicallerid.lite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.ixlelix.dendenmushicallerid.lite.AnalyticsApp.TrackerName;
import com.tapjoy.Tapjoy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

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

public class ActivityDDMChoose extends BaseActivity implements OnClickListener{

	/**
	 * Request code for the list popup; onActivityResult reads the chosen index from its result.
	 */
	private static int POPUP_SELECT_DDM_CODE = 2;
	/**
	 * Request code for the share chooser; its return triggers the share-counting request in
	 * onActivityResult.
	 */
	private static int SHARE_DEN_DEN_MUSHI = 323;
	private DatabaseAdapter dAdapter;
	private SharedPreferences prefs;
	private Dialog loading;
	private RelativeLayout llChoose;
	private AdView adView;
	private Tracker trackerGA;
	private FrameLayout container;
	private TextView tvDDMName;
	private ImageButton bPreview, bNext, bPrevious, bEdit, bDelete, bSelect, bList, bShare, bCreateImage;
	private ImageView watermark;
	private LinearLayout watermarkLL;
	/**
	 * Filled by readDatabase and re-read after a delete; index selects the current record and is
	 * kept between 0 and ddms.length - 1 by wrapping at both ends.
	 */
	private ddm[] ddms;
	private ddmGraphicView ddmGraphic;
	private int index = 0;
	/**
	 * Written on the ConnectToServer background thread, reset in its onPreExecute and read in its
	 * onPostExecute.
	 */
	private boolean failed = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ddm_choose);
		
		// The same preferences file holds user_hash for the request URL and the daily_shares
		// counter.
		prefs = getSharedPreferences("ddmLitePrefsFile", MODE_PRIVATE);
		// Not cancelable, so the user waits while a task runs; both AsyncTasks show and dismiss
		// this one dialog.
		loading = new Dialog(this, R.style.Theme_Transparent);
		loading.setContentView(R.layout.loading);
		loading.setCancelable(false);
		
		// Initialise views and buttons
		container = (FrameLayout) findViewById(R.id.canvasContainer);
		tvDDMName = (TextView) findViewById(R.id.tvDDMName);
		bPreview = (ImageButton) findViewById(R.id.bPreview);
		bPreview.setOnClickListener(this);
		bNext = (ImageButton) findViewById(R.id.bNext);
		bNext.setOnClickListener(this);
		bPrevious = (ImageButton) findViewById(R.id.bPrevious);
		bPrevious.setOnClickListener(this);
		bEdit = (ImageButton) findViewById(R.id.bEdit);
		bEdit.setOnClickListener(this);
		bDelete = (ImageButton) findViewById(R.id.bDelete);
		bDelete.setOnClickListener(this);
		bSelect = (ImageButton) findViewById(R.id.bSelect);
		bSelect.setOnClickListener(this);
		bShare = (ImageButton) findViewById(R.id.bShare);
		bShare.setOnClickListener(this);
		bList = (ImageButton) findViewById(R.id.bList);
		bList.setOnClickListener(this);
		bCreateImage = (ImageButton) findViewById(R.id.bCreateImage);
		bCreateImage.setOnClickListener(this);
		
		// Converts dp to pixels with rounding: at density 2.0 the watermark is 170 * 2 + 0.5 =
		// 340.5, cast to 340 px wide, and 25 * 2 + 0.5 = 50.5, cast to 50 px high.
		float scale = this.getResources().getDisplayMetrics().density;
		watermark = new ImageView(this);
		watermark.setImageDrawable(this.getResources().getDrawable(R.drawable.watermark));
		watermark.setLayoutParams(new LayoutParams((int) (170 * scale + 0.5f), (int) (25 * scale + 0.5f)));
		// INVISIBLE keeps its place in the layout; it is shown only while a share image is being
		// captured.
		watermark.setVisibility(View.INVISIBLE);
		
		// A full-size layer with bottom-right gravity pins the watermark to the corner of the
		// container; drawDDMGraphic adds it after the graphic so it draws on top.
		watermarkLL = new LinearLayout(this);
		watermarkLL.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		watermarkLL.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
		watermarkLL.addView(watermark);
		
		// read from database
		new readDatabase().execute();

		// Create the adView
		adView = new AdView(this);
		adView.setAdSize(getAdmobAdViewSizes(false));
		adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		// Initiate a generic request to load it with an ad
		llChoose = (RelativeLayout) findViewById(R.id.llChoose);
		llChoose.addView(adView);
		
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		
		// GoogleAnalytics
		trackerGA = ((AnalyticsApp)getApplication()).getTracker(TrackerName.APP_TRACKER);
		trackerGA.setScreenName("Activity: Choose Den Den Mushi");
		trackerGA.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with the stop reports in onStop.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		Tapjoy.onActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		Tapjoy.onActivityStop(this);
	}
	
	/*
	 * This AsyncTask is used to load the parts from the SQLite Database
	 */
	private class readDatabase extends AsyncTask<Void, Void, Void>{
		
		@Override
		protected void onPreExecute() {
			// Any exception from show is swallowed, so the load still runs if the dialog cannot be
			// shown.
			if(!loading.isShowing()){
				try {
					loading.show();
				}catch(Exception e){
				}
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread only after doInBackground has set ddms, so the first draw has
			// data.
			drawDDMGraphic();
			if(loading.isShowing()){
				try {
					loading.dismiss();
				}catch(Exception e){
				}
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The adapter is opened once and kept until onDestroy; later runs, such as after a
			// delete, reuse it.
			if(dAdapter == null){
				dAdapter = new DatabaseAdapter(ActivityDDMChoose.this);
				dAdapter.openToRead();
			}
			ddms = dAdapter.getDDMsWithParts(false, false);
			return null;
		}
	}
	
	/**
	 * The first call builds the graphic view and the watermark layer; later calls swap the parts
	 * in that same view, so the container keeps a single graphic view.
	 */
	private void drawDDMGraphic(){
		try{
			if(ddmGraphic == null){
				ddmGraphic = new ddmGraphicView(this, ddmGraphicView.MODE_SIMPLE_DISPLAY, 
						ddms[index].body, ddms[index].shell, 
						ddms[index].eye, ddms[index].mouth, 
						ddms[index].accessory, ddms[index].background);
				container.addView(ddmGraphic);
				container.addView(watermarkLL);
			}else{
				ddmGraphic.changeParts(ddms[index].body, ddms[index].shell, 
						ddms[index].eye, ddms[index].mouth, 
						ddms[index].accessory, ddms[index].background);
			}
		}catch(OutOfMemoryError e){
			// An OutOfMemoryError while building or updating the graphic is reported as non-fatal
			// and the activity is finished.
			trackerGA.send(new HitBuilders.ExceptionBuilder()
			.setDescription("OutOfMemoryError:"+android.util.Log.getStackTraceString(e))
			.setFatal(false)
			.build());
			finish();
		}
		tvDDMName.setText(ddms[index].name);
		// Visibility is set on every draw because the same buttons serve every record; records
		// that are not editable hide edit and delete.
		if(!ddms[index].editable){
			bDelete.setVisibility(View.GONE);
			bEdit.setVisibility(View.GONE);
		}else{
			bDelete.setVisibility(View.VISIBLE);
			bEdit.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.bNext:
			// Wraps at the ends: with 3 records, Next from index 2 goes to 0, and Previous from 0
			// goes to 2.
			if(index == ddms.length -1)
				index = 0;
			else
				index ++;
			drawDDMGraphic();
			break;
		case R.id.bPrevious:
			if(index == 0)
				index = ddms.length -1;
			else
				index --;
			drawDDMGraphic();
			break;
		case R.id.bList:
			// Names keep the order of ddms, so the position the popup returns maps directly back
			// to index.
			String[] names = new String[ddms.length];
			
			for(int i=0;i < ddms.length; i++){
				names[i] = ddms[i].name;
			}
			Intent listAct = new Intent(getApplicationContext(), PopupDDMList.class);
			listAct.putExtra("ddm_names", names);
			listAct.putExtra("activity", "Choose");//To diferentiate between last activity
			startActivityForResult(listAct, POPUP_SELECT_DDM_CODE);
			break;
		case R.id.bEdit:
			
			trackerGA.send(new HitBuilders.EventBuilder("Den Den Mushi Edit", "Clicked").build());
			
			Intent actEdit = new Intent(this, ActivityDDMCreate.class);
			actEdit.putExtra("edit", true);
			actEdit.putExtra("ddm_id", ddms[index].id);
			this.startActivity(actEdit);
			// This screen finishes after starting the editor in edit mode for the current record's
			// id.
			finish();
			break;
		case R.id.bSelect:
			Gson gsonSelect = new Gson();
			Intent actSelect = new Intent(this, PopupContactsSelect.class);
			actSelect.putExtra("ddm_id", ddms[index].id);
			// Each of the six parts is turned into JSON by Gson and joined with '#' in a fixed
			// order: body, shell, eye, mouth, accessory, background. The popup receives this
			// string together with the record id.
			String ddmParts = gsonSelect.toJson(ddms[index].body)+"#"+gsonSelect.toJson(ddms[index].shell)+
					"#"+gsonSelect.toJson(ddms[index].eye)+"#"+gsonSelect.toJson(ddms[index].mouth)+
					"#"+gsonSelect.toJson(ddms[index].accessory)+"#"+gsonSelect.toJson(ddms[index].background);
			actSelect.putExtra("ddm_parts", ddmParts);
			this.startActivity(actSelect);
			break;
		case R.id.bDelete:
			new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.activity_select_ddm_dialog_delete_title))
			.setMessage(getResources().getString(R.string.activity_select_ddm_dialog_delete_message))
			.setPositiveButton(getResources().getString(R.string.activity_select_ddm_dialog_delete_yes),new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Deletes the record and re-reads the list at once so its length reflects the
					// removal. Index then steps back one, wrapping to the last, and readDatabase
					// reloads and redraws. For example, deleting index 2 of 4 leaves 3 records and
					// index 1.
					dAdapter.deleteDDM(ddms[index].id);
					ddms = dAdapter.getDDMsWithParts(false, false);
					if(index == 0)
						index = ddms.length - 1;
					else
						index --;
					new readDatabase().execute();
					
					trackerGA.send(new HitBuilders.EventBuilder("Den Den Mushi Delete", "Deleted").build());
					Toast.makeText(ActivityDDMChoose.this, getResources().getString(R.string.toast_message_deleted_ddm), Toast.LENGTH_SHORT).show();
				}
			}).setNegativeButton(getResources().getString(R.string.activity_select_ddm_dialog_delete_no), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();
			
			break;
		case R.id.bShare:
			// Sharing needs a connection because the chooser's return sends a request to the
			// server.
			if(isNetworkOnline())
				shareDenDenMushiImage();
			else
				Toast.makeText(ActivityDDMChoose.this, getResources().getString(R.string.facebook_internet_connection), Toast.LENGTH_SHORT).show();
			break;
		case R.id.bPreview://preview a call
			Intent previewAct = new Intent(this, ActivityPreviewCallService.class);
			previewAct.putExtra("ddm_id", ddms[index].id);
			this.startActivity(previewAct);
			break;
		case R.id.bCreateImage:
			new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.activity_select_ddm_dialog_save_img_title))
			.setMessage(getResources().getString(R.string.activity_select_ddm_dialog_save_img_message))
			.setPositiveButton(getResources().getString(R.string.activity_select_ddm_dialog_save_img_yes),new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The success toast appears only when saveImage returns true; saveImage shows
					// its own error toast on failure.
					if(saveImage()){
						trackerGA.send(new HitBuilders.EventBuilder("Den Den Mushi Create Image", "Image Created").build());
						Toast.makeText(ActivityDDMChoose.this,
								getResources().getString(R.string.activity_select_ddm_dialog_save_img_success_toast), 
								Toast.LENGTH_SHORT).show();
					}
				}
			}).setNegativeButton(getResources().getString(R.string.activity_select_ddm_dialog_save_img_no), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();
			break;
		}
	}
	private void shareDenDenMushiImage(){

		// The watermark is made visible before the capture so it is part of the shared bitmap; the
		// finally block hides it again.
		watermark.setVisibility(View.VISIBLE);
		
		File folder = new File(Environment.getExternalStorageDirectory(), "dendenmushicallerid");
		if(!folder.exists()){
			folder.mkdirs();
		}
		
		// The drawing cache holds the container's current rendering, graphic plus watermark; the
		// finally block disables it again.
		container.setDrawingCacheEnabled(true);
		Bitmap bitmap = container.getDrawingCache();
		// A fixed file name, so each share overwrites the previous image.
		File file = new File(Environment.getExternalStorageDirectory()+"/dendenmushicallerid", "myDenDenMushi.png");
		FileOutputStream ostream = null;
		
		try{
			if(!file.exists())
				file.createNewFile();
			ostream = new FileOutputStream(file);
			// Written as JPEG at quality 100, matching the image/jpeg type of the share intent.
			bitmap.compress(CompressFormat.JPEG, 100, ostream);
			ostream.close();
			
			container.invalidate();
		}catch(Exception e){
			trackerGA.send(new HitBuilders.ExceptionBuilder()
			.setDescription("Exception:"+android.util.Log.getStackTraceString(e))
			.setFatal(false)
			.build());
			
			Toast.makeText(ActivityDDMChoose.this, getResources().getString(R.string.toast_message_share_create_image_error), Toast.LENGTH_SHORT).show();
			// The finally block still runs after this return. The file, old or partly written, is
			// deleted so that the chooser does not open with it.
			if(ostream != null)
				try{ ostream.close(); }catch(IOException ce){}
			file.delete();
			return;
		}finally{
			container.setDrawingCacheEnabled(false);	
			// After a successful write the file exists and the chooser opens; its result returns
			// to onActivityResult under SHARE_DEN_DEN_MUSHI.
			if(file.exists() == true){
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("image/jpeg");
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
				startActivityForResult(Intent.createChooser(shareIntent, getResources().getString(R.string.activity_select_button_share)), SHARE_DEN_DEN_MUSHI);
				
			}else{
				Toast.makeText(ActivityDDMChoose.this, getResources().getString(R.string.facebook_image_upload_error), Toast.LENGTH_SHORT).show();
			}
			
			watermark.setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * Returns true when a new file was written and a media-store row was inserted, or when a file
	 * of that name already exists; otherwise returns false.
	 */
	private boolean saveImage(){
		boolean imageSaved = false;
		
		container.setDrawingCacheEnabled(true);
		Bitmap bitmap = container.getDrawingCache();
		
		File folder = new File(Environment.getExternalStorageDirectory(), "dendenmushicallerid");
		if(!folder.exists()){
			folder.mkdirs();
		}
		
		// The file is named after the record, so two records with the same name map to one file,
		// and the second save returns true without writing anything.
		File file = new File(Environment.getExternalStorageDirectory()+"/dendenmushicallerid", ddms[index].name+".png");
		FileOutputStream ostream = null;

		try{
			if(!file.exists()){
				file.createNewFile();

				ostream = new FileOutputStream(file);
				bitmap.compress(CompressFormat.PNG, 100, ostream);
				ostream.close();
				imageSaved = true;
				
				container.invalidate();
			}else{
				// An existing image counts as saved, and its gallery row is already there
				return true;
			}
		}catch(Exception e){
			// A partly written file is deleted, so that it is not taken for a saved image later.
			if(ostream != null)
				try{ ostream.close(); }catch(IOException ce){}
			file.delete();
			trackerGA.send(new HitBuilders.ExceptionBuilder()
			.setDescription("Exception:"+android.util.Log.getStackTraceString(e))
			.setFatal(false)
			.build());
			
			Toast.makeText(ActivityDDMChoose.this, getResources().getString(R.string.toast_message_share_create_image_error), Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}finally{
			container.setDrawingCacheEnabled(false);	
			// This also runs after the early return above, and after an exception. Only a file
			// written just now gets a gallery row, and the insert result then decides the value.
			if(imageSaved){
				ContentValues image = new ContentValues();
				
				image.put(Images.Media.TITLE, ddms[index].name);
				image.put(Images.Media.DISPLAY_NAME, ddms[index].name);
				image.put(Images.Media.DATE_TAKEN, System.currentTimeMillis());
				image.put(Images.Media.DATE_ADDED, System.currentTimeMillis());
				image.put(Images.Media.MIME_TYPE, "image/png");
				image.put(MediaStore.MediaColumns.DATA, Environment.getExternalStorageDirectory()+"/dendenmushicallerid/"+ddms[index].name+".png");
				
				// Inserting the row with the file path registers the image so it appears in the
				// gallery; a null Uri makes the method return false.
				Uri uri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
				
				if(uri != null)
					imageSaved = true;
				else
					imageSaved = false;
			}
		}
		return imageSaved;
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// The list popup returns the chosen position under "index".
		if(requestCode == POPUP_SELECT_DDM_CODE && resultCode == RESULT_OK){
			index = data.getExtras().getInt("index");
			drawDDMGraphic();
		}else if(requestCode == SHARE_DEN_DEN_MUSHI){
			// The result code is not checked, so any return from the chooser counts. The request
			// is sent only while the stored count is below 5; readJsonResponse raises the count.
			if(prefs.getInt("daily_shares", 0) < 5){
				new ConnectToServer().execute();
			}
			
			trackerGA.send(new HitBuilders.EventBuilder("Den Den Mushi Share Image", "Image Shared").build());
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// Graphic resources are released before the views are removed, and the database is closed
		// and its reference cleared.
		if(ddmGraphic != null)
			ddmGraphic.destroyView();
		container.removeAllViews();
		/*
		 * Database
		 */
		if(dAdapter != null)
			dAdapter.close();
		dAdapter = null;
		// A dialog still showing when the activity is destroyed would leak its window.
		if(loading.isShowing())
			loading.dismiss();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		/*
		 * Arts
		 */
		if(ddmGraphic != null)
			ddmGraphic.startAnimation();
		/*
		 * Admob
		 */
		if(adView != null)
			adView.resume();
	}

	@Override
	protected void onPause() {
		/*
		 * Arts
		 */
		if(ddmGraphic != null)
			ddmGraphic.stopAnimation();
		/*
		 * Admob
		 */
		if(adView != null)
			adView.pause();
		super.onPause();
	}
	/*
	 *  AsyncTask for webservice
	 */
	private class ConnectToServer extends AsyncTask<String, Void, JSONObject>{

		@Override
		protected void onPreExecute() {
			// Reset on the UI thread before the background work starts, so an earlier failure does
			// not carry into this request.
			failed = false;
			if(!loading.isShowing()){
				try{
					loading.show();
				}catch(Exception e){
				}
			}
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject json = null;
			// When offline, null is returned and failed stays false, so onPostExecute shows no
			// toast.
			if(isNetworkOnline()){

				String jsonURL = "http://www.ddm-services.example/wp-content/plugins/wgn_ddm_web_services/json/earning_coins.php";
		
				jsonURL = createURLWithValues(jsonURL);
		
				HttpGet jsonIdeasrequest = new HttpGet(jsonURL);
		
				AndroidHttpClient jsonIdeasClient = AndroidHttpClient.newInstance("Android");
		
				try{
					HttpResponse jsonIdeasRespond = jsonIdeasClient.execute(jsonIdeasrequest);
					HttpEntity entity = jsonIdeasRespond.getEntity();
		
					// A response with no entity leaves json null, so readJsonResponse is skipped.
					if(entity != null){
						String respond = EntityUtils.toString(entity);
						json = new JSONObject(respond);
					}
				}catch(IOException e){
					failed = true;
					trackerGA.send(new HitBuilders.ExceptionBuilder()
					.setDescription("IOException - DDMChoose:"+android.util.Log.getStackTraceString(e))
					.setFatal(false)
					.build());
				}catch(ParseException e){
					failed = true;
					trackerGA.send(new HitBuilders.ExceptionBuilder()
					.setDescription("ParseException:"+android.util.Log.getStackTraceString(e))
					.setFatal(false)
					.build());
				}catch(JSONException e){
					failed = true;
					trackerGA.send(new HitBuilders.ExceptionBuilder()
					.setDescription("JSONException:"+android.util.Log.getStackTraceString(e))
					.setFatal(false)
					.build());
				}finally{
					// The client is closed on every path, including each caught exception.
					jsonIdeasClient.close();
				}
			}
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			if(json != null){
				readJsonResponse(json);
			}
			if(failed){
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.activity_get_beries_message_failed_connection),
						Toast.LENGTH_SHORT).show();
			}
			if(loading.isShowing()){
				try{
					loading.dismiss();
				}catch(Exception e){
				}
			}
		}
	}
	/*
	 * Builds the request URL with the user hash and the earning type
	 */
	private String createURLWithValues(String url){
		List<NameValuePair> list = new LinkedList<NameValuePair>();
		String user_hash = prefs.getString("user_hash", "");
		list.add(new BasicNameValuePair("user_hash", user_hash));
		list.add(new BasicNameValuePair("earning_type", "daily_shares"));
		String paramString = URLEncodedUtils.format(list, "utf-8");
		
		url+="?";
		url+=paramString;
		
		return url;
	}
	/*
	 * Counts the daily share when the server reports success
	 */
	private void readJsonResponse(JSONObject jObject){
		SharedPreferences.Editor editor = prefs.edit();
		try{
			// On success the counter grows by one, for example from 2 to 3; once it reaches 5,
			// onActivityResult stops sending requests.
			if(jObject.getString("status").equals("success")){
				int shares = prefs.getInt("daily_shares", 0);
				shares += 1;
				editor.putInt("daily_shares", shares);
			}else{
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.activity_get_beries_message_failed_connection), 
						Toast.LENGTH_SHORT).show();
			}

		}catch(JSONException e){
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.activity_get_beries_message_failed_connection),
					Toast.LENGTH_SHORT).show();
			trackerGA.send(new HitBuilders.ExceptionBuilder()
			.setDescription("JSONException:"+android.util.Log.getStackTraceString(e))
			.setFatal(false)
			.build());
		}
		editor.commit();
	}
	
	/*
	 * Gesture 
	 */
	SimpleOnGestureListener simpleOnGestureListener = new SimpleOnGestureListener() {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, 
				float velocityX, float velocityY) {
			float sensitvity = 50;
			// Only the horizontal distance matters. A start at x 300 and an end at x 200 gives
			// 100, which is more than 50, so the next record is shown; the mirror case shows the
			// previous one. Flings under 50 px either way change nothing.
			if((e1.getX() - e2.getX()) > sensitvity){
				if(index == ddms.length -1)
					index = 0;
				else
					index ++;
				drawDDMGraphic();
			}else if((e2.getX() - e1.getX()) > sensitvity){
				if(index == 0)
					index = ddms.length -1;
				else
					index --;
				drawDDMGraphic();
			}

			// The listener always returns the base class's result, whatever it did above.
			return super.onFling(e1, e2, velocityX, velocityY);
		}       
	};
	/**
	 * The detector gets events only through onTouchEvent below.
	 */
	GestureDetector gestureDetector = new GestureDetector(simpleOnGestureListener);
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch reaching the activity goes to the gesture detector, and its result is
		// returned as whether the event was handled.
		return gestureDetector.onTouchEvent(event);
	}
}
