/*
 * Broadcasts remote-test results as intents guarded by IntentActions.broadcastPermission, and each
 * method returns early unless RemoteTestState reports remote testing enabled. Every broadcast
 * except the handout and registration ones carries the number under "E164" (or a list under
 * "E164Arr"), together with a state, reason, status or text. notifyCallState, notifyCallTerminated
 * and notifyCallFailed also drive the two-call and merge sequence kept in RemoteTestState's
 * heldNumber, secondNumber, mergePending and conferenceCallRunning. A reported hold of the first
 * call dials the second, and a hold of the second while a merge is pending dials the conference
 * factory URI. Terminations and hold failures clear that state and can report the conference leg
 * as failed.
 */
package com.selnevan.ello.remotetester;

import android.content.Context;
import android.content.Intent;

import com.selnevan.ello.activation.Log2.Logger2;
import com.selnevan.ello.intents.IntentActions;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.registration.CallController;

import java.util.ArrayList;

public class RemoteTestNotifier 
{	
	/**
	 * Reports a call-state change and moves the hold-then-dial sequence forward. For example, with
	 * heldNumber "A" and secondNumber "B", notifyCallState("A", "holding") starts the call to B.
	 * The outgoing call is started before this intent is sent, so its "ringing" broadcast goes out
	 * ahead of this "holding" one.
	 */
	public static void notifyCallState(String number, String callState)
	{
		if(!RemoteTestState.isRemoteTestEnabled())
		{
			Logger2.debug("SmartChat:SCTestResponseSender", "notifyCallState is called when remote test is not set. not processing");
			return;
		}
		Logger2.info("SmartChat:SCTestResponseSender","Inside notifyCallState number = " + number + " state = " + callState);
		Intent intent = new Intent("com.ixvolia.ello.NOTIFY_CALL_STATE");
		String confUri = CallController.getConferenceFactoryUri();
		// number must not be null, since equalsIgnoreCase is called on it. A number equal to the
		// conference factory URI, ignoring case, is reported under the fixed E164 used for the
		// conference, not as the URI itself.
		if(number.equalsIgnoreCase(confUri)) {
			intent.putExtra("E164", "+999999");
		}
		else {
			intent.putExtra("E164", number);
		}
		intent.putExtra("CallState", callState);
		// Only a "holding" state, matched ignoring case, can start another call. Every other state
		// is only broadcast.
		if(callState.equalsIgnoreCase("holding")) {
			if(RemoteTestState.heldNumber != null && RemoteTestState.heldNumber.equals(number)) {
				// Now call the second number.
				RemoteTestState.startOutgoingCall(RemoteTestState.secondNumber);
			}
			else if(RemoteTestState.secondNumber != null && RemoteTestState.secondNumber.equals(number)
					&& RemoteTestState.mergePending) {
				RemoteTestState.startOutgoingCall(confUri);
				// Cleared right after dialling the conference, so a later hold of the second call
				// does not dial the conference a second time.
				RemoteTestState.mergePending = false;
			}
		}
		Context context = AppContext.getContext();
		context.sendBroadcast(intent, IntentActions.broadcastPermission);
		Logger2.info("SmartChat:SCTestResponseSender","sent intent = " + intent.getAction());
	}

	/**
	 * Reports a terminated call. When the terminated party is the conference URI,
	 * conferenceCallRunning is also cleared.
	 */
	public static void notifyCallTerminated(String number, String reason)
	{
		if(!RemoteTestState.isRemoteTestEnabled())
		{
			Logger2.debug("SmartChat:SCTestResponseSender", "notifyCallTerminated is called when remote test is not set. not processing");
			return;
		}
		Logger2.info("SmartChat:SCTestResponseSender","Inside notifyCallTerminated number = " + number + " reason = " + reason);
		Intent intent = new Intent("com.ixvolia.ello.NOTIFY_CALL_TERMINATED");
		if(number.equalsIgnoreCase(CallController.getConferenceFactoryUri())) {
			intent.putExtra("E164", "+999999");
			RemoteTestState.conferenceCallRunning = false;
		}
		else {
			intent.putExtra("E164", number);	
		}
		intent.putExtra("Reason", reason);
		
		// Only one leg is cleared per call, and heldNumber is checked first. This comparison is
		// case-sensitive, unlike the conference URI match above.
		if(RemoteTestState.heldNumber != null && number.equals(RemoteTestState.heldNumber)) {
			RemoteTestState.heldNumber = null;
		}
		else if(RemoteTestState.secondNumber != null && number.equals(RemoteTestState.secondNumber)) {
			RemoteTestState.secondNumber = null;
		}
		Context context = AppContext.getContext();
		context.sendBroadcast(intent, IntentActions.broadcastPermission);
		Logger2.info("SmartChat:SCTestResponseSender","sent intent = " + intent.getAction());
		// A merge needs both legs. If either leg is gone while mergePending is set, the merge
		// cannot finish. For example, ending B during a pending merge clears secondNumber, so a
		// "generic failure" is reported for the conference number and both merge flags are reset.
		if(RemoteTestState.mergePending && (RemoteTestState.heldNumber == null || RemoteTestState.secondNumber == null)) {
			RemoteTestState.mergePending = false;
			notifyCallFailed("+999999", "generic failure");
			RemoteTestState.conferenceCallRunning = false;
		}
	}

