/*
 * Once the dialog is shown, replaces the handler on its positive button with
 * DismissButtonClickListener, since AlertDialog buttons exist only after showing.
 */
package com.ixvolia.ello.activation.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

class DialogShowListener implements DialogInterface.OnShowListener {
    final AlertDialog dialog;
    
    DialogShowListener (final ActivationNumberVerificationFragment owner, final AlertDialog dialog) {
        super();
        this.dialog = dialog;
    }
   /**
    * The positive button now only dismisses the dialog.
    */
   @Override public void onShow (final DialogInterface iface) {
       // the positive button dismisses the dialog
       dialog.getButton(DialogInterface.BUTTON_POSITIVE)
               .setOnClickListener(new DismissButtonClickListener(this));
   }
}
