/*
 * Looks up the primary call's number in the contacts and feeds the name, number, photo, state
 * label and connect time to the call card. Each InCallPresenter state change reruns the whole
 * lookup synchronously and stores the result under the call's id, replacing any earlier entry, so
 * lookup returns the latest ContactInfo for that call. The map belongs to one instance: the
 * fragment creates its presenter with new, so it and the instance from getInstance keep separate
 * maps.
 */
package com.ixvolia.android.incallui;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.ixvolia.android.services.telephony.common.Call;
import com.selnevan.ello.ngn.AppContext;

import java.io.InputStream;
import java.util.HashMap;

/**
 * Logic of the call card: who the primary call is with (looked up in the contacts), its state and
 * how long it has lasted. The contact found for each call is kept by call id for the notifiers
 * and the call buttons.
 */
public class CallCardPresenter extends SpamMessagesAdapter<CallCardPresenter.CallCardUi>
        implements InCallPresenter.InCallStateListener {

    /**
     * Created by the first getInstance call with that call's context; contexts passed later are
     * ignored.
     */
    private static CallCardPresenter sInstance;

    private Context context;
    private final HashMap<String, ContactInfo> infoByCallId = new HashMap<String, ContactInfo>();

    public CallCardPresenter(Context context) {
        if (context != null) {
            // Prefers the application context and falls back to the given one; a null argument
            // leaves the field null until queryContact fills it from AppContext.
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    public static synchronized CallCardPresenter getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CallCardPresenter(context);
        }
        return sInstance;
    }

    /** The contact found for the call with this id, or null. */
    public ContactInfo lookup(String callId) {
        return infoByCallId.get(callId);
    }

    /** Looks the call's number up and reports the contact, then its photo if it has one. */
    public void findInfo(Call call, boolean isIncoming, ContactInfoListener listener) {
        String callId = String.valueOf(call.getId());
        ContactInfo info = queryContact(call.getNumber());
        infoByCallId.put(callId, info);
        // Both listener calls run on the caller's thread before findInfo returns, and
        // onImageLoadComplete comes only when a photo was decoded.
        listener.onContactInfoComplete(callId, info);
        if (info.photo != null) {
            listener.onImageLoadComplete(callId, info);
        }
    }

    public void startContactInfoSearch(Call call, boolean isIncoming, ContactInfoListener listener) {
        findInfo(call, isIncoming, listener);
    }

    private ContactInfo queryContact(String number) {
        ContactInfo info = new ContactInfo();
        info.number = number;
        // An empty or null number gets a ContactInfo holding only that number, and no query is
        // made.
        if (TextUtils.isEmpty(number)) {
            return info;
        }
        // Uri.encode escapes characters such as '+' and '#', so the whole number stays one path
        // segment of the PhoneLookup filter URI.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = null;
        try {
            if (context == null) {
                context = AppContext.getContext();
            }
            cursor = context.getContentResolver().query(uri, new String[]{
                    ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
            // When several contacts share the number, only the first row is used.
            if (cursor != null && cursor.moveToFirst()) {
                long contactId = cursor.getLong(0);
                info.name = cursor.getString(1);
                info.contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
                // The photo is read for the contact found and the stream is closed after decoding;
                // a contact without a photo leaves info.photo null.
                InputStream photo = ContactsContract.Contacts.openContactPhotoInputStream(
                        context.getContentResolver(), info.contactUri);
                if (photo != null) {
                    info.photo = Drawable.createFromStream(photo, null);
                    photo.close();
                }
            }
        } catch (Exception e) {
            // A failed query or decode is logged, and the partly filled info is still returned, so
            // the card can at least show the number.
            InCallLogger.getInstance().warn("InCallUI:CallCardPresenter", "contact lookup failed: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return info;
    }

    @Override
    public void bindView(CallCardUi view) {
        super.bindView(view);
        InCallPresenter.getInstance().addInCallStateListener(this);
        // oldState is null because this is the first fill, not a change; the card is filled from
        // the current state as soon as it binds.
        onStateChanged(null, InCallPresenter.getInstance().getInCallState(), CallList.getInstance());
    }

    @Override
    public void onViewDetached(CallCardUi view) {
        super.onViewDetached(view);
        InCallPresenter.getInstance().removeInCallStateListener(this);
    }

    @Override
    public void onStateChanged(InCallPresenter.InCallState oldState, InCallPresenter.InCallState newState,
                               CallList callList) {
        final CallCardUi ui = getView();
        final Call call = callList.getFirstCall();
        // With no bound view or no call, the card is left as it is.
        if (ui == null || call == null) {
            return;
        }
        ui.setCallState(call.getState(), call.isConferenceCall());
        // Only an ACTIVE call passes its connect time; any other state passes 0, which stops and
        // hides the timer.
        ui.setConnectTime(call.getState() == Call.State.ACTIVE ? call.getConnectTime() : 0);
        findInfo(call, newState == InCallPresenter.InCallState.INCOMING, new ContactInfoListener() {
            @Override
            public void onContactInfoComplete(String callId, ContactInfo info) {
                ui.setPrimary(info.name, info.number);
                // Without a photo, onImageLoadComplete is not called, so setPhoto(null) resets the
                // card to the default picture here.
                if (info.photo == null) {
                    ui.setPhoto(null);
                }
            }

            @Override
            public void onImageLoadComplete(String callId, ContactInfo info) {
                ui.setPhoto(info.photo);
            }
        });
    }

    public interface CallCardUi extends UiView {
        void setPrimary(String name, String number);

        void setPhoto(Drawable photo);

        void setCallState(int state, boolean isConference);

        /** 0 stops the elapsed time. */
        void setConnectTime(long connectTimeMillis);
    }

    /** A call's contact: name and photo are null for a number not in the contacts. */
    public static class ContactInfo {
        public String name;
        public String number;
        public Drawable photo;
        public Uri contactUri;

        @Override
        public String toString() {
            return "ContactInfo{name=" + name + ", number=" + number + ", uri=" + contactUri + "}";
        }
    }

    public interface ContactInfoListener {
        void onContactInfoComplete(String callId, ContactInfo info);

        void onImageLoadComplete(String callId, ContactInfo info);
    }
}
