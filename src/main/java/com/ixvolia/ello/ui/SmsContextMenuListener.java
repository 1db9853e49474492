/*
 * Builds the long-press menu for a plain SMS row. It derives locked from lockState and failed from
 * status, picks one of four id lists, and shows them in a list dialog kept in adapter.alertDialog
 * for ContextMenuItemListener to dismiss. No menu opens while selection checkboxes are visible or
 * ConversationActivity.contextMenuDisabled is set.
 */
package com.ixvolia.ello.ui;

import android.app.AlertDialog;
import android.view.ContextMenu;
import android.view.View;

import com.ixvolia.ello.ui.dialog.DialogFactory;
import com.selnevan.ello.activation.Log2.Logger2;
import com.selnevan.ello.ngn.model.ConversationDetail;

import java.util.ArrayList;

class SmsContextMenuListener
  implements View.OnCreateContextMenuListener
{
  final ConversationDetail detail;
  final ConversationDetailAdapter adapter;
  
  SmsContextMenuListener(ConversationDetailAdapter adapter, ConversationDetail detail)
  {
    this.adapter = adapter;
    this.detail = detail;
  }
  
  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
  {
    if (this.adapter.checkboxVisible)
    {
      return;
    }
    if (ConversationActivity.contextMenuDisabled)
    {
      return;
    }
    Logger2.info("SmartChat:ConversationDetailAdapter", "mesBlock : onCreateContextMenu");
    
    boolean locked = false;
    if (1 == this.detail.lockState) {
      locked = true;
    }
    Logger2.debug("SmartChat:ConversationDetailAdapter", "isLocked : " + locked);
    
    boolean failed = false;
    // Unlike the MMS menu, only status 3 counts as failed here, whatever the row type.
    if (3 == this.detail.status) {
      failed = true;
    }
    Logger2.debug("SmartChat:ConversationDetailAdapter", "isSMSFailed : " + failed);
    
    ArrayList<Integer> menuList = new ArrayList<>();
    
    // Every list starts with copy (7) and forward (8) and adds resend (1) only when failed. It
    // then adds 5 if locked or 4 if not, and ends with delete (3). For example, lockState 1 with
    // status 3 gives 7, 8, 1, 5, 3.
    if ((!locked) && (failed))
    {
      menuList.add(Integer.valueOf(7));
      menuList.add(Integer.valueOf(8));
      

      menuList.add(Integer.valueOf(1));
      menuList.add(Integer.valueOf(4));
      menuList.add(Integer.valueOf(3));
    }
    else if ((locked) && (failed))
    {
      menuList.add(Integer.valueOf(7));
      menuList.add(Integer.valueOf(8));
      

      menuList.add(Integer.valueOf(1));
      menuList.add(Integer.valueOf(5));
      menuList.add(Integer.valueOf(3));
    }
    else if ((locked) && (!failed))
    {
      menuList.add(Integer.valueOf(7));
      menuList.add(Integer.valueOf(8));
      

      menuList.add(Integer.valueOf(5));
      menuList.add(Integer.valueOf(3));
    }
    else if ((!locked) && (!failed))
    {
      menuList.add(Integer.valueOf(7));
      menuList.add(Integer.valueOf(8));
      

      menuList.add(Integer.valueOf(4));
      menuList.add(Integer.valueOf(3));
    }
    MenuListAdapter menuListAdapter = new MenuListAdapter(this.adapter.getContext(), menuList);
    // The locked value is handed on so that lock and unlock taps write its negation.
    ContextMenuItemListener contextMenuItemListener = new ContextMenuItemListener(this, locked);
    this.adapter.alertDialog = ((AlertDialog)DialogFactory.createListDialog(this.adapter.getContext(), menuListAdapter, contextMenuItemListener, null));
    this.adapter.alertDialog.show();
  }
}
