package com.selnevan.ello.ngn.services.sip;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.activation.Log2.Logger2;
import com.selnevan.ello.registration.AppLibBridge;
import com.selnevan.ello.registration.PhoneUtils;
import com.selnevan.ello.registration.RegistrationRules;
import com.selnevan.ello.registration.SmsSender;
import com.selnevan.ello.device.DeviceManager;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.call.NgnMessagingSession;
import com.selnevan.ello.ngn.events.MessagingResultType;
import com.selnevan.ello.ngn.events.NgnMessagingEventArgs;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.services.AccountInfo;
import com.selnevan.ello.ngn.services.Preferences;
import com.selnevan.ello.ngn.services.WakeLockManager;
import com.selnevan.ello.ngn.util.DateTimeUtils;
import com.selnevan.ello.ngn.util.GeolocationUtils;
import com.selnevan.ello.ngn.util.LruCache2;
import com.selnevan.ello.ngn.util.NgnConfig;
import com.selnevan.ello.ngn.util.StringUtils;
import com.selnevan.ello.remotetester.RemoteTestNotifier;
import com.selnevan.ello.remotetester.RemoteTestState;
import com.selnevan.ello.rssi.services.TimerHandler;
import com.selnevan.ello.intents.MessagingUtil;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.LinkedHashSet;

import org.fenvavia.tinyWRAP.ActionConfig;
import org.fenvavia.tinyWRAP.MessagingEvent;
import org.fenvavia.tinyWRAP.MessagingSession;
import org.fenvavia.tinyWRAP.RPMessage;
import org.fenvavia.tinyWRAP.SMSData;
import org.fenvavia.tinyWRAP.SMSEncoder;
import org.fenvavia.tinyWRAP.SipMessage;
import org.fenvavia.tinyWRAP.SipSession;
import org.fenvavia.tinyWRAP.tinyWRAPConstants;
import org.fenvavia.tinyWRAP.tsip_message_event_type_t;
import org.fenvavia.tinyWRAP.tsip_request_type_t;
import org.fenvavia.tinyWRAP.twrap_sms_type_t;

/**
 * Keeps SIP registration state in static fields shared by every instance, and owns the handler
 * that processes messaging events from the stack.
 */
public class SipService implements AccountInfo, tinyWRAPConstants
{
    public static boolean enabled = true;
    private static int currentState = -1;
    /**
     * Assigned from AppLibBridge.getAppLib() just before each RP-ACK is built; the RP-ERROR path
     * for a non-default SMS app reads the value left by the last such assignment.
     */
    private static CarrierRules activeSmsCodec;
    private static String defaultIdentity;
    private static String defaultSipUriIdentity;
    private static int configPullErrorCount;
    private static int retryCount;
    public static boolean registered;
    public static String contactHeader;
    /**
     * While null, outgoing RP-ACK and RP-ERROR messages carry a Route header built from
     * defaultRoute.
     */
    public static String localUri;
    public static String defaultRoute;
    public static String cscfAddress;
    public static int cscfPort = -1;
    public static boolean cellularRegistered;
    public static String keepAlivePayload;
    public static boolean registered2;
    public static boolean handoverEnabled;
    public static boolean mwiEnabled;
    /**
     * The handler holds this service to reach broadcastMessagingEvent and isPidSupported.
     */
    private final AlarmHandler handler = new AlarmHandler(this);
    private final Preferences configStore = SmartChatEngine.getInstance().getConfigService();
    private final WakeLockManager connectionManager = SmartChatEngine.getInstance().getWakeLockManager();

    // Handles SMS-over-IP messaging events: responses to outgoing MESSAGE requests and
    // incoming RP-DATA, RP-ACK and RP-ERROR messages.
    public static class AlarmHandler {

