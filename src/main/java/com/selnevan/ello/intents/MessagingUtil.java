/*
 * Reads the platform SMS and MMS content providers and an app-side message-id mapping provider,
 * and turns the rows into the app's event and phone-number models, plus two helpers that send
 * update broadcasts. Each query goes through a ContentResolver and reads only the rows and columns
 * it needs. Each cursor that is opened is closed in a finally block, so callers get a plain value,
 * set or event object and never a cursor. Thread lookups build on each other:
 * getAddressesFromThreadId gets a space-separated id string from getRecipientIdForThread and
 * resolves each id through getAddressFromRecipientId, and isThreadIdForGroup reuses
 * getAddressesForThreadId. Most lookups log and swallow exceptions and fall back to a default such
 * as -1, false, null or an empty set; getOrCreateThreadId instead throws when no row comes back.
 */
package com.selnevan.ello.intents;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.selnevan.ello.activation.Log2.Logger2;
import com.selnevan.ello.device.DeviceManager;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.model.ConversationDetail;
import com.selnevan.ello.ngn.model.ConversationEvent;
import com.selnevan.ello.ngn.model.ContactItem;
import com.selnevan.ello.ngn.model.NgnEventMms;
import com.selnevan.ello.ngn.model.NgnEventSMS;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.provider.ProviderUris;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.ui.model.AttachmentInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;

/**
 * Static helpers only, and the only fields are constants, so no call order is needed; methods
 * without a Context parameter take one from AppContext.getContext().
 */
public class MessagingUtil {

    /**
     * Column order matters here: getMmsReportStatus reads delivery status by index 1 and read
     * status by index 2, so reordering these names changes which values it compares.
     */
    private static final String[] REPORT_STATUS_PROJECTION = new String[]{
            "address",
            "delivery_status",
            "read_status"
    };
    /**
     * Projection with only the wildcard column, which selects every column of the queried table.
     */
    public static final String[] ALL_COLUMNS = new String[] { "*" };

    /**
     * Copies the details of the given event onto the conversation item.
     */
    public static void setEventToConversation(ContactItem item, ConversationEvent event) {
        Log.d("SmartChat:ContosoMessagingUtil", "setEventToConversation()");
        // Plain field-by-field copy with no null checks; a null item or event throws
        // NullPointerException here, before any field is written.
        item.eventId = event.eventId;
        item.remoteParty = event.address;
        item.content = event.snippet;
        item.timestamp = event.timestamp;
        item.eventType = event.eventType;
        item.simSlot = event.subscriptionId;
        item.locked = event.locked;
        item.readState = event.readFlag;
        item.deliveryState = event.deliveryState;
        item.threadId = event.threadId;
    }

