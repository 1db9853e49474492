package com.selnevan.ello.ngn.services.sip;

import android.content.Intent;
import android.text.TextUtils;
import com.ixvolia.ello.config2.ConfigStore;
import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.CellularSignalListener;
import com.selnevan.ello.activation.ConfigPullManager;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.analytics.Analytics;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.analytics.RegistrationModel;
import com.selnevan.ello.analytics.ServiceException;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.events.NgnInviteEventArgs;
import com.selnevan.ello.ngn.events.NgnMessagingEventArgs;
import com.selnevan.ello.ngn.events.NgnPublicationEventArgs;
import com.selnevan.ello.ngn.events.NgnRegistrationEventArgs;
import com.selnevan.ello.ngn.events.RegistrationContact;
import com.selnevan.ello.ngn.services.AccountInfo;
import com.selnevan.ello.ngn.services.Preferences;
import com.selnevan.ello.ngn.services.WakeLockManager;
import com.selnevan.ello.ngn.util.GeolocationUtils;
import com.selnevan.ello.ngn.util.NetworkConnection;
import com.selnevan.ello.ngn.util.NgnConfig;
import com.selnevan.ello.ngn.util.OperationState;
import com.selnevan.ello.ngn.util.StringUtils;
import com.selnevan.ello.registration.AppLibBridge;
import com.selnevan.ello.registration.FeaturesUtil;
import com.selnevan.ello.registration.PhoneUtils;
import com.selnevan.ello.registration.RegistrationRules;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import org.fenvavia.tinyWRAP.SipMessage;
import org.fenvavia.tinyWRAP.tinyWRAPConstants;
import org.fenvavia.tinyWRAP.tsip_request_type_t;

public class SipService implements AccountInfo, tinyWRAPConstants {

	private final AlarmHandler handler = new AlarmHandler(this);
	private final Preferences configStore = SmartChatEngine.getInstance().getPreferences();
	private final WakeLockManager connectionManager = SmartChatEngine.getInstance().getConnectionManager();
	public static boolean enabled = true;

	private static String defaultIdentity;

	private static long configPull401StartTime = 0;
	private static int configPull401Count = 0;
	private static long configPull403StartTime = 0;
	private static int configPull403Count = 0;
	private static int retryCount = 0;
	private static int connectAttempts = 0; //g404_Count
	private static int g403Count =0;
	private static int backoffCount = 0; //g401_Count
	private static int g4xx6xxCount = 0;

	public static boolean registered = false;
	public static String localUri = null;
	public static boolean dialogActive = false;

	private static CarrierRules activeSmsCodec;
	public static boolean handoverEnabled = false;

