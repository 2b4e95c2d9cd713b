/*
 * Drives the call overlay end to end under Robolectric. A phone-state broadcast goes through
 * CallReceiver, which starts CallService only when caller ID is switched on, and the intent it
 * started is fed straight into a built CallService. The helpers assign characters through the real
 * choose and contact-select screens, so stored preferences decide which body the overlay draws.
 * Reflection reads the service's private ddmGraphic and callLayout fields to check what is shown.
 * The tests rely on AppTestRunner's telephony shadow recording silenceRinger, answerRingingCall
 * and endCall in call order, and on advancing the main looper to reach delayed stops.
 */
package com.ixlelix.dendenmushicallerid.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

public class CallTest extends AppTest {

	/** Assigns the character at the given place of My characters to the list entry (0: all calls). */
	private void assign(int character, int entry) {
		// Walks the real choose screen: clicking bNext character times moves to that place in the
		// list, then bSelect opens the contact popup with the chosen character's intent.
		ActivityDDMChoose choose = start(ActivityDDMChoose.class);
		for (int i = 0; i < character; i++) {
			choose.findViewById(R.id.bNext).performClick();
		}
		choose.findViewById(R.id.bSelect).performClick();
		PopupContactsSelect popup = start(PopupContactsSelect.class, next(choose));
		// Entry 0 of the contact list stands for all calls, so assign(0, 0) makes the first
		// character the default, while higher entries assign to single contacts.
		shadowOf((ListView) popup.findViewById(R.id.lvContacts)).performItemClick(entry);
	}

	/** Sends a phone broadcast through CallReceiver and returns the service intent it starts. */
	private Intent broadcast(Intent phone) {
		new CallReceiver().onReceive(app, phone);
		// Returns null when the receiver started no service, which is how the first test sees
		// caller ID switched off.
		return shadowOf((android.app.Application) app).getNextStartedService();
	}

	private Intent phoneState(String state, String number) {
		return broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
	}

	private static String body(CallService service) {
		// Reads the private graphic and its body part so tests can tell which character the
		// overlay picked, for example body_1 for the first character.
		ddmGraphicView graphic = ReflectionHelpers.getField(service, "ddmGraphic");
		return ((ddmPart) ReflectionHelpers.getField(graphic, "body")).part_id;
	}

	private static View view(CallService service, int id) {
		return ((View) ReflectionHelpers.getField(service, "callLayout")).findViewById(id);
	}

	private static String text(CallService service, int id) {
		return ((TextView) view(service, id)).getText().toString();
	}

