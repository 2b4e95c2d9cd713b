/*
 * Shows a full-screen overlay for phone calls and drives it from call-state intents. The overlay
 * shows the caller's contact name and number, an animated ddmGraphicView figure, and answer,
 * decline, end, speaker, mute and minimize buttons. onCreate builds the window once. Each
 * onStartCommand looks up the contact, loads the figure's six parts from SharedPreferences, and
 * switches the display based on the new state and the previous one. A Timer ticks every second
 * through a main-thread Handler to show the call duration. The buttons control the call through
 * the hidden ITelephony interface, with simulated headset-button broadcasts as a fallback.
 */
package com.ixlelix.dendenmushicallerid.lite;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.internal.telephony.ITelephony;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("HandlerLeak")
public class CallService extends Service implements OnClickListener {

	/**
	 * Preferences file holding the per-contact figure ids ("contact_ddmid_<contactId>"),
	 * "default_ddm", and each figure's serialized parts ("ddm_<id>").
	 */
	public static final String PREFS_NAME = "ddmLitePrefsFile";
	private WindowManager windowManager;
	private View callLayout;
	private LayoutParams params;

	private TextView tvPhoneName;
	private TextView tvPhoneNumber;
	private TextView tvCallMessages;

	private ImageButton bAnswer;
	private ImageButton bDecline;
	private ImageButton bEndCall;
	private ImageButton bSpeaker;
	private ImageButton bMute;
	private ImageButton bExit;

	private FrameLayout container;
	private ddmGraphicView ddmGraphic;

	private LinearLayout llCallButtons;
	private LinearLayout llIncomingCallButtons;
	private LinearLayout llCallingButtonsLine;
	private LinearLayout llCallData;

	/**
	 * Set as a side effect of getContactDDMFromNumber; it keeps the last matched contact's row id.
	 */
	private int contact_id;
	private boolean isSpeakerOn = false;
	private boolean isMicOn = true;
	/**
	 * Compared against the new state on each intent to tell an answered incoming call (RINGING
	 * then OFFHOOK) from an outgoing one (IDLE then OFFHOOK).
	 */
	private String previousPhoneState = TelephonyManager.EXTRA_STATE_IDLE;
	/**
	 * False while the overlay is shrunk to its small restore button; bExit toggles it.
	 */
	private boolean callLayoutOpen = true;

	private MediaPlayer answerSound;
	private AudioManager audioManager;
	private Tracker trackerGA;

	@SuppressLint("InflateParams")
	@Override
	public void onCreate() {
		super.onCreate();
		LayoutInflater inflater;

		// Full-screen system alert window. FLAG_NOT_FOCUSABLE keeps key input going to the windows
		// underneath while the overlay is shown.
		params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT,
				LayoutParams.TYPE_SYSTEM_ALERT,
				LayoutParams.FLAG_LAYOUT_INSET_DECOR
						| LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);

		// Top-right gravity decides where the 55dp square sits when bExit minimizes the window.
		params.gravity = Gravity.TOP | Gravity.RIGHT;

		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		callLayout = inflater.inflate(R.layout.call_layout, null);

		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		windowManager.addView(callLayout, params);

		tvPhoneName = (TextView) callLayout.findViewById(R.id.tvPhoneName);
		tvPhoneNumber = (TextView) callLayout.findViewById(R.id.tvPhoneNumber);
		tvCallMessages = (TextView) callLayout.findViewById(R.id.tvCallMessages);

		llCallButtons = (LinearLayout) callLayout.findViewById(R.id.llCallButtons);
		llIncomingCallButtons = (LinearLayout) callLayout.findViewById(R.id.llIncomingCallButtons);
		llCallingButtonsLine = (LinearLayout) callLayout.findViewById(R.id.llCallingButtonsLine);
		llCallData = (LinearLayout) callLayout.findViewById(R.id.llCallData);

		bAnswer = (ImageButton) callLayout.findViewById(R.id.bAnswer);
		bAnswer.setOnClickListener(this);

		bDecline = (ImageButton) callLayout.findViewById(R.id.bDecline);
		bDecline.setOnClickListener(this);

		bEndCall = (ImageButton) callLayout.findViewById(R.id.bEndCall);
		bEndCall.setOnClickListener(this);

		bSpeaker = (ImageButton) callLayout.findViewById(R.id.bSpeaker);
		bSpeaker.setOnClickListener(this);

		bMute = (ImageButton) callLayout.findViewById(R.id.bMute);
		bMute.setOnClickListener(this);