	/**
	 * Parses a reginfo NOTIFY body and returns the contact info of the own registration,
	 * or null when the own registration is not found.
	 */
	public static RegistrationContact parseRegistrationNotify(String notifyBody, String localnum) {
		Log2.debug("SmartChat:NgnSipService", "parseNotifyXML");
		RegistrationContact msgInfo = null;
		//first check if self num is present
		String myMsisdn = GeolocationUtils.getUserPart(SmartChatEngine.getInstance().getPreferences().getString("configAcs_IDENTITY_IMPU", NgnConfig.DEFAULT_IDENTITY_IMPU));
		String regTagStr = "registration aor=\"" + HandoverController.registrationIdentity.getAor();
		String regEndTagStr = "/registration";
		int regFirstIndex = notifyBody.indexOf(regTagStr);
		int regLastIndex = notifyBody.indexOf(regEndTagStr);
		if((regFirstIndex < regLastIndex)) {

			if(regFirstIndex > 0 && regLastIndex > 0 ) {
				String regString = notifyBody.substring(regFirstIndex, regLastIndex);

				if(regString.contains(myMsisdn)) {

					int regStateIndex = regString.indexOf("state=");
					if(regStateIndex > 0) { 
						String stateStr = regString.substring(regStateIndex + 6 + 1);
						String regState = stateStr.substring(0, stateStr.indexOf("\""));
						if(regState.trim().equalsIgnoreCase("terminated")) {
							Log2.info("SmartChat:NgnSipService", "Registration state received as terminated");
						}

						String contactStr;
						int contactFirstIndex = regString.indexOf("contact");
						int contactLastIndex = regString.indexOf("contact>");

						while((contactFirstIndex > 0) && (contactLastIndex > 0)){
							contactStr = regString.substring(contactFirstIndex + 7, contactLastIndex + 8);
							Log2.debug("SmartChat:NgnSipService","contact string is : "+contactStr);

							if(contactStr == null)
								break;

							msgInfo = parseDialogNotification(contactStr, localnum);

							if(msgInfo != null) {
								msgInfo.registrationState = regState;
							} else {
								return null;
							}

							if(msgInfo.event.equalsIgnoreCase("deactivated"))
								return msgInfo;

							if(msgInfo.state.equalsIgnoreCase("active")) {
								if(msgInfo.event.equalsIgnoreCase("shortened")) {

									String expStr;
									int expireIndex = contactStr.indexOf("expires=");
									if(expireIndex > 0) {
										expStr = contactStr.substring(expireIndex + 8 + 1);
										Log2.info("SmartChat:NgnSipService", "String after expire: "+expStr);
										expStr = expStr.substring(0, expStr.indexOf("\""));
										Log2.info("SmartChat:NgnSipService", "expire Value: "+expStr);
										msgInfo.expires = Integer.parseInt(expStr);
									} else {
										msgInfo.expires = 0;
									}
								} else {
									msgInfo.expires = 0;
								}
							} else {
								msgInfo.expires = 0;
							}

							//substring switch to next.
							regString = regString.substring(contactLastIndex);
							if(regString == null)
								break;

							contactFirstIndex = regString.indexOf("contact");
							contactLastIndex = regString.indexOf("contact>");
						}
					} else {
						Log2.debug("SmartChat:NgnSipService", "registration state is not present ");
						return null;
					}
					Log2.info("SmartChat:NgnSipService", "parsing complete, returning messageInfo ");
					return msgInfo;

				} else {
					Log2.debug("SmartChat:NgnSipService", "registration does not contain self num");
					return null;
				}
			} else {
				Log2.debug("SmartChat:NgnSipService", "notify does not contain /registration");
				return null;

			}

		} else {
			Log2.debug("SmartChat:NgnSipService", "parsing complete ");
			return null;
		}
	}

	/**
	 * Resolves the P-CSCF host and returns a connection on the requested interface
	 * pointed at the first resolved address.
	 */
	public NetworkConnection findConnectionForHandover(boolean isIpv4, int interfaceType){
		String msisdn = null; 
		String serverName = ConfigStore.Network2.getPcscfHost();
		if(PhoneUtils.isIpAddress(serverName)){
			Log2.info("SmartChat:NgnSipService", "findConnectionForHandoverAfterDNSQuery returned null as CSCF is an IP address ");
			return null;
		}
		int qType = 28; // DNS AAAA record
		if(isIpv4){
			qType = 1; // DNS A record
			HandoverController.sipStack.setLocalIPType("V4");
		}else{
			HandoverController.sipStack.setLocalIPType("V6");	
		}

		int[] port = new int[activeSmsCodec.getWindowSize()];
		String[] mIpAddressArray = HandoverController.dnsQuery(serverName, msisdn, activeSmsCodec.getBufferSize(), qType, port);
		if(mIpAddressArray != null && mIpAddressArray.length>0){
			ArrayList<String> myList = new ArrayList<String>(Arrays.asList(mIpAddressArray));
			Iterator<String> iterator = myList.iterator();
			if(iterator.hasNext()){
				String ipAddress = iterator.next();
				Log2.info("SmartChat:NgnSipService", "dnsQuery returned addr = "+ipAddress);
				if(!TextUtils.isEmpty(ipAddress)){
					NetworkConnection networkConnection = null;
					if(interfaceType == RegistrationRules.handoutHoldCount){
						networkConnection =
								(NetworkConnection)connectionManager.getQueue().findMatch(new NetworkConnection.ConnectionRequest(true, !isIpv4, "rmnet"));
						if(networkConnection != null){
							networkConnection.setRemoteAddress(ipAddress, port[0]);

						}
					}else{
						networkConnection   = (NetworkConnection) (connectionManager.getQueue().findMatch(new NetworkConnection.ConnectionRequest(true, !isIpv4, "wlan")));
						if(networkConnection == null){
							Log2.error("SmartChat:NgnSipService", "NgnSipService:handin: no wifi connection");
							return null;
						}
						networkConnection.setRemoteAddress(ipAddress, port[0]);
					}
					return networkConnection;

				}

			}
		}else{
			Log2.info("SmartChat:NgnSipService", "mIpAddressArray is returned NULL from dnsQueryForIPAddress");

		}
		return null;
	}


