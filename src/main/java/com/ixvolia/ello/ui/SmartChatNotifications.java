package com.ixvolia.ello.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.CallLog;
import android.provider.Settings;
import android.provider.Telephony;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.rbbn.wfc.R;
import com.ixvolia.ello.carrier.CarrierRules;
import com.ixvolia.ello.config2.AppConfig;
import com.ixvolia.ello.config2.ConfigStore;
import com.ixvolia.ello.device.SonusDevice;
import com.ixvolia.ello.recovery.impl.RecoveryOptionUI;
import com.ixvolia.ello.ui.adhoc.custom.views.AvatarView;
import com.ixvolia.ello.ui.adhoc.custom.views.ImageAvatarView;
import com.ixvolia.ello.ui.adhoc.custom.views.IxvoliaMaterialLetterIcon;
import com.selnevan.ello.AppLib;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.intents.MessagingUtil;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.model.ContactRow;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.services.ContactStore;
import com.selnevan.ello.ngn.services.Preferences;
import com.selnevan.ello.ngn.util.NgnConfig;
import com.selnevan.ello.ngn.util.StringUtils;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.registration.AppLibBridge;
import com.selnevan.ello.registration.FeaturesUtil;
import com.selnevan.ello.registration.PhoneUtils;
import com.selnevan.ello.registration.RegistrationRules;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

@SuppressLint({"ResourceAsColor", "NewApi"})
public class SmartChatNotifications extends BroadcastReceiver {

	private static String TAG = "SmartChat:Notifications";
	private static int CALL_NOTIFICATION_ID = 1;
	private static int ACTIVE_CALL_NOTIFICATION_ID = 1001;
	private static NotificationManager notificationManager = null;
	private static int VOICEMAIL_NOTIFICATION_ID = 4;
	public static int missedCallCount = 0;
	private static boolean channelPending = true;
	private static String channelId = SmartChatApplication.getContext().getPackageName();

	private static BroadcastReceiver wifiMissedCallReceiver = null;
	private static int[] avatarColors = UiUtils.getMaterialColors();
	private static String ALPHA_PATTERN = ".*[a-zA-Z]+.*";
	private static String PHONE_NUMBER_PATTERN = "\\+?[0-9]+";
	private static boolean notificationShown = false;
	private static int WIFI_MISSED_CALL_NOTIFICATION_ID = 4;

	private static NotificationManager wifiNotificationManager = null;
	private static NotificationManager voiceMailNotificationManager = null;


	public static void clearMissedCallNotifications(Context context) {
		Log2.Logger2.info(TAG, "Enter ClearMissCallNotification ");

		if (CarrierRules.getInstance().isSimPresent()
				&& ServiceActivationUtil.isServiceActivationComplete(SmartChatApplication.getInstance())) {
			missedCallCount = SmartChatEngine.getInstance().getMessagingService().getMissedCallCount();
		}
		Preferences prefs = SmartChatEngine.getInstance().getPreferences();
		notificationManager = (NotificationManager) context
				.getSystemService(android.content.Context.NOTIFICATION_SERVICE);

		if (notificationManager != null) {
			notificationManager.cancel(CALL_NOTIFICATION_ID);

		}
		prefs.putInt("NOTIFICATION_TOTAL_EVENTS", NgnConfig.DEFAULT_NOTIFICATION_TOTAL_EVENTS);
		prefs.putStr("NOTIFICATION_DISPLAY_NAME",  NgnConfig.DEFAULT_NOTIFICATION_DISPLAY_NAME);
		prefs.putLong("NOTIFICATION_TIME_STAMP", NgnConfig.DEFAULT_NOTIFICATION_TIME_STAMP);
		prefs.putStr("NOTIFICATION_SNIPPET", NgnConfig.DEFAULT_NOTIFICATION_SNIPPET);
		prefs.putStr("NOTIFICATION_NUMBER",  NgnConfig.DEFAULT_NOTIFICATION_NUMBER);
		prefs.putBool("NOTIFICATION_MULTIPLE_CONTACT",  NgnConfig.DEFAULT_NOTIFICATION_MULTIPLE_CONTACT);
		prefs.commit();

		notificationShown = false;
		createVoiceMailNotification();
	}

