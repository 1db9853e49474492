/*
 * Builds the long-press menu for an MMS or chat row. It derives locked, failed and hasAttachment
 * from the detail and the row type, picks one of eight fixed id lists, and shows them in a list
 * dialog stored in adapter.alertDialog. Taps go to an MmsContextMenuItemListener that receives
 * this object and the locked value computed here. No menu opens while the adapter's checkboxes are
 * visible or ConversationActivity.contextMenuDisabled is set.
 */
package com.ixvolia.ello.ui;

import android.app.AlertDialog;
import android.view.ContextMenu;
import android.view.View;

import com.ixvolia.ello.ui.dialog.DialogFactory;
import com.selnevan.ello.activation.Log2.Logger2;
import com.selnevan.ello.ngn.model.ConversationDetail;

import java.util.ArrayList;

class MmsContextMenuListener
  implements View.OnCreateContextMenuListener
{
  final ConversationDetail detail;
  /**
   * Row type; the values 6 and 7 get a stricter failure test and a stricter attachment test than
   * all other values.
   */
  final int type;
  final ConversationDetailAdapter adapter;
  
  MmsContextMenuListener(ConversationDetailAdapter adapter, ConversationDetail detail, int type)
  {
    this.adapter = adapter;
    this.detail = detail;
    this.type = type;
  }
  
  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
  {
    // Both early returns skip the dialog entirely, so alertDialog keeps whatever it held before.
    if (this.adapter.checkboxVisible)
    {
      return;
    }
    if (ConversationActivity.contextMenuDisabled)
    {
      return;
    }
    Logger2.info("SmartChat:ConversationDetailAdapter", "mmsBlock : onCreateContextMenu");
    
    boolean locked = false;
    if (1 == this.detail.lockState) {
      locked = true;
    }
    Logger2.debug("SmartChat:ConversationDetailAdapter", "isLocked : " + locked);
    
    boolean failed = false;
    

    boolean hasAttachment = false;
    // For types 6 and 7, only status 2 counts as failed and an attachment needs both a type and a
    // Uri. For other types, status 2 or 3 fails and the type alone counts.
    if ((this.type == 6) || (this.type == 7))
    {
      if (2 == this.detail.status) {
        failed = true;
      }
      if ((this.detail.attachmentType == null) || (this.detail.attachmentUri == null)) {
        hasAttachment = false;
      } else {
        hasAttachment = true;
      }
    }
    else
    {
      if ((2 == this.detail.status) || (3 == this.detail.status)) {
        failed = true;
      }
      if (this.detail.attachmentType == null) {
        hasAttachment = false;
      } else {
        hasAttachment = true;
      }
    }
    Logger2.debug("SmartChat:ConversationDetailAdapter", "isMMSFailed : " + failed + " hasAttachment :" + hasAttachment);
    
    ArrayList<Integer> menuList = new ArrayList<>();
    
    // The eight branches cover every combination, so the list is never empty. For example, type 6,
    // status 2, lockState 1, with attachmentType set but attachmentUri null, gives failed true,
    // hasAttachment false and locked true, so the list is 1, 8, 3, 5.
    if ((hasAttachment) && (failed) && (locked))
    {
      // With an attachment, save (0) comes first and forward (8) second. Resend (1) appears only
      // when failed, and the lock entry is 5 when locked and 4 otherwise.
      menuList.add(Integer.valueOf(0));
      menuList.add(Integer.valueOf(8));
      

      menuList.add(Integer.valueOf(1));
      menuList.add(Integer.valueOf(3));
      menuList.add(Integer.valueOf(5));
    }
    else if ((hasAttachment) && (failed) && (!locked))
    {
      menuList.add(Integer.valueOf(0));
      menuList.add(Integer.valueOf(8));
      

      menuList.add(Integer.valueOf(1));
      

      menuList.add(Integer.valueOf(3));
      menuList.add(Integer.valueOf(4));
    }
    else if ((hasAttachment) && (!failed) && (locked))
    {
      menuList.add(Integer.valueOf(0));
      menuList.add(Integer.valueOf(8));
      

      menuList.add(Integer.valueOf(3));
      menuList.add(Integer.valueOf(5));
    }
    else if ((hasAttachment) && (!failed) && (!locked))
    {
      menuList.add(Integer.valueOf(0));
      menuList.add(Integer.valueOf(8));
      

      menuList.add(Integer.valueOf(3));
      menuList.add(Integer.valueOf(4));
    }
    else if ((!hasAttachment) && (failed) && (locked))
    {
      menuList.add(Integer.valueOf(1));
      menuList.add(Integer.valueOf(8));
      

      menuList.add(Integer.valueOf(3));
      menuList.add(Integer.valueOf(5));
    }
    else if ((!hasAttachment) && (failed) && (!locked))
    {
      menuList.add(Integer.valueOf(1));
      menuList.add(Integer.valueOf(8));
      

      menuList.add(Integer.valueOf(3));
      menuList.add(Integer.valueOf(4));
    }
    else if ((!hasAttachment) && (!failed) && (locked))
    {
      menuList.add(Integer.valueOf(3));
      menuList.add(Integer.valueOf(8));
      

      menuList.add(Integer.valueOf(5));
    }
    else if ((!hasAttachment) && (!failed) && (!locked))
    {
      menuList.add(Integer.valueOf(3));
      menuList.add(Integer.valueOf(8));
      

      menuList.add(Integer.valueOf(4));
    }
    MenuListAdapter menuListAdapter = new MenuListAdapter(this.adapter.getContext(), menuList);
    MmsContextMenuItemListener mmsContextMenuItemListener = new MmsContextMenuItemListener(this, locked);
    // Kept on the adapter so the item listener can dismiss it after acting; each new menu replaces
    // the previous reference.
    this.adapter.alertDialog = ((AlertDialog)DialogFactory.createListDialog(this.adapter.getContext(), menuListAdapter, mmsContextMenuItemListener, null));
    this.adapter.alertDialog.show();
  }
}