	/**
	 * set Default identity
	 * @param msisdn
	 */
	public void setDefaultIdentity(String msisdn){
		defaultIdentity=msisdn;
		Log2.debug("SmartChat:NgnSipService", "setDefaultIdentity..."+defaultIdentity);
	}

	private void broadcastRegistrationEvent(NgnRegistrationEventArgs args) {
		Intent intent = new Intent("SmartChat:NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED");
		intent.putExtra(NgnRegistrationEventArgs.EXTRA_EMBEDDED, args);
		intent.setPackage(AppContext.getContext().getPackageName());
		AppContext.getContext().sendBroadcast(intent);


		Intent intent2 = new Intent("com.selnevan.ello.INTENT_WIFI_CALLING_STATE_CHANGED");
		intent2.putExtra("wifi_calling_status", true);
		intent2.putExtra(NgnRegistrationEventArgs.EXTRA_EMBEDDED, args);

		if(FeaturesUtil.isVowifiEnabled(AppContext.getContext()) && registered) {
			Analytics.trackVowifiRegistration();
		}

		if(FeaturesUtil.isVolteEnabled(AppContext.getContext())&& registered) {
			Analytics.trackVolteRegistration();
		}
		intent2.setPackage(AppContext.getContext().getPackageName());
		AppContext.getContext().sendBroadcast(intent2);
		Log2.info("SmartChat:NgnSipService", "INTENT_WIFI_CALLING_STATE_CHANGED sent");
	}

