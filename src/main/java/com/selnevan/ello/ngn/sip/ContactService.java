/*
 * Keeps an in-memory cache of the device address book's phone contacts and answers lookups by
 * contact id, by phone number and by display name. start() creates a background change thread and
 * a separate looper thread that registers a ContentObserver on phone rows. Each change
 * notification restarts a 5-second timer (message 1001), and when the timer expires a delta run
 * (message 100) is triggered. isEmpty() starts the first full load on a thread of its own (message
 * 1002). Both the load and the delta path call loadNewContacts and then replace contacts,
 * contactMap and numberToContactIds under their locks; the delta path also broadcasts what
 * changed. The flags updating, updatePending and stopPending coordinate the two worker threads
 * with stop(): a stop requested during a run is deferred, and a change that arrives during a run
 * is replayed once afterwards.
 */
package com.selnevan.ello.ngn.sip;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.ContactsContract;

import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.Log2.Logger;
import com.selnevan.ello.intents.MessagingUtil;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.services.ContactStore;
import com.selnevan.ello.ngn.util.CollectionUtils;
import com.selnevan.ello.ngn.util.ContactList;
import com.selnevan.ello.ngn.util.StringUtils;
import com.selnevan.ello.ngn.util.VarargConsumer;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.registration.AppLibBridge;
import com.selnevan.ello.registration.PhoneUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactService implements ContactStore {
    /**
     * Static flag that is set to true after each delta update. Nothing in this class resets it.
     */
    public static boolean cacheUpdated = false;
    /**
     * Maps each phone-number key to the ids of the contacts that hold it, for example a number
     * shared by contacts 5 and 9 maps to [5, 9]. loadNewContacts clears and refills this same
     * object rather than replacing it, so a reference obtained from getNumberMap stays current
     * across reloads.
     */
    protected HashMap<NgnPhoneNumber, List<Integer>> numberToContactIds;
    /**
     * Sorted snapshot for the UI; refreshContactCacheForUi replaces it each time getAllContacts
     * runs.
     */
    private List<NgnContact> contactList;
    /**
     * Index from contact id to contact, created together with contacts in getContactList. The load
     * and delta paths synchronize on it, so getContactList must have run before either of them
     * does.
     */
    private HashMap<Integer, NgnContact> contactMap = null;

    protected ContentObserver contactObserver; // Observer for Sys Native Address Book changes
    protected Looper observerLooper; // handle the call back for contact observers
    private Looper handlerLooper; // looper of the change handler thread
    private Looper loadLooper = null; // handle the looper for Contacts Load Event
    protected volatile boolean loading; // Asynchronous Load in Progress
    protected volatile boolean loaded; // Contacts Load Complete
    protected ContactList<NgnContact> contacts; // list of all contacts

    /**
     * Set by the worker threads for the length of a load or delta run. stop() reads it to defer
     * teardown and triggerDeltaCalc reads it to defer a new delta.
     */
    protected boolean updating = false; // Load or DeltaUpdate In Progress
    /**
     * Only one pending delta is remembered, so several changes that arrive during one run collapse
     * into a single replay.
     */
    protected boolean updatePending = false; // DeltaUpdate Collision Detected

    private ChangeHandler changeHandler = null; // run Delta Update in Worker Thread
    private LoadHandler loadHandler = null; // run Load in Worker Thread

    private VarargConsumer<Object> loadedListener; // Listens for completion of any Load
    private VarargConsumer<Object> beforeLoadListener; // Notified when a Contacts Load starts
    private VarargConsumer<String> numberListener; // Receives each loaded phone number

    /**
     * Static, so it is shared by every instance. start() clears it, and a worker thread that
     * honours it clears it again.
     */
    private static boolean stopPending = false; // DeltaUpdate In Progress but Request to Stop Service Made

    /**
     * True while a 1001 debounce message is queued on changeHandler, which lets stop() remove that
     * message.
     */
    protected boolean updateScheduled = false;

    /**
     * Runs on changeHandler's thread once the debounce timer fires. Before the first load
     * finishes, or while a load or delta is running, the request is only recorded in
     * updatePending. ChangeHandler replays it once as message 100 at the end of its current delta
     * run, and LoadHandler does the same at the end of a load.
     */
    private void triggerDeltaCalc() {
        Logger.debug("SmartChat:NgnContactService", "CONTACTS MODIFY  : triggerDeltaCalc @ "+System.currentTimeMillis());
        // loaded stays false until a load has succeeded, so there is no cache yet to diff against;
        // the request is parked in updatePending instead of starting a delta.
        if (!loaded || updating) { // queue the update
            Logger.info("SmartChat:NgnContactService", "CONTACTS MODIFY  : Update already in progress");
            updatePending = true;
        } else {
            Logger.info("SmartChat:NgnContactService", "CONTACTS MODIFY  : Native address book changed");
            // Message 100 falls into ChangeHandler's non-1001 branch, which reloads and diffs on
            // this same thread after the current message returns.
            changeHandler.sendEmptyMessage(100);
        }
    }

    @Override
    public boolean isLoaded() {
        // True only when the latest loadNewContacts call finished without an exception. Both
        // stop() and a failed reload set it back to false.
        return loaded;
    }

    @Override
    public ContactList<NgnContact> getContactList() {
        Logger.info("SmartChat:NgnContactService", "Enter getObservableContacts");
        // The list and its id map are created together, so after the first call both exist. stop()
        // nulls both, and the next call creates them again, empty.
        if (contacts == null) {
            contacts = new ContactList<NgnContact>(true);
            contactMap = new HashMap<Integer, NgnContact>();
        }
        return contacts;
    }
    
    @Override
    public List<NgnContact> getAllContacts() {
    	// A fresh list is assigned first because refreshContactCacheForUi synchronizes on
    	// this.contactList, and synchronizing on null throws. The sorted result then replaces this
    	// placeholder.
    	contactList = new ArrayList<NgnContact>();
        refreshContactCacheForUi();
        return contactList;
    }

    @Override
    public boolean hasContacts() {
        // Returns the loading flag. loadContactsInBackground sets it before a full load, and
        // loadNewContacts clears it when it finishes or fails.
        return loading;
    }

    @Override
    public NgnContact getContactById(int id) {
        // contactMap is null before getContactList first runs and again after stop(), so a lookup
        // at those times returns null instead of throwing.
        if (contactMap == null) {
            Logger.warn("SmartChat:NgnContactService", "mContactMap == null");
            return null;
        }
        // Holding contactMap's lock serializes this read with the clear-and-refill done by load
        // and delta runs, so a reader sees either the old map or the new one, never a half-rebuilt
        // map.
        synchronized (contactMap) {
            return contactMap.get(id);
        }

    }

    @Override
    public HashMap<NgnPhoneNumber, List<Integer>> getNumberMap() {
        // Created lazily. loadNewContacts synchronizes on this same object while it refills it, so
        // the reference returned here keeps working after each reload.
        if (numberToContactIds == null) {
            numberToContactIds = new HashMap<NgnPhoneNumber, List<Integer>>();
        }
        return numberToContactIds;
    }
    /**
     * Start the service
     *
     * @return TRUE if the service is started, otherwise FALSE.
     */
    @Override
    public boolean start() {
        Logger.info("SmartChat:NgnContactService", "starting...");

        // Clears a stop request that an earlier stop() call left deferred.
        stopPending = false;

        if (numberToContactIds == null)
            numberToContactIds = getNumberMap();
        // Each start() creates a new change thread, and stop() quits its looper. changeHandler has
        // to exist before the observer can fire, because scheduleDelayedUpdate posts to it.
        HandlerThread mHandlerThread = new HandlerThread("SmartChat:NgnContactService",
                Process.THREAD_PRIORITY_BACKGROUND);
        mHandlerThread.start();
        handlerLooper = mHandlerThread.getLooper();
        changeHandler = new ChangeHandler(handlerLooper);

        // The observer thread is created only when neither the observer nor its looper exists, so
        // calling start() again without stop() does not register a second observer.
        if (contactObserver == null && observerLooper == null) {
            Thread looperThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Logger.info("SmartChat:NgnContactService", "Observer Looper enter()");
                    Looper.prepare();
                    // after prepare() adds it's looper to the thread, set it to the class var.
                    observerLooper = Looper.myLooper();

                    final Handler handler = new Handler();
                    // The registration is posted to this thread's own queue, so it runs once
                    // Looper.loop() has started, and the observer's Handler and its callbacks all
                    // run on this thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            contactObserver = new ContentObserver(handler) {
                                @Override
                                public void onChange(boolean selfChange) {
                                    super.onChange(selfChange);
                                    Logger.debug("SmartChat:NgnContactService", "CONTACTS MODIFY  : Intent recieved @ "+System.currentTimeMillis());
                                    // A change notification only restarts the debounce timer; no
                                    // reload runs on the observer thread.
                                    scheduleDelayedUpdate();
                                }
                            };
                            AppContext.getContext()
                                    .getContentResolver()
                                    .registerContentObserver(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, false, contactObserver);
                        }
                    });
                    // Blocks until stop() quits observerLooper; the exit log line runs after that.
                    Looper.loop();
                    Logger.info("SmartChat:NgnContactService", "CONTACTS MODIFY  : Observer Looper exit()");
                }
            });
            looperThread.start();
        }
        // Points contacts at the list held by the contact service that the engine returns.
        contacts = SmartChatEngine.getInstance().getContactService().getContactList();
        return true;
    }

    /**
     * Stop the service
     *
     * @return TRUE if the service is successfully stopped, otherwise FALSE.
     */
    @Override
    public synchronized boolean stop() {
        // Synchronized on this, which is the same monitor the worker threads hold while they clear
        // updating and check stopPending, so a stop request cannot fall between those two steps.
        Logger.info("SmartChat:NgnContactService", "stopping...");

        // While a run is in progress, stop() only records the request and returns false. The
        // worker thread calls stop() again once it has cleared updating.
        if (updating) {
            Logger.warn("SmartChat:NgnContactService", "OOPS... Contact Cache update is inProgress and trying to stop the service. Stop the service after Contact Cache update");
            stopPending = true; // marks service for stop, invoked by update thread
            return false;
        }

        // Removes a queued debounce message so that no delta fires after teardown.
        if (updateScheduled) {
            changeHandler.removeMessages(1001);
            updateScheduled = false;
        }

        final ContentResolver resolver;
        // Errors from unregistering the observer or quitting its looper are logged, and teardown
        // carries on with the remaining steps.
        try {
            if (contactObserver != null) {
                resolver = AppContext.getContext().getContentResolver();
                resolver.unregisterContentObserver(contactObserver);
                contactObserver = null;
            }

            if (observerLooper != null) {
                observerLooper.quit();
                observerLooper = null;
            }
        } catch (Exception e) {
            Logger.error("SmartChat:NgnContactService", "Exception : " + e.toString());
        }

        // Drops all cached data and flags, so after a restart getContactList, getNumberMap and the
        // lookups begin from empty objects.
        contacts = null;
        contactMap = null;
        numberToContactIds = null;
        loading = false;
        loaded = false;
        updating = false;
        updatePending = false;

        // Quitting each looper ends its thread. The handlers are nulled afterwards, so start() and
        // isEmpty() must create them again.
        if (handlerLooper != null) {
            handlerLooper.quit();
            handlerLooper = null;
        }

        if (loadLooper != null) {
            loadLooper.quit();
            loadLooper = null;
        }

        changeHandler = null;
        loadHandler = null;

        return true;
    }

    /**
     * Runs on the load thread for message 1002. If loadNewContacts fails, it returns false and
     * leaves the cache as it was. Otherwise it replaces contacts and contactMap, notifies
     * loadedListener and, when sync is enabled, resets the sync service and starts a sync.
     */
    private boolean loadContactsInBackground() {
        Logger.info("SmartChat:NgnContactService", "Enter loadContactsOnBackgroundThread");
        // loadNewContacts clears this flag again whether it succeeds or fails.
        loading = true;
        List<NgnContact> results;
        results = loadNewContacts();
        // loadNewContacts writes loaded just before this check, so the check reports the outcome
        // of this load and not of an earlier one.
        if (!loaded)
            return false;
        Logger.debug("SmartChat:NgnContactService",
                " load contactsCopy size : "
                        + results.size());
        // Update the mContacts list and provide it to whoever needs it.
        if (contacts == null) {
            contacts = SmartChatEngine.getInstance().getContactService().getContactList();
        }
        // Locks are taken in the order contacts then contactMap, the same order
        // handleDatabaseUpdate uses. Readers that lock contactMap alone see either the whole old
        // index or the whole new one.
        synchronized (contacts) {
            synchronized (contactMap) {
                contactMap.clear();
                for (NgnContact contact : results) {
                    contactMap.put(contact.getContactId(), contact);
                }
            }
            contacts.clear(); // clear
            contacts.addAll(results); // set new contents
        }

        if (loadedListener != null)
            loadedListener.accept(this);

        Logger.info("SmartChat:NgnContactService", "ContactsLoaded SEND REFRESH for UI");
        if (AppLibBridge.getAppLib().isSyncEnabled()) {
            SmartChatEngine.getInstance().getSyncService().reset();
            SmartChatEngine.getInstance().getSyncService().sync(true, true);
        }
        return true;
    }

    /**
     * Builds a fresh contact list in two passes. First come phone rows, from which contacts and
     * the number-to-ids map are created. Then come structured-name rows, matched back to contacts
     * through raw_contact_id. On any exception, loaded becomes false and an empty list is
     * returned, because the local list is filled only after both passes. Both callers then keep
     * the existing cache.
     */
    public List<NgnContact> loadNewContacts() {
        Long time = System.currentTimeMillis();
        Logger.debug("SmartChat:NgnContactService", "CONTACTS MODIFY  : loadNewContacts enter @ "+time);
        int id;
        int rawContactId;
        int dataType;
        String custName;
        String phoneNumber;
        String stNumber;
        int Phototype;
        PhoneUtils utils;
        String ACCOUNT_TYPE_AND_DATA_SET;
        int Favorite;
        String displayName = null;
        Context context = AppContext.getContext();
        // This local list shadows the contacts field. It is filled only after both passes succeed,
        // so a failure returns it empty.
        List<NgnContact> contacts = new ArrayList<NgnContact>();
        // Keyed by contact_id, with one NgnContact per contact. Every valid phone row of that
        // contact adds one number to it.
        HashMap<Integer, NgnContact> newContactMap = new HashMap<Integer, NgnContact>();
        // Maps raw_contact_id to contact_id so the name pass, whose rows are keyed by raw contact,
        // can find the matching contact. A contact with several raw contacts gets one entry for
        // each raw id seen in a valid phone row.
        HashMap<Integer, Integer> rawTocontactMap = new HashMap<Integer, Integer>();
        // Built privately and copied into numberToContactIds only after both passes succeed, so
        // lookups never see a half-built map.
        HashMap<NgnPhoneNumber, List<Integer>> newMap = new HashMap<NgnPhoneNumber, List<Integer>>();
        // Both full loads and delta runs call this method, so beforeLoadListener fires for each of
        // them.
        if (beforeLoadListener != null)
            beforeLoadListener.accept(this);

        Cursor displayDetailCursor = null;
        Cursor managedCursor = null;
        try {
            Resources res = AppContext.getContext().getResources();
            boolean jellyBean = PhoneUtils.isJellyBeanOrHigher();

            // On newer platforms the projection adds data4, the normalized number read into
            // stNumber, and account_type_and_data_set.
            if (jellyBean) {
                String projection[] = new String[]{
                        "_id",
                        "data1",
                        "data4",
                        "data2",
                        "data3",
                        "display_name",
                        "photo_id",
                        "starred",
                        "contact_id",
                        "account_type_and_data_set",
                        "raw_contact_id",
                };
                managedCursor = context.getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null,
                        null, null);
            } else {
                String projection[] = new String[]{
                        "_id",
                        "data1",
                        "data2",
                        "data3",
                        "display_name",
                        "photo_id",
                        "starred",
                        "contact_id",
                        "raw_contact_id",
                };
                managedCursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null,
                        null, null);
            }
            // A null or empty cursor skips the phone pass. The name pass still runs, and the
            // method returns an empty list with loaded set to true.
            if (managedCursor != null && managedCursor.getCount() > 0) {
                Logger.debug("SmartChat:NgnContactService", "managedCursor.getCount() > 0" + managedCursor.getCount());
                int idIndex = managedCursor.getColumnIndex("contact_id");
                int rawContIndex = managedCursor.getColumnIndex("raw_contact_id");
                int typeIndex = managedCursor.getColumnIndex("data2");
                int labelIndex = managedCursor.getColumnIndex("data3");
                int phoneNumberIndex = managedCursor.getColumnIndex("data1");
                // -1 marks a column that is missing from the older projection; every read from
                // such a column is guarded by jellyBean.
                int normalisedNumIndex = jellyBean ? managedCursor.getColumnIndex("data4") : -1;
                int phototypeIndex = managedCursor.getColumnIndex("photo_id");
                int photoFavIndex = managedCursor.getColumnIndex("starred");
                int displayNameIndex = managedCursor.getColumnIndex("display_name");
                int acctType = jellyBean ? managedCursor.getColumnIndex("account_type_and_data_set") : -1;
                // Each row is one phone number, so the same contact_id can appear on several rows.
                for (managedCursor.moveToFirst(); !managedCursor.isAfterLast(); managedCursor.moveToNext()) {
                    {
                        id = managedCursor.getInt(idIndex);
                        rawContactId = managedCursor.getInt(rawContIndex);
                        dataType = managedCursor.getInt(typeIndex);
                        custName = managedCursor.getString(labelIndex);
                        phoneNumber = managedCursor.getString(phoneNumberIndex);
                        stNumber = jellyBean ? managedCursor.getString(normalisedNumIndex) : null;
                        Phototype = managedCursor.getInt(phototypeIndex);
                        Favorite = managedCursor.getInt(photoFavIndex);
                        ACCOUNT_TYPE_AND_DATA_SET = jellyBean ? managedCursor.getString(acctType) : null;
                        utils = new PhoneUtils();
                        // Check for valid phone number for sip call
                        if (phoneNumber != null && utils.isValidNumber(phoneNumber)) {
                            if (!jellyBean) {
                                Logger.verbose("SmartChat:NgnContactService", "phoneNumber : " + phoneNumber);
                            }
                            // When a row has no custom label, the platform's localized label for
                            // its type is used; for example, type 2 (mobile) gives the mobile
                            // label string.
                            if (StringUtils.isNullOrEmpty(custName)) {
                                // Get the label for the row.
                                custName = res.getString(ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(dataType));
                            }

                            {
                                NgnContact contact = newContactMap.get(id);
                                // Only a contact's first valid row decides its display name and
                                // photo flag; later rows only add numbers.
                                if (contact == null) {
                                    // First number seen for this contact
                                    if (phoneNumber.equals("-1")) {
                                        displayName = "Unknown Number";
                                    } else if (phoneNumber.equals("-2")
                                            || phoneNumber.equals(AppLibBridge.appInterface
                                            .getPrivateNumberLabel())) {
                                        displayName = AppLibBridge.appInterface
                                                .getPrivateNumberLabel();
                                    } else {
                                        phoneNumber = ProviderUtil.normalizePhoneNumber(phoneNumber);
                                        displayName = managedCursor.getString(displayNameIndex);
                                    }
                                    // Create the new contact
                                    contact = createContact(id, displayName);
                                    if (Phototype != 0)
                                        contact.setPhotoFlag(Phototype);
                                    Logger.verbose("SmartChat:NgnContactService", "displayName : " + displayName);
                                } else if (!phoneNumber.equals("-1") && !phoneNumber.equals("-2")
                                        && !phoneNumber.equals(AppLibBridge.appInterface.getPrivateNumberLabel())) {
                                    phoneNumber = ProviderUtil.normalizePhoneNumber(phoneNumber);
                                }
                                // k is the key into newMap. On newer platforms it also carries
                                // stNumber, so whether two keys match depends on NgnPhoneNumber's
                                // own equality.
                                NgnPhoneNumber k;
                                if (jellyBean) {
                                    Logger.debug("SmartChat:NgnContactService", "ACCOUNT_TYPE_AND_DATA_SET: " + ACCOUNT_TYPE_AND_DATA_SET);

                                    contact.addPhoneNumberWithE164Number(NgnPhoneNumber
                                                    .typeFromInt(dataType),
                                            phoneNumber, stNumber, custName);
                                    k = new NgnPhoneNumber(phoneNumber, stNumber);
                                } else {
                                    contact.addPhoneNumber(NgnPhoneNumber
                                                    .typeFromInt(dataType),
                                            phoneNumber, custName);
                                    k = new NgnPhoneNumber(phoneNumber);
                                }
                                // Appends this contact's id to the number's list. If the same
                                // number appears on two rows of one contact, its id is added
                                // twice, for example [5, 5].
                                List<Integer> contactIds = newMap.get(k);
                                if (contactIds == null) {
                                    contactIds = new ArrayList<Integer>();
                                }
                                contactIds.add(id);
                                newMap.put(k, contactIds);
                                // The field is copied to a local so the null check and the call
                                // use the same listener, even if the field is replaced in between.
                                VarargConsumer<String> numberListener = this.numberListener;
                                if (numberListener != null) {
                                    numberListener.accept(phoneNumber);
                                }
                                contact.setStarred(Favorite);
                                // A new contact enters the map here. For an existing contact the
                                // put simply stores the same object again.
                                newContactMap.put(id, contact);
                                Logger.verbose("SmartChat:NgnContactService", "id : " + id + " rawConId : " + rawContactId + " displayName : " + contact.getDisplayNameByOrder());
                                // Later rows with other raw ids add their own mapping to the same
                                // contact id.
                                rawTocontactMap.put(rawContactId, id);
                            }
                        } // valid phone number if block
                        else
                            Logger.verbose("SmartChat:NgnContactService", "phoneNumber : " + phoneNumber + " not added");

                    }
                }
            }
            int rawcontact;
            int contactId;
            String prefix;
            String firstName;
            String middleName;
            String lastName;
            String suffix;
            String structureDisplayName;
            NgnContact contact;
            Logger.debug("SmartChat:NgnContactService", "contactMap.size() before update : " + newContactMap.size());
            // Second pass: this reads every structured-name row in the Data table, whatever
            // contact it belongs to.
            String displayDetailwhere = ContactsContract.Data.MIMETYPE + " = ?";
            String[] displayDetailWhereParams = new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
            displayDetailCursor = context
                    .getContentResolver()
                    .query(ContactsContract.Data.CONTENT_URI, null,
                            displayDetailwhere, displayDetailWhereParams, null);

            if (displayDetailCursor != null && displayDetailCursor.getCount() > 0) {
                Logger.debug("SmartChat:NgnContactService", "displayDetailCursor.getCount() > 0" + displayDetailCursor.getCount());
                int rawIndex = displayDetailCursor.getColumnIndex("raw_contact_id");
                int displayIndex = displayDetailCursor.getColumnIndex("data1");
                int prefixColIndex = displayDetailCursor.getColumnIndex("data4");
                int firstNameIndex2 = displayDetailCursor.getColumnIndex("data2");
                int middleNameIndex2 = displayDetailCursor.getColumnIndex("data5");
                int lastNameIndex2 = displayDetailCursor.getColumnIndex("data3");
                int suffixIndex2 = displayDetailCursor.getColumnIndex("data6");

                for (displayDetailCursor.moveToFirst(); !displayDetailCursor.isAfterLast(); displayDetailCursor.moveToNext()) {
                    // Rawcontact id value
                    rawcontact = displayDetailCursor.getInt(rawIndex);
                    prefix = displayDetailCursor.getString(prefixColIndex);
                    firstName = displayDetailCursor.getString(firstNameIndex2);
                    lastName = displayDetailCursor.getString(lastNameIndex2);
                    middleName = displayDetailCursor.getString(middleNameIndex2);
                    suffix = displayDetailCursor.getString(suffixIndex2);
                    structureDisplayName = displayDetailCursor.getString(displayIndex);

                    // A row is skipped only when all five name parts hold the literal text "null".
                    // A part that is actually null fails this test, so rows with missing parts are
                    // still applied.
                    if (prefix != null && prefix.equalsIgnoreCase("null")
                            && firstName != null && firstName.equalsIgnoreCase("null")
                            && lastName != null && lastName.equalsIgnoreCase("null")
                            && middleName != null && middleName.equalsIgnoreCase("null")
                            && suffix != null && suffix.equalsIgnoreCase("null")) {
                        Logger.verbose("SmartChat:NgnContactService", "display entry is null. Continue the loop");
                    } else if (rawTocontactMap.get(rawcontact) != null) {
                        contactId = rawTocontactMap.get(rawcontact);
                        contact = newContactMap.get(contactId);

                        Logger.verbose("SmartChat:NgnContactService", "contactId : " + contactId
                                + " rawContactId : " + rawcontact + " prefix : " + prefix + " firstName : " + firstName
                                + " middleName : " + middleName + " lastName : " + lastName + " suffix : " + suffix
                                + " structureDisplayName : " + structureDisplayName);
                        // When a contact has several raw contacts with name rows, the name row
                        // read last sets the name parts.
                        if (contact != null) {
                            contact.setPrefix(prefix);
                            contact.setFirstName(firstName);
                            contact.setMiddleName(middleName);
                            contact.setLastName(lastName);
                            contact.setSuffix(suffix);
                            newContactMap.put(contactId, contact);
                        }
                    }
                }

            } else {
                Logger.debug("SmartChat:NgnContactService", "displayDetailCursor.getCount() less than 0");
            }
            Logger.debug("SmartChat:NgnContactService", "contactMap.size() after update : " + newContactMap.size());
            // The map is swapped in place under its own lock, after both passes have finished. A
            // failure earlier leaves the previous map untouched.
            synchronized (numberToContactIds) {
                numberToContactIds.clear();
                numberToContactIds.putAll(newMap);
            }
            // The result follows HashMap iteration order, not cursor order.
            // refreshContactCacheForUi sorts its copy separately for display.
            for (Integer contactKey : newContactMap.keySet())
                contacts.add(newContactMap.get(contactKey));
            loading = false;
            loaded = true;
        } catch (SQLiteException e) {
            Logger.error("SmartChat:NgnContactService", "SQLiteException : " + e);
            e.printStackTrace();
            loading = false;
            loaded = false;
        } catch (Exception e) {
            Logger.error("SmartChat:NgnContactService", "Exception : " + e.toString());
            e.printStackTrace();
            loading = false;
            loaded = false;
        } finally {
            // The cursors are closed on every path, including a failed query.
            if (displayDetailCursor != null) {
                displayDetailCursor.close();
                displayDetailCursor = null;
            }
            if (managedCursor != null) {
                managedCursor.close();
                managedCursor = null;
            }
        }
        Long time1 = System.currentTimeMillis();
        Logger.debug("SmartChat:NgnContactService", "CONTACTS MODIFY  : loadNewContacts exit @ "+time1);
        Logger.debug("SmartChat:NgnContactService", "CONTACTS MODIFY  : Total time in method loadNewContacts = "+(time1-time));
        return contacts;
    }

    /**
     * Sorts the current contents of contacts into this.contactList for display. Both contacts and
     * this.contactList serve as locks, so neither may be null when this runs; getAllContacts sets
     * the latter first.
     */
    public void refreshContactCacheForUi() {
        Logger.info("SmartChat:NgnContactService", "Enter updateContactCacheForUI");
        List<NgnContact> contactList;
        // create a snapshot of mContacts
        synchronized (contacts) {
        	contactList = contacts.getList(); // just the contact snapshot obj
        	Logger.info("SmartChat:NgnContactService", "updateContactCacheForUI contactList size"+contacts.getList().size());
            synchronized (this.contactList) {
                this.contactList = PhoneUtils.getSortedContactList(contactList);
            }
        }
        Logger.debug("SmartChat:NgnContactService", "Exit updateContactCacheForUI");
    }

    @Override
    public NgnContact findContact(String number) {
        // Creates the list lazily when needed. It then scans every contact with
        // ContactByNumberFilter while holding the list's lock and returns whatever
        // CollectionUtils.find yields.
        if (contacts == null) {
            Logger.info("SmartChat:NgnContactService", "mContact == null");
            contacts = getContactList();
        }
        synchronized (contacts) {
            return CollectionUtils.find(contacts.getList(),
                    new NgnContact.ContactByNumberFilter(number));
        }
    }

    @Override
    public NgnContact findContactByNumber(String number) {
        Logger.debug("SmartChat:NgnContactService",
                "Enter  getContactFromMSISDN : number : " + number);
        // Goes through the engine's contact service rather than this instance. In this class
        // getContactsByNumber returns null, never an empty list, when nothing matches, so the
        // first element is read only when something matched.
        ArrayList<NgnContact> contacts = SmartChatEngine.getInstance().getContactService()
                .getContactsByNumber(new NgnPhoneNumber(number));
        Logger.debug("SmartChat:NgnContactService",
                "Enter  contacts : " + contacts);

        if (contacts == null)
            return null;
        else
            return contacts.get(0);
    }

    /**
     * Computes the changes between the cached contacts and the freshly loaded
     * ones, replaces the cache and broadcasts the changes.
     *
     * @param inserted The freshly loaded contacts
     */
    private void handleDatabaseUpdate(final List<NgnContact> inserted) {
        Long time = System.currentTimeMillis();
        Logger.debug("SmartChat:NgnContactService", "CONTACTS MODIFY  : handleDatabaseUpdate enter @ "+time);
        int id;
        String displayName;
        NgnPhoneNumber.PhoneType type;
        NgnContact oldContact;
        String number;
        List<NgnPhoneNumber> numberList;
        List<NgnContact> addedContacts = new ArrayList<NgnContact>();
        ArrayList<Integer> deletedIds = new ArrayList<Integer>();
        ArrayList<NumberEntry> deletedNums, addedNums, typeUpdated;
        HashMap<Integer, List<NgnPhoneNumber>> addedNumbers = new HashMap<Integer, List<NgnPhoneNumber>>();
        HashMap<Integer, List<NgnPhoneNumber>> removedNumbers = new HashMap<Integer, List<NgnPhoneNumber>>();
        HashMap<Integer, List<NgnPhoneNumber>> typeUpdatedNumbers = new HashMap<Integer, List<NgnPhoneNumber>>();
        HashMap<Integer, Integer> rawContactChanged = new HashMap<Integer, Integer>();
        HashMap<Integer, String> nameChanged = new HashMap<Integer, String>();
        ArrayList<NgnPhoneNumber> NgnPhoneNumberList;
        Bundle contactUpdate = new Bundle();
        Bundle nameUpdate = null;
        Logger.debug("SmartChat:NgnContactService", "Before deltas (Contact) : " + addedNumbers.size() + " " + removedNumbers.size() + " " + rawContactChanged.size() + " " + typeUpdatedNumbers.size() + " " + addedContacts.size() + " " + deletedIds.size());

        // The whole diff and the swap run under the lock on contacts, so readers of the list see
        // either the old set or the new one.
        synchronized (contacts) {
            HashMap<Integer, NgnContact> newMap = new HashMap<Integer, NgnContact>();
            // All contacts are new candidates to be deleted, if they match
            // one inserted, if any, they will be removed from the list
            for (NgnContact mContact : contacts.getList())
                deletedIds.add(mContact.getContactId());
            for (NgnContact insUpdContact : inserted) {
                // The comparison is against contactMap, so it relies on contactMap still matching
                // the contacts from the previous load.
                oldContact = contactMap.get(insUpdContact.getContactId());
                // For a contact not seen before, its full number list and id are placed in
                // contactUpdate.
                if (oldContact == null) {
                    numberList = insUpdContact.getPhoneNumbers();
                    addedContacts.add(insUpdContact);
                    contactUpdate.putParcelableArrayList("numberList", (ArrayList<NgnPhoneNumber>) numberList);
                    contactUpdate.putInt("contactId", insUpdContact.getContactId());
                } else {
                    id = insUpdContact.getContactId();

                    Logger.debug("SmartChat:NgnContactService", "contactId : " + id);
                    // The cast to Integer makes this remove(Object), which removes by value;
                    // without it, id 3 would remove the element at index 3.
                    deletedIds.remove((Integer) oldContact.getContactId());
                    if (oldContact.getRawContactId() != insUpdContact.getRawContactId()) {
                        rawContactChanged.put(id, insUpdContact.getRawContactId());
                    }
                    //Name Delta
                    if ((oldContact.getName() != null && insUpdContact.getName() == null) || (oldContact.getName() == null && insUpdContact.getName() != null) || (oldContact.getName() != null && !oldContact.getName().equals(insUpdContact.getName()))) {

                        // An empty string stands in for a null display name in nameChanged.
                        displayName = insUpdContact.getDisplayNameByOrder() == null ? "" : insUpdContact.getDisplayNameByOrder();
                        nameChanged.put(id, displayName);
                        NgnPhoneNumberList = (ArrayList<NgnPhoneNumber>) insUpdContact.getPhoneNumbers();
                        nameUpdate = new Bundle();
                        nameUpdate.putInt("contactId", id);
                        nameUpdate.putParcelableArrayList("numberList", NgnPhoneNumberList);
                    }
                    // Fresh lists for each contact. diffNumbers removes matching entries from them
                    // in place.
                    deletedNums = new ArrayList<NumberEntry>();
                    addedNums = new ArrayList<NumberEntry>();
                    typeUpdated = new ArrayList<NumberEntry>();
                    boolean jellyBean = PhoneUtils.isJellyBeanOrHigher();
                    // On newer platforms the entries also carry the stored E.164 value.
                    // NumberEntry.equals ignores that value, so entries still match by number and
                    // type alone.
                    if (jellyBean) {
                        for (NgnPhoneNumber oldContactNum : oldContact.getPhoneNumbers()) {
                            number = oldContactNum.getNumber();
                            String e164Number = oldContactNum.getStoredE164Number();
                            type = oldContactNum.getType();
                            deletedNums.add(new NumberEntry(number, e164Number, type));
                        }
                        for (NgnPhoneNumber contactNum : insUpdContact.getPhoneNumbers()) {
                            number = contactNum.getNumber();
                            type = contactNum.getType();
                            String e164Number = contactNum.getStoredE164Number();
                            addedNums.add(new NumberEntry(number, e164Number, type));
                        }
                        // Afterwards addedNums holds entries found only in the new contact,
                        // deletedNums holds entries found only in the old one, and typeUpdated
                        // holds entries whose type changed.
                        diffNumbers(addedNums, deletedNums, typeUpdated);
                        if (addedNums.size() > 0) {
                            Logger.debug("SmartChat:NgnContactService", "Contact id : " + id + " has added numbers");
                            numberList = new ArrayList<NgnPhoneNumber>();
                            for (NumberEntry addedNum : addedNums) {
                                numberList.add(new NgnPhoneNumber(addedNum.type, addedNum.number, addedNum.e164Number, null));
                                Logger.debug("SmartChat:NgnContactService", "number : " + addedNum.number + " type: " + addedNum.type);
                            }
                            addedNumbers.put(id, numberList);
                            contactUpdate.putParcelableArrayList("numberList", (ArrayList<NgnPhoneNumber>) numberList);
                            contactUpdate.putInt("contactId", insUpdContact.getContactId());
                        }
                    } else {
                        for (NgnPhoneNumber oldContactNum : oldContact.getPhoneNumbers()) {
                            number = oldContactNum.getNumber();
                            type = oldContactNum.getType();
                            deletedNums.add(new NumberEntry(number, type));
                        }
                        for (NgnPhoneNumber contactNum : insUpdContact.getPhoneNumbers()) {
                            number = contactNum.getNumber();
                            type = contactNum.getType();
                            addedNums.add(new NumberEntry(number, type));
                        }
                        diffNumbers(addedNums, deletedNums, typeUpdated);
                        if (addedNums.size() > 0) {
                            Logger.debug("SmartChat:NgnContactService", "Contact id : " + id + " has added numbers");
                            numberList = new ArrayList<NgnPhoneNumber>();
                            for (NumberEntry addedNum : addedNums) {
                                numberList.add(new NgnPhoneNumber(addedNum.type, addedNum.number, null));
                                Logger.debug("SmartChat:NgnContactService", "number : " + addedNum.number + " type: " + addedNum.type);
                            }
                            addedNumbers.put(id, numberList);
                            contactUpdate.putParcelableArrayList("numberList", (ArrayList<NgnPhoneNumber>) numberList);
                            contactUpdate.putInt("contactId", insUpdContact.getContactId());
                        }
                    }
                    // Numbers left in deletedNums are rebuilt as NgnPhoneNumber objects and
                    // recorded under the contact's id.
                    if (deletedNums.size() > 0) {
                        numberList = new ArrayList<NgnPhoneNumber>();
                        for (NumberEntry deleted : deletedNums) {
                            numberList.add(jellyBean
                                    ? new NgnPhoneNumber(deleted.type, deleted.number, deleted.e164Number, null)
                                    : new NgnPhoneNumber(deleted.type, deleted.number, null));
                        }
                        removedNumbers.put(id, numberList);
                        for (NgnPhoneNumber delNum : (ArrayList<NgnPhoneNumber>) insUpdContact.getPhoneNumbers()) {
                            // check if the number belongs to active CDV
                            if (!PhoneUtils.isNumberFromActiveCdv(delNum.getNumber())) {
                                // Numbers outside the active CDV clear the number list
                                contactUpdate.putParcelableArrayList("numberList", null);
                            }
                        }

                    }
                    // For a type change, the contact's full current number list is recorded and
                    // sent, not only the entries that changed.
                    if (typeUpdated.size() > 0) {
                        numberList = (ArrayList<NgnPhoneNumber>) insUpdContact.getPhoneNumbers();
                        typeUpdatedNumbers.put(id, numberList);
                        contactUpdate.putParcelableArrayList("numberList", (ArrayList<NgnPhoneNumber>) numberList);
                        contactUpdate.putInt("contactId", insUpdContact.getContactId());
                    }
                }
                // Every loaded contact, whether new or existing, goes into the map that replaces
                // contactMap.
                newMap.put(insUpdContact.getContactId(), insUpdContact);
            }

            // contactMap is rebuilt and then the list contents are replaced, all while the lock on
            // contacts is still held.
            synchronized (contactMap) {
                contactMap.clear();
                contactMap.putAll(newMap);
            }
            contacts.clear();
            contacts.addAll(inserted);
        }
        Logger.info("SmartChat:NgnContactService", "Call handleUpdatedContacts");
        // typeUpdatedNumbers is part of this test, so a run whose only change is a number type is
        // broadcast as contact_update.
        if (addedNumbers.size() <= 0 && removedNumbers.size() <= 0 && rawContactChanged.size() <= 0 && nameChanged.size() <= 0 && addedContacts.size() <= 0 && deletedIds.size() <= 0 && typeUpdatedNumbers.size() <= 0) {
            // When all seven delta collections are empty, the broadcast carries only the
            // contact_picture flag. Otherwise it carries contactUpdate and nameUpdate, and
            // nameUpdate is null when no name changed.
            Logger.info("SmartChat:NgnContactService", "Probably contact picture has changed");
            Intent contactUpdateIntent = new Intent(
                    "com.selnevan.ello.ACTION_CONTACT_UPDATE");
            contactUpdateIntent.putExtra("contact_picture", true);
            AppContext.getContext().sendBroadcast(contactUpdateIntent);
        } else {
            Logger.info("SmartChat:NgnContactService", "Update cache for contact update");
            Intent contactUpdateIntent = new Intent(
                    "com.selnevan.ello.ACTION_CONTACT_UPDATE");
            contactUpdateIntent.putExtra("contact_update", contactUpdate);
            contactUpdateIntent.putExtra("display_name_update", nameUpdate);
            AppContext.getContext().sendBroadcast(contactUpdateIntent);
        }
        // Set on both branches, after which the notification-update broadcast is sent.
        cacheUpdated = true;
        MessagingUtil.sendNotificationUpdateBroadcast(false, false, false);
        Logger.debug("SmartChat:NgnContactService", "After deltas : " + addedNumbers.size() + " " + removedNumbers.size() + " " + rawContactChanged.size() + " " + typeUpdatedNumbers.size() + " " + addedContacts.size() + " " + deletedIds.size());
        Long time1 = System.currentTimeMillis();
        Logger.info("SmartChat:NgnContactService", "CONTACTS MODIFY  : Total time in method handleDatabaseUpdate = "+(time1-time));
    }

    @Override
    public String formatNumber(String number) {
        // Returns null for a null number and the number itself when no contact holds it. When the
        // first matching id resolves, it returns that contact's ordered display name; when the id
        // is absent from contactMap, it returns null.
        Logger.info("SmartChat:NgnContactService", "getDisplayName for msisdn: " + number);
        if (number == null)
            return null;
        HashMap<NgnPhoneNumber, List<Integer>> contactIds = SmartChatEngine.getInstance().getContactService()
                .getNumberMap();
        List<Integer> ids = contactIds.get(new NgnPhoneNumber(number));
        if (ids == null || ids.size() == 0)
            return number;

        NgnContact foundContact = getContactById(ids.iterator()
                .next());
        if (foundContact != null)
            return foundContact.getDisplayNameByOrder();
        else
            return null;
    }

    @Override
    public ArrayList<Integer> getNumberIds(NgnPhoneNumber fromNumber) {
        // Scans every contact with NgnPhoneNumber.equals instead of using the number map. A
        // contact that lists the number twice appears twice, no match gives an empty list, and a
        // null number gives null.
        Logger.info("SmartChat:NgnContactService", "Enter getContactsByNumber");
        if (fromNumber == null)
            return null;
        ArrayList<Integer> ids = new ArrayList<Integer>();
        ContactList<NgnContact> contacts = getContactList();
        synchronized (contacts) {
            List<NgnContact> contactList = contacts.getList();
            for (NgnContact c : contactList)
                for (NgnPhoneNumber number : c.getPhoneNumbers())
                    if (number.equals(fromNumber))
                        ids.add(c.getContactId());
        }
        return ids;
    }

    @Override
    public boolean isEmpty() {
        // Starts a new load thread and posts message 1002, then returns true at once, before any
        // contact is loaded.
        Logger.info("SmartChat:NgnContactService", "Enter load");
        HandlerThread thread = new HandlerThread("SmartChat:NgnContactService_LoadContacts", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        loadLooper = thread.getLooper();
        // LoadHandler's constructor reads loadLooper, so loadLooper must be assigned on the line
        // before.
        loadHandler = new LoadHandler();
        loadHandler.removeMessages(1002);
        loadHandler.sendEmptyMessage(1002);
        Logger.info("SmartChat:NgnContactService", "Exit load");
        return true;
    }

    private void scheduleDelayedUpdate() {
        // Debounce: every notification removes the pending 1001 and posts a new one 5000 ms ahead,
        // so a burst triggers a single delta. For example, changes at 0, 2 and 4 s lead to one
        // delta at about 9 s.
        Logger.debug("SmartChat:NgnContactService", "CONTACTS MODIFY  : schedule enter @ "+ System.currentTimeMillis());
        changeHandler.removeMessages(1001);
        updateScheduled = true;
        changeHandler.sendEmptyMessageDelayed(1001, 5000);
        Logger.debug("SmartChat:NgnContactService", "CONTACTS MODIFY  : schedule exit @ "+ System.currentTimeMillis());
    }

    /**
     * Binds to loadLooper, which isEmpty() sets just before constructing this handler.
     */
    class LoadHandler extends Handler {
        public LoadHandler() {
            super(loadLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            Logger.info("SmartChat:NgnContactService", "CONTACTS LOADED  : LoadContactsHandler = " + msg.what);
            if (msg.what == 1002) {
                // updating is set before the run, so stop() and triggerDeltaCalc defer while it
                // lasts. The load's result is not checked, so the follow-up steps below run either
                // way.
                updating = true;
                loadContactsInBackground();
                synchronized (ContactService.this) {
                    updating = false;
                    // A deferred stop takes precedence over a pending delta; when both are set,
                    // the delta is dropped along with the rest of the state.
                    if (stopPending) {
                        Logger.info("SmartChat:NgnContactService", "Service stop was blocked earlier due to Contact Cache update. Now stopping the service");
                        stop();
                        stopPending = false;
                    } else if (updatePending) {
                        updatePending = false;
                        // Hands the deferred delta to the change thread, which reloads and diffs
                        // against the cache this load has just filled.
                        changeHandler.sendEmptyMessage(100); // Perform Delta
                    }
                }
            }
        }
    }
    /**
     * Message 1001 is the debounce expiry; any other message code runs a delta. The handler binds
     * to handlerLooper, which start() sets just before constructing it.
     */
    class ChangeHandler extends Handler {
        // update the list in a worker thread for any changes
        public ChangeHandler(Looper l) {
            super(handlerLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            Logger.info("SmartChat:NgnContactService", "CONTACTS MODIFY  : LoadChangeHandler = "+msg.what);
            if (msg.what == 1001) {
                // The timer has fired, so nothing is queued any more for stop() to remove.
                updateScheduled = false;
                triggerDeltaCalc();
            } else {
                // A delta reloads everything and diffs it only when the reload succeeded. The
                // sync-change step runs whenever sync is enabled, even after a failed reload.
                updating = true;
                List<NgnContact> results;
                Logger.info("SmartChat:NgnContactService", "CONTACTS MODIFY  : start delta calc = "+msg.what);
                results = loadNewContacts();
                if (loaded)
                    handleDatabaseUpdate(results);
                Logger.info("SmartChat:NgnContactService", "CONTACTS MODIFY  : end delta calc + db update = "+msg.what);
                if (AppLibBridge.getAppLib().isSyncEnabled()) {
                    SmartChatEngine.getInstance().getSyncService().reset();
                    SmartChatEngine.getInstance().getSyncService().syncChanges();
                }
                synchronized (ContactService.this) {
                    updating = false;
                    if (stopPending) {
                        Logger.info("SmartChat:NgnContactService", "Service stop was blocked earlier due to Contact Cache update. Now stopping the service");
                        stop();  // Service stop was blocked earlier due to Contact Cache update
                        stopPending = false;
                    } else if (updatePending) {
                        Logger.info("SmartChat:NgnContactService", "CONTACTS MODIFY  : Received update while contacts update was in progress");
                        updatePending = false;
                        // The replay is queued on this handler behind any messages already
                        // waiting.
                        sendEmptyMessage(100); // Perform Delta
                    }
                }
            }
        }
    }

    /**
     * A number and type pair, with an optional E.164 value, that diffNumbers compares and moves
     * between lists.
     */
    private class NumberEntry {
        String number;
        NgnPhoneNumber.PhoneType type;
        String e164Number;

        NumberEntry(String stNUmber, String E164Num, NgnPhoneNumber.PhoneType type) {
            number = stNUmber;
            this.type = type;
            e164Number = E164Num;
        }

        NumberEntry(String stNumber, NgnPhoneNumber.PhoneType type) {
            number = stNumber;
            this.type = type;
        }

        @Override
        public boolean equals(Object o) {
            // Two entries are equal when their numbers and types are equal; e164Number is ignored.
            // An entry with a null number equals nothing, not even itself, and only the exact
            // class NumberEntry can match.
            boolean equal = false;
            if (o == null)
                return false;
            if (o.getClass() != NumberEntry.class)
                return false;
            if (this.number != null) {
                NumberEntry p = (NumberEntry) o;
                if (p.number != null && this.number.equals(p.number) && this.type.equals(p.type)) {
                    equal = true;
                }

            }
            return equal;
        }
    }

    // Removes entries present in both lists; an entry whose number is kept but whose
    // type changed is moved from X into typeUpdated and removed from Y.
    private void diffNumbers(ArrayList<NumberEntry> X, ArrayList<NumberEntry> Y,
                             ArrayList<NumberEntry> typeUpdated) {
        // X - new ; Y - old
        List<NumberEntry> updatedX = new ArrayList<ContactService.NumberEntry>();
        // The copies are iterated so that removing entries from X and Y during the loop does not
        // disturb the iteration.
        List<NumberEntry> updatedY = new ArrayList<ContactService.NumberEntry>();
        for (NumberEntry ant : X)
            updatedX.add(ant);

        for (NumberEntry ant : Y)
            updatedY.add(ant);
        for (NumberEntry ant : updatedX) {
            Logger.debug("SmartChat:NgnContactService", "New number: " + ant.number + " type: " + ant.type);
            for (NumberEntry p : updatedY) {
                Logger.debug("SmartChat:NgnContactService", "Old number: " + p.number + " type: " + p.type);
                // Skips a new entry that an earlier match has already removed from X.
                if (X.contains(ant)) {
                    // An old entry still present in X has an unchanged number and type, so it is
                    // dropped from both lists. Example: X=[(A,mobile),(B,work)] and Y=[(A,mobile)]
                    // end as X=[(B,work)] and Y=[].
                    if (X.contains(p)) {
                        X.remove(p);
                        Y.remove(p);
                        break;
                    } else {
                        // Same number but a different type is a type change. Example:
                        // X=[(A,mobile)] and Y=[(A,home)] end with typeUpdated=[(A,mobile)] and
                        // both X and Y empty.
                        if (p.number.equals(ant.number)) {
                            Logger.debug("SmartChat:NgnContactService", "Type updated");
                            typeUpdated.add(ant);
                            X.remove(ant);
                            Y.remove(p);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates a new contact
     *
     * @param id          The contact id
     * @param displayName The display name attached to this contact
     * @return The contact
     */
    public NgnContact createContact(int id, String displayName) {
        return new NgnContact(id, displayName);
    }

    /**
     * Gets the contacts having the given phone number
     *
     * @param phoneNumber The phone number
     * @return A list of contacts
     */
    @Override
    public ArrayList<NgnContact> getContactsByNumber(NgnPhoneNumber phoneNumber) {
        Logger.info("SmartChat:NgnContactService", "Enter getContactListByNumber");
        List<Integer> ids;
        ArrayList<NgnContact> contacts;

        // numberToContactIds is null after stop(), so lookups return null until start() or
        // getNumberMap creates it again.
        if (phoneNumber == null || numberToContactIds == null) {
            Logger.info("SmartChat:NgnContactService", "number or mNumberContactMap is null");
            return null;
        }

        contacts = new ArrayList<NgnContact>();

        synchronized (numberToContactIds) {
            ids = numberToContactIds.get(phoneNumber);

            // No match returns null rather than an empty list, and findContactByNumber relies on
            // that.
            if (ids == null || ids.size() == 0) {
                return null;
            }
            // Takes contactMap's lock while already holding the number map's lock, so the ids and
            // contacts come from a consistent state.
            synchronized (contactMap) {
                for (Integer id : ids)
                    contacts.add(contactMap.get(id));
            }
        }
        return contacts;
    }

    /**
     * Gets the phone numbers of the contact with the given id
     *
     * @return The phone numbers, or null if there is no such contact
     */

    @Override
    public List<NgnPhoneNumber> getNumbersById(int contactId) {
        NgnContact ngnContact = null;
        Logger.debug("SmartChat:NgnContactService",
                "Enter getContactInformation contactId : " + contactId);

        // Returns null before the first load, after stop() or for an unknown id.
        ngnContact = getContactById(contactId);
        if (ngnContact != null)
            return ngnContact.getPhoneNumbers();
        else
            return null;
    }

    @Override
    public NgnContact findContactByName(String displayName) {
        // The comparison with getDisplayNameByOrder is exact and case-sensitive; the first contact
        // in list order wins, and a null name returns null.
        if (displayName != null) {
            ContactList<NgnContact> contacts = getContactList();
            synchronized (contacts) {
                for (NgnContact c : contacts.getList())
                    if (displayName.equals(c.getDisplayNameByOrder()))
                        return c;
            }
        }
        return null;
    }
}
