/*
 * Shows and edits the app's messaging settings: Wi-Fi messaging, contact name order, notification
 * tone and vibration, MMS auto-retrieve and group messaging, and message blocking. onCreate builds
 * the screen through initView and registers a broadcast receiver, and onResume then works out
 * visibility and toggle states again from stored preferences and server configuration, so values
 * changed on other screens show on return. One shared touch listener routes presses by view id: a
 * finger-down picks an option in the vibrate or display dialogs, and a finger-up opens a dialog or
 * another screen. Every choice is written to the engine's Preferences object and committed
 * straight away. onPause brings SMS-over-IP registration in line with whether the app is the
 * default SMS app.
 */
package com.ixvolia.ello.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rbbn.wfc.R;
import com.ixvolia.ello.carrier.CarrierRules;
import com.ixvolia.ello.config2.ConfigStore;
import com.ixvolia.ello.config2.WifiCallingPrefs;
import com.ixvolia.ello.config2.WifiSmsPrefs;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.Log2.Logger2;
import com.selnevan.ello.intents.MessagingUtil;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.events.NgnEventArgs;
import com.selnevan.ello.ngn.events.NgnRegistrationEventArgs;
import com.selnevan.ello.ngn.events.RegistrationStatus;
import com.selnevan.ello.ngn.services.PhoneManager;
import com.selnevan.ello.ngn.services.Preferences;
import com.selnevan.ello.ngn.services.sip.SipService;
import com.selnevan.ello.ngn.util.NgnConfig;
import com.selnevan.ello.registration.CallController;
import com.selnevan.ello.registration.FeaturesUtil;
import com.selnevan.ello.registration.PhoneUtils;
import com.selnevan.ello.registration.RegistrationRules;
import app.mms.MmsManager;

/**
 * Also acts as the click listener for the notification, auto-retrieve, roaming auto-retrieve and
 * group MMS checkboxes, which reach onClick with their own view ids.
 */
public class SettingsScreen extends AppCompatActivity implements View.OnClickListener {
	/**
	 * Checked state and listener are set again on every onResume by updateWifiMessagingToggle;
	 * updateBlockingVisibility switches whether it is clickable.
	 */
	private CheckBox wifiMessagingToggle;
	private RelativeLayout smsDisabledLayout;
	private RelativeLayout wifiMessagingLayout;
	private RelativeLayout mmsMessageLayout;
	private RelativeLayout manageTextMmLayout;
	private RelativeLayout blockMessagesLayout;
	private LinearLayout manageSocialSnapshotLayout;
	private TextView contactNameHeaderText;
	private TextView contactNameTypeText;
	private LinearLayout contactNameLayout;
	private static final String TAG = "SmartChat:SettingsScreen";
	/**
	 * Stays null until the contact-name row is tapped. onActionDown reads it to choose which
	 * preference a display option writes: only SortListBy writes the sort order, and any other
	 * value, null included, writes the name order.
	 */
	private DisplayListType displayListType = null; 
	/**
	 * Held in a field so the dialog buttons, the cancel listener, onPause and onDestroy can all
	 * stop a tone preview that is still playing.
	 */
	private RingtonePickerAdapter ringtoneAdapter;
	/**
	 * Kept so that onActionDown, the dialog's cancel button, onPause and onDestroy can close the
	 * display options dialog.
	 */
	private Dialog displayOptionsDialog = null;
	/**
	 * Replaced each time showDisplayOptionsDialog inflates a new dialog, and checked by
	 * onActionDown, which only gets these ids from that dialog's views.
	 */
	private RadioButton displayOption1Radio = null;
	private RadioButton displayOption2Radio = null;
	/**
	 * Set only once onCreate has registered eventReceiver, so onDestroy unregisters it once and
	 * skips the call when onCreate returned early.
	 */
	private boolean receiverRegistered = false;
	/**
	 * Assigned in initView; every method here that reads this field relies on initView having run
	 * first.
	 */
	private Preferences prefs = null;
	/**
	 * Set by showVibrateModeDialog2 and checked by onActionDown; the vibrate ids that make
	 * onActionDown use them come only from that dialog's views.
	 */
	private RadioButton vibrateAlwaysRadio = null;
	private RadioButton vibrateSilentRadio = null;
	private RadioButton vibrateNeverRadio = null;
	/**
	 * Kept so onActionDown can close the vibrate dialog after a choice, and so onPause and
	 * onDestroy can close it.
	 */
	AlertDialog vibrateDialog = null;
	/**
	 * Kept so the OK and cancel buttons, onPause and onDestroy can close the ringtone picker.
	 */
	private Dialog ringtoneDialog = null;
	/**
	 * Read once in initView. The group MMS check in onResume uses this copy, while isMmsEnabled
	 * reads the preference again on every call.
	 */
	private String wifiMmsUrl = null;
	
	/**
	 * Chooses which title, labels and preference the display options dialog uses.
	 * showDisplayOptionsDialog has no branch for ManageLocations, so with that value the labels
	 * and radios keep their layout defaults.
	 */
	private enum DisplayListType { 
		SortListBy,
		ViewContactNameAs,
		ManageLocations
	}
	
	/**
	 * One row of the ringtone picker. uri is the exact string stored under
	 * NOTIFICATION_SETTINGS_RINGTONE when OK is pressed: a content URI string, or for the silent
	 * row the localized silent label. Both are later matched case-insensitively.
	 */
	public class RingtoneItem { 
		String uri;
		String title;
	}

	private View.OnClickListener mClickListener = new View.OnClickListener() { 
		public void onClick(View v) { 
			showAboutDialog();
		}
	};
	
	private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
		// Looks only at Wi-Fi calling state-change broadcasts. For an UNREGISTRATION_OK event it
		// logs whether the SIP code was 403, 408 or something else. The access-point-list action
		// registered in onCreate also arrives here but matches no branch.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Logger2.debug(TAG, "mEventReceiver onReceive : action : " + action);

