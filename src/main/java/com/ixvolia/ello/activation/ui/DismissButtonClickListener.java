/*
 * Dismisses the dialog of the owning DialogShowListener when its positive button is clicked.
 */
package com.ixvolia.ello.activation.ui;

import android.view.View;

class DismissButtonClickListener implements View.OnClickListener {
    private final DialogShowListener owner;
    
    DismissButtonClickListener (final DialogShowListener owner) {
        super();
        this.owner = owner;
    }
    
    @Override public void onClick(final View v) {
        owner.dialog.dismiss();
    }
}
