/*
 * EditText that reports two events to optional listeners. In onKeyPreIme it catches a back-key
 * release before the input method handles it and passes on the current text. It also reports every
 * selection change with its start and end offsets. Each listener is a single slot that its setter
 * replaces; while a slot is null the event is only logged.
 */
package com.ixvolia.ello.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.selnevan.ello.activation.Log2.Logger2;

/**
 * Notifies on key ime events
 *
 */
public class EditTextBackEvent extends EditText {
	private EditTextImeBackListener imeBackListener;

	private EditTextSelectionChangeListener selectionChangeListener;

	public EditTextBackEvent(Context context) {
		super(context);
	}

	public EditTextBackEvent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EditTextBackEvent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		Logger2.info("SmartChat:EditTextBackEvent","onKeyPreIme");
		// Only ACTION_UP is reported, so one back press notifies once; the event still goes on to
		// dispatchKeyEvent and its result is returned.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			Logger2.info("SmartChat:EditTextBackEvent","onKeyPreIme KEYCODE_BACK");
			if (imeBackListener != null) {
				imeBackListener.onImeBack(this, getText().toString());
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {
		super.onSelectionChanged(selStart, selEnd);
		Logger2.debug("SmartChat:EditTextBackEvent", "onSelectionChanged selStart: " + selStart + " selEnd: " + selEnd);
		if (selectionChangeListener != null)
		{
			selectionChangeListener.onSelectionChanged(selStart, selEnd);
		}
	}

	public void setOnEditTextImeBackListener(EditTextImeBackListener listener) {
		imeBackListener = listener;
	}

	public void setOnTextSelectionChangeListener(EditTextSelectionChangeListener listener) {
		selectionChangeListener = listener;
	}
}