		bExit = (ImageButton) callLayout.findViewById(R.id.bExit);
		bExit.setOnClickListener(this);

		container = (FrameLayout) callLayout.findViewById(R.id.canvasContainer);

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		answerSound = MediaPlayer.create(this, R.raw.answering);

		// The answer chime's volume is fixed once, at creation: audible only in normal ringer mode
		// and muted in silent or vibrate mode.
		if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
			answerSound.setVolume(0.99F, 0.99F);
		} else {
			answerSound.setVolume(0F, 0F);
		}

		trackerGA = ((AnalyticsApp) getApplication()).getTracker(AnalyticsApp.TrackerName.APP_TRACKER);
		trackerGA.setScreenName("Service: Call Service");

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs for every intent, including one that ends up calling stopSelf because no figure is
		// configured.
		callLayout.setVisibility(View.VISIBLE);
		String phoneNumber = "";
		String setPhoneState;

		// Outgoing calls carry the dialed number and are treated as OFFHOOK at once. Other intents
		// carry the telephony state, and when they have no number the last stored number is
		// reused.
		if (intent.getBooleanExtra("new_outgoing_call", false)) {
			phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
			setPhoneState = TelephonyManager.EXTRA_STATE_OFFHOOK;
		} else {
			setPhoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
			phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
			if (phoneNumber == null) {
				phoneNumber = previousPhoneNumber;
			}
		}

		// An empty or null number shows the "unknown" string. Otherwise the number is replaced by
		// the contact's stored form when a contact matches.
		if (phoneNumber != null && !phoneNumber.equals("")) {
			tvPhoneNumber.setText(getContactNumberFromNumber(phoneNumber));
		} else {
			tvPhoneNumber.setText(getResources().getString(R.string.call_service_unknown_phone));
		}
		
		String phoneName = getContactNameFromNumber(phoneNumber);
		// With no contact name, the name row is hidden and the number is enlarged to 24sp bold so
		// it takes the name's place.
		if (phoneName.equals("")){
			tvPhoneName.setVisibility(View.GONE);
			tvPhoneNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			tvPhoneNumber.setTypeface(Typeface.SERIF, Typeface.BOLD);
		}else{
			tvPhoneName.setVisibility(View.VISIBLE);
			tvPhoneNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			tvPhoneNumber.setTypeface(Typeface.SERIF, Typeface.NORMAL);
			tvPhoneName.setText(phoneName);
		}

		// Returns -1 only when the contact has no figure and no default figure is set; in that
		// case the service stops without showing anything.
		int ddm_id_for_display = getContactDDMFromNumber(phoneNumber);
		if (ddm_id_for_display != -1) {

			SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			Gson gson = new Gson();
						
			// The stored value holds six JSON parts joined by '#', in the order body, shell, eye,
			// mouth, accessory, background. A missing key gives "", which splits into one element
			// and so takes the default branch.
			String[] ddm_parts_arr = prefs.getString("ddm_" + ddm_id_for_display, "").split("#");
			
			ddmPart useBodyPart;
			ddmPart useShellPart;
			ddmPart useEyePart;
			ddmPart useMouthPart;
			ddmPart useAccessorypart;
			ddmPart useBackgroundPart;

			if (ddm_parts_arr != null && ddm_parts_arr.length == 6) {
				useBodyPart = gson.fromJson(ddm_parts_arr[0], ddmPart.class);
				useShellPart = gson.fromJson(ddm_parts_arr[1], ddmPart.class);
				useEyePart = gson.fromJson(ddm_parts_arr[2], ddmPart.class);
				useMouthPart = gson.fromJson(ddm_parts_arr[3], ddmPart.class);
				useAccessorypart = gson.fromJson(ddm_parts_arr[4], ddmPart.class);
				useBackgroundPart = gson.fromJson(ddm_parts_arr[5], ddmPart.class);
			} else {
				// Stored parts are broken: flag the database for update and use default parts
				SharedPreferences.Editor editor = prefs.edit();
				// Storing false here marks the stored figure data as needing a rebuild. commit
				// writes it synchronously before the defaults are built.
				editor.putBoolean("databaseHasUpdatedSuccessfull", false);
				editor.commit();
				useBodyPart = new ddmPart();
				useBodyPart.part_id = "body_2";
				useBodyPart.part_type = "body";
				useBodyPart.body_type_1_coords = 55;

				useShellPart = new ddmPart();
				useShellPart.part_id = "shell_2";
				useShellPart.part_type = "shell";
				useShellPart.body_type_1_coords = 30;

				useEyePart = new ddmPart();
				useEyePart.part_id = "eye_2";
				useEyePart.part_pieces = 5;
				useEyePart.part_type = "eye";
				useEyePart.body_type_1_coords = 237;

				useMouthPart = new ddmPart();
				useMouthPart.part_id = "mouth_2";
				useMouthPart.part_pieces = 5;
				useMouthPart.part_type = "mouth";
				useMouthPart.body_type_1_coords = 70;

				useAccessorypart = new ddmPart();
				useAccessorypart.part_id = "accessory_34";
				useAccessorypart.part_type = "accessory";
				useAccessorypart.body_type_1_coords = 89;

				useBackgroundPart = new ddmPart();
				useBackgroundPart.part_id = "background_1";
				useBackgroundPart.part_type = "background";
			}
			
			try{
				// The view is built only by the first intent that reaches this point. Later
				// intents reuse it and only change its mode.
				if (ddmGraphic == null) {
					ddmGraphic = new ddmGraphicView(this, ddmGraphicView.MODE_RINGING_DISPLAY,
							useBodyPart, useShellPart, useEyePart, useMouthPart, useAccessorypart, useBackgroundPart);
					container.addView(ddmGraphic);
				}
			}catch (OutOfMemoryError e) {
				trackerGA.send(new HitBuilders.ExceptionBuilder()
				.setDescription("OutOfMemoryError:" + Log.getStackTraceString(e))
				.setFatal(false)
				.build());				
				stopSelf();
				return START_NOT_STICKY;
			}

			// Call ended: play the chime, run the closing animation, and stop the service one
			// second later so the animation is visible.
			if (TelephonyManager.EXTRA_STATE_IDLE.equals(setPhoneState)) {
				answerSound.start();
				ddmGraphic.setMode(ddmGraphicView.MODE_CLOSE_DISPLAY);
				new Handler().postDelayed(new Runnable() {
					public void run() {
						stopSelf();
					}
				}, 1000);
			} else if (TelephonyManager.EXTRA_STATE_RINGING.equals(setPhoneState)) {
				ddmGraphic.setMode(ddmGraphicView.MODE_RINGING_DISPLAY);
				llCallingButtonsLine.setVisibility(View.GONE);
				llIncomingCallButtons.setVisibility(View.VISIBLE);
				tvCallMessages.setText(getResources().getString(R.string.call_service_incoming_call_txt));
			} else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(setPhoneState)
					&& TelephonyManager.EXTRA_STATE_RINGING.equals(previousPhoneState)) {
				llIncomingCallButtons.setVisibility(View.GONE);
				llCallingButtonsLine.setVisibility(View.VISIBLE);
				timer.scheduleAtFixedRate(new mainTask(), 0, 1000);
			} else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(setPhoneState)
					&& TelephonyManager.EXTRA_STATE_IDLE.equals(previousPhoneState)
					|| 
					intent.getBooleanExtra("new_outgoing_call", false)) {
				ddmGraphic.setMode(ddmGraphicView.MODE_CALLING_DISPLAY);
				new Handler().postDelayed(new Runnable() {
					public void run() {
						ddmGraphic.setMode(ddmGraphicView.MODE_OPEN_DISPLAY);
					}
				}, 15000);
					
				llIncomingCallButtons.setVisibility(View.GONE);
				llCallingButtonsLine.setVisibility(View.VISIBLE);
				tvCallMessages.setText(getResources().getString(R.string.call_service_calling_txt));
				
				timer.scheduleAtFixedRate(new mainTask(), 1000, 1000);
			}
			
			// Both values are saved only after a figure exists, so intents that stop early do not
			// update the history.
			previousPhoneNumber = phoneNumber;
			previousPhoneState  = setPhoneState;
			
			callLayout.setVisibility(View.VISIBLE);
			
		}else{
			stopSelf();
		}
		
		return START_NOT_STICKY;
	}

	/**
	 * Runs on the Timer's background thread, so it only posts a message; the TextView is updated
	 * on the Handler's thread.
	 */
	private class mainTask extends TimerTask {
		public void run() {
			tvCallMessagesHandler.sendEmptyMessage(0);
		}
	}
	
	/**
	 * Created during construction, this Handler is bound to the service's main looper, so
	 * handleMessage may touch views. It formats `time` and then adds a second to it, so the first
	 * tick shows 0:00. For example, time = 3725000 gives 3725 s, which is 62 min 5 s, which is 1 h
	 * 2 min, and is shown as "1:02:05".
	 */
	private final Handler tvCallMessagesHandler = new Handler() {
		public void handleMessage(Message msg) {
			int seconds = time/1000;
			int minutes = seconds/60;
			seconds = seconds%60;
			int hours = minutes/60;
			minutes = minutes%60;
			time += 1000;
			
			if (hours>0) {
				tvCallMessages.setText(String.format("%d:%02d:%02d", hours, minutes, seconds));
			} else {
				tvCallMessages.setText(String.format("%d:%02d", minutes, seconds));
			}

        }
    };

	/**
	 * Elapsed call time in milliseconds, advanced only by tvCallMessagesHandler.
	 */
	private int time = 0;
	private Timer timer = new Timer();
	private String previousPhoneNumber = null;

	@Override
	public void onClick(View viewClicked) {
		switch (viewClicked.getId()) {
		case R.id.bAnswer:
			// Each call-control button disables itself to block repeat taps. It is re-enabled only
			// when every way of performing the action throws.
			bAnswer.setEnabled(false);
			ddmGraphic.setMode(ddmGraphicView.MODE_OPEN_DISPLAY);
			answerSound.start();
			acceptCall(this);
			break;
		case R.id.bDecline:
			bDecline.setEnabled(false);
			rejectCall(this);
			break;
		case R.id.bSpeaker:
			// The icon is set to the opposite of the new speaker state, so it shows what the next
			// tap will do. The mute button below follows the same pattern.
			if (isSpeakerOn) {
				bSpeaker.setImageResource(R.drawable.speaker_on);
				audioManager.setSpeakerphoneOn(false);
				isSpeakerOn = false;
			} else {
				bSpeaker.setImageResource(R.drawable.speaker_off);
				audioManager.setSpeakerphoneOn(true);
				isSpeakerOn = true;
			}
			break;
		case R.id.bEndCall:
			bEndCall.setEnabled(false);
			endCall(this);
			break;
		case R.id.bMute:
			if (isMicOn) {
				bMute.setImageResource(R.drawable.mic_on);
				audioManager.setMicrophoneMute(true);
				isMicOn = false;
			} else {
				bMute.setImageResource(R.drawable.mic_off);
				audioManager.setMicrophoneMute(false);
				isMicOn = true;
			}			
			break;
		case R.id.bExit:
			// Minimizing hides every section except the restore button and shrinks the window to
			// 55dp square. Restoring reverses each step. In both cases updateViewLayout is needed
			// to apply the changed params.
			if (callLayoutOpen) {
				callLayoutOpen = false;
				llCallButtons.setVisibility(View.GONE);
				container.setVisibility(View.GONE);
				llCallData.setVisibility(View.GONE);
				
				bExit.setImageResource(R.drawable.call_layout_restore);
				tvCallMessages.setVisibility(View.GONE);
				
				final float scale = getResources().getDisplayMetrics().density;
				
				// Converts 55dp to pixels with rounding; for example, density 2.0 gives 55*2+0.5 =
				// 110.5, which is truncated to 110.
				params.width = (int) (55 * scale + 0.5f);
				params.height = (int) (55 * scale + 0.5f);
				windowManager.updateViewLayout(callLayout, params);
			} else {
				callLayoutOpen = true;
				
				params.width = LayoutParams.MATCH_PARENT;
				params.height = LayoutParams.MATCH_PARENT;

				bExit.setImageResource(R.drawable.call_layout_minimize);
				tvCallMessages.setVisibility(View.VISIBLE);

				llCallButtons.setVisibility(View.VISIBLE);
				container.setVisibility(View.VISIBLE);
				llCallData.setVisibility(View.VISIBLE);

				windowManager.updateViewLayout(callLayout, params);
			}
			
			break;
		default:
			break;
		}
	}

	/**
	 * Returns the first PhoneLookup match's display name, or "" when there is no match or the
	 * query returns no cursor. The caller uses "" to hide the name row.
	 */
	private String getContactNameFromNumber(String number) {
		String name = "";

		Uri uri = Uri
				.withAppendedPath(
						PhoneLookup.CONTENT_FILTER_URI,
						Uri.encode(number));

		Cursor cursor = this.getContentResolver().query(uri,
				new String[] { PhoneLookup.DISPLAY_NAME }, null, null, null);
		
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			name = cursor.getString(cursor.getColumnIndex(
					PhoneLookup.DISPLAY_NAME));
		}
		if (cursor != null) {
			cursor.close();
		}

		return name;
	}

	/**
	 * Returns the contact's stored form of the number when a contact matches; otherwise it returns
	 * the input unchanged.
	 */
	private String getContactNumberFromNumber(String number) {
		String savedNumber = number;

		Uri uri = Uri
				.withAppendedPath(
						PhoneLookup.CONTENT_FILTER_URI,
						Uri.encode(number));

		Cursor cursor = this.getContentResolver().query(uri,
				new String[] { PhoneLookup.NUMBER }, null, null, null);
		
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			savedNumber = cursor.getString(cursor.getColumnIndex(
					PhoneLookup.NUMBER));
		}
		if (cursor != null) {
			cursor.close();
		}

		return savedNumber;
	}

	/**
	 * Resolves the figure id in two steps: the matched contact's own "contact_ddmid_" entry, then
	 * "default_ddm". Unknown callers therefore still get the default figure.
	 */
	private int getContactDDMFromNumber(String number) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		int ddm_id = -1;

		Uri uri = Uri
				.withAppendedPath(
						PhoneLookup.CONTENT_FILTER_URI,
						Uri.encode(number));

		Cursor cursor = this.getContentResolver().query(uri,
				new String[] { PhoneLookup._ID }, null, null, null);

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();

			// The "_id" column comes from the PhoneLookup._ID projection above.
			contact_id = cursor.getInt(cursor.getColumnIndex("_id"));
			ddm_id = prefs.getInt("contact_ddmid_" + contact_id, -1);
		}
		// Also reached when there is no contact match at all, so unknown numbers fall back to the
		// default figure.
		if (ddm_id == -1) {
			ddm_id = prefs.getInt("default_ddm", -1);
		}
		if (cursor != null) {
			cursor.close();
		}

		return ddm_id;
	}

	/**
	 * Tries three ways to answer, each used only when the one before throws. First it calls
	 * getITelephony by reflection on the runtime TelephonyManager class to silence the ringer and
	 * answer. If that fails, it sends a simulated headset plug-in, a hook-button press and
	 * release, and an unplug. If that fails too, it sends the button press and release followed by
	 * one more plug broadcast.
	 */
	private void acceptCall(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

			Class<?> c = Class.forName(tm.getClass().getName());
			Method m = c.getDeclaredMethod("getITelephony");
			m.setAccessible(true);
			ITelephony telephonyService = (ITelephony) m.invoke(tm);
			telephonyService.silenceRinger();
			telephonyService.answerRingingCall();
		} catch (Exception e) {
			// Fall back to simulating a headset button press
			try {
				Intent headSetPluggedIntent = new Intent(
						Intent.ACTION_HEADSET_PLUG);
				headSetPluggedIntent
						.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
				headSetPluggedIntent.putExtra("state", 1);
				headSetPluggedIntent.putExtra("name", "Headset");
				
				sendOrderedBroadcast(headSetPluggedIntent, null);
	
				Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
				buttonDown.putExtra(Intent.EXTRA_KEY_EVENT,
						new KeyEvent(KeyEvent.ACTION_DOWN,
								KeyEvent.KEYCODE_HEADSETHOOK));
				// The media-button broadcasts are ordered and reach only receivers that hold
				// CALL_PRIVILEGED.
				context.sendOrderedBroadcast(
						buttonDown,
						"android.permission.CALL_PRIVILEGED");
	
				Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
				buttonUp.putExtra(Intent.EXTRA_KEY_EVENT,
						new KeyEvent(KeyEvent.ACTION_UP,
								KeyEvent.KEYCODE_HEADSETHOOK));
				context.sendOrderedBroadcast(
						buttonUp,
						"android.permission.CALL_PRIVILEGED");
				
				Intent headSetUnPluggedIntent = new Intent(
						Intent.ACTION_HEADSET_PLUG);
				headSetUnPluggedIntent
						.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
				headSetUnPluggedIntent.putExtra("state", 0);
				headSetUnPluggedIntent.putExtra("name", "Headset");
				sendOrderedBroadcast(headSetUnPluggedIntent, null);
			} catch (Exception ex) {
				try {
					Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
					buttonDown.putExtra(Intent.EXTRA_KEY_EVENT,
							new KeyEvent(KeyEvent.ACTION_DOWN,
									KeyEvent.KEYCODE_HEADSETHOOK));
					context.sendOrderedBroadcast(
							buttonDown,
							"android.permission.CALL_PRIVILEGED");
	
					Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
					buttonUp.putExtra(Intent.EXTRA_KEY_EVENT,
							new KeyEvent(KeyEvent.ACTION_UP,
									KeyEvent.KEYCODE_HEADSETHOOK));
					context.sendOrderedBroadcast(
							buttonUp,
							"android.permission.CALL_PRIVILEGED");
					
					Intent headSetUnPluggedIntent = new Intent(
							Intent.ACTION_HEADSET_PLUG);
					headSetUnPluggedIntent
							.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
					headSetUnPluggedIntent.putExtra("state", 1);
					headSetUnPluggedIntent.putExtra("name", "Headset");
					context.sendOrderedBroadcast(headSetUnPluggedIntent, null);
				} catch (Exception exx) {
					// Every strategy failed, so the button is made available again for another
					// attempt.
					bAnswer.setEnabled(true);
				}
			}
		}
	}

	/**
	 * Declines by calling endCall on ITelephony, obtained through reflection. The fallback is a
	 * single headset-hook key-down broadcast with no key-up.
	 */
	private void rejectCall(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

			Class<?> c = Class.forName(tm.getClass().getName());
			Method m = c.getDeclaredMethod("getITelephony");
			m.setAccessible(true);
			ITelephony telephonyService = (ITelephony) m.invoke(tm);
			telephonyService.endCall();
		} catch (Exception e) {
			try {
				Intent buttonDown = new Intent(
						Intent.ACTION_MEDIA_BUTTON);
				buttonDown.putExtra(
						Intent.EXTRA_KEY_EVENT,
						new KeyEvent(KeyEvent.ACTION_DOWN,
								KeyEvent.KEYCODE_HEADSETHOOK));
				context.sendOrderedBroadcast(
						buttonDown,
						"android.permission.CALL_PRIVILEGED");
			} catch (Exception ex) {
				bDecline.setEnabled(true);
			}
		}
	}

	/**
	 * Ends the call through ITelephony, then sends the headset plug, hook press and release, and
	 * unplug sequence. The broadcasts are in the same try block, so they run only when endCall
	 * itself did not throw. A failure in any step re-enables the button.
	 */
	private void endCall(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

			Class<?> c = Class.forName(tm.getClass().getName());
			Method m = c.getDeclaredMethod("getITelephony");
			m.setAccessible(true);
			ITelephony telephonyService = (ITelephony) m.invoke(tm);
			telephonyService.endCall();
			
			Intent headSetPluggedIntent = new Intent(Intent.ACTION_HEADSET_PLUG);
			headSetPluggedIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
			headSetPluggedIntent.putExtra("state", 1);
			headSetPluggedIntent.putExtra("name", "Headset");
			
			sendOrderedBroadcast(headSetPluggedIntent, null);
			
			Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
			buttonDown.putExtra(Intent.EXTRA_KEY_EVENT,
					new KeyEvent(KeyEvent.ACTION_DOWN,
							KeyEvent.KEYCODE_HEADSETHOOK));
			context.sendOrderedBroadcast(buttonDown, "android.permission.CALL_PRIVILEGED");

			Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
			buttonUp.putExtra(Intent.EXTRA_KEY_EVENT,
					new KeyEvent(KeyEvent.ACTION_UP,
							KeyEvent.KEYCODE_HEADSETHOOK));
			context.sendOrderedBroadcast(buttonUp, "android.permission.CALL_PRIVILEGED");
			
			Intent headSetUnPluggedIntent = new Intent(Intent.ACTION_HEADSET_PLUG);
			headSetUnPluggedIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
			headSetUnPluggedIntent.putExtra("state", 0);
			headSetUnPluggedIntent.putExtra("name", "Headset");
			sendOrderedBroadcast(headSetUnPluggedIntent, null);
		} catch (Exception e) {
			bEndCall.setEnabled(true);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Started-only service; binding is not supported.
		return null;
	}

	@Override
	public void onDestroy() {
		// The figure is destroyed before it is detached from its container. The overlay window
		// must be removed here, or it stays on screen after the service ends. Cancelling the timer
		// stops further duration ticks.
		if (ddmGraphic != null) {
			ddmGraphic.destroyView();
		}
		container.removeAllViews();

		windowManager.removeView(callLayout);
		answerSound.release();
		timer.cancel();
		super.onDestroy();
	}
}
