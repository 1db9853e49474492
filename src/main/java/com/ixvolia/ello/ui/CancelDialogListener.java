/*
 * Closes the locked-message delete confirmation without deleting anything, by dismissing the
 * adapter's progressDialog that ContextMenuItemListener built.
 */
package com.ixvolia.ello.ui;

import android.view.View;

class CancelDialogListener
  implements View.OnClickListener
{
  final ContextMenuItemListener itemListener;
  
  CancelDialogListener(ContextMenuItemListener itemListener)
  {
    this.itemListener = itemListener;
  }
  
  @Override
  public void onClick(View view)
  {
    this.itemListener.smsListener.adapter.progressDialog.dismiss();
  }
}
