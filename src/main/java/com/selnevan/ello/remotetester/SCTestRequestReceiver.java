/*
 * Receives remote-test command broadcasts and turns each action into work for CallController,
 * SmsSender, AppLibBridge, HandoverUtil or RegistrationRules, ignoring every intent while remote
 * testing is disabled. Results come back as RemoteTestNotifier broadcasts, either sent here on an
 * early failure or later through the call-state notifications. A second call or a merge runs in
 * two steps. First the command records heldNumber or secondNumber, or sets mergePending, and puts
 * the active session on hold. Then RemoteTestNotifier.notifyCallState dials the next number once
 * that hold is reported. When no session is active, the next number is dialled at once.
 */
package com.selnevan.ello.remotetester;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selnevan.ello.activation.Log2.Logger2;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.call.AvSession;
import com.selnevan.ello.ngn.services.sip.SipService;
import com.selnevan.ello.registration.AppLibBridge;
import com.selnevan.ello.registration.CallController;
import com.selnevan.ello.registration.FeaturesUtil;
import com.selnevan.ello.registration.HandoverUtil;
import com.selnevan.ello.registration.RegistrationRules;
import com.selnevan.ello.registration.SmsSender;

import java.util.ArrayList;

public class SCTestRequestReceiver  extends BroadcastReceiver
{

