/*
 * Holds the process-wide static state for remote testing. That state covers the active number and
 * call flag, a count of calls in progress, the id of the last incoming call, the two numbers of a
 * two-call or conference sequence, the merge and conference flags, and the MMS recipients. Whether
 * remote testing is enabled is read once from the "sc_configuration" shared preferences and cached
 * in initState, and toggleRemoteTest writes both the preference and the cache. receiveCall,
 * onRemoteHangup and startOutgoingCall update the count and the active call and report through
 * RemoteTestNotifier. The package-private fields are read and written directly by
 * RemoteTestNotifier and SCTestRequestReceiver.
 */
package com.selnevan.ello.remotetester;

import android.content.Context;
import android.content.SharedPreferences;

import com.selnevan.ello.activation.Log2.Logger2;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.call.AvSession;
import com.selnevan.ello.ngn.media.MediaType;
import com.selnevan.ello.ngn.util.GeolocationUtils;
import com.selnevan.ello.ngn.util.NgnConfig;
import com.selnevan.ello.registration.CallController;

import java.util.ArrayList;

public class RemoteTestState 
{
	private static String activeNumber;
	private static boolean callActive;
	/**
	 * Goes up on each incoming alert and each successful outgoing dial, and goes down, never below
	 * zero, on remote hangup and on a terminate command. The receiver refuses new calls at 2 and
	 * refuses merges below 2.
	 */
	public static int callCount = 0;
	/**
	 * Event id of the latest incoming call, stored by receiveCall and used by the answer command.
	 * It is reset to 0 once an accept or reject succeeds.
	 */
	public static long callId;
	// This static var is used to store the phone numbers involved in a conference call
	static String heldNumber;
	static String secondNumber;
	static boolean conferenceCallRunning = false;
	static boolean mergePending = false;
	private static ArrayList<String> mmsNumbers;


	public static void setActiveNumber(String number)
	{
		activeNumber = number;
	}

	public static String getActiveNumber()
	{
		return activeNumber;
	}

	public static void onCallStarted(String callNumber) 
	{
		if(!isRemoteTestEnabled())
		{
			Logger2.debug("SCRemoteTestUtil", "callStarted is called when remote test is not set. not processing");
			return;
		}
		RemoteTestNotifier.notifyCallState(callNumber, "active");
	}

	public static void receiveCall(Context context, AvSession callSession, long eventId) 
	{
		if(!isRemoteTestEnabled())
		{
			Logger2.debug("SCRemoteTestUtil", "recieveCall is called when remote test is not set. not processing");
			return;
		}
		String number = GeolocationUtils.extractPhoneNumber(callSession.getRemotePartyUri());
		callId = eventId;
		Logger2.info("SCRemoteTestUtil","Inside receiveCall # = " + number);
		setActiveCall(number, true);
		++callCount;
		RemoteTestNotifier.notifyCallState(number, "alerting");
	}

	/**
	 * The decrement is clamped, so a hangup seen with callCount already 0 leaves it at 0.
	 */
	public static void onRemoteHangup(String number, long sessionId, String statusString) 
	{
		Logger2.info("SCRemoteTestUtil","Inside remote Hangup # = " + number);
		setActiveCall(number, false);
		RemoteTestNotifier.notifyCallState(number, "idle");
		int count  = callCount;
		if(count > 0) {
			--count;
		}
		callCount = count;
	}

	public static String getCurrentNumber() 
	{
		return activeNumber;
	}

	static void setActiveCall(String number, boolean active)
	{
		callActive = active;
		activeNumber = number;
	}
	public static boolean isCallActive()
	{
		return callActive;
	}

	public static int getCallCount() {
		return callCount;
	}

	public static boolean isConferenceCallRunning() {
		Logger2.debug("SCRemoteTestUtil","isConferenceCallRunning " + mergePending);
		return conferenceCallRunning;
	}
	/**
	 * Tri-state cache: -1 means the preference has not been read yet, 0 means disabled and 1 means
	 * enabled.
	 */
	private static int initState = -1; 
	public static boolean isRemoteTestEnabled()
	{
		// The preference is read only on the first call. After that, only setRemoteTestEnabled
		// changes the cached answer.
		if(initState < 0) {
			Logger2.debug("SCRemoteTestUtil","isremoteTestInProgress is not initialized.");
			Context context = AppContext.getContext();
			SharedPreferences settings = context.getSharedPreferences("sc_configuration", 0);
			boolean isRemoteTestEnabled = settings.getBoolean(NgnConfig.remoteTestInProgressKey, NgnConfig.remoteTestInProgress);
			if(isRemoteTestEnabled) {
				initState = 1;
			}
			else {
				initState = 0;
			}
		}
		return initState > 0;
	}

	public static boolean toggleRemoteTest()
	{
		Logger2.debug("SCRemoteTestUtil", "toggleIsremoteTestInProgress");
		setRemoteTestEnabled(!isRemoteTestEnabled());
		return isRemoteTestEnabled();
	}

	private static void setRemoteTestEnabled(boolean value)
	{
		Logger2.debug("SCRemoteTestUtil","setRemoteTestInProgress: Setting it to " + value);
		Context context = AppContext.getContext();
		SharedPreferences settings = context.getSharedPreferences("sc_configuration", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(NgnConfig.remoteTestInProgressKey, value);
		// apply() writes in the background, so initState is updated right away to make
		// isRemoteTestEnabled reflect the new value at once.
		editor.apply();
		if(value) {
			initState = 1;
		}
		else {
			initState = 0;
		}	
	}

	/**
	 * Dials destUri as an audio call. A session id above 0 counts as success: it sends "ringing"
	 * and increments callCount. Anything else reports "generic failure". setActiveCall runs before
	 * the result is checked, so destUri becomes the active number either way.
	 */
	public static void startOutgoingCall(String destUri)
	{
		long session = CallController.makeCall2(destUri, MediaType.Audio, 2, false);
		RemoteTestState.setActiveCall(destUri, true);
		if(session > 0)
		{
			RemoteTestNotifier.notifyCallState(destUri, "ringing");
			++callCount;
		}
		else
		{
			// Failed
			RemoteTestNotifier.notifyCallFailed(destUri, "generic failure");	

		}
	}
	
	public static void setMmsNumbers(ArrayList<String> numbers) {
		mmsNumbers = null;
		mmsNumbers = new ArrayList<String>();
		// The list passed in is stored as the same object, so later changes to it show up in
		// getMmsNumbers and in the MMS status broadcast.
		mmsNumbers = numbers;
	}

	public static ArrayList<String> getMmsNumbers() {
		return mmsNumbers;
	}
}
