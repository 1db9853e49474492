/*
 * Recipient field that turns typed text into contact bubbles. defaultObject resolves the text to a
 * ContactToken through a name or number lookup, and returns null when nothing fits.
 * getViewForObject then draws a token as an inflated contact_token view, labelled with the current
 * contact name or, failing that, the number. The field also passes a back-key release, seen before
 * the input method handles it, to an optional listener.
 */
package com.ixvolia.ello.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rbbn.wfc.R;
import com.ixvolia.ello.ui.adhoc.custom.views.BubbleEditText;
import com.ixvolia.ello.ui.contact.model.ContactToken;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.Log2.Logger2;
import com.selnevan.ello.ngn.model.ContactItem;
import com.selnevan.ello.ngn.model.NgnContact;

public class ContactsBubbleEditText extends BubbleEditText {

  public ContactsBubbleEditText(Context context) {
        super(context);
    }

    public ContactsBubbleEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContactsBubbleEditText(Context context, AttributeSet attrs,
                                  int defStyle) {
        super(context, attrs, defStyle);
    }

	/**
	 * Set only through setOnEditTextImeBackListener; while null, back-key releases are not
	 * reported.
	 */
	private EditTextImeBackListener imeBackListener;

	@Override
    protected Object defaultObject(String completionText) {
        // Provide a default object even if it's not selected from an
        // auto completed list
		Logger2.debug("SmartChat:ContactsBubbleEditText","defaultObject : completionText : " +completionText +" completionText length: "+completionText.length());
		// Empty text yields no token, so no bubble is created.
		if (completionText.isEmpty()) {
			return null;
		}
		boolean containsChar = false;
		// Any letter sends the text to the name search, otherwise it is treated as a number; for
		// example "Ann" goes to searchContactByName while "+1 555 0100" goes to
		// searchContactByNumber.
		for (int i = 0; i < completionText.length(); i++) {
			char chartext = completionText.charAt(i);
			Logger2.debug("SmartChat:ContactsBubbleEditText","char at "+i+": "+chartext);
			if (Character.isLetter(chartext)) {
				containsChar = true;
				break;
			}
		}
		ContactItem searchItem = null;
		if (containsChar == true) {
			Logger2.debug("SmartChat:ContactsBubbleEditText","SearchNumberFormattingTextWatcher : searchForName : str>"+completionText);
			searchItem = UiUtils.searchContactByName(completionText);
		} else {
			Logger2.debug("SmartChat:ContactsBubbleEditText","SearchNumberFormattingTextWatcher : searchForNumber : str>"+completionText);
			searchItem = UiUtils.searchContactByNumber(completionText);
		}
		String contactName = null;
		String contactNumber = null;
		int contactId = -1;
		ContactToken token = null;
		if (searchItem != null) {
			// The search result's flags field serves as the contact id; the contact manager's
			// record for that id, when one exists, then replaces both the name and the id.
			contactId = searchItem.flags;
			contactName = searchItem.displayName;
			contactNumber = searchItem.phoneData;
			NgnContact contact = SmartChatEngine.getInstance().getContactManager().findContactById(contactId);
			if (contact != null)
			{
				contactName = contact.getDisplayName();
				contactId = contact.getId();
			}
			Logger2.debug("SmartChat:ContactsBubbleEditText","contactName : " + contactName + " contactNumber : " + completionText + " contactId : " +contactId);
			token = new ContactToken(contactName, contactNumber, contactId);
		}
		else {
			// With no match, letter-free text that UiUtils.isPhoneNumber accepts and that is 1 to
			// 19 characters long becomes a token named by the text itself. For example "5550100"
			// gives ("5550100", "5550100", -1) unless findContactByNumber supplies a name and id.
			// Text of 20 characters or more yields null.
			if (UiUtils.isPhoneNumber(completionText)) {
				if (containsChar == false) {
					if (completionText.length() >= 1 && completionText.length() <= 19) {
						contactName = completionText;
						contactNumber = completionText;
						NgnContact contact = SmartChatEngine.getInstance().getContactManager().findContactByNumber(contactNumber);
						if (contact != null)
						{
							contactName = contact.getDisplayName();
							contactId = contact.getId();
						}
						Logger2.debug("SmartChat:ContactsBubbleEditText","contactName : " + contactName + " contactNumber : " + completionText + " contactId : " +contactId);
						token = new ContactToken(contactName, contactNumber, contactId);
					}
				}
			}
		}

		if (token == null)
		{
			Logger2.info("SmartChat:ContactsBubbleEditText","contact not found so returning null");
		}
        return token;
    }

    @Override
    protected View getViewForObject(Object object) {
		Logger2.info("SmartChat:ContactsBubbleEditText","getViewForObject");
        // A non-null object that is not a ContactToken throws ClassCastException here.
        ContactToken token = (ContactToken) object;

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The parent is passed only for layout parameters; with attachToRoot false the view is
        // returned unattached.
        LinearLayout view = (LinearLayout) inflater.inflate(
                R.layout.contact_token, (ViewGroup) getParent(), false);
		if(token != null) {
			NgnContact contact = null;
			String contactName = token.getName();
			String contactNumber = token.getNumber();
			int contactId = token.getId();
			// Ids above 0 are looked up again so the label shows the current display name; tokens
			// made from raw numbers with id -1 skip the lookup.
			if (contactId > 0) {
				contact = SmartChatEngine.getInstance().getContactManager().findContactById(contactId);
			}
			if (contact != null) {
				contactName = contact.getDisplayName();
			}
			Logger2.debug("SmartChat:ContactsBubbleEditText","contactName : " + contactName + " contactNumber : " + contactNumber);
			// The name takes precedence over the number; when both are null or empty, the label
			// keeps the layout's own text.
			if ((contactName != null) && (!contactName.isEmpty())) {
				((TextView) view.findViewById(R.id.name))
						.setText(contactName);
			}
			else if ((contactNumber != null) && (!contactNumber.isEmpty())) {
				((TextView) view.findViewById(R.id.name))
						.setText(token.getNumber());
			}
		}
        return view;
    }

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Only the release of the back key is reported, with the field's current text; the event
		// is then passed to dispatchKeyEvent and its result returned.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			if (imeBackListener != null) {
				imeBackListener.onImeBack(this, getText().toString());
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Protected, so only subclasses and same-package code can install the listener; a later call
	 * replaces the earlier one.
	 */
	protected void setOnEditTextImeBackListener(EditTextImeBackListener listener) {
		imeBackListener = listener;
	}
}
