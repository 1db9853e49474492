/*
 * Builds and handles the long-press menu for one message row in a group conversation list. When
 * the row's context menu is requested, onCreateContextMenu picks menu ids from the message's event
 * type, status and lock state. It wraps them in a MenuListAdapter and shows them as a list dialog
 * stored in the adapter's alertDialog field. ItemClickListener then runs the chosen action on the
 * same ConversationDetail, or hands it to the adapter's callback on KitKat and later when the app
 * is not the default SMS app. Deleting a locked message goes through a second confirmation dialog
 * held in the adapter's dialog field, closed by CancelClickListener or DeleteClickListener.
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
 * Each instance is bound to a single message: the fields capture the message, its event type and
 * its recipient, so the menu and every later click act on that same data.
 */
class ContextMenuListener implements View.OnCreateContextMenuListener {

  /**
   * Event types 1, 2, 15 and 16 are checked below: 2 and 16 select the MT group menu, and 1 or 2
   * versus 15 or 16 choose the type passed for delete and lock.
   */
  final int eventType;
  final ConversationDetail detail;

  /**
   * Passed through to openConversationDetail when the view conversation item is picked.
   */
  final GroupConversationDetailAdapter.RecipientInfo recipient;

  /**
   * Owning adapter; it holds the selectionMode flag, the alertDialog and dialog slots, the
   * callback and the context that every action uses.
   */
  final GroupConversationDetailAdapter adapter;

  ContextMenuListener(final GroupConversationDetailAdapter adapter,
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
    // In selection mode no menu dialog is built or shown; the call only logs.
    if (!adapter.selectionMode) {
      boolean isLocked = false;
      if (detail.lockState == 1) {
        isLocked = true;
      }
      Logger2.debug("SmartChat:GroupConversationDetailAdapter",
          "isLocked : " + isLocked);
      boolean isFailedMessage = false;
      // Both branches mark a failure only for status 3, so the result is the same for every event
      // type; e.g. eventType 15 with status 3 gives true, and eventType 7 with status 2 gives
      // false.
      if ((eventType == 1)
          || (eventType == 2)
          || (eventType == 15)
          || (eventType == 16)) {
        if (3 == detail.status) {
          isFailedMessage = true;
        }

      } else if (3 == detail.status) {
        isFailedMessage = true;
      }

      boolean isMTGroupMessage = false;
      // Only event types 2 and 16 take the MT group branch, which offers copy, forward and delete
      // but never resend, lock or unlock.
      if ((eventType == 2)
          || (eventType == 16)) {
        isMTGroupMessage = true;
      }
      Logger2.info("SmartChat:GroupConversationDetailAdapter",
          "isMTGroupMessage : "
              + isMTGroupMessage);

      // Menu ids: 1 resend, 2 view conversation, 3 delete, 4 lock, 5 unlock, 7 copy, 8 forward
      ArrayList<Integer> dataList = new ArrayList<Integer>();
      // The order of additions is the order the rows appear in the dialog. For example, a failed,
      // unlocked type 1 message yields 7, 8, 1, 3, 4, i.e. copy, forward, resend, delete, lock.
      // Lock (4) and unlock (5) are exclusive, chosen by isLocked.
      if (isMTGroupMessage) {
        dataList.add(7);
        dataList.add(8);
        dataList.add(3);
      } else if ((!isMTGroupMessage) && (isFailedMessage)) {
        if (isLocked) {
          dataList.add(7);
          dataList.add(8);
          dataList.add(1);
          dataList.add(3);
          dataList.add(5);
        } else {
          dataList.add(7);
          dataList.add(8);
          dataList.add(1);
          dataList.add(3);
          dataList.add(4);

        }
      } else if ((!isMTGroupMessage) && (!isFailedMessage)) {
        if (isLocked) {
          dataList.add(7);
          dataList.add(8);
          dataList.add(3);
          dataList.add(5);
        } else {
          dataList.add(7);
          dataList.add(8);
          dataList.add(3);
          dataList.add(4);
        }
      }

      final MenuListAdapter menuItemListAdapter = new MenuListAdapter(
          adapter.getContext(), dataList);

      // The lock state read now is frozen into the click listener, so the lock and unlock items
      // act on this snapshot and do not reread detail.lockState.
      final ItemClickListener onClickListener =
        new ItemClickListener(this, isLocked);
      // The dialog is kept on the adapter so every click handler can dismiss it; opening another
      // menu overwrites the reference.
      adapter.alertDialog =
          (AlertDialog) DialogFactory.createListDialog(adapter.getContext(),
              menuItemListAdapter, onClickListener, null);
      adapter.alertDialog.show();
    }

  }

  /**
   * Receives taps on the list dialog's rows; it holds the outer listener and the lock snapshot
   * taken when the menu opened.
   */
  class ItemClickListener implements AdapterView.OnItemClickListener {

    final ContextMenuListener contextListener;
    final boolean locked;

