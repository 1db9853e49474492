/*
 * Closes the MMS locked-message delete confirmation without deleting anything, by dismissing the
 * adapter's dialog field that MmsContextMenuItemListener built.
 */
package com.ixvolia.ello.ui;

import android.view.View;

class MmsCancelDialogListener
  implements View.OnClickListener
{
  final MmsContextMenuItemListener itemListener;
  
  MmsCancelDialogListener(MmsContextMenuItemListener itemListener)
  {
    this.itemListener = itemListener;
  }
  
  @Override
  public void onClick(View view)
  {
    this.itemListener.mmsListener.adapter.dialog.dismiss();
  }
}
