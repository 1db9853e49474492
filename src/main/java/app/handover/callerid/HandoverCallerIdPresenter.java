/*
 * Tracks calls that can be handed over, kept in a static sparse array keyed by call id, and
 * manages the temporary contacts made for CNAP or private caller IDs. On an incoming call it
 * stores a HandoverCallInfo built from the call. A worker thread then asks ContactUriHelper for a
 * contact URI and stores it in that entry. When a call ends with the HANDOVER cause its entry is
 * kept and stamped; any other end deletes the contact and drops the entry. A call-log observer,
 * registered by the constructor, starts BackgroundDeleter whenever some entry holds a URI, and
 * that thread matches the call-log row against the entries. The array and its entries are shared
 * under one lock. releaseIfIdle, or the removal of the last entry after it, unregisters the
 * observer and clears the singleton.
 */
package app.handover.callerid;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.provider.CallLog;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import common.check.Assert;

import com.ixvolia.android.incallui.CallList;
import com.ixvolia.android.incallui.InCallLogger;
import com.ixvolia.android.services.telephony.common.Call;

import java.util.Iterator;

/**
 * Presenter object that listens for call state updates from CallList, and
 * uses those to invoke the right helper methods, specifically for handover.
 */
@TargetApi(19)
public class HandoverCallerIdPresenter implements CallList.CallListListener {
    /**
     * Guards sHandoverCalls and the fields of its entries across the listener callbacks and the
     * worker threads. getInstance synchronizes on the class instead.
     */
    private static Object lock = new Object();

    private static Context sAppContext;

    private static HandoverCallerIdPresenter sInstance;
    /**
     * Set by releaseIfIdle and reset by the constructor. While it is true, the removal of the last
     * entry clears all static state.
     */
    private static boolean sReleased;

    /**
     * Initial capacity of the sparse array only; the array still grows past it.
     */
    private static final int MAX_EXPECTED_SIZE = 3;
    private static HandoverCallsArray sHandoverCalls;

    /**
     * Kept so that clearState can unregister the same observer object.
     */
    private static CallLogObserver sCallLogObserver;

    /**
     * Holds its own Call made with new Call(call). callerIdUri stays null until a lookup stores a
     * contact URI, and timestamp is set only when the call disconnects by handover.
     */
    private class HandoverCallInfo {
        public Uri callerIdUri;
        public Call call;
        public long timestamp;

        public HandoverCallInfo(Call call) {
            callerIdUri = null;
            this.call = new Call(call);
        }
    }

    /**
     * remove is routed through delete, so both removal paths run the check that clears state once
     * the array is empty after a release.
     */
    private class HandoverCallsArray extends IterableSparseArray<HandoverCallInfo> {
        public HandoverCallsArray(int size) {
            super(size);
        }

        @Override
        public void delete(int index) {
            super.delete(index);
            // Only an empty array after releaseIfIdle triggers clearState. The removal sites shown
            // hold lock, so the clearing also runs under it.
            if (size() == 0) {
                if (sReleased) {
                    HandoverCallerIdPresenter.clearState();
                }
            }
        }

        @Override
        public void remove(int index) {
            delete(index);
        }
    }

    private static class CallLogObserver extends ContentObserver {
        public CallLogObserver() {
            // The null Handler means onChange is not posted to any Handler's thread.
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Sends the one-argument callback into the two-argument one, so both share the same
            // handling.
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            InCallLogger.getLogger().info("InCallUI:HandoverCallerIdPresenter",
                "onChange." + "selfChange: " + selfChange);
            // Changes reported as self changes are ignored.
            if (selfChange) {
                return;
            }
            // hasResolvedCallerId takes lock itself. The deleter is started only when some tracked
            // call holds a contact URI.
            if (HandoverCallerIdPresenter.hasResolvedCallerId()) {
                // Some tracked call has a temporary contact that may need deleting
                new BackgroundDeleter(sAppContext).start();
            } else {
                synchronized (lock) {
                    if (null != sHandoverCalls) {
                        InCallLogger.getLogger().info("InCallUI:HandoverCallerIdPresenter",
                            "sHandoverCalls.size(): " + sHandoverCalls.size());
                        sHandoverCalls.size();
                    }
                }
            }
        }
    }