			if (action.equals("com.selnevan.ello.INTENT_WIFI_CALLING_STATE_CHANGED")){
				NgnRegistrationEventArgs registrationArgs =
						intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
				// A broadcast without the embedded registration extra is ignored.
				if (registrationArgs != null){
					short errSipCode = registrationArgs.getSipCode();
					if (registrationArgs.getEventType() == RegistrationStatus.UNREGISTRATION_OK){
						if (errSipCode == 403) {
							Logger2.debug(TAG, "403 error");
						}
						else if (errSipCode == 408){
							Logger2.debug(TAG, "408 error");
						}
						else {
							Logger2.debug(TAG, "inactive");
						}
					}
				}
			}
		}
	};
	
	/**
	 * Finds the views, attaches the touch listener to each tappable row, and sets the first labels
	 * and visibility from stored values. It has to run after setContentView, because every lookup
	 * assumes the settings_screen layout, and before onResume, which uses the fields it sets.
	 */
	private void initView() {
		Logger2.info(TAG, "initView");
		
		prefs = SmartChatEngine.getInstance().getPreferences();
		
		manageSocialSnapshotLayout =
				(LinearLayout) findViewById(R.id.manage_social_snapshot_layout);
		wifiMessagingLayout =
				(RelativeLayout) findViewById(R.id.wifi_messaging_layout);
		wifiMessagingToggle =
				(CheckBox) findViewById(R.id.wifi_messaging_enable_toggle);
		smsDisabledLayout = (RelativeLayout) findViewById(R.id.mRel_sms_disabled);
		
		// Pull-back service hides the row whatever else is set. Otherwise the row is shown only
		// when Wi-Fi calling is on. For example, with Wi-Fi calling on, SMS over IP enabled and
		// the Wi-Fi SMS setting true, the row shows, the box is checked, and
		// WIFI_SMS_SETTINGS_PREFS is written as true again and committed.
		if (RegistrationRules.isPullBackServiceEnabled()) {
			Logger2.info(TAG, "Pull Back Service enabled, Hide Messaging");
			wifiMessagingLayout.setVisibility(View.GONE);
			
		} else {
			boolean wifiMessagingSetting =
					WifiSmsPrefs.getWifiSmsSettings();
			boolean wifiCallingSetting =
					WifiCallingPrefs.getWifiCallingSettings();
			boolean isSmsOverIpActivationEnabled =
					ConfigStore.Messaging.Sms.isSmsOverIpEnabled();
			
			if (wifiCallingSetting){
				wifiMessagingLayout.setVisibility(View.VISIBLE);
				// If SMS over IP is enabled but the Wi-Fi SMS setting is false, the box's checked
				// state is left as it is here; updateWifiMessagingToggle sets it in onResume.
				if(isSmsOverIpActivationEnabled){
					if (wifiMessagingSetting){
						wifiMessagingToggle.setChecked(true);
						SmartChatEngine.getInstance().getPreferences().putBoolean(
								"WIFI_SMS_SETTINGS_PREFS", true);
						SmartChatEngine.getInstance().getPreferences().commit();
					}
				} else {
					Logger2.info(TAG, "WiFi SMS is Disabled from Engmenu, " +
								"Hide Messaging");
					wifiMessagingToggle.setChecked(false);
					wifiMessagingLayout.setVisibility(View.GONE);
				}
			} else {
				Logger2.info(TAG, "WiFi calling is disabled, Hide Messaging");
				wifiMessagingLayout.setVisibility(View.GONE);
			}
		}
		
		contactNameHeaderText =
				(TextView) findViewById(R.id.view_contact_names_as_header);
		contactNameTypeText =
				(TextView) findViewById(R.id.view_contact_names_as_type);
		contactNameLayout =
				(LinearLayout) findViewById(R.id.view_contact_names_as_layout);
		
		// These rows get the touch listener, not click listeners. It consumes every event and
		// sends the view id to onActionDown or onActionUp.
		contactNameLayout.setOnTouchListener(touchListener);
		
		manageTextMmLayout =
				(RelativeLayout) findViewById(R.id.manage_text_mm_message_layout);
		manageTextMmLayout.setOnTouchListener(touchListener);
		
		mmsMessageLayout =
				(RelativeLayout) findViewById(R.id.mms_message_layout);
		mmsMessageLayout.setOnTouchListener(touchListener);
		
		// The row shows when either the MMSC URL or the Wi-Fi MMS URL is non-empty (see
		// isMmsEnabled); onResume repeats this check.
		if ((!isMmsEnabled())){ 
			mmsMessageLayout.setVisibility(View.GONE);
		} else { 
			mmsMessageLayout.setVisibility(View.VISIBLE);
		}
		
		blockMessagesLayout = (RelativeLayout) findViewById(R.id.block_messages_layout);
		blockMessagesLayout.setOnTouchListener(touchListener);
		
		// Blocking options need KitKat or higher. This row's touch listener is attached whatever
		// the version, while each of the next three rows gets its listener only when it is shown.
		if (PhoneUtils.isKitKatOrHigher()) { 
			blockMessagesLayout.setVisibility(View.VISIBLE);
		} else { 
			blockMessagesLayout.setVisibility(View.GONE);
		}
			
		RelativeLayout blockListLayout = (RelativeLayout) findViewById(R.id.block_list_layout);
		if (PhoneUtils.isKitKatOrHigher()) { 
			blockListLayout.setVisibility(View.VISIBLE);
			blockListLayout.setOnTouchListener(touchListener);
		} else { 
			blockListLayout.setVisibility(View.GONE);
		}
			
		RelativeLayout blockedMessagesLayout =
				(RelativeLayout) findViewById(R.id.blocked_messages_layout);
		if (PhoneUtils.isKitKatOrHigher()) { 
			blockedMessagesLayout.setVisibility(View.VISIBLE);
			blockedMessagesLayout.setOnTouchListener(touchListener);
		} else {
			blockedMessagesLayout.setVisibility(View.GONE);
		}

		RelativeLayout maxBlockedMessagesLayout =
				(RelativeLayout) findViewById(R.id.max_blocked_messages_layout);
		if (PhoneUtils.isKitKatOrHigher()) { 
			maxBlockedMessagesLayout.setVisibility(View.VISIBLE);
			maxBlockedMessagesLayout.setOnTouchListener(touchListener);
		} else { 
			maxBlockedMessagesLayout.setVisibility(View.GONE);
		}
		
		RelativeLayout aboutViewLayout = (RelativeLayout) findViewById(R.id.about_view_layout);				
		
		TextView aboutTextView = (TextView) findViewById(R.id.about_text);
		// Builds the row label from two resource strings joined by a single space: the "about"
		// word, then the Wi-Fi calling app name.
		aboutTextView.setText(getApplicationContext().getResources().getString(com.ixvolia.ello.R.string.about) +
				" " + getApplicationContext().getResources().getString(com.ixvolia.ello.R.string.wifi_calling_app_name));
		
		aboutViewLayout.setOnTouchListener(touchListener);
		
		// A stored value of 0 shows the first-name-first label; any other value, such as 1, shows
		// last-name-first.
		if ((prefs.getInt("SETTINGS_VIEW_CONTACT_NAME_AS",
				NgnConfig.SETTINGS_VIEW_CONTACT_NAME_AS_DEFAULT)) == 0) {
				contactNameTypeText.setText(getResources().getString(com.ixvolia.ello.R.string.view_contact_name_as_first_name_first));
		} else {
				contactNameTypeText.setText(getResources().getString(com.ixvolia.ello.R.string.view_contact_name_as_last_name_first));
		}
		
		/*Begin Notification initView-related Code*/
		
		CheckBox notificationToggle = (CheckBox) findViewById(R.id.notification_toggle);
		notificationToggle.setEnabled(true);
		// A click goes to onClick, which flips the stored notification state, not the box's own
		// state.
		notificationToggle.setOnClickListener(this);
		
		
		TextView notificationHeader =
				(TextView) findViewById(R.id.notification_tone_header);
		notificationHeader.setTextColor(getResources().getColor(R.color.settings_list_selection_dark_primary_text));
		TextView notificationType =
				(TextView) findViewById(R.id.notification_tone_type);
		notificationType.setTextColor(getResources().getColor(R.color.settings_list_selection_sub_dark_secondary_text));
		
		// Fills the tone label from the stored URI; onResume calls this again so a change made
		// elsewhere shows.
		updateNotificationTone();
		
		TextView vibrateHeader =
				(TextView) findViewById(R.id.vibrate_header);
		vibrateHeader.setTextColor(getResources().getColor(R.color.settings_list_selection_dark_primary_text));
		TextView vibrateType =
				(TextView) findViewById(R.id.vibrate_type);
		vibrateType.setTextColor(getResources().getColor(R.color.settings_list_item_message));

		LinearLayout vibrateLayout =
				(LinearLayout) findViewById(R.id.vibrate_layout);
		vibrateLayout.setOnTouchListener(touchListener);
		
		// The stored vibrate mode is 0 for always, 1 for only when silent and 2 for never; any
		// other value leaves the label text from the layout.
		int vibrateOption = prefs.getInt("NOTIFICATION_SETTINGS_VIBRATE",
				NgnConfig.NOTIFICATION_VIBRATE_DEFAULT);
		switch (vibrateOption) { 
		case 0 : 
			vibrateType.setText(com.ixvolia.ello.R.string.vibrate_settings_list_item_always);
			break;
		case 1 :
			vibrateType.setText(com.ixvolia.ello.R.string.vibrate_settings_list_item_only_when_silent);
			break;
		case 2 :
			vibrateType.setText(com.ixvolia.ello.R.string.vibrate_settings_list_item_never);
			break;
		}		
		
		if (prefs.getBoolean("NOTIFICATION_SETTING_STATE",
				NgnConfig.NOTIFICATION_SETTING_STATE_DEFAULT)) { 
			// The second argument false means no notification-update broadcast while state is only
			// being restored; only the toggle path in onClick passes true.
			updateNotifications(true, false);
		} else { 
			updateNotifications(false, false);
		}

		/*End Notification Settings code*/
		
		
		/*Begin MMS Settings-related code*/
		if (!PhoneUtils.isKitKatOrHigher()) {
			final View roamingAutoRetrieveLayout =
					findViewById(R.id.roaming_auto_retrieve_layout);
			// Below KitKat both auto-retrieve rows are hidden, but their checkboxes are still
			// wired below and onResume still applies their stored state.
			roamingAutoRetrieveLayout.setVisibility(View.GONE);
			
			final View autoRetrieveLayout =
					findViewById(R.id.auto_retrieve_layout);
			autoRetrieveLayout.setVisibility(View.GONE);
		}
		
		final CheckBox autoRetrieveToggle =
				(CheckBox) findViewById(R.id.auto_retrieve_toggle);
		autoRetrieveToggle.setEnabled(true);
		autoRetrieveToggle.setOnClickListener(this);
		
		final CheckBox roamingAutoRetrieveToggle = 
				(CheckBox) findViewById(R.id.roaming_auto_retrieve_toggle);
		// The roaming toggle can be used only while auto-retrieve is on; setAutoRetrieveEnabled
		// keeps this in step after later changes.
		if (prefs.getBoolean("MMS_AUTO_RETRIEVE_SETTING_STATE",
				NgnConfig.MMS_AUTO_RETRIEVE_SETTING_DEFAULT)) {
			roamingAutoRetrieveToggle.setEnabled(true);
		} else {
			roamingAutoRetrieveToggle.setEnabled(false);
		}
		roamingAutoRetrieveToggle.setOnClickListener(this);
		
		/* Update the wifiMmsUrl value */
		wifiMmsUrl = SmartChatEngine.getInstance().getPreferences().getString(
					"configAcs_WIFI_MMS_URL",
					NgnConfig.WIFI_MMS_URL_DEFAULT);
		
		/*End MMS-related Code*/
	}

	/**
	 * Returns true for every event, so the views it is attached to never run their own click or
	 * check handling. That is why onActionDown checks dialog radio buttons in code. Picks happen
	 * on ACTION_DOWN and navigation on ACTION_UP; move and cancel events are ignored. For example,
	 * a tap on the vibrate row first reaches onActionDown, which matches no case and only commits
	 * and closes any old vibrate dialog, and then onActionUp, which opens a new vibrate dialog.
	 */
	private final View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			Logger2.debug(TAG, "OnTouchListener touchListner; action : " + action);
			switch (action) { 
			case MotionEvent.ACTION_DOWN :
				onActionDown(v.getId());
				break;
			case MotionEvent.ACTION_UP :
				onActionUp(v.getId());
				break;
			default :
				break;
			}
			return true;
		}
	};

	/**
	 * True when either URL is non-null and not the empty string. An empty MMSC URL with a
	 * non-empty Wi-Fi MMS URL gives true; both empty gives false. A URL of only spaces counts as
	 * set here, whereas the trimmed check in onResume treats it as blank.
	 */
	private boolean isMmsEnabled() {
		String mmsURL = SmartChatEngine.getInstance().getPreferences().getString(
				"configAcs_MMSC_URL_CONFIG_SETTINGS", NgnConfig.MMSC_URL_DEFAULT);
		
		String wifiMmsURL = SmartChatEngine.getInstance().getPreferences().getString(
				"configAcs_WIFI_MMS_URL",
				NgnConfig.WIFI_MMS_URL_DEFAULT);
				
		Logger2.debug(TAG, "initView mmscURL: " + mmsURL);
		if ((mmsURL != null && !mmsURL.equals("")) || (wifiMmsURL != null && !wifiMmsURL.equals(""))) {
			Logger2.debug(TAG, "MMS is enabled");
			return true;
		}
		Logger2.debug(TAG, "MMS is disabled");
		return false;
	}
	
	/**
	 * Turns the stored tone preference into the label under the notification tone header. An empty
	 * value means the system default notification URI; the silent label shows the silent text;
	 * anything else shows the tone's title from RingtoneManager. A fallback string is used when no
	 * ringtone or no title is found.
	 */
	private void updateNotificationTone(){
		Logger2.info(TAG, "setNotificationType");
		String ringtonePrefUri = null;
		Uri ringtoneUri = null;
		
		ringtonePrefUri = prefs.getString("NOTIFICATION_SETTINGS_RINGTONE",
				NgnConfig.NOTIFICATION_SETTINGS_RINGTONE_DEFAULT);
		Logger2.info(TAG, "ringtonePrefUri : " + ringtonePrefUri);
		
		// An empty preference means the default notification tone
		if ((ringtonePrefUri != null) && (ringtonePrefUri.isEmpty())) { 
				ringtoneUri = RingtoneManager.getDefaultUri(
						RingtoneManager.TYPE_NOTIFICATION);
		} else {
			// Any non-empty value is parsed, the silent label included; for that case the parsed
			// URI is never used, because the label check below runs first.
			ringtoneUri = Uri.parse(ringtonePrefUri);
		}
		
		TextView notificationType =
				(TextView) findViewById(R.id.notification_tone_type);
		// Check if tone is set to Silent
		if (ringtonePrefUri.equalsIgnoreCase(
				getResources().getString(com.ixvolia.ello.R.string.ringtone_picker_silent_ringtone))) { 
			// Compares the raw preference, not the parsed URI, since the silent row stores a
			// display label instead of a real URI.
			notificationType.setText(
				getResources().getString(com.ixvolia.ello.R.string.ringtone_picker_silent_ringtone));
		} else { 
			Ringtone ringtone = null;
			String ringtoneTitle = null;
			// getRingtone can return null for a URI that no longer resolves; the fallback label
			// below covers that.
			ringtone = RingtoneManager.getRingtone(SettingsScreen.this, ringtoneUri);
			if (ringtone != null) {
				ringtoneTitle = ringtone.getTitle(SettingsScreen.this);
				if (ringtoneTitle != null && !ringtoneTitle.isEmpty()) {
					notificationType.setText(ringtoneTitle);
				} else {
					notificationType.setText(
							getResources().getString(
									com.ixvolia.ello.R.string.ringtone_picker_default_ringtone_silent));
				}
			} else {
				notificationType.setText(
						getResources().getString(
								com.ixvolia.ello.R.string.ringtone_picker_default_ringtone_silent));
			}
		}
	}
	
	/**
	 * Shows a one-item list dialog whose only entry opens AboutView. The bitmap array has a single
	 * null slot to match the single label.
	 */
	private void showAboutDialog() {
		Logger2.info(TAG, "menuItemView : onClick");
		IconMenuAdapter aboutAdapter = new IconMenuAdapter(SettingsScreen.this, new String[] {getString(R.string.about)}, new android.graphics.Bitmap[1]);
		android.app.AlertDialog aboutDialog = new android.app.AlertDialog.Builder(SettingsScreen.this)
			.setAdapter(aboutAdapter, new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) { 
					Intent intent = new Intent(SettingsScreen.this, AboutView.class);
					startActivity(intent);
				} 
				})
			.create();
		aboutDialog.show();
	}

	/**
	 * Builds the notification tone picker. Row 0 is the system default tone, row 1 is silent, and
	 * the rows after that come from the notification tones returned by the RingtoneManager cursor.
	 * The row whose URI matches the stored one, ignoring case, is preselected. OK stores the
	 * selected row, while cancel and the back key leave the stored tone unchanged; each path stops
	 * any preview that is playing.
	 */
	private void showRingtoneDialog2() { 
		Logger2.info(TAG, "showRingtoneDialog()");

		ringtoneAdapter = new RingtonePickerAdapter(SettingsScreen.this);
		LayoutInflater inflater = (LayoutInflater)getLayoutInflater();
		View ringtoneLayout = inflater.inflate(R.layout.settings_list_layout_ringtone_picker, null);
		ListView ringtoneListView = (ListView)
				ringtoneLayout.findViewById(R.id.ringtone_picker_list);
		
		RingtoneManager ringtoneManager = new RingtoneManager(SettingsScreen.this); 
		ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
		
		// Stays -1 when no row matches the stored value; the adapter then has no selection, and OK
		// keeps the stored tone.
		int selectedIndex = -1;
		
		String ringtoneURI = prefs.getString("NOTIFICATION_SETTINGS_RINGTONE",
				NgnConfig.NOTIFICATION_SETTINGS_RINGTONE_DEFAULT);
		
		String ringtoneTitle;
		
		/**** Default Notification Ringtone ****/
		RingtoneItem defaultRingtoneItem = new RingtoneItem();
		
		Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// The default row stores the system default-notification URI, so a stored value equal to
		// it also selects row 0, just as an empty value does.
		defaultRingtoneItem.uri = uri.toString();
		
		Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
		if (ringtone != null) { 
			ringtoneTitle = ringtone.getTitle(SettingsScreen.this);
			if (ringtoneTitle != null && !ringtoneTitle.isEmpty()) { 
				defaultRingtoneItem.title = ringtoneTitle;
			} else { 
				defaultRingtoneItem.title = getResources().getString(
						com.ixvolia.ello.R.string.ringtone_picker_default_ringtone_silent);
			}
			Logger2.debug(TAG, "ringtoneTitle : " + ringtoneTitle);
		} else { 
			defaultRingtoneItem.title = getResources().getString(
					com.ixvolia.ello.R.string.ringtone_picker_default_ringtone_silent);
		}

		ringtoneAdapter.add(defaultRingtoneItem);
		
		/**** Silent Notification Ringtone ****/
		RingtoneItem silentRingtoneItem = new RingtoneItem();
		silentRingtoneItem.uri = getResources().
				getString(com.ixvolia.ello.R.string.ringtone_picker_silent_ringtone);
		silentRingtoneItem.title = getResources().
				getString(com.ixvolia.ello.R.string.ringtone_picker_silent_ringtone);
		
		// Row 0 is preselected for an empty stored value or the default URI, and row 1 for the
		// silent label. A matching tone found later in the cursor loop replaces this choice.
		ringtoneAdapter.add(silentRingtoneItem);

		// If default ringtone is set or if no tonePrefUri
		// Set selectedRingtone to point to Default Ringtone
		if (((ringtoneURI != null) && (ringtoneURI.isEmpty()))
				|| (ringtoneURI.equalsIgnoreCase(defaultRingtoneItem.uri))) {
			selectedIndex = 0;
		} else if (ringtoneURI.equalsIgnoreCase(silentRingtoneItem.uri)) {
			selectedIndex = 1;
		}		

		// start fetching other ringtone entries
		Cursor cursor = ringtoneManager.getCursor();
		// With no cursor the picker holds only the default and silent rows.
		if (cursor != null) {
			try { 
				if (cursor.getCount() > 0) { 
					while (cursor.moveToNext()) { 
						RingtoneItem ringtoneItem = new RingtoneItem();
						// Joins the cursor's base URI, a slash and the row id, the same form that
						// OK stores, so a tone picked earlier matches again here.
						String path = cursor.getString(RingtoneManager.URI_COLUMN_INDEX)
								+ "/" + cursor.getInt(RingtoneManager.ID_COLUMN_INDEX);
						Logger2.debug(TAG, "path : " + path);
						ringtoneItem.uri = path;

						if (ringtoneURI.equalsIgnoreCase(ringtoneItem.uri)) {
							// The count before add is the index the new row will get. With rows 0
							// and 1 already present, the first cursor row gets 2 and the third
							// gets 4.
							selectedIndex = ringtoneAdapter.getCount();
						}
						
						// Now get the ringtoneTitle
						ringtoneTitle = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
						Logger2.debug(TAG, "ringToneTitle : " + ringtoneTitle);
						ringtoneItem.title = ringtoneTitle;
						ringtoneAdapter.add(ringtoneItem);
					}
				}
			} catch (Exception e) {
				// An exception ends the scan. Rows added before it stay in the list, and the
				// selection keeps whatever match had been found.
				Logger2.error(TAG, "Exception in ringtoneManager cursor: " + e.getMessage());
			}
		}
		Logger2.debug(TAG, "selectedIndex : " + selectedIndex);
		ringtoneAdapter.setSelectedPosition(selectedIndex);

		ringtoneListView.setAdapter(ringtoneAdapter);
		
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(SettingsScreen.this);
		builder.setView(ringtoneLayout);
		ringtoneDialog = builder.create();
		
		// Runs for the back key or a touch outside the dialog. The OK and cancel buttons close it
		// with dismiss, which does not fire this listener, so they stop the preview themselves.
		ringtoneDialog.setOnCancelListener(new DialogInterface.OnCancelListener() { 

			@Override
			public void onCancel(DialogInterface dialog) {
				Logger2.info(TAG, "onCancel");
				if (ringtoneAdapter != null) { 
					ringtoneAdapter.stopRingtone();
				}
			} 
		});

		Button okButton = (Button) ringtoneLayout.findViewById(R.id.alert_dialog_ringtone_picker_ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger2.debug(TAG, "okButton");
				// With no row selected, OK keeps the stored tone, as cancel does.
				if (ringtoneAdapter.getSelectedPosition() < 0) {
					ringtoneAdapter.stopRingtone();
					ringtoneDialog.dismiss();
					return;
				}
				TextView notificationTypeTextView =
					(TextView) findViewById(R.id.notification_tone_type);
				RingtoneItem selectedRingtoneItem = 
						(RingtoneItem) ringtoneAdapter.getItem(ringtoneAdapter.getSelectedPosition());
				// The label is set straight from the chosen row's title, since that title is
				// already known.
				notificationTypeTextView.setText(selectedRingtoneItem.title);
				// For the silent row the stored value is the silent label, which
				// updateNotificationTone recognizes when it builds the label.
				prefs.putString(
						"NOTIFICATION_SETTINGS_RINGTONE",
						selectedRingtoneItem.uri);
				prefs.commit();
				ringtoneAdapter.stopRingtone();
				ringtoneDialog.dismiss();
			}
		});
		
		Button cancelButton = (Button) ringtoneLayout.findViewById(R.id.alert_dialog_ringtone_picker_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger2.debug(TAG, "cancelButton");
				ringtoneAdapter.stopRingtone();
				ringtoneDialog.dismiss();
			} 
		});
		
		ringtoneDialog.show();
	}
	
	/**
	 * Checks the box only when both the stored Wi-Fi SMS setting and SMS over IP are true.
	 * Checking it later commits true and calls onWifiSMSSelected; unchecking commits false and
	 * calls onWifiSMSDeselected. onResume runs this on every return to the screen.
	 */
	private void updateWifiMessagingToggle() {
		boolean mWifiMessagingPrefs =
				WifiSmsPrefs.getWifiSmsSettings();
		boolean isWifiMessagingSupported =
				ConfigStore.Messaging.Sms.isSmsOverIpEnabled();
		
		Logger2.debug(TAG,"updateToggleButtonForWiFiMessaging : wifiMessagingSettingsPrefs : " +
					mWifiMessagingPrefs +
				" isWifiMessagingSupported : " + isWifiMessagingSupported) ;
		if(wifiMessagingToggle != null){
			wifiMessagingToggle.setOnCheckedChangeListener(null);
			if(mWifiMessagingPrefs && isWifiMessagingSupported){
				wifiMessagingToggle.setChecked(true);
				// Only a checked toggle is locked during an active session. An unchecked toggle
				// is always enabled.
				if (CallController.hasActiveSession()) {
					wifiMessagingToggle.setEnabled(false);
				} else {
					wifiMessagingToggle.setEnabled(true);
				}
			}else{
				wifiMessagingToggle.setChecked(false);
				wifiMessagingToggle.setEnabled(true);
			}
			// setChecked runs while no listener is attached, since any listener from a previous
			// pass is removed first, so it never runs the register or deregister path.
			wifiMessagingToggle
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked) {
								Logger2.info(TAG,
										"Wifi Messaging : checked : Receive SMS over Wi-Fi");
								// In both branches the preference is committed before
								// RegistrationRules is called.
								SmartChatEngine.getInstance().getPreferences().putBoolean(
										"WIFI_SMS_SETTINGS_PREFS", true);
								SmartChatEngine.getInstance().getPreferences().commit();
								RegistrationRules.onWifiSMSSelected(
										SettingsScreen.this);
							} else {
								Logger2.info(TAG,
										"Wifi Messaging : Unchecked : stop RSSI Polling");
								SmartChatEngine.getInstance().getPreferences().putBoolean(
										"WIFI_SMS_SETTINGS_PREFS", false);
								SmartChatEngine.getInstance().getPreferences().commit();

								Logger2.info(TAG,
										"Wifi calling : Unchecked : sending deregister");
								RegistrationRules.onWifiSMSDeselected(
										SettingsScreen.this);
							}
						}

					});
		} else {
			Logger2.warn(TAG, "enableWifiCallingToggleBtn == null");
		}
	}

	/**
	 * Shows the Wi-Fi messaging row exactly when SMS over IP is enabled. In onResume the pull-back
	 * and Wi-Fi calling check that follows overrides this result.
	 */
	private void updateWifiMessagingVisibility() {
		boolean isWifiMessagingSupported =
				ConfigStore.Messaging.Sms.isSmsOverIpEnabled();

		Logger2.debug(TAG, "updateWifiSettings :  isWifiMessagingSupported : "
				+ isWifiMessagingSupported);
		if (isWifiMessagingSupported) {
			wifiMessagingLayout.setVisibility(View.VISIBLE);
		} else {
			wifiMessagingLayout.setVisibility(View.GONE);
		}

	}
	/**
	 * Offers a maximum of 50, 100 or 150 blocked messages as a single-choice list, preselecting
	 * the stored value.
	 */
	public void showMaxBlockedMessagesDialog() {
		Logger2.info(TAG, "maxBlockedMessagesSettings");
		
		final CharSequence options[] = new CharSequence[] {"50", "100", "150"};

		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
		builder.setTitle(com.ixvolia.ello.R.string.max_blocked_messages_header);
		
		int maxBlockedMessagesValue = SmartChatEngine.getInstance().getPreferences().getInt(
				"MAX_BLOCKED_MESSAGES_SIZE", NgnConfig.MAX_BLOCKED_MESSAGES_DEFAULT);
		
		// Index 1 is "100"; it is preselected when the stored value matches none of the options.
		int maxBlockedMessagesSet = 1;
		
		for (int i = 0; i < options.length; i++) {
			// For example, a stored 150 preselects index 2. A stored 75 matches nothing, so "100"
			// is preselected while 75 stays stored until an option is tapped.
			if (Integer.parseInt(options[i].toString()) == maxBlockedMessagesValue) {
				maxBlockedMessagesSet = i;
				break;
			}
		}
		
		Logger2.debug(TAG, "maxBlockedMessagesSize : " + maxBlockedMessagesValue +
				" maxBlockedMessagesSet : " + maxBlockedMessagesSet);
		
		// Each tap stores the value at once. There are no OK or cancel buttons, and tapping a
		// single-choice item does not close the dialog, so it stays open until dismissed with back
		// or an outside touch.
		builder.setSingleChoiceItems(options, maxBlockedMessagesSet, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	Logger2.debug(TAG, "item : " + item);
		    	Logger2.warn(TAG, "Max size set to : " + String.valueOf(options[item]));
		    	setMaxBlockedMessagesSize(Integer.parseInt(options[item].toString()));
		    }
		});
		
		android.app.AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Inflates the three vibrate options and stores their radio buttons in fields. Both the radios
	 * and their rows get the touch listener, so onActionDown makes and saves the choice. The
	 * radios are preset from the stored mode and the row label is rewritten to match.
	 */
	public void showVibrateModeDialog2() { 
		Logger2.info(TAG, "showVibrateModeDialog()");

		LayoutInflater inflator = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		Logger2.debug(TAG, "inflator : "+ inflator);
		View vibrateOptionsDialog = inflator.inflate(R.layout.settings_list_item_vibrate_mode_options,
						null);
		
		vibrateAlwaysRadio = (RadioButton) 
				vibrateOptionsDialog.findViewById(R.id.vibrate_options_list_always_radio_button);
		vibrateAlwaysRadio.setOnTouchListener(touchListener);
		
		RelativeLayout vibrateAlwaysLayout = (RelativeLayout) 
				vibrateOptionsDialog.findViewById(R.id.vibrate_option_list_always_layout);
		vibrateAlwaysLayout.setOnTouchListener(touchListener);
		
		vibrateSilentRadio = (RadioButton) 
				vibrateOptionsDialog.findViewById(R.id.vibrate_options_list_only_when_silent_radio_button);
		vibrateSilentRadio.setOnTouchListener(touchListener);
		
		RelativeLayout vibrateSilentLayout = (RelativeLayout)
				vibrateOptionsDialog.findViewById(R.id.vibrate_option_list_only_when_silent_layout);
		vibrateSilentLayout.setOnTouchListener(touchListener);
		
		vibrateNeverRadio = (RadioButton)
				vibrateOptionsDialog.findViewById(R.id.vibrate_options_list_never_radio_button);
		vibrateNeverRadio.setOnTouchListener(touchListener);
		
		RelativeLayout vibrateNeverLayout = (RelativeLayout) 
				vibrateOptionsDialog.findViewById(R.id.vibrate_option_list_never_layout);
		vibrateNeverLayout.setOnTouchListener(touchListener);
		
		Button cancelButton = (Button)
				vibrateOptionsDialog.findViewById(R.id.alert_dialog_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) { 
				if (vibrateDialog != null) {
					vibrateDialog.dismiss();
				}
			}
		});
		
		int vibrateMode = prefs.getInt("NOTIFICATION_SETTINGS_VIBRATE", 
				NgnConfig.NOTIFICATION_VIBRATE_DEFAULT);
		
		TextView vibrateType = (TextView) findViewById(R.id.vibrate_type);
		// A stored value other than 0, 1 or 2 leaves all three radios unchecked and the label
		// untouched.
		switch (vibrateMode) {
		case 0: 
			vibrateAlwaysRadio.setChecked(true);
			vibrateSilentRadio.setChecked(false);
			vibrateNeverRadio.setChecked(false);
			vibrateType.setText(com.ixvolia.ello.R.string.vibrate_settings_list_item_always);
			break;
		case 1:
			vibrateAlwaysRadio.setChecked(false);
			vibrateSilentRadio.setChecked(true);
			vibrateNeverRadio.setChecked(false);
			vibrateType.setText(com.ixvolia.ello.R.string.vibrate_settings_list_item_only_when_silent);
			break;
		case 2: 
			vibrateAlwaysRadio.setChecked(false);
			vibrateSilentRadio.setChecked(false);
			vibrateNeverRadio.setChecked(true);
			vibrateType.setText(com.ixvolia.ello.R.string.vibrate_settings_list_item_never);
			break;
		default:
			break;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(SettingsScreen.this);
		builder.setView(vibrateOptionsDialog);
		// Stored in the field so onActionDown can close the dialog right after a pick.
		vibrateDialog = builder.create();
		
		vibrateDialog.show();
		
	}

	/**
	 * Each branch reads the stored value and applies the opposite, so the stored preference, not
	 * the box's state after the click, decides the result. For example, with notifications stored
	 * as on, a tap calls updateNotifications(false, true), which unchecks the box, stores false
	 * and sends the update broadcast.
	 */
	@Override
	public void onClick(View theView) {
		switch (theView.getId()) {
		case R.id.notification_toggle:
			Logger2.info(TAG, "NotificationsSettingsScreen: onClick notification_tone_header");
			if (prefs.getBoolean("NOTIFICATION_SETTING_STATE",
						NgnConfig.NOTIFICATION_SETTING_STATE_DEFAULT)){
				updateNotifications(false, true);
			} else {
				updateNotifications(true, true);
			}
			break;

			case R.id.auto_retrieve_toggle:
				Logger2.info(TAG, "MMSSettingsScreen: onClick auto_retrieve_toggle");
				if (prefs.getBoolean("MMS_AUTO_RETRIEVE_SETTING_STATE",
						NgnConfig.MMS_AUTO_RETRIEVE_SETTING_DEFAULT)){
					setAutoRetrieveEnabled(false);
				} else {
					setAutoRetrieveEnabled(true);
				}
				break;
			case R.id.roaming_auto_retrieve_toggle:
				Logger2.info(TAG, "MMSSettingsScreen: onClick roaming_auto_retrieve_toggle");
				if (prefs.getBoolean("MMS_ROAMING_AUTO_RETRIEVE_SETTING_STATE",
						NgnConfig.MMS_ROAMING_AUTO_RETRIEVE_SETTING_DEFAULT)){
							setRoamingAutoRetrieveEnabled(false);
				} else {
					setRoamingAutoRetrieveEnabled(true);
				}
				break;
			case R.id.mms_group_messaging_toggle:
				Logger2.info(TAG, "MMSSettingsScreen: onClick mms_group_messaging_toggle");
				// The static flag on ConversationActivity is set on every tap, whichever way the
				// setting changes.
				ConversationActivity.groupMmsSettingChanged = true;
				if (prefs.getBoolean("MMS_GROUP_MMS",
						NgnConfig.MMS_GROUP_MMS_DEFAULT)){
					setGroupMmsEnabled(false);
				} else {
					setGroupMmsEnabled(true);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Finishes at once if the engine has not started, before any view is set up. Calling finish
	 * inside onCreate skips onStart, onResume and onPause and goes straight to onDestroy, where
	 * receiverRegistered is still false. The theme is applied before setContentView so the layout
	 * inflates with it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger2.info(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		
		if (!SmartChatEngine.getInstance().isStarted()) {
			Logger2.info(TAG, "onCreate() " +
					"called while Engine has not started.");
			finish();
			return;
		}

		
		this.setTheme(R.style.MyMaterialTheme);
		setContentView(R.layout.settings_screen);
		initView();
		
		// Both actions are delivered to eventReceiver, which acts only on the Wi-Fi calling state
		// change.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.selnevan.ello.INTENT_AP_LIST_CHANGED");
		intentFilter.addAction("com.selnevan.ello.INTENT_WIFI_CALLING_STATE_CHANGED");
		registerReceiver(eventReceiver, intentFilter);
		receiverRegistered = true;

		getSupportActionBar().setTitle(getResources().getString(com.ixvolia.ello.R.string.settings_hint));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(
				getResources().getColor(R.color.ColorPrimary)));
		UiUtils.setStatusBarColor(this, 
				getResources().getColor(R.color.ColorPrimary));

	}

	/**
	 * Closes any open dialogs so none outlives the activity, stops a playing preview, and
	 * unregisters the receiver only if onCreate registered it.
	 */
	@Override
	public void onDestroy() {
		Logger2.info(TAG, "onDestroy Enter");
		
		if (displayOptionsDialog != null) { 
			displayOptionsDialog.dismiss();
		}

		super.onDestroy();
		
		if (ringtoneAdapter != null) {
			ringtoneAdapter.stopRingtone();
		}

		if (vibrateDialog != null) {
			vibrateDialog.dismiss();
		}
		
		if (ringtoneDialog != null) { 
			ringtoneDialog.dismiss();
		}
		    
		if(receiverRegistered){
			unregisterReceiver(eventReceiver);
			receiverRegistered = false;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		//Respond to the action bar's Up/Home button
		switch (item.getItemId()) {
			case android.R.id.home:
				Logger2.info(TAG, "home");
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}	

	/**
	 * Stops any tone preview and closes the dialogs, then brings SMS-over-IP registration in line
	 * with the default SMS app status. For example, when the app is not the default, SIP is
	 * registered, Wi-Fi SMS is registered and the feature is enabled, it deregisters. When the app
	 * is the default, SIP is registered, Wi-Fi SMS is not registered and the feature is enabled,
	 * it registers with freshly read feature capabilities. Any other combination changes nothing.
	 */
	@Override
	public void onPause() {
		Logger2.info(TAG, "onPause Enter");

		if (ringtoneAdapter != null) { 
			ringtoneAdapter.stopRingtone();
		}
		
		if (vibrateDialog != null) { 
			vibrateDialog.dismiss();
		}

		if (ringtoneDialog != null) { 
			ringtoneDialog.dismiss();
		}
		
		if (displayOptionsDialog != null) { 
			displayOptionsDialog.dismiss();
		}
		
		// As default SMS app, register over SMSOIP; otherwise deregister
		PhoneManager phoneManager = SmartChatEngine.getInstance().getPhoneManager();
		
		if (PhoneUtils.isDefaultSmsApp()==false) {
			if ((SipService.registered && (RegistrationRules.FeatureTags.wifiSmsRegistered==true
					&&FeaturesUtil.isWiFiSMSEnabled(AppContext.getContext())))) {
				Logger2.debug(TAG, "deRegister for SMSOIP");
				phoneManager.deregisterSmsOverIp();
			}
		} else {
			if ((SipService.registered && (RegistrationRules.FeatureTags.wifiSmsRegistered==false
					&& FeaturesUtil.isWiFiSMSEnabled(AppContext.getContext())))) {
				
				// get latest registration capability list
				RegistrationRules.FeatureCaps caps = RegistrationRules.getFeatureCaps();
				
				Logger2.debug(TAG,"setDefault SMS app and register over SMSOIP");
				phoneManager.registerSmsOverIp(true, AppContext.getContext(), caps);
			}		  
		}
		
		super.onPause();
	}

	/**
	 * Runs after initView on first show and on every return, applying stored and server state
	 * again: Wi-Fi messaging visibility and toggle, blocking state, MMS row, tone label,
	 * auto-retrieve states and group messaging.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		Logger2.debug(TAG, "onResume");

		updateWifiMessagingVisibility();

		// The blocking banner and disabled rows apply only on KitKat or higher when the app is not
		// the default SMS app; below KitKat the rows always stay enabled.
		if (PhoneUtils.isKitKatOrHigher() && 
				!PhoneUtils.isDefaultSmsApp()) {
			updateBlockingVisibility(false);
		} else {
			updateBlockingVisibility(true);
		}
		
		updateWifiMessagingToggle();

		// This block decides the final visibility of the Wi-Fi messaging row, since it runs after
		// updateWifiMessagingVisibility. The row is shown only when pull-back is off, Wi-Fi
		// calling is on and SMS over IP is enabled.
		if (RegistrationRules.isPullBackServiceEnabled()) {
			Logger2.info(TAG, "Pull Back Service enabled, Hide Messaging");
			wifiMessagingLayout.setVisibility(View.GONE);
		} else {
			boolean wifiCallingSetting = WifiCallingPrefs.getWifiCallingSettings();
			boolean isSmsOverIpActivationEnabled = ConfigStore.Messaging.Sms.isSmsOverIpEnabled();

			if (wifiCallingSetting && isSmsOverIpActivationEnabled) {
				Logger2.info(TAG, "WiFi Calling is enabled, Show Messaging"); 
				wifiMessagingLayout.setVisibility(View.VISIBLE);
			} else {
				Logger2.info(TAG, 
						"WiFi calling is disabled or SMSOIP is not activated from server, Hide Messaging");
				wifiMessagingLayout.setVisibility(View.GONE);
			}
		}

		// Get MMSC URL if any 
		String mmsURL = SmartChatEngine.getInstance().getPreferences().getString("configAcs_MMSC_URL_CONFIG_SETTINGS",
 				NgnConfig.MMSC_URL_DEFAULT);
		Logger2.debug(TAG, "onResume mmscURL: " + mmsURL);
		
		if ((!isMmsEnabled())){ 
			mmsMessageLayout.setVisibility(View.GONE);
		} else { 
			mmsMessageLayout.setVisibility(View.VISIBLE);
		}		
		
		updateNotificationTone();
		
		// Applies the stored auto-retrieve states again; each setter commits the value and passes
		// it to MmsManager once more.
		if (prefs.getBoolean("MMS_AUTO_RETRIEVE_SETTING_STATE",
				NgnConfig.MMS_AUTO_RETRIEVE_SETTING_DEFAULT)) {
			setAutoRetrieveEnabled(true);
		} else {
			setAutoRetrieveEnabled(false);
		}
			
		if (prefs.getBoolean("MMS_ROAMING_AUTO_RETRIEVE_SETTING_STATE",
				NgnConfig.MMS_ROAMING_AUTO_RETRIEVE_SETTING_DEFAULT)) { 
			setRoamingAutoRetrieveEnabled(true);
		} else { 
			setRoamingAutoRetrieveEnabled(false);
		}
		
		Logger2.info(TAG, "MMSCSURL is " + mmsURL);
		CheckBox mmsGroupMessagingToggle =
				(CheckBox) findViewById(R.id.mms_group_messaging_toggle);
		
		// Both URLs blank after trimming turns group messaging off, stores false, disables the box
		// and returns before the click listener is attached. For example, an MMSC URL of only
		// spaces with a null wifiMmsUrl disables it. The Wi-Fi MMS URL checked here is the copy
		// read in initView.
		if ((mmsURL == null || mmsURL.trim().equals("")) &&
			(wifiMmsUrl == null || wifiMmsUrl.trim().equals(""))) {
			Logger2.debug(TAG, "setting group messaging false at URL check");
			setGroupMmsEnabled(false);
			mmsGroupMessagingToggle.setEnabled(false);
			return;
		}
		
		if (prefs.getBoolean("MMS_GROUP_MMS", 
				NgnConfig.MMS_GROUP_MMS_DEFAULT)) {
			setGroupMmsEnabled(true);
		} else {
			Logger2.debug(TAG, "setting group messaging false at config check");
			setGroupMmsEnabled(false);
		}
		// The box is enabled, and gets its click listener, only when at least one MMS URL is
		// present.
		mmsGroupMessagingToggle.setEnabled(true);
		mmsGroupMessagingToggle.setOnClickListener(this);		
	}

	@Override
	protected void onStart() { 
		super.onStart();
	}
	
	/**
	 * Stores whatever size it is given and commits. It is static, so it needs no activity
	 * instance; the dialog in this class passes 50, 100 or 150.
	 */
	public static void setMaxBlockedMessagesSize(int maxBlockedSize) {
		Logger2.debug(TAG, "Enter setMaxBlockedMessagesSize : " +
				"maxBlockedMessagesSize : " + maxBlockedSize);
		// Store the max block messages size
		SmartChatEngine.getInstance().getPreferences().
				putInt("MAX_BLOCKED_MESSAGES_SIZE", maxBlockedSize);
		SmartChatEngine.getInstance().getPreferences().commit();
	}
	
	/**
	 * Handles finger-down on dialog options. A vibrate option checks its radio, updates the row
	 * label and stores 0, 1 or 2. A display option checks its radio, stores sort or name order
	 * according to displayListType, commits, closes the dialog and broadcasts
	 * INTENT_SETTINGS_CHANGE. Every call, matched or not, ends with a commit and closes the
	 * vibrate dialog if one was created.
	 */
	private void onActionDown(int viewId) {
		Logger2.debug(TAG, "actionDown : resId : " + viewId);
		
		TextView vibrateType = (TextView) findViewById(R.id.vibrate_type);
		TextView contactNameType = (TextView) findViewById(R.id.view_contact_names_as_type);
		// Fetched again from the engine, separate from the field set in initView.
		Preferences prefs = SmartChatEngine.getInstance().getPreferences();
		switch (viewId) {
		case R.id.vibrate_option_list_always_layout:
		case R.id.vibrate_options_list_always_radio_button : 
			vibrateAlwaysRadio.setChecked(true);
			vibrateSilentRadio.setChecked(false);
			vibrateNeverRadio.setChecked(false);
			vibrateType.setText(com.ixvolia.ello.R.string.vibrate_settings_list_item_always);
			prefs.putInt("NOTIFICATION_SETTINGS_VIBRATE", 0);
			break;
		case R.id.vibrate_option_list_only_when_silent_layout:
		case R.id.vibrate_options_list_only_when_silent_radio_button :
			vibrateAlwaysRadio.setChecked(false);
			vibrateSilentRadio.setChecked(true);
			vibrateNeverRadio.setChecked(false);
			vibrateType.setText(com.ixvolia.ello.R.string.vibrate_settings_list_item_only_when_silent);
			prefs.putInt("NOTIFICATION_SETTINGS_VIBRATE", 1);
			break;
		case R.id.vibrate_option_list_never_layout:
		case R.id.vibrate_options_list_never_radio_button :
			vibrateAlwaysRadio.setChecked(false);
			vibrateSilentRadio.setChecked(false);
			vibrateNeverRadio.setChecked(true);
			vibrateType.setText(com.ixvolia.ello.R.string.vibrate_settings_list_item_never);
			prefs.putInt("NOTIFICATION_SETTINGS_VIBRATE", 2);
			break;
		case R.id.display_option_list_item1_layout :
		case R.id.display_options_list_item1_radio_button : 
			displayOption1Radio.setChecked(true);
			displayOption2Radio.setChecked(false);
			// Only SortListBy writes the sort preference; ViewContactNameAs or null writes the
			// name order and updates the row label.
			if (displayListType == DisplayListType.SortListBy) { 
				prefs.putInt("SETTINGS_SORT_LIST", 0);
			} else { 
				prefs.putInt("SETTINGS_VIEW_CONTACT_NAME_AS", 0);
				contactNameType.setText(getResources().getString(com.ixvolia.ello.R.string.view_contact_name_as_first_name_first));
			}
			prefs.commit();
			if (displayOptionsDialog != null) {
				displayOptionsDialog.dismiss();
			}
			Intent intent = new Intent(
					"com.selnevan.ello.INTENT_SETTINGS_CHANGE");
			AppContext.getContext().sendBroadcast(intent);
			break;
		case R.id.display_option_list_item2_layout :
		case R.id.display_options_list_item2_radio_button :
			displayOption2Radio.setChecked(true);
			displayOption1Radio.setChecked(false);
			if (displayListType == DisplayListType.SortListBy) { 
				prefs.putInt("SETTINGS_SORT_LIST", 1);
			} else { 
				prefs.putInt("SETTINGS_VIEW_CONTACT_NAME_AS", 1);
					contactNameType.setText(getResources().getString(com.ixvolia.ello.R.string.view_contact_name_as_last_name_first));
			}
			prefs.commit();
			if (displayOptionsDialog != null) { 
				displayOptionsDialog.dismiss();
			}
			
			Intent intent2 = new Intent("com.selnevan.ello.INTENT_SETTINGS_CHANGE");
			AppContext.getContext().sendBroadcast(intent2);
			break;
		default :
			break;
		}
		// The vibrate cases rely on this commit, since they only put the value.
		prefs.commit();
		if (vibrateDialog != null) {
			vibrateDialog.dismiss();
		}
	}
	
	/**
	 * Handles finger-up on settings rows: opens AboutView, the Wi-Fi settings screen, the
	 * blocked-messages and blocked-numbers lists, or the display, vibrate, tone and max-blocked
	 * dialogs.
	 */
	private void onActionUp(int viewId) {
		Logger2.debug(TAG, "actionUp : resId : " + viewId);
		
		switch (viewId) {
		case R.id.about_view_layout:
			Intent intent = new Intent(this, AboutView.class);
			startActivity(intent);
			break;
		case R.id.wifi_messaging_layout:
			// CarrierRules decides which Wi-Fi settings screen opens: WiFiCallingSettingsScreen
			// when the call feature is enabled, otherwise HOSettingsScreen.
			boolean dmEnabled = CarrierRules.getInstance().isCallFeatureEnabled();
			intent = null;
			
			if (dmEnabled) {
				intent = new Intent(this, WiFiCallingSettingsScreen.class);
			} else {
				intent = new Intent(this, HOSettingsScreen.class);
			}
			startActivity(intent);
			break;
		case R.id.view_contact_names_as_layout:
			// The dialog is shown before the field is set. This works because the field is read
			// only on a later touch inside the dialog.
			showDisplayOptionsDialog(DisplayListType.ViewContactNameAs);
			displayListType = DisplayListType.ViewContactNameAs;
			break;
		case R.id.vibrate_layout : 
			showVibrateModeDialog2();
			break;
		case R.id.notification_tone_layout :
			showRingtoneDialog2();
			break;
		case R.id.max_blocked_messages_layout:
			showMaxBlockedMessagesDialog();
			break;
		case R.id.blocked_messages_layout:
			Logger2.debug(TAG, "Launch SpamMessagesListScreen");
			Intent blockedMsgintent = new Intent(
					AppContext.getContext(), SpamMessagesListScreen.class);
			startActivity(blockedMsgintent);
			break;

		case R.id.block_list_layout:
			Logger2.debug(TAG, "Launch BlockedNumbersListScreen");
			Intent blockedNumberintent = new Intent(
					AppContext.getContext(), BlockedNumbersListScreen.class);
			startActivity(blockedNumberintent);
			break;

		default:
			break;
		}
	}
	
	/**
	 * With isEnabled false it shows the SMS-disabled banner, greys the contact name header, and
	 * disables the messaging-related rows and the Wi-Fi messaging toggle; true reverses all of
	 * this.
	 */
	private void updateBlockingVisibility(boolean isEnabled) {
		/* Handle visibility of the SMS disabled view:
		 * show it if SMS is disabled */
		if (isEnabled) {
			smsDisabledLayout.setVisibility(View.GONE);
			contactNameHeaderText.setTextColor(
					getResources().getColor(R.color.settings_list_selection_dark_primary_text));
			
			wifiMessagingLayout.setEnabled(true);
			wifiMessagingToggle.setClickable(true);

			contactNameLayout.setEnabled(true);
			manageTextMmLayout.setEnabled(true);
			mmsMessageLayout.setEnabled(true);
			manageSocialSnapshotLayout.setEnabled(true);
		} else { 
			smsDisabledLayout.setVisibility(View.VISIBLE);
			contactNameHeaderText.setTextColor(
					getResources().getColor(R.color.settings_list_selection_sub_dark_secondary_text));
			
			wifiMessagingLayout.setEnabled(false);
			wifiMessagingToggle.setClickable(false);

			contactNameLayout.setEnabled(false);
			manageTextMmLayout.setEnabled(false);
			mmsMessageLayout.setEnabled(false);
			manageSocialSnapshotLayout.setEnabled(false);
		}
		
		// The listener is replaced on each call. Tapping the banner asks to make this app the
		// default SMS app through setDefaultAppSelected(true).
		smsDisabledLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setDefaultAppSelected(true);
			}
		});
	}
	
	/**
	 * Inflates a two-option radio dialog and fills its title, labels and checked radio from the
	 * preference for the given type. Choices are handled on finger-down by onActionDown through
	 * the touch listener.
	 */
	private void showDisplayOptionsDialog(DisplayListType viewTypeSelected) {
		Logger2.debug(TAG, "showDisplayOptionsDialog() : viewType : " + viewTypeSelected);
		
		LayoutInflater inflator = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		Logger2.debug(TAG, "inflator : "+ inflator);
		View displayOptionsView = inflator.inflate(R.layout.settings_list_item_display_options,
						null);
		
		TextView displayOptionsAlertTitle = (TextView) displayOptionsView.findViewById(R.id.display_options_alert_title);
		
		displayOption1Radio = (RadioButton) displayOptionsView.findViewById(R.id.display_options_list_item1_radio_button);
		displayOption1Radio.setOnTouchListener(touchListener);
		
		TextView displayOption1TextView = (TextView) displayOptionsView.findViewById(R.id.display_options_list_item1_text);
		RelativeLayout displayOption1Layout = (RelativeLayout) displayOptionsView.findViewById(R.id.display_option_list_item1_layout);
		displayOption1Layout.setOnTouchListener(touchListener);
		
		displayOption2Radio = (RadioButton) displayOptionsView.findViewById(R.id.display_options_list_item2_radio_button);
		displayOption2Radio.setOnTouchListener(touchListener);
		
		TextView displayOption2TextView = (TextView) displayOptionsView.findViewById(R.id.display_options_list_item2_text);
		RelativeLayout displayOption2Layout = (RelativeLayout) displayOptionsView.findViewById(R.id.display_option_list_item2_layout);
		displayOption2Layout.setOnTouchListener(touchListener);
		
		Button cancelButton = (Button) displayOptionsView.findViewById(R.id.alert_dialog_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (displayOptionsDialog != null) {
					displayOptionsDialog.dismiss();
				}
			}
		});
		
		Preferences prefs = SmartChatEngine.getInstance().getPreferences();
		// Option 1 matches a stored value of 0 and option 2 any other value, for both preferences.
		if (viewTypeSelected == DisplayListType.SortListBy) {
			displayOptionsAlertTitle.setText(com.ixvolia.ello.R.string.str_sort_list_by);
			displayOption1TextView.setText(getResources().getString(com.ixvolia.ello.R.string.sort_list_by_first_name));
			displayOption2TextView.setText(getResources().getString(com.ixvolia.ello.R.string.sort_list_by_last_name));
			
			if (prefs.getInt("SETTINGS_SORT_LIST",
					NgnConfig.SETTINGS_SORT_LIST_DEFAULT) == 0){
				displayOption1Radio.setChecked(true);
				displayOption2Radio.setChecked(false);
			} else {
				displayOption1Radio.setChecked(false);
				displayOption2Radio.setChecked(true);
			}
		} else if(viewTypeSelected == DisplayListType.ViewContactNameAs) {
			displayOptionsAlertTitle.setText(com.ixvolia.ello.R.string.str_view_contact_name_as);
			displayOption1TextView.setText(getResources().getString(com.ixvolia.ello.R.string.view_contact_name_as_first_name_first));
			displayOption2TextView.setText(getResources().getString(com.ixvolia.ello.R.string.view_contact_name_as_last_name_first));
			
			if (prefs.getInt("SETTINGS_VIEW_CONTACT_NAME_AS",
					NgnConfig.SETTINGS_VIEW_CONTACT_NAME_AS_DEFAULT) == 0){
				displayOption1Radio.setChecked(true);
				displayOption2Radio.setChecked(false);
			} else {
				displayOption1Radio.setChecked(false);
				displayOption2Radio.setChecked(true);
			}
		}
		
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(SettingsScreen.this);
		builder.setView(displayOptionsView);
		displayOptionsDialog = builder.create();
		
		displayOptionsDialog.show();
	}
	
	
	/*Begin MMS-related settings*/
	private void setGroupMmsEnabled(boolean groupMMSEnabled) {
		// Sets the group MMS box and the stored flag to the same value and commits; both onClick
		// and onResume route through here.
		Logger2.debug(TAG, "Entered setGroupMMSSettings : groupMMSEnabled : " + groupMMSEnabled);
		CheckBox groupMmsToggle =
				(CheckBox) findViewById(R.id.mms_group_messaging_toggle);
			
		if (groupMMSEnabled) {
			groupMmsToggle.setChecked(true);
			prefs.putBoolean("MMS_GROUP_MMS", true);
			prefs.commit();
			
		} else { 
			groupMmsToggle.setChecked(false);
			prefs.putBoolean("MMS_GROUP_MMS", false);
			prefs.commit();
		}
		return;
	}
	/*end MMS-related settings*/
	
	private void setPlayToneVibrateMode(boolean playToneVibMode) {
		Logger2.debug(TAG,"setPlayToneVibrateMode : playtoneVibMode : " + playToneVibMode);
	}
	
	/**
	 * Sets the auto-retrieve box and stored flag, and enables the roaming toggle only while
	 * auto-retrieve is on.
	 */
	private void setAutoRetrieveEnabled(boolean autoRetrieveEnabled){
		Logger2.debug(TAG,"setAutoRetrieveSettings : autoRetrieveEnabled : " + autoRetrieveEnabled);
		CheckBox autoRetrieveToggle =
				(CheckBox) findViewById(R.id.auto_retrieve_toggle);
		CheckBox roamingAutoRetrieveToggle =
				(CheckBox) findViewById(R.id.roaming_auto_retrieve_toggle);
		
		MmsManager mmsManager;
		mmsManager = MmsManager.getInstance();
		
		if (autoRetrieveEnabled) {
			autoRetrieveToggle.setChecked(true);
			roamingAutoRetrieveToggle.setEnabled(true);
			prefs.putBoolean("MMS_AUTO_RETRIEVE_SETTING_STATE", true);
			prefs.commit();
		} else {
			autoRetrieveToggle.setChecked(false);
			roamingAutoRetrieveToggle.setEnabled(false);
			prefs.putBoolean("MMS_AUTO_RETRIEVE_SETTING_STATE", false);
			prefs.commit();
		}
		boolean roamingAutoRetrieveSetting =  
				 prefs.getBoolean("MMS_ROAMING_AUTO_RETRIEVE_SETTING_STATE",
				 NgnConfig.MMS_ROAMING_AUTO_RETRIEVE_SETTING_DEFAULT);
		// MmsManager always gets both flags: the new auto-retrieve value plus the stored roaming
		// value. For example, turning auto-retrieve off with roaming stored true passes false and
		// true.
		mmsManager.setAutoRetrieveSettings(SmartChatApplication.getAppContext(),autoRetrieveEnabled, roamingAutoRetrieveSetting);
	}
	
	/**
	 * Sets the roaming box and stored flag, then passes the stored auto-retrieve value with the
	 * new roaming value to MmsManager. Whether the roaming box is enabled is left as it is.
	 */
	private void setRoamingAutoRetrieveEnabled(boolean autoRoamingAutoRetrieveEnabled) {
		Logger2.debug(TAG,"setRoamingAutoRetrieveSettings : autoRoamingAutoRetrieveEnabled : "
					+ autoRoamingAutoRetrieveEnabled);
		CheckBox roamingAutoRetrieveToggle =
				(CheckBox) findViewById(R.id.roaming_auto_retrieve_toggle);
		MmsManager mmsManager;
		mmsManager = MmsManager.getInstance();
		
		if (autoRoamingAutoRetrieveEnabled) {
			roamingAutoRetrieveToggle.setChecked(true);
			prefs.putBoolean("MMS_ROAMING_AUTO_RETRIEVE_SETTING_STATE", true);
			prefs.commit();
		} else {
			roamingAutoRetrieveToggle.setChecked(false);
			prefs.putBoolean("MMS_ROAMING_AUTO_RETRIEVE_SETTING_STATE", false);
			prefs.commit();
		}
		boolean autoRetrieveSetting =  
				 prefs.getBoolean("MMS_AUTO_RETRIEVE_SETTING_STATE",
				 NgnConfig.MMS_AUTO_RETRIEVE_SETTING_DEFAULT); 
		mmsManager.setAutoRetrieveSettings(getApplicationContext(),autoRetrieveSetting, autoRoamingAutoRetrieveEnabled);
	}
	
	/**
	 * Checks or unchecks the notification box, enables or disables the tone and vibrate rows,
	 * colors the vibrate label as active or disabled, and stores NOTIFICATION_SETTING_STATE.
	 */
	private void updateNotifications(boolean notificationEnabled, boolean isInit) {
		Logger2.debug(TAG,"setNotifications : notificationEnabled : "+ notificationEnabled 
					+ " isInit : " + isInit);
		TextView notificationHeader = (TextView) findViewById(R.id.notification_tone_header);
		TextView notificationType = (TextView) findViewById(R.id.notification_tone_type);
		LinearLayout notificationToneElementLayout =
				(LinearLayout) findViewById(R.id.notification_tone_layout);
		TextView vibrateHeader = (TextView) findViewById(R.id.vibrate_header);
		LinearLayout vibrateLayout = (LinearLayout) findViewById(R.id.vibrate_layout);
		CheckBox notificationToggle = (CheckBox) findViewById(R.id.notification_toggle);
		// initView calls this method, so the tone row has its touch listener before the screen is
		// first shown.
		notificationToneElementLayout.setOnTouchListener(touchListener);
		
		TextView vibrateType = (TextView) findViewById(R.id.vibrate_type);  

		if (notificationEnabled) {
			notificationToggle.setChecked(true);
			notificationToneElementLayout.setEnabled(true);
			vibrateLayout.setEnabled(true);

			vibrateHeader.setTextColor(getResources().getColor(R.color.settings_list_selection_dark_primary_text));
			vibrateType.setTextColor(getResources().getColor(R.color.settings_list_item_message));

			notificationHeader.setTextColor(
					getResources().getColor(R.color.settings_list_selection_dark_primary_text));
			notificationType.setTextColor(
					getResources().getColor(R.color.settings_list_selection_sub_dark_secondary_text));
			if (PhoneUtils.isDefaultSmsApp()) {
				setPlayToneVibrateMode(true);
			} else {
				if (prefs.getBoolean("NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS", 
					NgnConfig.NOTIFICATION_SETTINGS_PLAYTONE_VIBRATION_SMSMMS_DEFAULT)){
					setPlayToneVibrateMode(true);
				} else {
					setPlayToneVibrateMode(false);
				}
			}
			prefs.putBoolean("NOTIFICATION_SETTING_STATE",
					true);
			prefs.commit();
		} else { 
			notificationToggle.setChecked(false);
			notificationToneElementLayout.setEnabled(false);
			vibrateLayout.setEnabled(false);

			vibrateHeader.setTextColor(getResources().getColor(R.color.settings_list_selection_dark_primary_text));
			vibrateType.setTextColor(getResources().getColor(R.color.settings_text_disabled));

			notificationHeader.setTextColor(
					getResources().getColor(R.color.settings_list_selection_dark_primary_text));
			notificationType.setTextColor(
					getResources().getColor(R.color.settings_list_selection_sub_dark_secondary_text));
			prefs.putBoolean("NOTIFICATION_SETTING_STATE", 
					false);
			prefs.commit();
		}
		// Only onClick passes true here, so the notification-update broadcast goes out when the
		// user flips the box, not when initView restores the state.
		if (isInit) {
			MessagingUtil.sendNotificationUpdateBroadcast(false,
					false, true);
		}
	}

	/**
	 * The only caller shown, the SMS-disabled banner, passes true. That path stores the user flag,
	 * asks through PhoneUtils for this app to become the default SMS app, and sets the play-tone
	 * preference. The false path stores the flag and calls onDefaultMessagingDisabled.
	 */
	private void setDefaultAppSelected(boolean defaultAppSelected){
		Logger2.info(TAG,"defaultAppSelected : isDefaultAppSelected : "	+ defaultAppSelected);
		if (defaultAppSelected) {
			SmartChatEngine.getInstance().getPreferences().putBoolean(
					"USER_CONF_DEFAULT_SMS_SETTING_PREFS", true);
			SmartChatEngine.getInstance().getPreferences().commit();
			
			PhoneUtils.requestDefaultSmsApp(SettingsScreen.this);
			SmartChatEngine.getInstance().getPreferences().putBoolean(
					"NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS", true);
		} else { 
			SmartChatEngine.getInstance().getPreferences().putBoolean(
					"USER_CONF_DEFAULT_SMS_SETTING_PREFS", true);
			SmartChatEngine.getInstance().getPreferences().commit();
			RegistrationRules.onDefaultMessagingDisabled(SettingsScreen.this);
		}
	}
}