        /**
         * Returns 0 whether the event was handled, answered or dropped; -1 only when ownership of
         * an incoming session cannot be taken.
         */
        public int onMessagingEvent(MessagingEvent messagingevent) {
            tsip_message_event_type_t messagepeventtype;
            messagepeventtype = messagingevent.getType();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            Logger2.debug("SmartChat:NgnSipService", (new StringBuilder()).append("OnMessagingEvent : type : ").append(messagepeventtype).toString());

            switch (messagepeventtype) {
                case tsip_ao_message: {
                    SipSession sipSession = messagingevent.getSession();
                    SipMessage sipMessage = messagingevent.getSipMessage();
                    short code = messagingevent.getCode();
                    String phrase = messagingevent.getPhrase();
                    // This is the fallback when the branch carries no reference: the last
                    // reference handed out for an outgoing message, so the response is still
                    // matched to the pending send.
                    int messageReference = NgnMessagingSession.smsReference;
                    Logger2.debug("SmartChat:NgnSipService", (new StringBuilder("OnMessagingEvent phrase: ")).append(phrase).toString());
                    String branchValue;
                    // On a transport error the branch is not read and branchValue stays null.
                    if (!phrase.equalsIgnoreCase("Transport_error")) {
                        branchValue = sipMessage.getBranchValue();
                        if (branchValue != null) {
                            // The message reference is carried at the end of the branch value
                            if (branchValue.contains(".")) {
                                // The message reference is everything after the first dot, so a
                                // branch of "z9hG4bK.17" gives 17. A suffix that is not a plain
                                // integer makes parseInt throw NumberFormatException out of this
                                // handler.
                                messageReference = Integer.parseInt(branchValue.substring(branchValue.indexOf(".") + 1,
                                        branchValue.length()));
                            }
                            Logger2.info("SmartChat:NgnSipService", (new StringBuilder("OnMessageEvent: mrNum: ")).append(messageReference).append("  retryAck: ").append(currentState).toString());
                            // A "SUB" marker overrides the dot suffix: "abcSUB7" gives 7. The
                            // response's Call-ID is then cached under that reference, and the
                            // entry is removed when an RP-ACK with the same MR arrives.
                            if (branchValue.contains("SUB")) {
                                messageReference = Integer.parseInt(branchValue.substring(branchValue.indexOf("SUB") + 3,
                                        branchValue.length()));
                                String callId = sipMessage.getSipHeaderValue("call-ID");
                                cache.put(Integer.valueOf(messageReference), callId);
                            }
                        }
                    } else {
                        branchValue = null;
                    }
                    // A transport error reports a timeout to the remote tester and resends the
                    // pending queue. It then returns before any status broadcast, so no SUCCESS or
                    // FAILURE event is emitted for it.
                    if (phrase.equalsIgnoreCase("Transport_error")) {
                        if (RemoteTestState.isActive()) {
                            RemoteTestNotifier.reportSendResult("timeout");
                        }
                        Logger2.debug("SmartChat:NgnSipService", "Resend pending messages - Transport_error");
                        SmsSender.resendPendingMessages();
                        return 0;
                    }
                    // Every code other than 200, including other 2xx codes, is passed to
                    // handleErrorResponse along with the response's Content-Type.
                    if (code != 200) {
                        SipService.handleErrorResponse(code, tsip_request_type_t.tsip_MESSAGE,
                                sipMessage.getSipHeaderValue("Content-Type"), sipMessage);
                    }
                    // Any final response is broadcast: 2xx as SUCCESS and everything above as
                    // FAILURE, always with an empty payload and no content type.
                    if (sipSession != null && code >= 200 && sipMessage != null) {
                        Logger2.info("SmartChat:NgnSipService", "OnMessageEvent Broadcast event");
                        service.broadcastMessagingEvent(new NgnMessagingEventArgs(sipSession.getId(),
                                code >= 200 && code <= 299 ? MessagingResultType.SUCCESS : MessagingResultType.FAILURE,
                                messagingevent.getPhrase(), new byte[0], null),
                                sipMessage.getSipHeaderValue("f"), DateTimeUtils.now());
                    }
                    // Above 299 the message id is looked up from the reference and the message is
                    // marked failed. This branch then breaks before the RP-ACK timer is started.
                    if (sipSession != null && code > 299 && sipMessage != null) {
                        if (messageReference >= 0) {
                            Logger2.debug("SmartChat:NgnSipService", (new StringBuilder("tsip_ao_message :  branch:")).append(branchValue).append("  intMr:").append(messageReference).toString());
                            int messageId;
                            // Lookup and removal happen under the map's lock as one step, as in
                            // the RP-ACK and RP-ERROR paths below. A second response for the same
                            // reference then finds nothing and uses message id 0.
                            synchronized (NgnMessagingSession.smsReferenceMap) {
                                if (!NgnMessagingSession.smsReferenceMap.isEmpty() && NgnMessagingSession.smsReferenceMap.containsKey(messageReference)) {
                                    messageId = NgnMessagingSession.smsReferenceMap.get(messageReference).intValue();
                                    NgnMessagingSession.smsReferenceMap.remove(Integer.valueOf(messageReference));
                                } else {
                                    messageId = 0;
                                }
                            }
                            Logger2.debug("SmartChat:NgnSipService", (new StringBuilder("Error response for msg-Id: ")).append(messageId).toString());
                            // For a group send, the failing member is saved and marked failed. The
                            // else branch only runs with two or more members, so iterator().next()
                            // always finds one to drop. With one or none left, the group is
                            // finished and its state cleared.
                            SmsSender.BroadcastSmsState groupState = SmsSender.broadcastState;
                            if (groupState != null) {
                                SmsSender.saveFailedGroupMember(messageId, groupState.groupId, groupState.currentNumber, groupState.message);
                                SmsSender.updateMessageStatus(messageId, 2, -1);
                                if (SmsSender.broadcastState.memberList.size() <= 1) {
                                    SmsSender.finishGroupMessage(SmsSender.broadcastState.groupId, messageId);
                                    SmsSender.broadcastState = null;
                                    Logger2.debug("SmartChat:NgnSipService", "Clear the Wifi group cache");
                                } else {
                                    LinkedHashSet<NgnPhoneNumber> members = SmsSender.broadcastState.memberList;
                                    members.remove(members.iterator().next());
                                }
                                Logger2.debug("SmartChat:NgnSipService", "Received error response for Broadcast message");
                            } else {
                                SmsSender.markMessageFailed(messageId);
                                if (RemoteTestState.isActive()) {
                                    RemoteTestNotifier.reportSendResult("non-2xx");
                                }
                            }
                            // The failed message gets error code 128 in both the group and single
                            // cases, the same value the RP-ERROR path writes.
                            SmartChatEngine.getInstance().getMessageStore().updateErrorCode(messageId, 128);
                            Logger2.debug("SmartChat:NgnSipService", "Resend pending messages - error code > 299");
                            SmsSender.resendPendingMessages();
                        }
                        Logger2.debug("SmartChat:NgnSipService", "MsgEvent: tsip_i_message");
                        break;
                    }
                    // Reached for every code not handled as a failure above, including provisional
                    // ones and responses without a session. The RP-ACK timer then waits for the
                    // SMSC's RP-ACK or RP-ERROR, which arrives as a separate incoming MESSAGE.
                    Logger2.debug("SmartChat:NgnSipService", "received success response for message");
                    // The setting is in seconds and the product is computed in int before
                    // widening, so 30 gives 30000 ms. Values of 2,147,484 seconds or more overflow
                    // before the widening.
                    long rpAckTimeout = SmartChatEngine.getInstance().getConfigService()
                            .getInt("configAcs_RP_ACK_TIMER_CONFIG_PREFS", NgnConfig.DEFAULT_RP_ACK_TIMER) * 1000;
                    Logger2.debug("SmartChat:NgnSipService", (new StringBuilder("rpack_timeout")).append(rpAckTimeout).toString());
                    TimerHandler.getInstance().startRpAckTimer(true, rpAckTimeout);
                    break;
                }
                // Incoming MESSAGE. The checks run in a fixed order: SMSoIP registration, a
                // non-empty body, the 3GPP SMS content type, then the recipient. The earliest
                // failure decides the response code.
                case tsip_i_message: {

                    Logger2.debug("SmartChat:NgnSipService", "MsgEvent: tsip_i_message");

                    SipMessage sipmessage = messagingevent.getSipMessage();
                    if (sipmessage == null)
                        return 0;
                    // The To user part must equal either the user part of the configured IMPU or
                    // that of the P-Associated-URI.
                    String toUri = sipmessage.getSipHeaderValue("t");
                    String toNumber = GeolocationUtils.getUserName(toUri);
                    String myImpu = SmartChatEngine.getInstance().getConfigService().getString(
                            "configAcs_IDENTITY_IMPU", NgnConfig.DEFAULT_IDENTITY_IMPU);
                    String selfNumber = GeolocationUtils.getUserName(myImpu);
                    String p_associatedID;
                    // Without a P-Associated-URI the configured IMPU is used as a SIP URI, so both
                    // recipient checks then compare against the same identity.
                    if (SmartChatEngine.getInstance().getSipService().getPAssociatedUri() == null)
                        p_associatedID = GeolocationUtils
                                .makeValidSipUri(SmartChatEngine
                                        .getInstance()
                                        .getConfigService()
                                        .getString(
                                                "configAcs_IDENTITY_IMPU",
                                                NgnConfig.DEFAULT_IDENTITY_IMPU));
                    else
                        p_associatedID = SmartChatEngine.getInstance().getSipService().getPAssociatedUri();
                    String associatedNumber = GeolocationUtils.getUserName(p_associatedID);
                    Logger2.debug("SmartChat:NgnSipService",
                            (new StringBuilder("To Uri:")).append(toUri).toString());
                    Logger2.debug("SmartChat:NgnSipService",
                            (new StringBuilder("To Number:")).append(toNumber).toString());
                    Logger2.debug("SmartChat:NgnSipService",
                            (new StringBuilder("selfNumUri:")).append(myImpu).toString());
                    Logger2.debug("SmartChat:NgnSipService",
                            (new StringBuilder("selfNum:")).append(selfNumber).toString());
                    Logger2.debug("SmartChat:NgnSipService",
                            (new StringBuilder("passocNumberUri:")).append(p_associatedID).toString());
                    Logger2.debug("SmartChat:NgnSipService",
                            (new StringBuilder("passocNumber:")).append(associatedNumber).toString());
                    // The stack's session is used when present; otherwise ownership is taken. If
                    // both fail, -1 is returned and no response is sent.
                    MessagingSession messaging_session = messagingevent
                            .getSession();
                    if (messaging_session == null)
                        messaging_session = messagingevent
                                .takeSessionOwnership();
                    if (messaging_session == null) {
                        Logger2.error("SmartChat:NgnSipService", "Failed to take session ownership");
                        return -1;
                    }
                    NgnMessagingSession ngnmessagingsession = NgnMessagingSession
                            .createFromMessage(
                                    SmartChatEngine.getInstance().getStackService()
                                            .getSipStack(), messaging_session,
                                    sipmessage);
                    String fromHeaderValue = sipmessage.getSipHeaderValue("f");
                    String contentType = sipmessage.getSipHeaderValue("c");
                    byte sipContent[] = sipmessage.getSipContent();
                    String smscharge = sipmessage
                            .getSipHeaderValue("call-id");
                    Logger2.info("SmartChat:NgnSipService", (new
                            StringBuilder("Call-ID for received message: ")).append(smscharge).toString());
                    if (!RegistrationRules.isSmsOverIpRegistered()) {
                        Logger2.info("SmartChat:NgnSipService",
                                "Sending 4xx response as we are not registered for SMSoIP");
                        // An unregistered client rejects before the body is looked at, so even a
                        // valid SMS gets 488.
                        ngnmessagingsession.reject(488, "Not Acceptable");
                        return 0;
                    }
                    // An empty body gets 486 and the session is released at once.
                    if (sipContent == null || sipContent.length == 0) {
                        Logger2.info("SmartChat:NgnSipService", "Invalid MESSAGE");
                        ngnmessagingsession.reject(486, "Rejected");
                        ngnmessagingsession.release();
                        return 0;
                    }
                    if (contentType == null
                            || !StringUtils.contains(contentType,
                            "application/vnd.3gpp.sms", true)) {
                        Logger2.info("SmartChat:NgnSipService", "Unsupported Media Type");
                        ngnmessagingsession.reject(415, "Unsupported Media Type");
                        return 0;
                    }
                    // A recipient that matches neither identity is dropped without any SIP
                    // response.
                    if (selfNumber.compareTo(toNumber) != 0
                            && associatedNumber.compareTo(toNumber) != 0) {
                        Logger2.info("SmartChat:NgnSipService", "OnMessagingEvent: The TO-URI address is not equivalent to IMPU or P-Associated, dropping message");
                        return 0;
                    }
                    if (StringUtils.contains(contentType,
                            "application/vnd.3gpp.sms", true)) {
                        Logger2.info("SmartChat:NgnSipService", " received SMS_3GPP message ");
                        ActionConfig actionconfig = new ActionConfig();
                        java.nio.ByteBuffer contentBuffer = ByteBuffer
                                .allocateDirect(sipContent.length);
                        contentBuffer.put(sipContent);
                        // The SMSC address comes from P-Asserted-Identity, or from the RCS_SMSC
                        // setting when that header is absent. RP-ACK and RP-ERROR messages are
                        // sent to this address, so it must contain "sip:" or the request gets 400.
                        String smscAddress = sipmessage
                                .getSipHeaderValue("P-Asserted-Identity");
                        Logger2.info("SmartChat:NgnSipService", (new
                                StringBuilder("SMSC from PAI: ")).append(smscAddress).toString());
                        // decode is given the whole buffer capacity, which equals the body length.
                        // A null result leaves messageBytes null, and the request is neither
                        // accepted nor rejected.
                        SMSData smsdata = SMSEncoder.decode(contentBuffer,
                                contentBuffer.capacity(), false);
                        byte[] messageBytes;
                        if (smsdata != null) {
                            twrap_sms_type_t smsType = smsdata
                                    .getType();
                            if (smsType == twrap_sms_type_t.twrap_sms_type_rpdata) {
                                long payloadLength = smsdata.getPayloadLength();
                                Logger2.debug("SmartChat:NgnSipService", (new
                                        StringBuilder("payLength")).append(payloadLength).toString());
                                String originAddress = smsdata.getOA();
                                Logger2.debug("SmartChat:NgnSipService", (new
                                        StringBuilder("OrigPhoneNumber = ")).append(originAddress).toString());
                                boolean isMWI = smsdata.getMwiMsg();
                                int msgClass = smsdata.getMsgClass();
                                int dcs = smsdata.getDcs();
                                int pid = smsdata.getPid();
                                int portNo = smsdata.getPortNumber();
                                // Stays null unless the indicator is exactly 0 ("clear") or 1
                                // ("set"); null is then stored and sent in the intent as is.
                                String mwiIndicatorStr = null;
                                if (isMWI) {
                                    Logger2.info("SmartChat:NgnSipService", " MWI Received ");
                                    int mwiIndicator = smsdata.getMWISetIndicator();
                                    if (mwiIndicator == 0)
                                        mwiIndicatorStr = "clear";
                                    else
                                    if (mwiIndicator == 1)
                                        mwiIndicatorStr = "set";
                                    Logger2.info("SmartChat:NgnSipService", (new
                                            StringBuilder(" mwiIndicator =  ")).append(mwiIndicator).toString());
                                }
                                Logger2.info("SmartChat:NgnSipService", (new
                                        StringBuilder("SMS-DELIVER Pid: ")).append(pid).append("DCS = ").append(dcs).append(" portNo: ").append(portNo).append(" isMWI ").append(isMWI).toString());
                                // The originating address from the TPDU takes precedence and also
                                // rewrites the From value used in the INCOMING broadcast. Without
                                // it the From header is parsed instead, and a missing number drops
                                // the message without a response.
                                if (originAddress != null) {
                                    fromHeaderValue = GeolocationUtils
                                            .makeValidSipUri(originAddress);
                                } else {
                                    originAddress = GeolocationUtils
                                            .getValidPhoneNumber(fromHeaderValue);
                                    if (originAddress == null) {
                                        Logger2.info("SmartChat:NgnSipService", "Invalid destination address");
                                        return 0;
                                    }
                                }
                                Logger2.info("SmartChat:NgnSipService", (new
                                        StringBuilder("3GPP SMSIP MsgClass: ")).append(msgClass).toString());
                                String timestampHeader = new String("" + stream);

                                if (timestampHeader.length() > 40)
                                    Logger2.info("SmartChat:NgnSipService", (new
                                            StringBuilder("Service center timestamp from header: ")).append(timestampHeader.substring(32, 38)).toString());
                                if (smscAddress == null)
                                    smscAddress = SmartChatEngine.getInstance().getConfigService().getString("RCS_SMSC",
                                            NgnConfig.DEFAULT_RCS_SMSC);

                                Logger2.debug("SmartChat:NgnSipService", (new
                                        StringBuilder(" SMSCPhoneNumber: ")).append(smscAddress).toString());
                                Logger2.info("SmartChat:NgnSipService", (new
                                        StringBuilder("SMS-DELIVER Pid: ")).append(pid).append("DCS = ").append(dcs).append(" portNo: ").append(portNo).toString());
                                // 255 is only a marker meaning the PID is supported, and every
                                // later branch tests it that way. Any other value makes the
                                // RP-DATA be rejected below before the message is stored.
                                int errorcode;
                                if (!service.isPidSupported(pid))
                                    errorcode = 143;
                                else
                                    errorcode = 255;
                                if (smscAddress == null) {
                                    ngnmessagingsession.reject(400, "Bad Request");
                                    return 0;
                                }
                                if (!smscAddress.contains("sip:")) {
                                    ngnmessagingsession.reject(400, "Bad Request");
                                    return 0;
                                }
                                // MWI is accepted only when MWI is supported and CS fallback is
                                // off. The RP-ACK is sent only for a supported PID, and class 0
                                // with PID 64 returns before the indicator is stored or broadcast.
                                // Otherwise the request is rejected with 480 plus fallback, or
                                // 488.
                                if (isMWI) {
                                    boolean support_mwi = (PhoneUtils.isMwiSupported() && !SmartChatEngine.getInstance().getConfigService().getBoolean(
                                            "configAcs_CS_FALLBACK", NgnConfig.DEFAULT_CS_FALLBACK)) ? true : false;
                                    Logger2.info("SmartChat:NgnSipService", "support_mwi : "+support_mwi);
                                    if (support_mwi) {
                                        ngnmessagingsession.accept();
                                        if (service.isPidSupported(pid)) {
                                            Logger2.debug("SmartChat:NgnSipService", "isPidSupported is true");
                                            // Refreshed before each RP-ACK, since
                                            // isWifiCallingEnabled is read on it while building
                                            // the response.
                                            activeSmsCodec = AppLibBridge.getAppLib();
                                            int mr = smsdata.getMR();
                                            // The RP-ACK reuses the MR of the received RP-DATA so
                                            // the SMSC can match it to its delivery.
                                            RPMessage rpMessage = SMSEncoder.encodeACK(
                                                    mr, smscAddress, originAddress, false);
                                            if (rpMessage != null) {
                                                long ackPayloadLength = rpMessage.getPayloadLength();
                                                // With an empty ACK payload nothing is sent, but the
                                                // RPMessage is still deleted.
                                                if (ackPayloadLength > 0L) {
                                                    java.nio.ByteBuffer ackBuffer = ByteBuffer
                                                            .allocateDirect((int) ackPayloadLength);
                                                    ackPayloadLength = rpMessage.getPayload(ackBuffer,
                                                            ackBuffer
                                                                    .capacity());
                                                    // The RP-ACK goes out as a new MESSAGE to the SMSC,
                                                    // with In-Reply-To carrying the Call-ID of the
                                                    // received request. delete() releases the native
                                                    // session right after the send.
                                                    MessagingSession messagingsession = new MessagingSession(
                                                            SmartChatEngine
                                                                    .getInstance()
                                                                    .getStackService()
                                                                    .getSipStack());
                                                    messagingsession
                                                            .setToUri(smscAddress);
                                                    messagingsession
                                                            .addHeader(
                                                                    "In-Reply-To",
                                                                    smscharge);
                                                    messagingsession
                                                            .addCaps("+g.3gpp.smsip");
                                                    // With Wi-Fi calling on and geolocation XML present,
                                                    // setGeolocationData is used instead of adding the
                                                    // Content-Type header.
                                                    if (activeSmsCodec.isWifiCallingEnabled() && NgnMessagingSession.geolocationXml != null) {
                                                        Logger2.info("SmartChat:NgnSipService", (new
                                                                StringBuilder("sendTextMessage:")).append("Geolocation Enabled").toString());
                                                        messagingsession.setGeolocationData(NgnMessagingSession.geolocationXml);
                                                    } else {
                                                        messagingsession.addHeader("Content-Type", "application/vnd.3gpp.sms");
                                                    }
                                                    // A Route header with ";lr" appended to defaultRoute
                                                    // is added only while localUri is null.
                                                    if (localUri == null)
                                                        messagingsession.addHeader("Route", (new StringBuilder()).append(defaultRoute).append(";lr").toString());
                                                    messagingsession.send(ackBuffer, ackPayloadLength, actionconfig);
                                                    messagingsession.delete();
                                                }
                                                rpMessage.delete();
                                                if (msgClass == 0 && pid == 64) {
                                                    Logger2.debug("SmartChat:NgnSipService", "isPIDSupported is true  and message class is 0 , returning , without processing MT SMS further/updating DB");
                                                    return 0;
                                                }
                                            }
                                        }
                                    } else
                                    if (RegistrationRules.isFallbackRequired()) {
                                        ngnmessagingsession.reject(480, "Temporarily Unavailable");
                                        RegistrationRules.triggerFallback();
                                    } else {
                                        ngnmessagingsession.reject(488, "Not Acceptable");
                                    }
                                    // The indicator is persisted before the app interface is told.
                                    // "set" triggers retry(), while "clear", null or any other
                                    // value triggers sync().
                                    if (support_mwi) {
                                        SmartChatEngine.getInstance().getConfigService().putString("IMS_NETWORK_MWI_COMMAND", mwiIndicatorStr);
                                        SmartChatEngine.getInstance().getConfigService().commit();
                                        if (mwiIndicatorStr != null && mwiIndicatorStr.equalsIgnoreCase("set") && AppLibBridge.appInterface != null) {
                                            AppLibBridge.appInterface.retry();
                                        } else if (AppLibBridge.appInterface != null) {
                                            AppLibBridge.appInterface.sync();
                                        } else {
                                            Logger2.info("SmartChat:NgnSipService", "something went wrong while invoking voice mail notification");
                                        }
                                    }
                                    // The voicemail intent is sent whether the MWI was accepted or
                                    // rejected, with a null extra when the indicator was unknown.
                                    Intent intent = new Intent("com.ixvolia.wificalling.intent.action.VOICEMAIL");
                                    intent.putExtra("com.ixvolia.wificalling.intent.extra.MESSAGE_WAITING_INDICATOR", mwiIndicatorStr);
                                    AppContext.getContext().sendBroadcast(intent);
                                    return 0;
                                }
                                // An unsupported PID is answered at the SIP layer only, with 480
                                // plus fallback or 488, and no RP-ERROR is built.
                                if (errorcode != 255) {
                                    Logger2.info("SmartChat:NgnSipService", "Message Received with Error");
                                    if (RegistrationRules.isFallbackRequired()) {
                                        ngnmessagingsession.reject(480, "Temporarily Unavailable");
                                        RegistrationRules.triggerFallback();
                                    } else {
                                        ngnmessagingsession.reject(488, "Not Acceptable");
                                    }
                                    return 0;
                                }
                                // Class 2 messages are accepted only when addressed to port 2948.
                                if (msgClass == 2 && portNo != 2948) {
                                    Logger2.info("SmartChat:NgnSipService", "Unsupported msg class received");
                                    if (RegistrationRules.isFallbackRequired()) {
                                        ngnmessagingsession.reject(480, "Temporarily Unavailable");
                                        RegistrationRules.triggerFallback();
                                        return 0;
                                    }
                                    ngnmessagingsession.reject(488, "Not Acceptable");
                                    return 0;
                                }
                                // The SIP request is accepted first; the RP-layer ACK or ERROR
                                // follows as a separate MESSAGE.
                                ngnmessagingsession.accept();
                                // When this app is not the default SMS app, an RP-ERROR is
                                // returned and the message is neither stored nor broadcast.
                                if (!PhoneUtils.isDefaultSmsApp()) {
                                    Logger2.debug("SmartChat:NgnSipService", "Not default SMS app and we got a message");
                                    int mr = smsdata.getMR();
                                    // errorcode is always 255 here, because every other value has
                                    // already returned above.
                                    RPMessage messag = SMSEncoder.encodeError(mr, smscAddress, originAddress, false,
                                            errorcode);
                                    if (messag != null) {
                                        long filtered = messag.getPayloadLength();
                                        if (filtered > 0L) {
                                            java.nio.ByteBuffer errorBuffer = ByteBuffer
                                                    .allocateDirect((int) filtered);
                                            filtered = messag.getPayload(errorBuffer,
                                                    errorBuffer
                                                            .capacity());
                                            MessagingSession errorSession = new MessagingSession(
                                                    SmartChatEngine
                                                            .getInstance().getStackService()
                                                            .getSipStack());
                                            errorSession
                                                    .setToUri(smscAddress);
                                            errorSession
                                                    .addHeader(
                                                            "Transfer-Encoding",
                                                            "binary");
                                            errorSession
                                                    .addCaps("+g.3gpp.smsip");
                                            if (localUri == null)
                                                errorSession
                                                        .addHeader("Route",
                                                                (new StringBuilder()).append(defaultRoute)
                                                                        .append(";lr").toString());
                                            Logger2.info("SmartChat:NgnSipService", (new
                                                    StringBuilder("NgnSipService.RouteHeader in RPACK response is ")).append(contactHeader).toString());
                                            errorSession
                                                    .addHeader(
                                                            "In-Reply-To",
                                                            smscharge);
                                            if (activeSmsCodec.isWifiCallingEnabled() && NgnMessagingSession.geolocationXml != null) {
                                                Logger2.info("SmartChat:NgnSipService", (new StringBuilder("sendTextMessage:")).append("Geolocation Enabled").toString());
                                                errorSession.setGeolocationData(NgnMessagingSession.geolocationXml);
                                            } else {
                                                errorSession.addHeader("Content-Type", "application/vnd.3gpp.sms");
                                            }
                                            errorSession.send(errorBuffer, filtered, actionconfig);
                                            errorSession.delete();
                                        }
                                        messag.delete();
                                    }
                                    // messageBytes must be assigned on every branch because it is
                                    // read after the RP-DATA block; null means no INCOMING
                                    // broadcast.
                                    messageBytes = null;
                                } else if (service.isPidSupported(pid)) {
                                    Logger2.debug("SmartChat:NgnSipService", "isPidSupported is true");
                                    activeSmsCodec = AppLibBridge.getAppLib();
                                    int mr = smsdata.getMR();
                                    RPMessage ackMessage = SMSEncoder.encodeACK(
                                            mr, smscAddress, originAddress, false);
                                    if (ackMessage != null) {
                                        long rePayLoadLength = ackMessage.getPayloadLength();
                                        if (rePayLoadLength > 0L) {
                                            java.nio.ByteBuffer ackBuffer = ByteBuffer
                                                    .allocateDirect((int) rePayLoadLength);
                                            rePayLoadLength = ackMessage.getPayload(ackBuffer,
                                                    ackBuffer
                                                            .capacity());
                                            MessagingSession ackSession = new MessagingSession(
                                                    SmartChatEngine
                                                            .getInstance()
                                                            .getStackService()
                                                            .getSipStack());
                                            ackSession
                                                    .setToUri(smscAddress);
                                            ackSession
                                                    .addHeader(
                                                            "In-Reply-To",
                                                            smscharge);
                                            ackSession
                                                    .addCaps("+g.3gpp.smsip");
                                            if (activeSmsCodec.isWifiCallingEnabled() && NgnMessagingSession.geolocationXml != null) {
                                                Logger2.info("SmartChat:NgnSipService", "sendTextMessage:Geolocation Enabled");
                                                ackSession.setGeolocationData(NgnMessagingSession.geolocationXml);
                                            } else {
                                                ackSession.addHeader("Content-Type", "application/vnd.3gpp.sms");
                                            }
                                            if (localUri == null)
                                                ackSession
                                                        .addHeader("Route",
                                                                (new StringBuilder()).append(defaultRoute)
                                                                        .append(";lr").toString());
                                            ackSession.send(ackBuffer, rePayLoadLength, actionconfig);
                                            ackSession.delete();
                                        }
                                        ackMessage.delete();
                                        // Class 0 with PID 64 is acknowledged but never stored or
                                        // notified.
                                        if (msgClass == 0 && pid == 64) {
                                            Logger2.debug("SmartChat:NgnSipService", "isPIDSupported is true  and message class is 0 , returning , without processing MT SMS further/updating DB");
                                            return 0;
                                        }
                                    }
                                    // The RP-ACK has already been sent, so an empty payload only
                                    // stops storage.
                                    if (payloadLength <= 0L) {
                                        Logger2.info("SmartChat:NgnSipService", "payLength is zero ");
                                        return 0;
                                    }
                                    // -1 in all three fields means an unsegmented message; the
                                    // segmented paths below require all three to be set.
                                    int partId = smsdata.getPartId();
                                    int numParts = smsdata.getNumParts();
                                    int refId = smsdata.getRefId();
                                    int bufferLength = (int) payloadLength;
                                    java.nio.ByteBuffer payloadBuffer = ByteBuffer
                                            .allocateDirect(bufferLength);
                                    byte ucs2Bytes[] = new byte[bufferLength];
                                    // lengh is the number of bytes actually copied and may be
                                    // below the capacity; every copy below uses it rather than
                                    // bufferLength.
                                    long lengh = smsdata.getPayload(payloadBuffer,
                                            payloadBuffer.capacity());
                                    String contentTypeMMS = smsdata.getContentType();
                                    Logger2.info("SmartChat:NgnSipService", (new
                                            StringBuilder("SMS-DELIVER payload contentType : ")).append(contentTypeMMS).toString());
                                    String messageBody;
                                    // DCS 2 bodies are decoded as UTF-16 from exactly lengh bytes
                                    // and leave messageBytes null.
                                    if (dcs == 2) {
                                        int length = (int) lengh;
                                        payloadBuffer.get(ucs2Bytes, 0, length);
                                        messageBody = NgnMessagingSession.decodeUtf16(
                                                length, ucs2Bytes);
                                        Logger2.info("SmartChat:NgnSipService", (new
                                                StringBuilder("SMS-DELIVER payload buffer after ucs2: ")).append(messageBody).toString());
                                        messageBytes = null;
                                    } else
                                    if (dcs == 1 && (contentTypeMMS != null && contentTypeMMS.contains("vnd.wap.mms-message") || portNo == 2948 && partId != -1 && numParts != -1 && refId != -1)) {
                                        Logger2.info("SmartChat:NgnSipService",
                                                "receive MT MMS");
                                        if (lengh > 0L) {
                                            int length = (int) lengh;
                                            messageBytes = new byte[length];
                                            payloadBuffer.get(messageBytes, 0, length);
                                        } else {
                                            messageBytes = null;
                                        }
                                        // The loop runs only when lengh is positive, and
                                        // messageBytes is then non-null.
                                        for (int index = 0; index < lengh; index++) {
                                            Logger2.verbose("SmartChat:NgnSipService", "content : " + String.format("%02x", Integer.valueOf(messageBytes[index] & 0xFF)));
                                        }
                                        // All three fields at -1 can only happen through the
                                        // content-type test, because the port test requires them
                                        // set. Such an unsegmented MMS is handed off whole and
                                        // stops here.
                                        if (partId == -1 && numParts == -1 && refId == -1) {
                                            processSmsDeliverPayload(messageBytes);
                                            return 0;
                                        }
                                        // Parts of a segmented MMS are stored as hex text.
                                        messageBody = toHexString(messageBytes);
                                    } else
                                    {
                                        // ByteArrayOutputStream.toString() decodes with the
                                        // platform default charset.
                                        ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
                                        if (lengh <= 0L) {
                                            Logger2.info("SmartChat:NgnSipService", "received Wi-Fi Msg : pay load Length is ZERO");
                                            return 0;
                                        }
                                        int length = (int) lengh;
                                        messageBytes = new byte[length];
                                        payloadBuffer.get(messageBytes, 0, length);
                                        bytestream.write(messageBytes, 0, length);
                                        messageBody = bytestream.toString();
                                    }
                                    // Reserved texts are acknowledged at the RP layer but never
                                    // stored.
                                    if (isReservedText(messageBody)) {
                                        Logger2.debug("SmartChat:NgnSipService", (new StringBuilder("received a reserverd text: ")).append(messageBody).toString());
                                        return 0;
                                    }
                                    if (contentTypeMMS == null || !contentTypeMMS.contains("vnd.wap.mms-message")) {
                                        int connMode = Module.getConnectionType();
                                        Logger2.info("SmartChat:NgnSipService", (new StringBuilder("connNetType ")).append(connMode).toString());
                                        AnalyticsUtil.countSmsSent(AnalyticsUtil.CallDirection.MT, connMode);
                                        Logger2.info("SmartChat:NgnSipService", "WifiUsage Analytical,Wifi SMS recieved on wifi is updated");
                                    }
                                    long currentTimeMillis = System.currentTimeMillis();
                                    boolean isNumberFromVisibleCdv = PhoneUtils.isNumberFromVisibleCdv(originAddress);
                                    // Parts are only saved; nothing is written to the SMS provider
                                    // on this path. The receiving flag is raised on the first part
                                    // of a reference and cleared once all parts are in.
                                    if (partId != -1 && numParts != -1 && refId != -1) {
                                        if (!SmartChatEngine.getInstance().getMessageStore().hasPendingParts(originAddress, refId) && !SmartChatEngine.getInstance().getMessageStore().isReceiving())
                                            SmartChatEngine.getInstance().getMessageStore().setReceiving(true);
                                        SmartChatEngine.getInstance().getMessageStore().saveMessagePart(originAddress, messageBody, currentTimeMillis, partId, numParts, refId, portNo);
                                        if (SmartChatEngine.getInstance().getMessageStore().allPartsReceived(originAddress, numParts)) {
                                            SmartChatEngine.getInstance().getMessageStore().setReceiving(false);
                                        } else {
                                            Logger2.info("SmartChat:NgnSipService", "Not all parts have received");
                                        }
                                        return 0;
                                    }
                                    if (!SmartChatEngine.getInstance().getMessageStore().isReceiving())
                                        SmartChatEngine.getInstance().getMessageStore().setReceiving(true);
                                    ContentValues contentvalues = new ContentValues();
                                    // Messages from blocked numbers go to the spam store already
                                    // marked read, and raise no notification or DB broadcast.
                                    if (SmartChatEngine.getInstance().getMessageStore().isBlockedNumber(originAddress)) {
                                        Logger2.debug("SmartChat:NgnSipService", "Message from blocked number add to spam message list");
                                        ContentValues contentValues = new ContentValues();
                                        contentValues.put("number", originAddress);
                                        contentValues.put("timestamp", Long.valueOf(currentTimeMillis));
                                        contentValues.put("body", messageBody);
                                        contentValues.put("message_type", Integer.valueOf(1));
                                        contentValues.put("message_path", Integer.valueOf(2));
                                        Calendar calendar = Calendar.getInstance();
                                        calendar.setTimeInMillis(currentTimeMillis);
                                        contentValues.put("display_time", PhoneUtils.formatDisplayTime(calendar.getTime()));
                                        if (PhoneUtils.isMultiSimSupported())
                                        {
                                            int slotId = DeviceManager.getInstance(AppContext.getContext()).getSubscriptionId(0);
                                            String subscriptionColumn = DeviceManager.getInstance(AppContext.getContext()).getSubscriptionColumn();
                                            Logger2.debug("SmartChat:NgnSipService", (new StringBuilder("subscriptionId : ")).append(slotId).append(" smsSubscriptionColumn : ").append(subscriptionColumn).toString());
                                            if (-1 != slotId) {
                                                // For these four column names the slot is stored as
                                                // 0; any other column takes the subscription id.
                                                if (subscriptionColumn.equals("sim_slot") || subscriptionColumn.equals("phone_id") || subscriptionColumn.equals("sim_id") || subscriptionColumn.equals("sub_id")) {
                                                    contentValues.put("slot_id", Integer.valueOf(0));
                                                } else {
                                                    contentValues.put("slot_id", Integer.valueOf(slotId));
                                                }
                                            }
                                        }
                                        contentValues.put("read", Integer.valueOf(1));
                                        SmartChatEngine.getInstance().getMessageStore().insertSpamMessage(contentValues);
                                    } else {
                                        Logger2.info("SmartChat:NgnSipService", (new StringBuilder("isNumberFromVisibleCdv : ")).append(isNumberFromVisibleCdv).toString());
                                        contentvalues.put("address", originAddress);
                                        contentvalues.put("date", Long.valueOf(currentTimeMillis));
                                        // Numbers from a visible CDV are stored as read, and no
                                        // notification is raised for them below.
                                        if (isNumberFromVisibleCdv) {
                                            contentvalues.put("read", "1");
                                        } else {
                                            contentvalues.put("read", "0");
                                        }
                                        contentvalues.put("type", Integer.valueOf(1));
                                        contentvalues.put("body", messageBody);
                                        contentvalues.put("service_center", smscAddress);
                                        contentvalues.put("protocol", "0");
                                        contentvalues.put("status", "-1");
                                        if (PhoneUtils.isMultiSimSupported()) {
                                            int slotId = DeviceManager.getInstance(AppContext.getContext()).getSubscriptionId(0);
                                            String subscriptionColumn = DeviceManager.getInstance(AppContext.getContext()).getSubscriptionColumn();
                                            Logger2.debug("SmartChat:NgnSipService", (new StringBuilder("subscriptionId : ")).append(slotId).append(" smsSubscriptionColumn : ").append(subscriptionColumn).toString());
                                            if (-1 != slotId) {
                                                if (subscriptionColumn.equals("sim_slot") || subscriptionColumn.equals("phone_id") || subscriptionColumn.equals("sim_id") || subscriptionColumn.equals("sub_id")) {
                                                    contentvalues.put(subscriptionColumn, Integer.valueOf(0));
                                                } else {
                                                    contentvalues.put(subscriptionColumn, Integer.valueOf(slotId));
                                                }
                                                if (DeviceManager.getInstance(AppContext.getContext()).hasSeparatePhoneIdColumn() && !subscriptionColumn.equalsIgnoreCase("phone_id") ) {
                                                    Logger2.debug("SmartChat:NgnSipService", "Phone ID and Subscription columns are different so insert phone_id");
                                                    contentvalues.put("phone_id", Integer.valueOf(0));
                                                }
                                            }
                                        }
                                        Uri uri = Uri.parse("content://sms/");
                                        Uri my_uri = AppContext.getContext().getContentResolver().insert(uri, contentvalues);
                                        String pathSeg = my_uri.getLastPathSegment();
                                        int messageId = Integer.parseInt(pathSeg);
                                        SmartChatEngine.getInstance().getMessageStore().updateMessage(messageId, 0, -1);
                                        MessagingUtil.sendDbUpdateBroadcast(originAddress, "received", "SMS");
                                        if (!isNumberFromVisibleCdv) {
                                            if (SmartChatEngine.getInstance().getConfigService().getBoolean("NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS", NgnConfig.DEFAULT_NOTIFICATION_PLAYTONE_VIBRATE)) {
                                                MessagingUtil.sendNotificationUpdateBroadcast(true, true, true);
                                            } else {
                                                MessagingUtil.sendNotificationUpdateBroadcast(false, true, true);
                                            }
                                        }
                                        if (RemoteTestState.isActive()) {
                                            RemoteTestNotifier.reportReceived(originAddress, messageBody);
                                        }
                                    }
                                } else {
                                    int mr = smsdata.getMR();
                                    RPMessage errorMessage = SMSEncoder.encodeError(mr, smscAddress, originAddress, false,
                                            errorcode);
                                    if (errorMessage != null) {
                                        long errorPayloadLength = errorMessage.getPayloadLength();
                                        if (errorPayloadLength > 0L) {
                                            java.nio.ByteBuffer errorBuffer = ByteBuffer
                                                    .allocateDirect((int) errorPayloadLength);
                                            long errorPayload = errorMessage.getPayload(errorBuffer,
                                                    errorBuffer.capacity());
                                            MessagingSession errorSession = new MessagingSession(
                                                    SmartChatEngine
                                                            .getInstance().getStackService()
                                                            .getSipStack());
                                            errorSession.setToUri(smscAddress);
                                            if (localUri == null)
                                                errorSession.addHeader("Route",
                                                        (new StringBuilder()).append(defaultRoute)
                                                                .append(";lr").toString());
                                            errorSession.addHeader("Content-Type", "application/vnd.3gpp.sms");
                                            errorSession.addHeader("Transfer-Encoding", "binary");
                                            errorSession.addHeader("In-Reply-To", smscharge);
                                            errorSession.addCaps("+g.3gpp.smsip");
                                            errorSession.send(errorBuffer, errorPayload, actionconfig);
                                            errorSession.delete();
                                        }
                                        errorMessage.delete();
                                    }
                                    messageBytes = null;
                                }
                                actionconfig.delete();
                            } else {
                                // RP-ACK for one of our outgoing messages; its MR is the reference
                                // that was sent.
                                if (smsType == twrap_sms_type_t.twrap_sms_type_ack) {
                                    int cause = smsdata.getMR();
                                    Logger2.info("SmartChat:NgnSipService", (new StringBuilder("RP-ACK/SUBMIT REPORT  mrNum : ")).append(cause).append("replyTo: ").append(sipmessage.getSipHeaderValue("In-Reply-To")).toString());
                                    if (!cache.isEmpty()) {
                                        cache.remove(Integer.valueOf(cause));
                                    }
                                    if (smscAddress == null) {
                                        ngnmessagingsession.reject(400, "Bad Request");
                                        return 0;
                                    }
                                    if (!smscAddress.contains("sip:")) {
                                        ngnmessagingsession.reject(400, "Bad Request");
                                        return 0;
                                    }
                                    if (NgnMessagingSession.smsReference != cause) {
                                        // Only an acknowledgement for the most recent outgoing
                                        // reference is accepted; any other MR gets 488. The cached
                                        // Call-ID for that MR has already been removed above, even
                                        // when the ack is rejected here.
                                        Logger2.info("SmartChat:NgnSipService", (new StringBuilder("RP-ACK/SUBMIT REPORT  TP-MR = ")).append(cause).append(" expected MR = ").append(NgnMessagingSession.smsReference).toString());
                                        ngnmessagingsession.reject(488, "Not Acceptable");
                                        return 0;
                                    }
                                    String dst_number = null;
                                    boolean broadcastGroupDone = false;
                                    synchronized (NgnMessagingSession.messageMap) {
                                        if (!NgnMessagingSession.messageMap.isEmpty() && NgnMessagingSession.messageMap.containsKey(cause)) {
                                            dst_number = NgnMessagingSession.messageMap.get(cause);
                                            NgnMessagingSession.messageMap.remove(Integer.valueOf(cause));
                                        }

                                    }
                                    int messageId = 0;
                                    synchronized (NgnMessagingSession.smsReferenceMap) {
                                        if (!NgnMessagingSession.smsReferenceMap.isEmpty() && NgnMessagingSession.smsReferenceMap.containsKey(cause)) {
                                            messageId = NgnMessagingSession.smsReferenceMap.get(cause).intValue();
                                            NgnMessagingSession.smsReferenceMap.remove(Integer.valueOf(cause));
                                        }
                                    }
                                    Logger2.debug("SmartChat:NgnSipService", (new StringBuilder("DStnumber for RP-ACK: ")).append(dst_number).toString());
                                    SipService.onRpResponseReceived();
                                    int broadcastGroupId = 0;
                                    // While a chunked send is in progress, each RP-ACK only
                                    // accepts the MESSAGE and triggers the next chunk. Message
                                    // status, group state and analytics are not touched on this
                                    // path.
                                    if (SmsSender.chunkState != null) {
                                        ngnmessagingsession.accept();
                                        SmsSender.sendNextChunk();
                                        return 0;
                                    }
                                    // memberList is a LinkedHashSet, so iterator().next() is the
                                    // earliest remaining member, the one this ack answers. The SIP
                                    // accept for the next member's send happens here, so the block
                                    // below, which accepts again, is skipped while members remain.
                                    if (SmsSender.broadcastState != null) {
                                        LinkedHashSet<NgnPhoneNumber> col = SmsSender.broadcastState.memberList;
                                        col.remove(col.iterator().next());
                                        Logger2.debug("SmartChat:NgnSipService", (new StringBuilder("Broadcast message memberList: ")).append(SmsSender.broadcastState.memberList).toString());
                                        SmsSender.updateMessageStatus(messageId, 2, -1);
                                        SmartChatEngine.getInstance().getMessageStore().updateErrorCode(messageId, -1);
                                        if (SmsSender.broadcastState.memberList.size() > 0) {
                                            ngnmessagingsession.accept();
                                            SmsSender.sendNextGroupMessage(false);
                                        } else {
                                            broadcastGroupDone = true;
                                            // The group id is read before broadcastState is
                                            // cleared, because the state object is the only place
                                            // it is held.
                                            broadcastGroupId = SmsSender.broadcastState.groupId;
                                            SmsSender.broadcastState = null;
                                            SmsSender.finishGroupMessage(broadcastGroupId, messageId);
                                        }
                                    } else {
                                        broadcastGroupDone = true;
                                        Logger2.debug("SmartChat:NgnSipService", "Wifi Group cache is null");
                                    }
                                    Logger2.debug("SmartChat:NgnSipService", (new StringBuilder("Wifi messaage GroupID ")).append(broadcastGroupId).toString());
                                    // Reached for single messages and for groups whose last member
                                    // was just acknowledged. Single messages are marked sent,
                                    // finished groups get their final status, and only then is the
                                    // pending queue resent.
                                    if (broadcastGroupDone && NgnMessagingSession.smsReference == cause) {
                                        ngnmessagingsession.accept();
                                        if (broadcastGroupId > 0) {
                                            SmsSender.updateMessageStatus(messageId, 2, -1);
                                            SmsSender.finishGroupMessage(broadcastGroupId, messageId);
                                        } else {
                                            SmsSender.markMessageSent(messageId);
                                        }
                                        if (RemoteTestState.isActive()) {
                                            RemoteTestNotifier.reportSendResult("success");
                                        }
                                        SmartChatEngine.getInstance().getMessageStore().updateErrorCode(messageId, -1);
                                        int connMode = Module.getConnectionType();
                                        Logger2.info("SmartChat:NgnSipService", (new StringBuilder("connNetType ")).append(connMode).toString());
                                        AnalyticsUtil.countSmsSent(AnalyticsUtil.CallDirection.MO, connMode);
                                        Logger2.info("SmartChat:NgnSipService", "Analytical for wifiUsage, Wifi SMS sent Sucessfully is updated");
                                        Logger2.debug("SmartChat:NgnSipService", "Resend pending messages - SUCCESS");
                                        SmsSender.resendPendingMessages();
                                    }
                                } else if (smsType == twrap_sms_type_t.twrap_sms_type_error) {
                                    // Unlike RP-ACK, the MR of an RP-ERROR is not compared with
                                    // the last sent reference; the SIP request is accepted as soon
                                    // as the SMSC address passes.
                                    int mr = smsdata.getMR();
                                    int errorCause = smsdata.getCause();
                                    Logger2.info("SmartChat:NgnSipService", (new
                                            StringBuilder("RP-ERROR/SUBMIT ERROR : mrNum : ")).append(mr).append(" Error Cause: ").append(errorCause).toString());
                                    if (smscAddress == null) {
                                        ngnmessagingsession.reject(400, "Bad Request");
                                        return 0;
                                    }
                                    if (!smscAddress.contains("sip:")) {
                                        ngnmessagingsession.reject(400, "Bad Request");
                                        return 0;
                                    }
                                    ngnmessagingsession.accept();
                                    synchronized (NgnMessagingSession.messageMap) {
                                        String dstNumber = null;
                                        if (!NgnMessagingSession.messageMap.isEmpty() && NgnMessagingSession.messageMap.containsKey(mr)) {
                                            dstNumber = NgnMessagingSession.messageMap.get(mr);
                                            NgnMessagingSession.messageMap.remove(Integer.valueOf(mr));
                                        }

                                        Logger2.info("SmartChat:NgnSipService", (new
                                                StringBuilder("Dst number for RP-Error: ")).append(dstNumber).toString());
                                        // Cause 10 from the RP-ERROR triggers the barred toast,
                                        // naming the destination looked up from messageMap, which
                                        // may be null.
                                        if (errorCause == 10) {
                                            String displayText = String.format("Message are barred to %s", dstNumber);
                                            Intent intent1 = new Intent("com.selnevan.ello.TOAST_DISPLAY_MSG_BARRED");
                                            intent1.putExtra("display-text", displayText);
                                            AppContext.getContext().sendBroadcast(intent1);
                                        }
                                    }

                                    if (RemoteTestState.isActive())
                                        RemoteTestNotifier.reportSendResult("non-2xx");
                                    int messageId = 0;
                                    synchronized (NgnMessagingSession.smsReferenceMap) {
                                        if (!NgnMessagingSession.smsReferenceMap.isEmpty() && NgnMessagingSession.smsReferenceMap.containsKey(mr)) {
                                            messageId = NgnMessagingSession.smsReferenceMap.get(mr).intValue();
                                            NgnMessagingSession.smsReferenceMap.remove(Integer.valueOf(mr));
                                        }

                                    }
                                    // Clearing chunkState stops later RP-ACKs from continuing the
                                    // chunked send after a failure.
                                    if (SmsSender.chunkState != null) {
                                        Logger2.info("SmartChat:NgnSipService", "Resetting mChunkmessages if it is not null ,when RP error is received");
                                        SmsSender.chunkState = null;
                                    }
                                    SipService.onRpResponseReceived();
                                    SmartChatEngine.getInstance().getMessageStore().updateErrorCode(messageId, 128);
                                    // A failed group member is recorded and its retry count reset.
                                    // It is dropped from the head of memberList, and the group
                                    // either moves on to the next member or is finished and
                                    // cleared before the pending queue is resent.
                                    if (SmsSender.broadcastState != null) {
                                        Logger2.info("SmartChat:NgnSipService", "Failed for group member");
                                        String failedNumber = SmsSender.broadcastState.currentNumber;
                                        int groupId = SmsSender.broadcastState.groupId;
                                        Logger2.debug("SmartChat:NgnSipService", (new StringBuilder("Failed Number: ")).append(failedNumber).append(" groupId ").append(groupId).toString());
                                        Logger2.info("SmartChat:NgnSipService", "Received error for group messages");
                                        SmsSender.saveFailedGroupMember(messageId, groupId, failedNumber, SmsSender.broadcastState.message);
                                        SmsSender.updateMessageStatus(messageId, 5, 128);
                                        SmsSender.BroadcastSmsState broadcaststate = SmsSender.broadcastState;
                                        broadcaststate.retryCount = 0;
                                        LinkedHashSet<NgnPhoneNumber> col1 = broadcaststate.memberList;
                                        col1.remove(col1.iterator().next());
                                        Logger2.debug("SmartChat:NgnSipService", (new StringBuilder("memberList size: ")).append(SmsSender.broadcastState.memberList.size()).toString());
                                        if (SmsSender.broadcastState.memberList.size() >= 1) {
                                            SmsSender.sendNextGroupMessage(false);
                                        } else {
                                            SmsSender.finishGroupMessage(SmsSender.broadcastState.groupId, messageId);
                                            SmsSender.broadcastState = null;
                                            Logger2.debug("SmartChat:NgnSipService", "Resend pending messages - FAILED, Group Message");
                                            SmsSender.resendPendingMessages();
                                        }
                                    } else {
                                        Logger2.debug("SmartChat:NgnSipService", "Resend pending messages - FAILED, Single Message");
                                        SmsSender.markMessageFailed(messageId);
                                        SmsSender.resendPendingMessages();
                                    }
                                }
                                messageBytes = null;
                            }
                        } else {
                            messageBytes = null;
                        }
                        // messageBytes is non-null here only on the plain-byte text path, which
                        // fills it and never resets it. UTF-16 bodies, MMS parts, RP-ACK, RP-ERROR
                        // and undecodable bodies leave it null, so only plain-byte text produces
                        // an INCOMING event with the raw payload and the original Content-Type.
                        if (messageBytes != null) {
                            service.broadcastMessagingEvent(new NgnMessagingEventArgs(messaging_session.getId(),
                                    MessagingResultType.INCOMING, messagingevent.getPhrase(), messageBytes,
                                    contentType), fromHeaderValue, DateTimeUtils.now());
                        }
                        break;
                    }
                    Logger2.info("SmartChat:NgnSipService", "Enter else case");
                    return 0;
                }
                default:
                    break;
            }

            return 0;
        }

        /**
         * Static, so shared by all handlers: Call-IDs keyed by message reference. Entries are
         * added from "SUB" branches and removed by RP-ACKs.
         */
        private static final LruCache2<Integer, String> cache = new LruCache2<>(true);
        private static boolean initialized = false;
        private final SipService service;

        public AlarmHandler(SipService service) {
            this.service = service;
        }

    }

}