    /**
     * Finds the MMS row whose _id equals mmsId and returns its thread_id column. It returns -1
     * when no row matches, the provider returns no cursor, or reading fails. Only the first
     * matching row is read, so for mmsId "42" the result is the thread_id of the row with _id 42
     * or -1.
     */
    public static int getThreadIdFromMmsId(String mmsId) {
        Logger2.info("SmartChat:ContosoMessagingUtil", "Enter getThreadIdFromPduTabelforMsgId mmsId : " + mmsId);

        Cursor cursor = null;
        int threadId = -1;
        // The id is bound as a selection argument, not concatenated, so the string passes to the
        // provider as is.
        String string = "_id =?";
        String[] selectionArgs = {mmsId};
        Uri mmsUri = Uri.parse("content://mms/");
        try {
            cursor = AppContext.getContext().getContentResolver().query(mmsUri, null, string, selectionArgs, null);
            // The count is checked before moveToFirst so an empty result leaves threadId at -1; a
            // missing thread_id column makes getInt fail, which lands in the catch with the same
            // -1 result.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                threadId = cursor.getInt(cursor.getColumnIndex("thread_id"));
            }
        } catch (Exception e) {
            Logger2.debug("SmartChat:ContosoMessagingUtil", "getThreadIdFromPduTabelforMsgId : e : " + e.getMessage());
            e.printStackTrace();
        } finally {
            Logger2.debug("SmartChat:ContosoMessagingUtil", "getThreadIdFromPduTabelforMsgId : finally ");
            if (cursor != null) {
                cursor.close();
            }
        }
        Logger2.debug("SmartChat:ContosoMessagingUtil", "getThreadIdFromPduTabelforMsgId - threadId : " + threadId);
        return threadId;
    }

    /**
     * Same lookup shape as getThreadIdFromMmsId, but against the app's mapping provider: it
     * matches map_messageid and returns the first row's thread_id, or -1 when nothing matches. The
     * int id becomes its decimal string for the selection argument, e.g. 17 is bound as "17".
     */
    public static int getThreadIdFromMessageId(int mmsMsgId) {
        Logger2.debug("SmartChat:ContosoMessagingUtil", "getThreadIdFromMsgId : msgId : " + mmsMsgId);

        Cursor cursor = null;
        int threadId = -1;
        String selection = "map_messageid = ?";
        String[] selectionArgs = {"" + mmsMsgId};

        // The query runs before the try, so an exception thrown by query itself reaches the caller
        // instead of being logged; only reading the cursor is guarded.
        cursor = AppContext.getContext().getContentResolver().query(ProviderUris.MsgidMappingUris.CONTENT_URI, null, selection, selectionArgs, null);

        try {
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                threadId = cursor.getInt(cursor.getColumnIndex("thread_id"));
            }
        } catch (Exception e) {
            Logger2.debug("SmartChat:ContosoMessagingUtil", "getThreadIdFromMsgId : e : " + e.getMessage());
            e.printStackTrace();
        } finally {
            Logger2.debug("SmartChat:ContosoMessagingUtil", "getThreadIdFromMsgId : finally ");
            if (cursor != null) {
                cursor.close();
            }
        }
        Logger2.debug("SmartChat:ContosoMessagingUtil", "threadId : " + threadId);
        return threadId;
    }

    /**
     * True when the mapping provider holds at least one row with this map_messageid. A null cursor
     * or an error while counting gives false. As in getThreadIdFromMessageId, the query call
     * itself sits outside the try.
     */
    public static boolean isMessageIdMapped(int mmsMessageID) {
        Logger2.debug("SmartChat:ContosoMessagingUtil", "isMessageIdExistsInMappingTable : msgId : " + mmsMessageID);

        Cursor cursor = null;
        boolean isMessageIdExists = false;
        String selection = "map_messageid = ?";
        String[] selectionArgs = {"" + mmsMessageID};

        cursor = AppContext.getContext().getContentResolver().query(ProviderUris.MsgidMappingUris.CONTENT_URI, null, selection, selectionArgs, null);
        try {
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    isMessageIdExists = true;
                }
            }
        } catch (Exception e) {
            Logger2.error("SmartChat:ContosoMessagingUtil", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Logger2.debug("SmartChat:ContosoMessagingUtil", "isMessageIdExists : " + isMessageIdExists);
        return isMessageIdExists;
    }

    /**
     * Collects the normalized addresses of the SMS rows in one thread. The set keeps first-seen
     * order; whether repeated numbers collapse depends on NgnPhoneNumber's equality. The method is
     * synchronized on the class, so concurrent calls run one at a time.
     */
    public static synchronized LinkedHashSet<NgnPhoneNumber> getAddressesForThreadId(int threadId, long time, Context context) {
        Logger2.verbose("SmartChat:ContosoMessagingUtil", "getAddressForThreadId : thread Id : " + threadId + " timeStamp : " + time);
        Cursor smsCursor = null;
        LinkedHashSet<NgnPhoneNumber> addressList = new LinkedHashSet<NgnPhoneNumber>();
        String number;

        // A positive time narrows the query to rows whose date equals it exactly; 0 or a negative
        // value reads every SMS of the thread, e.g. threadId 7 and time 0 binds only "7".
        if (time > 0) {
            String selection2 = "(thread_id = ? AND date = ?)";
            String[] selectionArgs2 = {String.valueOf(threadId), String.valueOf(time)};
            smsCursor = context.getContentResolver().query(Uri.parse("content://sms/"), null, selection2, selectionArgs2, null);
        } else {
            String selection = "thread_id = ?";
            String[] selectionArgs = {"" + threadId};
            smsCursor = context.getContentResolver().query(Uri.parse("content://sms/"), null, selection, selectionArgs, null);
        }

        try {
            if (smsCursor != null && smsCursor.getCount() > 0) {
                if (smsCursor.moveToFirst()) {
                    Logger2.info("SmartChat:ContosoMessagingUtil", "SMS addresses count : " + smsCursor.getCount());
                    do {
                        number = smsCursor.getString(smsCursor.getColumnIndex("address"));
                        Logger2.verbose("SmartChat:ContosoMessagingUtil", "number : " + number);
                        // Rows with a null address are skipped. If normalizing throws
                        // NumberFormatException, the raw string is kept and still added. If it
                        // returns null, the row is dropped.
                        if (number != null) {
                            try {
                                number = ProviderUtil.normalizePhoneNumber(number);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                                Logger2.verbose("SmartChat:ContosoMessagingUtil", "Name inside catch");
                            }
                            if (number != null) {
                                addressList.add(new NgnPhoneNumber(number));
                            }
                        }
                    } while (smsCursor.moveToNext());
                }
            }
        } catch (Exception e) {
            // An error here stops the loop, but addresses gathered before it are still returned.
            Logger2.error("SmartChat:ContosoMessagingUtil", e.toString());
        } finally {
            if (smsCursor != null) {
                smsCursor.close();
            }
        }
        Logger2.verbose("SmartChat:ContosoMessagingUtil", "addressList size : " + addressList.size());
        return addressList;
    }

    /**
     * Returns the raw recipient_ids string of the conversation row whose _id is threadId, or null
     * when there is no such row, no cursor, or a read error. The int is concatenated into the
     * selection, so threadId 12 gives "_id = 12". getAddressesFromThreadId splits the result on
     * single spaces.
     */
    private static String getRecipientIdForThread(int threadId) {
        Logger2.info("SmartChat:ContosoMessagingUtil", "getRecipientIdForThread");
        Cursor cursor = null;
        String recipientIds = null;
        String selection = "_id = " + Integer.toString(threadId);
        cursor = AppContext.getContext().getContentResolver().query(Uri.parse("content://mms-sms/conversations?simple=true"), new String[]{"recipient_ids"}, selection, null, null);
        try {
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        recipientIds = cursor.getString(0);
                    }
                }
            }
        } catch (Exception e) {
            Logger2.error("SmartChat:ContosoMessagingUtil", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Logger2.info("SmartChat:ContosoMessagingUtil", "getRecipientIdForThread recipientId : " + recipientIds);
        return recipientIds;
    }

    /**
     * Builds an NgnEventSMS from the cursor's current row. The caller must position the cursor
     * first; this method neither moves nor closes it. It returns null for a null address or a row
     * of type 3. Nothing is caught here, so a missing column or a normalization error propagates
     * to the caller.
     */
    public static NgnEventSMS createSmsEvent(Cursor cursor, boolean isSubSupported) {
        NgnEventSMS mNgnEventSMS = new NgnEventSMS();
        mNgnEventSMS.remoteParty = cursor.getString(cursor.getColumnIndex("address"));
        int msgType = cursor.getInt(cursor.getColumnIndex("type"));
        // drafts (type 3) are skipped
        if (mNgnEventSMS.remoteParty != null && msgType != 3) {
            mNgnEventSMS.remoteParty = ProviderUtil.normalizePhoneNumber(mNgnEventSMS.remoteParty);
            mNgnEventSMS.content = cursor.getString(cursor.getColumnIndex("body"));
            mNgnEventSMS.id = cursor.getInt(cursor.getColumnIndex("_id"));
            // inbox messages become incoming (2), all others outgoing (1)
            mNgnEventSMS.eventType = (msgType == 1) ? 2 : 1;
            mNgnEventSMS.timestamp = cursor.getLong(cursor.getColumnIndex("date"));
            mNgnEventSMS.locked = cursor.getInt(cursor.getColumnIndex("locked"));
            // SIM data is read only when the caller says subscriptions are supported; otherwise
            // simSlot keeps the default NgnEventSMS gives it.
            if (isSubSupported) {
                // The device manager supplies the name of the column that holds SIM data; an empty
                // name or a column absent from this cursor sets simSlot to -1.
                String status = DeviceManager.getInstance(AppContext.getContext()).getStatusName();
                int mStatusOrder = cursor.getColumnIndex(status);
                if (mStatusOrder > -1 && !status.equals("")) {
                    int statusData = cursor.getInt(mStatusOrder);
                    Logger2.verbose("SmartChat:ContosoMessagingUtil", "subscriptionId : " + statusData);
                    // For these four column names the stored value is used directly; any other
                    // name is translated through getSubIdForId. For example, a column named sub_id
                    // holding 1 gives simSlot 1 with no lookup.
                    if (status.equals("sim_slot") ||
                            status.equals("phone_id") ||
                            status.equals("sim_id") ||
                            status.equals("sub_id")) {
                        mNgnEventSMS.simSlot = statusData;
                    } else {
                        mNgnEventSMS.simSlot = DeviceManager.getInstance(AppContext.getContext()).getSubIdForId(statusData);
                    }
                } else {
                    mNgnEventSMS.simSlot = -1;
                }
            }
            Logger2.verbose("SmartChat:ContosoMessagingUtil", "mNgnEventSMS.simSlot : " + mNgnEventSMS.simSlot);
            mNgnEventSMS.threadId = cursor.getInt(cursor.getColumnIndex("thread_id"));
            // Outgoing rows first take a status from their box type: 4 gives 2, 5 gives 3, 2 gives
            // 1, and 6 gives 6. Any other outgoing type leaves the status unchanged. Outgoing rows
            // are always marked read.
            if (mNgnEventSMS.eventType == 1) {
                int statusId = cursor.getInt(cursor.getColumnIndex("status"));
                // outbox, failed, sent and queued boxes
                if (msgType == 4) {
                    mNgnEventSMS.status = 2;
                } else if (msgType == 5) {
                    mNgnEventSMS.status = 3;
                } else if (msgType == 2) {
                    mNgnEventSMS.status = 1;
                } else if (msgType == 6) {
                    mNgnEventSMS.status = 6;
                }
                // The status column may override the box value: above 64 forces 3, below 32 forces
                // 4, and -1 or 32 to 64 keeps it. So type 2 with status 0 ends as 4, while type 2
                // with status -1 stays 1.
                if (statusId != -1) {
                    if (statusId > 64) {
                        mNgnEventSMS.status = 3;
                    } else if (statusId < 32) {
                        mNgnEventSMS.status = 4;
                    }
                }
                mNgnEventSMS.read = 1;
            } else {
                // Incoming rows always get status 5 and copy the read column unchanged.
                mNgnEventSMS.status = 5;
                mNgnEventSMS.read = cursor.getInt(cursor.getColumnIndex("read"));
            }
            Logger2.verbose("SmartChat:ContosoMessagingUtil", "mNgnEventSMS status : " + mNgnEventSMS.status + " mNgnEventSMS.smsText " + mNgnEventSMS.content);
            return mNgnEventSMS;
        } else {
            return null;
        }
    }

    /**
     * Refines a caller-supplied status from the report-status rows of one MMS. The value passed in
     * comes back unchanged when there are no rows, no cursor, or an error. For each row, delivery
     * 134 or 129 sets 4, 0 or 130 leaves the value, and anything else sets 2. Read status 128 then
     * sets 5 whatever the delivery was. Later rows overwrite earlier ones, so the last row
     * decides. For example, status 1 with a single row (130, 128) returns 5, and with (131, 0)
     * returns 2.
     */
    public static int getMmsReportStatus(int status, int msgId) {
        Cursor cursor = null;
        Uri uri = Uri.withAppendedPath(Uri.parse("content://mms/report-status"), String.valueOf(msgId));

        cursor = AppContext.getContext().getContentResolver().query(uri, REPORT_STATUS_PROJECTION, null, null, null);

        try {
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    // Starting before the first row, moveToNext visits every row, so no
                    // moveToFirst is needed.
                    while (cursor.moveToNext()) {
                        int statusId = cursor.getInt(1);
                        Logger2.info("SmartChat:ContosoMessagingUtil", "deliveryStatus : " + statusId);

                        int readStatus = cursor.getInt(2);
                        switch (statusId) {
                            case 134:
                            case 129:
                                status = 4;
                                break;
                            case 0:
                            case 130:
                                break;
                            default:
                                status = 2;
                        }

                        Logger2.debug("SmartChat:ContosoMessagingUtil", "readStatus : " + readStatus);

                        switch (readStatus) {
                            case 128:
                                status = 5;
                                break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger2.error("SmartChat:ContosoMessagingUtil", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return status;
    }

    /**
     * Reads the addr rows of one MMS and returns the normalized addresses to keep, chosen by
     * address type, message type and the user's own number. Null, empty and "insert-address-token"
     * addresses are never added. Normalization follows the same keep-raw-on-NumberFormatException
     * rule as getAddressesForThreadId.
     */
    public static LinkedHashSet<NgnPhoneNumber> getMmsAddresses(int pduId, Context context, int messageType, String selfNumber) {
        Cursor mmsCur = null;
        Logger2.verbose("SmartChat:ContosoMessagingUtil", "getAddressNumber : id : " + pduId + " mmsType : " + messageType);

        String number;
        LinkedHashSet<NgnPhoneNumber> addressList = new LinkedHashSet<NgnPhoneNumber>();
        ContentResolver cr = context.getContentResolver();
        String mmsAddressSelection = new String("msg_id =" + pduId);
        Uri mmsAddressUri = Uri.parse(new String("content://mms/" + pduId + "/addr"));
        mmsCur = cr.query(mmsAddressUri, null, mmsAddressSelection, null, null);
        try {
            if (mmsCur != null && mmsCur.getCount() > 0) {
                if (mmsCur.moveToFirst()) {
                    Logger2.info("SmartChat:ContosoMessagingUtil", "MMS addresses count : " + mmsCur.getCount());
                    do {
                        number = mmsCur.getString(mmsCur.getColumnIndex("address"));
                        Logger2.info("SmartChat:ContosoMessagingUtil", "number : " + number + " selfNumber: " + selfNumber);
                        Integer mmsAddressType = mmsCur.getInt(mmsCur.getColumnIndex("type"));
                        Logger2.info("SmartChat:ContosoMessagingUtil", "type : " + mmsAddressType + " mmsType : " + messageType);
                        // A message with a single address row takes that address whatever its
                        // type; selfNumber is not consulted and may be null in this case.
                        if (mmsCur.getCount() == 1) {
                            if (number != null && !number.equals("insert-address-token") && !number.isEmpty()) {
                                try {
                                    number = ProviderUtil.normalizePhoneNumber(number);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                    Logger2.verbose("SmartChat:ContosoMessagingUtil", "Name inside catch");
                                }
                                if (number != null) {
                                    addressList.add(new NgnPhoneNumber(number));
                                }
                            }
                        } else {
                            // With several rows, selfNumber and the address must be non-null and
                            // one of these must hold: messageType 2 with type 137, 151 or 130 and
                            // neither string containing the other; messageType 1 with type 151;
                            // type 130 with any message type; or messageType 2 with type 137 and
                            // the address containing selfNumber. With selfNumber "200" and rows
                            // (137, "+1200") and (151, "300"), the first passes the last clause,
                            // the second the first clause, and both are returned. Containment is
                            // checked on the raw, unnormalized address.
                            if (((selfNumber != null && number != null)
                                    && ((messageType == 2
                                    && (mmsAddressType == 137 || mmsAddressType == 151 || mmsAddressType == 130)
                                    && !number.contains(selfNumber)
                                    && !selfNumber.contains(number))
                                    || (messageType == 1 && mmsAddressType == 151)
                                    || mmsAddressType == 130
                                    || (messageType == 2
                                    && mmsAddressType == 137
                                    && number.contains(selfNumber))))
                                    && (number != null && !number.equals("insert-address-token") && !number.isEmpty())) {
                                try {
                                    number = ProviderUtil.normalizePhoneNumber(number);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                    Logger2.verbose("SmartChat:ContosoMessagingUtil", "Name inside catch");
                                }
                                if (number != null) {
                                    addressList.add(new NgnPhoneNumber(number));
                                }
                            }
                        }
                    } while (mmsCur.moveToNext());
                }
            }
        } catch (Exception e) {
            Logger2.error("SmartChat:ContosoMessagingUtil", e.toString());
        } finally {
            if (mmsCur != null) {
                mmsCur.close();
            }
        }
        Logger2.verbose("SmartChat:ContosoMessagingUtil", "addressList size : " + addressList.size());
        return addressList;
    }

    /**
     * @param messageUri
     *            is uri from where data to be readed
     * @return Return String after reading the data from the uri
     */
    public static String readTextFromUri(Uri messageUri) {
        // Opens the URI through the content resolver and reads it as UTF-8, joining the lines with
        // their line breaks removed, so "a\nb" comes back as "ab". A null stream gives an empty
        // string. A failure partway returns whatever was read up to that point. The stream is
        // closed in finally.
        InputStream is = null;
        ContentResolver cr = AppContext.getContext().getContentResolver();
        StringBuilder builder = new StringBuilder();
        try {
            is = cr.openInputStream(messageUri);
            if (is != null) {
                InputStreamReader isReader = new InputStreamReader(is,"UTF-8");
                BufferedReader reader = new BufferedReader(isReader);
                String str = reader.readLine();
                while (str != null) {
                    builder.append(str);
                    str = reader.readLine();
                }
            }
        } catch (IOException e) {
            // do nothing
        } catch (Exception e) {
            Logger2.error("SmartChat:ContosoMessagingUtil", e.toString());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }
        return builder.toString();
    }

    /**
     * Scans the part rows whose mid equals pduId and folds them into one NgnEventMms. Text parts
     * are joined into subject, and a media or other non-SMIL part sets contentUri and text. Those
     * two fields are overwritten part by part, so the last such part wins. Text parts whose text
     * could not be read are listed in partUris instead.
     */
    public static NgnEventMms getMmsParts(Uri partUri, int pduId) {
        Logger2.verbose("SmartChat:ContosoMessagingUtil", "getMMSParts : " + partUri.toString() + " pduId : " + pduId);

        NgnEventMms mNgnEventMms = new NgnEventMms();
        Cursor partCursor = null;
        Cursor mmsPartCursor = null;

        ContentResolver cr = AppContext.getContext().getContentResolver();

        String selection = "mid = " + pduId;
        partCursor = cr.query(partUri, null, selection, null, null);
        String body = null;
        StringBuffer mmsMessageBody = new StringBuffer();

        try {
            if (partCursor != null && partCursor.getCount() > 0) {
                if (partCursor.moveToFirst()) {
                    do {
                        String _id = partCursor.getString(partCursor.getColumnIndex("_id"));
                        String contentType = partCursor.getString(partCursor.getColumnIndex("ct"));
                        Logger2.info("SmartChat:ContosoMessagingUtil", "contentType : " + contentType);
                        // Each part is addressed by its own URI built from its _id; this is what
                        // gets stored on the event or queried for text.
                        Uri partUri1 = Uri.parse("content://mms/part/" + _id);
                        // The content type is mapped to the media number that the switch below
                        // branches on.
                        int mediaType = AttachmentInfo.getAttachmentType(contentType);

                        switch (mediaType) {
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                                // Media types 1 to 5 store the part URI and keep the raw content
                                // type string in text.
                                mNgnEventMms.contentUri = partUri1;
                                mNgnEventMms.text = contentType;
                                break;
                            case 7:
                                // text part
                                mmsPartCursor = cr.query(partUri1, null, null, null, null);
                                try {
                                    if (mmsPartCursor != null) {
                                        if (mmsPartCursor.getCount() > 0) {
                                            mmsPartCursor.moveToNext();
                                            body = partCursor.getString(mmsPartCursor.getColumnIndex("text"));
                                        }
                                    }
                                } catch (Exception e) {
                                    Logger2.error("SmartChat:ContosoMessagingUtil", e.toString());
                                } finally {
                                    if (mmsPartCursor != null) {
                                        mmsPartCursor.close();
                                    }
                                }

                                // Read text is appended with a newline before every part but the
                                // first, so parts "Hi" and "there" give "Hi\nthere". body is reset
                                // so the next part cannot reuse it. A part with no text keeps its
                                // URI in partUris, and the list is created on first use.
                                if (body != null) {
                                    Logger2.info("SmartChat:ContosoMessagingUtil", "body : " + body);
                                    if (mmsMessageBody.length() > 0) {
                                        mmsMessageBody.append("\n");
                                    }
                                    mmsMessageBody.append(body);
                                    body = null;
                                } else {
                                    if (mNgnEventMms.partUris == null) {
                                        mNgnEventMms.partUris = new ArrayList<Uri>();
                                    }
                                    mNgnEventMms.partUris.add(partUri1);
                                }
                                break;
                            default:
                                Logger2.verbose("SmartChat:ContosoMessagingUtil", "Entering Default");
                                // SMIL parts are ignored. Any other part stores its URI and sets
                                // text to the string "6". A null content type reaching this branch
                                // throws, which ends the scan through the outer catch.
                                if (!(contentType.equals("application/smil"))) {
                                    mNgnEventMms.contentUri = partUri1;
                                    mNgnEventMms.text = Integer.toString(6);
                                }
                                break;
                        }
                    } while (partCursor.moveToNext());
                }
            }
            // Set only if the scan finishes without an error; with no part rows it becomes the
            // empty string.
            mNgnEventMms.subject = mmsMessageBody.toString();
        } catch (Exception e) {
            Logger2.error("SmartChat:ContosoMessagingUtil", e.toString());
        } finally {
            if (partCursor != null) {
                partCursor.close();
            }
        }
        return mNgnEventMms;
    }

    /**
     * Send the broadcast to app
     */
    public static void sendDbUpdateBroadcast(String recipientIds, String messageStatus, String mmsMessageID) {
        // recipientIds only affects the log line; the intent carries message_status and the
        // message id under the "MMS" key either way.
        Logger2.verbose("SmartChat:ContosoMessagingUtil", "Enter sendDBUpdateBroadcast : number : " + recipientIds + " messageStatus : " + messageStatus + "messageType:" + mmsMessageID);
        if (recipientIds != null) {
            Intent intent = new Intent(IntentActions.messagingEventUpdateAction);
            intent.putExtra("message_status", messageStatus);
            intent.putExtra("MMS", mmsMessageID);
            AppContext.getContext().sendBroadcast(intent);
        } else {
            Intent intent = new Intent(IntentActions.messagingEventUpdateAction);
            intent.putExtra("message_status", messageStatus);
            intent.putExtra("MMS", mmsMessageID);
            AppContext.getContext().sendBroadcast(intent);
        }
    }

    /**
     * Receivers read the three flags as boolean extras under displayTicker, playTone and
     * messageReceived.
     */
    public static void sendNotificationUpdateBroadcast(boolean playTone, boolean displayTicker, boolean messageReceived) {
        Logger2.info("SmartChat:ContosoMessagingUtil", "Enter sendNotificationUpdateBroacast");
        Intent intent = new Intent(IntentActions.updateNotificationAction);
        intent.putExtra("displayTicker", displayTicker);
        intent.putExtra("playTone", playTone);
        intent.putExtra("messageReceived", messageReceived);
        AppContext.getContext().sendBroadcast(intent);
    }

    /**
     * Method which returns a NgnPhoneNumber for the sender Address of a mms message id
     *
     * @param pduId   - Message Id
     * @param context - Context
     * @return NgnPhoneNumber
     */
    public static NgnPhoneNumber getSenderAddressForMessageId(int pduId, Context context,
                                                              int messageType) {
        // Returns the first address of type 137, normalized, and only when messageType is 2; for
        // any other messageType no row qualifies and the result is null. A 137 row with a null
        // address is skipped. If normalizing throws NumberFormatException, the raw address is
        // used. If it returns null, the scan stops and null is returned.
        Cursor mmsCur = null;
        Logger2.verbose("SmartChat:ContosoMessagingUtil", "getSenderAddressForMessageId : id : " + pduId + " mmsType : " + messageType);

        String number;
        NgnPhoneNumber sender = null;
        ContentResolver cr = context.getContentResolver();
        String mmsAddressSelection = new String("msg_id =" + pduId);
        Uri mmsAddressUri = Uri.parse(new String("content://mms/" + pduId + "/addr"));
        mmsCur = cr.query(mmsAddressUri, null, mmsAddressSelection, null, null);
        try {
            if (mmsCur != null && mmsCur.getCount() > 0) {
                if (mmsCur.moveToFirst()) {
                    Logger2.info("SmartChat:ContosoMessagingUtil", "MMS addresses count : " + mmsCur.getCount());
                    do {
                        Integer mmsAddressType = mmsCur.getInt(mmsCur.getColumnIndex("type"));
                        Logger2.info("SmartChat:ContosoMessagingUtil", "type : " + mmsAddressType + " mmsType : " + messageType);
                        if (messageType == 2 && mmsAddressType == 137) {
                            number = mmsCur.getString(mmsCur.getColumnIndex("address"));
                            if (number != null) {
                                Logger2.info("SmartChat:ContosoMessagingUtil", "number : " + number);
                                try {
                                    number = ProviderUtil.normalizePhoneNumber(number);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                                if (number != null) {
                                    sender = new NgnPhoneNumber(number);
                                }
                                // Leaves the do-while, so rows after the first usable match are
                                // not examined.
                                break;
                            }
                        }
                    } while (mmsCur.moveToNext());
                }
            }
        } catch (Exception e) {
            Logger2.error("SmartChat:ContosoMessagingUtil", e.toString());
        } finally {
            if (mmsCur != null) {
                mmsCur.close();
            }
        }
        return sender;
    }

    /**
     * Get the address number for address id
     *
     * @param recipientId
     * @return
     */
    private static String getAddressFromRecipientId(String recipientId) {
        // Returns the first column of the canonical address row with this id, or null when the row
        // is missing. Integer.parseInt runs outside the try, so a non-numeric id throws
        // NumberFormatException to the caller.
        Logger2.verbose("SmartChat:ContosoMessagingUtil", "getAddressFromRecipientId : recipientId : " + recipientId);
        String number = null;
        Cursor cursor = null;
        cursor = AppContext.getContext().getContentResolver().query(
                ContentUris.withAppendedId(Uri.parse("content://mms-sms/canonical-address"), Integer.parseInt(recipientId)), null, null, null, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    number = cursor.getString(0);
                }
            }
        } catch (Exception e) {
            Logger2.error("SmartChat:ContosoMessagingUtil", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return number;
    }

    /**
     * Get the addresses for thread address
     *
     * @param threadId
     * @return
     */
    public static ArrayList<NgnPhoneNumber> getAddressesFromThreadId(int threadId) {
        // Splits the thread's recipient_ids on single spaces and looks up each id in order, so "3
        // 8" makes two lookups and returns two entries. Returns null, not an empty list, when the
        // thread row is missing. A null address is still wrapped in an NgnPhoneNumber. Unlike
        // getAddressesForThreadId, nothing is normalized or de-duplicated.
        Logger2.verbose("SmartChat:ContosoMessagingUtil", "getAddressFromThreadId : threadId : " + threadId);
        ArrayList<NgnPhoneNumber> addressList = new ArrayList<NgnPhoneNumber>();
        String recipientInfo = getRecipientIdForThread(threadId);

        Logger2.verbose("SmartChat:ContosoMessagingUtil", "recipientIds : " + recipientInfo);
        if (recipientInfo != null) {
            String[] recipientIds = recipientInfo.split(" ");
            for (String recipientId : recipientIds) {
                String address = getAddressFromRecipientId(recipientId);
                Logger2.verbose("SmartChat:ContosoMessagingUtil", "address : " + address);
                addressList.add(new NgnPhoneNumber(address));
            }
            Logger2.verbose("SmartChat:ContosoMessagingUtil", "addressList.size() : " + addressList.size());
        } else {
            Logger2.verbose("SmartChat:ContosoMessagingUtil", "Invalid Thread Id");
            return null;
        }
        return addressList;
    }

    public static boolean isThreadIdForGroup(int threadId, Context context) {
        // A thread counts as a group when its SMS rows give more than one address. Only the SMS
        // table is read, with time 0 and the application context. So a thread that has only MMS
        // rows yields an empty set and returns false.
        Logger2.verbose("SmartChat:ContosoMessagingUtil", "isThreadIdForGroup : thread Id : " + threadId);
        LinkedHashSet<NgnPhoneNumber> addressList = getAddressesForThreadId(threadId, 0, AppContext.getContext());
        if (addressList != null && addressList.size() > 1) {
            return true;
        } else {
            return false;
        }
    }

    public static int getOrCreateThreadId(Context context, LinkedHashSet<NgnPhoneNumber> recipients) {
        // Queries the threadID URI with one recipient query parameter per number, in set order,
        // and returns the _id of the first row. A null, empty or failing cursor ends in
        // IllegalArgumentException rather than a sentinel value. An empty set still issues the
        // query, with no recipient parameters.
        Logger2.info("SmartChat:ContosoMessagingUtil", "getOrCreateThreadId Method called");
        Uri.Builder uriBuilder = Uri.parse("content://mms-sms/threadID").buildUpon();
        Logger2.info("SmartChat:ContosoMessagingUtil", "getOrCreateThreadId Method recipients.size() : " + recipients.size());
        for (NgnPhoneNumber recipient : recipients) {
            Logger2.info("SmartChat:ContosoMessagingUtil", "getOrCreateThreadId Second recipient: " + recipient);
            uriBuilder.appendQueryParameter("recipient", recipient.getNumber());
        }

        Uri uri = uriBuilder.build();
        Cursor cursor = context.getContentResolver().query(uri, new String[]{"_id"}, null, null, null);
        try {
            if (cursor != null) {
                Logger2.info("SmartChat:ContosoMessagingUtil", "getOrCreateThreadId Method cursor is Not Null threadCursor.getCount() : " + cursor.getCount());
                if (cursor.moveToFirst()) {
                    Logger2.info("SmartChat:ContosoMessagingUtil", "getOrCreateThreadId Method return threadCursor value : " + cursor.getLong(0));
                    // The id is read as a long and narrowed to int, so 2147483648 would become
                    // -2147483648. Returning from inside try still runs the finally that closes
                    // the cursor.
                    return (int) cursor.getLong(0);
                }
            }
        } catch (Exception e) {
            Logger2.error("SmartChat:ContosoMessagingUtil", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reached only when no row came back or reading it threw.
        throw new IllegalArgumentException("Unable to find or allocate a thread ID.");
    }

    /**
     * Orders conversation details by ascending timestamp, oldest first. Equal timestamps compare
     * as 0, so a stable sort such as Collections.sort keeps their input order.
     */
    public static final Comparator<ConversationDetail> TIMESTAMP_COMPARATOR = new Comparator<ConversationDetail>() {
        @Override
        public int compare(ConversationDetail object1, ConversationDetail object2) {
            return Long.compare(object1.timestamp, object2.timestamp);
        }
    };
}