	public static void notifyTerminateCallFailed(String number, String reason)
	{
		if(!RemoteTestState.isRemoteTestEnabled())
		{
			Logger2.debug("SmartChat:SCTestResponseSender", "notifyTerminateCallfailed is called when remote test is not set. not processing");
			return;
		}
		Logger2.info("SmartChat:SCTestResponseSender","Inside notifyTerminateCallFailed number = " + number + " reason = " + reason);
		Intent intent = new Intent("com.ixvolia.ello.NOTIFY_TERMINATE_CALL_FAILED");
		intent.putExtra("E164", number);
		intent.putExtra("Reason", reason);
		Context context = AppContext.getContext();
		context.sendBroadcast(intent, IntentActions.broadcastPermission);
		Logger2.info("SmartChat:SCTestResponseSender","sent intent = " + intent.getAction());
	}

	/**
	 * Takes the number from RemoteTestState's current active number rather than from a parameter.
	 * It therefore reports whatever setActiveNumber or setActiveCall stored last.
	 */
	public static void notifySmsStatus(String status)
	{
		if(!RemoteTestState.isRemoteTestEnabled())
		{
			Logger2.debug("SmartChat:SCTestResponseSender", "notifySMSStatus is called when remote test is not set. not processing");
			return;
		}
		String number = RemoteTestState.getCurrentNumber();
		Logger2.info("SmartChat:SCTestResponseSender","Inside notifySMSStatus number = " + number +" status = " + status);
		Intent intent = new Intent("com.ixvolia.ello.NOTIFY_SEND_SMS_STATUS");
		intent.putExtra("E164", number);
		intent.putExtra("Status", status);
		Context context = AppContext.getContext();
		context.sendBroadcast(intent, IntentActions.broadcastPermission);
		Logger2.info("SmartChat:SCTestResponseSender","sent intent = " + intent.getAction());
	}

	public static void notifyReceivedSms(String number, String text)
	{
		if(!RemoteTestState.isRemoteTestEnabled())
		{
			Logger2.debug("SmartChat:SCTestResponseSender", "notifyTerminateCallfailed is called when remote test is not set. not processing");
			return;
		}
		Logger2.info("SmartChat:SCTestResponseSender","Inside notifySMSStatus number = " + number +" status = " + text);
		Intent intent = new Intent("com.ixvolia.ello.NOTIFY_RECV_SMS");
		intent.putExtra("E164", number);
		intent.putExtra("Text", text);
		Context context = AppContext.getContext();
		context.sendBroadcast(intent, IntentActions.broadcastPermission);
		Logger2.info("SmartChat:SCTestResponseSender","sent intent = " + intent.getAction());
	}

	/**
	 * Reports a failed call. A "hold nok" reason (exact, case-sensitive match; reason must not be
	 * null) is rewritten to describe the call that now cannot start. Any other reason and number
	 * are sent unchanged.
	 */
	public static void notifyCallFailed(String number, String reason)
	{
		if(!RemoteTestState.isRemoteTestEnabled())
		{
			Logger2.debug("SmartChat:SCTestResponseSender", "notifyCallFailed is called when remote test is not set. not processing");
			return;
		}
		Logger2.info("SmartChat:SCTestResponseSender","Inside notifyCallFailed number = " + number + " reason = " + reason);
		String sendReason = reason;
		if(reason.equals("hold nok")) {
			// If holding the first call failed while a second number was queued, the second call
			// is never dialled. The failure is therefore sent against secondNumber with "generic
			// failure", and secondNumber is cleared. If no second number is queued, the original
			// "hold nok" for the first number is sent.
			if(RemoteTestState.heldNumber != null && number.equals(RemoteTestState.heldNumber))
			{
				if(RemoteTestState.secondNumber != null) {
					number = RemoteTestState.secondNumber;
					RemoteTestState.secondNumber = null;
					sendReason = "generic failure";
				}
			}
			else if(RemoteTestState.mergePending) {
				if(RemoteTestState.secondNumber != null && number.equals(RemoteTestState.secondNumber)) {
					number = "+999999";
					sendReason = "generic failure";
				}
			}
		}
		Intent intent = new Intent("com.ixvolia.ello.NOTIFY_CALL_FAILED");
		intent.putExtra("E164", number);
		intent.putExtra("Reason", sendReason);
		Context context = AppContext.getContext();
		context.sendBroadcast(intent, IntentActions.broadcastPermission);
		Logger2.info("SmartChat:SCTestResponseSender","sent intent = " + intent.getAction());
	}

