/*
 * Composes a new message to one or more recipients, each picked as a token, and sends it as SMS,
 * single-recipient MMS or group MMS. Typing in the recipient field is debounced for 200 ms. The
 * text is then matched against a cached contact list by name when it holds a letter, and by digits
 * otherwise. Attachments from activity results, share intents or forwarding pass through
 * displayAttachmentView, and large images are compressed in the background while
 * isImageCompressing keeps send disabled. Send clicks pass a roaming check into sendMessage or
 * sendGroupMms, which hand the message off, open its conversation and finish; receivers registered
 * in onResume and dropped in onPause keep contacts and the SMS/MMS hint current.
 */
package com.ixvolia.ello.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.provider.Telephony;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.AppCompatTextView;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rbbn.wfc.R;
import com.ixvolia.ello.carrier.CarrierCustomizeUiHelper;
import com.ixvolia.ello.message.MessageSender;
import com.ixvolia.ello.config2.ConfigStore;
import com.ixvolia.ello.ui.adhoc.custom.views.BubbleEditText;
import com.ixvolia.ello.ui.dialog.DialogFactory;
import com.ixvolia.ello.ui.contact.model.ContactToken;
import com.selnevan.ello.NativeService;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.CellularSignalListener;
import com.selnevan.ello.activation.Log2.Logger;
import com.selnevan.ello.intents.MessagingUtil;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.events.NgnEventArgs;
import com.selnevan.ello.ngn.events.NgnRegistrationEventArgs;
import com.selnevan.ello.ngn.model.ContactItem;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.services.Preferences;
import com.selnevan.ello.ngn.services.ContactStore;
import com.selnevan.ello.ngn.services.AccountInfo;
import com.selnevan.ello.ngn.sip.ConnectivityState;
import com.selnevan.ello.ngn.services.sip.SipService;
import com.selnevan.ello.ngn.util.ContactList;
import com.selnevan.ello.ngn.util.NgnConfig;
import com.selnevan.ello.ngn.util.GeolocationUtils;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.analytics.Analytics;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.device.DeviceManager;
import com.selnevan.ello.device.TelephonyInfo;
import com.selnevan.ello.ui.model.AttachmentInfo;
import com.selnevan.ello.ui.model.AudioAttachmentModel;
import com.selnevan.ello.ui.model.ContactAttachmentModel;
import com.selnevan.ello.ui.model.IAttachmentModel;
import com.selnevan.ello.ui.model.ImageAttachmentModel;
import com.selnevan.ello.ui.model.LocationAttachmentModel;
import com.selnevan.ello.ui.model.VideoAttachmentModel;
import com.selnevan.ello.registration.CallController;
import com.selnevan.ello.registration.ChatException;
import com.selnevan.ello.registration.ConversationDetailUtil;
import com.selnevan.ello.registration.FeaturesUtil;
import com.selnevan.ello.registration.PhoneUtils;
import com.selnevan.ello.registration.RegistrationRules;
import com.selnevan.ello.registration.SmsSender;

import app.compat.touch.SdkVersion;
import lib.core.contacts.search.results.SearchResultUtils;
import app.mms.MmsManager;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Runs as an activity: it extends ConversationActivity, sets its own content view, finishes itself
 * after a send, and gets token events from the recipient field (add, remove, click, duplicate,
 * limit, count change, validation) through BubbleEditText.TokenListener. Recipient state lives in
 * sendToName, sendToNumber and sendToContactId. Token callbacks, intent handlers and send paths
 * all overwrite these fields, so whichever ran last decides who a single-recipient send goes to.
 */
