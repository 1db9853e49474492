/*
 * Runs the screen for one message thread. It reads the contact, number and thread id from the
 * launching intent, builds a ConversationDetailAdapter over the thread, and wires the text
 * composer, attachment preview and send buttons inherited from ConversationActivity. Drafts travel
 * to DraftHelperService as intents that carry a DraftsMessageModel and a command number: they are
 * saved on pause, loaded on resume and on a new intent, and replies come back through onResult.
 * Picked media, contact cards and resent messages all pass through displayAttachment, and images
 * are decoded, and above the MMS size limit copied, on AsyncTasks. Much state is static in
 * ConversationActivity (threadId, nonContactNumber, recipients, resumed), so the order of
 * readIntentExtras against the draft save and load calls matters.
 */
package com.ixvolia.ello.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import com.ixvolia.android.incallui.InCallActivity;
import com.ixvolia.ello.ui.dialog.DialogFactory;
import com.ixvolia.ello.carrier.CarrierCustomizeUiHelper;
import com.ixvolia.ello.config2.ConfigStore;
import com.ixvolia.ello.message.DraftHelperService;
import com.ixvolia.ello.message.DraftMessageResultReceiver;
import com.ixvolia.ello.message.DraftsMessageModel;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.device.DeviceManager;
import com.selnevan.ello.device.TelephonyInfo;
import com.selnevan.ello.activation.Log2.Logger2;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.services.Preferences;
import com.selnevan.ello.ngn.services.sip.SipService;
import com.selnevan.ello.ngn.model.ConversationDetail;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.util.GeolocationUtils;
import com.selnevan.ello.ngn.util.NgnConfig;
import com.selnevan.ello.registration.CallController;
import com.selnevan.ello.registration.ChatException;
import com.selnevan.ello.registration.FeaturesUtil;
import com.selnevan.ello.registration.PhoneUtils;
import com.selnevan.ello.registration.RegistrationRules;
import com.selnevan.ello.ui.model.AttachmentInfo;
import com.selnevan.ello.ui.model.AudioAttachmentModel;
import com.selnevan.ello.ui.model.ContactAttachmentModel;
import com.selnevan.ello.ui.model.ImageAttachmentModel;
import com.selnevan.ello.ui.model.LocationAttachmentModel;
import com.selnevan.ello.ui.model.VideoAttachmentModel;
import app.compat.touch.SdkVersion;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Implements View.OnClickListener for the share button and the attachment thumbnail. It also
 * implements DraftMessageResultReceiver.ResultCallback so that replies to draft loads reach
 * onResult.
 */