	/**
	 * Reports an MMS send status for the recipients stored by RemoteTestState.setMmsNumbers. If no
	 * list has been stored, nothing is broadcast.
	 */
	public static void notifySendMmsStatus(String status)
	{
		if(!RemoteTestState.isRemoteTestEnabled())
		{
			Logger2.debug("SmartChat:SCTestResponseSender", "notifyMMSStatus is called when remote test is not set. not processing");
			return;
		}
		ArrayList<String> numbers = RemoteTestState.getMmsNumbers();
		Logger2.info("SmartChat:SCTestResponseSender","Inside notifyMMSStatus  status = " + status);
		if(numbers == null) {
			Logger2.info("SmartChat:SCTestResponseSender"," notifyMMSStatus returning as numbers are null");
			return;
		}
		Intent intent = new Intent("com.ixvolia.ello.NOTIFY_SEND_MMS_STATUS");
		intent.putExtra("E164Arr", numbers);
		intent.putExtra("Status", status);
		Context context = AppContext.getContext();
		context.sendBroadcast(intent, IntentActions.broadcastPermission);
		Logger2.info("SmartChat:SCTestResponseSender","sent intent = " + intent.getAction());
	}

	public static void notifyReceivedMms(String number, String text)
	{
		if(!RemoteTestState.isRemoteTestEnabled())
		{
			Logger2.debug("SmartChat:SCTestResponseSender", "notifyRecvMMS is called when remote test is not set. not processing");
			return;
		}
		Logger2.info("SmartChat:SCTestResponseSender","Inside notifyMMSStatus number = " + number +" status = " + text);
		Intent intent = new Intent("com.ixvolia.ello.NOTIFY_RECV_MMS");
		intent.putExtra("E164", number);
		intent.putExtra("Text", text);
		Context context = AppContext.getContext();
		context.sendBroadcast(intent, IntentActions.broadcastPermission);
		Logger2.info("SmartChat:SCTestResponseSender","sent intent = " + intent.getAction());
	}

	public static void notifyHandoutStatus(String status) 
	{
		if(!RemoteTestState.isRemoteTestEnabled())
		{
			Logger2.debug("SmartChat:SCTestResponseSender", "notifyHandoutStatus is called when remote test is not set. not processing");
			return;
		}
		Logger2.info("SmartChat:SCTestResponseSender","Inside notifyHandoutStatus  status = " + status);
		Intent intent = new Intent("com.ixvolia.ello.NOTIFY_HO_STATUS");
		// The "Handout" extra always carries the same literal value, so receivers can only tell
		// handout results apart by the action and the Status extra.
		intent.putExtra("Handout", "Handout");
		intent.putExtra("Status", status);
		Context context = AppContext.getContext();
		context.sendBroadcast(intent, IntentActions.broadcastPermission);
		Logger2.info("SmartChat:SCTestResponseSender","sent intent = " + intent.getAction());
	}

	public static void notifyRegistrationStatus(String status) {
		if(!RemoteTestState.isRemoteTestEnabled())
		{
			Logger2.debug("SmartChat:SCTestResponseSender", "notifyRegnStatus is called when remote test is not set. not processing");
			return;
		}
		Logger2.info("SmartChat:SCTestResponseSender","Inside notifyRegnStatus   status = " + status);
		Intent intent = new Intent("com.ixvolia.ello.NOTIFY_SIP_REG_STATUS");
		intent.putExtra("Status", status);
		Context context = AppContext.getContext();
		context.sendBroadcast(intent, IntentActions.broadcastPermission);
		Logger2.info("SmartChat:SCTestResponseSender","sent intent = " + intent.getAction());

	}
}
