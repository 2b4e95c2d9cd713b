/*
 * Exercises the character choose screen and the screens it launches: browsing built-in and
 * user-made characters, deleting, saving as an image, sharing for coins, assigning to calls and
 * previewing a ringing call. Each test starts ActivityDDMChoose, clicks its buttons and takes the
 * next started intent. It then either checks that intent's extras or starts the target screen with
 * it, and feeds results back through receiveResult as the system would. Characters inserted
 * through DatabaseAdapter appear in the same list as the built-in ones. DeviceProvider answers the
 * contact and media store calls the code makes.
 */
package com.ixlelix.dendenmushicallerid.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class ChooseTest extends AppTest {

	private static String name(Activity activity) {
		return ((TextView) activity.findViewById(R.id.tvDDMName)).getText().toString();
	}

	private static MotionEvent at(float x) {
		// Builds a move event at the given x with a fixed y; only x differs between the two events
		// passed to onFling, so the order of the x values sets the direction.
		return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 100, 0);
	}

	private long insertMine() {
		DatabaseAdapter db = new DatabaseAdapter(app).openToWrite();
		// A user-made character with valid part ids; unlike the built-in ones it shows edit and
		// delete buttons.
		long id = db.insertDDM("Mine", "body_1", "shell_2", "eye_1", "mouth_2", "accessory_1", "background_3");
		db.close();
		return id;
	}

	private static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void browseWithButtonsFlingAndList() {
		insertMine();
		ActivityDDMChoose choose = start(ActivityDDMChoose.class);
		assertEquals("Green Caller", name(choose));
		// Built-in characters keep edit and delete hidden.
		assertEquals(View.GONE, choose.findViewById(R.id.bEdit).getVisibility());
		assertEquals(View.GONE, choose.findViewById(R.id.bDelete).getVisibility());

		choose.findViewById(R.id.bNext).performClick();
		assertEquals("Night Caller", name(choose));
		// A fling from x 300 to x 200 moves forward like bNext; the reverse fling on the next line
		// steps back to Night Caller.
		choose.simpleOnGestureListener.onFling(at(300), at(200), 0, 0);
		assertEquals("Tall Caller", name(choose));
		choose.simpleOnGestureListener.onFling(at(200), at(300), 0, 0);
		choose.findViewById(R.id.bPrevious).performClick();
		// Two steps back from Night Caller pass Green Caller and reach the user-made character, so
		// stepping back from the first built-in one wraps round.
		choose.findViewById(R.id.bPrevious).performClick();
		assertEquals("Mine", name(choose));
		assertEquals(View.VISIBLE, choose.findViewById(R.id.bEdit).getVisibility());
		assertEquals(View.VISIBLE, choose.findViewById(R.id.bDelete).getVisibility());

		choose.findViewById(R.id.bList).performClick();
		Intent list = next(choose);
		// The list popup is told which screen opened it through the activity extra.
		assertEquals("Choose", list.getStringExtra("activity"));
		PopupDDMList popup = start(PopupDDMList.class, list);
		ListView names = (ListView) popup.findViewById(R.id.lvDDMs);
		// Three built-in characters plus the inserted one.
		assertEquals(4, names.getAdapter().getCount());
		shadowOf(names).performItemClick(1);
		assertTrue(popup.isFinishing());
		// The popup's result intent is handed back as the system would; picking item 1 selects
		// Night Caller.
		shadowOf(choose).receiveResult(list, Activity.RESULT_OK, shadowOf(popup).getResultIntent());
		assertEquals("Night Caller", name(choose));
	}

	@Test
	public void deleteRemovesTheRowAndStepsBack() {
		insertMine();
		ActivityDDMChoose choose = start(ActivityDDMChoose.class);
		// Stepping back from the first built-in character reaches the user-made one, the only one
		// that shows a delete button.
		choose.findViewById(R.id.bPrevious).performClick();
		choose.findViewById(R.id.bDelete).performClick();
		confirm();
		// After deleting, the screen steps back one place, and no user-made rows remain, so
		// getDDMs(false, true) returns null.
		assertEquals("Tall Caller", name(choose));
		assertEquals(app.getString(R.string.toast_message_deleted_ddm), ShadowToast.getTextOfLatestToast());
		DatabaseAdapter db = new DatabaseAdapter(app).openToRead();
		assertNull(db.getDDMs(false, true));
		db.close();
	}

	@Test
	public void saveAsImage() throws Exception {
		DeviceProvider.install();
		// Cleared so that the first, failing save can be shown to insert nothing into the media
		// store.
		DeviceProvider.inserted = null;
		ActivityDDMChoose choose = start(ActivityDDMChoose.class);
		View canvas = choose.findViewById(R.id.canvasContainer);
		int width = canvas.getWidth(), height = canvas.getHeight();
		// A zero-size canvas cannot be drawn to a bitmap, so this save fails with the error toast;
		// the real size is restored before the second attempt.
		canvas.layout(0, 0, 0, 0);
		choose.findViewById(R.id.bCreateImage).performClick();
		confirm();
		assertNull(DeviceProvider.inserted);
		assertEquals(app.getString(R.string.toast_message_share_create_image_error), ShadowToast.getTextOfLatestToast());

		canvas.layout(0, 0, width, height);
		choose.findViewById(R.id.bCreateImage).performClick();
		confirm();
		File image = new File(Environment.getExternalStorageDirectory(), "dendenmushicallerid/Green Caller.png");
		// 0x89 is the first byte of the PNG signature, so a real PNG was written; its path is then
		// registered with the media store through DeviceProvider.
		assertEquals(0x89, firstByte(image));
		assertEquals(image.getPath(), DeviceProvider.inserted.getAsString(MediaStore.MediaColumns.DATA));
		assertEquals(app.getString(R.string.activity_select_ddm_dialog_save_img_success_toast), ShadowToast.getTextOfLatestToast());
	}

	private static int firstByte(File file) throws Exception {
		FileInputStream in = new FileInputStream(file);
		try {
			return in.read();
		} finally {
			in.close();
		}
	}

	@Test
	public void shareEarnsOnReturn() throws Exception {
		login();
		ActivityDDMChoose choose = start(ActivityDDMChoose.class);
		choose.findViewById(R.id.bShare).performClick();
		Intent chooser = next(choose);
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// Sharing goes through a chooser that wraps a send intent; its stream is a JPEG file,
		// which the first byte 0xFF confirms.
		assertEquals("image/jpeg", send.getType());
		File image = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(0xFF, firstByte(image));

		// Returning from the chooser counts one share for today; the next login reports 1120
		// coins, against the 1100 of a plain login, so this share earned 20.
		shadowOf(choose).receiveResult(chooser, Activity.RESULT_OK, null);
		idle();
		assertEquals(1, prefs.getInt("daily_shares", 0));
		login();
		assertEquals(1120, prefs.getInt("total_coins", 0));
	}

	@Test
	public void sharesStopEarningAtFiveAndUnknownUsersFail() {
		ActivityDDMChoose choose = start(ActivityDDMChoose.class);
		choose.findViewById(R.id.bShare).performClick();
		Intent chooser = next(choose);
		// Without a login the share is not counted and the connection failure toast shows.
		shadowOf(choose).receiveResult(chooser, Activity.RESULT_OK, null);
		idle();
		assertEquals(0, prefs.getInt("daily_shares", 0));
		assertEquals(app.getString(R.string.activity_get_beries_message_failed_connection), ShadowToast.getTextOfLatestToast());
		View canvas = choose.findViewById(R.id.canvasContainer);
		int width = canvas.getWidth(), height = canvas.getHeight();
		canvas.layout(0, 0, 0, 0);
		choose.findViewById(R.id.bShare).performClick();
		// With a zero-size canvas no chooser starts and no image file is left behind.
		assertNull(next(choose));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "dendenmushicallerid/myDenDenMushi.png").exists());
		canvas.layout(0, 0, width, height);

		login();
		// Five shares are already counted today, so a further share is not counted and the coins
		// stay at 1100.
		prefs.edit().putInt("daily_shares", 5).commit();
		choose.findViewById(R.id.bShare).performClick();
		shadowOf(choose).receiveResult(next(choose), Activity.RESULT_OK, null);
		idle();
		assertEquals(5, prefs.getInt("daily_shares", 0));
		login();
		assertEquals(1100, prefs.getInt("total_coins", 0));
	}

	@Test
	public void assignToAllCallsAndToAContact() {
		DeviceProvider.install();
		ActivityDDMChoose choose = start(ActivityDDMChoose.class);
		choose.findViewById(R.id.bSelect).performClick();
		Intent select = next(choose);
		// Selecting passes the character id and its six part ids joined with '#'.
		assertEquals(101, select.getIntExtra("ddm_id", 0));
		assertEquals(6, select.getStringExtra("ddm_parts").split("#").length);

		PopupContactsSelect popup = start(PopupContactsSelect.class, select);
		ListView contacts = (ListView) popup.findViewById(R.id.lvContacts);
		// Entry 0 is all calls and entry 1 is the single contact from DeviceProvider.
		assertEquals(2, contacts.getAdapter().getCount());
		shadowOf(contacts).performItemClick(0);
		// Choosing all calls stores the id as default_ddm and caches its parts string under ddm_
		// plus the id, the same key CallTest fills with unreadable parts.
		assertEquals(101, prefs.getInt("default_ddm", -1));
		assertEquals(select.getStringExtra("ddm_parts"), prefs.getString("ddm_101", ""));
		assertTrue(popup.isFinishing());

		popup = start(PopupContactsSelect.class, select);
		shadowOf((ListView) popup.findViewById(R.id.lvContacts)).performItemClick(1);
		// A contact assignment is stored under contact_ddmid_ plus the contact's id.
		assertEquals(101, prefs.getInt("contact_ddmid_" + DeviceProvider.ID, -1));
		assertEquals(app.getString(R.string.toast_message_ddm_assigned), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void previewRingsThenAnswersAndEnds() {
		ActivityDDMChoose choose = start(ActivityDDMChoose.class);
		choose.findViewById(R.id.bPreview).performClick();
		Intent preview = next(choose);
		ActivityPreviewCallService call = start(ActivityPreviewCallService.class, preview);
		assertEquals(View.VISIBLE, call.findViewById(R.id.rlCallLayout).getVisibility());
		MediaPlayer ringtone = ReflectionHelpers.getField(call, "ringtone");
		// The preview plays a ringtone, held in a private field, until the call is answered.
		assertTrue(ringtone.isPlaying());

		call.findViewById(R.id.bAnswer).performClick();
		assertFalse(ringtone.isPlaying());
		assertEquals(View.GONE, call.findViewById(R.id.llIncomingCallButtons).getVisibility());
		assertEquals(View.VISIBLE, call.findViewById(R.id.llCallingButtonsLine).getVisibility());
		call.findViewById(R.id.bEndCall).performClick();
		// Ending the call finishes the preview only after a delay; advancing the looper by a
		// second completes it.
		assertFalse(call.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrue(call.isFinishing());

		call = start(ActivityPreviewCallService.class, preview);
		call.findViewById(R.id.bDecline).performClick();
		// Declining finishes after a shorter delay, within 300 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertTrue(call.isFinishing());
		call = start(ActivityPreviewCallService.class, preview);
		call.findViewById(R.id.bExit).performClick();
		// bExit finishes the preview at once, with no looper advance.
		assertTrue(call.isFinishing());

		ActivityController<ActivityPreviewCallService> left = Robolectric.buildActivity(ActivityPreviewCallService.class, preview).create().start().resume();
		// Leaving the preview through pause and stop finishes it and sets the ringtone field to
		// null.
		left.pause().stop();
		idle();
		assertTrue(left.get().isFinishing());
		assertNull(ReflectionHelpers.getField(left.get(), "ringtone"));
	}
}