	private static void processErrcodes(int code, tsip_request_type_t method, String contentType, SipMessage msgSip) {
		Log2.info("SmartChat:NgnSipService", "ProcessErrcodes Code = ; MethodName = "+code+method);

		Log2.info("SmartChat:NgnSipService", "ProcessErrcodes: g404_Count = "+ connectAttempts);
		Log2.info("SmartChat:NgnSipService", "ProcessErrcodes: g401_Count = "+ backoffCount);
		Log2.info("SmartChat:NgnSipService", "ProcessErrcodes: g403_Count = "+ g403Count);
		Log2.info("SmartChat:NgnSipService", "ProcessErrcodes: g4xx_6xxCount = "+ g4xx6xxCount);

		if(( registered) && (code != 200) && ((method == tsip_request_type_t.tsip_REGISTER) || (method == tsip_request_type_t.tsip_SUBSCRIBE))) {
			//this is for periodic REGISTER or Periodic SUBSCRIBE, no retry is given here
			Log2.debug("SmartChat:NgnSipService", "ProcessErrcodes: Non 2xx for periodic "+" REGISTER or SUBSCRIBE");
			return;
		}
		int cpuLoad = AppLibBridge.getAppLib().getCpuLoad(); // time window for config pulls, in minutes
		int mtu = AppLibBridge.getAppLib().getMtu(); // max config pulls within that window
		
		
		
		if((code >= 400) && ( code < 700) && (method == tsip_request_type_t.tsip_REGISTER)) {
				if(code == 404) {
					//Trigger config pull.
					
					if(connectAttempts >= 2) {
						connectAttempts = 0;
						triggerConfigPull(code);
					}else
						connectAttempts++;
				} else if(code == 401) {
					if(backoffCount >= 2) {
						backoffCount = 0;
						if (configPull401Count == 0) {
							Log2.info("SmartChat:NgnSipService", "Initialising startTime ConfigPull for 401");
							configPull401StartTime = System.currentTimeMillis() ;
						}
						float elapsedMin = elapsedMinutes(configPull401StartTime);
						Log2.info("SmartChat:NgnSipService", "configPull_401_Cnt: "+configPull401Count+" elapsedTimeMin: "+elapsedMin);
						if (configPull401Count > mtu && elapsedMin <= cpuLoad) {
							Log2.info("SmartChat:NgnSipService", "ConfigPull triggered 4 times in an hour for 401 error.Terminate App and restart");
							handleTooManyConfigPulls();
						} else if (elapsedMin > cpuLoad){
							Log2.info("SmartChat:NgnSipService", "Resetting the configPull_401_Cnt since elapsed time is more than 90 minutes");
							configPull401Count = 0;

						}else{
							Log2.info("SmartChat:NgnSipService", "Trigger Config pull due to register 401 error");	
							configPull401Count++;
							triggerConfigPull(code);
						}
					}else
						backoffCount++;
				}else if(code == 403) {
					if(g403Count >= 2) {
						g403Count = 0;
						if (configPull403Count == 0 ) {
							Log2.info("SmartChat:NgnSipService", "Initialising startTime ConfigPull for 403");
							configPull403StartTime  =  System.currentTimeMillis() ;
						}
						float elapsedMin = elapsedMinutes(configPull403StartTime);
						Log2.info("SmartChat:NgnSipService", "configPull_403_Cnt: "+ configPull403Count+" elapsedTimeMin: "+elapsedMin);
						if (configPull403Count > mtu && elapsedMin <= cpuLoad) {
							Log2.info("SmartChat:NgnSipService", "ConfigPull triggered 4 times in an hour for 403 error.Terminate App and restart");
							handleTooManyConfigPulls();
						}
						else if (elapsedMin > cpuLoad){
							Log2.info("SmartChat:NgnSipService", "Resetting the configPull_403_Cnt since elapsed time is more than 90 minutes");
							configPull403Count = 0;
						}
						else{
							Log2.info("SmartChat:NgnSipService", "Trigger Config pull due to register 403 error");	
							configPull403Count++;
							triggerConfigPull(code);
						}
					}else
						g403Count++;
				} else if(code == 423) {
				} else {
					//Other 4xx-6xx failures: after three retries fall back to a default config pull
					if(g4xx6xxCount >= 3) {
						g4xx6xxCount = 0;
						new Thread(new Runnable(){
							@Override
							public void run() {
								ConfigPullManager.getInstance().triggerConfigPullDefault();
							}
						}).start();
					}else
						g4xx6xxCount++;

				}

				try {
					AnalyticsUtil.onRegistrationFailed(RegistrationModel.RegistrationStatus.FAILURE, CellularSignalListener.isRoaming(), CellularSignalListener.getCellularRssi(), SipNetworkInfo.getNetworkType(), "REG_FAIL_" + Integer.toString(code));
				} catch (ServiceException e) {
					Log2.error("SmartChat:NgnSipService", "onRegistrationFailed exception" + e);
				}
		} else if(code == 504) {
			// A 504 to a non-REGISTER request may carry an IMS alternative-service
			// indication in its application/3gpp-ims+xml body.
			if(method != tsip_request_type_t.tsip_REGISTER && method != tsip_request_type_t.tsip_SUBSCRIBE) {

				if(!StringUtils.isEmpty(contentType)
						&& StringUtils.contains(contentType, "application/3gpp-ims+xml", true)) {
					if(msgSip != null) {
						byte[] msgBytes = msgSip.getSipContent();
						if(msgBytes != null) {
							String body = new String(msgBytes);
							if(!StringUtils.isEmpty(body) && isAlternativeServiceRestoration(body)) {
								new Thread(new Runnable(){
									@Override
									public void run() {
										SmartChatEngine.getInstance().getImsService().handleAlternativeService();
									}
								}).start();
							}
						}
					}
				}
			}
		}
	}

	private void broadcastInviteEvent(NgnInviteEventArgs args, short sipCode, String remoteParty, int callCategory) {
		Log2.info("SmartChat:NgnSipService", "broadcastInviteEvent NgnInviteEventArgs msg : " + args +" sipCode: "+sipCode+
				" remoteUri: "+remoteParty+" callCategory" +callCategory);


		Intent intent = new Intent(NgnInviteEventArgs.ACTION_INVITE_EVENT);
		intent.putExtra(NgnInviteEventArgs.EXTRA_EMBEDDED, args);
		intent.putExtra("sipCode", sipCode);
		intent.putExtra("remoteUri", remoteParty);
		intent.putExtra("callCategory", callCategory);
		intent.setPackage(AppContext.getContext().getPackageName());
		AppContext.getContext().sendBroadcast(intent);

	}

