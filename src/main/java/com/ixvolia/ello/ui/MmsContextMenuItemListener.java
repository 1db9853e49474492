/*
 * Handles a tap on one row of the MMS context menu, reading the action id from the row's tag.
 * Resend, forward, lock, unlock and delete defer to adapter.actionListener with the row position
 * on KitKat or later when the app is not the default SMS app. Otherwise they act through the
 * adapter and ConversationDetailUtil, while saving an attachment always acts directly. Every
 * handled id dismisses adapter.alertDialog. Deleting a locked message first opens a confirmation
 * in adapter.dialog whose buttons use MmsCancelDialogListener and MmsDeleteLockedListener. Lock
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

class MmsContextMenuItemListener
  implements AdapterView.OnItemClickListener
{
  final MmsContextMenuListener mmsListener;
  /**
   * Lock state captured by MmsContextMenuListener when the menu was built; the lock and unlock
   * cases write its negation, while delete re-reads detail.lockState.
   */
  final boolean locked;
  
  MmsContextMenuItemListener(MmsContextMenuListener mmsListener, boolean locked)
  {
    
    this.mmsListener = mmsListener;
    this.locked = locked;
  }
  
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    Logger2.debug("SmartChat:ConversationDetailAdapter", "position : " + position);
    
    // The action comes from the id in the row's tag, while the position passed to actionListener
    // is the row index.
    MenuListAdapter.MenuItemViewHolder holder = (MenuListAdapter.MenuItemViewHolder)view.getTag();
    int menuId = holder.menuId;
    
    // Without default SMS app rights the action is handed to the adapter's listener.
    switch (menuId)
    {
    // Unknown ids do nothing and leave the menu dialog open.
    default: 
      break;
    case 1: 
      Logger2.info("SmartChat:ConversationDetailAdapter", "Resend the Chat Event");
      if ((PhoneUtils.isKitKatOrHigher()) && (!PhoneUtils.isDefaultSmsApp()))
      {
        this.mmsListener.adapter.actionListener.onItemAction(position);
        this.mmsListener.adapter.alertDialog.dismiss();
      }
      else
      {
        this.mmsListener.adapter.resendMessage2(this.mmsListener.detail);
        this.mmsListener.adapter.alertDialog.dismiss();
      }
      break;
    case 0: 
      Logger2.info("SmartChat:ConversationDetailAdapter", "Save attachment for MMS");
      // Saving has no default-app check and acts directly on every API level.
      this.mmsListener.adapter.saveAttachment2(this.mmsListener.detail, false);
      this.mmsListener.adapter.alertDialog.dismiss();
      break;
    case 8: 
      Logger2.info("SmartChat:ConversationDetailAdapter", "Forward the SMS Event");
      if ((PhoneUtils.isKitKatOrHigher()) && (!PhoneUtils.isDefaultSmsApp()))
      {
        this.mmsListener.adapter.actionListener.onItemAction(position);
        this.mmsListener.adapter.alertDialog.dismiss();
      }
      else
      {
        try
        {
          Intent intent = new Intent(this.mmsListener.adapter.context, AdHocMessageFragment.class);
          intent.putExtra("forward_message_flag", true);
          intent.putExtra("forward_sms_snippet", this.mmsListener.detail.body);
          // Media extras are added only when set, so a forward without an attachment carries the
          // same extras as an SMS forward; the Uri travels as a string.
          if (this.mmsListener.detail.attachmentUri != null) {
            intent.putExtra("forward_sms_media_uri", this.mmsListener.detail.attachmentUri.toString());
          }
          if (this.mmsListener.detail.attachmentType != null) {
            intent.putExtra("forward_sms_media_type", this.mmsListener.detail.attachmentType);
          }
          this.mmsListener.adapter.context.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
          Logger2.error("SmartChat:ConversationDetailAdapter", " show AdHocMessage Screen" + e.toString());
        }
        // Runs after the try, so the menu closes even when the forward screen cannot be started.
        this.mmsListener.adapter.alertDialog.dismiss();
      }
      break;
    case 4: 
      Logger2.info("SmartChat:ConversationDetailAdapter", "Lock the MMS Event");
      if ((PhoneUtils.isKitKatOrHigher()) && (!PhoneUtils.isDefaultSmsApp()))
      {
        this.mmsListener.adapter.actionListener.onItemAction(position);
        this.mmsListener.adapter.alertDialog.dismiss();
      }
      else
      {
        // This static flag on ConversationActivity is cleared on every lock or unlock done here,
        // before the change is written.
        ConversationActivity.lockStateSynced = false;
        // Id 4 is only offered for unlocked messages and 5 for locked ones: the new state is the
        // opposite of locked.
        ConversationDetailUtil.lockUnlockEvent(this.mmsListener.detail, !this.locked);
        this.mmsListener.adapter.alertDialog.dismiss();
      }
      break;
    case 5: 
      Logger2.info("SmartChat:ConversationDetailAdapter", "Unlock the MMS Event");
      if ((PhoneUtils.isKitKatOrHigher()) && (!PhoneUtils.isDefaultSmsApp()))
      {
        this.mmsListener.adapter.actionListener.onItemAction(position);
        this.mmsListener.adapter.alertDialog.dismiss();
      }
      else
      {
        ConversationActivity.lockStateSynced = false;
        ConversationDetailUtil.lockUnlockEvent(this.mmsListener.detail, !this.locked);
        this.mmsListener.adapter.alertDialog.dismiss();
      }
      break;
    case 3: 
      Logger2.info("SmartChat:ConversationDetailAdapter", "Delete the MMS Event");
      if ((PhoneUtils.isKitKatOrHigher()) && (!PhoneUtils.isDefaultSmsApp()))
      {
        this.mmsListener.adapter.actionListener.onItemAction(position);
        this.mmsListener.adapter.alertDialog.dismiss();
      }
      else
      {
        // Uses the current lockState rather than the captured locked flag; 1 means locked, as in
        // the menu builder.
        if (this.mmsListener.detail.lockState == 1)
        {
          // Locked messages need a confirmation before they are deleted.
          this.mmsListener.adapter.dialog = new Dialog(this.mmsListener.adapter.context);
          // Feature 1 is Window.FEATURE_NO_TITLE, which Android requires before setContentView, so
          // these two calls cannot swap.
          this.mmsListener.adapter.dialog.requestWindowFeature(1);
          this.mmsListener.adapter.dialog.setContentView(R.layout.custom_dialog_delete_conversation);
          TextView textView = (TextView)this.mmsListener.adapter.dialog.findViewById(R.id.mTxt2);
          textView.setText(this.mmsListener.adapter.context.getResources().getString(com.ixvolia.ello.R.string.delete_locked_message));
          Button cancelButton = (Button)this.mmsListener.adapter.dialog.findViewById(R.id.dialog_cancel_btn);
          Button deleteButton = (Button)this.mmsListener.adapter.dialog.findViewById(R.id.dialog_delete_btn);
          cancelButton.setOnClickListener(new MmsCancelDialogListener(this));
          deleteButton.setOnClickListener(new MmsDeleteLockedListener(this));
          this.mmsListener.adapter.dialog.show();
        }
        else
        {
          this.mmsListener.adapter.deleteMessages(this.mmsListener.adapter.threadId, this.mmsListener.adapter.recipients, this.mmsListener.detail);
        }
        // Set on both branches, so for a locked message it is raised once the confirmation is
        // shown, before the user answers.
        ConversationActivity.messageDeleted = true;
        this.mmsListener.adapter.alertDialog.dismiss();
      }
      break;
    }
  }
  
}