    /**
     * Background thread that compares the newest Call Log entry with the
     * tracked handover calls and deletes the temporary contact of the first
     * call that matches it.
     */
    private static class BackgroundDeleter extends Thread {
        private Context context;

        public BackgroundDeleter(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            // A null cursor, or one that does not hold exactly one row, ends the run with no
            // deletion. The cursor is closed on every path after a non-null query.
            CallLogCursor callLogCursor = CallLogCursor.query(context);

            if (null == callLogCursor) {
                InCallLogger.getLogger().warn("InCallUI:HandoverCallerIdPresenter",
                    "BackgroundDeleter: CallLog query returned a null cursor.");
                return;
            }

            // Positions the cursor on its single row before any getter reads it.
            callLogCursor.moveToFirst();

            if (1 != callLogCursor.getCount()) {
                InCallLogger.getLogger().warn("InCallUI:HandoverCallerIdPresenter",
                    "BackgroundDeleter: CallLog query returned unexpected number of rows " +
                    "in the cursor. count=" + callLogCursor.getCount());
                callLogCursor.close();
                return;
            }
            CallLogUtils.logCursor("InCallUI:HandoverCallerIdPresenter", callLogCursor);

            // The matching entry is chosen under lock, but the contact is deleted outside it. The
            // entry is then removed in a second locked block.
            HandoverCallInfo callInfo = null;
            synchronized (lock) {
                if (null != sHandoverCalls) {
                    Iterator<HandoverCallInfo> iter = sHandoverCalls.iterator();
                    // name and number are set only by the CNAP or private branch. For an entry
                    // that fits neither branch, the values from the previous entry, or these empty
                    // strings, are compared.
                    String name = "";
                    String number = "";
                    while (iter.hasNext()) {
                        HandoverCallInfo tempCallInfo = iter.next();
                        // Only entries that already have a temporary contact are candidates.
                        if (null != tempCallInfo.callerIdUri) {
                            InCallLogger.getLogger().error("InCallUI:HandoverCallerIdPresenter",
                                "BackgroundDeleter some temp contacts to be deleted");
                            // Some temporary contact to delete -- is it this one?
                            if (tempCallInfo.call.getCallerIdType() ==
                                    Call.CALLER_ID_TYPE_CNAP &&
                                !TextUtils.isEmpty(tempCallInfo.call.getName())) {
                                name = tempCallInfo.call.getName();
                                number = tempCallInfo.call.getNumber();
                            } else if (tempCallInfo.call.getPrivacyType() ==
                                       Call.PRIVACY_TYPE_PRIVATE) {
                                // For a private call the expected name is the localized PRIVATE
                                // label and the number is this fixed string.
                                name = context.getString( ContactUriHelper.CallerIdLabel.PRIVATE.resId );
                                number = "0000000000";
                            }
                            InCallLogger.getLogger().error("InCallUI:HandoverCallerIdPresenter",
                                "BackgroundDeleter name=" + name + "  number=" + number);
                            InCallLogger.getLogger().error("InCallUI:HandoverCallerIdPresenter",
                                "BackgroundDeleter cursor.getCallType(): " +
                                callLogCursor.getCallType() +
                                "  cursor.getCachedNumberType(): " +
                                callLogCursor.getCachedNumberType() +
                                " cursor.getCachedNumberLabel(): " +
                                callLogCursor.getCachedNumberLabel() +
                                " cursor.getCachedName(): " + callLogCursor.getCachedName() +
                                " cursor.getNumber(): " + callLogCursor.getNumber());
                            // A row matches only when all five hold: outgoing type, cached number
                            // type 0, cached label of a single space, cached name equal to name,
                            // and numbers equal under PhoneNumberUtils.compare. The first matching
                            // entry wins.
                            if ((CallLog.Calls.OUTGOING_TYPE == callLogCursor.getCallType()) &&
                                (0 == callLogCursor.getCachedNumberType()) &&
                                (" ".equals(callLogCursor.getCachedNumberLabel())) &&
                                (name.equals(callLogCursor.getCachedName())) &&
                                (PhoneNumberUtils.compare(number, callLogCursor.getNumber()))) {
                                InCallLogger.getLogger().error("InCallUI:HandoverCallerIdPresenter",
                                    "BackgroundDeleter found a match");
                                callInfo = tempCallInfo;
                                break;
                            }
                            InCallLogger.getLogger().error("InCallUI:HandoverCallerIdPresenter",
                                "BackgroundDeleter no match for name=" + name + "  number=" + number);
                        }
                    }
                }
            }
            if (null != callInfo) {
                InCallLogger.getLogger().error("InCallUI:HandoverCallerIdPresenter",
                    "BackgroundDeleter deleting contact=" + callInfo.callerIdUri);
                // Runs the provider deletion without holding lock.
                ContactUriHelper.deleteContact(context, callInfo.callerIdUri);
                synchronized (lock) {
                    InCallLogger.getLogger().info("InCallUI:HandoverCallerIdPresenter",
                        "BackgroundDeleter() removing CallInfo from sHandoverCalls");
                    // sHandoverCalls is checked again because clearState may have nulled it while
                    // the lock was not held.
                    if (null != HandoverCallerIdPresenter.sHandoverCalls) {
                        // Removal by call id goes through HandoverCallsArray.delete, so it can
                        // clear all state when it empties a released array.
                        HandoverCallerIdPresenter.sHandoverCalls.remove(callInfo.call.getId());
                    }
                }
            } else {
                InCallLogger.getLogger().error("InCallUI:HandoverCallerIdPresenter",
                    "BackgroundDeleter didn't find a match with any temp contacts");
            }
            // Reached on both the match and no-match paths, so the cursor is closed either way.
            callLogCursor.close();
        }
    }


