/*
 * Covers the main screen and what hangs off it: login with the daily gift, first-run account
 * selection and its validation, the device limit per account, stored unlocks, language switching,
 * the caller ID switch, notifications and ad sizes. login(), start(), next() and nextScreen() come
 * from AppTest. The next started activity is read after each click so every button's target can be
 * checked in order. Preferences carry state between screens, so most checks read prefs after
 * idling the looper.
 */
package com.ixlelix.dendenmushicallerid.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {

	@Test
	public void startLogsInWithDailyGiftAndOpensEveryScreen() {
		MainActivity main = login();

		// A first login shows 1,100 Beri, including the 100 daily gift checked below.
		assertEquals("1,100 Beri", ((TextView) main.findViewById(R.id.tvTotalBeries)).getText().toString());
		assertFalse(prefs.getString("user_hash", "").isEmpty());
		assertTrue(prefs.getBoolean("databaseHasUpdatedSuccessfull", false));
		// Main starts NotificationService; substring(1) drops the leading dot of the short class
		// name.
		assertEquals("NotificationService", shadowOf(main).getNextStartedService().getComponent().getShortClassName().substring(1));
		Intent gift = next(main);
		assertEquals(100, gift.getIntExtra("daily_gift_amount", 0));
		// A first login is day one of the active streak.
		assertEquals(1, gift.getIntExtra("stay_active_days", 0));

		int[] buttons = { R.id.bMyDDMs, R.id.bCreateDDM, R.id.bUnlockDDMs, R.id.bRanking, R.id.ibGetBeries, R.id.ibNews, R.id.bAbout };
		String[] screens = { "ActivityDDMChoose", "ActivityDDMCreate", "ActivityDDMUnlock", "PopupEditName", "ActivityGetBeries", "PopupNews", "PopupAboutApp" };
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			// Ranking opens PopupEditName while no user name is stored, and ActivityRanking once
			// one is.
			assertEquals(screens[i], nextScreen(main));
		}
		prefs.edit().putString("user_name", "Navigator").commit();
		main.findViewById(R.id.bRanking).performClick();
		assertEquals("ActivityRanking", nextScreen(main));
	}

	@Test
	public void firstRunAsksForTheAccountThenLogsIn() {
		MainActivity main = start(MainActivity.class);
		Intent ask = next(main);
		assertEquals("PopupSelectAccount", ask.getComponent().getShortClassName().substring(1));
		// With no stored email, main asks for the account and sets manualy_get_account so the
		// popup shows the typing field.
		assertTrue(ask.getBooleanExtra("manualy_get_account", false));

		PopupSelectAccount popup = start(PopupSelectAccount.class, ask);
		((EditText) popup.findViewById(R.id.etEmailField)).setText("pirate@example.com");
		// An address typed and confirmed with bOtherEmail closes the popup and becomes its result.
		popup.findViewById(R.id.bOtherEmail).performClick();
		assertTrue(popup.isFinishing());

		shadowOf(main).receiveResult(ask, Activity.RESULT_OK, shadowOf(popup).getResultIntent());
		idle();
		assertEquals("pirate@example.com", prefs.getString("user_email", ""));
		// Handing the result back lets main finish the login, so the email and the 1100 coins are
		// stored.
		assertEquals(1100, prefs.getInt("total_coins", 0));
	}

	@Test
	public void selectAccountRefusesEmptyAndMalformedAddresses() {
		Intent ask = new Intent(app, PopupSelectAccount.class).putExtra("manualy_get_account", true);
		PopupSelectAccount popup = start(PopupSelectAccount.class, ask);
		EditText email = (EditText) popup.findViewById(R.id.etEmailField);
		// An empty address, one with no domain and one with no '@' are each refused: the popup
		// stays open and shows the incorrect email toast.
		for (String typed : new String[] { "", "pirate@", "pirate.example.com" }) {
			email.setText(typed);
			popup.findViewById(R.id.bOtherEmail).performClick();
			assertFalse(typed, popup.isFinishing());
			assertEquals(app.getString(R.string.main_activity_toast_message_incorrect_email), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void selectAccountListsAccountsAndSwitchesToTyping() {
		Intent ask = new Intent(app, PopupSelectAccount.class).putExtra("accounts", new String[] { "a@example.com", "b@example.com" });
		PopupSelectAccount popup = start(PopupSelectAccount.class, ask);
		android.widget.ListView list = (android.widget.ListView) popup.findViewById(R.id.lvAccounts);
		assertEquals(2, list.getAdapter().getCount());

		// In list mode bOtherEmail switches to the typing field, and back then returns to the list
		// instead of closing.
		popup.findViewById(R.id.bOtherEmail).performClick();
		assertEquals(android.view.View.VISIBLE, popup.findViewById(R.id.etEmailField).getVisibility());
		popup.onBackPressed();
		assertEquals(android.view.View.VISIBLE, list.getVisibility());
		assertFalse(popup.isFinishing());

		shadowOf(list).performItemClick(1);
		assertEquals("b@example.com", shadowOf(popup).getResultIntent().getStringExtra("account"));
	}

	@Test
	public void fourthDeviceOnOneAccountAsksForAnotherAccount() {
		// Three devices on one account log in without being asked; the fourth start sets
		// exceed_limit and the popup explains the limit.
		for (int device = 1; device <= 3; device++) {
			Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device" + device);
			assertFalse(opened(login(), "PopupSelectAccount"));
		}
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device4");
		Intent ask = next(login());
		assertTrue(ask.getBooleanExtra("exceed_limit", false));
		PopupSelectAccount popup = start(PopupSelectAccount.class, ask);
		assertEquals(app.getString(R.string.main_activity_popup_exceed_devices_msg),
				((TextView) popup.findViewById(R.id.tvSelectAccountMsg)).getText().toString());
	}

	@Test
	public void failedLoginToasts() {
		// With service stopped, login cannot connect and shows the connection failure toast.
		service.stop();
		login();
		assertEquals(app.getString(R.string.activity_get_beries_message_failed_connection), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void startUnlocksWhatTheServerListsAndTheirParts() {
		// With 104 stored in unlocked_ddms, starting main unlocks it, giving four ready characters
		// and a fourth body part.
		prefs.edit().putString("unlocked_ddms", "104").commit();
		start(MainActivity.class);
		DatabaseAdapter db = new DatabaseAdapter(app).openToRead();
		assertEquals(4, db.getDDMs(false, false).length);
		assertEquals(4, db.getParts("body").length);
		db.close();
	}

	@Test
	public void dailyGiftSummary() {
		Intent gift = new Intent(app, PopupDailyGift.class).putExtra("coins_earned", 1250)
				.putExtra("daily_gift_amount", 300).putExtra("stay_active_days", 3);
		PopupDailyGift popup = start(PopupDailyGift.class, gift);
		// Numbers are formatted with grouping, so 1250 shows as 1,250.
		assertEquals("You earned 1,250 Beri, 300 of them as your daily gift. Days active in a row: 3.",
				((TextView) popup.findViewById(R.id.tvPopupDailyGiftText)).getText().toString());
	}

	@Test
	public void aboutChangesTheLanguageAndMainRedrawsInIt() {
		prefs.edit().putString("user_email", "pirate@example.com").commit();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().findViewById(R.id.bAbout).performClick();
		Intent about = shadowOf(main.get()).peekNextStartedActivityForResult().intent;
		PopupAboutApp popup = start(PopupAboutApp.class, about);
		assertEquals("1.2.0", ((TextView) popup.findViewById(R.id.tvAppVersion)).getText().toString());
		assertEquals("pirate@example.com", ((TextView) popup.findViewById(R.id.tvUserEmail)).getText().toString());
		((Spinner) popup.findViewById(R.id.sSelectLanguage)).setSelection(1);
		idle();
		popup.onBackPressed();
		// The spinner index is stored as lang when the popup closes; once main receives the
		// popup's result, it redraws its labels in the chosen language.
		assertEquals(1, prefs.getInt("lang", -1));

		shadowOf(main.get()).receiveResult(about, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
		idle();
		assertEquals("Mis personajes", ((Button) main.get().findViewById(R.id.bMyDDMs)).getText().toString());
	}

	@Test
	public void callerIdSwitchIsStored() {
		MainActivity main = login();
		CheckBox callerId = (CheckBox) main.findViewById(R.id.cbCallerId);
		assertFalse(callerId.isChecked());
		// Each click stores the new checked state in caller_id_activated, the flag CallReceiver
		// checks.
		callerId.performClick();
		assertTrue(prefs.getBoolean("caller_id_activated", false));
		callerId.performClick();
		assertFalse(prefs.getBoolean("caller_id_activated", true));
	}

	@Test
	public void notificationsForNewsAndUpdateOpenMainActivity() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
		idle();
		// News is posted under id 100 and the update notice under id 400.
		Notification news = shadowOf(manager).getNotification(100);
		Notification update = shadowOf(manager).getNotification(400);
		assertEquals("Double coins weekend", shadowOf(news).getContentText().toString());
		assertEquals("Update available: 1.2.1!", shadowOf(update).getContentText().toString());
		// Separate pending intents are needed so that each one carries its own notification extra.
		assertNotSame(news.contentIntent, update.contentIntent);
		assertEquals("app_version", shadowOf(update.contentIntent).getSavedIntent().getStringExtra("notification"));

		prefs.edit().putString("user_email", "pirate@example.com").commit();
		MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class).putExtra("notification", "news"));
		assertTrue(opened(main, "PopupNews"));
		// Opening news from its notification clears the unread count and resets the news icon to
		// button_messages.
		assertEquals(0, prefs.getInt("total_new_msgs", -1));
		assertEquals(R.drawable.button_messages, shadowOf(((ImageButton) main.findViewById(R.id.ibNews)).getDrawable()).getCreatedFromResId());
		main = start(MainActivity.class, new Intent(app, MainActivity.class).putExtra("notification", "app_version"));
		Intent store = next(main);
		// Main may start other activities first, so intents are skipped until the store link's
		// ACTION_VIEW.
		while (!Intent.ACTION_VIEW.equals(store.getAction())) {
			store = next(main);
		}
		assertEquals("market://details?id=com.ixlelix.dendenmushicallerid.lite", store.getDataString());
	}

	@Test
	public void eachNotificationIsShownOnce() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// With 121 already stored as the last viewed app version, no update notification is
		// posted; the news one is, and notification_last_event_id moves to 4.
		prefs.edit().putInt("notification_last_app_version_viewed", 121).commit();
		Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
		idle();
		assertEquals("news", shadowOf(shadowOf(manager).getNotification(100).contentIntent).getSavedIntent().getStringExtra("notification"));
		assertNull(shadowOf(manager).getNotification(400));
		assertEquals(4, prefs.getInt("notification_last_event_id", 0));

		manager.cancelAll();
		// On a second run the news was already seen, so none is posted, while the update notice is
		// posted and 121 is stored for it; a third run then posts no update notice either.
		prefs.edit().remove("notification_last_app_version_viewed").commit();
		Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
		idle();
		assertNull(shadowOf(manager).getNotification(100));
		assertEquals(121, prefs.getInt("notification_last_app_version_viewed", 0));
		manager.cancelAll();
		Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
		idle();
		assertNull(shadowOf(manager).getNotification(400));
	}

	@Test
	public void adSizeFollowsTheScreen() {
		// The default screen gets BANNER; the configured screens below get LEADERBOARD at 800dp
		// wide, FULL_BANNER at 500dp when called with true, and SMART_BANNER at 300dp.
		assertEquals(AdSize.BANNER, start(ActivityGetBeries.class).getAdmobAdViewSizes(false));
	}

	@Test
	@Config(qualifiers = "w800dp-h600dp")
	public void adSizeOnTablets() {
		assertEquals(AdSize.LEADERBOARD, start(ActivityGetBeries.class).getAdmobAdViewSizes(false));
	}

	@Test
	@Config(qualifiers = "w500dp-h600dp")
	public void adSizeOnSmallTablets() {
		assertEquals(AdSize.FULL_BANNER, start(ActivityGetBeries.class).getAdmobAdViewSizes(true));
	}

	@Test
	@Config(qualifiers = "w300dp-h600dp")
	public void adSizeOnNarrowScreens() {
		assertEquals(AdSize.SMART_BANNER, start(ActivityGetBeries.class).getAdmobAdViewSizes(false));
	}
}
