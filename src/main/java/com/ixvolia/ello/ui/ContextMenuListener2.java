/*
 * Builds and handles the long-press menu for one message row in a group conversation, for messages
 * that may carry an attachment. onCreateContextMenu decides from the event type, status,
 * attachment type and lock state which menu ids to show, then shows them as a list dialog stored
 * in the adapter's alertDialog. ItemClickListener runs save, resend, delete, lock, unlock, view or
 * forward on the same ConversationDetail. On KitKat and later, when the app is not the default SMS
 * app, it hands the action to the adapter's callback instead. A locked message's delete is
 * confirmed through a separate dialog kept in the adapter's secondaryDialog field.
 */
package com.ixvolia.ello.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.rbbn.wfc.R;
import com.ixvolia.ello.ui.dialog.DialogFactory;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.Log2.Logger2;
import com.selnevan.ello.intents.MessagingUtil;
import com.selnevan.ello.ngn.model.ConversationDetail;
import com.selnevan.ello.registration.PhoneUtils;

import java.util.ArrayList;

/**
 * Each instance captures one message with its event type and recipient; the menu and every later
 * click act on this same data.
 */
class ContextMenuListener2 implements View.OnCreateContextMenuListener {

  /**
   * Event types 10 and 11 change which statuses count as failed and which flag is passed when
   * saving an attachment.
   */
  final int eventType;
  final ConversationDetail detail;

  final GroupConversationDetailAdapter.RecipientInfo recipient;

  /**
   * Owning adapter; it holds selectionMode, alertDialog, secondaryDialog, the callback and the
   * context that every action uses.
   */
  final GroupConversationDetailAdapter adapter;

  ContextMenuListener2(final GroupConversationDetailAdapter adapter,
      final ConversationDetail detail, final int eventType,
      final GroupConversationDetailAdapter.RecipientInfo recipient) {
    this.adapter = adapter;
    this.detail = detail;
    this.eventType = eventType;
    this.recipient = recipient;
  }

  @Override
  public void onCreateContextMenu(final ContextMenu menu, final View v,
      final ContextMenu.ContextMenuInfo menuInfo) {

    Logger2.info("SmartChat:GroupConversationDetailAdapter",
        "mesBlock : onCreateContextMenu");
    // In selection mode only the log line runs and no dialog appears.
    if (!adapter.selectionMode) {
      boolean isLocked = false;
      if (detail.lockState == 1) {
        isLocked = true;
      }
      Logger2.debug("SmartChat:GroupConversationDetailAdapter",
          "isLocked : " + isLocked);

      boolean isLongChatFailed = false;
      // For types other than 10 and 11, status 3 or 2 counts as failed; for 10 and 11 only status
      // 2 does. For example, type 10 with status 3 is not failed, while type 4 with status 3 is.
      if ((eventType != 10)
          && (eventType != 11)) {

        if (3 == detail.status) {
          isLongChatFailed = true;
        } else if (2 == detail.status) {
          isLongChatFailed = true;
        }

      } else if (2 == detail.status) {
        isLongChatFailed = true;
      }

      Logger2.debug("SmartChat:GroupConversationDetailAdapter",
          "isLongChatFailed : " + isLongChatFailed);
      // An attachment is assumed exactly when attachmentType is non-null. attachmentUri is not consulted.
      boolean hasAttachment = true;
      if (detail.attachmentType == null) {
        hasAttachment = false;
      }
      Logger2.debug("SmartChat:GroupConversationDetailAdapter",
          "isLongChatFailed : " + isLongChatFailed + " hasAttachment :"
          + hasAttachment);

      boolean isMTGroupMessage = false;
      Logger2.debug("SmartChat:GroupConversationDetailAdapter",
          "isMTGroupMessage : "
              + isMTGroupMessage);

      // Menu ids: 0 save, 1 resend, 2 view conversation, 3 delete, 4 lock, 5 unlock, 8 forward
      ArrayList<Integer> dataList = new ArrayList<Integer>();
      // Three flags pick the menu, and the list order is the row order. For example, a failed,
      // unlocked message with an attachment gives 0, 8, 1, 3, 4 (save, forward, resend, delete,
      // lock). Resend appears only when failed and save only with an attachment; lock and unlock
      // are exclusive.
      if (isLongChatFailed) {
        if (!hasAttachment) {
          if (isLocked) {
            dataList.add(1);
            dataList.add(8);
            dataList.add(3);
            dataList.add(5);
          } else {
            dataList.add(1);
            dataList.add(8);
            dataList.add(3);
            dataList.add(4);
          }
        } else {
          if (isLocked) {
            dataList.add(0);
            dataList.add(8);
            dataList.add(1);
            dataList.add(3);
            dataList.add(5);
          } else {
            dataList.add(0);
            dataList.add(8);
            dataList.add(1);
            dataList.add(3);
            dataList.add(4);
          }
        }
      } else if (!isLongChatFailed) {
        if (!hasAttachment) {
          if (isLocked) {
            dataList.add(3);
            dataList.add(8);
            dataList.add(5);
          } else {
            dataList.add(3);
            dataList.add(8);
            dataList.add(4);
          }
        } else {
          if (isLocked) {
            dataList.add(0);
            dataList.add(8);
            dataList.add(3);
            dataList.add(5);
          } else {
            dataList.add(0);
            dataList.add(8);
            dataList.add(3);
            dataList.add(4);
          }
        }
      }

      final MenuListAdapter menuItemListAdapter = new MenuListAdapter(
          adapter.getContext(), dataList);

      // The lock state is captured now; lock and unlock later pass its negation without rereading
      // detail.
      final ItemClickListener onClickListener =
        new ItemClickListener(this, isLocked);
      // Stored on the adapter so click handlers can dismiss it; each new menu overwrites the
      // reference.
      adapter.alertDialog =
          (AlertDialog) DialogFactory.createListDialog(adapter.getContext(),
              menuItemListAdapter, onClickListener, null);
      adapter.alertDialog.show();
    }

  }

