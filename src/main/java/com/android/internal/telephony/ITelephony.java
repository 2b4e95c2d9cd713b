/*
 * Declares the three call-control methods on the telephony service: endCall returns a boolean and
 * the other two return nothing.
 */
package com.android.internal.telephony;

/**
 * The app's own declaration of the hidden telephony interface, as apps shipped it: CallService
 * reaches it through TelephonyManager.getITelephony by reflection.
 */
public interface ITelephony {

	boolean endCall();

	void answerRingingCall();

	void silenceRinger();
}
