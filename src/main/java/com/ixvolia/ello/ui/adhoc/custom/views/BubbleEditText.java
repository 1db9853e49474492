package com.ixvolia.ello.ui.adhoc.custom.views;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.tokenautocomplete.TokenCompleteTextView;

/**
 * The recipient field of the compose screen: each recipient is a chip (token). The subclass turns
 * typed text into a recipient (defaultObject) and draws its chip (getViewForObject). This class
 * completes the typed text, or a contact picked from the search list (setSearchedContact), into a
 * chip, reports invalid and duplicate recipients and the recipient limit, and tells the listener
 * when a chip is tapped and when the number of recipients changes.
 */
public abstract class BubbleEditText extends TokenCompleteTextView<Object> {

    public interface TokenListener extends TokenCompleteTextView.TokenListener<Object> {
        void handleDuplicateRecipient(Object obj);

        void onTokenClicked(Object obj);

        void onDuplicateToken();

        void onMaximumRecipientLimitReached(int recipientCount);

        void onRecipientsCountChanged();

        void onRecipientValidated(boolean result);
    }

    private TokenListener tokenListener;
    private Object searchedContact;
    private int recipientLimit = -1;

    public BubbleEditText(Context context) {
        super(context);
    }

    public BubbleEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BubbleEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTokenListener(final TokenListener listener) {
        tokenListener = listener;
        super.setTokenListener(new TokenCompleteTextView.TokenListener<Object>() {
            @Override
            public void onTokenAdded(Object token) {
                if (tokenListener != null) {
                    tokenListener.onTokenAdded(token);
                    tokenListener.onRecipientsCountChanged();
                }
            }

            @Override
            public void onTokenRemoved(Object token) {
                if (tokenListener != null) {
                    tokenListener.onTokenRemoved(token);
                    tokenListener.onRecipientsCountChanged();
                }
            }
        });
    }

    public int getRecipientsCount() {
        return getObjects().size();
    }

    /** The contact that the next performCompletion turns into a chip, instead of the typed text. */
    public void setSearchedContact(Object contact) {
        searchedContact = contact;
    }

    @Override
    public void setTokenLimit(int limit) {
        recipientLimit = limit;
        super.setTokenLimit(limit);
    }

    @Override
    public void performCompletion() {
        Object recipient = searchedContact;
        if (recipient == null) {
            String typed = currentCompletionText();
            if (typed.trim().isEmpty()) {
                return;
            }
            recipient = defaultObject(typed);
            if (tokenListener != null) {
                tokenListener.onRecipientValidated(recipient != null);
            }
            if (recipient == null) {
                return;
            }
        }
        if (getObjects().contains(recipient)) {
            if (tokenListener != null) {
                tokenListener.onDuplicateToken();
            }
            return;
        }
        if (recipientLimit > 0 && getObjects().size() >= recipientLimit) {
            if (tokenListener != null) {
                tokenListener.onMaximumRecipientLimitReached(getObjects().size());
            }
            return;
        }
        replaceText(convertSelectionToString(recipient));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && tokenListener != null) {
            Editable text = getText();
            int offset = getOffsetForPosition(event.getX(), event.getY());
            if (text != null && offset >= 0) {
                TokenImageSpan[] spans = text.getSpans(offset, offset, TokenImageSpan.class);
                if (spans.length > 0) {
                    tokenListener.onTokenClicked(spans[0].getToken());
                    return true;
                }
            }
        }
        return super.onTouchEvent(event);
    }
}
