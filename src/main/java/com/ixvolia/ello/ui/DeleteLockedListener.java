/*
 * Confirms deleting a locked message. It closes the adapter's progressDialog first, then deletes
 * the captured detail using the adapter's threadId and recipients.
 */
package com.ixvolia.ello.ui;

import android.view.View;

class DeleteLockedListener
  implements View.OnClickListener
{
  final ContextMenuItemListener itemListener;
  
  DeleteLockedListener(ContextMenuItemListener itemListener)
  {
    this.itemListener = itemListener;
  }
  
  @Override
  public void onClick(View view)
  {
    this.itemListener.smsListener.adapter.progressDialog.dismiss();
    this.itemListener.smsListener.adapter.deleteMessages(this.itemListener.smsListener.adapter.threadId, this.itemListener.smsListener.adapter.recipients, this.itemListener.smsListener.detail);
  }
}