    ItemClickListener(final ContextMenuListener contextListener,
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
      // The action comes from the menu id that MenuListAdapter stores in the row view's tag, not
      // from the position; the position is only forwarded to adapter.callback.onItemAction.
      MenuListAdapter.MenuItemViewHolder tag =
          (MenuListAdapter.MenuItemViewHolder) view.getTag();
      final int menuId = tag.menuId;
      switch (menuId) {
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
            contextListener.adapter.alertDialog.dismiss();
          }
          break;
        case 7:
          Logger2.info("SmartChat:GroupConversationDetailAdapter",
              "Copy the Group SMS Event");
          adapter.copyToClipboard(detail.body);
          contextListener.adapter.alertDialog.dismiss();
          break;
        case 3:

          Logger2.info("SmartChat:GroupConversationDetailAdapter",
              "Chat Event delete");
          // Event types 1 or 2 map to 1, 15 or 16 map to 10, and any other type stays 0; the value
          // is logged, so eventType 16 logs 10.
          int deleteEventType = 0;
          if (PhoneUtils.isKitKatOrHigher() && !PhoneUtils.isDefaultSmsApp()) {
            adapter.callback.onItemAction(position);
            adapter.alertDialog.dismiss();
          } else {
            if ((eventType == 1) || (eventType == 2)) {
              deleteEventType = 1;

            } else if ((eventType == 15)
                || (eventType == 16)) {
              deleteEventType = 10;

            }
            Logger2.info("SmartChat:GroupConversationDetailAdapter", "deleteEventType : "
                + deleteEventType);
            // A locked message is not deleted directly: a titleless confirmation dialog is built
            // in adapter.dialog, and deletion happens only if its delete button is pressed.
            if (detail.lockState == 1) {
              adapter.dialog =
                  new Dialog(adapter.context);
              adapter.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
              adapter.dialog
                  .setContentView(R.layout.custom_dialog_delete_conversation);
              TextView mTxt = (TextView) adapter.dialog.findViewById(R.id.mTxt2);
              mTxt.setText(adapter.context.getResources().getString(
                  com.ixvolia.ello.R.string.delete_locked_message));
              Button mCancelBtn = (Button) adapter.dialog
                  .findViewById(R.id.dialog_cancel_btn);
              Button mDeleteBtn = (Button) adapter.dialog
                  .findViewById(R.id.dialog_delete_btn);

              mCancelBtn.setOnClickListener(new CancelClickListener(
                  ContextMenuListener.ItemClickListener.this));
              mDeleteBtn.setOnClickListener(new DeleteClickListener(
                  ContextMenuListener.ItemClickListener.this));
              adapter.dialog.show();
            } else {
              adapter.deleteMessage(detail);
            }

            // Set whenever this branch runs, before a locked message's confirmation has been
            // answered, so it does not by itself mean the row was removed.
            ConversationActivity.messageDeleted = true;
            adapter.alertDialog.dismiss();
          }

          break;
        case 4:

          Logger2.info("SmartChat:GroupConversationDetailAdapter",
              "Chat Event is UnLocked... Lock the events");

          if (PhoneUtils.isKitKatOrHigher() && !PhoneUtils.isDefaultSmsApp()) {
            adapter.callback.onItemAction(position);
            adapter.alertDialog.dismiss();
          } else {
            // Same mapping as for delete: 1 or 2 give 1, 15 or 16 give 10, and any other type
            // passes 0 to lockUnlock.
            int lockEventType = 0;

            if ((eventType == 1) || (eventType == 2)) {
              lockEventType = 1;
            } else if ((eventType == 15)
                || (eventType == 16)) {
              lockEventType = 10;
            }

            Logger2.info("SmartChat:GroupConversationDetailAdapter",
                "lockEventType : "
                    + lockEventType);
            // Cleared before the engine call so ConversationActivity treats its lock state as
            // stale; the broadcast that follows announces a database change tagged lock_unlock.
            ConversationActivity.lockStateSynced = false;
            // Toggles the lock state captured when the menu opened.
            SmartChatEngine.getInstance().getMessageManager().lockUnlock(detail.nativeEventId,
                lockEventType, !locked);
            MessagingUtil.sendDbUpdateBroadcast(null,
                "lock_unlock", "MMS");
            adapter.alertDialog.dismiss();
          }

          break;
        case 5:

          Logger2.info("SmartChat:GroupConversationDetailAdapter",
              "Chat Event is Locked... Unlock the Chat Event");

          if (PhoneUtils.isKitKatOrHigher() && !PhoneUtils.isDefaultSmsApp()) {
            adapter.callback.onItemAction(position);
            adapter.alertDialog.dismiss();
          } else {
            int unLockEventType = 0;

            if ((eventType == 1) || (eventType == 2)) {
              unLockEventType = 1;

            } else if ((eventType == 15)
                || (eventType == 16)) {
              unLockEventType = 10;

            }
            Logger2.info("SmartChat:GroupConversationDetailAdapter",
                "unLockEventType : "
                    + unLockEventType);
            ConversationActivity.lockStateSynced = false;
            // Unlock uses the same call as lock; this item is only offered when locked was true,
            // so !locked passes false.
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
            // Opens AdHocMessageFragment through an explicit Intent that carries the message body
            // as the forwarded snippet. If no activity resolves, the error is only logged and the
            // menu still closes.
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
     * Closes the locked-delete confirmation without deleting; it reaches the dialog through the
     * adapter, so it acts on whatever adapter.dialog currently holds.
     */
    class CancelClickListener implements View.OnClickListener {

      final ItemClickListener itemListener;

      CancelClickListener(final ItemClickListener itemListener) {
        this.itemListener = itemListener;
      }

      @Override
      public void onClick(final View v) {
        itemListener.contextListener.adapter.dialog.dismiss();
      }

    }

    /**
     * Closes the confirmation first, then deletes the detail captured by the enclosing
     * ContextMenuListener.
     */
    class DeleteClickListener implements View.OnClickListener {

      final ItemClickListener itemListener;

      DeleteClickListener(final ItemClickListener itemListener) {
        this.itemListener = itemListener;
      }

      @Override
      public void onClick(final View v) {
        itemListener.contextListener.adapter.dialog.dismiss();
        itemListener.contextListener.adapter.deleteMessage(detail);
      }

    }
  }
}