	public static void clearSmartchatNotifications(Context context) {
		Log2.Logger2.info(TAG, "Enter clearSmartchatNotifications ");

		if (CarrierRules.getInstance().isSimPresent()
				&& ServiceActivationUtil.isServiceActivationComplete(SmartChatApplication.getInstance())) {
			missedCallCount = SmartChatEngine.getInstance().getMessagingService().getMissedCallCount();
		}

		notificationManager = (NotificationManager) context
				.getSystemService(android.content.Context.NOTIFICATION_SERVICE);

		if (notificationManager != null) {
			notificationManager.cancel(CALL_NOTIFICATION_ID);

		}
		createVoiceMailNotification();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static void clearWiFiMissedCallNotifications()
	{
		Log2.Logger2.info(TAG, "Enter clearWiFiMissedCallNotifications ");
		wifiNotificationManager = (NotificationManager) AppContext.getContext()
				.getSystemService(android.content.Context.NOTIFICATION_SERVICE);

		if(wifiNotificationManager != null){
			wifiNotificationManager.cancel(WIFI_MISSED_CALL_NOTIFICATION_ID);

		}
		createVoiceMailNotification();
	}

	public static void createVoiceMailNotification() {
		Log2.Logger2.debug(TAG, "createVoiceMailNotification  entered");
		Preferences prefs = SmartChatEngine.getInstance().getPreferences();
		String MWI_Status = prefs.getString("IMS_NETWORK_MWI_COMMAND", NgnConfig.DEFAULT_IMS_NETWORK_MWI_COMMAND);
		String voice_mail_number = prefs.getString("configAcs_VOICE_MAIL_NUMBER", NgnConfig.DEFAULT_VOICE_MAIL_NUMBER);
		String self_number = prefs.getString("configAcs_IDENTITY_IMPU", NgnConfig.DEFAULT_IDENTITY_IMPU);
		boolean cs_fallback = prefs.getBoolean("configAcs_CS_FALLBACK",
				NgnConfig.DEFAULT_CS_FALLBACK);
		boolean isVoDC = PhoneUtils.isRatsEnabledOverCellular();
		boolean vodc = false;
		if (isVoDC && !cs_fallback)
			vodc = true;
		if (self_number.indexOf("@") > self_number.indexOf(":")) {
			self_number = self_number.substring(self_number.indexOf(":") + 1,
					self_number.indexOf("@"));
		}
		boolean validVmailNumber = false;
		if (!TextUtils.isEmpty(voice_mail_number))
			validVmailNumber = voice_mail_number
					.matches(PHONE_NUMBER_PATTERN);

		Log2.Logger2.debug(
				TAG,
				"createVoiceMailNotification  MWI_status : " + MWI_Status
						+ " voice_mail_number : " + voice_mail_number
						+ " self_number : " + self_number + " cs_fallback : "
						+ cs_fallback
						+ " voice_mail_number isValidVmailNumber : "
						+ validVmailNumber + " isVoDC : " + isVoDC);

		if (MWI_Status.equalsIgnoreCase("set") && vodc) {
			final Notification.Builder builder = new Notification.Builder(
					SmartChatApplication.getContext());
			if (Build.VERSION.SDK_INT >= 26) {
				createNotificationChannel2();
				builder.setCategory(Notification.CATEGORY_SERVICE);
				builder.setChannelId(channelId);
			}
			builder.setSmallIcon(
					R.drawable.ic_voicemail_white_36dp).setOngoing(true);
			final Intent intent = new Intent(Intent.ACTION_CALL);
			if (validVmailNumber)
				intent.setData(Uri.parse("tel:" + voice_mail_number));
			else
				intent.setData(Uri.parse("tel:" + self_number));

			PendingIntent contentIntent = PendingIntent.getActivity(
					SmartChatApplication.getContext(), 0, intent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			builder.setContentIntent(contentIntent);
			builder.setContentTitle(SmartChatApplication.getContext().getResources().getString(R.string.new_voicemail_header));
			voiceMailNotificationManager = (NotificationManager) SmartChatApplication
					.getContext().getSystemService(
							Context.NOTIFICATION_SERVICE);
			voiceMailNotificationManager.notify(VOICEMAIL_NOTIFICATION_ID,
					builder.build());
		} else {
			clearVoiceMailNotification();
		}
		Log2.Logger2.debug(TAG, "createVoiceMailNotification  exit");
	}

	public static boolean hasNotificationShown() {
		return notificationShown;
	}

	@TargetApi(Build.VERSION_CODES.O)
	public static void createNotificationChannel2() {
		if (channelPending)
		{
			CharSequence name = "Wifi Calling Channel";
			NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH);
			NotificationManager notificationManager = (NotificationManager)SmartChatApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(channel);
			Log2.Logger2.debug(TAG, "Setup channel ID " + channelId + " " + channel);

			channelPending = false;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// Checking if Clear Notification event is received
		if (action.equals("delete")) {
			Log2.Logger2.debug(TAG, "onReceive of Clear Notification");
			clearMissedCallNotifications(AppContext.getContext());
		} else if (action.equals("enableWifiCall")) {
			Log2.Logger2.debug(TAG, "onReceive of Enable WiFi Call  Notification");

			if (PhoneUtils.isKitKatOrHigher() && !PhoneUtils.isDefaultSmsApp()) {
				Log2.Logger2.debug(TAG, "App is not default app so resetting registration status");
				RegistrationRules.setCurrentRegStatus(RegistrationRules.RegistrationStatus.STATUS_APP_NOT_DEFAULT);
			} else {
				String currentSsid = null;
				WifiInfo connectionInfo = null;
				WifiManager wifiManager = (WifiManager) SmartChatApplication.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				if (wifiManager != null) {
					if (wifiManager.isWifiEnabled()) {
						connectionInfo = wifiManager.getConnectionInfo();
						if (connectionInfo != null) {
							currentSsid = connectionInfo.getSSID();
							currentSsid = FeaturesUtil.removeDoubleQuotes(currentSsid);
							Log2.Logger2.debug(TAG, "getServiceStatus : current ssid : " + currentSsid);
						}
					}
				}
				String requiredSsid = UiUtils.getWifiSsid();
				if (requiredSsid == null) {
					requiredSsid = "";
				}
				ProviderUtil.updateApState(SmartChatApplication.getContext(), requiredSsid, 1);
				if ((currentSsid != null) && (requiredSsid != null) && (currentSsid.equalsIgnoreCase(requiredSsid))) {
					RegistrationRules.onApEnabled();
				}
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static void addSound(Notification.Builder builder, Uri toneUri) {
		Log2.Logger2.info(TAG, "addSound " + toneUri.toString());
		if (Build.VERSION.SDK_INT > 20) {
			builder.setSound(toneUri.toString().equalsIgnoreCase("Silent") ? null : toneUri);
		} else
			builder.setSound(toneUri.toString().equalsIgnoreCase("Silent") ? null : toneUri, AudioManager.STREAM_RING);
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static void addSubText(Notification.Builder builder, CharSequence subText) {
		if (Build.VERSION.SDK_INT > 23)
			builder.setSubText(subText);
		else
			builder.setContentInfo(subText);
	}


	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static void clearWiFiCallingNotification2() {
		Log2.Logger2.info(TAG, "clearWiFiCallingNotification()");
		notificationManager = (NotificationManager) SmartChatApplication
				.getContext().getSystemService(
						android.content.Context.NOTIFICATION_SERVICE);
		if (notificationManager != null) {
		    Log2.Logger2.debug(TAG, "mNotificationManager != null");
			notificationManager.cancel(3);
		} else {
			Log2.Logger2.debug(TAG,"mNotificationManager is null. Notification not cleared.");
		}
		createVoiceMailNotification();
	}

	public static Bitmap getContactPicture(Context mContext, String Number,NgnContact att) {
		Bitmap icon = null;
		Log2.Logger2.debug(TAG, "Enter getContactPicture : number : " + Number);
		if ((att == null) || (StringUtils.isNullOrEmpty(att.getName()))) {
			Log2.Logger2.debug(TAG, "Enter getContactPicture : number : Outside "	+ Number);
			Bitmap bmp = null;
			String displayName2 = null;
			displayName2 = PhoneUtils.getContactName(Number);
			if (displayName2 == null)
				displayName2 = Number;

			int contactId = -1;
			int tempContactId = PhoneUtils.getContactIdForNumber(Number);
			if (tempContactId >= 0)
				contactId = tempContactId;
				if (displayName2.matches(ALPHA_PATTERN)) {
					if (contactId != -1)
						bmp = PhoneUtils.getContactPhoto(contactId);
					if (bmp != null) {
						Bitmap bitmap = UiUtils.getRoundedCornerBitmap(bmp, bmp.getWidth(), bmp.getHeight(), 1, 1);
						ImageAvatarView imageAvatarView = new ImageAvatarView(mContext);
						imageAvatarView.setImageBitmap(bitmap);
						icon = imageAvatarView.toBitmap(imageAvatarView);
					} else {
						IxvoliaMaterialLetterIcon avatarView = new IxvoliaMaterialLetterIcon(
								mContext);

						avatarView.setLettersNumber(1);
						avatarView.setLetterSize(20);
						avatarView.setShapeType(IxvoliaMaterialLetterIcon.Shape.CIRCLE);
						avatarView.setBackground(mContext.getResources().getDrawable(
								R.drawable.ic_contact_picture));
						avatarView.setShapeColor(avatarColors[UiUtils.getUniqueColorCode(mContext, Number)]);
						avatarView.setLetter(displayName2);

						icon = avatarView.toBitmap(avatarView);
					}
				}
				else {
					BitmapDrawable bd = (android.graphics.drawable.BitmapDrawable) AppContext.getContext().getResources().getDrawable(R.drawable.ic_person_white_120dp);
					AvatarView avatarView = new AvatarView(mContext);
					avatarView.setImageBitmap(bd.getBitmap());
					avatarView.setColor(avatarColors[UiUtils.getUniqueColorCode(mContext, Number)]);
					icon = avatarView.toBitmap(avatarView,300);
				}



		} else {
			Bitmap bmp = null;
			bmp = att.loadPhoto();
			if (bmp == null) {
				Log2.Logger2.debug(TAG, "Enter getContactPicture : number : inside "	+ Number);
				if (att.getName().matches(ALPHA_PATTERN) ) {
					IxvoliaMaterialLetterIcon avatarView = new IxvoliaMaterialLetterIcon(
							mContext);

					avatarView.setLettersNumber(1);
					avatarView.setLetterSize(20);
					avatarView.setShapeType(IxvoliaMaterialLetterIcon.Shape.CIRCLE);

					avatarView.setBackground(mContext.getResources().getDrawable(
							R.drawable.ic_contact_picture));

					String matchedNumber = null;
					NgnContact mAttType = null;
					ContactStore mManager = SmartChatEngine.getInstance().getContactStore();
					List<Integer> contactIdList = PhoneUtils
							.getContactIdsForNumber(new NgnPhoneNumber(att
									.getFirstValidNumber()));
					List<NgnPhoneNumber> numberList = null;
					if (contactIdList != null && contactIdList.size() > 0) {
						// only the first matching contact id is used
						int contactId = (Integer) contactIdList.iterator().next();
						mAttType = mManager.getContactById(contactId);
						numberList = SmartChatEngine.getInstance().getContactStore()
								.getContactById(contactId).getPhoneNumbers();
						int index = 0;
						if (mAttType != null) {
							if (numberList.size() == 0
									|| mAttType.getPhoneNumbers() == null
									|| mAttType.getPhoneNumbers().size() == 0) {
								Log2.Logger2.debug(TAG,
										"numberListnumberList in the contact is zero....displaying toast and exiting.");
							}
							if (SmartChatEngine.getInstance().getContactStore().getContactById(contactId) != null)
								if (numberList != null
										&& numberList.size() > 1) {
									for (; index < numberList.size(); index++) {
										if (numberList.get(index)
												.getNumber()
												.contains(Number)) {
											matchedNumber = SmartChatEngine
													.getInstance()
													.getContactStore()
													.getContactById(
															contactId)
													.getPhoneNumbers()
													.get(index)
													.getNumber();
										} else if (Number
												.contains(numberList
														.get(index)
														.getNumber())) {
											matchedNumber = SmartChatEngine
													.getInstance()
													.getContactStore()
													.getContactById(
															contactId)
													.getPhoneNumbers()
													.get(index)
													.getNumber();
										}
									}
								} else if (contactId > 0)
									matchedNumber = SmartChatEngine
									.getInstance().getContactStore()
									.getContactById(contactId)
									.getPhoneNumbers().get(0)
									.getNumber();
						}
					} else {
						mAttType = att;
					}
					avatarView.setShapeColor(avatarColors[UiUtils.getUniqueColorCode(mContext, matchedNumber)]);
					PhoneUtils utils = new PhoneUtils();
					if (mAttType != null) {
						String displayName = mAttType.getName();
						displayName = utils.replaceAllNumbers(displayName);
						avatarView.setLetter(displayName);
					}
					icon = avatarView.toBitmap(avatarView);
				}
				else {
					AvatarView avatarView = new AvatarView(mContext);
					avatarView.setBackground(mContext.getResources().getDrawable(R.drawable.ic_person_white_120dp));
					avatarView.setColor(avatarColors[UiUtils.getUniqueColorCode(mContext, att.getFirstValidNumber())]);
					icon = avatarView.toBitmap(avatarView,300);
				}

			} else {
				Bitmap bitmap = UiUtils.getRoundedCornerBitmap(bmp, bmp.getWidth(), bmp.getHeight(), 1, 1);
				ImageAvatarView imageAvatarView = new ImageAvatarView(mContext);
				imageAvatarView.setImageBitmap(bitmap);
				icon = imageAvatarView.toBitmap(imageAvatarView);
			}
		}
		return icon;
	}

	private static void sendSmsViaOtherDefaultApp(String toNumber) {
		Log2.Logger2.info(TAG, "Enter sendSMSViaOtherDefaultApp");
		Context context = AppContext.getContext();
		Intent sendIntent =	new Intent(Intent.ACTION_SENDTO,
				Uri.parse("smsto:" + toNumber));
		String defaultpackage = Telephony.Sms.getDefaultSmsPackage(context);
		sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if(defaultpackage!=null){
			sendIntent.setPackage(defaultpackage);
		}
		context.startActivity(sendIntent);
		Log2.Logger2.info(TAG, "Exit sendMsgAsIntent");
	}

	public static void clearVoiceMailNotification() {
		Log2.Logger2.debug(TAG, "clearVoiceMailNotification  entered");
		voiceMailNotificationManager = (NotificationManager) SmartChatApplication
				.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		if (voiceMailNotificationManager != null)
			voiceMailNotificationManager.cancel(VOICEMAIL_NOTIFICATION_ID);
		Log2.Logger2.debug(TAG, "clearVoiceMailNotification  exit");
	}

	public static Notification buildSafetyNetAttestationNotification(String caption, int icon_id, int launcher_icon_id)
	{
		Log2.Logger2.debug(TAG, "buildSafetyNetAttestationNotification");

		Intent webIntent = new Intent(SmartChatApplication.getContext(), WiFiCallingLauncher.class);

		String header_str = SmartChatApplication.getContext().getString(R.string.error_unable_to_register_for_service);
		String mmessage_str = SmartChatApplication.getContext().getString(R.string.status_attestation_security_failure);

		return buildSafetyNetNotificationBuilder(webIntent, caption, icon_id, launcher_icon_id, header_str,
				mmessage_str).build();
	}


	private static void initiateMessage(Intent mIntent){
		Log2.Logger2.debug(TAG, "initiateMessage");
		String contactNumber = mIntent.getStringExtra("contact_number");
		NgnContact ngnContact = null;
		if(contactNumber == null)
			return;
		LinkedHashSet<NgnPhoneNumber> msgRecipient = new LinkedHashSet<NgnPhoneNumber>();
		msgRecipient.add(new NgnPhoneNumber(contactNumber));
		ngnContact = SmartChatEngine.getInstance().getContactStore().lookupContact(contactNumber);
		int contactId = (ngnContact!=null)?ngnContact.getContactId():-1;
		Log2.Logger2.debug(TAG, "contactId : " + contactId);
		if (!PhoneUtils.isDefaultSmsApp()) {
			sendSmsViaOtherDefaultApp(contactNumber);
		}
		else{
			int threadId = MessagingUtil.getOrCreateThreadId(AppContext.getContext(), msgRecipient);
			Log2.Logger2.debug(TAG, "threadId : " + threadId);
			if (SmartChatEngine.getInstance().getMessagingService().threadExists(threadId)){
				Intent notificationintent = new Intent(AppContext.getContext(), ConversationDetailActivity.class);
				notificationintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				if(contactId > 0) {
					notificationintent.putExtra("contact_id", contactId);
					notificationintent.putExtra("contact_number", contactNumber);
					notificationintent.putExtra("contact_name", ngnContact.getName());
				} else {
					notificationintent.putExtra("contact_id", -1);
					notificationintent.putExtra("contact_number", contactNumber);
				}
				notificationintent.putExtra("thread_id", threadId);
				AppContext.getContext().startActivity(notificationintent);
			} else {
				Intent notificationintent = new Intent(AppContext.getContext(), AdHocMessageFragment.class);
				notificationintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				notificationintent.putExtra("number", contactNumber);
				notificationintent.putExtra("type", "smscallintent");
				AppContext.getContext().startActivity(notificationintent);
			}
		}
	}

	private static void initiateCall(String contactNumber){
		Log2.Logger2.debug(TAG, "initiateCall : number : " + contactNumber);
		if(contactNumber == null)
			return;
		try {
			final Intent intent = new Intent(Intent.ACTION_CALL);
			intent.setData(Uri.parse("tel:" + contactNumber));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			AppContext.getContext().startActivity(intent);

		} catch (ActivityNotFoundException e) {

			Log2.Logger2.error("Calling a Phone Number", "Call failed" + e.toString());
		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static void addMessageAction(Notification.Builder builder, String contactNumber) {
		PendingIntent pendingIntent = createBroadcastIntent(AppContext.getContext(), "com.selnevan.ello.ACTION_WIFI_MISSED_CALL_MESSAGE_NOTIFICATION_INTENT", contactNumber);
		builder.addAction(R.drawable.ic_message_black_24dp, AppContext.getContext().getText(R.string.str_wifi_missed_call_noti_message), pendingIntent);
	}

	private static Bitmap getGroupPicture(Context mContext,ContactRow row) {
		Bitmap icon = null;
		Log2.Logger2.debug(TAG, "Enter getgroupPicture : groupId : " + row.groupId);
		if(row.groupId > 0) {
			Bitmap bmp = ProviderUtil.getGroupPhotoById(mContext, row.groupId);
			if (bmp == null) {
				BitmapDrawable bd = (android.graphics.drawable.BitmapDrawable) AppContext.getContext().getResources().getDrawable(R.drawable.ic_group_white_64dp);
				AvatarView avatarView = new AvatarView(mContext);
				avatarView.setImageBitmap(bd.getBitmap());
				avatarView.setColor(avatarColors[UiUtils.getColorIndexForNumbers(row.members)]);
				icon = avatarView.toBitmap(avatarView,300);
			} else {
				Bitmap bitmap = UiUtils.getRoundedCornerBitmap(bmp, bmp.getWidth(), bmp.getHeight(), 1, 1);
				ImageAvatarView imageAvatarView = new ImageAvatarView(mContext);
				imageAvatarView.setImageBitmap(bitmap);
				icon = imageAvatarView.toBitmap(imageAvatarView);
			}
		} else {
			BitmapDrawable bd = (android.graphics.drawable.BitmapDrawable) AppContext.getContext().getResources().getDrawable(R.drawable.ic_group_white_64dp);
			AvatarView avatarView = new AvatarView(mContext);
			avatarView.setImageBitmap(bd.getBitmap());
			avatarView.setColor(avatarColors[UiUtils.getColorIndexForNumbers(row.members)]);
			icon = avatarView.toBitmap(avatarView,300);
		}

		Log2.Logger2.debug(TAG, "Exit getgroupPicture ");
		return icon;
	}


	public static void clearActiveCallNotifications(Context context) {
		Log2.Logger2.info(TAG, "Enter clearActiveCallNotifications ");

		notificationManager = (NotificationManager) context
				.getSystemService(android.content.Context.NOTIFICATION_SERVICE);

		if (notificationManager != null) {
			notificationManager.cancel(ACTIVE_CALL_NOTIFICATION_ID);

		}
		createVoiceMailNotification();
	}

	private static String getDisplayName(ContactRow row) {
		Log2.Logger2.info(TAG, "Enter getDisplayName ");
		String name = null;
		ContactStore contactStore = SmartChatEngine.getInstance().getContactStore();
		if(row.contactId == -1) {
			ArrayList<NgnContact> contacts = contactStore.getContactsByNumber(new NgnPhoneNumber(row.number));
			if(contacts != null) {
				NgnContact contact = contacts.iterator().next();
				if(contact != null) {
					if(contact.getDisplayNameByOrder().matches(ALPHA_PATTERN))
						name = contact.getDisplayNameByOrder();
					else {
						name = PhoneUtils.getContactName(row.number);
						if(name == null)
							name = row.number;
						else
							name = PhoneUtils.getContactName(row.number);
					}
				}
			}
		} else if(row.contactId > 0) {
			NgnContact contact = contactStore.getContactById(row.contactId);
			if(contact != null) {
				if(contact.getDisplayNameByOrder().matches(ALPHA_PATTERN))
					name = contact.getDisplayNameByOrder();
				else {
					name = PhoneUtils.getContactName(row.number);
					if(name == null)
						name = row.number;
					else
						name = PhoneUtils.getContactName(row.number);
				}
			}
		}
		else if(row.number != null) {
			PhoneUtils ph = new PhoneUtils();
			name = ph.reformatString(row.number);
		}
		
		return name;
	}

	public static void createNotification(Context context, boolean toneFlag,boolean tickerValue) {
		Log2.Logger2.debug(TAG, "createNotification : playTone : " + toneFlag);
		Bitmap icon = null;
		Uri toneUri = null;
		if (!SmartChatEngine.getInstance().isStarted())
			return;
		if (MessagesLauncher.isSerActFlag && !ServiceActivationUtil.isServiceActive(context))
			return;
		if(RecoveryOptionUI.isRecoveryPending) {
			Log2.Logger2.debug(TAG, "Recovery confirmation from user is pending so return from here");
			return;
		}
		AppLib appLib = AppLibBridge.getAppLib();
		ArrayList<ContactRow> unreadInfo = null;
		if (appLib.isSimPresent()) {
			unreadInfo = SmartChatEngine.getInstance().getMessagingService().getUnreadEvents();
		}
		if(unreadInfo != null && unreadInfo.size() > 0){
			Log2.Logger2.debug(TAG, "createNotification : Inside unreadInfo.size() " + unreadInfo.size());
			ConversationActivity.unreadNotified = true;
			clearSmartchatNotifications(context);
			Preferences prefs = SmartChatEngine.getInstance().getPreferences();
			String tone = prefs.getString("NOTIFICATION_SETTINGS_RINGTONE", NgnConfig.notificationRingtone);
			if (tone.isEmpty())
				toneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			else toneUri = Uri.parse(tone);
			int vibrateMode = prefs.getInt("NOTIFICATION_SETTINGS_VIBRATE",  NgnConfig.notificationVibrate);

			boolean shouldVibrateAlways = vibrateMode == 0;
			boolean shouldVibrateSilently = vibrateMode == 1;

			notificationManager = (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
			final Notification.Builder builder = new Notification.Builder(AppContext.getContext());
			if (Build.VERSION.SDK_INT >= 26) {
				createNotificationChannel2();
				builder.setCategory(Notification.CATEGORY_SERVICE);
				builder.setChannelId(channelId);
			}

			Intent deleteIntent = new Intent(context,SmartChatNotifications.class);
			deleteIntent.setAction("delete");
			PendingIntent pendingDeleteIntent = PendingIntent.getBroadcast(context, 0, deleteIntent, 0);
			builder.setDeleteIntent(pendingDeleteIntent);
			int mNotificationCount = 0;
			boolean isUnreadcountEnabled = false;
			if (appLib.isSimPresent()) {
				isUnreadcountEnabled = SmartChatEngine.getInstance().getMessagingService().hasUnreadCount();
				Log2.Logger2.debug(TAG, "createNotification hasUnreadCount: " + isUnreadcountEnabled);
			}
			long lastTimestamp = 0;
			String displayName = null;
			String contactName = null;
			CharSequence snippet = null;
			String tickerText = null;
			CharSequence subText = "";
			PendingIntent notificationIntent = null;
			if (unreadInfo.size() > 1) {
				Log2.Logger2.debug(TAG, "createNotification : unreadInfo.size() " + unreadInfo.size());
				displayName = AppContext.getContext().getResources().getString(R.string.str_new_messages);
				icon = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.status_notification)).getBitmap();
				String notificationString = AppContext.getContext().getResources().getString(R.string.notification_unread_msg);
				if (!isUnreadcountEnabled) {
					mNotificationCount = unreadInfo.size();
					subText = "";
					for (ContactRow contactRow : unreadInfo) {
						if(lastTimestamp < contactRow.timestamp)
							lastTimestamp = contactRow.timestamp;
					}
				} else {
					mNotificationCount = 0;
					for (ContactRow contactRow : unreadInfo) {
						if(lastTimestamp < contactRow.timestamp)
							lastTimestamp = contactRow.timestamp;
						mNotificationCount += contactRow.unreadCount;
					}
					subText = mNotificationCount + "";
				}
				String eventTypeString = String.format(notificationString, unreadInfo.size());
				tickerText = String.format(AppContext.getContext().getResources().getString(R.string.notification_unread_ticker_msg), mNotificationCount);
				Log2.Logger2.debug(TAG, "createNotification tickerText: " + tickerText);
				Intent intent = new Intent("com.selnevan.ello.ACTION_NOTIFICATION_INTENT");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Log2.Logger2.debug(TAG, "notificationIntent: com.selnevan.ello.ACTION_NOTIFICATION_INTENT");
				notificationIntent = PendingIntent.getBroadcast(context, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);
				snippet = eventTypeString;
			} else {
				ContactRow unreadEventInfo = unreadInfo.get(0);
				if(unreadEventInfo != null) {
					if(unreadEventInfo.contactId < 0) {
						int contactIdValue = -1;
						contactIdValue = PhoneUtils.getContactIdForNumber(unreadEventInfo.number);
						unreadEventInfo.contactId = (contactIdValue != -1) ? contactIdValue : -1;
					}
				}
				Log2.Logger2.debug(TAG, "group Id : " + unreadEventInfo.groupId + " threadId : " + unreadEventInfo.threadId + " contactId: " + unreadEventInfo.contactId
						+ " number: " + unreadEventInfo.number + " snippet: " + unreadEventInfo.snippet);
				if (unreadEventInfo.contactId > 0) {
					Log2.Logger2.debug(TAG, "mNgnUnreadEventInfo.contactId : " + unreadEventInfo.contactId);
					NgnContact ngnContact1 = SmartChatEngine.getInstance().getContactStore().getContactById(unreadEventInfo.contactId);
					if(ngnContact1 != null) {
						displayName = getDisplayName(unreadEventInfo);
						contactName = getDisplayName(unreadEventInfo);
					}
					Intent intent1 = new Intent("com.selnevan.ello.ACTION_NOTIFICATION_INTENT");
					icon = getContactPicture(context, unreadEventInfo.number,ngnContact1);
					intent1.putExtra("open_cdv",
							true);
					intent1.putExtra("contact_id",unreadEventInfo.contactId);
					intent1.putExtra("contact_name",contactName);
					intent1.putExtra("contact_number",unreadEventInfo.number);
					intent1.putExtra("thread_id", unreadEventInfo.threadId);
					intent1.putExtra("type", "notify");
					notificationIntent = PendingIntent.getBroadcast(context, 0, intent1,
							PendingIntent.FLAG_UPDATE_CURRENT);
				} else if(unreadEventInfo.groupId > 0 || unreadEventInfo.groupType == 1) {
					Log2.Logger2.debug(TAG, "group message memebers : " + unreadEventInfo.members);
					Intent intent1 = new Intent("com.selnevan.ello.ACTION_NOTIFICATION_INTENT");
					icon = getGroupPicture(context, unreadEventInfo);
					contactName = UiUtils.createGroupNameFromMemberList(unreadEventInfo.members);
					Log2.Logger2.debug(TAG, "displayName: " + contactName);
					intent1.putExtra("open_gcdv", true);
					intent1.putExtra("group_id", unreadEventInfo.groupId);
					intent1.putParcelableArrayListExtra("member_list", new ArrayList<NgnPhoneNumber>(unreadEventInfo.members));
					intent1.putExtra("thread_id", unreadEventInfo.threadId);
					notificationIntent = PendingIntent.getBroadcast(context, 0, intent1,
							PendingIntent.FLAG_UPDATE_CURRENT);
					displayName = contactName;
				} else if(unreadEventInfo.number != null || unreadEventInfo.contactId == -1) {
					Log2.Logger2.debug(TAG, "Either non contact or multi contact number : " + unreadEventInfo.number);
					if(unreadEventInfo.contactId > -1) {
						PhoneUtils ph = new PhoneUtils();
						int contactIdValue = -1;
						contactIdValue = PhoneUtils.getContactIdForNumber(unreadEventInfo.number);
						unreadEventInfo.contactId = (contactIdValue != -1) ? contactIdValue : -1;
						String name = PhoneUtils.getContactName(unreadEventInfo.number);
						if (name == null)
							contactName = unreadEventInfo.number;
						else
							contactName = name;
						String defName = PhoneUtils.getContactName(unreadEventInfo.number);
						if (defName == null) {
							defName = unreadEventInfo.number;
							defName = ph.reformatString(defName);
						} else
							defName = PhoneUtils.getContactName(unreadEventInfo.number);
						displayName = defName;
					} else {
						contactName = getDisplayName(unreadEventInfo);
						displayName = getDisplayName(unreadEventInfo);
					}
					Intent intent1 = new Intent("com.selnevan.ello.ACTION_NOTIFICATION_INTENT");
					icon = getContactPicture(context, unreadEventInfo.number,null);
					intent1.putExtra("open_cdv",
							true);
					intent1.putExtra("contact_id",unreadEventInfo.contactId);
					intent1.putExtra("contact_name",contactName);
					intent1.putExtra("contact_number",unreadEventInfo.number);
					intent1.putExtra("thread_id", unreadEventInfo.threadId);
					intent1.putExtra("type", "notify");
					notificationIntent = PendingIntent.getBroadcast(context, 0, intent1,
							PendingIntent.FLAG_UPDATE_CURRENT);
				} else {
					notificationIntent = null;
					icon = null;
					contactName = null;
					displayName = null;
				}
				lastTimestamp = unreadEventInfo.timestamp;
				if(isUnreadcountEnabled)
					subText = unreadEventInfo.unreadCount+"";
				else
					subText = "";
				Log2.Logger2.debug(TAG, "eventType: " + unreadEventInfo.eventType);
				switch (unreadEventInfo.eventType) {
				case 1:
				case 10:
				case 4:
					snippet = ellipsizeSnippet(unreadEventInfo.snippet, context);
					tickerText = contactName + ": " + snippet;
					break;
				case 2:
				case 5:
				case 8:
					tickerText = contactName + ": " + AppContext.getContext().getResources().getString(R.string.str_missed_call);
					snippet = "Missed Call";
					break;
				case 7:
				case 3:
					if(unreadEventInfo.snippet == null || unreadEventInfo.snippet.isEmpty()) {
						tickerText = contactName + ": " + AppContext.getContext().getResources().getString(R.string.str_new_message);
						snippet = AppContext.getContext().getResources().getString(R.string.str_new_message);
					} else {
						tickerText = contactName + ": " + unreadEventInfo.snippet;
						snippet = unreadEventInfo.snippet;
					}
					break;
				default:
					snippet = null;
					tickerText = null;
					break;
				}
			}

			if (toneFlag) {
				if (unreadInfo.size() > 1)
					builder.setContentIntent(notificationIntent)
					  .setSmallIcon(R.drawable.status_notification)
					  .setContentText(snippet).setContentTitle(displayName)
					  .setWhen(lastTimestamp);
				else
					builder.setContentIntent(notificationIntent)
					  .setSmallIcon(R.drawable.status_notification).setLargeIcon(icon)
					  .setContentText(snippet).setContentTitle(displayName).setWhen(lastTimestamp);

				addSound(builder, toneUri);
				if (shouldVibrateAlways ||
						(shouldVibrateSilently &&  toneUri.toString().equalsIgnoreCase("Silent"))) {
					Log2.Logger2.info(TAG, "Set Vibration Mode");
					long longArr[] = new long[3];
					longArr[0] = 0L;
					longArr[1] = 1000L;
					longArr[2] = -1L;
					builder.setVibrate(longArr);

				}
			} else {
				if (unreadInfo.size() > 1)
					builder.setContentIntent(notificationIntent)
					  .setSmallIcon(R.drawable.status_notification)
					  .setContentText(snippet).setContentTitle(displayName)
					  .setWhen(lastTimestamp);
				else
					builder.setContentIntent(notificationIntent)
					  .setSmallIcon(R.drawable.status_notification).setLargeIcon(icon)
					  .setContentText(snippet).setContentTitle(displayName).setWhen(lastTimestamp);
			}

			addSubText(builder, subText);

			if (tickerValue) {
				builder.setTicker(tickerText);
			}

			// get existing notification status
			boolean isNotificationEnabled = prefs.getBoolean("NOTIFICATION_SETTING_STATE", NgnConfig.DEFAULT_NOTIFICATION_SETTING_STATE);

			Log2.Logger2.debug(TAG, "isNotificationEnabled : " + isNotificationEnabled);

			if (isNotificationEnabled)
				notificationManager.notify(CALL_NOTIFICATION_ID, builder.build());
			notificationShown = true;
		} else {
			clearMissedCallNotifications(context);
		}
		Log2.Logger2.info(TAG, "Exit createNotification");
	}



	private static CharSequence ellipsizeSnippet(CharSequence Snippet, Context context){
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		float screenWidthDP = metrics.widthPixels / metrics.density;
		TextPaint paint = new TextPaint();
		paint.setTextSize(12);

		float notificationMsgWidth = screenWidthDP - 100;

		Log2.Logger2.debug(TAG, "Notification EventType Wifi_sms Snippet is screensize is in DP is " + screenWidthDP);

		CharSequence ellipsizedSnippet = TextUtils.ellipsize(Snippet, paint, notificationMsgWidth, TextUtils.TruncateAt.END);
		return ellipsizedSnippet;
	}

	public static Notification getRegistrationNotification(String notificationTitle,
			int notificationIconId, String notificationText) {
		final Notification.Builder builder = new Notification.Builder(
				SmartChatApplication.getContext());
		if (Build.VERSION.SDK_INT >= 26) {
			createNotificationChannel2();
			builder.setCategory(Notification.CATEGORY_SERVICE);
			builder.setChannelId(channelId);
		}
		builder.setSmallIcon(notificationIconId).setOngoing(true);

		Log2.Logger2.info(TAG, "getRegistrationNotification, Title "
				+ notificationTitle);

		if (!PhoneUtils.areAllPermsGranted() || !PhoneUtils.isAppInWhiteList() ||
				SonusDevice.getInstance().needsWriteSettingsPermission()) {
			final Intent intent = new Intent(SmartChatApplication
					.getContext(), AppPermissionsDozeModeRequestScreen.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent contentIntent = PendingIntent.getActivity(
					SmartChatApplication.getContext(), 0, intent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			builder.setContentIntent(contentIntent);

		} else if (ConfigStore.Activation.AppStatus
				.getAppBlacklistStatus() != AppConfig.appBlacklisted) {
			final Intent intent;

			intent = new Intent(SmartChatApplication
					.getContext(), WiFiCallingLauncher.class);

			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent contentIntent = PendingIntent.getActivity(
					SmartChatApplication.getContext(), 0, intent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			builder.setContentIntent(contentIntent);
		} else if (!UiUtils.isTokenExpired()) {
			Intent intent = null;
			Log2.Logger2.info(TAG, "Show wificallingsettingsscreen");

			if (notificationText != null && notificationText.equalsIgnoreCase("Deactivated")) {
				intent = new Intent(SmartChatApplication
						.getContext(), DeactivatedActivity.class);
			} else if (FeaturesUtil.isIPCallingEnabled()) {
				if (PhoneUtils.isKitKatOrHigher() && !PhoneUtils.isDefaultSmsApp() &&
						RegistrationRules.isPullBackServiceEnabled()) {
					intent = new Intent(SmartChatApplication
							.getContext(), DefaultSmsAppPromoActivity.class);
				} else {
					intent = new Intent(SmartChatApplication
							.getContext(), AboutView.class);
				}
			} else if (PhoneUtils.isKitKatOrHigher() && (!PhoneUtils.isDefaultSmsApp()) &&
					RegistrationRules.isPullBackServiceEnabled()) {
				intent = new Intent(SmartChatApplication
						.getContext(), DefaultSmsAppPromoActivity.class);
			} else if (CarrierRules.getInstance().isCallFeatureEnabled()) {
				intent = new Intent(SmartChatApplication
						.getContext(), WiFiCallingSettingsScreen.class);
			} else {
				intent = new Intent(SmartChatApplication
						.getContext(), HOSettingsScreen.class);
			}

			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent contentIntent = PendingIntent.getActivity(
					SmartChatApplication.getContext(), 0, intent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			builder.setContentIntent(contentIntent);
		} else {
			Log2.Logger2.info(TAG,
					"Your token value expired. Now, instead of going "
							+ "to Wi-Fi calling settings screen, you will need to re-activate again");
			final Intent intent = new Intent(
					SmartChatApplication.getContext(),
					HandleNotificationClick.class);
			PendingIntent contentIntent = PendingIntent.getActivity(
					SmartChatApplication.getContext(), 0, intent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			builder.setContentIntent(contentIntent);

		}
		builder.setContentTitle(notificationTitle);
		if (notificationText != null && !notificationText.isEmpty()) {
			builder.setContentText(notificationText);
			if (Build.VERSION.SDK_INT >  16)
				builder.setStyle(new Notification.BigTextStyle().bigText(notificationText));
		}
		Notification notification = builder.build();
		return notification;
	}

	private static Notification.Builder buildSafetyNetNotificationBuilder(Intent intent, String caption,
																			int icon_id, int launcher_icon_id, String header, String message) {
		final Notification.Builder builder = new Notification.Builder(
				SmartChatApplication.getContext());

		Bitmap icon = null;
		android.graphics.drawable.BitmapDrawable bd = (android.graphics.drawable.BitmapDrawable) AppContext
				.getContext().getResources().getDrawable(icon_id);
		AvatarView avatarView = new AvatarView(
				SmartChatApplication.getContext());
		avatarView.setImageBitmap(bd.getBitmap());
		avatarView.setColor(AppContext.getContext().getResources()
				.getColor(android.R.color.darker_gray));
		icon = avatarView.toBitmap(avatarView, AppContext.getContext()
				.getResources().getDimensionPixelSize(R.dimen.dimen_40));
		Date currentDate = Calendar.getInstance().getTime();
		SimpleDateFormat simpleDateFormat;

		if (android.text.format.DateFormat.is24HourFormat(AppContext.getContext())) {
			simpleDateFormat = new SimpleDateFormat(
					"HH:mm");
		} else {
			simpleDateFormat = new SimpleDateFormat(
					"h:mm a");
			DateFormatSymbols symbols = simpleDateFormat
					.getDateFormatSymbols();
			String amPmStrings[] = {"AM", "PM"};
			symbols.setAmPmStrings(amPmStrings);
			simpleDateFormat.setDateFormatSymbols(symbols);
		}
		String formattedDate = simpleDateFormat.format(currentDate);

		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(
				SmartChatApplication.getContext(), 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		RemoteViews mRemoteViews = new RemoteViews(
				AppContext.getPackageName(), R.layout.default_message_custom_notification);
		mRemoteViews.setImageViewBitmap(R.id.notification_largeIcon, icon);
		mRemoteViews.setImageViewResource(R.id.messaging_launcher_icon,
				launcher_icon_id);
		mRemoteViews.setTextViewText(
				R.id.notification_default_title, caption);
		mRemoteViews.setTextViewText(
				R.id.notification_timestamp, formattedDate);
		mRemoteViews.setTextViewText(
				R.id.notification_default_msg, message);
		mRemoteViews
				.setTextViewText(R.id.notification_header_text,
						header);

		mRemoteViews.setOnClickPendingIntent(
				R.id.notification_header_layout,
				pendingIntent);

		builder.setSmallIcon(icon_id).setOngoing(true)
				.setContentIntent(pendingIntent).setDefaults(4)
				.setContent(mRemoteViews).setPriority(2)
				.setCustomBigContentView(mRemoteViews)
				.setCustomContentView(mRemoteViews);

		if (Build.VERSION.SDK_INT >= 26) {
			createNotificationChannel2();
			builder.setCategory(Notification.CATEGORY_SERVICE);
			builder.setChannelId(channelId);
		}

		return builder;
	}

	public static Notification buildSafetyNetApiNotification(String caption, int icon_id, int launcher_icon_id)
	{
		Log2.Logger2.debug(TAG, "buildSafetyNetApiNotification");
		Intent webIntent = new Intent(SmartChatApplication.getContext(), WiFiCallingLauncher.class);

		String header_str = SmartChatApplication.getContext().getString(R.string.error_unable_to_register_for_service);
		String mmessage_str = SmartChatApplication.getContext().getString(R.string.status_safetynet_security_failure);

		return buildSafetyNetNotificationBuilder(webIntent, caption, icon_id, launcher_icon_id, header_str,
				mmessage_str).build();

	}

	public static Notification getCustomNotificationNative2(final String title,
			final RegistrationRules.RegistrationStatus regStatus,
			int small_icon, int launcher_icon, String description) {
		Log2.Logger2
		.debug(TAG, "getCustomNotificationNative() RegStatus is " + regStatus);

		final Intent intent;

		if (FeaturesUtil.isIPCallingEnabled()) {
			if (!PhoneUtils.isDefaultSmsApp() &&
					RegistrationRules.isPullBackServiceEnabled()) {
				intent = new Intent(SmartChatApplication
						.getContext(), DefaultSmsAppPromoActivity.class);
			} else if (regStatus == RegistrationRules.RegistrationStatus
					.STATUS_DEREGISTERED_LOCATION_SERVICE_NOT_ENABLED) {
				intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			} else {
				intent = new Intent(SmartChatApplication
						.getContext(), AboutView.class);
			}
		} else {
			if (!PhoneUtils.isDefaultSmsApp() &&
					RegistrationRules.isPullBackServiceEnabled()) {
				intent = new Intent(SmartChatApplication
						.getContext(), DefaultSmsAppPromoActivity.class);
			} else if (CarrierRules.getInstance()
					.isCallFeatureEnabled()) {
				intent = new Intent(SmartChatApplication
						.getContext(), WiFiCallingSettingsScreen.class);
			} else {
				intent = new Intent(SmartChatApplication
						.getContext(), HOSettingsScreen.class);
			}
		}

		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(
				SmartChatApplication.getContext(), 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		String ssid = UiUtils.getWifiSsid();
		if (ssid == null)
			ssid = "";

		final Intent intentBroadcast = new Intent(SmartChatApplication
				.getContext(),SmartChatNotifications.class);
		intentBroadcast.setAction("enableWifiCall");
		PendingIntent wificall_contentIntent = PendingIntent.getBroadcast(
				SmartChatApplication.getContext(),0, intentBroadcast,
				PendingIntent.FLAG_CANCEL_CURRENT);

		Notification.Builder builder = new Notification.Builder(SmartChatApplication
				.getContext());

		if (Build.VERSION.SDK_INT >= 26) {
			createNotificationChannel2();
			builder.setCategory(Notification.CATEGORY_SERVICE);
			builder.setChannelId(channelId);
		}

		switch (regStatus)
		{
		case STATUS_CELLULAR_FIRST_NEEDED: {
			String cellularFirstText = description + SmartChatApplication
			.getContext().getString(R.string.notif_body_Cellular_First);
			builder.setSmallIcon(small_icon).setOngoing(true)
			.setContentTitle(SmartChatApplication
					.getContext().getString(R.string.wifi_calling_header))
			.setContentText(description).setContentIntent(contentIntent)
			.setDefaults(4).setStyle(new Notification.BigTextStyle().bigText(cellularFirstText))
			.setPriority(2);

			break;
		}

		case STATUS_DEREGISTERED_LOCATION_SERVICE_NOT_ENABLED:
			builder.setSmallIcon(small_icon).setOngoing(true)
			.setContentTitle(SmartChatApplication
					.getContext().getString(R.string.wifi_calling_header))
					.setContentIntent(contentIntent)
					.setDefaults(4).setStyle(new Notification.BigTextStyle().bigText(AppContext
							.getContext().getText(R.string.notif_body_location_service_disabled)))
					.setPriority(2);

			break;

		case STATUS_NOT_REGISTERED_AP_NOT_ENABLED: {
			final String enableWiFiCal = SmartChatApplication
					.getContext().getString(R.string.wifi_enable_on) + " " + ssid;
			builder.setSmallIcon(small_icon).setOngoing(true)
			.setContentTitle(SmartChatApplication
					.getContext().getString(R.string.wifi_calling_header))
					.setContentText(description).setContentIntent(contentIntent)
					.setDefaults(4).setStyle(new Notification.BigTextStyle().bigText(description))
					.addAction(BrandingConfig.getInstance(AppContext.getContext()).getEnableWifiIcon(), enableWiFiCal, wificall_contentIntent)
					.setPriority(2);

			break;
		}
		case STATUS_NOT_REGISTERED_CS_CALL_ACTIVE: {
			String callInProgressText = description + SmartChatApplication
			.getContext().getString(R.string.notif_body_Cellular_InProgress);
			builder.setSmallIcon(small_icon).setOngoing(true)
			.setContentTitle(SmartChatApplication
					.getContext().getString(R.string.wifi_calling_header))
					.setContentText(description).setContentIntent(contentIntent)
					.setDefaults(4).setStyle(new Notification.BigTextStyle().bigText(callInProgressText))
					.setPriority(2);

			break;
		}
		case STATUS_APP_NOT_DEFAULT:
			android.graphics.drawable.BitmapDrawable bd = (android.graphics.drawable.BitmapDrawable) AppContext
			.getContext().getResources().getDrawable(small_icon);
			AvatarView avatarView = new AvatarView(
					SmartChatApplication.getContext());
			avatarView.setImageBitmap(bd.getBitmap());
			avatarView.setColor(AppContext.getContext().getResources()
					.getColor(android.R.color.darker_gray));
			Bitmap icon = avatarView.toBitmap(avatarView, AppContext.getContext()
					.getResources().getDimensionPixelSize(R.dimen.dimen_40));
			Date currentDate = Calendar.getInstance().getTime();
			SimpleDateFormat simpleDateFormat;

			if (android.text.format.DateFormat.is24HourFormat(AppContext.getContext())) {
				simpleDateFormat = new SimpleDateFormat(
						"HH:mm");
			} else {
				simpleDateFormat = new SimpleDateFormat(
						"h:mm a");
				DateFormatSymbols symbols = simpleDateFormat
						.getDateFormatSymbols();
				String amPmStrings[] = {"AM", "PM"};
				symbols.setAmPmStrings(amPmStrings);
				simpleDateFormat.setDateFormatSymbols(symbols);
			}
			String formattedDate = simpleDateFormat.format(currentDate);

			RemoteViews mRemoteViews = new RemoteViews(
					AppContext.getPackageName(), R.layout.default_message_custom_notification);
			mRemoteViews.setImageViewBitmap(R.id.notification_largeIcon, icon);
			mRemoteViews.setImageViewResource(R.id.messaging_launcher_icon,
					launcher_icon);
			mRemoteViews.setTextViewText(
					R.id.notification_default_title, title);
			mRemoteViews.setTextViewText(
					R.id.notification_timestamp, formattedDate);
			mRemoteViews.setTextViewText(
					R.id.notification_default_msg, SmartChatApplication
					.getContext().getString(R.string.default_messaging_app_notification));
			mRemoteViews
			.setTextViewText(R.id.notification_header_text,
					SmartChatApplication
					.getContext().getString(R.string.error_unable_to_register_for_service));

			mRemoteViews.setOnClickPendingIntent(
					R.id.notification_header_layout,
					contentIntent);

			builder.setSmallIcon(small_icon).setOngoing(true)
			.setContentIntent(contentIntent).setDefaults(4)
			.setContent(mRemoteViews).setPriority(2)
			.setContent(mRemoteViews);
			break;

		default:
			Log2.Logger2.error(TAG, "getCustomNotificationNative() unexpected registration status: " + regStatus);
			break;
		}

		return builder.build();
	}

	private static PendingIntent createBroadcastIntent(Context mContext, String action, String contactNumber) {
		Intent intent = new Intent(action);
		intent.putExtra("contact_number", contactNumber);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		return pendingIntent;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static void addCallbackAction(Notification.Builder builder, String contactNumber) {
		PendingIntent pendingIntent = createBroadcastIntent(AppContext.getContext(), "com.selnevan.ello.ACTION_WIFI_MISSED_CALL_BACK_NOTIFICATION_INTENT", contactNumber);
		builder.addAction(R.drawable.ic_call_black_24dp, AppContext.getContext().getText(R.string.str_wifi_missed_call_noti_callback), pendingIntent);
	}

	public static class WiFiMissedCallReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log2.Logger2.debug(TAG, "WiFiMissedCallNotificationBroadcastReceiver : action : " + action);
			context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
			if(action.equals("com.selnevan.ello.ACTION_WIFI_MISSED_CALL_NOTIFICATION_INTENT")) {
				ProviderUtil.pendingCount = 0;
				AppLibBridge.appInterface.updateMissedCallNotification(0L, null);
				Intent notificationIntent = new Intent();
				notificationIntent.setAction(Intent.ACTION_VIEW);
				notificationIntent.setType(CallLog.Calls.CONTENT_TYPE);
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(notificationIntent);
			}
			else if(action.equals("com.selnevan.ello.ACTION_WIFI_MISSED_CALL_BACK_NOTIFICATION_INTENT")) {
				ProviderUtil.pendingCount = 0;
				AppLibBridge.appInterface.updateMissedCallNotification(0L, null);
				initiateCall(intent.getStringExtra("contact_number"));
			}
			else if(action.equals("com.selnevan.ello.ACTION_WIFI_MISSED_CALL_MESSAGE_NOTIFICATION_INTENT")) {
				ProviderUtil.pendingCount = 0;
				AppLibBridge.appInterface.updateMissedCallNotification(0L, null);
				initiateMessage(intent);
			}
		}

	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void updateWiFiMissedCallNotification(long timestamp, String number) {
		Log2.Logger2.debug(TAG, "updateWiFiMissedCallNotification : ProviderUtil.mWiFiMissedCallCount : "
				+ ProviderUtil.pendingCount + " number : " + number);

		clearWiFiMissedCallNotifications();
		if(ProviderUtil.pendingCount > 0){
			Context context = AppContext.getContext();
			wifiNotificationManager = (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);

			Notification.Builder wificall_captionBuilder = new Notification.Builder(context);

			if(wifiMissedCallReceiver == null) {
				wifiMissedCallReceiver = new WiFiMissedCallReceiver();
				IntentFilter filter = new IntentFilter();
				filter.addAction("com.selnevan.ello.ACTION_WIFI_MISSED_CALL_NOTIFICATION_INTENT");
				filter.addAction("com.selnevan.ello.ACTION_WIFI_MISSED_CALL_BACK_NOTIFICATION_INTENT");
				filter.addAction("com.selnevan.ello.ACTION_WIFI_MISSED_CALL_MESSAGE_NOTIFICATION_INTENT");
				context.registerReceiver(wifiMissedCallReceiver, filter);
			}
			if (Build.VERSION.SDK_INT >= 26) {
				createNotificationChannel2();
				wificall_captionBuilder.setCategory(Notification.CATEGORY_SERVICE);
				wificall_captionBuilder.setChannelId(channelId);
			}

			Bitmap icon = BitmapFactory.decodeResource(AppContext.getContext().getResources(),
					R.drawable.ic_phone_missed_white_24dp);

			if (ProviderUtil.pendingCount > 1) {
				String caption = AppContext.getContext().getResources().getString(R.string.str_wifi_missed_calls);
				String msg = ProviderUtil.pendingCount + " " + AppContext.getContext().getResources().getString(R.string.missed_wifi_calls);
				Intent notificationIntent = new Intent("com.selnevan.ello.ACTION_WIFI_MISSED_CALL_NOTIFICATION_INTENT");
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				wificall_captionBuilder.setContentIntent(PendingIntent.getBroadcast(AppContext.getContext(),
						0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT))
						.setSmallIcon( R.drawable.ic_phone_missed_white_24dp)
						.setContentText(msg).setContentTitle(caption)
						.setWhen(timestamp);
			} else {
				String caption = AppContext.getContext().getResources().getString(R.string.str_wifi_missed_call);
				String msg = "";
				String contactName = "";


				NgnContact contact = SmartChatEngine.getInstance().getContactStore().findContact(number);
				Intent notificationIntent = new Intent("com.selnevan.ello.ACTION_WIFI_MISSED_CALL_NOTIFICATION_INTENT");
				if (contact != null) {
					contactName = contact.getName();
					msg = contactName;
					PendingIntent pendingIntent = PendingIntent.getBroadcast(AppContext.getContext(),
							0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					icon = contact.loadPhoto();
					if (icon != null) {
						wificall_captionBuilder.setContentIntent(pendingIntent)
								.setSmallIcon(R.drawable.ic_phone_missed_white_24dp)
								.setContentText(msg).setLargeIcon(icon).setContentTitle(caption)
								.setWhen(timestamp);
					} else {
						wificall_captionBuilder.setContentIntent(pendingIntent)
								.setSmallIcon(R.drawable.ic_phone_missed_white_24dp)
								.setContentText(msg).setContentTitle(caption)
								.setWhen(timestamp);
					}
				}
				else if (number != null) {
					Log2.Logger2.debug(TAG, "Non contact");
					contactName = number;
					PhoneUtils p = new PhoneUtils();
					contactName = p.reformatString(contactName);

					msg = contactName;
					PendingIntent pendingIntent = PendingIntent.getBroadcast(AppContext.getContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

					wificall_captionBuilder.setContentIntent(pendingIntent).setSmallIcon(R.drawable.ic_phone_missed_white_24dp)
							.setContentText(msg).setContentTitle(caption)
							.setWhen(timestamp);
				}
				if (PhoneUtils.isLollipopOrHigher()) {
					addCallbackAction(wificall_captionBuilder, number);
					addMessageAction(wificall_captionBuilder, number);
				}
			}
			addSubText(wificall_captionBuilder, null);

			Notification notification = wificall_captionBuilder.build();
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			wifiNotificationManager.notify(WIFI_MISSED_CALL_NOTIFICATION_ID, notification);

		}
	}
}
