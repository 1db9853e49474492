/*
 * Builds conversation-detail lists for one-to-one and group threads and locks or deletes single
 * messages. The two form methods reload from the provider only when the change type equals the
 * BULK ordinal. With any other change type the caller's list comes back unchanged, or a new empty
 * list comes back when the caller passed null. Lock and delete go through the SMS service of the
 * engine singleton, then send a database-update broadcast so listeners can refresh.
 */
package com.selnevan.ello.registration;

import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.Log2.Logger2;
import com.selnevan.ello.intents.MessagingUtil;
import com.selnevan.ello.ngn.model.ConversationDetail;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.util.DatabaseOperation;
import com.selnevan.ello.provider.ProviderUtil;

import java.util.ArrayList;

public class ConversationDetailUtil {

	public static int batchSize = 10;
	public static int maxValue = 255;

	/**
	 * Example: with dbChangeType equal to DatabaseOperation.BULK.ordinal(), the list is rebuilt
	 * for the contact and thread. With any other value, a null input yields a new empty list and a
	 * non-null input is returned as the same object. eventId and eventType appear only in the log.
	 */
	public static ArrayList<ConversationDetail> formConversationDetailList(ArrayList<ConversationDetail> ngnConversationDetail, NgnPhoneNumber normalized, 
			int eventId, int eventType, int dbChangeType, int contactId, String receivedNumber, int mThreadId)
	{
		Logger2.info("SmartChat:ConversationDetailUtil", "Enter formConversationDetailList contactId: "+contactId+" receivedNumber: "+receivedNumber+" eventId: "
				+eventId+" eventType: "+eventType+ " dbChangeType: "+dbChangeType+" threadId : "+mThreadId);
		ArrayList<ConversationDetail> mNgnConversationDetail = ngnConversationDetail;
		if(ngnConversationDetail == null)
			mNgnConversationDetail = new ArrayList<ConversationDetail>();

		// The change type is compared to an enum ordinal, so callers must pass ordinal() of the
		// same enum; reordering DatabaseOperation constants changes which number triggers the
		// reload.
		if(dbChangeType == DatabaseOperation.BULK.ordinal()) {
			mNgnConversationDetail = handleBulkChange(mNgnConversationDetail, normalized, contactId, receivedNumber, mThreadId);
		}
		Logger2.info("SmartChat:ConversationDetailUtil", "Exit formConversationDetailList");
		return mNgnConversationDetail;

	}

	/**
	 * The incoming list is discarded; the result is only what ProviderUtil returns.
	 */
	private static ArrayList<ConversationDetail> handleBulkChange(ArrayList<ConversationDetail> mNgnConversationDetail, NgnPhoneNumber normalized, 
			int contactId, String receivedNumber, int mThreadId) {
		Logger2.info("SmartChat:ConversationDetailUtil", "Enter handleBulkChange : ");
		// A null receivedNumber drops the normalized number from the query, so details are looked
		// up by contact and thread alone.
		if(receivedNumber == null)
			mNgnConversationDetail = ProviderUtil.getConversationDetail(contactId, null, mThreadId);
		else
			mNgnConversationDetail = ProviderUtil.getConversationDetail(contactId, normalized, mThreadId);
		Logger2.debug("SmartChat:ConversationDetailUtil", "Exit handleBulkChange mNgnConversationDetail size: "+mNgnConversationDetail.size());
		return mNgnConversationDetail;
	}

	/**
	 * Group counterpart of formConversationDetailList with the same rule: only a BULK change type
	 * reloads, here by group id, members and thread.
	 */
	public static ArrayList<ConversationDetail> formGroupConversationDetail(ArrayList<ConversationDetail> ngnConversationDetail,
			int eventId, int eventType, int dbChangeType, int groupId, ArrayList<NgnPhoneNumber> mGroupMembers, int mThreadId)
	{
		Logger2.debug("SmartChat:ConversationDetailUtil", "Enter formGroupConversationDetail groupId: "+groupId+" eventId: "
				+eventId+" eventType: "+eventType+ " dbChangeType: "+dbChangeType+" threadId : "+mThreadId);
		ArrayList<ConversationDetail> mNgnConversationDetail = ngnConversationDetail;
		if(ngnConversationDetail == null)
			mNgnConversationDetail = new ArrayList<ConversationDetail>();

		if(dbChangeType == DatabaseOperation.BULK.ordinal()) {
			mNgnConversationDetail = handleBulkChangeInGroup(mNgnConversationDetail, groupId, mGroupMembers, mThreadId);
		}
		Logger2.info("SmartChat:ConversationDetailUtil", "Exit formGroupConversationDetail");
		return mNgnConversationDetail;

	}

	private static ArrayList<ConversationDetail> handleBulkChangeInGroup(ArrayList<ConversationDetail> mNgnConversationDetail, int groupId, ArrayList<NgnPhoneNumber> mGroupMembers, int mThreadId) {
		Logger2.info("SmartChat:ConversationDetailUtil", "Enter handleBulkChangeInGroup : groupId : "+groupId+" threadId : "+mThreadId);
		mNgnConversationDetail = ProviderUtil.getGroupConversationDetail(groupId, mGroupMembers, mThreadId);
		Logger2.info("SmartChat:ConversationDetailUtil", "Exit handleBulkChangeInGroup");
		return mNgnConversationDetail;
	}

	public static void lockUnlockEvent(ConversationDetail conversationDetailItem, boolean isLockEvent)
	{
		Logger2.info("SmartChat:ConversationDetailUtil", "Enter lockUnlockEvent lockUnlockEvent.eventId: "+conversationDetailItem.eventId+" conversationDetailItem.nativeEventId: "+
				conversationDetailItem.nativeEventId +" conversationDetailItem.eventType: "+conversationDetailItem.eventType);
		// The SMS service is addressed by nativeEventId and conversationDetailEventType, not by
		// eventId, which is only logged.
		SmartChatEngine.getInstance().getSmsService().lockUnlock(conversationDetailItem.nativeEventId, conversationDetailItem.conversationDetailEventType, isLockEvent);
		// Listeners are told after the lock change, keyed by the item's own number.
		MessagingUtil.sendDbUpdateBroadcast(conversationDetailItem.number, "lock_unlock", "SMS");
	}

	public static boolean deleteEvent(int contactId, String receivedNumber, ConversationDetail conversationDetailItem)
	{
		Logger2.info("SmartChat:ConversationDetailUtil", "Enter deleteEvent conversationDetailItem.eventId: "+conversationDetailItem.eventId+" conversationDetailItem.nativeEventId: "+
				conversationDetailItem.nativeEventId +" conversationDetailItem.eventType: "+conversationDetailItem.eventType);
		boolean deleted = SmartChatEngine.getInstance().getSmsService().delete(conversationDetailItem.nativeEventId, conversationDetailItem.conversationDetailEventType);
		// The broadcast goes out whether or not the delete succeeded, and it uses the
		// receivedNumber argument rather than the item's number.
		MessagingUtil.sendDbUpdateBroadcast(receivedNumber, "delete", "SMS");
		return deleted;
	}
}