	@Override
	public void onReceive(Context applicationContext, Intent intent) 
	{
		if(!RemoteTestState.isRemoteTestEnabled())
		{
			Logger2.debug("SmartChat:TestInterface", "onReceive is called when remote test is not set. not processing");
			return;
		}
		
		String action = intent.getAction();
		Logger2.debug("SmartChat:TestInterface", "Enter onReceive : Action : " +  action);
		if(action.equals("com.ixvolia.ello.CMD_MAKE_CALL"))
		{
			// The two-call limit is checked before registration, so at 2 calls the reply is
			// "reached max calls" even when unregistered.
			if(RemoteTestState.getCallCount() == 2)
			{
				RemoteTestNotifier.notifyCallFailed(intent.getStringExtra("E164"),"reached max calls");
				return;
			}
			String phNumber = intent.getStringExtra("E164");
			boolean isRegd = SipService.registered;		
			if (!isRegd) {
				RemoteTestNotifier.notifyCallFailed(phNumber,"not registered");
				return;
			}
			
			// With no calls, the new number is recorded as heldNumber. Otherwise it is recorded as
			// secondNumber. For example, with call A up and a command for B, secondNumber becomes
			// B and A is put on hold. The "holding" report for A then dials B.
			if(RemoteTestState.getCallCount() == 0)
			{	
				RemoteTestState.heldNumber = phNumber;
			}
			else
			{
				RemoteTestState.secondNumber = phNumber;
			}
			// A session id of 0 means no active session, so there is nothing to hold and the
			// number is dialled directly.
			long call = AvSession.getActiveSessionId();
			if(call != 0)
			{
				CallController.holdCall2(call, true);
			}
			else
			{
				Logger2.debug("SmartChat:TestInterface","Call is already onHold");
				RemoteTestState.startOutgoingCall(phNumber);
			}
		}
		else if(action.equals("com.ixvolia.ello.CMD_ANSWER_CALL"))
		{
			String phNumber = intent.getStringExtra("E164");
			// Command must not be null. "accept" accepts the stored incoming call, and any other
			// value rejects it with SIP 603 Decline.
			String callCommand = intent.getStringExtra("Command");
			long id = RemoteTestState.callId;
			if(callCommand.equals("accept"))
			{
				// Call Session Accept
				if(CallController.acceptCall2(id))
				{
					RemoteTestState.callId = 0;
				}
				else
				{
					// Send call failure
					RemoteTestNotifier.notifyCallFailed(phNumber,"generic failure");		
				}
				
			}
			else
			{
				//Call session Reject
				if(CallController.rejectCall2(603, "Decline", id))
				{
					RemoteTestNotifier.notifyCallState(phNumber, "idle");
					RemoteTestState.callId = 0;
				}
				else
				{
					// Send call failure
					RemoteTestNotifier.notifyCallFailed(phNumber,"generic failure");					
				}
			}
		}
		else if(action.equals("com.ixvolia.ello.CMD_TERMINATE_CALL"))
		{
			String phNumber = intent.getStringExtra("E164");
			// Call Session Hangup
			if(CallController.hangUpCall2(CallController.getActiveCallSessionId2()))
			{
				RemoteTestNotifier.notifyCallTerminated(phNumber,"terminated");
			}
			else
			{
				//Failed
				RemoteTestNotifier.notifyTerminateCallFailed(phNumber,"not in call");
			}
			// The count is decremented even when the hangup fails, clamped at zero.
			int count  = RemoteTestState.callCount;
			if(count > 0) {count--;}
			RemoteTestState.callCount = count;
		}
		else if(action.equals("com.ixvolia.ello.CMD_MERGE_CALL"))
		{
			String phNumber = intent.getStringExtra("E164");
			// A merge needs both legs up, that is, callCount of at least 2.
			if(RemoteTestState.getCallCount() < 2)
			{
				// Send call failure
				RemoteTestNotifier.notifyCallFailed(phNumber,"generic failure");	
				return;
			}
			
			boolean isRegd = SipService.registered;
			if (!isRegd) {
				RemoteTestNotifier.notifyCallFailed(phNumber,"not registered");
				return;
			}

			long call = AvSession.getActiveSessionId();
			if(call != 0)
			{
				// The conference is not dialled here. mergePending makes the "holding" report for
				// the second call dial the conference factory URI.
				CallController.holdCall2(call, true);
				RemoteTestState.mergePending = true;
			}
			else
			{
				Logger2.debug("SmartChat:TestInterface","Call is already onHold");
				RemoteTestState.startOutgoingCall(CallController.getConferenceFactoryUri());
			}
			/* Assume if the CMD_MERGE_CALL comes then it is conference call*/
			RemoteTestState.conferenceCallRunning = true;
		}
		else if(action.equals("com.ixvolia.ello.CMD_SEND_SMS"))
		{
			String phNumber = intent.getStringExtra("E164");
			if (!SipService.registered) {
				// The number is stored before the status is sent, because notifySmsStatus reads it
				// from RemoteTestState instead of taking it as a parameter.
				RemoteTestState.setActiveNumber(phNumber);
				RemoteTestNotifier.notifySmsStatus("not registered");
				return;
			}
			String message = intent.getStringExtra("Text");
			Logger2.info("SmartChat:TestInterface", "Enter sendSMS message: " + message);
			Context acontext = AppContext.getContext();
			// The SMS goes over Wi-Fi only when the feature is enabled and the Wi-Fi SMS feature
			// tag is registered.
			boolean wifiSMS = FeaturesUtil.isWiFiSMSEnabled(acontext) && RegistrationRules.FeatureTags.wifiSmsRegistered;
			SmsSender.sendSms(acontext, phNumber, message, wifiSMS, 0);
			RemoteTestState.setActiveNumber(phNumber);
		}
		else if(action.equals("com.ixvolia.ello.CMD_SEND_MMS"))
		{
			ArrayList<String> numbers = intent.getStringArrayListExtra("E164Array");
			if (!SipService.registered) {
				// When unregistered, this returns without any status broadcast, unlike the SMS
				// command.
				return;
			}
			
			if(numbers == null) {
				Logger2.info("SmartChat:TestInterface", "Enter sendMMS message: E164Array is null ");
				return;
			}
			// The numbers are stored before the message check, so the failure report below has a
			// recipient list to broadcast.
			RemoteTestState.setMmsNumbers(numbers);
			String message = intent.getStringExtra("Text");
			if(message == null) {
				Logger2.info("SmartChat:TestInterface", "Enter sendMMS message: message is null ");
				RemoteTestNotifier.notifySendMmsStatus("generic failure");
				return;
			}
			Logger2.debug("SmartChat:TestInterface", "SendMMS to numbers  " );
			String[] sendTo = null;
			for(String str: numbers) {
				Logger2.debug("SmartChat:TestInterface", "str : " + str );
			}
			sendTo = numbers.toArray(new String[numbers.size()]);
			Context acontext = AppContext.getContext();
			AppLibBridge.appInterface.sendMms(acontext, sendTo, message);
			
		}
		else if(action.equals("com.ixvolia.ello.CMD_TRIGGER_RO_HO"))
		{
			Logger2.debug("SmartChat:TestInterface", "Trigger Handout " );

			// With no active call, only a rove-out is triggered and no result is broadcast here.
			if(!RemoteTestState.isCallActive())
			{
				RegistrationRules.handleRoveOut();
				return;
			}
			String calledNumber = intent.getStringExtra("E164");
			boolean isRegd = SipService.registered;
			if (!isRegd) {
				RemoteTestNotifier.notifyCallFailed(calledNumber,"not registered");
				return;
			}

			// A null number from prepareHandoverCall means the handout is not started, and no
			// status is sent from here.
			String number = HandoverUtil.prepareHandoverCall();
			if(number != null)
			{
				HandoverUtil.startHandout(calledNumber, number);
			}			
		}
		else if(action.equals("com.ixvolia.ello.CMD_TRIGGER_RI"))
		{
			// Restarts registration, and no result is broadcast from this receiver.
			RegistrationRules.restartRegistration3();
		}

	}
}