  class ItemClickListener implements AdapterView.OnItemClickListener {

    final ContextMenuListener2 contextListener;
    final boolean locked;

    ItemClickListener(final ContextMenuListener2 contextListener,
        final boolean locked) {
      this.contextListener = contextListener;
      this.locked = locked;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view,
        final int position,
        final long id) {
      Logger2.debug("SmartChat:GroupConversationDetailAdapter",
          "position : " + position);
      // The menu id comes from the tag MenuListAdapter sets on each row, so it does not depend on
      // row order; the position is only forwarded to adapter.callback.
      int tagVal = ((MenuListAdapter.MenuItemViewHolder) view.getTag()).menuId;
      // Delete here always logs type 3 whatever the event type, unlike the per-type mapping in
      // ContextMenuListener.
      int deleteEventType = 3;
      switch (tagVal) {
        case 1:
          Logger2.info("SmartChat:GroupConversationDetailAdapter",
              "Resend the Chat Event");
          // On KitKat and later only the default SMS app may write to the SMS provider. Otherwise
          // the tapped position goes to adapter.callback and nothing is changed here.
          if (PhoneUtils.isKitKatOrHigher() && !PhoneUtils.isDefaultSmsApp()) {
            adapter.callback.onItemAction(position);
            adapter.alertDialog.dismiss();
          } else {
            adapter.resendMessage(detail);
            adapter.alertDialog.dismiss();
          }

          break;
        case 0:
          Logger2.info("SmartChat:GroupConversationDetailAdapter",
              "Save the attachment from Long Chat Event");
          // The flag passed to saveAttachment is true for every type except 10 and 11, the same
          // split used for the failed check.
          if ((eventType != 10)
              && (eventType != 11)) {
            adapter.saveAttachment(detail, true);
          } else {
            adapter.saveAttachment(detail, false);
          }
          adapter.alertDialog.dismiss();
          break;
        case 3:

          if (PhoneUtils.isKitKatOrHigher() && !PhoneUtils.isDefaultSmsApp()) {
            adapter.callback.onItemAction(position);
            adapter.alertDialog.dismiss();
          } else {
            Logger2.info("SmartChat:GroupConversationDetailAdapter", "deleteEventType : "
                + deleteEventType);
            // Locked messages need confirmation: a titleless dialog is built in
            // adapter.secondaryDialog, and deletion happens only from its delete button.
            if (detail.lockState == 1) {
              adapter.secondaryDialog = new Dialog(adapter.context);
              adapter.secondaryDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
              adapter.secondaryDialog
                  .setContentView(R.layout.custom_dialog_delete_conversation);
              TextView mTxt = (TextView) adapter.secondaryDialog.findViewById(R.id.mTxt2);
              mTxt.setText(adapter.context.getResources().getString(
                  com.ixvolia.ello.R.string.delete_locked_message));
              Button mCancelBtn = (Button) adapter.secondaryDialog
                  .findViewById(R.id.dialog_cancel_btn);
              Button mDeleteBtn = (Button) adapter.secondaryDialog
                  .findViewById(R.id.dialog_delete_btn);

              mCancelBtn.setOnClickListener(new CancelClickListener(
                  ContextMenuListener2.ItemClickListener.this));
              mDeleteBtn.setOnClickListener(new DeleteClickListener(
                  ContextMenuListener2.ItemClickListener.this));
              adapter.secondaryDialog.show();
            } else {
              adapter.deleteMessage(detail);
            }

            // Set as soon as this branch runs, before any locked-message confirmation is answered.
            ConversationActivity.messageDeleted = true;
            adapter.alertDialog.dismiss();
          }

          break;
        case 4: {

          if (PhoneUtils.isKitKatOrHigher() && !PhoneUtils.isDefaultSmsApp()) {
            adapter.callback.onItemAction(position);
            adapter.alertDialog.dismiss();
          } else {
            // Lock and unlock both pass type 3 here, whatever the event type.
            int lockEventType = 3;

            Logger2.info("SmartChat:GroupConversationDetailAdapter",
                "lockEventType : "
                    + lockEventType);
            // Cleared before calling lockUnlock so ConversationActivity treats its lock state as
            // stale; the broadcast tagged lock_unlock follows.
            ConversationActivity.lockStateSynced = false;
            // Toggles the lock state captured when the menu opened.
            SmartChatEngine.getInstance().getMessageManager().lockUnlock(detail.nativeEventId,
                lockEventType, !locked);
            MessagingUtil.sendDbUpdateBroadcast(null,
                "lock_unlock", "MMS");
            adapter.alertDialog.dismiss();
          }
        }
          break;
        case 5:

          if (PhoneUtils.isKitKatOrHigher() && !PhoneUtils.isDefaultSmsApp()) {
            adapter.callback.onItemAction(position);
            adapter.alertDialog.dismiss();
          } else {
            int unLockEventType = 3;
            Logger2.info("SmartChat:GroupConversationDetailAdapter",
                "unlockEventType : "
                    + unLockEventType);
            ConversationActivity.lockStateSynced = false;
            // Unlock is offered only when locked was true, so !locked passes false to the same
            // call used for locking.
            SmartChatEngine.getInstance().getMessageManager().lockUnlock(detail.nativeEventId,
                unLockEventType, !locked);
            MessagingUtil.sendDbUpdateBroadcast(null,
                "lock_unlock", "MMS");
            adapter.alertDialog.dismiss();
          }

          break;

        case 2:

          Logger2.info("SmartChat:GroupConversationDetailAdapter",
              "View Conversation");
          adapter.openConversationDetail(detail, recipient);
          adapter.alertDialog.dismiss();

          break;
        case 8:

          Logger2.info("SmartChat:GroupConversationDetailAdapter",
              "Forward the SMS Event");

          if (PhoneUtils.isKitKatOrHigher() && !PhoneUtils.isDefaultSmsApp()) {
            adapter.callback.onItemAction(position);
            adapter.alertDialog.dismiss();
          } else {
            // Forward opens AdHocMessageFragment with the body as the snippet. An
            // ActivityNotFoundException is only logged, and the menu still closes.
            try {
              Intent intent = new Intent(adapter.context,
                  AdHocMessageFragment.class);
              intent
                  .putExtra(
                      "forward_message_flag",
                      true);
              intent
                  .putExtra(
                      "forward_sms_snippet",
                      detail.body);

              // The media extras are added independently, so a message with a type but no URI
              // forwards only the type.
              if (null != detail.attachmentUri) {
                intent
                    .putExtra("forward_sms_media_uri", detail.attachmentUri.toString());
              }
              if (null != detail.attachmentType) {
                intent
                    .putExtra("forward_sms_media_type", detail.attachmentType);
              }
              adapter.context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
              Logger2.error("SmartChat:GroupConversationDetailAdapter", " show AdHocMessage Screen"
                  + e.toString());
            }
            adapter.alertDialog.dismiss();
          }

          break;

        default:

          break;
      }
    } // onItemClick

    /**
     * Cancels the locked-delete confirmation by dismissing whatever adapter.secondaryDialog holds,
     * without deleting.
     */
    class CancelClickListener implements View.OnClickListener {

      final ItemClickListener itemListener;

      CancelClickListener(final ItemClickListener itemListener) {
        this.itemListener = itemListener;
      }

      @Override
      public void onClick(final View v) {
        itemListener.contextListener.adapter.secondaryDialog.dismiss();
      }

    }

    /**
     * Dismisses the confirmation, then deletes the detail captured by the outer
     * ContextMenuListener2.
     */
    class DeleteClickListener implements View.OnClickListener {

      final ItemClickListener itemListener;

      DeleteClickListener(final ItemClickListener itemListener) {
        this.itemListener = itemListener;
      }

      @Override
      public void onClick(final View v) {
        itemListener.contextListener.adapter.secondaryDialog.dismiss();
        itemListener.contextListener.adapter.deleteMessage(detail);
      }

    }
  }

}
