/*
 * Sends a composed message to several recipients as either one group MMS or a broadcast SMS.
 * sendMessage reads the group-messaging setting and whether an image is attached, then takes the
 * SMS path through SmsSender, with a flag for using the SIP service, or the MMS path through
 * MmsManager. One shared instance is created on first use.
 */
package com.ixvolia.ello.message;

import android.content.Context;
import android.graphics.Bitmap;

import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.CellularSignalListener;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.sip.ConnectivityState;
import com.selnevan.ello.ngn.services.sip.SipService;
import com.selnevan.ello.ngn.util.NgnConfig;
import com.selnevan.ello.registration.FeaturesUtil;
import com.selnevan.ello.registration.SmsSender;
import app.mms.MmsManager;

import java.util.LinkedHashSet;

public class MessageSender {

    private static final String TAG = "SmartChat:MessageSender";

    private static MessageSender instance = null;
    public static MessageSender getInstance(){
        if(instance == null){
            instance = new MessageSender();
        }
        return instance;
    }


    public void sendMessage(Context context,Bitmap compressedImg,String[] recp,String sub,String body, int simID) {
        Log2.Logger2.warn(TAG,"sendMessage");
        String[] recepients = recp;
        String subject = sub;
        String message = body;

        // Only multi-recipient sends are handled; with one recipient nothing is sent from here.
        // Example: three numbers with group messaging off and no image take the broadcast SMS
        // path, the same with an image send one group MMS, and with group messaging on they always
        // send one group MMS.
        if (recp.length > 1) {
            Log2.Logger2.warn(TAG,"Multiple Recipients");
            boolean groupMessaging = SmartChatEngine.getInstance()
                    .getConfig()
                    .getBoolean("MMS_GROUP_MMS", NgnConfig.groupMessagingEnabled);

            if (groupMessaging) {
                Log2.Logger2.warn(TAG,"Group Messaging Enabled");
                sendGroupMms(context,compressedImg,recepients,subject,message);
            } else {
                Log2.Logger2.warn(TAG,"Group Messaging not Enabled");
                if (compressedImg == null) {
                    Log2.Logger2.warn(TAG,"The message is text only (no attachment). Send the message as separate SMS messages");
                    sendBroadcastSms(recepients, message ,context,simID);
                } else {
                    Log2.Logger2.warn(TAG,"The message has an attachment, send it as a single group MMS message.");
                    sendGroupMms(context,compressedImg,recepients,subject,message);
                }

            }
        }

    }
    private void sendBroadcastSms(String[] recepientList, String mMessage, Context context,  int simID) {

        // An insertion-ordered set built from the raw strings keeps the recipients in the order
        // given.
        LinkedHashSet<NgnPhoneNumber> memberList = new LinkedHashSet<NgnPhoneNumber>();

        for(String rcp : recepientList){
            Log2.Logger2.info(TAG, "sendBroadCastSMS recipient : " + rcp);

            memberList.add(new NgnPhoneNumber(rcp));
        }


        Log2.Logger2.warn(TAG, "sendBroadCastSMS : memberList.size() : "+memberList.size());

        boolean useSipService = false;
        // SMS goes through the SIP service only when Wi-Fi SMS is enabled and SIP is registered at
        // this moment; simID is passed on to SmsSender unchanged.
        if (FeaturesUtil.isWiFiSMSEnabled(context) && SipService.registered) {

            useSipService = true;
        }

        SmsSender.sendBroadcastSMS(context,memberList, mMessage, useSipService, simID);

    }
    private void sendGroupMms(Context context, Bitmap mSendImg,String[] recepientList, String mSubject,
                              String mMessage) {
        Log2.Logger2.warn(TAG, "sendGroupMMS");

        MmsManager manager = MmsManager.getInstance();
        // CellularSignalListener.serviceAvailable is read at call time and passed along with the
        // image, recipients and body.
        manager.sendGroupMms(context, mSendImg, recepientList, null, mMessage,
                CellularSignalListener.serviceAvailable);

        // The analytics count is recorded only while SIP is registered, tagged MO with the current
        // connection type.
        if (SipService.registered) {

            int connNetType = ConnectivityState.getConnectionType();
            Log2.Logger2.warn(TAG,
                    "connNetType " + connNetType);

            AnalyticsUtil.countMmsReceived(AnalyticsUtil.CallDirection.MO,connNetType);
        }
    }



}