    private HandoverCallerIdPresenter(Context context) {
        InCallLogger.getLogger().info("InCallUI:HandoverCallerIdPresenter",
            "constructor");
        // Stores the application context, which outlives the caller's context and is also used by
        // clearState and the worker threads.
        sAppContext = context.getApplicationContext();

        sReleased = false;
        sHandoverCalls = new HandoverCallsArray(HandoverCallerIdPresenter.MAX_EXPECTED_SIZE);

        sCallLogObserver = new CallLogObserver();
        // With notifyForDescendants set to true, changes to URIs under the call-log URI also reach
        // the observer.
        context.getContentResolver().registerContentObserver(
            CallLog.CONTENT_URI, /* Call Log used  */
            true,                /* Notify for descendants  */
            sCallLogObserver);
    }

    /* Use this instead of HandoverCallerIdPresenter(context);  */
    public static synchronized HandoverCallerIdPresenter getInstance(Context context) {
        // The context is required, and checked, only when a new instance is created. Later calls
        // ignore the argument until clearState nulls sInstance.
        if (null == sInstance) {
            Assert.checkArgument(null != context);
            sInstance = new HandoverCallerIdPresenter(context);
        }
        return sInstance;
    }

    /**
     * Unregisters the observer and nulls all static references, so the next getInstance builds a
     * new presenter and registers again. sReleased is left as it is; the constructor resets it.
     */
    private static void clearState() {
        if (null != sCallLogObserver) {
            sAppContext.getContentResolver().unregisterContentObserver(sCallLogObserver);
        }
        sCallLogObserver = null;
        sHandoverCalls = null;
        sAppContext = null;
        sInstance = null;
    }