	private void broadcastUssdResponse(String responseMsg, OperationState status, short ussdCode) {
		Log2.info("SmartChat:NgnSipService", "broadcastUssdResponse");
		Intent intent = new Intent("com.selnevan.ello.USSD_RESPONSE");
		intent.putExtra("responseXML", responseMsg);
		intent.putExtra("responseType", status);
		intent.putExtra("com.selnevan.ello.ussd_code", ussdCode);
		intent.setPackage(AppContext.getContext().getPackageName());
		AppContext.getContext().sendBroadcast(intent);
	}

	private void broadcastInviteEvent(NgnInviteEventArgs args, short sipCode, String remoteParty, int callCategory, boolean calllPath, long callTime) {
		Log2.info("SmartChat:NgnSipService", "broadcastInviteEvent NgnInviteEventArgs msg : " + args +" sipCode: "+sipCode+
				" remoteUri: "+remoteParty+" callCategory" +callCategory);

		Intent intent = new Intent(NgnInviteEventArgs.ACTION_INVITE_EVENT);
		intent.putExtra(NgnInviteEventArgs.EXTRA_EMBEDDED, args);
		intent.putExtra("sipCode", sipCode);
		intent.putExtra("remoteUri", remoteParty);
		intent.putExtra("callCategory", callCategory);
		intent.putExtra("callPath", calllPath);
		intent.putExtra("callTime", callTime);
		intent.setPackage(AppContext.getContext().getPackageName());

		AppContext.getContext().sendBroadcast(intent);

	}

	private void broadcastInviteEvent(NgnInviteEventArgs args, short sipCode) {
		Log2.info("SmartChat:NgnSipService", "broadcastInviteEvent sipCode ");

		Intent intent = new Intent(NgnInviteEventArgs.ACTION_INVITE_EVENT);
		intent.putExtra(NgnInviteEventArgs.EXTRA_EMBEDDED, args);
		intent.putExtra("sipCode", sipCode);
		intent.setPackage(AppContext.getContext().getPackageName());
		AppContext.getContext().sendBroadcast(intent);
	}

	private void broadcastInviteEvent(NgnInviteEventArgs args) {
		Log2.info("SmartChat:NgnSipService", "broadcastInviteEvent  ");

		Intent intent = new Intent(NgnInviteEventArgs.ACTION_INVITE_EVENT);
		intent.putExtra(NgnInviteEventArgs.EXTRA_EMBEDDED, args);
		intent.putExtra("sipCode", 0);
		intent.setPackage(AppContext.getContext().getPackageName());
		AppContext.getContext().sendBroadcast(intent);
	}
	private void broadcastInviteEvent(NgnInviteEventArgs args, int callCategory) {
		Log2.info("SmartChat:NgnSipService", "broadcastInviteEvent  : callCategory"+callCategory);

		Intent intent = new Intent(NgnInviteEventArgs.ACTION_INVITE_EVENT);
		intent.putExtra(NgnInviteEventArgs.EXTRA_EMBEDDED, args);
		intent.putExtra("call_category", callCategory);
		intent.putExtra("sipCode", 0);
		intent.setPackage(AppContext.getContext().getPackageName());
		AppContext.getContext().sendBroadcast(intent);
	}

	private void broadcastMessagingEvent(NgnMessagingEventArgs args, String msisdn, String date) {
		Intent intent = new Intent("SmartChat:NgnMessagingEventArgs.ACTION_MESSAGING_EVENT");
		intent.putExtra("SmartChat:NgnMessagingEventArgsfrom", msisdn);
		intent.putExtra("SmartChat:NgnMessagingEventArgsdate", date);
		intent.putExtra(NgnMessagingEventArgs.EXTRA_EMBEDDED, args);
		intent.setPackage(AppContext.getContext().getPackageName());
		AppContext.getContext().sendBroadcast(intent);
	}

	private void broadcastPublicationEvent(NgnPublicationEventArgs args) {
		Intent intent = new Intent("SmartChat:NgnPublicationEventArgs.ACTION_PUBLICATION_EVENT");
		intent.putExtra(NgnPublicationEventArgs.EXTRA_EMBEDDED, args);
		intent.setPackage(AppContext.getContext().getPackageName());
		AppContext.getContext().sendBroadcast(intent);
	}

}