public class AdHocMessageFragment extends ConversationActivity implements View.OnClickListener,
		BubbleEditText.TokenListener {

	/**
	 * Created in onCreate before any text can be typed; searchRunnable calls into it, so a search
	 * posted by its own afterTextChanged always finds it set.
	 */
	private SearchNumberFormattingWatcher searchWatcher;
	/**
	 * Built only in onCreate, for a share intent that arrives while the engine is not started;
	 * otherwise it stays null and both registerBroadcastReceiver and unregisterReceivers leave it
	 * alone.
	 */
	private BroadcastReceiver engineStateReceiver;

	/**
	 * On finger lift it marks the keyboard as shown and gives the recipient field focus and the
	 * keyboard through updateAdHocViewFocus. Returning false leaves the event unconsumed, so the
	 * field still handles the touch itself.
	 */
	private final View.OnTouchListener searchTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				Logger.info("SmartChat:AdHocMessageFragment", "onSearchContactTouchListener: onTouchListener() onTouch");
				softKeyboardVisible = true;
				updateAdHocViewFocus(recipientEditText, true);
			}
			return false;
		}
	};
	
	/**
	 * Listens for the contact-update broadcast while resumed. It refreshes the cached contact list
	 * that both searches read, and re-checks whether the current single recipient still belongs to
	 * its saved contact, since the user may have edited or deleted that contact.
	 */
	private final BroadcastReceiver contactUpdateReceiver2 = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.info("SmartChat:AdHocMessageFragment", "mEventReceiver : onReceive Enter");
			String action = intent.getAction();
				
			Logger.debug("SmartChat:AdHocMessageFragment", "mEventReceiver onReceive : action : " + action);

			if (action.equals("com.selnevan.ello.ACTION_CONTACT_UPDATE")) {
				Logger.debug("SmartChat:AdHocMessageFragment", "ACTION_CONTACT_UPDATE sendTocontactId : " + sendToContactId + "  sendToNumber:" + sendToNumber);
				
				// The engine query runs on a new thread. The cache is replaced under the
				// mContactList lock, the same lock searchForName and searchForNumber hold while
				// iterating, so a search never sees a cleared but not yet refilled list.
				new Thread(new Runnable() {
					@Override
					public void run() {
						List<NgnContact> temporaryContacts = SmartChatEngine.getInstance()
								.getContactService().getContacts();
						synchronized (mContactList) {
							mContactList.clear();
							mContactList.addAll(temporaryContacts);
						}
					}
				}).start();
				
				// A contact id of zero or less means the recipient was typed as a bare number;
				// updateTheNameForNewContact checks whether that number now maps to a saved
				// contact.
				if (sendToContactId <= 0) {
					updateTheNameForNewContact();
				} else {
					NgnContact contact = SmartChatEngine.getInstance().getContactService().getContactById(sendToContactId);
					if (contact != null) {
						NgnPhoneNumber phoneNumberObj = new NgnPhoneNumber(sendToNumber);
						// The loop does not stop at the first hit; numExists ends true if any
						// stored number equals sendToNumber under NgnPhoneNumber.equals.
						boolean numExists = false;
						List<NgnPhoneNumber> numbersList = contact.getPhoneNumbers();
						for(NgnPhoneNumber number : numbersList) {
							if(phoneNumberObj.equals(number)) {
								numExists = true;
							}
						}
						// Only the removed-number and deleted-contact cases rebuild the token
						// through updateTheNameForNewContact. When the number is still listed,
						// just sendToName is refreshed and the existing token is left as it is.
						if (numExists == false) {
							// User has removed the number from contact
							Logger.info("SmartChat:AdHocMessageFragment", "User has removed the number from contact");
							updateTheNameForNewContact();
						} else {
							// User has not been removed the number from Contact
							Logger.info("SmartChat:AdHocMessageFragment", "User has not been removed the number from contact");
							sendToName = contact.getDisplayName();
						}
					} else {
						Logger.info("SmartChat:AdHocMessageFragment", "Contcat has been deleted");
						updateTheNameForNewContact();
					}
				}
			}
		}
	};

	/**
	 * Handles the delayed send that onClick posts for the MMS branch (what 11, 500 ms later). The
	 * recipient count is read when the message is delivered, not when it was posted, so tokens
	 * added or removed during the delay change the route.
	 */
	private final Handler sendMessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Logger.debug("SmartChat:AdHocMessageFragment", "sendMMSHandler called : msg.what : "
					+ msg.what);
			final int recipientsCount = recipientEditText.getRecipientsCount();
			Logger.debug("SmartChat:AdHocMessageFragment", "recipientsCount : " + recipientsCount);
			switch (msg.what) {
			case 11:
				Logger.info("SmartChat:AdHocMessageFragment", "handleMessage : SEND_MESSAGE");

				// Several recipients go to sendGroupMmsWithChargeCheck only once validated;
				// otherwise the alert is offered. One recipient goes to sendMessageWithChargeCheck
				// with sendAs 0, the same value the send_message button uses.
				if (recipientsCount > 1) {
					Logger.debug("SmartChat:AdHocMessageFragment", "isValidRecipient: " + isValidRecipient);
					if (isValidRecipient)
					{
						Logger.debug("SmartChat:AdHocMessageFragment", "Send_message to group");
						sendGroupMmsWithChargeCheck(0);
					}
					else {
						Logger.debug("SmartChat:AdHocMessageFragment", "Invalid recipient found while sending the message");
						displayAdHocInvalidRecipientDialog();
					}
				} else {
					Logger.debug("SmartChat:AdHocMessageFragment", "sendMMSHandler sendMessage to : " + sendToNumber);					
					sendMessageWithChargeCheck(sendToNumber, typeMessage.getText().toString(), 0);
				}
				break;
			default:
				super.handleMessage(msg);
				break;
			}			
		}
	};

	/**
	 * Turns SIP registration broadcasts into viewUpdateHandler2 messages, so the SMS/MMS hint and
	 * label follow registration. Broadcasts that arrive after onDestroy has set isActivityFinished
	 * are ignored.
	 */
	private final BroadcastReceiver sipRegistrationReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.info("SmartChat:AdHocMessageFragment", "mSipReceiver : onReceive Enter; isActivityFinished : " + isActivityFinished);
			if (!isActivityFinished) {
				String action = intent.getAction();
				Logger.debug("SmartChat:AdHocMessageFragment", "mSipReceiver onReceive : action : " + action);

				// Registration Event
				if ("SmartChat:NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED"
						.equals(action)) {
					NgnRegistrationEventArgs args = (NgnRegistrationEventArgs) intent
							.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
					// An event without embedded NgnRegistrationEventArgs carries no type to act
					// on, so it is logged and dropped.
					if (args == null) {
						Logger.error("SmartChat:AdHocMessageFragment", "Invalid event args");
						return;
					}
					Logger.debug("SmartChat:AdHocMessageFragment", "Inside onReceive event type = "
							+ args.getEventType());
					// REGISTRATION_OK posts 0, REGISTRATION_NOK and UNREGISTRATION_OK post 1, and
					// any other event type posts nothing. The handler runs the same refresh for
					// both values, and that refresh re-reads SipService.registered inside
					// setTextHintEllo.
					switch(args.getEventType())
					{
					case REGISTRATION_OK:
						viewUpdateHandler2.sendMessage(viewUpdateHandler2
								.obtainMessage(0));
						break;
					case REGISTRATION_NOK:
						viewUpdateHandler2.sendMessage(viewUpdateHandler2
								.obtainMessage(1));
						break;
					case UNREGISTRATION_OK:
						viewUpdateHandler2.sendMessage(viewUpdateHandler2
								.obtainMessage(1));
						break;
					default:
						break;
					}
				}
			}
			else
			{
				Logger.info("SmartChat:AdHocMessageFragment", "mSipReceiver : out of loop :: isActivityFinished : " 
					+ isActivityFinished);
			}
		}
	};

	/**
	 * Created with the no-argument Handler constructor while the activity is built, so its
	 * messages run on the main looper, where the views can be touched; the receiver posts here
	 * instead of changing views directly.
	 */
	final Handler viewUpdateHandler2 = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Logger.debug("SmartChat:AdHocMessageFragment", "myViewUpdateHandler handleMessage : " + msg.what);
			switch (msg.what) {
			case 0:
				setTransitionText();
				break;
			case 1:
				setTransitionText();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Debounce timer for the recipient search. afterTextChanged cancels and reposts searchRunnable
	 * here, and onDestroy removes any pending run so no search fires after the activity is gone.
	 */
	private final Handler delayHandler = new Handler();

	/* Runs the contact search only when the user has not typed anything for 200 ms */
	Runnable searchRunnable = new Runnable() {
		@Override
		public void run() {
			// Each keystroke pushes the run back. Keys at 0, 120 and 250 ms cancel the first two
			// posts, so the search runs once at 450 ms against lastEditable, the text as of the
			// final change.
			searchWatcher.searchContacts();
		}
	};
	
	/**
	 * Shows the thumbnail progress dialog on 9 and dismisses it on 10; ThumbnailLoadTask posts
	 * these from onPreExecute and onPostExecute. Dismiss is skipped when the dialog was never
	 * created.
	 */
	private final Handler progressDialogHandler2 = new Handler() {
	
		@Override
		public void handleMessage(Message msg) {
	
		Logger.debug("SmartChat:AdHocMessageFragment", "progressDialogHandler called : msg.what : "
	                + msg.what);
			switch (msg.what) {
				case 9:
					Logger.info("SmartChat:AdHocMessageFragment", "handleMessage : SHOW_PROGRESS_DIALOG");
	                showProgressDialog();
					break;
	
				case 10:
					Logger.info("SmartChat:AdHocMessageFragment", "handleMessage : DISMISS_PROGRESS_DIALOG");
	                if (progressDialog != null) {
	                    progressDialog.dismiss();
	                }
					break;
	
				default:
					super.handleMessage(msg);
					break;
			}		
		}
	};

	/**
	 * Clears invalidRecipientDialog only if the dialog being dismissed is still the one stored, so
	 * a newer dialog assigned to the field in the meantime is not forgotten. The field must return
	 * to null because displayAdHocInvalidRecipientDialog shows nothing while it is set.
	 */
	private void clearDialogOnDismiss(final AlertDialog dialog) {
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				if (invalidRecipientDialog == d) {
					invalidRecipientDialog = null;
				}
			}
		});
	}

	/**
	 * Empties both text fields before resetAttachmentViews runs. That method appends any caption
	 * to typeMessage, and since the caption is already empty nothing is carried over. Then the
	 * attachment itself is dropped.
	 */
	private void clearComposer() {
		if (typeMessage != null) {
			typeMessage.setText("");
		}
		if (attachmentText != null) {
			attachmentText.setText("");
		}
		this.hasAttachment = false;
		resetAttachmentViews();
		this.removeAdHocAttachment();
	}

	/*
	 * Shows an alert when an invalid recipient was found and the dialog is needed.
	 */
	private void displayAdHocInvalidRecipientDialog() {
		Logger.debug("SmartChat:AdHocMessageFragment", "Enter displayAdHocInvalidRecipientDialog");

		// Shows the alert only when the last validation failed and the alert is wanted. It also
		// needs neither activeDialog nor anything held in invalidRecipientDialog to be up; the
		// number picker and token menu use that field too. Repeated validation callbacks therefore
		// give a single dialog.
		if(isValidRecipient == false && isInvalidRecipientDialogNeeded == true)
		{
			if ((activeDialog == null) && (invalidRecipientDialog == null)) {
				Logger.debug("SmartChat:AdHocMessageFragment", "Creating alert mAlertDialog.");

				final AlertDialog.Builder adb = new AlertDialog.Builder(
						this);
				// The dialog cannot be cancelled, so only OK closes it. OK re-enables and
				// refocuses the recipient field so the bad token can be fixed, and clears the
				// field so the next failure can show a new alert.
				adb.setMessage(com.ixvolia.ello.R.string.str_error_msg).setCancelable(false)
				.setPositiveButton(com.ixvolia.ello.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						recipientEditText.setEnabled(true);
						recipientEditText.requestFocus();
						invalidRecipientDialog = null;
					}
				});
				invalidRecipientDialog = adb.create();
				if (invalidRecipientDialog.isShowing() == false) {
					invalidRecipientDialog.show();
				}
			}
		}
		else
		{
			Logger.debug("SmartChat:AdHocMessageFragment", "Not displaying alert mAlertDialog.");
		}
	}

	/**
	 * Starts a fresh CharacterCountTask for every text change in either body field. Only the
	 * latest task is kept in characterCountTask, and the method holds the activity lock that
	 * onDestroy takes before cancelling it.
	 */
	private synchronized void updateCharacterCount() {
		characterCountTask = new CharacterCountTask();
		characterCountTask.execute(new ArrayList[0]);
	}

	/*
	 * Show discard Dialog 
	 * */
	private void showDiscardDialog(){
		Logger.debug("SmartChat:AdHocMessageFragment", "Enter showDiscardDialog..");
		
		// Pending content is both text fields joined, plus any attachment. With nothing pending
		// the activity finishes at once; otherwise a Yes/No dialog decides.
		String messageText = typeMessage.getText().toString() + attachmentText.getText().toString();
		
		if (messageText != null && !messageText.isEmpty() || hasAttachment) {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			String dialogTitle = getResources().getString(com.ixvolia.ello.R.string.str_discard_dialog_title);
			String dialogMessage = getResources().getString(com.ixvolia.ello.R.string.str_discard_dialog_message);
			adb.setTitle(dialogTitle);
			adb.setMessage(dialogMessage);
			adb.setPositiveButton(com.ixvolia.ello.R.string.yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							Logger.info("SmartChat:AdHocMessageFragment", "Positive Button clicked");
							// Both buttons dismiss through deleteImageDialog, which holds this
							// dialog once create runs below; Yes also finishes the activity,
							// discarding the draft.
							deleteImageDialog.dismiss();
							AdHocMessageFragment.this.finish();
						}
					});
			adb.setNegativeButton(com.ixvolia.ello.R.string.no,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							Logger.info("SmartChat:AdHocMessageFragment", "Negative Button clicked");
							deleteImageDialog.dismiss();
						}
					});

			// The key listener returns true for every key, so the dialog's own Back handling never
			// runs and only Yes or No can close it.
			adb.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						Logger.info("SmartChat:AdHocMessageFragment", "Back Button clicked");
					}

					return true;
				}
			});
			deleteImageDialog = adb.create();
			deleteImageDialog.show();
		} else {
			finish();
		}
	}

	/**
	 * Register for contact update broadcast
	 */
	private void registerAdHocForEvents() {
		Logger.info("SmartChat:AdHocMessageFragment", "registerAdHocForEvents()");
		// Paired with unregisterReceivers: onResume registers and sets the flag, and onPause
		// unregisters and clears it, so the receiver is registered at most once per resume.
		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction("com.selnevan.ello.ACTION_CONTACT_UPDATE");
		registerReceiver(contactUpdateReceiver2, intentfilter);
		contactUpdateReceiverRegistered = true;
	}

	/**
	 * Register for Sip Registration events
	 */
	private void registerAdHocForSipEvents() {
		Logger.info("SmartChat:AdHocMessageFragment", "registerAdHocForSipEvents()");
		// Same pairing as the contact-update receiver, for the registration-changed action that
		// sipRegistrationReceiver handles.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("SmartChat:NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED");
		registerReceiver(sipRegistrationReceiver, intentFilter);
		sipRegistrationReceiverRegistered = true;
	}

	private void registerBroadcastReceiver() {
		// Registers only if a receiver was built in onCreate and is not already registered;
		// onResume calls this on every resume, and the flag keeps it from registering twice.
		if ((engineReceiverRegistered == false) && engineStateReceiver != null) {
			Logger.info("SmartChat:AdHocMessageFragment", "registerBroadcastReceiver()");

			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(NativeService.stateEventAction);
			registerReceiver(engineStateReceiver, intentFilter);
			engineReceiverRegistered = true;
		}
	}

	/**
	 * Remove attachment for a message
	 */
	private void removeAdHocAttachment() {

		Logger.info("SmartChat:AdHocMessageFragment", "Enter removeAdHocAttachment");

		// With at most one recipient, recipientsChanged is reset so the converting-to-multimedia
		// toast can appear again when an attachment or a second recipient comes back. The views
		// are reset before attachmentInfo is dropped.
		if (recipientEditText.getObjects().size() <= 1) {
			recipientsChanged = false;
		}
		this.hasAttachment = false;
		resetAttachmentViews();
 
		attachmentInfo = null;
	}

	private void setTextHintEllo() {
		Logger.debug("SmartChat:AdHocMessageFragment",
				"setTextHintEllo() " + RegistrationRules.isCellularPreferred());
		// The Wi-Fi SMS hint needs all three conditions: the Wi-Fi SMS feature registered, SIP
		// registered, and cellular not preferred. Any other combination uses the carrier-specific
		// hint resource.
		if (RegistrationRules.FeatureTags.wifiSmsRegistered
				&& SipService.registered
				&& !RegistrationRules.isCellularPreferred()) {
			Logger.debug("SmartChat:AdHocMessageFragment",
					"setTextHintEllo() set hint text_message_hint_wifi");
			typeMessage.setHint(com.ixvolia.ello.R.string.text_sms_hint);
		} else {
			Logger.debug("SmartChat:AdHocMessageFragment",
					"setTextHintEllo() set hint text_message_hint");
			typeMessage.setHint(CarrierCustomizeUiHelper.getInstance((Context) this).getSmsHintTextId());
		}
	}

	/**
	 * Picks the body hint and the label under the input. Group messaging on plus an attachment or
	 * more than one recipient gives the MMS pair, and an attachment alone also gives MMS.
	 * Otherwise the label is SMS and the hint comes from setTextHintEllo. With group messaging
	 * off, two recipients and no attachment, the label stays SMS.
	 */
	private void setTransitionText() {
		Logger.debug("SmartChat:AdHocMessageFragment", "setTransitionText()");
		boolean isGroupMessaging = SmartChatEngine.getInstance()
				.getConfigurationService()
				.getBoolean(
						"MMS_GROUP_MMS",
						NgnConfig.groupMessagingEnabled);
		Logger.debug("SmartChat:AdHocMessageFragment", "isGroupMessaging : " + isGroupMessaging +
				" hasAttachment : " + hasAttachment +
				" searchContact.getRecipientsCount() : " + recipientEditText.getRecipientsCount());

		if (((isGroupMessaging && (hasAttachment || recipientEditText
				.getRecipientsCount() > 1)))) {
			if (typeMessage != null) {
				typeMessage.setHint(com.ixvolia.ello.R.string.text_mms_hint);
			}
			transitionText.setText(com.ixvolia.ello.R.string.transition_text_mms);
		} else if (hasAttachment) {
			if (typeMessage != null) {
				typeMessage.setHint(com.ixvolia.ello.R.string.text_mms_hint);
			}

			transitionText.setText(com.ixvolia.ello.R.string.transition_text_mms);
		} else {
			setTextHintEllo();
			transitionText.setText(com.ixvolia.ello.R.string.transition_text_sms);
		}
	}

	/**
	 * Opens the group conversation after a group send, relying on sendGroupMms having filled
	 * phoneNumbers first. The thread id is looked up or created from those numbers in a
	 * LinkedHashSet, which drops repeats and keeps their order. In the forward flow nothing is
	 * opened.
	 */
	private void showGroupConversationDetail() {
		Logger.debug("SmartChat:AdHocMessageFragment", "showGroupConversationDetailFragment");

		final ArrayList<NgnPhoneNumber> temporaryPhoneNumberObj = new ArrayList<NgnPhoneNumber>(
				phoneNumbers);
		try {
			isInternalNavigation = true;
			if (isForwardMessage == false) {
				final Intent groupConvIntent = new Intent(AdHocMessageFragment.this,
						GroupConversationActivity.class);
				groupConvIntent.putExtra("group_id", groupId);
				groupConvIntent.putExtra("member_list", temporaryPhoneNumberObj);
				// get threadId from phonenumberlist
				int threadId = MessagingUtil.getOrCreateThreadId(
						AppContext.getContext(), new LinkedHashSet<NgnPhoneNumber>(phoneNumbers));
				Logger.debug("SmartChat:AdHocMessageFragment", "the thread id for adhoc = " +threadId);
				groupConvIntent.putExtra("thread_id",threadId);			
				startActivity(groupConvIntent);
			}
		} catch (ActivityNotFoundException e) {
			Logger.error("SmartChat:AdHocMessageFragment", "showGroupConversationDetailFragment: "
					+ e.toString());
		}
	}

	/*
	 * Toggles the image source bar shown by the share button
	 */
	private void toggleImageSourceBar() {
		final RelativeLayout imageSourceBar = (RelativeLayout) findViewById(R.id.bottom_image_source_bar);
		// The bar is restyled from headerColor on every toggle, so it follows the color set by the
		// latest token change; Lollipop and later also get a tint list.
		imageSourceBar.setBackgroundColor(UiUtils.darkenColor(headerColor));
		if (SdkVersion.isAtLeastLollipop()) {
			imageSourceBar.setBackgroundTintList(ColorStateList.valueOf(headerColor));
		}
		if (imageSourceBar.getVisibility() == View.VISIBLE) {
			imageSourceBar.setVisibility(View.GONE);
		} else {
			imageSourceBar.setVisibility(View.VISIBLE);
		}
	}

	private void unregisterReceivers() {
		// Each receiver is unregistered only if its flag says it was registered, and the flag is
		// then cleared so onResume can register it again.
		if (sipRegistrationReceiverRegistered) {
			unregisterReceiver(sipRegistrationReceiver);
			sipRegistrationReceiverRegistered = false;
			Logger.info("SmartChat:AdHocMessageFragment", "Unregistered mSipReceiver");
		}
		if (contactUpdateReceiverRegistered) {
			unregisterReceiver(contactUpdateReceiver2);
			contactUpdateReceiverRegistered = false;
			Logger.info("SmartChat:AdHocMessageFragment", "Unregistered mEventReceiver");
		}
		if (engineReceiverRegistered) {
			BroadcastReceiver receiver = this.engineStateReceiver;
			if (receiver != null) {
				unregisterReceiver(receiver);
				engineReceiverRegistered = false;
				Logger.info("SmartChat:AdHocMessageFragment", "Unregistered mBroadCastRecv");
			}
		}
	}

	/**
	 * Rebuilds the recipient token for sendToNumber from the engine's number-to-contact map, read
	 * under the map's own lock. A known number takes the first contact id listed and that
	 * contact's display name. An unknown number becomes a token named by the number, after which
	 * sendToContactId is reset to 0 and sendToName to null. A null number adds no token.
	 */
	private void updateTheNameForNewContact() {
		Logger.info("SmartChat:AdHocMessageFragment", "Enter UpdatetheNameForNewContact");
		HashMap<NgnPhoneNumber, List<Integer>> numberToContactIds = SmartChatEngine.getInstance()
				.getContactService().getNumberToContactIds();
		ContactStore contactService = SmartChatEngine.getInstance().getContactService();
		synchronized (numberToContactIds) {
			List<Integer> contactIds = numberToContactIds.get(new NgnPhoneNumber(sendToNumber));
			if (contactIds != null && contactIds.size() > 0) {
				sendToContactId = contactIds.iterator().next();
				sendToName = contactService.getContactById(sendToContactId).getDisplayName();
				ContactToken contactToken = new ContactToken(sendToName, sendToNumber, sendToContactId);
				recipientEditText.addObject(contactToken);
				Logger.info("SmartChat:AdHocMessageFragment", "number has been added to contact");
			} else {
				if (sendToNumber == null) {
					Logger.debug("SmartChat:AdHocMessageFragment",
							"no number so not updating the edittext!");
					return;
				}
				sendToName = sendToNumber;
				ContactToken contactToken = new ContactToken(sendToName, sendToNumber, sendToContactId);
				recipientEditText.addObject(contactToken);
				sendToContactId = 0;
				sendToName = null;
				Logger.info("SmartChat:AdHocMessageFragment", "number does not belong to contact");
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void setupDualSimViews() {
		RelativeLayout mLayout = (RelativeLayout) findViewById(R.id.editTextLayout);
		RelativeLayout editTextLayout_1 = (RelativeLayout) findViewById(R.id.editTextLayout_1);
		RelativeLayout editTextLayout_2 = (RelativeLayout) findViewById(R.id.editTextLayout_2);
		AppCompatTextView sim1Label = (AppCompatTextView) findViewById(R.id.sim1_label);
		AppCompatTextView sim2Label = (AppCompatTextView) findViewById(R.id.sim2_label);
		if (PhoneUtils.isDualSim()) {
			if (TelephonyInfo.getInstance(this)
					.getSimState(0) == TelephonyManager.SIM_STATE_READY) {
				editTextLayout_1.setVisibility(View.VISIBLE);
				sim1Label.setVisibility(View.VISIBLE);
				sim1Label.setSupportBackgroundTintList(ColorStateList
						.valueOf(AppContext.getContext()
								.getResources().getColor(R.color.sim1_color)));
		} else {
				editTextLayout_1.setVisibility(View.GONE);
				sim1Label.setVisibility(View.GONE);
			}

			if (TelephonyInfo.getInstance(this)
					.getSimState(1) == TelephonyManager.SIM_STATE_READY) {
				editTextLayout_2.setVisibility(View.VISIBLE);
				sim2Label.setVisibility(View.VISIBLE);
				sim2Label.setSupportBackgroundTintList(ColorStateList
						.valueOf(AppContext.getContext()
								.getResources().getColor(R.color.sim2_color)));
			} else {
				editTextLayout_2.setVisibility(View.GONE);
				sim2Label.setVisibility(View.GONE);
			}

			if (TelephonyInfo.getInstance(this)
					.getSimState(0) == TelephonyManager.SIM_STATE_READY
					&& TelephonyInfo.getInstance(this)
							.getSimState(1) == TelephonyManager.SIM_STATE_READY)
				typeMessage.setMinimumHeight((int) getResources().getDimension(
						R.dimen.input_bar_edit_box_height_dual));
			else
				typeMessage.setMinimumHeight((int) getResources().getDimension(
						R.dimen.input_bar_edit_box_height));

		} else {
			editTextLayout_2.setVisibility(View.GONE);
			mLayout.getLayoutParams().height = (int) getResources().getDimension(
					R.dimen.input_bar_edit_box_height);
			sim1Label.setVisibility(View.GONE);
			sim2Label.setVisibility(View.GONE);
		}
	}

	@Override
	protected void resetAttachmentViews() {
		FrameLayout attachmentLayout = (FrameLayout) findViewById(R.id.attachment_layout);
		if (attachmentLayout != null) {
			attachmentLayout.setVisibility(View.GONE);
		}

		if (attachmentText != null) {
			if (attachmentText.getText() != null
					&& !attachmentText.getText().toString().isEmpty()) {

				Logger.debug("SmartChat:AdHocMessageFragment",
						"textMessageAttachment.getText().toString() ; "
								+ attachmentText.getText().toString());
				Logger.debug("SmartChat:AdHocMessageFragment",
						"typeMessage.getText().toString() ; "
								+ typeMessage.getText().toString());

				String att = attachmentText.getText().toString();

				if (typeMessage.getText().length() > 0) {
					typeMessage.append("\n");
				}
				typeMessage.append(att);
				attachmentText.setText("");
				
			}
			attachmentText.setVisibility(View.GONE);
		}
		if (typeMessage != null) {
			typeMessage.setVisibility(View.VISIBLE);

			setBodyEditText(typeMessage);

			// Setting the text to its own content fires typeMessage's afterTextChanged, so hasText
			// and the character count are recomputed for the moved-in caption.
			typeMessage.setText("" + typeMessage.getText());
		}

		updateSendButton2();
	}

	/**
	 * Any result other than RESULT_OK is dropped before the request code is looked at. The
	 * attachment cases pass displayAttachmentView the type they attach (1 image, 2 video, 3 audio,
	 * 4 contact card), while codes 20 and 1 add a recipient.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.debug("SmartChat:AdHocMessageFragment",
				"Enter onActivityResult : requestCode : " + requestCode + " resultCode : " + resultCode);
		if (resultCode != RESULT_OK)
			return;
		switch (requestCode) {
		case 17:
			Logger.info("SmartChat:AdHocMessageFragment", "REQUEST_CODE_SHARE_CONTACT");
			Logger.debug("SmartChat:AdHocMessageFragment", "contact data : " + data.getData());
			displayAttachmentView(data.getData(), 4);
			break;

		case 10:

			Uri imageUri = null;

			// This branch is taken only when the result carries a data URI. Otherwise the URI kept
			// before the camera was launched, cameraImageUri, is used and then cleared so a later
			// result cannot reuse it.
			if ((data != null) && ((data == null) || (data.getData() != null))) {
				Logger.debug("SmartChat:AdHocMessageFragment", "REQUEST_CODE_TAKE_PICTURE uri with data not null: "
								+ data.getData());
				imageUri = data.getData();
				// in case uri is not there, bitmap formed from the
				// data folder
				if (imageUri == null) {
					if ((data.getExtras() != null)
							&& (data.getExtras().get("data") != null)
							&& (data.getExtras().get("data") instanceof Bitmap)) {
						Logger.debug("SmartChat:AdHocMessageFragment", "imageUri = null, Create URI from Intent");
						imageUri = createUriFromPhotoIntent(data);
					}
				}
			} else {
				imageUri = cameraImageUri;
				Logger.debug("SmartChat:AdHocMessageFragment", "REQUEST_CODE_TAKE_PICTURE uri with data null: "
								+ imageUri);
				cameraImageUri = null;
			}
			Logger.debug("SmartChat:AdHocMessageFragment", "REQUEST_CODE_TAKE_PICTURE uri : " + imageUri);

			displayAttachmentView(imageUri, 1);
			break;

		case 11:
		case 13:
			Uri videoUri = data.getData();
			Logger.debug("SmartChat:AdHocMessageFragment",
					"REQUEST_CODE_SHOOT_VIDEO||REQUEST_CODE_CHOOSE_VIDEO: videoUri : " + videoUri);
			displayAttachmentView(videoUri, 2);
			break;

		case 12:
			Uri uri = data.getData();
			Logger.debug("SmartChat:AdHocMessageFragment", "REQUEST_CODE_CHOOSE_PHOTO; imageUri : " + uri);

			// Pickers that return the selection only in ClipData are handled here. With several
			// items, a one-attachment toast is shown and only the first item is attached.
			if (uri == null) {
				if (data.getClipData() != null) {
					ClipData clipData = data.getClipData();
					int clipCount = clipData.getItemCount();
					if (clipCount > 1) {
						Logger.debug("SmartChat:AdHocMessageFragment",
								"Show Toast");
						Toast.makeText(AdHocMessageFragment.this, getResources().getString(com.ixvolia.ello.R.string.only_one_attachment_allowed), Toast.LENGTH_SHORT)
								.show();
					}
					uri = clipData.getItemAt(0).getUri();
				}
			}

			if (uri != null) {
				displayAttachmentView(uri, 1);
			} else {
				Logger.error("SmartChat:AdHocMessageFragment",
						"REQUEST_CODE_CHOOSE_PHOTO; imageUri is NULL");
			}
			break;

		case 16:
			uri = data.getData();
			Logger.debug("SmartChat:AdHocMessageFragment", "audioUri : " + uri);				
			displayAttachmentView(uri, 3);
			break;


		case 14:
		    // The ringtone picker returns its choice as an extra. Picking the default ringtone URI
		    // attaches nothing.
		    uri = data
					.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			Logger.debug("SmartChat:AdHocMessageFragment", "REQUEST_CODE_SEND_SONG: uri : " + uri);
			if(Settings.System.DEFAULT_RINGTONE_URI.equals(uri))
			{				
				Logger.info("SmartChat:AdHocMessageFragment", "Settings.System.DEFAULT_RINGTONE_URI.equals(audioUri)");
			}
			else
			{
		    displayAttachmentView(uri,
					3);
			}
			break;

		case 20:
			// Another screen returned the chosen recipient as extras; a missing contactId becomes
			// 0, the bare-number case. handleDuplicateRecipient only warns, so the token is still
			// added.
			sendToName = data.getStringExtra("name");
			sendToNumber = data.getStringExtra("number");
			sendToContactId = data.getIntExtra("contactId", 0);
			Logger.debug("SmartChat:AdHocMessageFragment", "Select Contact : name : " + sendToName
					+ " sendToNumber : " + sendToNumber + " SendToConactId: " + sendToContactId);

			final ContactToken temporaryContactObj = new ContactToken(
					sendToName, sendToNumber, sendToContactId);
			handleDuplicateRecipient(temporaryContactObj);
			recipientEditText.addObject(temporaryContactObj);
			break;

		case 1:
			Cursor acc = null;
			try {
				Logger.debug("SmartChat:AdHocMessageFragment", "Action Get Content : 1");

				// The system contact picker returned a contact URI. The first row gives the
				// display name and _ID, and the engine's copy of that contact supplies the
				// numbers.
				Uri contactData = data.getData();
				acc = getContentResolver().query(contactData, null, null, null,
						null);

				if (acc.moveToFirst()) {
					sendToName = acc.getString(acc
							.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
				} else {
					sendToName = null;
				}
				sendToContactId = acc.getInt(acc
						.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
				NgnContact contactObj = SmartChatEngine.getInstance().getContactService().getContactById(sendToContactId);
				final List<NgnPhoneNumber> numberList = (contactObj != null) ? contactObj.getPhoneNumbers()
						: null;
				// A contact with several numbers gets a list dialog of formatted numbers labelled
				// HOME, WORK, MOBILE or OTHER. The tapped number is normalized and turned into a
				// token by setNumberForToField. The dialog stays in invalidRecipientDialog until
				// it is dismissed, which also keeps the invalid-recipient alert from stacking on
				// it.
				if (numberList != null && numberList.size() > 1) {
					Logger.info("SmartChat:AdHocMessageFragment", "multi number for a contact");

					/* more than one number, let user further choose the number */
					final ArrayList<String> numbers = new ArrayList<String>();
					final ArrayList<String> types = new ArrayList<String>();
					for (final NgnPhoneNumber phoneNumber : numberList) {
						// A null number ends the loop, so numbers listed after it are not offered.
						if (phoneNumber.getNumber() == null) {
							Logger.info("SmartChat:AdHocMessageFragment", " phoneNumber.getNumber() is null");
							break;
						}

						final String thisNumber = phoneNumber.getNumber();
						String thisType = "OTHER";
						if (phoneNumber.getType() == NgnPhoneNumber.PhoneType.HOME) {
							thisType = "HOME";
						} else if (phoneNumber.getType() == NgnPhoneNumber.PhoneType.WORK) {
							thisType = "WORK";
						} else if (phoneNumber.getType() == NgnPhoneNumber.PhoneType.MOBILE) {
							thisType = "MOBILE";
						} else {
							Logger.info("SmartChat:AdHocMessageFragment", "contact type is not valid");
						}
						numbers.add(PhoneNumberUtils.formatNumber(thisNumber));
						types.add(thisType);
					}
					final ContactNumListAdapter adapter = new ContactNumListAdapter(this,
							numbers, types);

					final AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							sendToNumber = numbers.get(position);
							sendToNumber = ProviderUtil.normalizePhoneNumber(sendToNumber);
							setNumberForToField(sendToName, sendToNumber, sendToContactId);
							invalidRecipientDialog.dismiss();
						}
					};
					invalidRecipientDialog = (AlertDialog) DialogFactory.createListDialog(AdHocMessageFragment.this,
							adapter, listener, sendToName, getString(com.ixvolia.ello.R.string.select_messaging_number));
					invalidRecipientDialog.requestWindowFeature(1);
					clearDialogOnDismiss(invalidRecipientDialog);
					Logger.info("SmartChat:AdHocMessageFragment", "mAlertDialog.show()");
					invalidRecipientDialog.show();
				} else {
					// With one or no known number, the phone rows for the contact id are read
					// directly when HAS_PHONE_NUMBER is above zero. Each row overwrites
					// sendToNumber, so the last row wins, with parentheses, whitespace and hyphens
					// removed: (212) 555-0123 becomes 2125550123.
					final String hasNumber = acc
							.getString(acc
									.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
					if (Integer.parseInt(hasNumber) > 0) {
						Cursor contacts = null;
						try {
							contacts = getContentResolver()
									.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
											null,
											ContactsContract.CommonDataKinds.Phone.CONTACT_ID
													+ " = ?",
											new String[] { String
													.valueOf(sendToContactId) },
											null);

							while (contacts.moveToNext()) {
								sendToNumber = contacts
										.getString(
												contacts.getColumnIndex(
														ContactsContract.CommonDataKinds.
														Phone.NUMBER))
														.replaceAll("[()\\s-]+", "");
							}
						} catch (Exception ex) {
							Logger.error("SmartChat:AdHocMessageFragment",
									ex.toString());
						} finally {
							if (contacts != null) {
								contacts.close();
							}
						}
					}
					Logger.debug("SmartChat:AdHocMessageFragment", "Name: " + sendToName + "---Number: "
							+ sendToNumber + "---ContactId: " + sendToContactId);

					final ContactToken temporaryContactObj1 = new ContactToken(
							sendToName, sendToNumber, sendToContactId);
					handleDuplicateRecipient(temporaryContactObj1);
					recipientEditText.addObject(temporaryContactObj1);
				}

			}
			catch (Exception e) {
				// Any failure in this case, including a cursor without the expected columns, is
				// only logged; the outer cursor is closed in finally either way.
				Logger.error("SmartChat:AdHocMessageFragment", e.toString());
			} finally {
				if (acc != null) {
					acc.close();
				}
			}

			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes the image source bar if it is open; only a Back press with the bar
		// hidden leads to the discard check.
		Logger.info("SmartChat:AdHocMessageFragment", "Enter onBackPressed");
		final RelativeLayout imageSourceBar = (RelativeLayout) findViewById(R.id.bottom_image_source_bar);
		if (imageSourceBar.getVisibility() == View.VISIBLE) {
			imageSourceBar.setVisibility(View.GONE);
		} else {
			showDiscardDialog();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.share_button:
			Logger.info("SmartChat:AdHocMessageFragment", "Share button clicked");

			// Attachments are refused while a call is active and the pull-back service is on.
			if (CallController.hasActiveSession()&& RegistrationRules.isPullBackServiceEnabled()) {
				Toast.makeText(
						this,
						com.ixvolia.ello.R.string.toast_mms_attachment_during_wifi_call,
						Toast.LENGTH_SHORT).show();
				Logger.info("SmartChat:AdHocMessageFragment",
						"MMS feature is not available during WiFi call.");
				return;
			}

			// On KitKat and later only the default SMS app may compose, so a snackbar offers to
			// change that instead of opening the picker; pendingRequest is cleared first.
			if (PhoneUtils.isKitKatOrHigher() && !PhoneUtils.isDefaultSmsApp()) {
				pendingRequest = null;
				showDefaultSmsSnackbar();
			} else {
				recipientEditText.clearFocus();
				// The source bar opens only for a validated recipient. The camera and gallery
				// listeners are attached again on each share click, replacing the earlier ones.
				if (isValidRecipient) {
					Logger.debug("SmartChat:AdHocMessageFragment", "isValidRecipient: " + isValidRecipient + "handleShareButtonClick");
					toggleImageSourceBar();
					ImageButton cameraSourceButton = (ImageButton) findViewById(R.id.camera_source_button);
					ImageButton galleryButton = (ImageButton) findViewById(R.id.gallery_source_button);
					cameraSourceButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// shouldShowRequestPermissionRationale is false both before the first
							// request and after the user chose not to be asked again. The stored
							// first-time flag tells these apart: once a request has been made, the
							// flag is saved as false and committed. A later false rationale
							// therefore means requests are blocked, and only the settings snackbar
							// is shown. A granted request carries on in onRequestPermissionsResult
							// under code 125.
							if (PhoneUtils.isCameraPermGranted() == false) {
								Preferences appPreferences = SmartChatEngine
										.getInstance().getConfigurationService();
								boolean isCameraPerReqFirstTime = appPreferences
										.getBoolean(
												"CAMERA_PERMISSION_REQ_FIRST_TIME",
												NgnConfig.cameraPermissionRequestedFirstTime);
								Logger.debug("SmartChat:AdHocMessageFragment",
										"isCameraPerReqFirstTime: " + isCameraPerReqFirstTime);
								if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
										&& isCameraPerReqFirstTime == false) {
									Logger.debug("SmartChat:AdHocMessageFragment",
											"Never Ask Again selected for Manifest.permission.CAMERA");
									pendingRequest = null;
									showCameraPermissionSnackbar();
								} else {
									requestPermissions(
											new String[] { Manifest.permission.CAMERA },
											125);
									// setting false CAMERA_PERMISSION_REQ_FIRST_TIME to
									// store the status of permission request
									isCameraPerReqFirstTime = false;
									appPreferences
											.putBoolean("CAMERA_PERMISSION_REQ_FIRST_TIME",
													isCameraPerReqFirstTime);
									// to save the value in the app config file
									appPreferences.commit();
								}
							} else {
								// With permission already held, the camera path starts (argument
								// 0; the gallery button passes 1) and the bar closes.
								handleShareNewOnButtonClick(0);
								toggleImageSourceBar();
							}
						}
					});

					galleryButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							handleShareNewOnButtonClick(1);
							toggleImageSourceBar();
						}
					});
					} else {
					Logger.debug("SmartChat:AdHocMessageFragment", "isValidRecipient: " + isValidRecipient + "not handling handleShareButtonClick");
					displayAdHocInvalidRecipientDialog();
				}
			}
			break;
		case R.id.send_message:
			// isSendAgain is cleared for each new send; the SIM 2 button does the same.
			isSendAgain = false;
			Logger.debug("SmartChat:AdHocMessageFragment", "send message button clicked");

			if (PhoneUtils.isKitKatOrHigher() && !PhoneUtils.isDefaultSmsApp()) {
				showDefaultSmsSnackbar();
			} else {
				recipientEditText.clearFocus();

				final int recipientsCount = recipientEditText.getRecipientsCount();
				// A body at or past ConversationDetailUtil.maxValue, as counted into
				// messageLength, is refused with a toast and nothing is sent.
				if (messageLength >= ConversationDetailUtil.maxValue) {
					Toast.makeText(
							AdHocMessageFragment.this,
							com.ixvolia.ello.R.string.message_too_long_to_send,
							Toast.LENGTH_SHORT).show();

					return;
				}

				Logger.debug("SmartChat:AdHocMessageFragment", "recipientsCount : " + recipientsCount);
				boolean isGroupMessaging = SmartChatEngine.getInstance()
						.getConfigurationService().getBoolean("MMS_GROUP_MMS", NgnConfig.groupMessagingEnabled);

				// Since && binds tighter than ||, this reads as two cases. One is Wi-Fi SMS
				// registered, text only, group messaging off. The other is Wi-Fi SMS not
				// registered or pull-back off, with text or an attachment. Either case sends at
				// once. For example, Wi-Fi SMS registered, pull-back on and an image attached
				// fails both halves and goes to the delayed branch below.
				if ((RegistrationRules.FeatureTags.wifiSmsRegistered && (hasText && !hasAttachment && !isGroupMessaging)) || 
						(!RegistrationRules.FeatureTags.wifiSmsRegistered || !RegistrationRules.isPullBackServiceEnabled()) && (hasAttachment || hasText)) {
					if (recipientsCount > 1) {
						Logger.debug("SmartChat:AdHocMessageFragment", "isValidRecipient: " + isValidRecipient);
						if (isValidRecipient)
						{
						Logger.debug("SmartChat:AdHocMessageFragment", "Send_message to group");
						sendGroupMmsWithChargeCheck(0);
						}
						else {
							Logger.debug("SmartChat:AdHocMessageFragment", "Invalid recipient found while sending the message");
							displayAdHocInvalidRecipientDialog();
						}
					} else {
						Logger.debug("SmartChat:AdHocMessageFragment", "sendMessage to : " + sendToNumber);
						sendMessageWithChargeCheck(sendToNumber, typeMessage.getText().toString(), 0);
					}
				} else {
					// Content reaches here only with Wi-Fi SMS registered and pull-back on, and
					// only when it is not plain text with group messaging off; with no content at
					// all, the not-supported toast appears. An attachment, or group text to
					// several recipients, counts as MMS and is refused during an active call. It
					// is counted for analytics, and it starts the MMS download timer when Wi-Fi
					// MMS is off. Every send that gets past those checks goes through
					// sendMessageHandler 500 ms later.
					if ((RegistrationRules.FeatureTags.wifiSmsRegistered || RegistrationRules.isPullBackServiceEnabled())
							&& (hasAttachment || hasText)) {
						/* We are having only one text here but MMS should be
						 * sent.*/
						if ((hasAttachment && recipientEditText.getRecipientsCount() >= 1) || 
								(isGroupMessaging && hasText && recipientEditText.getRecipientsCount() > 1)) {
							if (CallController.hasActiveSession()
									&& RegistrationRules.isPullBackServiceEnabled()) {
								Toast.makeText(
										this,
										com.ixvolia.ello.R.string.toast_mms_attachment_during_wifi_call,
										Toast.LENGTH_SHORT).show();
								Logger.info(
										"SmartChat:AdHocMessageFragment",
										"MMS feature is not available during WiFi call.");
								return;
							}
							Logger.debug("SmartChat:AdHocMessageFragment",
									"App id register: "
											+ SipService.registered);

							// Analytics uses the current network type and is sent only while
							// registered; on KitKat and later it also requires being the default
							// SMS app.
							if (SipService.registered == true) {
								final int connNetType = ConnectivityState
										.getConnectedNetworkType();
								Logger.info("SmartChat:AdHocMessageFragment",
										"connNetType "+connNetType);
								if (PhoneUtils
										.isKitKatOrHigher()) {
									if (PhoneUtils.isDefaultSmsApp()) {
										AnalyticsUtil.sendEvent(
												AnalyticsUtil.CallDirection.MO,
												connNetType);
									}
								} else {
									AnalyticsUtil.sendEvent(
											AnalyticsUtil.CallDirection.MO,
											connNetType);
								}
							}

							if (!MmsManager.getInstance().isWifiMmsEnabled()) {
								RegistrationRules.startMmsDownloadTimer();
							} else {
								Logger.debug("SmartChat:AdHocMessageFragment",
										"We are going on WiFi. No need to meddle with RegistrationRules.");
							}
						}
						Message msg = sendMessageHandler.obtainMessage(11);
						sendMessageHandler.sendMessageDelayed(msg, 500);
					} else {
						Toast.makeText(this,
								getString(com.ixvolia.ello.R.string.str_attachments_not_supported),
								Toast.LENGTH_SHORT).show();
					}
				}
			}
			break;
		case R.id.send_message_sim2:
			// The second-SIM button sends only single-recipient messages, with sendAs 1. Several
			// valid recipients get a not-supported toast and a cleared composer instead of a send.
			// This path has no group-messaging routing, no delayed send and no clearFocus on the
			// recipient field.
			isSendAgain = false;
			Logger.debug("SmartChat:AdHocMessageFragment", "send message button2 clicked");

			if (PhoneUtils.isKitKatOrHigher() && !PhoneUtils.isDefaultSmsApp()) {
				showDefaultSmsSnackbar();
			} else {
				final int recipientsCount = recipientEditText.getRecipientsCount();
				if (messageLength >= ConversationDetailUtil.maxValue) {
					Toast.makeText(
							AdHocMessageFragment.this,
							com.ixvolia.ello.R.string.message_too_long_to_send,
							Toast.LENGTH_SHORT).show();

					return;
				}

				if (recipientsCount > 1) {
					if (isValidRecipient) {
					Logger.debug("SmartChat:AdHocMessageFragment", "MMS not processed on SIM 2");
					Toast.makeText(this,
							getString(com.ixvolia.ello.R.string.mms_not_supported_sim2),
							1).show();
						clearComposer();
					adjustListViewLayout(true);
					}
					else {
						Logger.debug("SmartChat:AdHocMessageFragment", "Invalid recipient found while sending the message");
						displayAdHocInvalidRecipientDialog();
					}
				} else {
					sendMessageWithChargeCheck(sendToNumber, typeMessage
							.getText().toString(), 1);
					}
				}
			break;
		
		default:
			break;
		}

	}

	/**
	 * Setup order matters. The theme is set before super.onCreate, the activity quits if the
	 * engine is not initialized, and a share intent is checked before any view exists. Views and
	 * listeners are then wired and the composer is reset. After that, the launching intent may
	 * prefill a recipient or attachment and the dual-SIM rows are laid out. A forward request is
	 * applied last, so it sees the finished views.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		Logger.info("SmartChat:AdHocMessageFragment", "onCreate called");
		setTheme(R.style.MyMaterialTheme);
		super.onCreate(savedInstanceState);
		if (SmartChatEngine.getInstance().isInitialized() == false)
		{
			Logger.info("SmartChat:AdHocMessageFragment", "onCreate() called while Engine has not started.");
			finish();
			return;
		}

		final Intent intent = getIntent();
		attachmentInfo = null;

		avatarColors = UiUtils.getMaterialColors();
		if (intent != null && intent.getAction() != null &&
				intent.getAction().equals(Intent.ACTION_SEND)) {
			// Without MMS support the alert is shown but setup continues; the activity finishes
			// only when OK is tapped.
			if (!isMmsEnabled()) {
				Logger.info("SmartChat:AdHocMessageFragment",
						"MMSCURL null/empty. MMS not supported on this server. ");
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(com.ixvolia.ello.R.string.MMS_not_supported_title)
						.setMessage(com.ixvolia.ello.R.string.MMS_not_supported_body).setCancelable(false)
						.setPositiveButton(com.ixvolia.ello.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						AdHocMessageFragment.this.finish();
					}
				});
				builder.create().show();
			}
			/* Attachments shared while the app is not the default SMS app
			 * are rejected with a toast. */
			if (!PhoneUtils.isDefaultSmsApp()){
				Logger.info("SmartChat:AdHocMessageFragment", "Attachments are being shared using SC and SC is not default app." +
											"show toast and return ");
				Toast.makeText(this, getResources().getString(com.ixvolia.ello.R.string.toast_ello_is_not_a_default_app), Toast.LENGTH_SHORT).show();
				finish();
				return;

			}
		}

		isActivityFinished = false;
		restoreCameraPictureUri(savedInstanceState);
		// The progress dialog is created up front; showProgressDialog and the handler's dismiss
		// both use this one instance.
		progressDialog = DialogFactory.createProgressDialog(this, getResources().getString(com.ixvolia.ello.R.string.progress_creating_thumbnail));
		setContentView(R.layout.ad_hoc_message_layout);
		composeArea = (LinearLayout) findViewById(R.id.mLin_composearea);
		rootLayout = (CoordinatorLayout) findViewById(R.id.mCoordinatorLayout);
		// Lollipop and later tint the compose area through a tint list; older releases tint its
		// background drawable through UiUtils.
		if(SdkVersion.isAtLeastLollipop()){
			composeArea.setBackgroundTintList(ColorStateList.valueOf(AppContext.getContext()
					.getResources().getColor(R.color.white)));
		}else{
			UiUtils.setAndTintViewBackground(composeArea, composeArea.getBackground(), AppContext.getContext()
					.getResources().getColor(R.color.white));
		}
		getSupportActionBar().setTitle(getResources().getString(com.ixvolia.ello.R.string.new_message));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		UiUtils.setStatusBarTint(AdHocMessageFragment.this, getResources().getColor(
				R.color.ColorPrimary));
		mmsIntentLaunched = false;
		headerColor = getResources().getColor(R.color.ColorPrimary);

		shareButton = (ImageButton) findViewById(R.id.share_button);
		shareButton.setOnClickListener(this);
		shareButton.setVisibility(View.VISIBLE);
		sendButton1 = (ImageButton) findViewById(R.id.send_message);
		sendButton1.setOnClickListener(this);		
		sendButton2 = (ImageButton) findViewById(R.id.send_message_sim2);
		sendButton2.setOnClickListener(this);
		transitionText = (TextView) findViewById(R.id.transition_text_adhoc);
		segmentCounter = (TextView) findViewById(R.id.char_count);

		// Tapping a suggestion in the search list calls setNumberForToField, which turns the
		// suggestion into a token and clears the list.
		final RecipientSelectionListener recipientSelectionListener = new AdHocMessageFragment.RecipientSelectionListener() {
			@Override
			public void onRecipientSelected(String contactName,
					String phoneNumber, int contactId) {
				setNumberForToField(contactName, phoneNumber, contactId);
			}
		};
		adHocAdapter = new AdHocMessageListAdapter(
				AdHocMessageFragment.this,
				recipientSelectionListener);
		((ListView) findViewById(android.R.id.list))
		.setAdapter(adHocAdapter);

		recipientEditText = (ContactsBubbleEditText) findViewById(R.id.search_contact);
		recipientEditText.setTokenListener(AdHocMessageFragment.this);
		recipientEditText.setVerticalScrollBarEnabled(true);
		recipientEditText.setMovementMethod(ScrollingMovementMethod.getInstance());

		searchWatcher = new SearchNumberFormattingWatcher();
		recipientEditText.addTextChangedListener(searchWatcher);

		// Back with the recipient keyboard up marks the keyboard hidden; with an attachment
		// showing, the list is anchored back above the bottom options.
		recipientEditText.setOnEditTextImeBackListener(new EditTextImeBackListener() {
			@Override
			public void onImeBack(EditText edittext, String text) {
				Logger.info("SmartChat:AdHocMessageFragment", "searchContact onImeBack");
				softKeyboardVisible = false;

				if (hasAttachment) {
					adjustListViewLayout(true);
				}
			}
		});
		recipientEditText.setOnTouchListener(searchTouchListener);

		typeMessage = (EditTextBackEvent) findViewById(R.id.editText);
		// Forward focus moves from the recipient field to the body only when the body is visible
		// at setup.
		if (typeMessage.getVisibility() == View.VISIBLE) {
			recipientEditText.setNextFocusForwardId(R.id.editText);
		}

		// Long-press, and with it copy and paste, is off while the app is not the default SMS app
		// on KitKat and later; each click checks again.
		if (PhoneUtils.isKitKatOrHigher() && !PhoneUtils.isDefaultSmsApp()) {
			typeMessage.setLongClickable(false);
		} else {
			typeMessage.setLongClickable(true);
		}
		// The tag works as a has-selection flag. The selection listener sets it true when a range
		// is selected, the ImeBack listener uses it to keep focus during a selection, and
		// onWindowFocusChanged clears it.
		typeMessage.setTag(false);
		typeMessage.setSelection(typeMessage.getText().length());
		typeMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (PhoneUtils.isKitKatOrHigher() && !PhoneUtils.isDefaultSmsApp()) {
					//Hide an open keyboard before showing the dilaog
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(typeMessage.getWindowToken(), 0);
					showDefaultSmsSnackbar();
					typeMessage.setLongClickable(false);
				} else {
					typeMessage.setLongClickable(true);
				}
			}
		});

		typeMessage.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
			@Override
			public void afterTextChanged(Editable s) {
				Logger.info("SmartChat:AdHocMessageFragment", "typeMessage afterTextChanged");
				// hasText drives updateSendButton2 and the send routing in onClick.
				if (s != null && !s.toString().isEmpty()) {
					hasText = true;
				} else {
					hasText = false;
				}
				updateSendButton2();
				updateCharacterCount();
			}

		});

		typeMessage.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// On finger lift it marks the keyboard as shown and focuses the body; returning
				// false lets the field place the cursor itself.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					softKeyboardVisible = true;
					updateAdHocViewFocus(typeMessage, true);
				}
				return false;
			}
		});

		// Back from the keyboard: during a text selection, focus and keyboard are restored and the
		// flag cleared. Otherwise, if the keyboard was thought visible, focus is dropped and the
		// keyboard hidden.
		typeMessage.setOnEditTextImeBackListener(new EditTextImeBackListener() {
			@Override
			public void onImeBack(EditText edittext, String text) {
				Logger.info("SmartChat:AdHocMessageFragment", "typeMessage onImeBack");
				if (typeMessage.getTag() != null
						&& (Boolean) typeMessage.getTag() == true) {
					Logger.info("SmartChat:AdHocMessageFragment", "typeMessage has been long pressed");
					typeMessage.setTag(false);
					updateAdHocViewFocus(typeMessage, true);
				} else if (softKeyboardVisible) {
					updateAdHocViewFocus(typeMessage, false);
					softKeyboardVisible = false;
				}
			}
		});
		typeMessage
		.setOnTextSelectionChangeListener(new EditTextSelectionChangeListener() {
			@Override
			public void onSelectionChanged(int selectionStart, int selectionEnd) {
				Logger.debug("SmartChat:AdHocMessageFragment", "Enter onTextSelectionChange"
								+ " : typeMessage selectionStart: " + selectionStart
								+ " selectionEnd: " + selectionEnd);
				// Only a non-empty range sets the flag; a plain cursor move leaves it as it was.
				if (selectionStart != selectionEnd)
					typeMessage.setTag(true);
			}
		});
		attachmentThumb = (ImageView) findViewById(R.id.attached_thumbnail);
		attachmentThumb.setOnClickListener(this);

		// A long press highlights the thumbnail and calls deleteImage; returning false leaves the
		// long press unconsumed.
		attachmentThumb.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Logger.debug("SmartChat:AdHocMessageFragment", "attachmentThumb onLongClick");
				attachmentThumb
				.setBackgroundResource(R.drawable.attachment_imageview_highlighted);
				deleteImage();
				return false;
			}
		});

		attachmentText = (EditTextBackEvent) findViewById(R.id.editTextAttach);

		attachmentText.setTag(false);
		// Two Delete presses remove the attachment when the caption is empty or the cursor is at
		// its start. The first press highlights the thumbnail; the second calls
		// removeAdHocAttachment and moves the body cursor to the start. The count lives in this
		// listener and resets only after a removal. So after one highlighting press, typing and
		// then deleting back to the start leads to removal on the next press at the start.
		final View.OnKeyListener okl = new View.OnKeyListener() {
			int deletePressed = 0;
			int Cursorposition = 0;
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
					if (keyCode == KeyEvent.KEYCODE_DEL) {
						Logger.debug("SmartChat:AdHocMessageFragment",
								"KEYCODE_DEL : deletePressed : " + deletePressed);

						Cursorposition = attachmentText.getSelectionStart();
						Logger.debug("SmartChat:AdHocMessageFragment","Cursor Position :: " + Cursorposition);
						// A press with the cursor inside a non-empty caption is an ordinary delete
						// and leaves the count unchanged.
						if (attachmentText != null && (attachmentText.getText().toString().isEmpty() || Cursorposition == 0)) {
							if (deletePressed == 0) {
								Logger.info("SmartChat:AdHocMessageFragment", "Highlight image");
								deletePressed++;
								ImageView attachmedImage = (ImageView) findViewById(R.id.attached_thumbnail);
								attachmedImage
								.setBackgroundResource(R.drawable.attachment_imageview_highlighted);
							} else if (deletePressed == 1) {
								Logger.info("SmartChat:AdHocMessageFragment", "Remove attachment");
								deletePressed = 0;
								removeAdHocAttachment();

								if(typeMessage != null){
									Logger.info("SmartChat:AdHocMessageFragment", "Set selection at start");							
									typeMessage.setSelection(0);
								}
							} else {
								Logger.info("SmartChat:AdHocMessageFragment", "KEYCODE_DEL : Do nothing");
							}
						} else {
							Logger.info("SmartChat:AdHocMessageFragment"
									, "KEYCODE_DEL : textMessageAttachment is not empty");

						}
					}
				}
				// Returning false lets the field also carry out the delete.
				return false;
			}
		};

		attachmentText.setOnKeyListener(okl);

		attachmentText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Typing into the caption clears the highlight set by the first Delete press, but
				// not the press count.
				if (s != null && !s.toString().isEmpty()) {
					ImageView attachmedImage = (ImageView) findViewById(R.id.attached_thumbnail);
					attachmedImage
					.setBackgroundResource(R.drawable.attachment_imageview_normal);
				}
				updateCharacterCount();
			}
		});
		attachmentText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					Logger.info("SmartChat:AdHocMessageFragment", "textMessageAttachment : onTouchListener() onTouch");
					softKeyboardVisible = true;
					updateAdHocViewFocus(attachmentText, true);
				}
				return false;
			}
		});
		// Unlike the body field, Back here only clears the keyboard flag and does not remove
		// focus; a selection in progress restores focus and keyboard.
		attachmentText
		.setOnEditTextImeBackListener(new EditTextImeBackListener() {
			@Override
			public void onImeBack(EditText edittext, String text) {
				Logger.info("SmartChat:AdHocMessageFragment", "textMessageAttachment onImeBack");
				if (attachmentText.getTag() != null
						&& (Boolean) attachmentText.getTag() == true) {
					Logger.info("SmartChat:AdHocMessageFragment", "textMessageAttachment has been long pressed");
					attachmentText.setTag(false);
					updateAdHocViewFocus(attachmentText, true);
				} else {
					if (softKeyboardVisible) {
						softKeyboardVisible = false;
					}
				}
			}
		});
		attachmentText
		.setOnTextSelectionChangeListener(new EditTextSelectionChangeListener() {
			@Override
			public void onSelectionChanged(int selectionStart, int selectionEnd) {
				Logger.debug("SmartChat:AdHocMessageFragment", "Enter onTextSelectionChange"
								+ " : textMessageAttachment selectionStart: " + selectionStart
								+ " selectionEnd: " + selectionEnd);
				if (selectionStart != selectionEnd)
					attachmentText.setTag(true);
			}
		});

		// bodyEditText is the field that onWindowFocusChanged focuses. setBodyEditText switches it
		// to attachmentText while an attachment is shown, and resetAttachmentViews switches it
		// back.
		bodyEditText = typeMessage;

		// The composer starts empty and text-only; resetAttachmentViews and updateSendButton2
		// settle the views before any intent below can attach content.
		softKeyboardVisible = true;
		hasAttachment = false;
		recipientsChanged = false;
		resetAttachmentViews();
		updateSendButton2();

		// The launching intent decides what is prefilled. A share (ACTION_SEND) loads its content
		// through handleSendIntent: at once if the engine is running, otherwise when the engine's
		// state broadcast arrives after start. The reject-message action, and a type extra of
		// smscallintent, take the recipient from the number extra through handleActionMainIntent.
		if (intent != null) {
			if (intent.getAction() != null) {
				Logger.debug("SmartChat:AdHocMessageFragment", "intent.getAction()");
				if (intent.getAction().equals(Intent.ACTION_SEND)) {
					if (!SmartChatEngine.getInstance().isStarted()) {
						Logger.warn("SmartChat:AdHocMessageFragment", "Engine not started, start the Engine");
						engineStateReceiver = new BroadcastReceiver() {
							@Override
							public void onReceive(Context context, Intent receivedIntent) {
								String action = receivedIntent.getAction();
								Logger.info("SmartChat:AdHocMessageFragment", "onReceive()");

								// The share is handled only if the app is the default SMS app at
								// the moment the state event arrives.
								if (NativeService.stateEventAction.equals(action)) {
									Logger.info("SmartChat:AdHocMessageFragment", "ACTION_STATE_EVENT");
									if (PhoneUtils.isDefaultSmsApp()) {
										handleSendIntent(intent);
									}
								}
							}
						};
						registerBroadcastReceiver();
						SmartChatEngine.getInstance().start();
					} else {
						handleSendIntent(intent);
					}
				}else if (intent.getAction().equals("intent_custom_reject_message")) {
					handleActionMainIntent(intent);
				}				
			} else 	if (intent.getExtras() != null) {
				final String type = intent.getExtras().getString("type");
				Logger.debug("SmartChat:AdHocMessageFragment", "AdHoc type : " + type);
				if (type != null) {
					if (type.equals("smscallintent")) {
						handleActionMainIntent(intent);
					}
				}
			}
		}

		setupDualSimViews();
		/* Forward flow */
		if (intent != null) {
			// A forward request carries a snippet and optionally a media URI and type. Without a
			// URI, the media fields are cleared and forwardSmsMms puts the snippet in the body.
			// With one, the media is attached and the snippet becomes its caption.
			isForwardMessage = intent.getBooleanExtra("forward_message_flag",
					false);
			if (isForwardMessage) {
				forwardSmsSnippet = intent
						.getStringExtra("forward_sms_snippet");
				forwardSmsMediaType = intent
						.getStringExtra("forward_sms_media_type");
				forwardSmsMediaUri = intent
						.getStringExtra("forward_sms_media_uri");
				if (forwardSmsMediaUri != null) {
					forwardUri = Uri.parse(forwardSmsMediaUri);
				} else {
					forwardSmsMediaUri = null;
					forwardSmsMediaType = null;
					attachmentInfo = null;
				}
				forwardSmsMms(forwardUri, forwardSmsSnippet,
						forwardSmsMediaType);
			}

		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_adhoc, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		Logger.info("SmartChat:AdHocMessageFragment", "onDestroy called");
		// Clears the recipient state and sets isActivityFinished so a late SIP broadcast is
		// ignored. It also cancels the last character-count task under the same lock that
		// updateCharacterCount holds.
		sendToContactId = 0;
		sendToName = null;
		sendToNumber = null;
		isContButtonVisible = false;

		isActivityFinished = true;

		synchronized (this) {
			if (characterCountTask != null) {
				characterCountTask.cancel(true);
			}
		}

		/*
		 * Remove any pending callbacks to searchRunnable
		 */
		delayHandler.removeCallbacks(searchRunnable);
		isSendAgain = false;
		super.onDestroy();
	}

	

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Logger.info("SmartChat:AdHocMessageFragment", "onKeyDown: KEYCODE_BACK");
			// Marks the keyboard hidden so the next window-focus gain does not bring focus and the
			// keyboard back.
			softKeyboardVisible = false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {

		case R.id.action_settings:

			Logger.info("SmartChat:AdHocMessageFragment", "Settings");

			ConversationListUtil.launchActivity2(this, 6, 0);
			return true;


		case R.id.action_discard:
			Logger.info("SmartChat:AdHocMessageFragment", "action_discard");
			showDiscardDialog();
			return true;

		// Up navigation goes through the same discard check as the discard action and Back.
		case android.R.id.home:
			Logger.info("SmartChat:AdHocMessageFragment", "home");
			showDiscardDialog();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}


	}

	@Override
	protected void onPause() {
		// All receivers are dropped while paused; onResume registers them again and also reloads
		// the contact cache.
		Logger.info("SmartChat:AdHocMessageFragment", "onPause called ");
		unregisterReceivers();
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
		// Result of the camera request made from the share bar. Once permission is granted, the
		// camera opens as if the button were tapped again; a refusal does nothing here.
		case 125:
			Logger.info("SmartChat:AdHocMessageFragment", "onRequestPermissionsResult");
			if (PhoneUtils.isCameraPermGranted()) {
				Logger.info("SmartChat:AdHocMessageFragment", "Requested camera permission granted");
				handleShareNewOnButtonClick(0);
				toggleImageSourceBar();
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
	}

	@Override
	protected void onRestart() {
		Logger.info("SmartChat:AdHocMessageFragment", "onRestart called");
		super.onRestart();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
		// Rebuilds the tokens that onSaveInstanceState saved under searchContact. The field is
		// emptied first, so restored tokens are not added next to text the field already restored.
		if (savedInstanceState != null) {
			final List<ContactToken> list = (ArrayList<ContactToken>) savedInstanceState
					.getSerializable("searchContact");
			if (list != null) {
				recipientEditText.setText("");
				for (final Object c : list) {
					recipientEditText.addObject((ContactToken) c);
				}
			}
		}
	}

	@Override
	protected void onResume() {
		Logger.info("SmartChat:AdHocMessageFragment", "onResume called ");

		// The contact cache is reloaded on every resume, on a background thread and under the
		// mContactList lock.
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<NgnContact> temporaryContacts = SmartChatEngine.getInstance()
						.getContactService().getContacts();
				synchronized (mContactList) {
					mContactList.clear();
					mContactList.addAll(temporaryContacts);
				}
			}
		}).start();

		// The share button is hidden when MMS is not enabled, so no attachment can be started.
		boolean isMmsCurlValide = isMmsEnabled();

		if (shareButton != null) {
			if (isMmsCurlValide) {
				shareButton.setVisibility(View.VISIBLE);
			} else {
				shareButton.setVisibility(View.GONE);
			}
		}

		// When mmsIntentLaunched is set (by sendMms after handing the MMS to another app), this
		// resume opens the conversation for the recipient, named by number if no name is known,
		// and closes this screen.
		if (mmsIntentLaunched == true) {
			final ContactItem tempContactItem = new ContactItem();
			if (sendToName == null) {
				tempContactItem.displayName = sendToNumber;
			} else {
				tempContactItem.displayName = sendToName;
			}
			tempContactItem.flags = sendToContactId;
			tempContactItem.phoneData = sendToNumber;
			showConversationDetailScreen(tempContactItem);
			mmsIntentLaunched = false;
			finish();
		}
		updateSendButton2();
		if (PhoneUtils.isKitKatOrHigher() && !PhoneUtils.isDefaultSmsApp()) {
			showDefaultSmsSnackbar();
		}
		// Receivers are registered last, matching the unregistering in onPause.
		registerBroadcastReceiver();
		registerAdHocForEvents();
		registerAdHocForSipEvents();
		super.onResume();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onSaveInstanceState(final Bundle savedInstanceState) {
		Logger.debug("SmartChat:AdHocMessageFragment", "onSaveInstanceState");
		super.onSaveInstanceState(savedInstanceState);
		// Tokens are copied into an ArrayList so they can be stored as one Serializable under
		// searchContact; the double cast is needed because getObjects returns a List of Object.
		if (recipientEditText != null) {
			final ArrayList<ContactToken> temporaryContactList = new ArrayList<ContactToken>();
			for (final ContactToken contactToken : (List<ContactToken>) (List) recipientEditText
					.getObjects()) {
				temporaryContactList.add(contactToken);
			}
			savedInstanceState.putSerializable("searchContact",
					temporaryContactList);
		}
	}

	@Override
	protected void onStart() {
		Logger.info("SmartChat:AdHocMessageFragment", "onStart called");
		super.onStart();
	}

	@Override
	protected void onStop() {
		Logger.info("SmartChat:AdHocMessageFragment", "onStop called");
		super.onStop();
	}

	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		Logger.info("SmartChat:AdHocMessageFragment", "Enter onWindowFocusChanged, hasFocus: "
				+ hasFocus + " isSoftKBVisible:" + softKeyboardVisible);

		// resetItemClickable runs on every focus change, whether focus is gained or lost.
		ConversationListUtil.resetItemClickable();

		// The body is focused 200 ms after the window regains focus, and only while the keyboard
		// is considered visible and the recipient is validated. With an attachment that is not
		// forwarded media, a synthetic down/up touch at the field's top-left corner makes the
		// field react as if tapped. The cursor then goes to the end and both selection flags are
		// cleared.
		if (hasFocus && softKeyboardVisible) {
			Logger.info("SmartChat:AdHocMessageFragment", "onWindowFocusChanged");

			bodyEditText.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The cursor is only placed when the recipient is valid
					if(isValidRecipient)
					{
					if (hasAttachment && forwardSmsMediaUri == null) {
						bodyEditText.requestFocus();

						bodyEditText.dispatchTouchEvent(MotionEvent.obtain(
								SystemClock.uptimeMillis(),
								SystemClock.uptimeMillis(),
								MotionEvent.ACTION_DOWN, 0, 0, 0));
						bodyEditText.dispatchTouchEvent(MotionEvent.obtain(
								SystemClock.uptimeMillis(),
								SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0,
								0, 0));
					}

					final int textLen = bodyEditText.length();
					Selection.setSelection(bodyEditText.getText(), textLen);
					attachmentText.setTag(false);
					typeMessage.setTag(false);
					} else {
						Logger.debug("SmartChat:AdHocMessageFragment", "not processing onwindowfocuschange as recipient is not valid.");
					}
				}
			}, 200);
		} else {
			Logger.info("SmartChat:AdHocMessageFragment", "Return onWindowFocusChanged, hasFocus false");
		}
	}

	@Override
	public void showProgressDialog() {
		Logger.info("SmartChat:AdHocMessageFragment", "showProgressDialog()");
		if (progressDialog != null) {
			progressDialog.setCancelable(false);
			progressDialog.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			progressDialog.show();
		} else {
			Logger.warn("SmartChat:AdHocMessageFragment",
					"progressDialog == null : cannot show progress mAlertDialog");
		}
	}

	@Override
	protected void updateSendButton2() {
		Logger.info("SmartChat:AdHocMessageFragment", "updateSendButton");
		setTransitionText();
		if (isImageCompressing) {
			Logger.info("SmartChat:AdHocMessageFragment", "Image compression in progress");
			sendButton1.setEnabled(false);	
			setSendButtonEnabled(false);
		} else if (hasText || hasAttachment) {
			sendButton1.setEnabled(true);
			setSendButtonEnabled(true);
		} else {
			sendButton1.setEnabled(false);	
			setSendButtonEnabled(false);
		}
	}

	/**
	 * Prefills the recipient from the number extra, normalized. If an engine contact found by that
	 * number still lists it, a token with the contact's name and id is added. If it does not, or
	 * no contact exists, updateTheNameForNewContact builds the token. Every branch ends by
	 * focusing the body with the keyboard up.
	 */
	private void handleActionMainIntent(Intent intent) {
		Logger.debug("SmartChat:AdHocMessageFragment", "Enter handleActionMainIntent");
		final String phnum = intent.getExtras().getString("number");
		Logger.info("SmartChat:AdHocMessageFragment", "phnum : " + phnum);

		sendToNumber = ProviderUtil.normalizePhoneNumber(phnum);

		NgnContact contactObj = SmartChatEngine.getInstance().getContactService()
				.getContactByPhoneNumber(sendToNumber);
		if (contactObj != null) {
			NgnPhoneNumber phoneNumberObj = new NgnPhoneNumber(sendToNumber);
			boolean exists = false;

			List<NgnPhoneNumber> numbersList = contactObj.getPhoneNumbers();
			for (NgnPhoneNumber number : numbersList) {
				if (phoneNumberObj.equals(number)) {
					sendToContactId = contactObj.getContactId();
					exists = true;
				}
			}
			Logger.info("SmartChat:AdHocMessageFragment",
					"numExists : " + exists);

			if (exists == false) {
				Logger.info("SmartChat:AdHocMessageFragment",
						"User has removed the number from contact");
				updateTheNameForNewContact();
				updateAdHocViewFocus(typeMessage, true);
			} else {
				Logger.info("SmartChat:AdHocMessageFragment",
						"User has not been removed the number from contact");
				sendToName = contactObj.getDisplayName();
				Logger.info("SmartChat:AdHocMessageFragment",
						"sendToName : " + sendToName);

				final ContactToken contactToken = new ContactToken(sendToName,
						sendToNumber, sendToContactId);
				recipientEditText.addObject(contactToken);						

				updateAdHocViewFocus(typeMessage, true);
			}
		} else {
			Logger.info("SmartChat:AdHocMessageFragment", "Contact has been deleted");
			updateTheNameForNewContact();
			updateAdHocViewFocus(typeMessage, true);
		}
	}

	/**
	 * Turns a chosen suggestion or a picked number into a token. The token is offered through
	 * setSearchedContact and performCompletion inserts it. The field's searched contact is then
	 * cleared so a later completion cannot reuse it. Finally the suggestions are emptied and the
	 * list is re-anchored above the bottom options.
	 */
	public void setNumberForToField(String contactName, String phoneNumber,
			int contactId) {
		Logger.debug("SmartChat:AdHocMessageFragment", "Enter setNumberForTofield with name : "
				+ contactName + " & number : " + phoneNumber);
		sendToName = contactName;
		sendToNumber = phoneNumber;
		sendToContactId = contactId;

		ContactToken contactToken = new ContactToken(sendToName,sendToNumber,sendToContactId);
		recipientEditText.setSearchedContact(contactToken);
		recipientEditText.performCompletion();
		recipientEditText.setSearchedContact(null);

		adHocAdapter.clear();
		adjustListViewLayout(true);
	}

	private void sendMessageWithChargeCheck(final String recipient, final String sendMessage, final int sendAs) {
		final AccountInfo conig =
				SmartChatEngine.getInstance().getSipService();
		// The warning is skipped while registered over IMS (Wi-Fi). It is shown only when the carrier
		// enables roaming warnings, and Cancel sends nothing.
		if (conig != null && SipService.registered) {
			sendMessage(recipient, sendMessage, sendAs);
		} else if (CarrierCustomizeUiHelper.roamingWarningEnabled) {
			// Reached when SIP is not registered and the carrier turns the warning on. The dialog
			// cannot be cancelled, so the user must pick Send, which calls sendMessage with the
			// captured arguments, or the other button.
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(com.ixvolia.ello.R.string.roaming_charges)
			.setMessage(com.ixvolia.ello.R.string.roaming_charges_sms_warning)
			.setCancelable(
					false);
			builder.setPositiveButton(com.ixvolia.ello.R.string.send,
					new DialogInterface.OnClickListener() {
				@Override
						public void onClick(
								DialogInterface dialog,
								int which) {
					Logger.debug("SmartChat:AdHocMessageFragment",
							"user agreed to send SMS on advise on charge alert box");
							sendMessage(recipient, sendMessage,
									sendAs);
				}
			});
			builder.setNegativeButton(com.ixvolia.ello.R.string.cancel_button,
					new DialogInterface.OnClickListener() {
				@Override
						public void onClick(
								final DialogInterface
								dialog,
								final int which) {
					Logger.debug("SmartChat:AdHocMessageFragment",
							"user chose not to send SMS on advise on charge alert box");
				}
			});
			builder.show();
		} else {
			sendMessage(recipient, sendMessage, sendAs);
		}
	}

	private String replaceExtraInput(String number) {
		// Strip every non-digit character from the number, keeping a leading plus.
		String temp = new String(number);
		// Examples: +1 (650) 555-0100 gives +16505550100, and 650.555 gives 650555. The plus is
		// tested on the untrimmed input, so a leading space before +44 gives 44. Input with no
		// digits and no leading plus gives an empty string.
		Logger.debug("SmartChat:AdHocMessageFragment", "replaceExtraInput: numberSearched >" + temp +"<");
		temp = temp.replaceAll("\\s","");
		temp = temp.replaceAll("\\D+", "");
		Logger.debug("SmartChat:AdHocMessageFragment", "replaceExtraInput: returning temp >" + temp +"<");

		if (number.startsWith("+")) {
			temp = "+" + temp;
			Logger.debug("SmartChat:AdHocMessageFragment", "replaceExtraInput: after adding plus >" + temp +"<");
		}
		return temp;
	}

	/*
	 * Search for matches in the contact name
	 * */
	private void searchForName(String strInput) {
		// Matches the typed text as a case-insensitive substring of each cached contact's name,
		// read first-name-first or last-name-first as settings say. Every distinct number of a
		// matching contact becomes a result row. SearchResultUtils.removeDuplicates then runs and
		// the adapter is refilled.
		Logger.info("SmartChat:AdHocMessageFragment", "Enter searchForName : stringInput : "
				+ strInput);
		// While isContButtonVisible is set, no search runs and the recipient field is made
		// unfocusable.
		if (isContButtonVisible) {
			Logger.debug("SmartChat:AdHocMessageFragment", " return searchForName isContButtonVisible");
			recipientEditText.setFocusable(false);
			return;
		}

		searchResults.clear();
		final String stringToSearch = strInput.toUpperCase();
		synchronized (mContactList) {
			String name;
			final HashSet<NgnPhoneNumber> tmpPhone = new HashSet<NgnPhoneNumber>();
			for (final NgnContact contact : mContactList) {
				int index = -1;
				if (PhoneUtils.isViewContactNameAsFirstNameFirst()) {
					name = contact.getDisplayNameByFirstName();
				} else {
					name = contact.getDisplayNameByLastName();
				}
				// index is only ever 1 or -1, so it works as a contains flag.
				index = name.toUpperCase().contains(stringToSearch) == true ? 1 : -1;
				if (index >= 0) {
					tmpPhone.clear();
					// The HashSet drops numbers that NgnPhoneNumber treats as equal before the
					// rows are built.
					tmpPhone.addAll(contact.getPhoneNumbers());

					Iterator<NgnPhoneNumber> itr = tmpPhone.iterator();
					while (itr.hasNext()) {
						NgnPhoneNumber phoneNumberObj = itr.next();
						// Each row carries the typed text in category, the contact id in flags,
						// and the number's type label in lookupKey.
						final ContactItem tmp = new ContactItem();
						tmp.sendCount = 15;
						tmp.category = strInput;
						tmp.displayName = name;
						tmp.flags = contact.getContactId();
						tmp.photoId = contact.getPhotoId();
						tmp.phoneData = PhoneNumberUtils.formatNumber(phoneNumberObj.getNumber());
						tmp.lookupKey = getPhoneTypeLabel(phoneNumberObj);
						searchResults.add(tmp);
					}
				}
			}
		}
		Logger.debug("SmartChat:AdHocMessageFragment", "searchResults size before : " + searchResults.size());
		SearchResultUtils.removeDuplicates(searchResults, null);
		Logger.debug("SmartChat:AdHocMessageFragment", "searchResults size after : " + searchResults.size());

		adHocAdapter.clear();
		adHocAdapter.addAll(searchResults);
		adHocAdapter.notifyDataSetChanged();
		// With an attachment showing, the list sits above the input row while there are results,
		// and above the bottom options when there are none.
		if (hasAttachment) {
			if (searchResults.size() > 0) {
				adjustListViewLayout(false);
			} else {
				adjustListViewLayout(true);
			}
		}

		Logger.info("SmartChat:AdHocMessageFragment", "Exit searchForName ");
		return;
	}

	/*
	 * Search for matches in the number list
	 * */
	private void searchForNumber(String inputNumber) {
		Logger.info("SmartChat:AdHocMessageFragment", "Enter searchForNumber for numberSearched : "+inputNumber);

		// The input is reduced to digits, keeping a leading plus, and is also tried with a plus
		// added; a stored number matches if it contains either form. Typing 650 55 gives 65055 and
		// +65055. The number +16505550100 contains 65055 and does not start with +65055, so it
		// gets category 65055.
		String numberDialedOri = replaceExtraInput(inputNumber);
		final ContactList<NgnContact> contactList = SmartChatEngine.getInstance().getContactService().getContactList();
		if (isContButtonVisible) {
			return;
		}

		String numberDialed = numberDialedOri;
		if (!numberDialedOri.startsWith("+")) {
			numberDialed = "+" + numberDialedOri;
		}

		Logger.debug("SmartChat:AdHocMessageFragment", "searchForNumber for numberDialed : "
				+numberDialedOri +" numModified : " + numberDialed);

		searchResults.clear();
		synchronized (mContactList) {
			// The two loops differ only in the display-name order taken from settings.
			if (PhoneUtils.isViewContactNameAsFirstNameFirst()) {
				for (final NgnContact contact : mContactList) {
					final int contactId = contact.getContactId();
					// Only contacts with a positive id are searched, and the break after adding a
					// row keeps to the first matching number per contact.
					if (contactId > 0) {
						for (final NgnPhoneNumber phoneNumber : contact.getPhoneNumbers()) {
							String originalNum = phoneNumber.getNumber();
							if (!originalNum.contains(numberDialed)
									&& !originalNum.contains(numberDialedOri)) {
								continue;
							}
							final ContactItem tmp = new ContactItem();
							tmp.sendCount = 20;
							tmp.flags = contactId;
							tmp.photoId = contact.getPhotoId();
							if (originalNum.startsWith(numberDialed)) {
								tmp.phoneData = originalNum;
								tmp.category = numberDialed;
							} else {
								tmp.phoneData = originalNum;
								tmp.category = numberDialedOri;
							}
							tmp.displayName = contact.getDisplayNameByFirstName();
							tmp.flags = contactId;
							tmp.photoId = contact.getPhotoId();
							tmp.lookupKey = getPhoneTypeLabel(phoneNumber);
							searchResults.add(tmp);
							break;
						}
					}
				}
			} else {
				for (final NgnContact contact : mContactList) {
					final int contactId = contact.getContactId();
					if (contactId > 0) {
						for (final NgnPhoneNumber phoneNumber : contact.getPhoneNumbers()) {
							String originalNum = phoneNumber.getNumber();
							if (!originalNum.contains(numberDialed)
									&& !originalNum.contains(numberDialedOri)) {
								continue;
							}
							final ContactItem tmp = new ContactItem();
							tmp.sendCount = 20;
							tmp.flags = contactId;
							tmp.photoId = contact.getPhotoId();
							if (originalNum.startsWith(numberDialed)) {
								tmp.phoneData = originalNum;
								tmp.category = numberDialed;
							} else {
								tmp.phoneData = phoneNumber.getNumber();
								tmp.category = numberDialedOri;
							}
							tmp.displayName = contact.getDisplayNameByLastName();
							tmp.flags = contactId;
							tmp.photoId = contact.getPhotoId();
							tmp.lookupKey = getPhoneTypeLabel(phoneNumber);
							searchResults.add(tmp);
							break;
						}
					}
				}
			}
		}
		Logger.debug("SmartChat:AdHocMessageFragment", "searchResults size before : " + searchResults.size());
		SearchResultUtils.removeDuplicates(searchResults, null);
		Logger.debug("SmartChat:AdHocMessageFragment", "searchResults size after : " + searchResults.size());
		adHocAdapter.clear();
		adHocAdapter.addAll(searchResults);
		adHocAdapter.notifyDataSetChanged();
		// Unlike the name search, an attachment here always puts the list above the bottom
		// options.
		if (hasAttachment) {
			Logger.debug("SmartChat:AdHocMessageFragment", new StringBuilder()
			.append(" Adapter Index is ").append(-1).toString());
			adjustListViewLayout(true);
		}
		Logger.info("SmartChat:AdHocMessageFragment", "Exit searchForNumber");
		return;
	}

	private void sendAdHocMmsAsDefaultApp(String phoneNumber) {
		Logger.debug("SmartChat:AdHocMessageFragment", "sendAdHocMMSAsDefaultApp");

		// Caption and body are joined as the message text. The image comes from the compressed
		// file when ThumbnailLoadTask stored a path in attachmentInfo.name; otherwise it is the
		// model's thumbnail.
		String messageText = typeMessage.getText().toString()
				+ attachmentText.getText().toString();

		Bitmap image = null;
		if (attachmentInfo.name == null) {
			Logger.debug("SmartChat:AdHocMessageFragment",
					"mAttachmentInfo.mAttachmentImagePath is null: ");
			image = attachmentInfo.model.getThumbnail();
		} else {
			Logger.debug("SmartChat:AdHocMessageFragment", "mAttachmentInfo.mAttachmentImagePath : "
							+ attachmentInfo.name);
			image = UiUtils.getBitmapFromFile(
					SmartChatApplication.getInstance(),
					attachmentInfo.name);
		}
		Logger.debug("SmartChat:AdHocMessageFragment", "image : " + image);
		// The current cellular service flag is sent with the MMS, and analytics is sent only while
		// SIP is registered.
		MmsManager.getInstance().sendMms(this, image, phoneNumber,
				null/* emailAddresses */, messageText, CellularSignalListener.serviceAvailable);
		if (SipService.registered) {
			final int connNetType = ConnectivityState.getConnectedNetworkType();
			Logger.info("SmartChat:AdHocMessageFragment", "connNetType "+connNetType);

			AnalyticsUtil
			.sendEvent(
					AnalyticsUtil.CallDirection.MO,
					connNetType);
		}

	}

	private void updateGroupHeader(String phnum) {
		// Java's remainder keeps the sign of the hash, so a negative result is flipped: a hash of
		// -7 with 5 colors gives -2, and so index 2. The same joined recipient string always gives
		// the same color.
		int avatorIndex = phnum.hashCode() % avatarColors.length;
		if (avatorIndex < 0) {
			avatorIndex = avatorIndex * -1;
			Logger.info("SmartChat:AdHocMessageFragment",
					"index=>" + avatorIndex);
		} else {
			Logger.info("SmartChat:AdHocMessageFragment", "index=>"
					+ avatorIndex);
		}
		getSupportActionBar()
		.setBackgroundDrawable(
				new ColorDrawable(avatarColors[avatorIndex]));

		// The subtitle shows the recipient token count followed by the people label.
		getSupportActionBar().setSubtitle(
				recipientEditText.getObjects().size()
				+ " "
				+ getResources().getString(
						com.ixvolia.ello.R.string.people));

		UiUtils.setStatusBarTint(this, avatarColors[avatorIndex]);

	}

	private AttachmentInfo createOrReplaceAdHocAttachment(IAttachmentModel attachmentModel) {
		Logger.info("SmartChat:AdHocMessageFragment", "Enter createOrReplaceAdHocAttachment ");
		// Switches the composer to caption mode by making attachmentText focusable and focused;
		// the returned object is the shared attachmentInfo that the send paths read.
		hasAttachment = true;
		attachmentText.setFocusable(true);
		attachmentText.setFocusableInTouchMode(true);
		attachmentText.requestFocus();

		// The existing AttachmentInfo is kept; its content type and model are replaced and any
		// earlier compressed file path is cleared.
		if (attachmentInfo == null) {
			this.attachmentInfo = new AttachmentInfo();
		}
		attachmentInfo.name = null;
		attachmentInfo.contentType = attachmentModel.getContentType();

		attachmentInfo.model = attachmentModel;
		return attachmentInfo;
	}


	private void forwardSmsMms(final Uri attachUri, final String msgBody, String mediaType) {
		// isSendAgain is cleared as for a fresh send. A media URI is attached with the snippet as
		// caption, its type derived from the media type by AttachmentInfo.getAttachmentType;
		// without one, the snippet becomes the body. Focus then goes to the recipient field, since
		// the forward still needs a recipient.
		Logger.debug("SmartChat:AdHocMessageFragment", "forwordSMS_MMS()");
		isSendAgain = false;
		if (attachUri != null) {
			Logger.debug("SmartChat:AdHocMessageFragment", "conversationDetailItem.attachmentUri : "
							+ attachUri);
			if (msgBody != null) {
				attachmentText.setText(msgBody);
			}
			int attachType = AttachmentInfo.getAttachmentType(mediaType);
			displayAttachmentView(attachUri, attachType);
		} else {
			typeMessage.setText(msgBody);
		}
		/* Unblock clicks and put the cursor in the recipient field */
		attachmentText.setFocusable(false);
		typeMessage.setFocusable(false);
		typeMessage.clearFocus();
		attachmentText.clearFocus();		
		recipientEditText.setFocusable(true);
		recipientEditText.setFocusableInTouchMode(true);
		recipientEditText.requestFocus();

		updateAdHocViewFocus(recipientEditText, true);
	}	

	private void sendMessage(String sendtoNumber, String messageBody, int sendAs) {
		// isInternalNavigation is set first because every sending path below may start another
		// screen or finish.
		isInternalNavigation = true;
		Logger.debug("SmartChat:AdHocMessageFragment", "Enter sendMessage for number : " + sendtoNumber
				+ " message ; " + messageBody);
		final int recipientsCount = recipientEditText.getRecipientsCount();
		boolean isGroupMessaging = SmartChatEngine.getInstance()
				.getConfigurationService()
				.getBoolean(
						"MMS_GROUP_MMS",
						NgnConfig.groupMessagingEnabled);
		Logger.debug("SmartChat:AdHocMessageFragment", "recipientsCount : " + recipientsCount
				+" isGroupMessaging : " + isGroupMessaging);
		// These MMS conditions match setTransitionText. When Wi-Fi MMS is off, only the first
		// problem among mobile data off, airplane mode and no cellular service is toasted, and the
		// send still goes ahead below.
		if ((hasAttachment) || 
				(recipientsCount > 1 && isGroupMessaging == true)) {
			/* Airplane mode is on */
			if (!MmsManager.getInstance().isWifiMmsEnabled()) {
				if (!MmsManager.isMobileDataEnabled(getApplicationContext())) {
					Logger.debug("SmartChat:AdHocMessageFragment", "Mobile data is off");
					Toast.makeText(this, getString(com.ixvolia.ello.R.string.toast_send_mms_with_mobile_data_disabled), 1).show();
				} else if (ConnectivityState.isAirplaneModeOn()) {
					Toast.makeText(this,  getString(com.ixvolia.ello.R.string.toast_send_mms_with_airplane_mode), 1).show();
				} else if (CellularSignalListener.serviceAvailable == false) {
					Toast.makeText(this, getString(com.ixvolia.ello.R.string.toast_send_mms_with_no_cellular_service), 1).show();
				}
			}
		}
		
		// Sending needs a number that UiUtils.isValidNumber accepts and a validated recipient. An
		// attachment is sent by sendMms only with sendAs 0; any other sendAs shows the SIM 2
		// not-supported toast. Plain text goes through sendAdHocSms. Either way the composer is
		// cleared. A rejected number marks the recipient invalid and offers the alert.
		if(UiUtils.isValidNumber(sendtoNumber) && isValidRecipient)
		{
			if (hasAttachment) {
				if (sendAs == 0) {
					sendMms(
							sendtoNumber, sendAs);
				}
				else {
					Toast.makeText(this, getString(com.ixvolia.ello.R.string.mms_not_supported_sim2), Toast.LENGTH_LONG).show();
				}
			} else {
				sendAdHocSms( sendtoNumber,
						messageBody, sendAs);
			}
			AdHocMessageFragment.this.clearComposer();
			adjustListViewLayout(true);
			Logger.info("SmartChat:AdHocMessageFragment", " Message is sent, close Activity");
		}
		else
		{
			Logger.debug("SmartChat:AdHocMessageFragment", "Invalid recipient found while sending the message");
			isValidRecipient = false;
			displayAdHocInvalidRecipientDialog();
		}
	}

	/**
	 * true anchors the suggestion list above the bottom options view, false above the first input
	 * row. addRule overwrites the single ABOVE rule, so the last call decides.
	 */
	public void adjustListViewLayout(boolean visibility) {
		Logger.debug("SmartChat:AdHocMessageFragment", "AdjustListViewLayout "+visibility);

		final ListView listview = (ListView) findViewById(android.R.id.list);

		RelativeLayout.LayoutParams headParams = (RelativeLayout.LayoutParams) listview
				.getLayoutParams();
		if (visibility) {
			headParams
			.addRule(RelativeLayout.ABOVE, R.id.bottom_options_view);
		} else {
			headParams
			.addRule(RelativeLayout.ABOVE, R.id.editTextLayout_1);
		}
		listview.setLayoutParams(headParams);
	}

	@SuppressWarnings("unchecked")
	public void sendGroupMms(int sendAs) {
		isInternalNavigation = true;
		Logger.debug("SmartChat:AdHocMessageFragment", "sendGroupMms");

		final List<ContactToken> contactObjs = (List<ContactToken>) (List) recipientEditText
				.getObjects();
		final int recipientsCount = recipientEditText.getRecipientsCount();
		boolean isGroupMessaging = SmartChatEngine.getInstance()
				.getConfigurationService()
				.getBoolean(
						"MMS_GROUP_MMS",
						NgnConfig.groupMessagingEnabled);
		Logger.debug("SmartChat:AdHocMessageFragment", "recipientsCount : " + recipientsCount
				+" isGroupMessaging : " + isGroupMessaging);
		// The same connectivity toasts as in sendMessage are shown, and they do not stop the send.
		if ((hasAttachment) || 
				(recipientsCount > 1 && isGroupMessaging == true)) {
			/* Airplane mode is on */
			if (!MmsManager.getInstance().isWifiMmsEnabled()) {
				if (!MmsManager.isMobileDataEnabled(getApplicationContext())) {
					Logger.debug("SmartChat:AdHocMessageFragment", "Mobile data is off");
					Toast.makeText(this, getString(com.ixvolia.ello.R.string.toast_send_mms_with_mobile_data_disabled), 1).show();
				} else if (ConnectivityState.isAirplaneModeOn()) {
					Toast.makeText(this,  getString(com.ixvolia.ello.R.string.toast_send_mms_with_airplane_mode), 1).show();
				} else if (CellularSignalListener.serviceAvailable == false) {
					Toast.makeText(this, getString(com.ixvolia.ello.R.string.toast_send_mms_with_no_cellular_service), 1).show();
				}				
			}
		}
		Logger.debug("SmartChat:AdHocMessageFragment", "contactObjs.size() : "+contactObjs.size());
		for (final ContactToken contactObj : contactObjs) {
			recipientList.add(contactObj.getNumber());
		}
		Logger.info("SmartChat:AdHocMessageFragment", "recipientList.size : "
				+ recipientList.size());
		String[] recipientArray = new String[recipientList.size()];
		recipientArray = recipientList.toArray(recipientArray);

		final String messageText = typeMessage.getText().toString()
				+ attachmentText.getText().toString();
		Logger.debug("SmartChat:AdHocMessageFragment", "messageText : " + messageText);

		Bitmap image = null;
		if (hasAttachment) {
			if (attachmentInfo != null) {
				if (attachmentInfo.name == null) {
					Logger.debug("SmartChat:AdHocMessageFragment",
							"mAttachmentInfo.mAttachmentImagePath is null: ");
					image = attachmentInfo.model.getThumbnail();
				} else {
					Logger.debug("SmartChat:AdHocMessageFragment", "mAttachmentInfo.mAttachmentImagePath : "
									+ attachmentInfo.name);
					image = UiUtils.getBitmapFromFile(
							SmartChatApplication.getInstance(),
							attachmentInfo.name);
				}
				Logger.debug("SmartChat:AdHocMessageFragment", "image : " + image);
			}
		}
		
		ArrayList<String> convertRecepientListToString = new ArrayList<String>();
		
		for (String recipient : recipientList) {
			Logger.debug("SmartChat:AdHocMessageFragment", "recipient : "+ recipient);
			phoneNumbers.add(new NgnPhoneNumber(recipient));
			convertRecepientListToString.add(recipient);
		}
		
		String[] recepientListStringArray = convertRecepientListToString.toArray(
                new String[convertRecepientListToString.size()]);
		Logger.debug("SmartChat:AdHocMessageFragment", "recepientList.length : "+recepientListStringArray.length);

		MessageSender.getInstance().sendMessage(this, image,
				recepientListStringArray, null/* emailAddresses */, messageText,
				sendAs);
		clearComposer();
		showGroupConversationDetail();
		finish();
	}

	private void displayAttachmentView(final Uri attachmentUri, final int attachmentType) {
		// Shows an attachment of the given type. Type 1 (image) builds its model on a background
		// task and finishes in ThumbnailLoadTask. Types 4 (contact card), 2 (video), 3 (audio) and
		// 5 (location) build their model here and record it with createOrReplaceAdHocAttachment.
		// They also hide typeMessage after moving its text into the caption field, and make the
		// caption the body. Unknown types attach nothing. Focus and send state are refreshed at
		// the end.
		Logger.debug("SmartChat:AdHocMessageFragment", "Enter displayAttachmentView attachmentUri: "
				+ attachmentUri + " attachmentType : " + attachmentType);

		final ImageView attachmedImage = (ImageView) findViewById(R.id.attached_thumbnail);
		final FrameLayout attachmentLayout = (FrameLayout) findViewById(R.id.attachment_layout);
		final ImageView videoPlayIcon = (ImageView) findViewById(R.id.video_play_icon);

		switch (attachmentType) {
		case 1:
			/* Image thumbnail creation and compression run in the background */
			ThumbnailLoadTask thumbnailLoadTask = new ThumbnailLoadTask();
			// Nothing is recorded as attached yet; hasAttachment is set only when the task's
			// result passes its checks.
			AttachmentUriHolder attachmentUriHolder = new AttachmentUriHolder(attachmentUri);
			thumbnailLoadTask.execute(attachmentUriHolder);
			updateSendButton2();
			break;
		case 4:

			attachmedImage.setImageResource(R.drawable.ic_event_attachment_vcard_small);
			attachmedImage
			.setBackgroundResource(R.drawable.attachment_imageview_normal);
			final ContactAttachmentModel contactAttachment = 
					new ContactAttachmentModel (
							AdHocMessageFragment.this, attachmentUri);
			createOrReplaceAdHocAttachment(contactAttachment);

			if (contactAttachment.getName() == null) {
				Logger.warn("SmartChat:AdHocMessageFragment", "contactName == null");
			}

			if (typeMessage != null) {
				typeMessage.setVisibility(View.GONE);
				typeMessage.setFocusable(false);
				if (!typeMessage.getText().toString().isEmpty() && attachmentText != null) {
					attachmentText.setText(typeMessage.getText());
					typeMessage.setText("");
				}
			}
			if (attachmentText != null) {
				attachmentText.setVisibility(View.VISIBLE);
				setBodyEditText(attachmentText);
			}
			if (attachmentLayout != null) {
				attachmentLayout.setVisibility(View.VISIBLE);
				// A long press on the attachment frame opens the contact in a viewer, and a
				// missing viewer gives a toast. Returning true consumes the press.
				attachmentLayout.setOnLongClickListener(new android.view.View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(attachmentUri);
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							Logger.error("SmartChat:AdHocMessageFragment", "Could not display contact : "
									+ e.toString());
							Toast.makeText(AdHocMessageFragment.this,
									getText(com.ixvolia.ello.R.string.toast_activity_not_found), Toast.LENGTH_SHORT)
									.show();
						}
						return true;
					}
				});
			}

			if (videoPlayIcon != null) {
				videoPlayIcon.setVisibility(View.GONE);
			}
			break;
		case 2:

			final VideoAttachmentModel videoAttachment = 
					new VideoAttachmentModel (
							AdHocMessageFragment.this, attachmentUri);
			createOrReplaceAdHocAttachment(videoAttachment);
			attachmedImage.setImageBitmap(videoAttachment.getThumbnail());
			attachmedImage
			.setBackgroundResource(R.drawable.attachment_imageview_normal);

			if (typeMessage != null) {
				typeMessage.setVisibility(View.GONE);
				typeMessage.setFocusable(false);
				if (!typeMessage.getText().toString().isEmpty() && attachmentText != null) {
					attachmentText.setText(typeMessage.getText());
					typeMessage.setText("");
				}
			}
			if (attachmentText != null) {
				attachmentText.setVisibility(View.VISIBLE);
				setBodyEditText(attachmentText);
			}

			if (videoPlayIcon != null) {
				videoPlayIcon.setVisibility(View.VISIBLE);
			}
			if (attachmentLayout != null) {
				attachmentLayout.setVisibility(View.VISIBLE);

				attachmentLayout.setOnLongClickListener(new android.view.View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(
								attachmentUri, videoAttachment.getContentType());
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							Logger.error("SmartChat:AdHocMessageFragment", "Could not play video : " + e.toString());
							Toast.makeText(AdHocMessageFragment.this,
									getText(com.ixvolia.ello.R.string.toast_activity_not_found), Toast.LENGTH_SHORT)
									.show();
						}
						return true;
					}
				});
			}
			break;
		case 3:

			final AudioAttachmentModel audioAttachment = 
					new AudioAttachmentModel (
							AdHocMessageFragment.this, attachmentUri);
			createOrReplaceAdHocAttachment(audioAttachment);

			attachmedImage.setImageResource(R.drawable.ic_event_attachment_song_small);
			attachmedImage
			.setBackgroundResource(R.drawable.attachment_imageview_normal);
			audioAttachment.getName();

			if (typeMessage != null) {
				typeMessage.setVisibility(View.GONE);
				typeMessage.setFocusable(false);
				if (!typeMessage.getText().toString().isEmpty() && attachmentText != null) {
					attachmentText.setText(typeMessage.getText());
					typeMessage.setText("");
				}
			}
			if (attachmentText != null) {
				attachmentText.setVisibility(View.VISIBLE);
				setBodyEditText(attachmentText);
			}
			if (attachmentLayout != null) {
				attachmentLayout.setVisibility(View.VISIBLE);

				attachmentLayout.setOnLongClickListener(new android.view.View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(attachmentUri, audioAttachment.getContentType());
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							Logger.error("SmartChat:AdHocMessageFragment",
									"ActivityNotFoundException : " + e.toString());
							Toast.makeText(AdHocMessageFragment.this,
									getText(com.ixvolia.ello.R.string.toast_activity_not_found), Toast.LENGTH_SHORT)
									.show();
						}
						return true;
					}
				});
			}

			if (videoPlayIcon != null) {
				videoPlayIcon.setVisibility(View.GONE);
			}
			break;

		case 5:
			final LocationAttachmentModel locationAttachment = 
					new LocationAttachmentModel(AdHocMessageFragment.this);
			// Without a detected address, nothing is attached and only a toast is shown.
			if (locationAttachment.getAddress() == null) {
				Toast.makeText(AdHocMessageFragment.this,
						getString(com.ixvolia.ello.R.string.location_not_detected), Toast.LENGTH_SHORT)
						.show();
			} else {
				createOrReplaceAdHocAttachment(locationAttachment);
				attachmedImage
				.setBackgroundResource(R.drawable.attachment_imageview_normal);

				if (typeMessage != null) {
					typeMessage.setVisibility(View.GONE);
					typeMessage.setFocusable(false);
					if (!typeMessage.getText().toString().isEmpty() && attachmentText != null) {
						attachmentText.setText(typeMessage.getText());
						typeMessage.setText("");
					}
				}
				if (attachmentLayout != null) {
					attachmentLayout.setVisibility(View.VISIBLE);
				}
				if (attachmentText != null) {
					attachmentText.setVisibility(View.VISIBLE);
					setBodyEditText(attachmentText);
				}

				if (videoPlayIcon != null) {
					videoPlayIcon.setVisibility(View.GONE);
				}
			}
			break;
		default:
			break;
		}

		// Whenever the caption is visible it is made focusable and focused, whatever type was
		// shown.
		if (attachmentText != null && attachmentText.getVisibility() == View.VISIBLE) {
			attachmentText.setFocusable (true);
			attachmentText.setFocusableInTouchMode (true);
			attachmentText.requestFocus();
		}
		updateSendButton2();
	}

	
	
	/**
	 * Wraps the URI so it can be passed as the AsyncTask parameter.
	 */
	private class AttachmentUriHolder {
		Uri uri;
		
		public AttachmentUriHolder(final Uri attachmentUri) {
			this.uri = attachmentUri;
			
			Logger.info("SmartChat:AdHocMessageFragment",
					"DisplayAttachmentInfo: mAttachmentUri : " + this.uri);
		}
	}
	
	/**
	 * Builds the image model off the main thread. onPreExecute sets isImageCompressing, which
	 * keeps send disabled, and shows the progress dialog. onPostExecute dismisses the dialog and
	 * rejects a result that lacks an image type, has a size of zero or less, or has no thumbnail.
	 * Otherwise it attaches the image and decides whether it needs compressing.
	 */
	private class ThumbnailLoadTask extends AsyncTask<AttachmentUriHolder, Void, ImageAttachmentModel> {
		
		Uri attachmentUri = null; // store the AttachmentUri.
		 
		@Override
		protected ImageAttachmentModel doInBackground(AttachmentUriHolder... params) {
			ImageAttachmentModel result = null;			
			Logger.info("SmartChat:AdHocMessageFragment", "CreateImageThumbnail: doInBackground()");
			// The URI is kept on the task for the viewer long press and for the compression step.
			attachmentUri = params[0].uri;
			result = new ImageAttachmentModel(
					AdHocMessageFragment.this, params[0].uri);
			return result;
		}
		
		@Override
		protected void onPreExecute() {
			Logger.info("SmartChat:AdHocMessageFragment","CreateImageThumbnail: onPreExecute() ");

			isImageCompressing = true;
			progressDialogHandler2.sendMessage(progressDialogHandler2
					.obtainMessage(9));
			super.onPreExecute();		
		}
		
		@Override
		protected void onPostExecute(final ImageAttachmentModel result) {
			Logger.info("SmartChat:AdHocMessageFragment", "CreateImageThumbnail: onPostExecute() ");
			
			progressDialogHandler2.sendMessage(progressDialogHandler2
					.obtainMessage(10));
			
			final ImageView attachmedImage = (ImageView) findViewById(R.id.attached_thumbnail);
			final ImageView videoPlayIcon = (ImageView) findViewById(R.id.video_play_icon);
			final FrameLayout attachmentLayout = (FrameLayout) findViewById(R.id.attachment_layout);
			final String contentType = result.getContentType();
			final Bitmap imgBitmap = result.getThumbnail();
			// A rejected result clears isImageCompressing so send can be enabled again; nothing is
			// attached.
			if (contentType == null || !ImageAttachmentModel.isImageType(contentType) ||
					result.getFileSize() <= 0 || imgBitmap == null) {
				Logger.warn("SmartChat:AdHocMessageFragment", "The ImageAttachmentModel is null");
				Toast.makeText(AdHocMessageFragment.this,  com.ixvolia.ello.R.string.toast_file_not_supported,
						Toast.LENGTH_SHORT).show();
				isImageCompressing = false;
				updateSendButton2();
			} else {
				createOrReplaceAdHocAttachment(result);
				// The target size starts from the device's scaled width and height, and one side
				// is recomputed with integer division to keep the aspect ratio. A 4000x3000 image
				// with target width 1080 gets height 3000*1080/4000 = 810. Square and portrait
				// images keep the target height and scale the width instead.
				int targetImageWidth = PhoneUtils.getDeviceScaledWidth(AdHocMessageFragment.this);
				int targetImageHeight = PhoneUtils.getDeviceScaledHeight(AdHocMessageFragment.this);
				
				final int imageWidth = imgBitmap.getWidth();
				final int imageHeight = imgBitmap.getHeight();
				
				/* Keep the aspect ratio of the image */
				if (imageWidth > imageHeight) {
					targetImageHeight = (imageHeight * targetImageWidth) / imageWidth;
				} else {
					targetImageWidth = (imageWidth * targetImageHeight) / imageHeight;
				}
				
				Logger.debug("SmartChat:AdHocMessageFragment",
						"imageWidth : " + imageWidth + " imageHeight : "
								+ imageHeight + " targetImageWidth : " + targetImageWidth 
								+ " targetImageHeight : " + targetImageHeight);

				final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
						targetImageWidth, targetImageHeight);
				attachmedImage.setLayoutParams(layoutParams);
				attachmedImage.setImageBitmap(imgBitmap);
				attachmedImage
				.setBackgroundResource(R.drawable.attachment_imageview_normal);

				if (typeMessage != null) {
					typeMessage.setVisibility(View.GONE);
					typeMessage.setFocusable(false);
					if (!typeMessage.getText().toString().isEmpty() && attachmentText != null) {
						attachmentText.setText(typeMessage.getText());
						typeMessage.setText("");
					}
				}
				
				if (attachmentText != null) {
					attachmentText.setVisibility(View.VISIBLE);
					setBodyEditText(attachmentText);
				}

				if (videoPlayIcon != null) {
					videoPlayIcon.setVisibility(View.GONE);
				}

				if (attachmentLayout != null) {
					attachmentLayout.setVisibility(View.VISIBLE);
					attachmentLayout.setOnLongClickListener(new android.view.View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(attachmentUri, result.getContentType());
							try {
								startActivity(intent);
							} catch (ActivityNotFoundException e) {
								Logger.error("SmartChat:AdHocMessageFragment",
										"Could not display image : " + e.toString());
								Toast.makeText(AdHocMessageFragment.this,
										getText(com.ixvolia.ello.R.string.toast_activity_not_found), Toast.LENGTH_SHORT)
										.show();
							}
							return true;
						}
					});
					// The configured limit is in kilobytes, so 300 becomes 307200 bytes. Only
					// larger images are compressed; smaller ones are sent as they are and send is
					// enabled at once.
					final int configuredImageSize = ConfigStore.Messaging.MmsLimits.getMaxFileSize() * 1024;
					// Skip compression if image size if less than configured value
					Logger.debug("SmartChat:AdHocMessageFragment", "result.getFileSize() : " + result.getFileSize());
					if (result.getFileSize() > configuredImageSize) {				
						// The extension is the part of the content type after its slash, so
						// image/jpeg gives jpeg.
						String fileExtension = contentType.substring(contentType.indexOf("/")+1, contentType.length());
						long fileStamp = GeolocationUtils.generateFileId();

						Logger.debug("SmartChat:AdHocMessageFragment", "contentType = " + contentType + " fileExtension = " + fileExtension);
						/*
						 * Create Directory for MMS attachments
						 * and store the image in their
						 */
						String dirPath = getFilesDir().getAbsolutePath() + File.separator + "MMSAttachment";
						Logger.debug("SmartChat:AdHocMessageFragment", "getAbsolutePath = " + getFilesDir().getAbsolutePath() + " dirPath = " + dirPath);
						// Compressed files go into an MMSAttachment folder under the app's files
						// directory, created on first use.
						File mmsAttachment = new File(dirPath);
						/*Check if directory exists*/
						if (!mmsAttachment.exists()) {
							mmsAttachment.mkdirs();
						} else {
							Logger.info("SmartChat:AdHocMessageFragment", "directory already exists");
						}
						
						String fileName = fileStamp + "." + fileExtension; 
						// The path is stored in attachmentInfo.name before compression finishes;
						// whenever name is set, the send paths read the image from this file.
						attachmentInfo.name = mmsAttachment + "/" + fileName;
						
						Logger.debug("SmartChat:AdHocMessageFragment", "mAttachmentInfo.mAttachmentImagePath  : "+attachmentInfo.name);
						File compressedImageFile = new File(attachmentInfo.name);
						
						CompressionParams compressionParams = new CompressionParams(attachmentUri, compressedImageFile, true, result);
				        ImageCompressTask compressTask = new ImageCompressTask();
				        compressTask.execute(compressionParams);
				        // isImageCompressing stays true until ImageCompressTask finishes, keeping
				        // send disabled in the meantime.
				        isImageCompressing = true;
					} else {
						isImageCompressing = false;
						updateSendButton2();
						Logger.info("SmartChat:AdHocMessageFragment", "doInBackground size of the image = " + result.getFileSize());
					}
				}
			}
			super.onPostExecute(result);
		}		
	}

	// This class will hold the required parameter for the image compression 
	private class CompressionParams {
		/**
		 * Holds the source URI, target file, compress switch and model for one ImageCompressTask
		 * run.
		 */
		Uri uri;
		File file;
		boolean compress;
		ImageAttachmentModel model;
		
		public CompressionParams(Uri uri, File file, boolean compress, final ImageAttachmentModel model) {
			this.uri = uri;
			this.file = file;
			this.compress = compress;
			this.model = model;
		}
	}
	
	// Async task to do the image compression task, this will be done in background thread 
	private class ImageCompressTask extends AsyncTask<CompressionParams, Void, Boolean> {
		
		/**
		 * Compresses a large image into its file off the main thread. A null URI counts as success
		 * without any work, and a ChatException from copyFile counts as failure. The result
		 * decides whether the attachment stays.
		 */
		@Override
		protected void onPreExecute() {
			Logger.info("SmartChat:AdHocMessageFragment", " doInBackground onPreExecute(): ");
			
			// Shows a long progress toast, centered while the keyboard is considered visible.
			isImageCompressing = true;
			Toast toast  = Toast.makeText(AdHocMessageFragment.this, 
					com.ixvolia.ello.R.string.toast_compression_inprogress, Toast.LENGTH_LONG);
			if (softKeyboardVisible == true) {
				toast.setGravity(Gravity.CENTER, 0, 0);
			}
			toast.show();
			super.onPreExecute();		
		}
		
		@Override
		protected Boolean doInBackground(CompressionParams... params) {
			boolean result = true;
			if (params[0].uri == null) {
				return result;
			}
			Logger.debug("SmartChat:AdHocMessageFragment", " doInBackground params[0].mFile = " + params[0].file);
			try {
				// Start the compression process which will compress the image and store in the file
				params[0].model.copyFile(AdHocMessageFragment.this, params[0].uri, params[0].file, params[0].compress);
			} catch (ChatException e) {
				result = false;
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			Toast toast;
			// Image Compression successfully, we are good to proceed further
			if (result == true) {
				// On success nothing changes, since the attachment and its file path were already
				// recorded.
				Logger.info("SmartChat:AdHocMessageFragment", " Image comprssed successfully ");
				
			} else {
				// Compression failed: show a toast and remove the attachment
				toast = Toast.makeText(AdHocMessageFragment.this, 
						com.ixvolia.ello.R.string.toast_compression_fail, Toast.LENGTH_LONG);
				if (softKeyboardVisible == true) {
					toast.setGravity(Gravity.CENTER, 0, 0);
				}
				toast.show();
				// Failure removes the whole attachment, and any caption moves back into the body.
				removeAdHocAttachment();
			}
			// In both cases compression is over, so send is re-evaluated. The
			// converting-to-multimedia toast is shown while recipientsChanged is false, and
			// setting the flag keeps it from showing again until it is reset.
			isImageCompressing = false;
			updateSendButton2();
			if (recipientsChanged == false) {
				Toast.makeText(AppContext.getContext(), com.ixvolia.ello.R.string.toast_converting_to_mm_message,
						Toast.LENGTH_SHORT).show();
				recipientsChanged = true;
			}
			super.onPostExecute(result);
		}
	}
		
	protected void setBodyEditText(final EditTextBackEvent typeMessage1) {
		// Records which field holds the message body; onWindowFocusChanged focuses this field.
		bodyEditText = typeMessage1;
		if (PhoneUtils.isKitKatOrHigher()) {
			Logger.info("SmartChat:AdHocMessageFragment", " KitKat device Adhoc 2");
		}
	}
	
	private void sendAdHocSms(final String tonumber, final String message, final int sendAs) {
		Logger.info("SmartChat:AdHocMessageFragment", "Enter sendAdHocSMS");
		// Numbers longer than 20 characters are refused with a toast, and the activity stays open.
		final int numLength = tonumber.length();
		if (numLength > 20) {
			Toast.makeText(
					this,
					getResources().getString(
							com.ixvolia.ello.R.string.str_max_digit_crossed),
					1).show();
			return;
		}
		// When the app is not the default SMS app on KitKat and later, the text is handed to the
		// default app through an smsto intent. Otherwise it is sent here, over Wi-Fi only when
		// Wi-Fi SMS is enabled and SIP is registered. The conversation for sendToNumber then opens
		// with a thread id looked up or created for that single number. Both paths finish the
		// activity.
		if (PhoneUtils.isKitKatOrHigher() && !PhoneUtils.isDefaultSmsApp()) {
			sendMsgAsIntent(tonumber, message, sendAs);
		} else {
			SmsSender.sendSms(this,
					tonumber, message,
					FeaturesUtil.isWiFiSMSEnabled(getApplicationContext())
							&& SipService.registered,
							sendAs);
			final ContactItem temp = new ContactItem();
			if(sendToName == null) {
				temp.displayName = sendToNumber;					
			}
			else {
				temp.displayName = sendToName;
			}
			temp.flags = sendToContactId;
			temp.phoneData = sendToNumber;
			final LinkedHashSet<NgnPhoneNumber> sendTolist = new LinkedHashSet<NgnPhoneNumber>();
			sendTolist.add(new NgnPhoneNumber(sendToNumber));
			temp.threadId = MessagingUtil
					.getOrCreateThreadId(AppContext
							.getContext(), sendTolist);
			showConversationDetailScreen(temp);
		}
		finish();
	}

	/**
	 * true makes the view focusable, requests focus, shows the keyboard only if focus was granted,
	 * and puts the cursor at the end. The cast needs the view to be an EditTextBackEvent or a
	 * ContactsBubbleEditText, which holds for every caller here. false makes the view unfocusable
	 * and hides the keyboard when an input method subtype is present and some view has focus.
	 */
	private void updateAdHocViewFocus(final View view, final boolean actFoc) {
		final InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (actFoc) {
			boolean reqRet = false;

			view.setFocusable(actFoc);

			view.setFocusableInTouchMode(actFoc);
			reqRet = view.requestFocus();
			if (reqRet) {
				Logger.debug("SmartChat:AdHocMessageFragment", "Enter updateAdHocViewFocus requestFocus success");
				keyboard.showSoftInput(view,
						InputMethodManager.SHOW_IMPLICIT);
			}
			if(view instanceof EditTextBackEvent){
				EditTextBackEvent tempView = (EditTextBackEvent)view;
				tempView.setSelection(tempView.getText().toString().length());
			} else {
				ContactsBubbleEditText tempView = (ContactsBubbleEditText)view;
				tempView.setSelection(tempView.getText().toString().length());
			}

		} else {
			view.setFocusable(actFoc);
			view.setFocusableInTouchMode(actFoc);
			if ((keyboard != null)
					&& (keyboard.getCurrentInputMethodSubtype() != null)) {
				if (getCurrentFocus() != null) {
					Logger.debug("SmartChat:AdHocMessageFragment", "updateAdHocViewFocus hide soft input");
					keyboard.hideSoftInputFromWindow(getCurrentFocus()
							.getWindowToken(), 0);
				}
			}
		}
		return;
	}

	/**
	 * Same three-way choice as sendMessageWithChargeCheck. Registered sends at once, and an
	 * unregistered state with the carrier warning on asks first. Anything else also sends at once,
	 * and every send goes through sendGroupMms.
	 */
	private void sendGroupMmsWithChargeCheck(final int sendAs) {
		AccountInfo  conig =
				SmartChatEngine.getInstance().getSipService();
		if (conig != null && SipService.registered) {
			sendGroupMms(sendAs);
		} else if (CarrierCustomizeUiHelper.roamingWarningEnabled) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(com.ixvolia.ello.R.string.roaming_charges)
			.setMessage(com.ixvolia.ello.R.string.roaming_charges_sms_warning)
			.setCancelable(false);
			builder.setPositiveButton(com.ixvolia.ello.R.string.send,
					new DialogInterface.OnClickListener() {
				@Override
						public void onClick(
								DialogInterface dialog,
								int which) {
					Logger.debug("SmartChat:AdHocMessageFragment",
							"user agreed to send SMS on advise on charge alert box");
							sendGroupMms(sendAs);
				}
			});
			builder.setNegativeButton(com.ixvolia.ello.R.string.cancel_button,
					new DialogInterface.OnClickListener() {
				@Override
						public void onClick(
								final DialogInterface
								dialog,
								final int which) {
					Logger.debug("SmartChat:AdHocMessageFragment",
							"user chose not to send SMS on advise on charge alert box");
				}
			});
			builder.show();
		} else {
			sendGroupMms(sendAs);
		}
	}

	@SuppressLint("NewApi")
	private void sendMsgAsIntent(String sendtoNumber, String messageBody, int sendAs) {
		Logger.info("SmartChat:AdHocMessageFragment", "Enter sendMsgAsIntent");

		String url = "smsto:" + sendtoNumber;
		String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(AppContext.getContext());

		Uri smsUri = Uri.parse(url);
		Intent smsIntent = new Intent(Intent.ACTION_SENDTO, smsUri);
		smsIntent.putExtra("sms_body", messageBody);

		if(PhoneUtils.isDualSim() ) {
			int simId = DeviceManager.getInstance(this).getStatusForCode(sendAs);
			String val = DeviceManager.getInstance(this).getStatusName();
			if (-1 != simId) {
				if(!val.equals("")) {
					smsIntent.putExtra(val, simId);
				}
			}
		}

		if (defaultSmsPackageName != null) {
			smsIntent.setPackage(defaultSmsPackageName);
		}

		startActivity(smsIntent);
		Logger.info("SmartChat:AdHocMessageFragment", "Exit sendMsgAsIntent");
	}

	/**
	 * Sends only image, video, audio or contact-card attachments (types 1 to 4). A location or any
	 * other type sends nothing, though the activity still finishes. As the default app, or before
	 * KitKat, the MMS is sent here and its conversation opened. Otherwise a share intent passes
	 * another app the file, body, address and exit_on_sent, and sets mmsIntentLaunched for
	 * onResume.
	 */
	private void sendMms(String tonumber, int sendAs) {
		Logger.debug("SmartChat:AdHocMessageFragment", "Enter sendMms for number : " + tonumber);

		final int attachmentType = AttachmentInfo.getAttachmentType(attachmentInfo.contentType);
		if (attachmentInfo != null
				&& (attachmentType == 1
				|| attachmentType == 2
				|| attachmentType == 3
				|| attachmentType == 4 ))
		{
			if (PhoneUtils.isKitKatOrHigher()) {
				if (PhoneUtils.isDefaultSmsApp()) {
					sendAdHocMmsAsDefaultApp(tonumber);
					final ContactItem temp = new ContactItem();
					if(sendToName == null) {
						temp.displayName = sendToNumber;					
					}
					else {
						temp.displayName = sendToName;
					}
					temp.flags = sendToContactId;
					temp.phoneData = sendToNumber;
					final LinkedHashSet<NgnPhoneNumber> sendTolist = new LinkedHashSet<NgnPhoneNumber>();
					sendTolist.add(new NgnPhoneNumber(sendToNumber));
					temp.threadId = MessagingUtil
							.getOrCreateThreadId(AppContext
									.getContext(), sendTolist);
					showConversationDetailScreen(temp);

				} else {
					Logger.debug("SmartChat:AdHocMessageFragment","buildModel : " + Build.MODEL);

					Intent shareIntent;
					// AppContext.usesSendMsgAction selects the SEND_MSG action instead of
					// ACTION_SEND.
					if (AppContext.usesSendMsgAction()) {
						shareIntent = new Intent("android.intent.action.SEND_MSG");
					} else {
						shareIntent = new Intent(Intent.ACTION_SEND);
					}
					shareIntent.putExtra(Intent.EXTRA_STREAM,
							attachmentInfo.model.getUri());
					String messageText = typeMessage.getText().toString()
							+ attachmentText.getText().toString();

					Logger.debug("SmartChat:AdHocMessageFragment", "messageText: " + messageText);
					// The body extra is always set, to a single space when both text fields are
					// empty.
					if (!messageText.isEmpty()) {
						shareIntent.putExtra("sms_body", messageText);
					} else {
						shareIntent.putExtra("sms_body", " ");
					}
					shareIntent.putExtra("address", tonumber);
					shareIntent.putExtra("exit_on_sent", true);
					shareIntent.setType(attachmentInfo.contentType);

					startActivity(shareIntent);
					Analytics.logMmsSent();
					Logger.debug("SmartChat:AdHocMessageFragment",
							"mAttachmentInfo.mAttachmentModel.getUri() :: " + attachmentInfo.model.getUri());
					mmsIntentLaunched = true;
				}
			} else {
				sendAdHocMmsAsDefaultApp(tonumber);
				final ContactItem temp = new ContactItem();
				if(sendToName == null) {
					temp.displayName = sendToNumber;					
				}
				else {
					temp.displayName = sendToName;
				}
				temp.flags = sendToContactId;
				temp.phoneData = sendToNumber;
				final LinkedHashSet<NgnPhoneNumber> sendTolist = new LinkedHashSet<NgnPhoneNumber>();
				sendTolist.add(new NgnPhoneNumber(sendToNumber));
				temp.threadId = MessagingUtil
						.getOrCreateThreadId(AppContext
								.getContext(), sendTolist);
				showConversationDetailScreen(temp);
			}
			Analytics.logMmsSent();
		}
		finish();
	}

	/**
	 * Loads a shared item. Text comes from sms_body, or failing that from EXTRA_TEXT, which is
	 * also put into the body. Nothing is attached unless an MMSC URL is configured and not empty.
	 * Audio and video larger than the MMS limit are refused; images are not size-checked here,
	 * since ThumbnailLoadTask compresses large ones. text/ types stop without attaching and other
	 * unknown types are refused. A null type leaves 6, which displayAttachmentView ignores.
	 */
	public void handleSendIntent(final Intent intent) {
		Logger.info("SmartChat:AdHocMessageFragment", "handleSendIntent");
		String type = intent.getType();
		String messageText = intent.getStringExtra("sms_body");
		if (messageText == null) {
			messageText = intent.getStringExtra(Intent.EXTRA_TEXT);
			if (typeMessage != null) {
				typeMessage.setText((messageText != null) ? messageText : "");
			}
		}
		String number = intent.getStringExtra("address");
		String subject = intent.getStringExtra("subject");

		Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
		long mFileSize = 0;
		// The size is measured only when a stream URI is present; otherwise it stays 0 and passes
		// the limit checks.
		if (imageUri != null) {
			mFileSize = PhoneUtils.getFileSize(getContentResolver(),
					imageUri, false);
		}

		// Kilobytes from the config are turned into bytes, as in ThumbnailLoadTask.
		int mmsFileSize = ConfigStore.Messaging.MmsLimits.getMaxFileSize() * 1024;
		Logger.info("SmartChat:AdHocMessageFragment", "type : " + type
				+ " messageText : " + messageText
				+ " number : " + number
				+ " subject : " + subject 
				+ " imageUri : " + imageUri
				+ " fileSize : " + mFileSize 
				+ " mmsMaxFileSize: " + mmsFileSize);

		/* Prevent user from adding MMS if server doesnt support it. */
		if ((ConfigStore.Messaging.MmsLimits.getMmscUrl() != null)
				&& (ConfigStore.Messaging.MmsLimits.getMmscUrl() == null || !ConfigStore.Messaging.MmsLimits.getMmscUrl()
				.isEmpty())) {
			int attachmentType = 6;
			if (type != null) {
				// Image based or SMS
				if (type.startsWith("image/")) {
					attachmentType = 1;
				}
				// File based or SMS
				else if (type.startsWith("audio/")) {
					if (mFileSize > mmsFileSize) {
						Toast.makeText(this,
								com.ixvolia.ello.R.string.toast_file_not_supported,
								Toast.LENGTH_SHORT).show();
						return;
					}
					attachmentType = 3;
				} else if (type.startsWith("video/")) {
					if (mFileSize > mmsFileSize) {
						Toast.makeText(this,
								com.ixvolia.ello.R.string.toast_file_not_supported,
								Toast.LENGTH_SHORT).show();
						return;
					}
					attachmentType = 2;
				}
				// Text based or SMS.
				else if (type.startsWith("text/")) {
					Logger.debug("SmartChat:AdHocMessageFragment", "the  content type is text!");
					return;
				}
				else {
					Toast.makeText(this,
							com.ixvolia.ello.R.string.toast_file_not_supported,
							Toast.LENGTH_SHORT).show();
					return;
				}
			}

			if (imageUri != null) {
				displayAttachmentView(imageUri, attachmentType);
			}
			// With an MMSC URL configured, any shared text ends up in the caption field and the
			// body is emptied.
			if (messageText != null) {
				if (attachmentText != null){
					attachmentText.setText(messageText);
					typeMessage.setText("");
				}
			}
		} else {
			Logger.info("SmartChat:AdHocMessageFragment",
					"Preventing from adding MMS since server doesnt support");
		}
	}

	@Override
	public void handleDuplicateRecipient(Object obj) {
		Logger.debug("SmartChat:AdHocMessageFragment", "handleDuplicateRecipient " + obj);
		List<Object> recipients = recipientEditText.getObjects();

		if (recipients.contains(obj)) {
			Toast.makeText(
					this,
					getString(com.ixvolia.ello.R.string.str_duplicate_recipient),
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onTokenClicked(final Object obj) {
		final String[] actions = getResources().getStringArray(
				R.array.adhoc_message_contact);
		final Bitmap icon_delete = BitmapFactory.decodeResource(
				getResources(), R.drawable.ic_menu_delete);
		final Bitmap icon_add = BitmapFactory.decodeResource(
				getResources(), R.drawable.ic_menu_contact);
		final Bitmap[] bitmaps = {icon_delete, icon_add};
		final IconMenuAdapter adapter = 
				new IconMenuAdapter(
						this, actions, bitmaps);
		final AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				switch (position) {
				case 0:
					recipientEditText
					.removeObject(obj);
					invalidRecipientDialog.dismiss();
					break;
				case 1: {
					Intent i;
					if (obj != null) {
						final ContactToken contactToNumber = (ContactToken) obj;
						final String numberDialed = contactToNumber
								.getNumber();
						final int contactId = contactToNumber
								.getId();

						Logger.debug("SmartChat:AdHocMessageFragment", "ACTION_INSERT_OR_EDIT numberDialed : " +numberDialed
								+ " toString : " + numberDialed);
						Logger.debug("SmartChat:AdHocMessageFragment", "ACTION_INSERT_OR_EDIT sendTocontactId:" + contactId);

						if (contactId <= 0) {
							i = new Intent(Intent.ACTION_INSERT_OR_EDIT);
							i.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
							i.putExtra("phone", numberDialed);
							startActivity(i);
						} else {
							try {
								Uri contactUri = ContentUris
										.withAppendedId(
												ContactsContract.Contacts.CONTENT_URI,
												contactId);
								i = new Intent(Intent.ACTION_VIEW,
										contactUri);
								startActivity(i);
							} catch (ActivityNotFoundException ex) {
								Logger.error(
										"SmartChat:AdHocMessageFragment",
										"showAddContactActivity: "
												+ ex.toString());
							}
						}
						invalidRecipientDialog.dismiss();
					}
					invalidRecipientDialog.dismiss();
					break;
				}
				default:
					break;
				}
			}
		};
		invalidRecipientDialog = (AlertDialog) DialogFactory.createOptionsDialog(this, adapter, listener, null);
		invalidRecipientDialog.requestWindowFeature(1);
		clearDialogOnDismiss(invalidRecipientDialog);
		invalidRecipientDialog.show();
		setTransitionText();
	}

	@Override
	public void onMaximumRecipientLimitReached(int recipientCount) {
		Logger.debug("SmartChat:AdHocMessageFragment", "onMaximumRecipientLimitReached recipientCount: " + recipientCount);
		Logger.info("SmartChat:AdHocMessageFragment", "MaxGroupUsers : " +
				SmartChatEngine.getInstance().getConfigurationService()
				.getInt("ACTIVATION_MAX_GROUP_RECIPIENTS", NgnConfig.maxGroupRecipients));
	}

	@Override
	public void onDuplicateToken() {
		Toast.makeText(this, getString(com.ixvolia.ello.R.string.str_duplicate_recipient), Toast.LENGTH_LONG).show();
	}	

	@SuppressWarnings("unchecked")
	@Override
	public void onTokenAdded(final Object obj) {
		PhoneUtils phoneutils = new PhoneUtils();
		Logger.debug("SmartChat:AdHocMessageFragment", "onTokenAdded number of recipients : " + recipientEditText.getObjects().size());

		if (recipientEditText.getObjects().size() == 1) {
			final ContactToken sendToContact = (ContactToken) obj;
			sendToName = sendToContact.getName();
			sendToContactId = sendToContact.getId();
			sendToNumber = sendToContact.getNumber();
			NgnContact contactObj = null;
			if (sendToContactId > 0) {
				contactObj = SmartChatEngine
						.getInstance().getContactService().getContactById(sendToContactId);
			}
			if (contactObj != null) {
				sendToName = contactObj.getDisplayName();
				sendToContactId = contactObj.getContactId();
			}

			Logger.debug("SmartChat:AdHocMessageFragment", "onTokenAdded sendToName: " + sendToName
					+ " sendToNumber: " + sendToNumber
					+ " sendTocontactId: " + sendToContactId);
			final NgnPhoneNumber phoneNumberObj = new NgnPhoneNumber(sendToNumber);
			final String striped = phoneNumberObj.getNumber();
			getSupportActionBar().setTitle(
					phoneutils.replaceAllNumbers(sendToName));
			if(sendToName.matches(alphaPattern))
				getSupportActionBar().setSubtitle(
					phoneutils.replaceAllNumbers(striped));
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setBackgroundDrawable(
					new ColorDrawable(PhoneUtils.getIndexedValue(striped)));
			UiUtils.setStatusBarTint(AdHocMessageFragment.this, PhoneUtils
					.getIndexedValue(striped));
		}

		final ArrayList<String> recepientList = new ArrayList<String>();
		if (recipientEditText.getObjects().size() > 1) {
			String sendToContactName = null;
			final StringBuffer sb = new StringBuffer();
			for (ContactToken contactToNumber : (List<ContactToken>) (List) recipientEditText.getObjects()) {
				// The loop overwrites sendToName and sendToNumber, so afterwards they hold the
				// last token's values.
				sendToName = contactToNumber.getName();
				sendToNumber = contactToNumber.getNumber();
				
				// Each number is reduced to its digits before the list is combined by
				// UiUtils.getAppendedSortedStringForColor; the result picks the group color.
				String sentToNumEsc = PhoneUtils.stripSeparators(sendToNumber);
				Logger.info("SmartChat:AdHocMessageFragment", "sentToNumber is = " + sendToNumber + " formatted is = " +sentToNumEsc);
				String sentToNumberDigitsOnly = UiUtils.extractDigits(sentToNumEsc);
				Logger.info("SmartChat:AdHocMessageFragment",
						"Extracted Digits are " + sentToNumberDigitsOnly);				
				recepientList.add(sentToNumberDigitsOnly);
				final NgnContact contactObj = SmartChatEngine
						.getInstance().getContactService().getContactByPhoneNumber(sendToNumber);
				if (contactObj != null) {
					sendToName = contactObj.getDisplayName();
				}
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(sendToName);
			}
			String joinedRecipients = UiUtils.getAppendedSortedStringForColor(recepientList);
			sendToContactName = sb.toString();
			getSupportActionBar().setTitle(
					phoneutils.replaceAllNumbers(sendToContactName));
			updateGroupHeader(joinedRecipients);
		}
		setTransitionText();
	}

	private String getPhoneTypeLabel(NgnPhoneNumber phoneNumber) {
		String type = "OTHER";
		if (phoneNumber.getNumber() == null) {
			Logger.info("SmartChat:AdHocMessageFragment", " phoneNumber.getNumber() is null");
		}

		if (phoneNumber.getType() == NgnPhoneNumber.PhoneType.HOME) {
			type = "HOME";
		} else if (phoneNumber.getType() == NgnPhoneNumber.PhoneType.WORK) {
			type = "WORK";
		} else if (phoneNumber.getType() == NgnPhoneNumber.PhoneType.MOBILE) {
			type = "MOBILE";
		} else {
			Logger.info("SmartChat:AdHocMessageFragment", "contact type is not valid");
		}

		return type;
	}

	/**
	 * Opens the conversation screen with name, number, contact id and thread id. A contact id of
	 * zero or less is first looked up by number. In the forward flow nothing opens.
	 */
	private void showConversationDetailScreen(final ContactItem result) {
		Logger.debug("SmartChat:AdHocMessageFragment",
				"number : " + result.phoneData + " contactId : "
						+ result.flags + " threradId : " + result.threadId);
		int contactId = result.flags;
		if (contactId <= 0) {
			final NgnContact contactObj = SmartChatEngine.getInstance().getContactService()
					.getContactByPhoneNumber(result.phoneData);
			if (contactObj != null) {
				contactId = contactObj.getContactId();
				Logger.debug("SmartChat:AdHocMessageFragment", "contactId from contact : "
								+ contactId);
			}
		}
		Logger.debug("SmartChat:AdHocMessageFragment", "contactId : " + contactId);

		try {
			isInternalNavigation = true;
			if (isForwardMessage== false) {
				final Intent conversationDetailIntent = new Intent(
						AdHocMessageFragment.this,
						ConversationDetailActivity.class);
				conversationDetailIntent.putExtra("contact_name", result.displayName);
				conversationDetailIntent.putExtra("contact_number",
						result.phoneData);
				conversationDetailIntent.putExtra("contact_id", contactId);
				conversationDetailIntent.putExtra("thread_id",
						result.threadId);
				startActivity(conversationDetailIntent);
			}

		} catch (ActivityNotFoundException e) {
			Logger.error("SmartChat:AdHocMessageFragment",
					"showConversationDetailScreen: " + e.toString());
		}
	}

	@Override
	public void onTokenRemoved(final Object obj) {

		PhoneUtils phoneutils = new PhoneUtils();

		Logger.debug("SmartChat:AdHocMessageFragment", "onTokenRemoved number of recipients: " + recipientEditText.getObjects().size());
		if (!hasAttachment) {
			recipientsChanged = false;
		}
		String striped = null;

		if (obj != null) {
			final ContactToken sendToContact = (ContactToken) obj;
			sendToName = sendToContact.getName();
			sendToNumber = sendToContact.getNumber();
			sendToContactId = sendToContact.getId();

			NgnContact contactObj = SmartChatEngine
					.getInstance().getContactService().getContactByPhoneNumber(sendToNumber);
			if (contactObj != null) {
				sendToName = contactObj.getDisplayName();
				sendToContactId = contactObj.getContactId();
			}
			Logger.debug("SmartChat:AdHocMessageFragment", "onTokenRemoved sendToName: "+sendToName+" sendToNumber: "+sendToNumber+" sendTocontactId: "+sendToContactId);

			final StringBuffer sb = new StringBuffer();
			final Iterator<Object> itr1 = recipientEditText.getObjects()
					.iterator();
			while (itr1.hasNext()) {
				final ContactToken remainingToken = (ContactToken) itr1.next();
				sendToName = remainingToken.getName();
				contactObj = SmartChatEngine
						.getInstance().getContactService().getContactByPhoneNumber(remainingToken.getNumber());
				if (contactObj != null) {
					sendToName = contactObj.getDisplayName();
				}
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(sendToName);
			}
			getSupportActionBar().setTitle(phoneutils.replaceAllNumbers(sb.toString()));
			
			final NgnPhoneNumber phoneNumberObj = new NgnPhoneNumber(sendToNumber);
			striped = phoneNumberObj.getNumber();
			
			getSupportActionBar().setBackgroundDrawable(
					new ColorDrawable(PhoneUtils.getIndexedValue(striped)));
			UiUtils.setStatusBarTint(AdHocMessageFragment.this, PhoneUtils
					.getIndexedValue(striped));
			headerColor = PhoneUtils.getIndexedValue(striped);
			

			if (recipientEditText.getObjects().size() == 1) {
				NgnPhoneNumber phoneNumberObj1 = new NgnPhoneNumber(sendToNumber);
				String striped1 = phoneNumberObj1.getNumber();				

				getSupportActionBar().setSubtitle(phoneutils.replaceAllNumbers(striped1));
			} else if (recipientEditText.getObjects().size() > 1) {
				getSupportActionBar()
				.setSubtitle(
						recipientEditText.getObjects()
						.size()
						+ " "
						+ getResources()
						.getString(
								com.ixvolia.ello.R.string.people));
			}
		} else {
			sendToName = null;
			sendToNumber = null;
			sendToContactId = 0;
			getSupportActionBar().setTitle(getResources().getString(com.ixvolia.ello.R.string.new_message));
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			// Reset the subtitle recipient count
            getSupportActionBar().setSubtitle(
                    null);
			getSupportActionBar().setBackgroundDrawable(
					new ColorDrawable(getResources().getColor(
							R.color.ColorPrimary)));
			UiUtils.setStatusBarTint(AdHocMessageFragment.this, getResources().getColor(
					R.color.ColorPrimary));
			headerColor = getResources().getColor(R.color.ColorPrimary);
		}
		setTransitionText();
	}

	@Override
	public void onRecipientsCountChanged() {
		boolean isGroupMessaging = SmartChatEngine.getInstance()
				.getConfigurationService()
				.getBoolean(
						"MMS_GROUP_MMS",
						NgnConfig.groupMessagingEnabled);
		Logger.debug("SmartChat:AdHocMessageFragment", "isGroupMessaging : " + isGroupMessaging +
				" hasAttachment : " + hasAttachment +
				" searchContact.getRecipientsCount() : " + recipientEditText.getRecipientsCount());
		if (((isGroupMessaging && (hasAttachment || recipientEditText
				.getRecipientsCount() > 1)))) {
			if (recipientEditText.getRecipientsCount() == 2
					&& recipientsChanged == false) {
				Toast.makeText(
						AppContext.getContext(),
						com.ixvolia.ello.R.string.toast_converting_to_mm_message,
						Toast.LENGTH_SHORT).show();
				recipientsChanged = true;
			}
		}
	}

	@Override
	public void onRecipientValidated(boolean result) {

		isValidRecipient = result;

		displayAdHocInvalidRecipientDialog();
	}

	/**
	 * Implemented in onCreate to pass a tapped suggestion on to setNumberForToField.
	 */
	interface RecipientSelectionListener {
		void onRecipientSelected(String contactName, String phoneNumber, int contactId);
	}

	/**
	 * Debounces typing in the recipient field and routes the text to a name or number search. The
	 * before and on callbacks check changed characters for separators.
	 */
	private class SearchNumberFormattingWatcher implements TextWatcher {
		/*
		 * Track whether we are doing the change for stop recursive afterChange
		 * events
		 */
		private boolean selfChange = false;
		private boolean stopFormatting;
		private Editable lastEditable;

		public SearchNumberFormattingWatcher() {
			// Uses the configured country code; a null code makes the other constructor throw
			// IllegalArgumentException.
			this(ConfigStore.Identity.getCountryCode());
			Logger.info("SmartChat:SearchNumberFormattingTextWatcher", "SearchNumberFormattingTextWatcher called");
		}

		/**
		 * Set the locale specific representation of the country code.
		 */
		public SearchNumberFormattingWatcher(String countryCode) {
			super();
			Logger.info("SmartChat:SearchNumberFormattingTextWatcher", "SearchNumberFormattingTextWatcher called : countryCode : " + countryCode);

			if (countryCode == null) {
				throw new IllegalArgumentException();
			}

			PhoneNumberUtil.getInstance().getAsYouTypeFormatter(countryCode);
		}

		@Override
		public synchronized void afterTextChanged(Editable s) {
			// Stores the latest text for searchContacts and restarts the 200 ms debounce.
			lastEditable = s;

			/*
			 * Remove any pending callbacks to searchRunnable
			 */
			delayHandler.removeCallbacks(searchRunnable);

			/* Run the search after a delay */
			delayHandler.postDelayed(searchRunnable, 200);

		}

		private void searchContacts() {
			Logger.info("SmartChat:SearchNumberFormattingTextWatcher", "SearchNumberFormattingTextWatcher : afterTextChanged >" + lastEditable);
			// Runs on the main thread from searchRunnable. Suggestions are cleared first, so empty
			// text leaves the list empty.
			adHocAdapter.clear();

			if (lastEditable.toString().isEmpty()) {
				Logger.info("SmartChat:SearchNumberFormattingTextWatcher", "searchContact afterTextChanged string is empty");
				return;
			}

			String str = lastEditable.toString().trim();
			// Double commas are removed before searching, so amy followed by two commas and a
			// space searches amy.
			if (str.contains(",,")) {
				Logger.debug("SmartChat:SearchNumberFormattingTextWatcher", "contains the pattern.");
				str = str.replaceAll(",,", "").trim();
			}

			Logger.debug("SmartChat:SearchNumberFormattingTextWatcher", "str: " + str);
			Logger.debug("SmartChat:SearchNumberFormattingTextWatcher", "str length: " + str.length());

			if (!str.isEmpty()) {
				Logger.info("SmartChat:SearchNumberFormattingTextWatcher", "SearchNumberFormattingTextWatcher : checking : str >" + str);
				boolean isChar = false;
				// One letter anywhere makes it a name search: jo5 searches names, while +1 650
				// searches numbers.
				for (int i = 0; i < str.length(); i++) {
					if (Character.isLetter(str.charAt(i))) {
						isChar = true;
						break;
					}
				}
				if (isChar) {
					Logger.info("SmartChat:SearchNumberFormattingTextWatcher", "SearchNumberFormattingTextWatcher : searchForName : str>" + str);
					searchForName(new String(str));
					return;
				} else {
					Logger.info("SmartChat:SearchNumberFormattingTextWatcher", "SearchNumberFormattingTextWatcher : searchForNumber : str>" + str);
					searchForNumber(new String(str));
				}
			}

			if(stopFormatting)
			{
				stopFormatting = (str.length() != 0);
				Logger.info("SmartChat:SearchNumberFormattingTextWatcher", "SearchNumberFormattingTextWatcher : mStopFormatting");
				return;
			}

			if (selfChange) {
				Logger.info("SmartChat:SearchNumberFormattingTextWatcher", "SearchNumberFormattingTextWatcher : mSelfChange");
			}
		}


		/**
		 * Text changed before while it is changing.
		 */
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
			Logger.info("SmartChat:SearchNumberFormattingTextWatcher", "SearchNumberFormattingTextWatcher : beforeTextChanged >" + s);
			// self change
			if (selfChange || stopFormatting) {
				Logger.info("SmartChat:SearchNumberFormattingTextWatcher", "SearchNumberFormattingTextWatcher : beforeTextChanged > return = " +	selfChange +" - "+stopFormatting);

				return;
			}
			// Here count is the number of characters about to be replaced, so the check looks at
			// text being removed.
			if (count > 0 && isInWrongPosition(s, start, count)) {
				Logger.info("SmartChat:SearchNumberFormattingTextWatcher", "SearchNumberFormattingTextWatcher : beforeTextChanged > mStopFormatting");
				markStopFormatting();
			}
		}

		/**
		 * Text is changing (due to user typing)
		 */
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			Logger.info("SmartChat:SearchNumberFormattingTextWatcher", "SearchNumberFormattingTextWatcher : onTextChanged >" + s);
			// self change
			if (selfChange || stopFormatting) {
				Logger.info("SmartChat:SearchNumberFormattingTextWatcher", "SearchNumberFormattingTextWatcher : onTextChanged > return");

				return;
			}

			// PhoneNumberUtils.isNonSeparator accepts only dialable characters. Typing a letter or
			// a hyphen therefore takes the first branch. Typing a digit, or deleting (count 0),
			// re-anchors the list above the bottom options.
			if (count > 0 && isInWrongPosition(s, start, count)) {
				Logger.info("SmartChat:SearchNumberFormattingTextWatcher", "SearchNumberFormattingTextWatcher : onTextChanged > mStopFormatting");

				markStopFormatting();
			}
			else
			{
				adjustListViewLayout(true);
			}
		}

		/**
		 * Returns true if any of the changed characters is a separator.
		 *
		 * @param s
		 * @param start
		 * @param count
		 */
		private boolean isInWrongPosition(CharSequence s, int start, int count) {
			// Returns true at the first character in the changed range that PhoneNumberUtils does
			// not treat as a non-separator.
			for (int i = start; i < start + count; i++)
				if (!PhoneNumberUtils.isNonSeparator(s.charAt(i)))
					return true;

			return false;
		}


		private void markStopFormatting() {
		}


	}
}
