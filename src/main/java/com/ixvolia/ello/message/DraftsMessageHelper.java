/*
 * Carries out the draft commands that DraftHelperService dispatches: saving a draft as an SMS or
 * MMS event, looking up a draft conversation, deleting a draft and refreshing recents. Saves and
 * deletes derive a thread id from the recipients when the model carries none, write through
 * ProviderUtil, and then announce the change with a broadcast. Lookups answer through the caller's
 * ResultReceiver with a ConversationDetail. DraftHelperService creates it with new and calls its
 * methods on its own worker thread.
 */
package com.ixvolia.ello.message;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.intents.MessagingUtil;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.model.ConversationDetail;
import com.selnevan.ello.ngn.model.NgnEventMms;
import com.selnevan.ello.ngn.model.NgnEventSMS;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.util.NgnConfig;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.ui.model.AttachmentInfo;
import com.selnevan.ello.ui.model.AudioAttachmentModel;
import com.selnevan.ello.ui.model.ContactAttachmentModel;
import com.selnevan.ello.ui.model.ImageAttachmentModel;
import com.selnevan.ello.ui.model.LocationAttachmentModel;
import com.selnevan.ello.ui.model.VideoAttachmentModel;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public class DraftsMessageHelper extends DraftHelperService {

    private static final String TAG = "SmartChat:DraftsMessageHelper";

    /**
     * Command numbers map to 1 save, 2 look up, 3 delete and 4 refresh recents; any other value,
     * including the -1 default, matches no case and does nothing.
     */
    protected void handleCommand(int command, ResultReceiver receiver, DraftsMessageModel draftsDataModel) {
        Log2.Logger2.info(TAG,"handleCommand command: " + command);
        switch (command) {
            case 1:

                insertDraftEvent(draftsDataModel);
                break;
            case 2:

                getConversationDetail(draftsDataModel, receiver);
                break;
            case 3:

                deleteDraftConversation(draftsDataModel);
                break;

            case 4:

                getRecentsForDraft(receiver);
                break;
        }
    }


    /**
     * Insert Draft into the database.
     * @param draftsDataModel Draft data
     */
    public void insertDraftEvent(DraftsMessageModel draftsDataModel) {

        Log2.Logger2.info(TAG, "Enter insertDraftEvent..");

        // sms and mms stuff
        String address = "";

        //group mms
        LinkedHashSet<NgnPhoneNumber> memberList = null;

        ArrayList<NgnPhoneNumber> recipientList = draftsDataModel.getRecipients();

        String message = draftsDataModel.getBody();
        Uri attachmentUri = draftsDataModel.getAttachmentUri();
        String mimeType = draftsDataModel.getMimeType();

        int contactId = draftsDataModel.getContactId();

        Log2.Logger2.info(TAG, "contactId: " + contactId);

        // Returns only when recipients, body and a complete attachment are all absent; an empty
        // body with no recipients gets past this check but later lands in the neither-SMS-nor-MMS
        // branch.
        if (recipientList == null && message == null &&
                (attachmentUri == null || mimeType == null)) {
            // Nothing to save
            Log2.Logger2.info(TAG,"insertDraftsEvent no drafts message to save!");
            return;
        }

        int groupId = draftsDataModel.getGroupId();
        boolean isGroupDraft = false;
        // Recipient count picks the path: above 1 is a group draft keyed on all members, exactly 1
        // is a one-to-one draft keyed on that number, and 0 keeps the empty address and the
        // groupId passed in.
        int recepientListSize = recipientList != null ? recipientList.size() : 0;
        if (recepientListSize > 1) {
            // This is group message.
            memberList = new LinkedHashSet<NgnPhoneNumber>();
            for(NgnPhoneNumber phoneNumber : recipientList) {

                memberList.add(phoneNumber);
            }
            // A positive groupId from the model wins; otherwise one thread id is looked up or
            // created for the whole member set, so three recipients share one id.
            if (groupId <= 0) {
                // If groupId is not passed, calculate the groupId.
                groupId = MessagingUtil.getOrCreateThreadId(AppContext.getContext(), memberList);
            }
            isGroupDraft = true;
        } else {

            if(recepientListSize > 0) {

                // Only the first recipient is used; a new NgnPhoneNumber built from its number
                // forms the single-member set for the thread lookup.
                address = ((NgnPhoneNumber) recipientList.iterator().next()).getNumber();

                LinkedHashSet<NgnPhoneNumber> phoneNumbers = new LinkedHashSet<>();
                phoneNumbers.add(new NgnPhoneNumber(address));
                if (groupId <= 0) {
                    // If group ID is not already calculated for the member list
                    groupId = MessagingUtil.getOrCreateThreadId(AppContext.getContext(), phoneNumbers);
                }

                Log2.Logger2.info(TAG, "insertDraftsEvent " +
                        "number: " + address);
            }
            else {

                Log2.Logger2.debug(TAG, "insertDraftsEvent memberlist " +
                        "size is 0!");
            }
        }

        // The group MMS setting comes from the engine config, with NgnConfig.groupMessagingEnabled
        // as the default.
        boolean groupMessaging = SmartChatEngine.getInstance().getConfig()
                .getBoolean("MMS_GROUP_MMS", NgnConfig.groupMessagingEnabled);

        Log2.Logger2.info(TAG, "insertDraftsEvent isGroupMessaging : " + groupMessaging);
        // MMS is chosen when both attachment URI and MIME type exist, or when group messaging is
        // on and a group draft has a non-empty body. Example: three recipients with text only and
        // group messaging off skip this branch and reach the SMS branch with an empty address but
        // the group's thread id.
        if ((attachmentUri != null && mimeType != null) ||
                ((groupMessaging && isGroupDraft) && message != null && !message.isEmpty())) {
            // we need to create an mms event
            NgnEventMms e = new NgnEventMms();
            Log2.Logger2.info(TAG, "insertDraftsEvent mms event " +
                    "attachmentUri : " + (attachmentUri != null ? attachmentUri : "null") +
                    " message: " + message + " threadId : " + groupId);
            createNgnMmsEvent(e, address, attachmentUri, mimeType, message, groupId, contactId);
            ProviderUtil.insertDraftMmsEventToDB(e);

        } else if (address != null && message != null && !message.isEmpty()) {
            // we need to create an sms event

            Log2.Logger2.info(TAG, "insertDraftsEvent Sms event " +
                    "number : " + address + " message : " + message + " threradId : " + groupId
                    + " contactId: " + contactId);

            NgnEventSMS e = new NgnEventSMS();
            createNgnSmsEvent(e, address, message, groupId, contactId);
            ProviderUtil.insertDraftSmsEventToDB(e);
        } else {

            Log2.Logger2.info(TAG, "insertDraftsEvent " +
                    "neither mms or sms!");
            // Returning here skips the broadcast, so listeners hear only about drafts passed to an
            // insert call.
            return;
        }

        sendDraftsCreatedBroadcast("com.selnevan.ello.draftscreated");
    }

    /**
     * Refreshes recents.
     *
     * @param receiver Callback
     */
    private void getRecentsForDraft(ResultReceiver receiver) {

        Log2.Logger2.info(TAG, "Enter getRecentsForDraft..");
        // Get all recents
        SmartChatEngine.getInstance().getMessageManager().refreshRecents();
    }


    /**
     * Fills a draft MMS event in place: the number goes in transactionId, the body in subject and
     * the thread id in deliveryReport, while the remaining fields get fixed values and the current
     * time. For a group draft the number is the empty string.
     */
    private void createNgnMmsEvent(NgnEventMms event, String number, Uri attachmentUri,
                                   String mimeType, String body, int threadId, int contactId) {

        Log2.Logger2.info(TAG, "Enter createNgnMmsEvent : " +
                "threadId : " + threadId);
        event.transactionId = number;
        event.readStatus = 1;
        event.subject = body;
        event.timestamp = System.currentTimeMillis();
        event.priority = 3;

        event.direction = 0;
        event.messageSize = 9;

        if(contactId > 0) {

            //here read report represent contact id not its actual value
            event.readReport = contactId;
        }

        // The attachment model follows AttachmentInfo's type code: 1 image, 2 video, 3 audio, 4
        // contact and 5 location, the last built from the app context rather than the URI. Any
        // other code only logs a warning, leaving contentType set and model unassigned.
        if (attachmentUri != null && mimeType != null) {
            //insert attachment
            event.attachment = new AttachmentInfo();
            event.attachment.contentType = mimeType;
            switch (AttachmentInfo.getAttachmentType(mimeType)) {
                case 1:
                    event.attachment.model = new ImageAttachmentModel(attachmentUri);
                    break;
                case 2:
                    event.attachment.model = new VideoAttachmentModel(attachmentUri);
                    break;
                case 3:
                    event.attachment.model = new AudioAttachmentModel(attachmentUri);
                    break;
                case 5:
                    event.attachment.model = new LocationAttachmentModel(AppContext.getContext());
                    break;
                case 4:
                    event.attachment.model = new ContactAttachmentModel(attachmentUri);
                    break;
                default:
                    Log2.Logger2.warn(TAG, "unsupported content type!" +
                            mimeType);
            }
        }

        event.deliveryReport = threadId; // cheat: used to set thread id;
    }

    /**
     * Fills a draft SMS event in place with the number, body, current time and fixed status,
     * direction, priority and type values; contactId is copied only when positive, so 0 or -1
     * leave the event's own value.
     */
    private void createNgnSmsEvent(NgnEventSMS ngnEventSMS, String number, String body, int threadId, int contactId) {

        Log2.Logger2.info(TAG, "Enter createNgnSmsEvent : threadId : "+ threadId);
        ngnEventSMS.number = number;
        ngnEventSMS.readStatus = 1;
        ngnEventSMS.status = 7;
        ngnEventSMS.body = body;
        ngnEventSMS.timestamp = System.currentTimeMillis();
        ngnEventSMS.direction = 0;
        ngnEventSMS.priority = 3;
        ngnEventSMS.messageType = 7;

        if(contactId > 0) {

            ngnEventSMS.contactId = contactId;
        }

        ngnEventSMS.groupId = threadId; // the draft writer keys drafts on groupId

    }

    /**
     * Interface to get conversation detail.
     *
     * @param draftsDataModel Model holding all necessary data
     * @param receiver        Handler for callback
     */
    public void getConversationDetail(DraftsMessageModel draftsDataModel, ResultReceiver receiver) {

        Log2.Logger2.info(TAG, "Enter getConversationDetail..");

        ConversationDetail conversationObj = null;

        Bundle result = new Bundle();
        // The individual lookup wins whenever the contact id is not -1 or a phone number is set,
        // even if the model also lists several recipients.
        if (draftsDataModel.getContactId() != -1 || draftsDataModel.getPhoneNumber() != null) {

            Log2.Logger2.info(TAG, "getConversationDetail for contact" +
                    " contactId : " + draftsDataModel.getContactId() + " number: " + (draftsDataModel.getPhoneNumber() != null ? draftsDataModel.getPhoneNumber().getNumber() : "null"));
            // For individual contact fetch with number
            conversationObj = ProviderUtil.getDraftConversationDetail(draftsDataModel.getContactId(),
                    draftsDataModel.getPhoneNumber());
        } else if (draftsDataModel.getRecipients() != null && draftsDataModel.getRecipients().size() > 1) {
            // For Group Chat
            int groupId = draftsDataModel.getGroupId();
            Log2.Logger2.info(TAG, "getConversationDetail for " +
                    "group groupId: " + groupId);
            // A groupId of 0 or below counts as missing, so the thread id is derived from the
            // recipient set as in insertDraftEvent.
            if (groupId <= 0) {

                Log2.Logger2.warn(TAG, "groupId ID is invalid read " +
                        "from Native");
                 groupId = MessagingUtil.getOrCreateThreadId(AppContext.getContext(),
                         new LinkedHashSet<NgnPhoneNumber>(draftsDataModel.getRecipients()));
            }

            conversationObj = ProviderUtil.getDraftConversationDetailForGroup(groupId);
        } else {
            Log2.Logger2.warn(TAG, "Could not get the conversation as" +
                    " we do not have contact information.");
        }

        // The key is stored even when no lookup ran, so the receiver then reads null for the
        // conversation.
        result.putSerializable("ngnConversationDetail", conversationObj);
        if (receiver != null) {

            // Result code 2 goes to any given receiver, whether or not a conversation was found.
            receiver.send(2, result);
        }

    }

    /**
     * interface to delete drafts.
     *
     * @param draftsDataModel Model holding all necessary data
     */

    public void deleteDraftConversation(DraftsMessageModel draftsDataModel) {

        Log2.Logger2.info(TAG, "Enter deleteDraftConversation");
        // A thread id is derived only for more than one recipient with no positive groupId;
        // one-to-one deletes pass the model's groupId, -1 by default, along with contact id and
        // number.
        int groupId = draftsDataModel.getGroupId();
        Log2.Logger2.info(TAG, "deleteDraftConversation " +
                "for group groupId: " + groupId);
        if (draftsDataModel.getRecipients() != null && draftsDataModel.getRecipients().size() > 1 && groupId <= 0) {

            groupId = MessagingUtil.getOrCreateThreadId(AppContext.getContext(),
                    new LinkedHashSet<NgnPhoneNumber>(draftsDataModel.getRecipients()));
        }

        Log2.Logger2.info(TAG,"groupId : "+groupId);
        int ret = ProviderUtil.deleteDraftEvent(draftsDataModel.getContactId(), draftsDataModel
                .getPhoneNumber(), groupId);


        // The refresh action is broadcast only when the delete call returns a positive value, so a
        // delete that reports nothing stays silent.
        if (ret > 0) {
            sendDraftsCreatedBroadcast("com.selnevan.ello.draftsrefresh");
        }
    }

    /**
     * Sends intents for drafts
     *
     * @param action Intent action
     */

    private void sendDraftsCreatedBroadcast(String action) {

        Log2.Logger2.info(TAG, "Enter sendDraftsCreatedBroadcast");
        // The intent names no component or package, so it goes to every receiver registered for
        // the action; a null action sends an intent without one.
        Intent newIntent = new Intent();
        if (action != null) {
            newIntent.setAction(action);
        }
        AppContext.getContext().sendBroadcast(newIntent);

        Log2.Logger2.info(TAG, "Exit sendDraftsCreatedBroadcast");
    }
}