    /**
     * The null check runs before the lock is taken. It returns true as soon as any tracked entry
     * holds a contact URI.
     */
    public static boolean hasResolvedCallerId() {
        if (null == sHandoverCalls) {
            return false;
        }
        synchronized (lock) {
            Iterator<HandoverCallInfo> iter = sHandoverCalls.iterator();
            while (iter.hasNext()) {
                if (null != iter.next().callerIdUri) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The lookup runs off the calling thread. The URI is stored only when the lookup returns one
     * and the call is still tracked; otherwise the contact is deleted.
     */
    private void handleCnapCallerId2(final Call call) {
        InCallLogger.getLogger().info("InCallUI:HandoverCallerIdPresenter",
            "handleCnapCallerId() callId=" + call.getId());
        new Thread() {
            @Override
            public void run() {
                // Reads the shared context on the worker thread, after onIncomingCall has
                // returned.
                final Context context = sAppContext;
                final Uri uri = ContactUriHelper.lookupUri(context,
                                                    call.getName(),
                                                    call.getNumber());
                if (null != uri) {
                    /* Only if lookupUri() successful  */
                    synchronized (lock) {
                        // The entry may have been removed by onDisconnect while the lookup ran, so
                        // the stored URI is kept only if the entry still exists.
                        if (null != sHandoverCalls && null != sHandoverCalls.get(call.getId())) {
                            sHandoverCalls.get(call.getId()).callerIdUri = uri;
                            return;
                        }
                    }
                    // The call ended without handover while the contact was stored, so its entry
                    // is gone and nothing else deletes the contact.
                    ContactUriHelper.deleteContact(context, uri);
                }
            }
        }.start();
    }

    /**
     * Unlike the CNAP path, the result is stored even when privateUri returns null. When the call
     * is no longer tracked, the contact is deleted instead.
     */
    private void handlePrivateCallerId2(final Call call) {
        InCallLogger.getLogger().info("InCallUI:HandoverCallerIdPresenter",
            "handlePrivateCallerId() callId=" + call.getId());
        new Thread() {
            @Override
            public void run() {
                final Context context = sAppContext;
                // The URI is stored even when it is null. In that case the entry looks unresolved
                // to hasResolvedCallerId.
                final Uri uri = ContactUriHelper.privateUri(context);
                synchronized (lock) {
                    if (null != sHandoverCalls && null != sHandoverCalls.get(call.getId())) {
                        sHandoverCalls.get(call.getId()).callerIdUri = uri;
                        InCallLogger.getLogger().info("InCallUI:HandoverCallerIdPresenter",
                            "handlePrivateCallerId() uri stored= " +
                            sHandoverCalls.get(call.getId()).callerIdUri);
                        return;
                    }
                }
                // The call ended without handover while the contact was stored, so its entry
                // is gone and nothing else deletes the contact.
                ContactUriHelper.deleteContact(context, uri);
            }
        }.start();
    }

    @Override
    public void onIncomingCall(Call call) {
        InCallLogger.getLogger().info("InCallUI:HandoverCallerIdPresenter",
            "onIncomingCall() callId=" + call.getId());
        // Calls that cannot be handed over are neither tracked nor given a contact.
        if (!call.isHandoverable()) {
            InCallLogger.getLogger().info("InCallUI:HandoverCallerIdPresenter",
                "onIncomingCall() call cannot handout, returning");
            return;
        }
        synchronized (lock) {
            if (null != sHandoverCalls) {
                // put replaces any entry with the same id, which drops that entry's callerIdUri.
                // The entry exists before a worker thread starts, so the worker can find it.
                sHandoverCalls.put(call.getId(), new HandoverCallInfo(call));
            }
        }
        // A CNAP call with a non-empty name takes precedence over the private check. Any other
        // call is tracked with no contact.
        if ((call.getCallerIdType() == Call.CALLER_ID_TYPE_CNAP) &&
                !(TextUtils.isEmpty(call.getName()))) {
            handleCnapCallerId2(call);
        } else if (call.getPrivacyType() == Call.PRIVACY_TYPE_PRIVATE) {
            handlePrivateCallerId2(call);
        }
    }

    /* Marks the presenter as released. The state is cleared right away if no
     * handover calls are tracked, otherwise once the last one is removed. */
    public void releaseIfIdle() {
        // Does nothing when there is no instance.
        if (null != sInstance) {
            // The flag is set before the size check. When calls are still tracked, the later
            // removal of the last one clears the state through HandoverCallsArray.delete.
            sReleased = true;
            synchronized (lock) {
                if (null != sHandoverCalls && 0 == sHandoverCalls.size()) {
                    clearState();
                }
            }
        }
    }

    @Override
    public void onCallListChange(CallList callList) {
        InCallLogger.getLogger().info("InCallUI:HandoverCallerIdPresenter",
            "onCallListChange()");
        // Only the primary call is considered. An existing entry is left alone so its callerIdUri
        // is not lost. A call that has ended is not tracked again after onDisconnect removed it.
        Call call = callList.getPrimaryCall();
        // sHandoverCalls is tested for null outside the lock, and the lookup and insert happen
        // inside it.
        if ((null != call) && (null != sHandoverCalls)) {
            if (call.isHandoverable() && call.getState() != Call.State.DISCONNECTED) {
                synchronized (lock) {
                    if (null == sHandoverCalls.get(call.getId())) {
                        sHandoverCalls.put(call.getId(), new HandoverCallInfo(call));
                    } else {
                        InCallLogger.getLogger().error("InCallUI:HandoverCallerIdPresenter",
                            "Outgoing call Id=" + call.getId() +
                            " is already on list of HandoverCalls");
                    }
                }
            }
        }
    }

    @Override
    public void onDisconnect(final Call call) {
        InCallLogger.getLogger().info("InCallUI:HandoverCallerIdPresenter", "onDisconnect() " +
            "callId=" + call.getId() + " reason=" + call.getDisconnectCause().name());

        // After clearState there is nothing to update.
        if (null == sHandoverCalls) {
            InCallLogger.getLogger().info("InCallUI:HandoverCallerIdPresenter",
                "null == sHandoverCalls");
            return;
        }

        HandoverCallInfo callInfo;
        synchronized (lock) {
            // Only the lookup runs under lock. The returned entry is used after the lock is
            // released.
            callInfo = sHandoverCalls.get(call.getId());
        }

        // A handover keeps the entry so that its contact stays available to BackgroundDeleter. A
        // call not yet tracked is added without a URI.
        if (call.getDisconnectCause() == Call.DisconnectCause.HANDOVER) {
            if (null != callInfo) {
                synchronized (lock) {
                    callInfo.timestamp = System.currentTimeMillis();
                }
            } else {
                InCallLogger.getLogger().error("InCallUI:HandoverCallerIdPresenter",
                    "onDisconnect()call Id=" + call.getId() +
                    " not on list of HandoverCalls");
                synchronized (lock) {
                    HandoverCallInfo newCallInfo = new HandoverCallInfo(call);
                    System.currentTimeMillis();
                    sHandoverCalls.put(call.getId(), newCallInfo);
                }
            }
        } else {
            /*
             * Call ended without handover: delete its temporary contact, if one
             * was created, and stop tracking the call.
             */
            if (null != callInfo) {
                // The contact is deleted on a worker thread and the entry is removed only after
                // that. In the meantime hasResolvedCallerId still sees the URI.
                if (callInfo.callerIdUri != null) {
                    new Thread() {
                        @Override
                        public void run() {
                            ContactUriHelper.deleteContact(sAppContext, callInfo.callerIdUri);
                            synchronized (lock) {
                                if (null != sHandoverCalls) {
                                    sHandoverCalls.remove(call.getId());
                                }
                            }
                        }
                    }.start();
                } else {
                    // With no contact to delete, the entry is removed at once, which may clear all
                    // state when it is the last one after a release.
                    synchronized (lock) {
                        sHandoverCalls.remove(call.getId());
                    }
                }
            }
        }
    }
}
