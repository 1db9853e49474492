/*
 * Confirms deleting a locked MMS. It closes the adapter's dialog first, then deletes the captured
 * detail using the adapter's threadId and recipients.
 */
package com.ixvolia.ello.ui;

import android.view.View;

class MmsDeleteLockedListener
  implements View.OnClickListener
{
  final MmsContextMenuItemListener itemListener;
  
  MmsDeleteLockedListener(MmsContextMenuItemListener itemListener)
  {
    this.itemListener = itemListener;
  }
  
  @Override
  public void onClick(View view)
  {
    this.itemListener.mmsListener.adapter.dialog.dismiss();
    this.itemListener.mmsListener.adapter.deleteMessages(this.itemListener.mmsListener.adapter.threadId, this.itemListener.mmsListener.adapter.recipients, this.itemListener.mmsListener.detail);
  }
}