	@Test
	public void receiverForwardsOnlyWhenCallerIdIsOn() {
		// With caller_id_activated never set, the receiver starts nothing and the helper returns
		// null.
		assertNull(phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5550199"));
		prefs.edit().putBoolean("caller_id_activated", true).commit();
		Intent ringing = phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5550199");
		assertEquals("5550199", ringing.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
		// The default of true makes this fail if the receiver left the extra off, so ringing
		// intents must carry it explicitly as false.
		assertFalse(ringing.getBooleanExtra("new_outgoing_call", true));
		Intent outgoing = broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5550199"));
		// The default here is false, so this passes only if the receiver put true on the outgoing
		// intent.
		assertTrue(outgoing.getBooleanExtra("new_outgoing_call", false));
	}

	@Test
	public void incomingCallOverlayAnswersTalksAndCloses() throws Exception {
		assign(0, 0);
		prefs.edit().putBoolean("caller_id_activated", true).commit();
		ServiceController<CallService> controller = Robolectric.buildService(CallService.class,
				phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5550199")).create().startCommand(0, 1);
		CallService service = controller.get();
		assertEquals("body_1", body(service));
		assertEquals(View.VISIBLE, view(service, R.id.rlCallLayout).getVisibility());
		assertEquals("Incoming call", text(service, R.id.tvCallMessages));
		assertEquals("5550199", text(service, R.id.tvPhoneNumber));
		// No contact matches this number, so the name line is hidden and only the number shows.
		assertEquals(View.GONE, view(service, R.id.tvPhoneName).getVisibility());

		view(service, R.id.bAnswer).performClick();
		// Answering disables the button so that a second tap cannot record silenceRinger and
		// answerRingingCall again.
		assertFalse(view(service, R.id.bAnswer).isEnabled());
		assertEquals("[silenceRinger, answerRingingCall]", AppTestRunner.ShadowDeviceTelephonyManager.calls.toString());
		// OFFHOOK arrives as a second start command on the same service, which swaps the incoming
		// buttons for the in-call row.
		controller.withIntent(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null)).startCommand(0, 2);
		assertEquals(View.VISIBLE, view(service, R.id.llCallingButtonsLine).getVisibility());
		assertEquals(View.GONE, view(service, R.id.llIncomingCallButtons).getVisibility());

		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		view(service, R.id.bSpeaker).performClick();
		assertTrue(audio.isSpeakerphoneOn());
		view(service, R.id.bMute).performClick();
		assertTrue(audio.isMicrophoneMute());
		view(service, R.id.bMute).performClick();
		assertFalse(audio.isMicrophoneMute());
		// bExit toggles the canvas: the first tap hides the character and the second brings it
		// back.
		view(service, R.id.bExit).performClick();
		assertEquals(View.GONE, view(service, R.id.canvasContainer).getVisibility());
		view(service, R.id.bExit).performClick();
		assertEquals(View.VISIBLE, view(service, R.id.canvasContainer).getVisibility());

		view(service, R.id.bEndCall).performClick();
		// Index 2, because silenceRinger and answerRingingCall were recorded first.
		assertEquals("endCall", AppTestRunner.ShadowDeviceTelephonyManager.calls.get(2));
		controller.withIntent(phoneState(TelephonyManager.EXTRA_STATE_IDLE, null)).startCommand(0, 3);
		// IDLE does not stop the service at once; the stop is posted about a second later, so it
		// is checked both before and after advancing the looper by 1000 ms.
		assertFalse(shadowOf(service).isStoppedBySelf());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrue(shadowOf(service).isStoppedBySelf());

		controller.destroy();
		idle();
		// After destroy the message line must stop changing; sleeping past a second and idling
		// again shows that no pending update still edits the view.
		String shown = text(service, R.id.tvCallMessages);
		Thread.sleep(1100);
		idle();
		assertEquals(shown, text(service, R.id.tvCallMessages));
	}

	@Test
	public void declineAndOutgoingCalls() {
		// The second character becomes the default, so the outgoing overlay below draws body_2.
		assign(1, 0);
		prefs.edit().putBoolean("caller_id_activated", true).commit();
		CallService ringing = Robolectric.buildService(CallService.class,
				phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5550199")).create().startCommand(0, 1).get();
		view(ringing, R.id.bDecline).performClick();
		// Declining disables the button and records a single endCall, without silenceRinger first.
		assertFalse(view(ringing, R.id.bDecline).isEnabled());
		assertEquals("[endCall]", AppTestRunner.ShadowDeviceTelephonyManager.calls.toString());

		Intent outgoing = broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5550199"));
		CallService calling = Robolectric.buildService(CallService.class, outgoing).create().startCommand(0, 1).get();
		assertEquals("body_2", body(calling));
		assertEquals("Calling…", text(calling, R.id.tvCallMessages));
		assertEquals(View.VISIBLE, view(calling, R.id.llCallingButtonsLine).getVisibility());
	}

	@Test
	public void contactCharacterElseDefaultElseNone() {
		DeviceProvider.install();
		// DeviceProvider is installed but nothing is assigned yet, so a ringing intent for the
		// known contact finds no character and the service stops itself at once.
		CallService none = Robolectric.buildService(CallService.class,
				new Intent().putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
						.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, DeviceProvider.NUMBER)).create().startCommand(0, 1).get();
		assertTrue(shadowOf(none).isStoppedBySelf());

		assign(0, 0);
		// The first character goes to all calls and the third to the one contact, so the contact's
		// number shows body_3 with its name and any other number falls back to body_1.
		assign(2, 1);
		prefs.edit().putBoolean("caller_id_activated", true).commit();
		CallService contact = Robolectric.buildService(CallService.class,
				phoneState(TelephonyManager.EXTRA_STATE_RINGING, DeviceProvider.NUMBER)).create().startCommand(0, 1).get();
		assertEquals("body_3", body(contact));
		assertEquals(DeviceProvider.NAME, text(contact, R.id.tvPhoneName));
		CallService other = Robolectric.buildService(CallService.class,
				phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5550199")).create().startCommand(0, 1).get();
		assertEquals("body_1", body(other));
	}

	@Test
	public void brokenStoredPartsUseTheFallbackAndFlagTheDatabase() {
		// Stores a default id whose cached parts string cannot be read as six parts, while marking
		// the database as updated.
		prefs.edit().putInt("default_ddm", 101).putString("ddm_101", "{}#{}").putBoolean("databaseHasUpdatedSuccessfull", true).commit();
		CallService service = Robolectric.buildService(CallService.class,
				new Intent().putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
						.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5550199")).create().startCommand(0, 1).get();
		// The unreadable parts make the service draw a fallback with body_2 and clear
		// databaseHasUpdatedSuccessfull.
		assertEquals("body_2", body(service));
		assertFalse(prefs.getBoolean("databaseHasUpdatedSuccessfull", true));
	}
}
