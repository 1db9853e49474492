/*
 * ListView that, whenever its size changes, sets its selection to the position equal to the
 * adapter's item count, the end of the list, before the normal resize handling runs. With no
 * adapter it only resizes.
 */
package com.ixvolia.ello.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.selnevan.ello.activation.Log2.Logger2;

public class ConversationDetailListView extends ListView {
	public ConversationDetailListView(Context context) {
		super(context);
	}

	public ConversationDetailListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		Logger2.debug("SmartChat:ConversationDetailListView","onSizeChanged");
		if (this.getAdapter() != null) {
			this.setSelection(getAdapter().getCount());
		}
		super.onSizeChanged(w, h, oldw, oldh);
	}
}
