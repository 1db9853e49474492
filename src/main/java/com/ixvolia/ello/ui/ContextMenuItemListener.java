/*
 * Handles a tap on one row of the SMS context menu, reading the action id from the row's tag.
 * Forward, lock, unlock, delete and resend defer to adapter.actionListener with the row position
 * on KitKat or later when the app is not the default SMS app. Otherwise they act through the
 * adapter and ConversationDetailUtil, while copy always acts directly. Every handled id dismisses
 * adapter.alertDialog. Deleting a locked message first opens a confirmation in
 * adapter.progressDialog whose buttons use CancelDialogListener and DeleteLockedListener. Lock
 * changes and deletes also set the static ConversationActivity flags lockStateSynced and
 * messageDeleted.
 */
package com.ixvolia.ello.ui;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.rbbn.wfc.R;
import com.selnevan.ello.activation.Log2.Logger2;
import com.selnevan.ello.registration.ConversationDetailUtil;
import com.selnevan.ello.registration.PhoneUtils;

class ContextMenuItemListener
  implements AdapterView.OnItemClickListener
{
  /**
   * Menu builder that created this listener; every branch reaches the message detail and the
   * adapter's dialogs and actions through it.
   */
  final SmsContextMenuListener smsListener;
  /**
   * Lock state captured when the menu was built; the lock and unlock cases write its negation,
   * while the delete case re-reads detail.lockState at tap time instead.
   */
  final boolean locked;
  
  ContextMenuItemListener(SmsContextMenuListener smsListener, boolean locked)
  {
    
    this.smsListener = smsListener;
    this.locked = locked;
  }
  
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    Logger2.debug("SmartChat:ConversationDetailAdapter", "position : " + position);
    
    // The branch depends on the id stored in the row's tag, not on the row's position; the
    // position is still what gets passed to actionListener.
    MenuListAdapter.MenuItemViewHolder holder = (MenuListAdapter.MenuItemViewHolder)view.getTag();
    int menuId = holder.menuId;
    
    // Without default SMS app rights the action is handed to the adapter's listener.
    switch (menuId)
    {
    // Unknown ids do nothing and leave the menu dialog open.
    default: 
      break;
    case 8: 
      Logger2.info("SmartChat:ConversationDetailAdapter", "Forward the SMS Event");
      if ((PhoneUtils.isKitKatOrHigher()) && (!PhoneUtils.isDefaultSmsApp()))
      {
        this.smsListener.adapter.actionListener.onItemAction(position);
        this.smsListener.adapter.alertDialog.dismiss();
      }
      else
      {
        try
        {
          // The forward screen gets the body as a snippet plus the forward flag; this SMS path
          // sends no media extras.
          Intent intent = new Intent(this.smsListener.adapter.context, AdHocMessageFragment.class);
          intent.putExtra("forward_message_flag", true);
          intent.putExtra("forward_sms_snippet", this.smsListener.detail.body);
          this.smsListener.adapter.context.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
          Logger2.error("SmartChat:ConversationDetailAdapter", " show AdHocMessage Screen" + e.toString());
        }
        // Runs after the try, so the menu closes even when the forward screen cannot be started.
        this.smsListener.adapter.alertDialog.dismiss();
      }
      break;
    case 7: 
      Logger2.info("SmartChat:ConversationDetailAdapter", "Copy the SMS Event");
      // Copy has no default-app check, so it acts directly on every API level.
      this.smsListener.adapter.copyToClipboard(this.smsListener.detail.body);
      this.smsListener.adapter.alertDialog.dismiss();
      break;
    case 4: 
      Logger2.info("SmartChat:ConversationDetailAdapter", "Unlock the SMS Event");
      if ((PhoneUtils.isKitKatOrHigher()) && (!PhoneUtils.isDefaultSmsApp()))
      {
        this.smsListener.adapter.actionListener.onItemAction(position);
        this.smsListener.adapter.alertDialog.dismiss();
      }
      else
      {
        // This static flag on ConversationActivity is cleared on every lock or unlock done here,
        // before the change is written.
        ConversationActivity.lockStateSynced = false;
        // Id 4 is only offered for unlocked messages and 5 for locked ones: the new state is the
        // opposite of locked.
        ConversationDetailUtil.lockUnlockEvent(this.smsListener.detail, !this.locked);
        this.smsListener.adapter.alertDialog.dismiss();
      }
      break;
    case 5: 
      Logger2.info("SmartChat:ConversationDetailAdapter", "Lock the SMS Event");
      if ((PhoneUtils.isKitKatOrHigher()) && (!PhoneUtils.isDefaultSmsApp()))
      {
        this.smsListener.adapter.actionListener.onItemAction(position);
        this.smsListener.adapter.alertDialog.dismiss();
      }
      else
      {
        ConversationActivity.lockStateSynced = false;
        ConversationDetailUtil.lockUnlockEvent(this.smsListener.detail, !this.locked);
        this.smsListener.adapter.alertDialog.dismiss();
      }
      break;
    case 3: 
      Logger2.info("SmartChat:ConversationDetailAdapter", "Delete the SMS Event");
      if ((PhoneUtils.isKitKatOrHigher()) && (!PhoneUtils.isDefaultSmsApp()))
      {
        this.smsListener.adapter.actionListener.onItemAction(position);
        this.smsListener.adapter.alertDialog.dismiss();
      }
      else
      {
        // Uses the current lockState rather than the captured locked flag; 1 means locked, as in
        // the menu builder.
        if (this.smsListener.detail.lockState == 1)
        {
          // Locked messages need a confirmation before they are deleted.
          this.smsListener.adapter.progressDialog = new Dialog(this.smsListener.adapter.context);
          // Feature 1 is Window.FEATURE_NO_TITLE, and Android requires it to be requested before
          // setContentView, so these two calls cannot swap.
          this.smsListener.adapter.progressDialog.requestWindowFeature(1);
          this.smsListener.adapter.progressDialog.setContentView(R.layout.custom_dialog_delete_conversation);
          TextView textView = (TextView)this.smsListener.adapter.progressDialog.findViewById(R.id.mTxt2);
          textView.setText(this.smsListener.adapter.context.getResources().getString(com.ixvolia.ello.R.string.delete_locked_message));
          Button cancelButton = (Button)this.smsListener.adapter.progressDialog.findViewById(R.id.dialog_cancel_btn);
          Button deleteButton = (Button)this.smsListener.adapter.progressDialog.findViewById(R.id.dialog_delete_btn);
          // Both buttons get listeners holding this object, through which they reach the same
          // adapter and detail; only the delete button performs the deletion, later.
          cancelButton.setOnClickListener(new CancelDialogListener(this));
          deleteButton.setOnClickListener(new DeleteLockedListener(this));
          this.smsListener.adapter.progressDialog.show();
        }
        else
        {
          this.smsListener.adapter.deleteMessages(this.smsListener.adapter.threadId, this.smsListener.adapter.recipients, this.smsListener.detail);
        }
        // Set on both branches, so for a locked message it is raised as soon as the confirmation
        // is shown, before the user answers.
        ConversationActivity.messageDeleted = true;
        // The confirmation is a separate Dialog, so closing the menu leaves it on screen.
        this.smsListener.adapter.alertDialog.dismiss();
      }
      break;
    case 1: 
      Logger2.info("SmartChat:ConversationDetailAdapter", "Resend the SMS Event");
      if ((PhoneUtils.isKitKatOrHigher()) && (!PhoneUtils.isDefaultSmsApp()))
      {
        this.smsListener.adapter.actionListener.onItemAction(position);
        this.smsListener.adapter.alertDialog.dismiss();
      }
      else
      {
        this.smsListener.adapter.resendMessage2(this.smsListener.detail);
        this.smsListener.adapter.alertDialog.dismiss();
      }
      break;
    }
  }
  
}