public class ConversationDetailActivity extends ConversationActivity
  implements View.OnClickListener, DraftMessageResultReceiver.ResultCallback {
  /**
   * Created in onCreate and again in onNewIntent and handed to the adapter. A resend request on a
   * message row then refills the composer through resendMessage3.
   */
  private ResendListener resendListener;
  /**
   * Kept so checkClientVersion can tell whether a warning popup is already on screen and not stack
   * a second one. updateDisplayInfoOnContactUpdate dismisses it and sets it to null.
   */
  private AlertDialog clientWarningDialog = null;
  /**
   * The expired-client popup. setTransitionText2 dismisses it and sets it to null once the client
   * is no longer in the expired state.
   */
  private AlertDialog clientExpiredDialog = null;
  /**
   * Built fresh on each showBlockNumberDialog call. onPause dismisses it and sets it to null, so
   * it never outlives the window.
   */
  protected Dialog blockNumberDialog;

  /**
   * Views are not available at construction time, so all real setup waits for onCreate.
   */
  public ConversationDetailActivity()
  {
        // listener instance is created but never registered
        new View.OnClickListener()
        {
            public void onClick(View paramAnonymousView)
            {
                Logger2.info("SmartChat:ConversationDetailFragment", "switchKeyboardListener:  onClick  ");
                if (!ConversationActivity.dtmfKeypadVisible) {
                    ConversationDetailActivity.this.updateSendButton2();
                } else {
                    Logger2.info("SmartChat:ConversationDetailFragment", "DTMF keypad visible... Do not handle this touch");
                }
            }
        };
    Logger2.info("SmartChat:ConversationDetailFragment", "ConversationDetailFragment()");
}

  /**
   * Places a call for the thread without going through makeCall. A contact with two or more
   * numbers dials the thread's default call number from the message store, and otherwise
   * nonContactNumber is dialled. If that is null as well, a no-contact toast is shown. On dual-SIM
   * devices the number goes to DeviceManager.sendMessage with 1 and a call-route expiry timer
   * starts; on other devices initiateCall is used. The slot 1 menu path and the slot 2 row of the
   * SIM picker both end here.
   */
  private void formGroupConversationDetailList()
  {
    if ((contactId > 0) && (this.numberList != null) && (this.numberList.size() > 1))
    {
      Logger2.info("SmartChat:ConversationDetailFragment", "contactId > 0 && numberList != null && numberList.size() > 1");
      ArrayList<NgnPhoneNumber> mUniqueNumbers = new ArrayList<>();
      for (NgnPhoneNumber number : this.numberList) {
        if (!mUniqueNumbers.contains(number)) {
          mUniqueNumbers.add(number);
        }
      }

      // Stays null when the lookup throws NumberFormatException, and then no call is placed and no
      // toast appears.
      String defaultCallNumber = null;
      if (this.numberList.size() > 1) {
        try
        {
          defaultCallNumber =
                  SmartChatEngine.getInstance().getMessageStore().getDefaultCallNumber(ConversationActivity.threadId);
          Logger2.debug("SmartChat:ConversationDetailFragment", "sendMessage multi number defaultCallNumber: " + defaultCallNumber );
        }
        catch (NumberFormatException e)
        {
          Logger2.error("SmartChat:ConversationDetailFragment", "sendMessage Invalid thread Id so not proceeding." + e.toString());
          e.printStackTrace();
        }
      }
      Logger2.debug("SmartChat:ConversationDetailFragment", "defaultCallNumber : " + defaultCallNumber );
      if (defaultCallNumber != null)
      {
        Logger2.debug("SmartChat:ConversationDetailFragment", "initiate call for contact via TDM");
        if (PhoneUtils.isDualSim()) {
          DeviceManager.getInstance(this).sendMessage(this, defaultCallNumber, 1);
          PhoneUtils.startCallRouteExpiryTimer(this);
        } else {
          initiateCall(defaultCallNumber);
        }
      }
    }
    else if (nonContactNumber != null)
    {
      Logger2.debug("SmartChat:ConversationDetailFragment", "initiate call for non contact via TDM");
      if (PhoneUtils.isDualSim()) {
        DeviceManager.getInstance(this).sendMessage(this, nonContactNumber, 1);
        PhoneUtils.startCallRouteExpiryTimer(this);
      } else {
        initiateCall(nonContactNumber);
      }
    }
    else {
      Toast.makeText(this, getString(R.string.no_contact), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Empties both text fields, removes any attachment and forgets the cached draftText. onNewIntent
   * calls it after saving the old thread's draft, and DeleteMessagesTask calls it before closing
   * the screen, so the composer is empty for whatever comes next.
   */
  private void getCdvUri()
  {
    if (typeMessage != null) {
      typeMessage.setText("");
    }
    if (attachmentText != null) {
      attachmentText.setText("");
    }
    removeAttachment2();
    draftText = null;
  }

  /**
   * Sends DraftHelperService command 3 for this thread, with the same recipient choice as
   * loadDraftMessage. No receiver is attached, so no reply comes back to onResult. It is called
   * when saveDraftMessage finds an empty composer with no attachment, when the thumbnail is
   * long-pressed, at the start of every image attach, and before a delete closes the screen.
   */
  private void launchAppPermissionSettings() {
    Logger2.debug("SmartChat:ConversationDetailFragment", "Enter deleteDraftMessage");
    DraftsMessageModel draftsDataModel = new DraftsMessageModel();
    draftsDataModel.setGroupId(ConversationActivity.threadId);

    // Same recipient choice as in loadDraftMessage.
    if ((this.numberList != null) && (this.numberList.size() > 0) && (this.numberList.get(0) != null))
    {
      if (this.numberList.size() > 1) {
        try
        {
          String messagingNumber =
                  SmartChatEngine.getInstance().getMessageStore().getDefaultCallNumber(ConversationActivity.threadId);
          Logger2.info("SmartChat:ConversationDetailFragment", "getDraftMessage messagingNumber: " + messagingNumber );
          draftsDataModel.setPhoneNumber(new NgnPhoneNumber(messagingNumber));
        }
        catch (NumberFormatException e)
        {
          Logger2.warn("SmartChat:ConversationDetailFragment", "getDraftMessage Invalid thread Id so not proceeding.");
          e.printStackTrace();
        }
      } else {
        Logger2.info("SmartChat:ConversationDetailFragment", "getDraftMessage contactNumber: " + String.valueOf(this.numberList.get(0)));
        draftsDataModel.setPhoneNumber(this.numberList.get(0));
      }
    } else if (ConversationActivity.nonContactNumber != null) {
      draftsDataModel.setPhoneNumber(new NgnPhoneNumber(ConversationActivity.nonContactNumber));
    }
    Intent intent = new Intent(this, DraftHelperService.class);
    intent.putExtra("command", 3);
    intent.putExtra("draftsDataModel", draftsDataModel);
    startService(intent);
  }

  /**
   * Disables the text field, the share button, sendButton1 and, through setSendButtonEnabled, the
   * shared send state. The delete menu calls it on entering selection mode, so nothing can be
   * composed while messages are being picked. enableInput reverses it.
   */
  private void setTextHintEllo2()
  {
    if (typeMessage != null)
      typeMessage.setEnabled(false);
    if (shareButton != null)
      shareButton.setEnabled(false);
    sendButton1.setEnabled(false);
    setSendButtonEnabled(false);
  }

  /**
   * Dismisses the client-expired popup if it is showing and drops the reference.
   * checkClientVersion calls it in the warning period and in the normal state.
   */
  private void setTransitionText2()
  {
    if ((clientExpiredDialog != null) && (clientExpiredDialog.isShowing())) {
      clientExpiredDialog.dismiss();
      clientExpiredDialog = null;
    }
  }

  /**
   * Dismisses the version warning popup if it is showing and drops the reference.
   * checkClientVersion calls it in the expired and normal states, so only the popup that matches
   * the current state stays up.
   */
  private void updateDisplayInfoOnContactUpdate() {
    if ((clientWarningDialog != null) && (clientWarningDialog.isShowing())) {
      clientWarningDialog.dismiss();
      clientWarningDialog = null;
    }
  }

  /**
   * Leaves selection mode from outside the menu. It closes the delete confirmation and the
   * adapter's own dialogs, re-enables input, unchecks every cached item, clears the adapter's
   * selection and restores the normal action bar. onResume calls it when the app is not the
   * default SMS app, the same condition under which the delete menu shows a snackbar instead.
   */
  private void dismissDeleteOptions()
  {
    Logger2.debug("SmartChat:ConversationDetailFragment", "Enter dismissDeleteOptionsWhenNotDefault");
    if ((selectionDialog != null) && (selectionDialog.isShowing())) {
      selectionDialog.dismiss();
    }
    if ((conversationAdapter.alertDialog != null) && (conversationAdapter.alertDialog.isShowing())) {
      conversationAdapter.alertDialog.dismiss();
    }
    if ((conversationAdapter.dialog != null) && (conversationAdapter.dialog.isShowing())) {
      conversationAdapter.dialog.dismiss();
    }
    enableInput();
    // Each cached item's checked flag is cleared as well as the adapter's selected set, so no row
    // shows a stale tick after notifyDataSetChanged.
    Iterator<ConversationDetail> localIterator = conversationDetailCache.iterator();

    while (localIterator.hasNext()) {
      ConversationDetail conversationDetailItem = localIterator.next();
      conversationDetailItem.checked = false;
    }
    conversationAdapter.allSelected = false;
    conversationAdapter.clearSelectedItems();
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowCustomEnabled(false);
    conversationAdapter.checkboxVisible = false;
    actionModeActive = false;
    // Rebuilds the menu, so onCreateOptionsMenu sees actionModeActive as false and shows the call
    // item again.
    invalidateOptionsMenu();

    conversationAdapter.notifyDataSetChanged();
  }

  /**
   * Undoes setTextHintEllo2 for the text field and the share button. The send button is left to
   * updateSendButton2, which applies its own rules instead of enabling the button outright.
   */
  private void enableInput() {
    if (typeMessage != null)
      typeMessage.setEnabled(true);
    if (shareButton != null)
      shareButton.setEnabled(true);
    updateSendButton2();
  }

  /**
   * Asks DraftHelperService, with command 2, for the stored draft of this thread and recipient.
   * Each call makes a new DraftMessageResultReceiver whose Handler is bound to the calling
   * thread's looper, with this activity as callback, so the reply arrives in onResult. onStop and
   * onNewIntent clear that callback so a late reply is dropped.
   */
  private void loadDraftMessage()
  {
    Logger2.debug("SmartChat:ConversationDetailFragment", "Enter getDraftMessage..");
    draftResultReceiver = new DraftMessageResultReceiver(new Handler());
    draftResultReceiver.setCallback(this);

    DraftsMessageModel draftsDataModel = new DraftsMessageModel();
    draftsDataModel.setGroupId(ConversationActivity.threadId);

    // Recipient choice: a contact with two or more numbers gets the message store's default call
    // number for the thread, a contact with exactly one gets that number, and otherwise
    // nonContactNumber is used. If all of these are missing, the model goes out with only the
    // group id set.
    if ((this.numberList != null) && (this.numberList.size() > 0) && (this.numberList.get(0) != null))
    {
      if (this.numberList.size() > 1) {
        try
        {
            String messagingNumber = SmartChatEngine.getInstance().getMessageStore().getDefaultCallNumber(ConversationActivity.threadId);
            Logger2.info("SmartChat:ConversationDetailFragment", "getDraftMessage messagingNumber: " + messagingNumber );
            draftsDataModel.setPhoneNumber(new NgnPhoneNumber(messagingNumber));
        }
        catch (NumberFormatException e)
        {
          Logger2.warn("SmartChat:ConversationDetailFragment", "getDraftMessage Invalid thread Id so not proceeding.");
          e.printStackTrace();
        }
      } else {
        Logger2.info("SmartChat:ConversationDetailFragment", "getDraftMessage contactNumber: " + String.valueOf(this.numberList.get(0)));
        draftsDataModel.setPhoneNumber(this.numberList.get(0));
      }
    } else if (nonContactNumber != null) {
      draftsDataModel.setPhoneNumber(new NgnPhoneNumber(nonContactNumber));
    }
    Intent intent = new Intent(this, DraftHelperService.class);
    intent.putExtra("draftsDataModel", draftsDataModel);
    intent.putExtra("command", 2);
    intent.putExtra("receiver", draftResultReceiver);
    startService(intent);
  }

  /**
   * Marks a list build as pending, clears the list screen's forceRefresh flag and asks the base
   * class to rebuild the whole conversation view. onCreate and onNewIntent call it right after
   * creating the adapter, so the rebuild fills the new adapter.
   */
  private void formConversationList() {
    Logger2.debug("SmartChat:ConversationDetailFragment", "Enter handleConvDetailListForming ");
    ConversationActivity.listFormingPending = true;
    ConversationListActivity.forceRefresh = false;
    refreshAllConversationDetailView2(true, false, -1, -1, 3);
    Logger2.debug("SmartChat:ConversationDetailFragment", "Exit handleConvDetailListForming ");
  }

  /**
   * Returns true when the message store has no thread for threadId, and in that case shows a toast
   * and closes the screen. isActivityFinished is set before finish, so a draft reply that arrives
   * during shutdown is ignored by onResult.
   */
  private boolean isThreadMissing() {
    boolean isThreadDoesNotExists = !SmartChatEngine.getInstance().getMessageStore().threadExists(threadId);

    Logger2.debug("SmartChat:ConversationDetailFragment", "isThreadDoesNotExists: " + isThreadDoesNotExists);
    if (isThreadDoesNotExists)
    {
      Toast.makeText(this, getString(R.string.toast_no_conversation), Toast.LENGTH_LONG).show();

      isActivityFinished = true;
      finish();
    }
    return isThreadDoesNotExists;
  }

  /**
   * Runs after a delete that leaves the thread in place. It posts a refresh to viewUpdateHandler
   * as what 4, with needs_refresh true and message_status "delete", and takes the action bar out
   * of selection mode. Below KitKat it also posts what 10 to the mark-read handler, and both
   * messages go out after 2000 ms. From KitKat on, only the refresh is sent, at once.
   */
  private void markAsRead() {
    if (conversationAdapter != null) {
      Message msg = viewUpdateHandler.obtainMessage(4);
      Bundle data = new Bundle();
      data.putBoolean("needs_refresh", true);
      data.putString("message_status", "delete");
      msg.setData(data);

      if (!PhoneUtils.isKitKatOrHigher()) {
        handler.sendEmptyMessageDelayed(10, 2000L);
        viewUpdateHandler.sendMessageDelayed(msg, 2000L);
      } else {
        Logger2.info("SmartChat:ConversationDetailFragment", "no need to handle for kit kat, marked bas read by library.");
        viewUpdateHandler.sendMessage(msg);
      }
    }
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowCustomEnabled(false);

    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(headerColor));
    UiUtils.setStatusBarTint(this, headerColor);
    conversationAdapter.checkboxVisible = false;

    invalidateOptionsMenu();
  }

  /**
   * Stores the composer as the thread's draft through DraftHelperService command 1, and saves
   * nothing if the thread no longer exists. The trimmed body comes from attachmentText when
   * hasAttachment is set, and from typeMessage otherwise. With an attachmentModel, its URI and
   * MIME type are saved even when the body is empty. With no attachmentModel and an empty body,
   * command 3 is sent through launchAppPermissionSettings and nothing is saved. For example, "   "
   * typed with no attachment trims to "" and takes the command 3 path.
   */
  private void saveDraftMessage() {
    Logger2.debug("SmartChat:ConversationDetailFragment", "Enter saveDraftsMessage");

    boolean isThreadExists = SmartChatEngine.getInstance().getMessageStore().threadExists(threadId);
    if (!isThreadExists) {
      Logger2.debug("SmartChat:ConversationDetailFragment", "Thread does not exists. Do not save any draft message");
      return;
    }
    // Holds at most one number, chosen as in loadDraftMessage.
    ArrayList<NgnPhoneNumber> recipients = new ArrayList<>();
    if ((this.numberList != null) && (this.numberList.size() > 0) && (this.numberList.get(0) != null))
    {
      if (this.numberList.size() > 1) {
        try {
          String messagingNumber =
                  SmartChatEngine.getInstance().getMessageStore().getDefaultCallNumber(ConversationActivity.threadId);
          Logger2.info("SmartChat:ConversationDetailFragment", "saveDraftsMessage multi number messagingNumber: " + messagingNumber);
          recipients.add(new NgnPhoneNumber(messagingNumber));
        }
        catch (NumberFormatException e)
        {
          Logger2.warn("SmartChat:ConversationDetailFragment", "saveDraftsMessage Invalid thread Id so not proceeding.");
          e.printStackTrace();
        }
      } else {
        Logger2.debug("SmartChat:ConversationDetailFragment", "saveDraftsMessage contactNumber: " + String.valueOf(this.numberList.get(0)));
        recipients.add(this.numberList.get(0));
      }
    } else if (nonContactNumber != null) {
      Logger2.debug("SmartChat:ConversationDetailFragment", "saveDraftsMessage mNonContactNumber: " + nonContactNumber );
      recipients.add(new NgnPhoneNumber(nonContactNumber));
    }
      else {
      Logger2.debug("SmartChat:ConversationDetailFragment", "should not come here.. Something wrong with contact!");
    }
    String message = null;
    if (!hasAttachment) {
      message = typeMessage.getText().toString().trim();
    } else {
      message = attachmentText.getText().toString().trim();
    }
    Logger2.debug("SmartChat:ConversationDetailFragment", "message: " + message );
    DraftsMessageModel draftsDataModel = new DraftsMessageModel();
    draftsDataModel.setGroupId(ConversationActivity.threadId);
    draftsDataModel.setRecipients(recipients);

    if (attachmentModel != null) {
      Logger2.debug("SmartChat:ConversationDetailFragment", "attachmentUri: " + attachmentModel.getUri() + " attachment contentType: " + attachmentModel.getContentType());
      draftsDataModel.setAttachmentUri(attachmentModel.getUri());
      draftsDataModel.setMimeType(attachmentModel.getContentType());
    } else if ((message != null) && (message.trim().length() == 0)) {
      launchAppPermissionSettings();
      return;
    }

    draftsDataModel.setBody(message);
    Intent intent = new Intent(this, DraftHelperService.class);
    intent.putExtra("command", 1);
    intent.putExtra("draftsDataModel", draftsDataModel);
    startService(intent);
  }

  /**
   * Chooses the composer hint from registration state. The text_sms_hint string is used when Wi-Fi
   * SMS is registered, SIP is registered and cellular is not preferred; otherwise the hint id
   * comes from CarrierCustomizeUiHelper. It runs on create, on a new intent and whenever
   * typeMessage becomes empty, so the hint follows registration changes.
   */
  private void setTextHint()
  {
    Logger2.debug("SmartChat:ConversationDetailFragment", "setTextHintEllo()");
    if ((RegistrationRules.FeatureTags.wifiSmsRegistered) && (SipService.registered) && (!RegistrationRules.isCellularPreferred()))
    {
      Logger2.debug("SmartChat:ConversationDetailFragment", "setTextHintEllo() set hint text_message_hint_wifi");
      typeMessage.setHint(R.string.text_sms_hint);
    } else {
      Logger2.debug("SmartChat:ConversationDetailFragment", "setTextHintEllo() set hint text_message_hint");
      typeMessage.setHint(CarrierCustomizeUiHelper.getInstance(this).getSmsHintTextId());
    }
  }

  /**
   * Shows or hides the camera/gallery bar. Each call first recolours the bar: the background
   * becomes a darker shade of headerColor and, on Lollipop and later, the tint becomes headerColor
   * itself, so the bar matches the current header.
   */
  private void toggleAttachmentBar() {
    RelativeLayout attachmentBar = (RelativeLayout)findViewById(R.id.bottom_image_source_bar);
    attachmentBar.setBackgroundColor(UiUtils.darkenColor(headerColor));

    if(SdkVersion.isAtLeastLollipop()) {
      attachmentBar.setBackgroundTintList(ColorStateList.valueOf(headerColor));
    }
    if (attachmentBar.getVisibility() == View.VISIBLE)
      attachmentBar.setVisibility(View.GONE);
    else
      attachmentBar.setVisibility(View.VISIBLE);
  }

  /**
   * Confirms blocking nonContactNumber in a dialog without a title (window feature 1 is
   * Window.FEATURE_NO_TITLE). For a saved contact the message names the contact through the
   * contact store's display-name lookup; otherwise it shows the raw number.
   */
  private void showBlockNumberDialog()
  {
    Logger2.info("SmartChat:ConversationDetailFragment", "show_block_number_pop_up");

    this.blockNumberDialog = new Dialog(this);
    this.blockNumberDialog.requestWindowFeature(1);
    this.blockNumberDialog.setContentView(R.layout.custom_dialog_block_number);

    TextView alertMessage =
            (TextView)this.blockNumberDialog.findViewById(R.id.mTxt1);
    CheckBox delete_chk = (CheckBox)this.blockNumberDialog.findViewById(R.id.mChk_delete);

    String blockedContact = nonContactNumber;

    if (contactId > 0)
    {
      blockedContact =
              SmartChatEngine.getInstance().getContactStore().getDisplayNameForNumber(nonContactNumber);
    }
    Logger2.info("SmartChat:ConversationDetailFragment", "blockedContact : " + blockedContact);
    alertMessage.setText(getString(R.string.number_will_be_blocked_title, new Object[] { blockedContact }));
    Button dialogCancelButton = (Button)this.blockNumberDialog.findViewById(R.id.dialog_cancel_btn);
    dialogCancelButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View paramAnonymousView)
      {
        blockNumberDialog.dismiss();
      }
    });
    Button dialogButtonBlock = (Button)this.blockNumberDialog.findViewById(R.id.dialog_block_btn);
    dialogButtonBlock.setOnClickListener(new View.OnClickListener()
    {
      // If the delete box is ticked, a DeleteMessagesTask with both flags true removes the whole
      // thread, locked messages included. The number is then blocked only if it is not blocked
      // yet, a toast names the contact or number in either case, and the screen closes.
      public void onClick(View paramAnonymousView)
      {
        Logger2.info("SmartChat:ConversationDetailFragment", "dialogButtonBlock clicked");
        blockNumberDialog.dismiss();
        if (delete_chk.isChecked()) {
          Logger2.info("SmartChat:ConversationDetailFragment", "Delete option is selected, delete all messages and add contact/number to block list");
          new ConversationDetailActivity.DeleteMessagesTask(true, true).execute(new Void[0]);
        } else {
          Logger2.info("SmartChat:ConversationDetailFragment", "Delete option is not selected, just add contact/number to block list");
        }

        // The toast uses the display name only when the store finds a contact with a positive id
        // for the number.
        String contactInfo = nonContactNumber;
        NgnContact contact = SmartChatEngine.getInstance().getContactStore().findContactByNumber(nonContactNumber);
        if ((contact != null) && (contact.getContactId() > 0)) {
          contactInfo = contact.getDisplayName();
        }
        if (!SmartChatEngine.getInstance().getMessageStore().isNumberBlocked(nonContactNumber)) {
          SmartChatEngine.getInstance().getMessageStore().blockNumber(nonContactNumber);
          Toast.makeText(ConversationDetailActivity.this, getString(R.string.toast_blocked_number, contactInfo), Toast.LENGTH_SHORT).show();
        } else {
          Toast.makeText(ConversationDetailActivity.this, getString(R.string.toast_already_blocked_number, contactInfo), Toast.LENGTH_SHORT).show();
        }
        finish();
      }
    });
    this.blockNumberDialog.show();
  }

  /**
   * Asks the user to confirm deleting the selection. The text says the whole conversation when
   * select-all is ticked, one message when one item is selected, and "N messages" otherwise; for
   * example, 3 selected items give "3 " followed by the plural string. deleteLockedMessages is
   * reset to false first, so a tick from an earlier dialog does not carry over.
   */
  private void showDeleteAllDialog() {
    deleteLockedMessages = false;
    selectionDialog = new Dialog(this);
    selectionDialog.requestWindowFeature(1);
    selectionDialog.setContentView(R.layout.custom_dialog_delete_conversation);
    TextView alertMessage = (TextView)selectionDialog.findViewById(R.id.mTxt2);
    if (selectAllCheckBox.isChecked()) {
      alertMessage.setText(getResources().getString(R.string.this_conv_will_be_deleted));
    }
    else if (conversationAdapter.getSelectedItems().size() == 1) {
      alertMessage.setText(getResources().getString(R.string.onemessage_will_be_deleted));
    } else {
      alertMessage.setText(conversationAdapter.getSelectedItems().size() + " " +
              getResources().getString(R.string.messages_will_be_deleted));
    }
    Button dialogCancelButton = (Button)selectionDialog.findViewById(R.id.dialog_cancel_btn);
    Button dialogButtonDelete = (Button)selectionDialog.findViewById(R.id.dialog_delete_btn);
    CheckBox deleteLockedChk = (CheckBox)selectionDialog.findViewById(R.id.mChk_locked);
    // The locked checkbox appears only when the selection holds a locked message, so
    // deleteLockedMessages can become true only in that case.
    boolean isAnyLocked = UiUtils.containsLockedMessage(this.conversationAdapter.getSelectedItems());
    Logger2.debug("SmartChat:ConversationDetailFragment", "show_delete_all_popup onClick isLocked: " + isAnyLocked );

    if (isAnyLocked) {
      deleteLockedChk.setVisibility(0);
    }
    else {
      deleteLockedChk.setVisibility(8);
    }
    deleteLockedChk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      public void onCheckedChanged(CompoundButton paramAnonymousCompoundButton, boolean paramAnonymousBoolean)
      {
        if (paramAnonymousBoolean)
          ConversationDetailActivity.this.deleteLockedMessages = true;
        else
          ConversationDetailActivity.this.deleteLockedMessages = false;
      }
    });
    dialogCancelButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View paramAnonymousView)
      {
        selectionDialog.dismiss();
      }
    });
    dialogButtonDelete.setOnClickListener(new View.OnClickListener()
    {
      // The dialog closes before the task starts. The task copies deleteLockedMessages and the
      // select-all state into its constructor, so later changes to either have no effect on it.
      public void onClick(View paramAnonymousView)
      {
        selectionDialog.dismiss();
        Logger2.debug("SmartChat:ConversationDetailFragment", "onClick deleteLockedMsg: " + deleteLockedMessages + " mChk_all.isChecked(): " + selectAllCheckBox.isChecked());
        try {
          new ConversationDetailActivity.DeleteMessagesTask(deleteLockedMessages, selectAllCheckBox.isChecked()).execute(new Void[0]);
        } catch (Exception e) {
          Logger2.error("SmartChat:ConversationDetailFragment", "Exception in deleting messages: " + e.getMessage());
          Toast.makeText(ConversationDetailActivity.this, getResources().getString(R.string.error_deleting_messages), Toast.LENGTH_SHORT).show();
        }
      }
    });
    selectionDialog.show();
  }

  /**
   * Lets the user pick a SIM slot for a call. The slot 1 row runs deleteDraftMessage, which calls
   * makeCall with 0, and the slot 2 row runs formGroupConversationDetailList, which on dual-SIM
   * devices passes 1 to DeviceManager. The labels are tinted with sim1_color and sim2_color, the
   * same colours clearComposer gives the composer labels.
   */
  private void showDualSimDialog() {
    final Dialog dialog = new Dialog(this);
    dialog.requestWindowFeature(1);
    dialog.setContentView(R.layout.custom_popup_cdv_call_dualsim);

    LinearLayout sim1Layout = (LinearLayout)dialog.findViewById(R.id.mLySIM1);
    LinearLayout sim2Layout = (LinearLayout)dialog.findViewById(R.id.mLySIM2);

    Button cancelBtn = (Button)dialog.findViewById(R.id.mBtn_cancel);
    AppCompatTextView sim1 = (AppCompatTextView) dialog.findViewById(R.id.mTxtSIM1);
    AppCompatTextView sim2 = (AppCompatTextView) dialog.findViewById(R.id.mTxtSIM2);

    sim1.setSupportBackgroundTintList(ColorStateList
            .valueOf(AppContext.getAppContext().getResources()
                    .getColor(R.color.sim1_color)));

    sim2.setSupportBackgroundTintList(ColorStateList
            .valueOf(AppContext.getAppContext().getResources()
                    .getColor(R.color.sim2_color)));


    sim1Layout.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View paramAnonymousView)
      {
        deleteDraftMessage();
        dialog.dismiss();
      }
    });
    sim2Layout.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View paramAnonymousView)
      {
        formGroupConversationDetailList();
        dialog.dismiss();
      }
    });
    cancelBtn.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View paramAnonymousView)
      {
        dialog.dismiss();
      }
    });
    dialog.show();
  }

  /**
   * Prepares the thumbnail progress dialog without showing it, and starts a HandlerThread named
   * MarkAsReadThread at priority 10, which is Process.THREAD_PRIORITY_BACKGROUND. Its looper backs
   * the MarkReadHandler stored in handler, so what 10 posts from onStart, onNewIntent and
   * markAsRead run off the UI thread. onCreate calls this before anything posts to handler.
   */
  private void startHandlerThreads() {
    Logger2.info("SmartChat:ConversationDetailFragment", "startHandlerThreads");
    progressDialog = DialogFactory.ProgressDialogs.createProgressDialog(this, getResources().getString(R.string.progress_creating_thumbnail));
    HandlerThread markAsReadThread = new HandlerThread("MarkAsReadThread", 10);
    markAsReadThread.start();
    markAsReadLooper = markAsReadThread.getLooper();
    handler = new MarkReadHandler(markAsReadLooper);
  }

  /**
   * Lays out the SIM-specific composer rows; it does not clear any text. On a dual-SIM device each
   * slot's row and label are shown only when that slot's state is 5
   * (TelephonyManager.SIM_STATE_READY), and the text field gets the taller dual minimum height
   * only when both slots are ready. For example, slot 0 ready and slot 1 absent shows row 1 only,
   * at normal height. On a single-SIM device row 2 and both labels are hidden, and the main row
   * gets the normal height.
   */
  private void clearComposer()
  {
    RelativeLayout layout = (RelativeLayout)findViewById(R.id.editTextLayout);
    RelativeLayout layout_1 = (RelativeLayout)findViewById(R.id.editTextLayout_1);
    RelativeLayout layout_2 = (RelativeLayout)findViewById(R.id.editTextLayout_2);
    AppCompatTextView sim1_label = (AppCompatTextView)findViewById(R.id.sim1_label);
    AppCompatTextView sim2_label = (AppCompatTextView)findViewById(R.id.sim2_label);

    if (PhoneUtils.isDualSim()) {
      if (TelephonyInfo.getInstance(this).getSimState(0) == 5) {
        layout_1.setVisibility(View.VISIBLE);
        sim1_label.setVisibility(View.VISIBLE);

        sim1_label.setSupportBackgroundTintList(ColorStateList
                .valueOf(AppContext.getAppContext().getResources()
                        .getColor(R.color.sim1_color)));

      } else {
        layout_1.setVisibility(View.GONE);
        sim1_label.setVisibility(View.GONE);
      }
      if (TelephonyInfo.getInstance(this).getSimState(1) == 5) {
        layout_2.setVisibility(View.VISIBLE);
        sim2_label.setVisibility(View.VISIBLE);
        sim2_label.setSupportBackgroundTintList(ColorStateList
                .valueOf(AppContext.getAppContext().getResources()
                        .getColor(R.color.sim2_color)));
      } else {
        layout_2.setVisibility(View.GONE);
        sim2_label.setVisibility(View.GONE);
      }
      if ((TelephonyInfo.getInstance(this).getSimState(0) == 5) && (TelephonyInfo.getInstance(this).getSimState(1) == 5))
      {
        typeMessage.setMinimumHeight((int)getResources().getDimension(R.dimen.input_bar_edit_box_height_dual));
      }
      else {
        typeMessage.setMinimumHeight((int)getResources().getDimension(R.dimen.input_bar_edit_box_height));
      }
    } else {
      layout_2.setVisibility(View.GONE);
      layout.getLayoutParams().height = ((int)getResources().getDimension(R.dimen.input_bar_edit_box_height));

      sim1_label.setVisibility(View.GONE);
      sim2_label.setVisibility(View.GONE);
    }
  }

  /**
   * Places a call through makeCall(number, 0), but only when one of the two FeaturesUtil calling
   * checks passes; otherwise it does nothing at all. The number is chosen as in
   * formGroupConversationDetailList: the thread's default call number for a multi-number contact,
   * else nonContactNumber, with a no-contact toast when that is null.
   */
  private void deleteDraftMessage()
  {
    if ((FeaturesUtil.isWiFiCallingEnabled(getApplicationContext())) || (FeaturesUtil.isElloCallingFeatureEnabled(getApplicationContext())))
    {
      if ((contactId > 0) && (this.numberList != null) && (this.numberList.size() > 1))
      {
        Logger2.info("SmartChat:ConversationDetailFragment", "contactId > 0 && numberList != null && numberList.size() > 1");
        ArrayList<NgnPhoneNumber> mUniqueNumbers = new ArrayList<>();
        for (NgnPhoneNumber number : this.numberList) {
          if (!mUniqueNumbers.contains(number)) {
            mUniqueNumbers.add(number);
          }
        }

        String defaultCallNumber = null;
        if (this.numberList.size() > 1) {
          try
          {
            defaultCallNumber =
                    SmartChatEngine.getInstance().getMessageStore().getDefaultCallNumber(ConversationActivity.threadId);
            Logger2.debug("SmartChat:ConversationDetailFragment", "sendMessage multi number defaultCallNumber: " + defaultCallNumber );
          }
          catch (NumberFormatException e)
          {
            Logger2.error("SmartChat:ConversationDetailFragment", "sendMessage Invalid thread Id so not proceeding." + e.toString());
            e.printStackTrace();
          }
        }
        Logger2.debug("SmartChat:ConversationDetailFragment", "defaultCallNumber : " + defaultCallNumber );
        if (defaultCallNumber != null)
          makeCall(defaultCallNumber, 0);
      }
      else
      {
        if (nonContactNumber != null)
          makeCall(nonContactNumber, 0);
        else
          Toast.makeText(this, getString(R.string.no_contact), Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Routes picker and camera results into displayAttachment by request code, with attachment type
   * 1 for image, 2 for video, 3 for audio and 4 for contact card. Request code 1 sets the chat
   * wallpaper instead. Only results with resultCode -1 (RESULT_OK) are read; any other result just
   * calls setBodyEditText with the current bodyEditText.
   */
  public void onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    super.onActivityResult(requestCode, resultCode, intent);
    Logger2.info("SmartChat:ConversationDetailFragment", "Enter onActivityResult");
    if (resultCode == -1)
      switch (requestCode) {
        case 10:
          Uri imageUri = null;
          // An intent that carries a data URI is used directly. With no intent, or no data, the
          // URI prepared before the camera launch (cameraImageUri, restored from saved state in
          // onCreate) is used, then cleared so a later result cannot pick it up again.
          if ((intent != null) && ((intent == null) || (intent.getData() != null))) {
            imageUri = intent.getData();
            if ((imageUri == null) && (intent.getExtras() != null) &&
                    ((intent.getExtras().get("data") instanceof Bitmap))) {
              Logger2.debug("SmartChat:ConversationDetailFragment", "imageUri = null, Create URI from Intent");
              imageUri = createUriFromPhotoIntent(intent);
            }
          } else {
            Logger2.debug("SmartChat:ConversationDetailFragment", "REQUEST_CODE_TAKE_PICTURE uri with data null: " + cameraImageUri);
            imageUri = cameraImageUri;
            cameraImageUri = null;
          }
          Logger2.debug("SmartChat:ConversationDetailFragment", "imageUri : " + imageUri);
          displayAttachment(imageUri, 1, false, null, 0);
          break;
      case 12:
          // A multi-select picker can return ClipData without a data URI. Only the first item is
          // used, and a toast warns when more than one item was picked.
          imageUri = intent.getData();
          if (imageUri == null) {
              ClipData mData = intent.getClipData();
              if (mData != null) {
                  if (mData.getItemCount() > 1) {
                      Logger2.debug("SmartChat:ConversationDetailFragment", "Show Toast");
                      Toast.makeText(this, getResources()
                              .getString(R.string.only_one_attachment_allowed), Toast.LENGTH_SHORT)
                              .show();
                  }
                  ClipData.Item item = mData.getItemAt(0);
                  imageUri = item.getUri();
              }
          }
          Logger2.debug("SmartChat:ConversationDetailFragment", "REQUEST_CODE_CHOOSE_PHOTO; imageUri : " + imageUri);
          displayAttachment(imageUri, 1, false, null, 0);
          break;
        case 11:
        // Request codes 11 and 13 both return a video URI in getData and share the video path.
        case 13:
          Uri videoUri = intent.getData();
          Logger2.debug("SmartChat:ConversationDetailFragment", "REQUEST_CODE_SHOOT_VIDEO||REQUEST_CODE_CHOOSE_VIDEO: videoUri : " + videoUri);
          displayAttachment(videoUri, 2, false, null, 0);
          break;
      case 17:
          Uri contactInfoUri = intent.getData();
          Logger2.debug("SmartChat:ConversationDetailFragment", "REQUEST_CODE_SHARE_CONTACT contact data : " + contactInfoUri);
          displayAttachment(contactInfoUri, 4, false, null, 0);
          break;
        case 14:
          // The ringtone picker returns its choice as the PICKED_URI extra. Picking the system
          // default ringtone attaches nothing.
          Uri uri = (Uri)intent.getParcelableExtra("android.intent.extra.ringtone.PICKED_URI");
          Logger2.debug("SmartChat:ConversationDetailFragment", "REQUEST_CODE_SEND_SONG: uri : " + uri);
          if (Settings.System.DEFAULT_RINGTONE_URI.equals(uri)) {
            Logger2.info("SmartChat:ConversationDetailFragment", "Settings.System.DEFAULT_RINGTONE_URI.equals(audioUri)");
            break;
          }
          displayAttachment(uri, 3, false, null, 0);
          break;
        case 16:
          Uri audioUri = intent.getData();
          Logger2.debug("SmartChat:ConversationDetailFragment", "audioUri : " + audioUri);
          displayAttachment(audioUri, 3, false, null, 0);
          break;
      case 1:
          // The wallpaper path is stored before the drawable is built, so onCreate loads it next
          // time. On OutOfMemoryError it collects and retries twice; if the third attempt fails
          // too, the path stored before is put back.
          selectedImagePath = ImageAttachmentModel.getFilePathFromUri(this, intent.getData());
          if (selectedImagePath != null) {
              Logger2.debug("SmartChat:ConversationDetailFragment", "selectedImagePath : " + selectedImagePath);
              Preferences preferenceManager = SmartChatEngine.getInstance().getPreferences();
              String previousImagePath = preferenceManager.getString("PREF_SELECTED_WALLPAPER", NgnConfig.selectedWallpaper);
              preferenceManager.putStr("PREF_SELECTED_WALLPAPER", selectedImagePath);
              preferenceManager.commit();
              try {
                  BitmapDrawable drawable = new BitmapDrawable(selectedImagePath);
                  editLayout.setBackgroundDrawable(drawable);
              } catch (OutOfMemoryError mm1) {
                  Logger2.error("SmartChat:ConversationDetailFragment", "OutOfMemoryError : " + mm1.toString());
                  System.gc();
                  try {
                      BitmapDrawable drawable = new BitmapDrawable(selectedImagePath);
                      editLayout.setBackgroundDrawable(drawable);
                  } catch (OutOfMemoryError mm2) {
                      Logger2.error("SmartChat:ConversationDetailFragment", "OutOfMemoryError : " + mm1.toString());
                      System.gc();
                      try {
                          BitmapDrawable drawable = new BitmapDrawable(selectedImagePath);
                          editLayout.setBackgroundDrawable(drawable);
                      } catch (OutOfMemoryError mm3) {
                          Logger2.error("SmartChat:ConversationDetailFragment", "OutOfMemoryError : " + mm3.toString());
                          preferenceManager.putStr("PREF_SELECTED_WALLPAPER", previousImagePath);
                          preferenceManager.commit();
                      }
                  }
              }
          } else {
              Logger2.info("SmartChat:ConversationDetailFragment", "selectedImagePath is null");
          }
      }
      else
      {
        setBodyEditText(bodyEditText);
      }
      Logger2.info("SmartChat:ConversationDetailFragment", "Exit onActivityResult");
  }

  /**
   * Back unwinds one level at a time. Selection mode is closed first: every item is unchecked,
   * input is restored, and the ColorPrimary action bar and contact views come back. An open
   * attachment bar is hidden next. Only after that does the default handling leave the screen.
   */
  public void onBackPressed()
  {
    Logger2.info("SmartChat:ConversationDetailFragment", "onBackPressed()");
    RelativeLayout attachmentBar = (RelativeLayout)findViewById(R.id.bottom_image_source_bar);
    if (conversationAdapter.checkboxVisible)
    {
      Iterator<ConversationDetail> localIterator = conversationDetailCache.iterator();

      while (localIterator.hasNext()) {
        ConversationDetail conversationDetailItem = localIterator.next();
        conversationDetailItem.checked = false;
      }
      conversationAdapter.allSelected = false;
      conversationAdapter.clearSelectedItems();
      enableInput();
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setDisplayShowCustomEnabled(false);
      getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.ColorPrimary)));
      UiUtils.setStatusBarTint(this, getResources().getColor(R.color.ColorPrimary));

      conversationAdapter.checkboxVisible = false;

      actionModeActive = false;
      invalidateOptionsMenu();
      refreshDisplayName();
      setViewForContactOrNonContact();

      conversationAdapter.notifyDataSetChanged();
    } else if (attachmentBar.getVisibility() == View.VISIBLE) {
      attachmentBar.setVisibility(View.GONE);
    } else
      super.onBackPressed();
  }

  /**
   * Acts only on the share button's id; other views registered with this listener fall through.
   */
  public void onClick(View v)
  {
    int id = v.getId();
    Logger2.debug("SmartChat:ConversationDetailFragment", "onClick(View " + v + ", id " + id + ")...");
    if (id == R.id.share_button) {
      Logger2.info("SmartChat:ConversationDetailFragment", "Share button clicked");

      // Attaching media is refused while a call session is active and the pull-back service is
      // enabled; a toast explains this and the bar is left as it was.
      if ((CallController.hasActiveSession()) && (RegistrationRules.isPullBackServiceEnabled())) {
        Toast.makeText(this, R.string.toast_mms_attachment_during_wifi_call, Toast.LENGTH_SHORT).show();
        Logger2.info("SmartChat:ConversationDetailFragment", "MMS feature is not available during WiFi call.");
        return;
      }

        // Applies the same default-SMS-app check used by the composer and the menu: a non-default
        // app on KitKat or later gets the snackbar instead of the bar.
        if ((PhoneUtils.isKitKatOrHigher()) && (!PhoneUtils.isDefaultSmsApp())) {
          Logger2.info("SmartChat:ConversationDetailFragment", "ShowSnack ShareButton  ");
          showDefaultSmsSnackbar();
        } else {

          // The camera and gallery listeners are set again each time the bar opens. Both hide the
          // bar after launching by toggling it once more.
          toggleAttachmentBar();
          ImageButton camera = (ImageButton)findViewById(R.id.camera_source_button);
          ImageButton gallery = (ImageButton)findViewById(R.id.gallery_source_button);

          camera.setOnClickListener(new View.OnClickListener()
          {
            public void onClick(View paramAnonymousView)
            {
              // shouldShowRequestPermissionRationale returns false both before the first request
              // and after the user chose not to be asked again, so the stored
              // CAMERA_PERMISSION_REQ_FIRST_TIME flag tells those two cases apart. The system
              // prompt (request code 125, answered in onRequestPermissionsResult) appears when a
              // rationale is due or on the very first request, and the flag is cleared at that
              // point. In every other case the camera permission snackbar is shown.
              if (!PhoneUtils.isCameraPermGranted()) {
                Preferences preferenceManager =
                        SmartChatEngine.getInstance().getPreferences();
                boolean isCameraPerReqFirstTime =
                        preferenceManager.getBoolean("CAMERA_PERMISSION_REQ_FIRST_TIME", NgnConfig.cameraPermissionRequestedFirstTime);
                Logger2.debug("SmartChat:ConversationDetailFragment", "isCameraPerReqFirstTime: " + isCameraPerReqFirstTime);
                    if ((shouldShowRequestPermissionRationale("android.permission.CAMERA")) || (isCameraPerReqFirstTime))
                {
                  preferenceManager.putBool("CAMERA_PERMISSION_REQ_FIRST_TIME", false);
                  preferenceManager.isSaved();
                  requestPermissions(new String[] { "android.permission.CAMERA" }, 125);
                }
                else {
                  Logger2.debug("SmartChat:ConversationDetailFragment", "Never Ask Again selected for Manifest.permission.CAMERA");
                  snackbar = null;
                  showCameraPermissionSnackbar();
                }
              } else {
                handleShareNewOnButtonClick(0);
                toggleAttachmentBar();
              }
            }
          });
          gallery.setOnClickListener(new View.OnClickListener()
          {
            public void onClick(View paramAnonymousView)
            {
              handleShareNewOnButtonClick(1);
              toggleAttachmentBar();
            }
          });
      }
    }
  }

  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    Logger2.info("SmartChat:ConversationDetailFragment", "onConfigurationChanged()");
  }

  /**
   * Builds the screen in a fixed order: engine check, theme, handler thread, layout, intent
   * extras, adapter and list build. Then, when the thread can be shown, it sets up receivers,
   * action bar, wallpaper, and the composer views and their listeners. readIntentExtras must run
   * before the adapter is created, because the adapter takes contactId, nonContactNumber and
   * highlightString from it.
   */
  protected void onCreate(Bundle savedInstanceState)
  {
    Logger2.info("SmartChat:ConversationDetailFragment", "Enter onCreate()");
    super.onCreate(savedInstanceState);
    // Without a ready engine the screen closes before it touches the message and contact stores
    // used below.
    if (!SmartChatEngine.getInstance().isReady()) {
      Logger2.info("SmartChat:ConversationDetailFragment", "onCreate() called while Engine has not started.");
      finish();
      return;
    }
    typeface = UiUtils.getDefaultTypeface();
    // Restores the pending camera URI from saved state, so a photo taken while the activity was
    // recreated still reaches the request code 10 path in onActivityResult.
    restoreCameraPictureUri(savedInstanceState);
    // setTheme comes before setContentView so the layout inflates with MyMaterialTheme.
    setTheme(R.style.MyMaterialTheme);
    isActivityFinished = false;
    startHandlerThreads();

    Logger2.debug("SmartChat:ConversationDetailFragment", "picking normal layout");
    setContentView(R.layout.conversation_detail_layout);
    composeArea =(LinearLayout)findViewById(R.id.mLin_composearea);

    if(SdkVersion.isAtLeastLollipop()) {
        composeArea.setBackgroundTintList(ColorStateList
                .valueOf(AppContext.getAppContext().getResources()
                        .getColor(R.color.white)));
      } else {
        UiUtils.setAndTintViewBackground(composeArea, composeArea.getBackground(), AppContext
                          .getAppContext().getResources().getColor(R.color.white));
      }
    readIntentExtras(getIntent());
    listView = ((ListView)findViewById(R.id.conversation_list));
    resendListener = new ResendListener()
    {
      public void onResend(ConversationDetail paramAnonymousConversationDetail) {
        resendMessage3(paramAnonymousConversationDetail);
      }
    };
    conversationAdapter = new ConversationDetailAdapter(this, contactId, nonContactNumber, resendListener, highlightString, this);
    formConversationList();

    // The thread check runs only for an intent with a type other than smscallintent; with no type,
    // or with that type, the screen opens even if the thread does not exist. When the check fails,
    // isThreadMissing has already called finish and receiversRegistered stays false, so onDestroy
    // skips the unregister calls.
    if ((this.intentType == null) || (this.intentType.equalsIgnoreCase("smscallintent")) || (!isThreadMissing()))
    {
      // The contact views are set up in onStart, once the send buttons exist.
      registerForEvents2();
      registerForSipEvents2();
      registerMessageUpdateReceiver2();
      registerMmsReceiver();
      receiversRegistered = true;

      Preferences pref = SmartChatEngine.getInstance().getPreferences();
      if (null == getSupportActionBar())
      {
        Logger2.error("SmartChat:ConversationDetailFragment", "null == getSupportActionBar");
        return;
      }
      getSupportActionBar().setHomeButtonEnabled(true);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setDisplayShowHomeEnabled(true);
      getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.ColorPrimary)));

      UiUtils.setStatusBarTint(this, getResources().getColor(R.color.ColorPrimary));

      // A launch with type "notify" clears the missed-call notifications.
      if ((this.intentType != null) && (this.intentType.equalsIgnoreCase("notify")))
      {
        Logger2.debug("SmartChat:ConversationDetailFragment", "clear notifications");
        SmartChatNotifications.clearMissedCallNotifications(AppContext.getAppContext());
      }

      editLayout = ((RelativeLayout)findViewById(R.id.conversation_detail_bg));
      rootLayout = ((CoordinatorLayout)findViewById(R.id.mCoordinatorLayout));
      // bodyEditText starts as the plain text field. displayAttachment switches it to
      // attachmentText through setBodyEditText, and onWindowFocusChanged focuses whichever field
      // it currently points to.
      bodyEditText = typeMessage = (EditTextBackEvent)findViewById(R.id.editText);
      segmentCounter = ((TextView)findViewById(R.id.char_count));
      Logger2.debug("SmartChat:ConversationDetailFragment", "NgnSipService.isAppRegistered : typeMessage : " + typeMessage);
      String imagePath = pref.getString("PREF_SELECTED_WALLPAPER", NgnConfig.selectedWallpaper);
      // After an OutOfMemoryError it collects and retries twice; after a third, no wallpaper shows.
      if (imagePath != null) {
        Logger2.debug("SmartChat:ConversationDetailFragment", "imagePath : " + imagePath);
        try {
          wallpaperDrawable = new BitmapDrawable(imagePath);
          editLayout.setBackgroundDrawable(wallpaperDrawable);
        } catch (OutOfMemoryError ome) {
          Logger2.error("SmartChat:ConversationDetailFragment", "OutOfMemoryError : " + ome.toString());
          System.gc();
          try {
            wallpaperDrawable = new BitmapDrawable(imagePath);
            editLayout.setBackgroundDrawable(wallpaperDrawable);
          } catch (OutOfMemoryError oome) {
            Logger2.error("SmartChat:ConversationDetailFragment", "OutOfMemoryError : " + ome.toString());
            System.gc();
            try {
              wallpaperDrawable = new BitmapDrawable(imagePath);
              editLayout.setBackgroundDrawable(wallpaperDrawable);
            } catch (OutOfMemoryError error) {
              Logger2.error("SmartChat:ConversationDetailFragment", "OutOfMemoryError : " + error.toString());
            }
          }
        }
      } else {
        Logger2.info("SmartChat:ConversationDetailFragment", "imagePath is null");
      }
      // The share button is always shown here; onResume hides it again when MMS is disabled.
      this.shareButton = ((ImageButton)findViewById(R.id.share_button));
      this.shareButton.setOnClickListener(this);
      this.shareButton.setVisibility(View.VISIBLE);
      this.shareButton.setImageResource(R.drawable.ic_menu_attachment);

      sendButton1 = ((ImageButton)findViewById(R.id.send_message));
      sendButton2 = ((ImageButton)findViewById(R.id.send_message_button2));

      TextView sim1_label = (TextView)findViewById(R.id.sim1_label);
      TextView sim2_label = (TextView)findViewById(R.id.sim2_label);
      attachmentLayout = ((FrameLayout)findViewById(R.id.attachment_layout));

      Logger2.debug("SmartChat:ConversationDetailFragment", "NgnSipService.isAppRegistered : " + SipService.registered );

      setTextHint();

      // When the app is not the default SMS app on KitKat or later, the field cannot take focus or
      // long presses. Taps then hide the keyboard and show the default-SMS snackbar through the
      // click listener below.
      if ((PhoneUtils.isKitKatOrHigher()) && (!PhoneUtils.isDefaultSmsApp())) {
        typeMessage.setLongClickable(false);
        typeMessage.setFocusable(false);
      } else {
        typeMessage.setLongClickable(true);
      }
      // The Boolean tag records whether a text selection is active. It starts false, the selection
      // listener below sets it, and the IME back listener reads it and resets it.
      typeMessage.setTag(Boolean.valueOf(false));
      typeMessage.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View paramAnonymousView)
        {
          if ((PhoneUtils.isKitKatOrHigher()) && (!PhoneUtils.isDefaultSmsApp())) {
            InputMethodManager imm = (InputMethodManager)getSystemService("input_method");
            imm.hideSoftInputFromWindow(typeMessage.getWindowToken(), 0);
            Logger2.info("SmartChat:ConversationDetailFragment", "ShowSnack TextView  " + paramAnonymousView.getId());
            showDefaultSmsSnackbar();
            typeMessage.setLongClickable(false);
          } else {
            typeMessage.setLongClickable(true);
          }
        }
      });
      typeMessage.setOnTouchListener(new View.OnTouchListener()
      {
        public boolean onTouch(View paramAnonymousView, MotionEvent paramAnonymousMotionEvent)
        {
          Logger2.debug("SmartChat:ConversationDetailFragment", "typeMessage onTouch event.getAction(): " + paramAnonymousMotionEvent.getAction() );
          // Action 1 is MotionEvent.ACTION_UP, so a finished tap marks the keyboard as visible and
          // focuses the field. Returning false leaves the EditText's own touch handling in place,
          // so the caret still moves.
          if (paramAnonymousMotionEvent.getAction() == 1) {
            softKeyboardVisible = true;
            typeMessage.setTextColor(getResources().getColor(R.color.message_input_text));
            updateViewFocus(typeMessage, true);
            updateSendButton2();
          }
          return false;
        }
      });


      typeMessage.setOnEditTextImeBackListener(new EditTextImeBackListener()
      {
        public void onImeBack(EditText paramAnonymousEditText, String paramAnonymousString)
        {
          Logger2.info("SmartChat:ConversationDetailFragment", "typeMessage onImeBack");

          // When a selection was active the field keeps focus and the tag resets to false.
          // Otherwise focus is removed, the keyboard is recorded as hidden and the send button is
          // updated.
          if ((typeMessage.getTag() != null) && (((Boolean)typeMessage.getTag()).booleanValue()))
          {
            Logger2.info("SmartChat:ConversationDetailFragment", "typeMessage has been long pressed");

            updateViewFocus(typeMessage, true);
            typeMessage.setTag(Boolean.valueOf(false));
          }
          else
          {
            updateViewFocus(typeMessage, false);
            softKeyboardVisible = false;
            updateSendButton2();
          }
        }
      });
      typeMessage.addTextChangedListener(new TextWatcher()
      {
        public void afterTextChanged(Editable paramAnonymousEditable)
        {
          Logger2.info("SmartChat:ConversationDetailFragment", "Enter afterTextChanged : typeMessage");
          // textInTypeMessage is true for any non-empty text, spaces included (for example "  "),
          // and updateSendButton2 reads it.
          if (!PhoneUtils.isKitKatOrHigher()) {
            if ((paramAnonymousEditable != null) && (!paramAnonymousEditable.toString().isEmpty()))
              textInTypeMessage = true;
            else {
              textInTypeMessage = false;
            }
            updateSendButton2();
          } else {
            Logger2.info("SmartChat:ConversationDetailFragment", "This is Kit Kat device");
            if ((paramAnonymousEditable != null) && (!paramAnonymousEditable.toString().isEmpty()))
              textInTypeMessage = true;
            else {
              textInTypeMessage = false;
            }
            updateSendButton2();
          }
          // A new CharacterCountTask starts on every edit. Only the latest one is kept in
          // characterCountTask, and that is the one onDestroy cancels.
          characterCountTask = new CharacterCountTask();
          characterCountTask.execute(new ArrayList[0]);
          // With no attachment on screen, typing drops any leftover attachmentModel, so
          // saveDraftMessage does not store a URI together with the text.
          if (!hasAttachment){
              attachmentModel = null;
          }
        }

        public void beforeTextChanged(CharSequence paramAnonymousCharSequence, int paramAnonymousInt1, int paramAnonymousInt2, int paramAnonymousInt3)
        {
          Logger2.info("SmartChat:ConversationDetailFragment", "Enter beforeTextChanged : typeMessage");
        }

        public void onTextChanged(CharSequence paramAnonymousCharSequence, int paramAnonymousInt1, int paramAnonymousInt2, int paramAnonymousInt3)
        {
          Logger2.info("SmartChat:ConversationDetailFragment", "Enter onTextChanged : typeMessage");
          PhoneUtils.isKitKatOrHigher();
          // When the field becomes empty its hint is recomputed, because the hint depends on the
          // current registration state.
          if (paramAnonymousCharSequence.toString().length() == 0)
            setTextHint();
        }
      });
      typeMessage.setOnTextSelectionChangeListener(new EditTextSelectionChangeListener()
      {
        public void onSelectionChanged(int paramAnonymousInt1, int paramAnonymousInt2) {
          Logger2.debug("SmartChat:ConversationDetailFragment", "Enter onTextSelectionChange : typeMessage selectionStart: " + paramAnonymousInt1 + " selectionEnd: " + paramAnonymousInt2 );
          // Different start and end positions mean a real selection rather than a caret, which the
          // IME back handler uses to keep focus.
          if (paramAnonymousInt1 != paramAnonymousInt2) {
            Logger2.debug("SmartChat:ConversationDetailFragment", "Enter onTextSelectionChange : setTag set true");
            typeMessage.setTag(Boolean.valueOf(true));
          }
        }
      });
      attachmentThumb = ((ImageView)findViewById(R.id.attached_thumbnail));
      attachmentThumb.setOnClickListener(this);

      attachmentThumb.setOnLongClickListener(new View.OnLongClickListener()
      {
        // A long press removes the attachment through deleteImage and sends draft command 3 for
        // the thread. Returning false leaves the press unconsumed.
        public boolean onLongClick(View paramAnonymousView)
        {
          Logger2.debug("SmartChat:ConversationDetailFragment", "attachmentThumb onLongClick");
          attachmentThumb.setBackgroundResource(R.drawable.attachment_imageview_highlighted);
          deleteImage();
          launchAppPermissionSettings();

          return false;
        }
      });
      attachmentText = ((EditTextBackEvent)findViewById(R.id.editTextAttach));
      attachmentText.setTag(Boolean.valueOf(false));
      // Removes the attachment in two steps with the delete key. With the caption empty or the
      // caret at position 0, the first KEYCODE_DEL press highlights the thumbnail, and the second
      // removes the attachment and puts the caret at the start of typeMessage. deletePressCount
      // lives in this listener instance and returns to 0 only on removal. Only action 0
      // (KeyEvent.ACTION_DOWN) counts, and false is always returned, so the key still reaches the
      // field.
      View.OnKeyListener keyListener = new View.OnKeyListener()
      {
        int deletePressCount = 0;
        int cursorPosition = 0;
        public boolean onKey(View paramAnonymousView, int paramAnonymousInt, KeyEvent paramAnonymousKeyEvent)
        {
          if (paramAnonymousKeyEvent.getAction() == 0)
          {
            switch (paramAnonymousInt)
            {
              case KeyEvent.KEYCODE_DEL:
                Logger2.debug("SmartChat:ConversationDetailFragment", "KEYCODE_DEL : deletePressed:: " + this.deletePressCount);
                this.cursorPosition = attachmentText.getSelectionStart();
                Logger2.debug("SmartChat:ConversationDetailFragment", "Cursor Position :: " + this.cursorPosition);
                if ((attachmentText != null) && ((attachmentText.getText().toString().isEmpty()) || (this.cursorPosition == 0)))
                {
                  if (this.deletePressCount == 0) {
                    Logger2.info("SmartChat:ConversationDetailFragment", "Highlight image");
                    this.deletePressCount += 1;
                    attachmentThumb.setBackgroundResource(R.drawable.attachment_imageview_highlighted);
                  }
                  else if (this.deletePressCount == 1) {
                    Logger2.info("SmartChat:ConversationDetailFragment", "Remove attachment");
                    this.deletePressCount = 0;
                    removeAttachment2();
                    if (typeMessage != null) {
                      Logger2.info("SmartChat:ConversationDetailFragment", "Set selection at start");
                      typeMessage.setSelection(0);
                    }
                  }
                  else {
                    Logger2.info("SmartChat:ConversationDetailFragment", "KEYCODE_DEL : Do nothing");
                  }
                }
                else {
                  Logger2.info("SmartChat:ConversationDetailFragment", "KEYCODE_DEL : textMessageAttachment is not empty");
                }break;
              }
          }
          return false;
        }
      };
      attachmentText.setOnEditTextImeBackListener(new EditTextImeBackListener()
      {
        public void onImeBack(EditText paramAnonymousEditText, String paramAnonymousString) {
          Logger2.info("SmartChat:ConversationDetailFragment", "textMessageAttachment onImeBack");
          // Same rule as for typeMessage, except that the send button is not updated here.
          if ((attachmentText.getTag() != null) && (((Boolean)attachmentText.getTag()).booleanValue()))
          {
            updateViewFocus(attachmentText, true);
            attachmentText.setTag(Boolean.valueOf(false));
            Logger2.info("SmartChat:ConversationDetailFragment", "textMessageAttachment onImeBack updateViewFocus ");
          } else {
            updateViewFocus(attachmentText, false);
            softKeyboardVisible = false;
            Logger2.info("SmartChat:ConversationDetailFragment", "textMessageAttachment onImeBack Set isSoftKBVisible false ");
          }
        }
      });
      attachmentText.setOnTouchListener(new View.OnTouchListener()
      {
        public boolean onTouch(View paramAnonymousView, MotionEvent paramAnonymousMotionEvent)
        {
          Logger2.info("SmartChat:ConversationDetailFragment", "textMessageAttachment onTouch");
          // While the DTMF keypad is visible the touch is consumed by returning true, so the
          // caption field ignores it.
          if (!dtmfKeypadVisible) {
            if (paramAnonymousMotionEvent.getAction() == 1) {
              Logger2.info("SmartChat:ConversationDetailFragment", "textMessageAttachment onTouch ACTION_UP ");
              softKeyboardVisible = true;
              updateViewFocus(attachmentText, true);
            }
            return false;
          }
          Logger2.info("SmartChat:ConversationDetailFragment", "DTMF keypad visible... Do not handle this touch");
          return true;
        }
      });
      attachmentText.setOnKeyListener(keyListener);
      attachmentText.addTextChangedListener(new TextWatcher()
      {
        public void afterTextChanged(Editable paramAnonymousEditable)
        {
          Logger2.info("SmartChat:ConversationDetailFragment", "Enter afterTextChanged : textMessageAttachment : " + paramAnonymousEditable);
          // Below KitKat, typing a caption turns the thumbnail background back to normal, which
          // undoes the highlight set by the first delete press.
          if (!PhoneUtils.isKitKatOrHigher()) {
            if ((paramAnonymousEditable != null) && (!paramAnonymousEditable.toString().isEmpty()))
            {
              attachmentThumb.setBackgroundResource(R.drawable.attachment_imageview_normal);
            }
          }
          else {
            Logger2.info("SmartChat:ConversationDetailFragment", "textMessageAttachment This is Kit Kat device");
          }
          characterCountTask = new CharacterCountTask();
          characterCountTask.execute(new ArrayList[0]);
        }

        public void beforeTextChanged(CharSequence paramAnonymousCharSequence, int paramAnonymousInt1, int paramAnonymousInt2, int paramAnonymousInt3)
        {
          Logger2.info("SmartChat:ConversationDetailFragment", "Enter beforeTextChanged : textMessageAttachment s: " + paramAnonymousCharSequence);
        }

        public void onTextChanged(CharSequence paramAnonymousCharSequence, int paramAnonymousInt1, int paramAnonymousInt2, int paramAnonymousInt3)
        {
          Logger2.info("SmartChat:ConversationDetailFragment", "Enter onTextChanged : textMessageAttachment : " + paramAnonymousCharSequence);
        }
      });
      attachmentText.setOnTextSelectionChangeListener(new EditTextSelectionChangeListener()
      {
        public void onSelectionChanged(int paramAnonymousInt1, int paramAnonymousInt2) {
          Logger2.debug("SmartChat:ConversationDetailFragment", "Enter onTextSelectionChange : textMessageAttachment selectionStart: " + paramAnonymousInt1 + " selectionEnd: " + paramAnonymousInt2 );
          if (paramAnonymousInt1 != paramAnonymousInt2) {
            attachmentText.setTag(Boolean.valueOf(true));
            Logger2.debug("SmartChat:ConversationDetailFragment", "textMessageAttachment onTextSelectionChange : set setTag true");
          }
        }
      });
      videoPlayIcon = ((ImageView)findViewById(R.id.video_play_icon));

      // A "decline" intent opens with the keyboard flagged visible, so onWindowFocusChanged
      // focuses the field. An "smscallintent" intent focuses typeMessage directly.
      if ((this.intentType != null) && (this.intentType.equalsIgnoreCase("decline"))) {
        softKeyboardVisible = true;
      }
      if ((this.intentType != null) && (this.intentType.equalsIgnoreCase("smscallintent"))) {
        updateViewFocus(typeMessage, true);
      }
      // Runs after every listener is attached, so the send button reflects the starting text and
      // attachment state.
      updateSendButton2();


      // The screen starts with no attachment shown, and then clearComposer lays out the SIM rows.
      hasAttachment = false;
      resetAttachmentViews();

        clearComposer();
    }
  }

  /**
   * The block item is hidden below KitKat. The contact item is titled "add to people" when
   * showAddContactOption is set, and contact info otherwise. In selection mode the call item is
   * hidden and false is returned, which keeps the menu from being displayed, so only the custom
   * selection bar can be used.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_conversation_detailview, menu);
    MenuItem callButton = menu.findItem(R.id.action_call);
    MenuItem addcontact = menu.findItem(R.id.action_conatctinfo);
    MenuItem blocknum = menu.findItem(R.id.action_blocknumber);

    if (!PhoneUtils.isKitKatOrHigher()) {
      Logger2.debug("SmartChat:ConversationDetailFragment", "It is kit-kat and below device so not showing block number menu");
      blocknum.setVisible(false);
    }

    if (showAddContactOption) {
      addcontact.setTitle(getApplicationContext().getResources().getString(R.string.action_add_to_people));
    } else {
      addcontact.setTitle(getApplicationContext().getResources().getString(R.string.action_conatctinfo));
    }
    if (actionModeActive) {
      callButton.setVisible(false);
      return false;
    }
    callButton.setVisible(true);

    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Unregisters the four receivers only if onCreate registered them, and keeps the combined text
   * of both fields in draftText when it is not empty. It then resets shared state (eventId,
   * recipients, lastUpdateTime, RegistrationRules.activationFlag) and closes the progress dialog,
   * the sync dialog and the counting task.
   */
  protected void onDestroy()
  {
    Logger2.info("SmartChat:ConversationDetailFragment", "onDestroy()");
    super.onDestroy();
    // This check comes after super.onDestroy, so an activity that closed early in onCreate returns
    // here before touching fields that were never set.
    if (!SmartChatEngine.getInstance().isReady()) {
      Logger2.info("SmartChat:ConversationDetailFragment", "onCreate() called while Engine has not started.");
      finish();
      return;
    }

    SmartChatApplication.reset();

    isActivityFinished = true;

    ConversationListUtil.resetItemClickable();
    if (receiversRegistered) {
      // receiversRegistered is cleared afterwards, so these receivers are unregistered only once.
      unregisterReceiver(sipReceiver);
      unregisterReceiver(contactUpdateReceiver);
      unregisterReceiver(messageUpdateReceiver);
      unregisterReceiver(mmsReceiver);
      receiversRegistered = false;
    }

    if ((typeMessage != null) && (typeMessage.getText() != null) && (attachmentText != null) &&
            (attachmentText.getText() != null)) {
      // Example: "Hi" in typeMessage and "" in attachmentText give draftText "Hi". When both are
      // empty, draftText keeps its previous value.
      String text = typeMessage.getText().toString() + attachmentText.getText().toString();
      if (!text.isEmpty()) {
        draftText = typeMessage.getText().toString() + attachmentText.getText().toString();
      }
    }

    eventId = 0;
    ConversationActivity.recipients = null;
    lastUpdateTime = 0L;
    if (progressDialog != null) {
      progressDialog.dismiss();
      progressDialog = null;
    }
    if ((syncDialog != null) && (syncDialog.isShowing())) {
      syncDialog.dismiss();
    }
    // Cancels the last CharacterCountTask with interruption allowed.
    if (characterCountTask != null){
        characterCountTask.cancel(true);
    }
    RegistrationRules.activationFlag = false;
  }

  /**
   * While a call session is active, the volume keys adjust STREAM_VOICE_CALL with the volume UI
   * shown and are consumed. Back only records the keyboard as hidden and then falls through to the
   * default handling.
   */
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    Logger2.info("SmartChat:ConversationDetailFragment", "onKeyDown: called keyCode: " + keyCode);
    AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

    switch (keyCode) {
      case KeyEvent.KEYCODE_VOLUME_DOWN:
        Logger2.info("SmartChat:ConversationDetailFragment", "onKeyDown: Volume down trigger");
        if (CallController.hasActiveSession()) {
          audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
          return true;
        }
        break;
      case KeyEvent.KEYCODE_VOLUME_UP :
        Logger2.info("SmartChat:ConversationDetailFragment", "onKeyDown: Volume UP trigger");
        if (CallController.hasActiveSession()) {
          audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
          return true;
        }
        break;
      case KeyEvent.KEYCODE_BACK:
        Logger2.info("SmartChat:ConversationDetailFragment", "onKeyDown: KEYCODE_BACK");
        softKeyboardVisible = false;
        break;
      default:
        break;
    }

    return super.onKeyDown(keyCode, event);
  }

  /**
   * Reuses the screen for another thread or for the same one. For a different contact or number,
   * the old thread's draft is saved and the composer and keyboard are reset; after
   * readIntentExtras, the new thread's draft is loaded. The save must come before
   * readIntentExtras, because saveDraftMessage reads threadId and numberList and that call
   * overwrites them. For the same thread the composer is kept. In both cases the adapter and list
   * are rebuilt.
   */
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent); // the thread that onRestart takes again
    Logger2.info("SmartChat:ConversationDetailFragment", "Enter onNewIntent");
    if (!SmartChatEngine.getInstance().isReady()) {
      Logger2.info("SmartChat:ConversationDetailFragment", "onCreate() called while Engine has not started.");
      finish();
      return;
    }

    Bundle extras = intent.getExtras();
    // The intent must carry extras. A missing contact_id reads as 0, which sends isActiveUser2 to
    // the number comparison.
    String phoneNum = extras.getString("contact_number");
    int receivedContactId = extras.getInt("contact_id");
    boolean isSameAsPreviousNumber = isActiveUser2(receivedContactId, phoneNum);
    if (!isSameAsPreviousNumber) {
      if (this.draftResultReceiver != null) {
        // The callback is detached first, so a draft reply for the old thread cannot fill the
        // composer once it has been cleared.
        this.draftResultReceiver.setCallback(null);
      }
      // An empty adapter means the thread has no messages, so no draft is saved for it.
      if (conversationAdapter.getCount() > 0){
          saveDraftMessage();
      }else {
          Logger2.warn("SmartChat:ConversationDetailFragment", "No Conversations exists for the thread. So don't store draft message");
      }

      clearMessageComposer();
      getCdvUri();
      if (softKeyboardVisible) {
        if (hasAttachment) {
          attachmentText.setTag(Boolean.valueOf(false));
          updateViewFocus(attachmentText, false);
        } else {
          typeMessage.setTag(Boolean.valueOf(false));
          updateViewFocus(typeMessage, false);
        }
        softKeyboardVisible = false;
        Logger2.debug("SmartChat:ConversationDetailFragment", "set   isSoftKBVisible:" + softKeyboardVisible);
      }
    }
    readIntentExtras(intent);
    if ((intentType != null) && (intentType.equalsIgnoreCase("decline"))) {
      softKeyboardVisible = intentType.equalsIgnoreCase("decline");
    }
    Logger2.debug("SmartChat:ConversationDetailFragment", "nonContactNumber : " + nonContactNumber + " isSoftKBVisible: " + softKeyboardVisible );

    if ((intentType != null) && (intentType.equalsIgnoreCase("notify"))) {
      SmartChatNotifications.clearMissedCallNotifications(AppContext.getAppContext());
    }
    setTextHint();
    resendListener = new ResendListener()
    {
      public void onResend(ConversationDetail paramAnonymousConversationDetail) {
        resendMessage3(paramAnonymousConversationDetail);
      }
    };
    if (!isSameAsPreviousNumber) {
      resetAttachmentViews();
      hasAttachment = false;
      loadDraftMessage();

        clearComposer();
    }
    // The send listeners are replaced because they capture nonContactNumber and contactId, which
    // readIntentExtras has just changed.
    sendButton1.setOnClickListener(null);
    sendButton1.setOnClickListener(new ConversationActivity.SendButton1Listener(nonContactNumber, contactId));

    sendButton2.setOnClickListener(null);
    sendButton2.setOnClickListener(new ConversationActivity.SendButton2Listener(nonContactNumber, contactId));

    // When the intent has no contact_name, the number is used as displayName.
    if (displayName == null) {
      displayName = nonContactNumber;
    }
    // A false result ends the update here, before the new adapter is built.
    if (!setViewForContactOrNonContact()) {
      return;
    }

    conversationAdapter = new ConversationDetailAdapter(this, contactId, nonContactNumber, resendListener, highlightString, this);
    formConversationList();
    updateSendButton2();
    // Posts what 10 to the mark-read thread for the new thread and checks the client version, as
    // onStart does.
    this.handler.sendEmptyMessage(10);
    checkClientVersion(this);

    // The remaining steps leave selection mode: the confirmation dialog is dropped, input is
    // re-enabled, every item is unchecked and the action bar is restored with headerColor.
    if (selectionDialog != null) {
      selectionDialog.dismiss();
      selectionDialog = null;
    }
    enableInput();
    Iterator<ConversationDetail> localIterator = conversationDetailCache.iterator();

    while (localIterator.hasNext()) {
      ConversationDetail conversationDetailItem = localIterator.next();
      conversationDetailItem.checked = false;
    }
    conversationAdapter.allSelected = false;
    conversationAdapter.clearSelectedItems();

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowCustomEnabled(false);
    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(headerColor));
    UiUtils.setStatusBarTint(this, headerColor);

    conversationAdapter.checkboxVisible = false;

    actionModeActive = false;
    invalidateOptionsMenu();
  }

  /**
   * Home closes the screen, and the settings item passes 6 and 0 to launchActivity2. The call,
   * block, contact and delete items are described case by case below.
   */
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
      case android.R.id.home:
        Logger2.info("SmartChat:ConversationDetailFragment", "home");
        finish();
        return true;
      case R.id.action_call:
        Logger2.info("SmartChat:ConversationDetailFragment", "call");
        // Calls are refused with a toast while a video call is active.
        if (InCallActivity.videoCallActive) {
          Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.str_not_allowed_in_video_call), Toast.LENGTH_LONG).show();
          return true;
        }

        // SIM state 5 is TelephonyManager.SIM_STATE_READY. With both slots ready the slot picker
        // is shown; with only slot 0 ready deleteDraftMessage runs, and with only slot 1 ready
        // formGroupConversationDetailList runs, the same targets as the picker rows. With neither
        // ready nothing happens. A single-SIM device always uses deleteDraftMessage.
        if (PhoneUtils.isDualSim())
        {
          if ((TelephonyInfo.getInstance(this).getSimState(0) == 5) &&
                  (TelephonyInfo.getInstance(this).getSimState(1) == 5))
          {
            Logger2.info("SmartChat:ConversationDetailFragment", "Showing Dual SIM Pop-up");
            showDualSimDialog();
          }
          else if (TelephonyInfo.getInstance(this).getSimState(0) == 5) {
            Logger2.debug("SmartChat:ConversationDetailFragment", "Only SIM Slot 0 is ready. Initiate call using SIM Slot 0");
            deleteDraftMessage();
          }
          else if (TelephonyInfo.getInstance(this).getSimState(1) == 5) {
            Logger2.debug("SmartChat:ConversationDetailFragment", "Only SIM Slot 1 is ready. Initiate call using SIM Slot 1");
            formGroupConversationDetailList();
          } } else {
          Logger2.info("SmartChat:ConversationDetailFragment", "Not Dual SIM");

          deleteDraftMessage();
        }
        return true;
      case R.id.action_blocknumber:
        Logger2.info("SmartChat:ConversationDetailFragment", "action_blocknumber");
        if ((PhoneUtils.isKitKatOrHigher()) && (!PhoneUtils.isDefaultSmsApp())) {
          Logger2.info("SmartChat:ConversationDetailFragment", "ShowSnack Delete Message  " + item.getItemId());
          showDefaultSmsSnackbar();
        } else {
          showBlockNumberDialog();
        }
        return true;
      case R.id.action_conatctinfo:
        Logger2.info("SmartChat:ConversationDetailFragment", "action_conatctinfo");
        // Example: contactId 0 with the number saved under ids [7, 9] opens 7; contactId 12 with
        // ids [7] opens 12; contactId 12 with ids [7, 9] still opens 7, because the multi-id
        // branch is checked first.
        List<Integer> multiContactIds = PhoneUtils.getContactIdsForNumber(new NgnPhoneNumber(ConversationActivity.nonContactNumber));
        // A non-empty id list counts as an existing contact. With more than one id, the first is
        // opened.
        boolean contactexists = false;
        if ((contactId > 0) || ((multiContactIds != null) && (!multiContactIds.isEmpty()))) {
          contactexists = true;
        }
        Logger2.debug("SmartChat:ConversationDetailFragment", "isContactExists : " + contactexists);

        if ((multiContactIds != null) && (multiContactIds.size() > 1)) {
          int firstMultiContactId = multiContactIds.iterator().next();
          Logger2.debug("SmartChat:ConversationDetailFragment", "Contact exists launch multi contact detail activity firstMultiContactId: " + firstMultiContactId);
          ConversationListUtil.launchActivity2(this, 10, firstMultiContactId);
        } else if (contactexists)
        {
          Logger2.info("SmartChat:ConversationDetailFragment", "Contact exists launch detail activity");
          ConversationListUtil.launchActivity2(this, 10, (contactId > 0) ? contactId : multiContactIds.get(0));
        } else {
          Logger2.info("SmartChat:ConversationDetailFragment", "Contact does not exists launch add contact activity");
          ConversationListUtil.startContactActivity(this, ConversationActivity.nonContactNumber);
        }
        return true;
      case R.id.action_deletemessage:
        Logger2.info("SmartChat:ConversationDetailFragment", "action_deletemessage");
        if ((PhoneUtils.isKitKatOrHigher()) && (!PhoneUtils.isDefaultSmsApp())) {
          Logger2.info("SmartChat:ConversationDetailFragment", "ShowSnack Delete Message  " + item.getItemId());
          showDefaultSmsSnackbar();
        } else {
          // The delete item toggles selection mode. A second press leaves it and resets the same
          // selection, input and action bar state that onBackPressed resets.
          if (conversationAdapter.checkboxVisible) {
            enableInput();
            Iterator<ConversationDetail> localIterator1 = conversationDetailCache.iterator();

            while (localIterator1.hasNext()) {
              ConversationDetail conversationDetailItem1 = localIterator1.next();
              conversationDetailItem1.checked = false;
            }
            conversationAdapter.allSelected = false;
            conversationAdapter.clearSelectedItems();

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowCustomEnabled(false);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.ColorPrimary)));

            UiUtils.setStatusBarTint(this, getResources().getColor(R.color.ColorPrimary));

            conversationAdapter.checkboxVisible = false;

            actionModeActive = false;

            invalidateOptionsMenu();
          } else {
            // Entering selection mode disables input and rebuilds the menu without the call item.
            // A custom bar with a select-all checkbox, a count and a delete icon then replaces the
            // title.
            setTextHintEllo2();

            actionModeActive = true;

            invalidateOptionsMenu();
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            customActionBarView = LayoutInflater.from(this).inflate(R.layout.custom_actionbar_conversation_delete, null);
            selectAllCheckBox = ((AppCompatCheckBox)customActionBarView.findViewById(R.id.mChk_all));
            deleteIcon = ((ImageView)customActionBarView.findViewById(R.id.mImg_delete));
            selectedCountView = ((TextView)customActionBarView.findViewById(R.id.mTxt_count));

            getSupportActionBar().setCustomView(customActionBarView);
            getSupportActionBar().setDisplayShowCustomEnabled(true);

            // Zero content insets let the custom bar fill the full width of the toolbar.
            Toolbar parent = (Toolbar)customActionBarView.getParent();
            if (parent != null) {
              parent.setContentInsetsAbsolute(0, 0);
            }
            conversationAdapter.checkboxVisible = true;
            conversationAdapter.setSelectAllViews(selectAllCheckBox, selectedCountView);
            selectAllCheckBox.setOnClickListener(new View.OnClickListener()
            {
              public void onClick(View paramAnonymousView) {
                // Select-all clears the selection first and then adds every cached item, so the
                // adapter's set equals conversationDetailCache; for example, 25 cached messages
                // show "25". Unticking empties both the count text and the set.
                if (selectAllCheckBox.isChecked())
                {
                  conversationAdapter.clearSelectedItems();
                  conversationAdapter.allSelected = true;
                  if (selectedCountView != null) {
                    selectedCountView.setText("" + conversationDetailCache.size());
                  } else if (customActionBarView != null) {
                    selectedCountView = ((TextView)customActionBarView.findViewById(R.id.mTxt_count));
                    selectedCountView.setText("" + conversationDetailCache.size());
                  }
                  conversationAdapter.addSelectedItems(new HashSet<ConversationDetail>(conversationDetailCache));
                  Iterator<ConversationDetail> localIterator = conversationDetailCache.iterator();

                  while (localIterator.hasNext())
                    localIterator.next().checked = true;
                }
                else
                {
                  Iterator<ConversationDetail> localIterator = conversationDetailCache.iterator();

                  while (localIterator.hasNext()) {
                    localIterator.next().checked = false;
                  }
                  conversationAdapter.allSelected = false;
                  selectedCountView.setText("");
                  conversationAdapter.clearSelectedItems();
                }
                conversationAdapter.notifyDataSetChanged();
              }
            });
            deleteIcon.setOnClickListener(new View.OnClickListener()
            {
              public void onClick(View paramAnonymousView) {
                // Pressing delete with nothing selected shows a toast instead of the dialog.
                if (conversationAdapter.getSelectedItems().size() > 0)
                  showDeleteAllDialog();
                else
                  Toast.makeText(ConversationDetailActivity.this, getResources().getString(R.string.delete_messages_select), Toast.LENGTH_SHORT).show();
              }
            });
          }
          refreshDisplayName();
          setViewForContactOrNonContact();
          conversationAdapter.notifyDataSetChanged();
        }
        return true;
      case R.id.action_settings:
        Logger2.info("SmartChat:ConversationDetailFragment", "Settings");
        ConversationListUtil.launchActivity2(this, 6, 0);
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Records the first visible row so onResume can return to it, dismisses the block dialog and
   * saves the draft.
   */
  protected void onPause()
  {
    super.onPause();
    ConversationActivity.resumed = false;
    if (listView != null) {
      scrollPosition = listView.getFirstVisiblePosition();
    }
    if (blockNumberDialog != null) {
      blockNumberDialog.dismiss();
      blockNumberDialog = null;
    }
    // Saved on pause, while threadId is still this screen's: a thread screen opened on top sets
    // its own before this one stops.
    if (conversationAdapter.getCount() > 0){
        saveDraftMessage();
    }else {
        Logger2.info("SmartChat:ConversationDetailFragment", "No Conversations exists for the thread. So don't store draft message");
    }
  }

  /**
   * Request code 125 is the camera request made from the share bar. When the permission is
   * granted, the camera flow runs as if the button had been pressed with permission, and the bar
   * is hidden afterwards. A denial does nothing further.
   */
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case 125:
        Logger2.info("SmartChat:ConversationDetailFragment", "onRequestPermissionsResult");
        if (PhoneUtils.isCameraPermGranted()) {
          Logger2.info("SmartChat:ConversationDetailFragment", "Requested camera permission granted");
          handleShareNewOnButtonClick(0);

          toggleAttachmentBar();
        }

        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  /**
   * Reloads the draft on every resume. It pairs with the save in onPause.
   */
  protected void onResume()
  {
    super.onResume();
      Logger2.info("SmartChat:ConversationDetailFragment", "onResume()");
    onResumeInProgress = false;

    loadDraftMessage();

    // Selection mode is closed on resume when the app is not the default SMS app.
    if (!PhoneUtils.isDefaultSmsApp()) {
      dismissDeleteOptions();
    }

    // The share button follows isMmsEnabled on every resume.
    boolean enableAttachment = isMmsEnabled();

    if (shareButton != null) {
      if (enableAttachment) {
        shareButton.setVisibility(View.VISIBLE);
      } else {
        Logger2.debug("SmartChat:ConversationDetailFragment", "share button is hidden. enableAttachment = " + enableAttachment);
        shareButton.setVisibility(View.GONE);
      }

    }

    ConversationActivity.resumed = true;
    ConversationActivity.recipientsList = new ArrayList<>();

    ConversationActivity.recipients = new ArrayList<>();
    // For a contact, both static fields point to one list holding all of the contact's numbers.
    // For a number-only thread, each holds that one number. When neither applies, both stay empty.
    if (contactId > 0) {
      ConversationActivity.recipientsList = SmartChatEngine.getInstance().getContactStore().getPhoneNumbersById(contactId);
      ConversationActivity.recipients = ConversationActivity.recipientsList;
    } else if(ConversationActivity.nonContactNumber != null){

        NgnPhoneNumber phone = new NgnPhoneNumber(ConversationActivity.nonContactNumber);
        ConversationActivity.recipientsList.add(phone);
        ConversationActivity.recipients.add(phone);
    }
    // Runs on the first entry only (timesEntered 0). It scrolls to scrollRowPosition through
    // scrollToPosition with 100L, or, when there is no row, selects the last row; for example, 30
    // messages give setSelection(29). timesEntered is then set to 1.
    if ((ConversationActivity.timesEntered == 0) && (conversationAdapter != null) && (conversationAdapter.getCount() != 0))
    {
      int size = conversationAdapter.getCount() - 1;
      Logger2.debug("SmartChat:ConversationDetailFragment", "onResume() ::timesEntered == 0:size: " + size);
      if (this.scrollRowPosition > -1) {
        scrollToPosition(100L, this.scrollRowPosition);
        Logger2.debug("SmartChat:ConversationDetailFragment", "xx setting scroll to " + this.scrollRowPosition + " adapterCount = " + conversationAdapter.getCount());
      } else {
        Logger2.debug("SmartChat:ConversationDetailFragment", "setting scroll to size " + size + " mScrollPosition is = " + this.scrollRowPosition);
        if (listView != null) {
          listView.setSelection(size);
        }
      }ConversationActivity.timesEntered = 1;
    }

    if ((ConversationActivity.menuFragment != null) && (ConversationActivity.menuFragment.isMenuVisible())) {
      ConversationActivity.menuFragment.dismiss();
    }
    // Runs after the first-entry scroll on every resume and selects the row saved in onPause.
    if ((conversationAdapter != null) && (conversationAdapter.getCount() != 0) &&
            (listView != null)) {
      listView.setSelection(scrollPosition);
    }
  }

  /**
   * Sets up the contact or number views, and stops if that fails. Otherwise it posts what 10 to
   * the mark-read thread and checks the client version, which may show or close a version popup.
   */
  protected void onStart()
  {
    super.onStart();
    Logger2.info("SmartChat:ConversationDetailFragment", "onStart()");
    if (!setViewForContactOrNonContact()) {
      return;
    }
    this.handler.sendEmptyMessage(10);
    checkClientVersion(this);
  }

  /**
   * The callback is detached, so a late draft-load reply does not fill the composer of a stopped
   * screen. (The draft was saved in onPause.)
   */
  protected void onStop()
  {
    super.onStop();
    Logger2.info("SmartChat:ConversationDetailFragment", "onStop()");

    ConversationActivity.recipientsList = null;
    if (draftResultReceiver != null) {
      draftResultReceiver.setCallback(null);
    }
  }

  /**
   * Every call resets list item clickability. When the window regains focus with the keyboard
   * flagged visible, and the app is the default SMS app on KitKat or later, it waits 200 ms and
   * sends a synthetic down and up touch at (0, 0) to the current body field. The up event passes
   * through that field's touch listener, which focuses it. The caret then moves to the end of the
   * text, and both selection tags reset to false.
   */
  public void onWindowFocusChanged(boolean hasFocus)
  {
    super.onWindowFocusChanged(hasFocus);
    Logger2.info("SmartChat:ConversationDetailFragment", "Return onWindowFocusChanged, hasFocus: " + hasFocus + " isSoftKBVisible:" + softKeyboardVisible );
    ConversationListUtil.resetItemClickable();
    if (hasFocus && softKeyboardVisible)
    {
          Logger2.info("SmartChat:ConversationDetailFragment", "onWindowFocusChanged");
          if ((PhoneUtils.isKitKatOrHigher()) && (PhoneUtils.isDefaultSmsApp()))
          {
            this.bodyEditText.postDelayed(new Runnable()
            {
              public void run()
              {
                bodyEditText.requestFocus();
                bodyEditText.dispatchTouchEvent(MotionEvent.obtain(
                        SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_DOWN, 0.0F, 0.0F, 0));
                bodyEditText.dispatchTouchEvent(MotionEvent.obtain(
                        SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_UP, 0.0F, 0.0F, 0));
                int pos = bodyEditText.length();
                Selection.setSelection(bodyEditText.getText(), pos);
                attachmentText.setTag(Boolean.valueOf(false));
                typeMessage.setTag(Boolean.valueOf(false));
              }
            }
                    , 200L);

          }
          return;
    }
    Logger2.info("SmartChat:ConversationDetailFragment", "Return onWindowFocusChanged, hasFocus false" );
  }

  /**
   * Copies contact_name, contact_number, contact_id, thread_id and type from the intent into
   * shared fields, then resolves the contact's numbers. For a contact with two or more numbers,
   * nonContactNumber becomes the stored form of any number that contains it or is contained in it;
   * for example, stored "+9912345" and intent "12345" give "+9912345". For a one-number contact,
   * that number is used. The intent must carry extras, because getExtras is dereferenced directly.
   */
  private void readIntentExtras(Intent intent)
  {
    Bundle extras = intent.getExtras();
    displayName = extras.getString("contact_name");
    nonContactNumber = extras.getString("contact_number");

    contactId = extras.getInt("contact_id");
    transitionText = ((TextView)findViewById(R.id.transition_text_cdv));

    ConversationActivity.threadId = extras.getInt("thread_id");
    intentType = extras.getString("type");

    this.numberList = null;
    NgnContact con = SmartChatEngine.getInstance().getContactStore().findContactById(contactId);

    if (null != con)
    {
      this.numberList =
              SmartChatEngine.getInstance().getContactStore().findContactById(contactId).getPhoneNumbers();
      int i;
      if ((this.numberList != null) && (this.numberList.size() > 1)) {
        for(i=0;i<this.numberList.size();i++){
            // Each comparison uses the value already replaced by earlier matches, and a later
            // match overwrites an earlier one.
            if(this.numberList.get(i).getNumber().contains(ConversationActivity.nonContactNumber))
            {
                ConversationActivity.nonContactNumber =
                        ((NgnPhoneNumber) SmartChatEngine.getInstance().getContactStore().
                                findContactById(contactId).getPhoneNumbers().get(i)).getNumber();
            }
            else if(ConversationActivity.nonContactNumber.contains(this.numberList.get(i).getNumber()))
            {
                ConversationActivity.nonContactNumber =
                        ((NgnPhoneNumber) SmartChatEngine.getInstance().getContactStore().
                                findContactById(contactId).getPhoneNumbers().get(i)).getNumber();
            }
      }
      }

      else if ((contactId > 0) && (SmartChatEngine.getInstance().getContactStore().findContactById(contactId) != null))
      {
            nonContactNumber =
                    ((NgnPhoneNumber) SmartChatEngine.getInstance().getContactStore().
                            findContactById(contactId).getPhoneNumbers().get(0)).getNumber();


      }
    }
    else if ((contactId > 0) && (SmartChatEngine.getInstance().getContactStore().findContactById(contactId) != null))
    {
      nonContactNumber =
              ((NgnPhoneNumber) SmartChatEngine.getInstance().getContactStore().
                      findContactById(contactId).getPhoneNumbers().get(0)).getNumber();
    }

    // highlight_str goes to the adapter, and scroll_to_row_id reads as 0 when it is absent.
    highlightString = intent.getStringExtra("highlight_str");
    rowId = intent.getLongExtra("scroll_to_row_id", 0L);

    Logger2.debug("SmartChat:ConversationDetailFragment", "nonContactNumber : " + nonContactNumber + " contactId: " + contactId + " displayName: " + displayName + " mThreadId : " + ConversationActivity.threadId + " search String : " + highlightString + " scroll-to : " + rowId );
  }

  /**
   * In the warning period it closes any expired popup, posts the update notification and, when
   * shouldShowWarningPopup allows, shows a warning popup and records today's date as the display
   * date. When the client is expired, it closes the warning popup, posts the expiry notification,
   * unregisters from SIP if registered, and shows a popup whose key listener consumes every key
   * and turns back (key code 4) into finishing the screen. Otherwise it cancels the notification
   * and closes both popups. It returns true only when this call showed a popup.
   */
  private boolean checkClientVersion(Context context)
  {
    Logger2.debug("SmartChat:ConversationDetailFragment", "inside displayClientVersionPopUp()");
    boolean clientExpiryCondition = false;
    if (ClientVersionExpiryUtils.isClientVersionExpiryWarningPeriod2())
    {
      Logger2.debug("SmartChat:ConversationDetailFragment", "displayClientVersionPopUp()  Client is in version expiry warning period");
      setTransitionText2();
      ClientVersionExpiryUtils.showVersionUpdateNotification();
      if (ClientVersionExpiryUtils.shouldShowWarningPopup())
      {
        Logger2.debug("SmartChat:ConversationDetailFragment", "displayClientVersionPopUp()  ok to show warning pop-up");
        // A popup already on screen prevents a second one, and the display date is recorded only
        // when a popup is actually shown.
        if ((clientWarningDialog == null) || (!clientWarningDialog.isShowing())) {
          clientWarningDialog = ClientVersionExpiryUtils.createVersionExpiryWarningPopup(context);
          ClientVersionExpiryUtils.setExpiryPopupDisplayDate(ClientVersionExpiryUtils.getTodayDate());
          clientWarningDialog.show();
          clientExpiryCondition = true;
        }
      }
    }
    else if (ClientVersionExpiryUtils.isClientVersionExpired2()) {
      Logger2.debug("SmartChat:ConversationDetailFragment", "displayClientVersionPopUp()  Client version expired");
      updateDisplayInfoOnContactUpdate();
      ClientVersionExpiryUtils.showExpiryNotification();
      if ((clientExpiredDialog == null) || (!clientExpiredDialog.isShowing()))
      {
        Logger2.debug("SmartChat:ConversationDetailFragment", "displayClientVersionPopUp()  unRegistering");

        // SIP unregistration happens only on the path that shows a new expired popup.
        if (SipService.registered) {
          SmartChatEngine.getInstance().getRegistrationManager().unregister();
        }

        Logger2.debug("SmartChat:ConversationDetailFragment", "displayClientVersionPopUp()  showing client expired pop-up");
        clientExpiredDialog = ClientVersionExpiryUtils.createClientVersionExpiredPopup2(context);
        clientExpiredDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
          public boolean onKey(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt, KeyEvent paramAnonymousKeyEvent)
          {
            if (paramAnonymousInt == 4)
            {
              finish();
              paramAnonymousDialogInterface.dismiss();
            }
            return true;
          }
        });
        clientExpiredDialog.show();
        clientExpiryCondition = true;
      }
    }
    else {
      Logger2.debug("SmartChat:ConversationDetailFragment", "displayClientVersionPopUp()  Client version check is ok");
      ClientVersionExpiryUtils.cancelExpiryNotification();

      updateDisplayInfoOnContactUpdate();

      setTransitionText2();
    }
    return clientExpiryCondition;
  }

  /**
   * Refills the composer from a message instead of sending it again at once. With an attachment,
   * the body becomes the caption and displayAttachment rebuilds the attachment with isMMSResend
   * true and the stored content type. Without one, the body goes into typeMessage.
   */
  private void resendMessage3(ConversationDetail conversationDetailItem)
  {
    Logger2.info("SmartChat:ConversationDetailFragment", "resendMessage()");
    if (conversationDetailItem.attachmentUri != null)
    {
      Logger2.debug("SmartChat:ConversationDetailFragment", "conversationDetailItem.attachmentUri : " + conversationDetailItem.attachmentUri);

      if (conversationDetailItem.body != null) {
        attachmentText.setText(conversationDetailItem.body);
      }
      Logger2.info("SmartChat:ConversationDetailFragment", "resendMessage  MMS event ");

      displayAttachment(conversationDetailItem.attachmentUri, AttachmentInfo.getAttachmentType(conversationDetailItem.contentType), true, conversationDetailItem.contentType, 0);
    } else {
      typeMessage.setText(conversationDetailItem.body);
    }
  }

  /**
   * Tells whether a new intent targets the thread already open. A positive received id is compared
   * with contactId; otherwise both numbers must be present and NgnPhoneNumber.sameNumber decides.
   * Example: received id 0 with a number, while nonContactNumber is null, gives false, so
   * onNewIntent treats it as a new thread.
   */
  private boolean isActiveUser2(int receivedContactId, String number)
  {
    boolean activeUser = false;

    if (receivedContactId > 0) {
      activeUser = receivedContactId == contactId;
    } else if ((nonContactNumber != null) && (number != null)) {
      activeUser = NgnPhoneNumber.sameNumber(number, nonContactNumber);
    }

    Logger2.debug("SmartChat:ConversationDetailFragment", "isActiveUser() : " + activeUser );
    return activeUser;
  }

  /**
   * Runs on DeleteMessagesTask's background thread and returns the store's result. With
   * select-all, the thread-wide overload gets threadId and the locked flag. Otherwise the selected
   * items are deleted with the locked flag and maxTimeStamp. For example, deleteLockedMsg true
   * with select-all false calls deleteMessages(items, false, true, maxTimeStamp).
   */
  private boolean deleteMessages(boolean deleteLockedMsg, boolean selectAllMsg) {
    Logger2.debug("SmartChat:ConversationDetailFragment", "handledeleteMessages deleteLockedMsg: " + deleteLockedMsg + " selectAllMsg: " + selectAllMsg);
    boolean isDeleteSuccess = false;
    int count = conversationAdapter.getCount();
    // The timestamp of the last adapter row; with 20 rows it comes from row 19.
    String maxTimeStamp = String.valueOf(((ConversationDetail)conversationAdapter.getItem(count - 1)).timestamp);

    if (deleteLockedMsg) {
      if (selectAllMsg)
        isDeleteSuccess = SmartChatEngine.getInstance().getMessageStore().deleteMessages(conversationAdapter.getSelectedItems(), ConversationActivity.threadId, true, false);
      else
        isDeleteSuccess = SmartChatEngine.getInstance().getMessageStore().deleteMessages(conversationAdapter.getSelectedItems(), false, true, maxTimeStamp);
    }
    else {
      if (selectAllMsg)
        isDeleteSuccess = SmartChatEngine.getInstance().getMessageStore().deleteMessages(conversationAdapter.getSelectedItems(), ConversationActivity.threadId, false, false);
      else {
        isDeleteSuccess = SmartChatEngine.getInstance().getMessageStore().deleteMessages(conversationAdapter.getSelectedItems(), false, false, maxTimeStamp);
      }
      Logger2.debug("SmartChat:ConversationDetailFragment", "handleMessageBatchDelete Unlocked isDeleteSuccess: " + isDeleteSuccess);
    }
    return isDeleteSuccess;
  }

  /**
   * Shows an attachment of the given type: 1 image (decoded on CreateImageThumbnailTask), 2 video,
   * 3 audio, 4 contact card, 5 location. Types 2 to 5 replace any current attachment, move the
   * text typed so far into the caption field, hide typeMessage and show the attachment layout.
   * Types 2 to 4 also set attachmentModel, and for them a long press opens the item in a viewer.
   * Any other type value only updates the send button.
   */
  private void displayAttachment(final Uri attachmentUri, int attachmentType, boolean isMMSResend, String attachTypeString, int event_Id)
  {
    Logger2.debug("SmartChat:ConversationDetailFragment", "Enter displayAttachmentView attachmentUri : " + attachmentUri + " attachmentType : " + attachmentType );
    switch (attachmentType)
    {
      case 1:
          // An image attach first sends draft command 3 through launchAppPermissionSettings.
          launchAppPermissionSettings();
          // eventId is taken only for an attach that has a type string and is not a resend.
          if ((attachTypeString != null) && (!isMMSResend)) {
              eventId = event_Id;
              Logger2.debug("SmartChat:ConversationDetailFragment", "event_Id : " + eventId );
          }
          Logger2.debug("SmartChat:ConversationDetailFragment", "attachTypeString = " + attachTypeString + " IsMMSResend = " + isMMSResend + " attachmentUri= " + attachmentUri);

          PendingAttachment pendingAttachment = new PendingAttachment(attachTypeString, isMMSResend, attachmentUri);

          new CreateImageThumbnailTask().execute(new PendingAttachment[] { pendingAttachment });

          // The send button is enabled before the thumbnail task finishes; the task's
          // onPostExecute recomputes it through updateSendButton2.
          setSendButtonEnabled(true); break;
      case 2:
          final VideoAttachmentModel videoAttachment = new VideoAttachmentModel(this, attachmentUri);
          attachmentModel = videoAttachment;
          createOrReplaceAttachment(videoAttachment);
          attachmentThumb.setImageBitmap(videoAttachment.getThumbnail());
          attachmentThumb.setBackgroundResource(R.drawable.attachment_imageview_normal);
          if (typeMessage != null) {
              typeMessage.setVisibility(View.GONE);
              // Text typed before attaching becomes the caption, and typeMessage is emptied so the
              // text is not held in both fields.
              if (!typeMessage.getText().toString().isEmpty()) {
                  if (attachmentText != null) {
                      attachmentText.setText(typeMessage.getText());
                      typeMessage.setText("");
                  }
              }
          }
          if (attachmentText != null) {
              attachmentText.setVisibility(View.VISIBLE);
              // From here bodyEditText points to the caption field.
              setBodyEditText(attachmentText);
          }
          if (videoPlayIcon != null) {
              videoPlayIcon.setVisibility(View.VISIBLE);
          }
          if (attachmentLayout != null) {
              attachmentLayout.setVisibility(View.VISIBLE);
              attachmentLayout.setOnLongClickListener(new View.OnLongClickListener() {
                  public boolean onLongClick(View paramAnonymousView) {
                      Intent intent = new Intent("android.intent.action.VIEW");
                      intent.setDataAndType(attachmentUri, videoAttachment.getContentType());
                      try {
                          startActivity(intent);
                      } catch (ActivityNotFoundException e) {
                          Logger2.error("SmartChat:ConversationDetailFragment", "Could not play video : " + e.toString());
                          Toast.makeText(ConversationDetailActivity.this, getText(R.string.toast_activity_not_found), Toast.LENGTH_SHORT).show();
                      }
                      return true;
                  }
              });
          }
          break;
      case 3 :
        final AudioAttachmentModel audioAttachment = new AudioAttachmentModel(this, attachmentUri);
        attachmentModel = audioAttachment;
        createOrReplaceAttachment(audioAttachment);
         attachmentThumb.setImageResource(R.drawable.ic_attachement_song);
          attachmentThumb.setBackgroundResource(R.drawable.attachment_imageview_normal);
          audioAttachment.getName();
          if (typeMessage != null) {
              typeMessage.setVisibility(View.GONE);
              if (!typeMessage.getText().toString().isEmpty()) {
                  if (attachmentText != null) {
                      attachmentText.setText(typeMessage.getText());
                      typeMessage.setText("");
                  }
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
              attachmentLayout.setOnLongClickListener(new View.OnLongClickListener() {
                  public boolean onLongClick(View paramAnonymousView) {
                      Intent intent = new Intent("android.intent.action.VIEW");
                      intent.setDataAndType(attachmentUri, audioAttachment.getContentType());
                      try {
                          startActivity(intent);
                      } catch (ActivityNotFoundException e) {
                          Logger2.error("SmartChat:ConversationDetailFragment", "Could not play audio : " + e.toString());
                          Toast.makeText(ConversationDetailActivity.this, getText(R.string.toast_activity_not_found), Toast.LENGTH_SHORT).show();
                      }
                      return true;
                  }
              });
          }
          break;
      case 4 :
          attachmentThumb.setImageResource(R.drawable.ic_event_attachment_vcard_small);
          attachmentThumb.setBackgroundResource(R.drawable.attachment_imageview_normal);
          final ContactAttachmentModel contactAttachment = new ContactAttachmentModel(this, attachmentUri);
          attachmentModel = contactAttachment;
          createOrReplaceAttachment(contactAttachment);
          contactAttachment.getName();
          if (typeMessage != null) {
              typeMessage.setVisibility(View.GONE);
              if (!typeMessage.getText().toString().isEmpty()) {
                  if (attachmentText != null) {
                      attachmentText.setText(typeMessage.getText());
                      typeMessage.setText("");
                  }
              }
          }
          if (attachmentText != null) {
              attachmentText.setVisibility(View.VISIBLE);
              setBodyEditText(attachmentText);
          }
          if (attachmentLayout != null) {
              attachmentLayout.setVisibility(View.VISIBLE);
              attachmentLayout.setOnLongClickListener(new View.OnLongClickListener() {
                  public boolean onLongClick(View paramAnonymousView) {
                      Intent intent = buildVcardIntent(attachmentUri);
                      try {
                          startActivity(intent);
                      } catch (ActivityNotFoundException e) {
                          Logger2.error("SmartChat:ConversationDetailFragment", "Could not display contact : " + e.toString());
                          Toast.makeText(ConversationDetailActivity.this, getText(R.string.toast_activity_not_found), Toast.LENGTH_SHORT).show();
                      }
                      return true;
                  }
              });
          }
          if (videoPlayIcon != null) {
              videoPlayIcon.setVisibility(View.GONE);
          }
          break;
      case 5 :
          final LocationAttachmentModel locationAttachment = new LocationAttachmentModel(this);
          // When no address is detected only a toast appears, and the composer is left as it was.
          if (locationAttachment.getAddress() == null) {
              Toast.makeText(this, SmartChatApplication.getInstance().getResources().getString(R.string.toast_location_could_not_be_detected),
                      Toast.LENGTH_SHORT).show();
          } else {
              createOrReplaceAttachment(locationAttachment);
              attachmentThumb.setImageResource(R.drawable.ic_event_attachment_location_small);
              attachmentThumb.setBackgroundResource(R.drawable.attachment_imageview_normal);
              if (typeMessage != null) {
                  typeMessage.setVisibility(View.GONE);
                  if (!typeMessage.getText().toString().isEmpty()) {
                      if (attachmentText != null) {
                          attachmentText.setText(typeMessage.getText());
                          typeMessage.setText("");
                      }
                  }
              }
              if (attachmentText != null) {
                  attachmentText.setVisibility(View.VISIBLE);
                  setBodyEditText(attachmentText);
              }
              if (attachmentLayout != null) {
                  attachmentLayout.setVisibility(View.VISIBLE);
              }
              if (videoPlayIcon != null) {
                  videoPlayIcon.setVisibility(View.GONE);
              }
          }
          break;
    }

    updateSendButton2();
  }

  /**
   * Flag 1 is Intent.FLAG_GRANT_READ_URI_PERMISSION, which lets the viewer read the contact URI.
   */
  private Intent buildVcardIntent(Uri contactUri)
  {
    Intent intent = new Intent("android.intent.action.VIEW");
    intent.setDataAndType(contactUri, "text/x-vcard");
    intent.setFlags(1);
    return intent;
  }

  /**
   * Receives DraftHelperService replies and ignores them once the screen is finishing. Result code
   * 2 carries the draft as the serializable ngnConversationDetail; other codes are ignored. The
   * display work is posted to the UI thread.
   */
  public void onResult(int resultCode, final Bundle bundle)
  {
    Logger2.debug("SmartChat:ConversationDetailFragment", "Enter onReceiveResult..");
    if (isActivityFinished) {
      Logger2.warn("SmartChat:ConversationDetailFragment", "Activity is finished so ignoring the display of draft message and returning from here");
      return;
    }
    Logger2.debug("SmartChat:ConversationDetailFragment", "resultCode : " + resultCode);
    if (resultCode == 2)
      runOnUiThread(new Runnable() {
          public void run() {
              ConversationDetail draftMessageItem = (ConversationDetail) bundle.getSerializable("ngnConversationDetail");
              displayDraftMessage(draftMessageItem);
          }
      });
  }

    /**
     * Puts a non-empty draft body into typeMessage. When the draft has an attachment URI, it is
     * rebuilt through displayAttachment, with the type derived from its content type. A null draft
     * shows nothing.
     */
    private void displayDraftMessage(final ConversationDetail draft)
    {
        // This posts to the UI thread again, so when called from onResult the work runs one posted
        // step later.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                Logger2.debug("SmartChat:ConversationDetailFragment", "Enter displayDraftMessage..");
                if (draft != null) {
                    if ((draft.body != null) && (!draft.body.isEmpty())) {
                        Logger2.debug("SmartChat:ConversationDetailFragment", "snippet: " + draft.body);
                        typeMessage.setText(draft.body);
                    }
                    if (draft.attachmentUri != null) {
                        Logger2.debug("SmartChat:ConversationDetailFragment", "attachmentUri: " + draft.attachmentUri);
                        displayAttachment(draft.attachmentUri, AttachmentInfo.getAttachmentType(draft.contentType), false, null, 0);
                    }
                }
            }
        });
    }

    /**
     * Carries a search text in its public text field.
     */
    public static class SearchHighlight
  {
    public String text;

    public SearchHighlight(int position, String text)
    {
      this.text = text;
    }
  }

  /**
   * Builds an ImageAttachmentModel off the UI thread and attaches it on the UI thread. The
   * constructor depends on the pending attachment: with no type string, the URI alone; for a
   * resend, the URI's last path segment with the type; otherwise, the URI with the type.
   * attachmentUri is kept for the long-press viewer.
   */
  private class CreateImageThumbnailTask
          extends AsyncTask<ConversationDetailActivity.PendingAttachment, Void, ImageAttachmentModel>
  {
    Uri attachmentUri = null;

    protected ImageAttachmentModel doInBackground(ConversationDetailActivity.PendingAttachment[] params)
    {
      Logger2.info("SmartChat:ConversationDetailFragment", "CreateImageThumbnail : doInBackground()");
      this.attachmentUri = params[0].attachmentUri;
      ImageAttachmentModel result;
      if (params[0].attachmentType != null) {
        if (params[0].isMmsResend) {
          Logger2.info("SmartChat:ConversationDetailFragment", "Resend the MMS message");
          result = new ImageAttachmentModel(ConversationDetailActivity.this, params[0].attachmentUri.getLastPathSegment(), params[0].attachmentType);
        }
        else {
          result = new ImageAttachmentModel(ConversationDetailActivity.this, params[0].attachmentUri, params[0].attachmentType);
        }
      } else
        result = new ImageAttachmentModel(ConversationDetailActivity.this, params[0].attachmentUri);
      return result;
    }

    /**
     * attachmentLoading is set before the work starts. What 9 here and what 10 in onPostExecute,
     * both sent to progressDialogHandler, bracket the background step.
     */
    protected void onPreExecute()
    {
      Logger2.info("SmartChat:ConversationDetailFragment", "CreateImageThumbnail: onPreExecute() ");
      attachmentLoading = true;
      progressDialogHandler.sendMessage(progressDialogHandler.obtainMessage(9));
      super.onPreExecute();
    }

    protected void onPostExecute(ImageAttachmentModel model)
    {
      Logger2.info("SmartChat:ConversationDetailFragment", "CreateImageThumbnail: onPostExecute() ");
      // What 10 is sent before the result is inspected, so the progress ends on every outcome.
      progressDialogHandler.sendMessage(progressDialogHandler.obtainMessage(10));

      String contentType = model.getContentType();
      Bitmap thumbnail = model.getThumbnail();

      Logger2.info("SmartChat:ConversationDetailFragment", "contentType : " + contentType + " isImage : " + ImageAttachmentModel.isImageType(contentType) + " size : " + model.getFileSize() + " bitmap : " + thumbnail );
      // Only an image MIME type with a positive size and a thumbnail is accepted. Anything else
      // shows an unsupported-file toast, clears attachmentLoading and updates the send button.
      if ((contentType != null) && (ImageAttachmentModel.isImageType(contentType)) && (model.getFileSize() > 0L) && (thumbnail != null))
      {

        ConversationDetailActivity.this.attachmentModel = model;

        createOrReplaceAttachment(model);

        // Fits the thumbnail to the device's scaled size along its longer side, keeping the aspect
        // ratio with integer math. A 400x300 thumbnail with target width 1080 gets height
        // 300*1080/400 = 810. A 300x400 one with target height 1920 gets width 300*1920/400 =
        // 1440. A square image takes the second branch, so its width equals the target height.
        int targetImageWidth = PhoneUtils.getDeviceScaledWidth(ConversationDetailActivity.this);
        int targetImageHeight = PhoneUtils.getDeviceScaledHeight(ConversationDetailActivity.this);
        int imageWidth = thumbnail.getWidth();
        int imageHeight = thumbnail.getHeight();
        if (imageWidth > imageHeight)
          targetImageHeight = imageHeight * targetImageWidth / imageWidth;
        else {
          targetImageWidth = imageWidth * targetImageHeight / imageHeight;
        }
        Logger2.debug("SmartChat:ConversationDetailFragment", "imageWidth : " + imageWidth + " imageHeight : " + imageHeight + " targetImageWidth : " + targetImageWidth + " targetImageHeight : " + targetImageHeight );

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(targetImageWidth, targetImageHeight);
        attachmentThumb.setLayoutParams(layoutParams);
        attachmentThumb.setImageBitmap(thumbnail);
        attachmentThumb.setBackgroundResource(R.drawable.attachment_imageview_normal);

        if (typeMessage != null) {
          typeMessage.setVisibility(View.GONE);
          if (!typeMessage.getText().toString().isEmpty()) {
            if (attachmentText != null) {
              attachmentText.setText(typeMessage.getText());
              typeMessage.setText("");
            }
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
          attachmentLayout.setOnLongClickListener(new View.OnLongClickListener() {
              public boolean onLongClick(View paramAnonymousView) {
                  Intent intent = new Intent("android.intent.action.VIEW");
                  intent.setDataAndType(attachmentUri, model.getContentType());
                  try {
                      startActivity(intent);
                  } catch (ActivityNotFoundException e) {
                      Logger2.error("SmartChat:ConversationDetailFragment", "Could not display image : " + e.toString());
                      Toast.makeText(ConversationDetailActivity.this, getText(R.string.toast_activity_not_found), Toast.LENGTH_SHORT).show();
                  }
                  return true;
              }
          });

          // getMaxFileSize is multiplied by 1024. For example, 300 gives 307200, so a 400000-byte
          // image takes the copy branch, while a 200000-byte one is ready at once.
          int mmsSizeLimit = ConfigStore.Messaging.MmsLimits.getMaxFileSize() * 1024;
          Logger2.debug("SmartChat:ConversationDetailFragment", "result.getAttachmentSize() : " + model.getFileSize() );
          if (model.getFileSize() > mmsSizeLimit)
          {
            // The extension is the MIME subtype: "image/jpeg" gives "jpeg". The copy is named
            // after a generated file id and placed in MMSAttachment under the app's files
            // directory.
            String fileExtension = contentType.substring(contentType.indexOf("/") + 1, contentType.length());
            long fileId = GeolocationUtils.generateFileId();
            Logger2.debug("SmartChat:ConversationDetailFragment", "contentType = " + contentType + " fileExtension = " + fileExtension);

            String dirPath = getFilesDir().getAbsolutePath() + File.separator + "MMSAttachment";
            Logger2.debug("SmartChat:ConversationDetailFragment", "getAbsolutePath = " + getFilesDir().getAbsolutePath() + " dirPath = " + dirPath );

            File file = new File(dirPath);
            if (!file.exists()) {
              file.mkdirs();
            }
            else {
              Logger2.info("SmartChat:ConversationDetailFragment", "directory already exists");
            }
            String fileName = fileId + "." + fileExtension;
            // attachmentInfo.name holds the copy's full path, and attachmentLoading stays true
            // until CompressImageTask finishes.
            attachmentInfo.name = (file + "/" + fileName);
            Logger2.debug("SmartChat:ConversationDetailFragment", "mAttachmentInfo.mAttachmentImagePath  : " + attachmentInfo.name);
            File imagefile = new File(attachmentInfo.name);
            CompressImageParams compressImageParams = new CompressImageParams(attachmentUri, imagefile, true, model);
            new CompressImageTask().execute(new CompressImageParams[] { compressImageParams });
            attachmentLoading = true;
          }
          else {
            attachmentLoading = false;
            updateSendButton2();
            Logger2.info("SmartChat:ConversationDetailFragment", "doInBackground size of the image = " + model.getFileSize());
          }
        }
      }
      else {
        Logger2.warn("SmartChat:ConversationDetailFragment", "The ImageAttachmentModel is null");
        Toast.makeText(ConversationDetailActivity.this, R.string.toast_file_not_supported, Toast.LENGTH_SHORT).show();
        attachmentLoading = false;
        updateSendButton2();
      }

      super.onPostExecute(model);
    }
  }

  /**
   * Copies the image into the prepared file through the model's copyFile. The toast announcing the
   * work uses gravity 17 (Gravity.CENTER) while the soft keyboard is up.
   */
  private class CompressImageTask extends AsyncTask<ConversationDetailActivity.CompressImageParams, Void, Boolean>
  {
    protected void onPreExecute()
    {
      Logger2.info("SmartChat:ConversationDetailFragment", " doInBackground onPreExecute(): ");
      attachmentLoading = true;
      Toast toast = Toast.makeText(ConversationDetailActivity.this, R.string.toast_compression_inprogress, Toast.LENGTH_LONG);
      if (softKeyboardVisible) {
        toast.setGravity(17, 0, 0);
      }
      toast.show();
      super.onPreExecute();
    }

    protected Boolean doInBackground(ConversationDetailActivity.CompressImageParams[] params)
    {
      // The result is success unless copyFile throws ChatException. A null URI skips the copy and
      // still counts as success.
      boolean success = true;
      if(params[0].uri != null){
          Logger2.debug("SmartChat:ConversationDetailFragment", " doInBackground params[0].mFile = " + params[0].file);
          try {
              params[0].model.copyFile(ConversationDetailActivity.this,
                      params[0].uri, params[0].file, params[0].keepOriginal);
          } catch (ChatException e1 ) {
                  success = false;
        }
      }
      return success;
    }

    /**
     * On failure, a toast is shown and the attachment is removed. In every case loading ends, the
     * send button is recomputed, and the converting-to-multimedia toast is shown.
     */
    protected void onPostExecute(Boolean success)
    {
      if (success) {
        Logger2.info("SmartChat:ConversationDetailFragment", " Image comprssed successfully ");
      } else {
        Toast toast = Toast.makeText(ConversationDetailActivity.this, R.string.toast_compression_fail, Toast.LENGTH_LONG);
        if (softKeyboardVisible) {
          toast.setGravity(17, 0, 0);
        }
        toast.show();
        removeAttachment2();
      }
      attachmentLoading = false;
      updateSendButton2();
      Toast.makeText(AppContext.getAppContext(), R.string.toast_converting_to_mm_message, Toast.LENGTH_SHORT).show();
      super.onPostExecute(success);
    }
  }

  /**
   * Bundles the source URI, the target file, the keep-original flag and the image model for one
   * CompressImageTask run.
   */
  private class CompressImageParams
  {
    Uri uri;
    File file;
    boolean keepOriginal;
    ImageAttachmentModel model;

    public CompressImageParams(Uri params, File file, boolean keepOriginal,
                               ImageAttachmentModel model) {
      this.uri = params;
      this.file = file;
      this.keepOriginal = keepOriginal;
      this.model = model;
    }
  }

  /**
   * Deletes messages off the UI thread behind a progress dialog that cannot be cancelled and dims
   * the window behind it (flag 2 is WindowManager.LayoutParams.FLAG_DIM_BEHIND).
   */
  private class DeleteMessagesTask extends AsyncTask<Void, Void, Boolean>
  {
    private boolean deleteLockedMsg;
    private boolean selectAllMsg;
    private Dialog progressDialog = null;

    DeleteMessagesTask(boolean paramBoolean1, boolean paramBoolean2)
    {
      this.deleteLockedMsg = paramBoolean1;
      this.selectAllMsg = paramBoolean2;
    }

    protected Boolean doInBackground(Void[] params)
    {
      return Boolean.valueOf(ConversationDetailActivity.this.deleteMessages(this.deleteLockedMsg, this.selectAllMsg));
    }

    protected void onPreExecute()
    {
      this.progressDialog = DialogFactory.ProgressDialogs.createProgressDialog(ConversationDetailActivity.this, getResources().getString(R.string.deleting_messages));
      if (this.progressDialog != null) {
        this.progressDialog.setCancelable(false);
        this.progressDialog.getWindow().addFlags(2);
        this.progressDialog.show();
      } else {
        Logger2.warn("SmartChat:ConversationDetailFragment", "progressDialog == null : cannot show progress dialog");
      }
      super.onPreExecute();
    }

    /**
     * On success it resets selection and input. It then closes the screen if the whole thread was
     * removed (select-all with locked messages, or the store no longer has the thread), first
     * clearing the adapter, the stored draft (command 3) and the composer. If the thread remains,
     * markAsRead refreshes the list and leaves selection mode. On failure only an error toast
     * appears, and the selection is kept.
     */
    protected void onPostExecute(Boolean isDeleteSuccess)
    {
      Logger2.debug("SmartChat:ConversationDetailFragment", "Enter onPostExecute deleteSuccess: " + isDeleteSuccess );
      if (this.progressDialog != null) {
        this.progressDialog.dismiss();
        this.progressDialog = null;
      }
      if (isDeleteSuccess.booleanValue()) {
        ConversationActivity.deleteSuccessFlag = true;
        conversationAdapter.allSelected = false;
        conversationAdapter.clearSelectedItems();
        enableInput();
        actionModeActive = false;
        invalidateOptionsMenu();

        Toast.makeText(ConversationDetailActivity.this, getResources().getString(R.string.delete_messages_success), Toast.LENGTH_SHORT).show();

        if ((deleteLockedMsg) && (selectAllMsg)) {
          Logger2.info("SmartChat:ConversationDetailFragment", "SelectAllDeleteMessages Success. Finish and close the activity");
          conversationAdapter.clear();
          launchAppPermissionSettings();
          clearMessageComposer();
          getCdvUri();
          finish();
          return;
        }
        boolean isThreadDoesNotExists = !SmartChatEngine.getInstance().getMessageStore().threadExists(ConversationActivity.threadId);
        Logger2.debug("SmartChat:ConversationDetailFragment", "isThreadDoesNotExists: " + isThreadDoesNotExists );
        if (isThreadDoesNotExists) {
          conversationAdapter.clear();
          launchAppPermissionSettings();
          clearMessageComposer();
          getCdvUri();
          finish();
          return;
        } else {
          markAsRead();
        }
      } else {
        Logger2.warn("SmartChat:ConversationDetailFragment", "DeleteMessages Failed");
        Toast.makeText(ConversationDetailActivity.this, getResources().getString(R.string.error_deleting_messages), Toast.LENGTH_SHORT).show();
      }super.onPostExecute(isDeleteSuccess);
    }
  }

  /**
   * Carries the URI, the resend flag and the type string from displayAttachment into
   * CreateImageThumbnailTask.
   */
  private class PendingAttachment
  {
    Uri attachmentUri;
    boolean isMmsResend;
    String attachmentType;

    public PendingAttachment(String attachmentType, boolean isMMsResend, Uri attachmentUri)
    {
        this.attachmentUri = attachmentUri;
      this.isMmsResend = isMMsResend;
      this.attachmentType = attachmentType;
      Logger2.info("SmartChat:ConversationDetailFragment", "DisplayAttachmentInfo: mAttachmentUri=" + this.attachmentUri + " mIsMMSResend=" + this.isMmsResend + " mAttachTypeString= " + this.attachmentType);
    }
  }

  /**
   * Passed to ConversationDetailAdapter. The activity implements onResend by handing the message
   * to resendMessage3.
   */
  protected static abstract interface ResendListener
  {
    public abstract void onResend(ConversationDetail paramNgnConversationDetail);
  }
}
