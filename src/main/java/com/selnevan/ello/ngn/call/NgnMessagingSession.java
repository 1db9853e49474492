/*
 * Sends and receives SIP MESSAGE requests, either as plain text or as 3GPP SMS-over-IP binary
 * submits built by SMSEncoder. The constructor adds access-network headers and, when Wi-Fi calling
 * is on, geolocation headers and a PIDF body. That body is stored in a static field, so the latest
 * construction decides what sendBinaryMessage attaches. Sessions live in a static id-keyed cache
 * through createFromMessage, createOutbound, getSession and releaseSession. Each binary send takes
 * the next value from a static one-byte message reference. The reference is mapped to the caller's
 * message id and the source number, so a later acknowledgement can be matched.
 */
package com.selnevan.ello.ngn.call;

import com.ixvolia.ello.config2.ConfigStore;
import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.Log2.Logger2;
import com.selnevan.ello.ngn.services.Preferences;
import com.selnevan.ello.ngn.services.sip.SipService;
import com.selnevan.ello.ngn.util.GeolocationUtils;
import com.selnevan.ello.ngn.util.LruCache2;
import com.selnevan.ello.ngn.util.NgnConfig;
import com.selnevan.ello.ngn.util.StringUtils;
import com.selnevan.ello.registration.AppLibBridge;
import com.selnevan.ello.registration.NetworkUtils;
import com.selnevan.ello.registration.PhoneUtils;
import com.selnevan.ello.registration.SmsSender;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import org.fenvavia.tinyWRAP.ActionConfig;
import org.fenvavia.tinyWRAP.MessagingSession;
import org.fenvavia.tinyWRAP.RPMessage;
import org.fenvavia.tinyWRAP.SMSEncoder;
import org.fenvavia.tinyWRAP.SipMessage;
import org.fenvavia.tinyWRAP.SipSession;
import org.fenvavia.tinyWRAP.SipUri;

public class NgnMessagingSession extends NgnCallSession {
    private static String LOG_TAG = "SmartChat:NgnMessagingSession";
    /**
     * Read again in sendBinaryMessage to decide between the geolocation body and the plain SMS
     * content type.
     */
    CarrierRules appConfig = AppLibBridge.getAppLib();
    private final MessagingSession messagingSession;
    /**
     * Static, so every session draws from one counter. Non-retry sends move it through 1..255 and
     * then back to 1.
     */
    public static int smsReference = 0;
    public static int initialReference = 1;
    private static final LruCache2<Long, NgnMessagingSession> sessionCache = new LruCache2(true);
    /**
     * Maps a message reference to the native message id passed to sendBinaryMessage. It is filled
     * just before each binary send.
     */
    public static final LruCache2<Integer, Integer> smsReferenceMap = new LruCache2(true);
    public static String geolocationXml = null;
    /**
     * Maps a message reference to the source phone number used in that submit.
     */
    public static final LruCache2<Integer, String> messageMap = new LruCache2(true);
    /**
     * Supplies the network realm that forms the host part of the geolocation content id.
     */
    private final Preferences ngnConfig;

    protected NgnMessagingSession(NgnSipStack sipStack, MessagingSession session, String remoteUri) {
        super(sipStack);
        this.messagingSession = session != null ? session : new MessagingSession(sipStack);
        this.init();
        this.setSigCompCompartment(sipStack.getSigCompCompartment());
        this.setToUri(remoteUri);
        CarrierRules app_lib = AppLibBridge.getAppLib();
        this.ngnConfig = SmartChatEngine.getInstance().getPreferences();
        // P-Access-Network-Info is added only when data is enabled and PANI is available. The
        // extra PLANI header further requires a connected network, a PANI naming a WLAN node, a
        // readable PLANI value and config support.
        if (app_lib.isDataEnabled() ) {
            String pani_headerValue = PhoneUtils.getPANI();
            if (pani_headerValue != null) {
                Logger2.debug(LOG_TAG, "PANI headerValue : "+pani_headerValue );
                this.addHeader("P-Access-Network-Info", pani_headerValue);
                if (NetworkUtils.isNetworkConnected()) {
                    if (pani_headerValue.contains("i-wlan-node-id")) {
                        String plani_headerValue = PhoneUtils.getPLANI();
                        if(null!=plani_headerValue && ConfigStore.Network2.isWlanIdPaniSupported()){
                            this.addHeader(app_lib.getPassword(), plani_headerValue);
                            Logger2.debug(LOG_TAG, "Added PLANI value is "+plani_headerValue+" - "+ConfigStore.Network2.isWlanIdPaniSupported());
                        } else {
                            Logger2.debug(LOG_TAG, "Not able to read the PLANI value - "+ConfigStore.Network2.isWlanIdPaniSupported());
                        }
                    }
                } else {
                    Logger2.debug(LOG_TAG, "Not connected on Wi-Fi, PLANI not added to header");
                }
            }
        }


        // With Wi-Fi calling on but no PIDF available, geolocation support is switched off, just
        // as when Wi-Fi calling is disabled.
        if (app_lib.isWifiCallingEnabled()) {
            Logger2.info(LOG_TAG, "Geolocation supported");
            this.messagingSession.setGeoLocationSupport(true);
            String imsi= GeolocationUtils.getImsi();
            String hs=this.ngnConfig.getString("configAcs_NETWORK_REALM", NgnConfig.DEFAULT_NETWORK_REALM);
            String msisdn=PhoneUtils.getE164Number(imsi);
            // The same user@realm pair appears in the Content-ID (in angle brackets) and in the
            // Geolocation cid URI, which is how the header points at the body part.
            String cdid="<"+msisdn+"@"+hs+">";
            this.geolocationXml= PhoneUtils.getGeolocationPidf(imsi,hs,msisdn);
            if(geolocationXml!=null) {
                this.messagingSession.addHeader("Geolocation-Routing", "yes");
                this.messagingSession.addHeader("Geolocation", "<cid:" + msisdn + "@"+hs + ">");
                this.messagingSession.setContentId(cdid);
            }else{
                Logger2.info(LOG_TAG, "Geolocation  not supported");
                this.messagingSession.setGeoLocationSupport(false);
            }

        }else{
            Logger2.info(LOG_TAG, "Geolocation  not supported");
            this.messagingSession.setGeoLocationSupport(false);
        }
    }

    /**
     * The remote URI comes from the compact From header "f". It is null when no message is given.
     */
    public static NgnMessagingSession createFromMessage(NgnSipStack sipStack, MessagingSession session, SipMessage msg) {
        String fromUri = msg == null ? null : msg.getSipHeaderValue("f");
        NgnMessagingSession mSession = new NgnMessagingSession(sipStack, session, fromUri);
        sessionCache.put(mSession.getId(), mSession);
        return mSession;
    }

    public static NgnMessagingSession createOutbound(NgnSipStack sipStack, String toUri) {
        // Constructing the session inside the lock means no other thread sees the cache between
        // construction and insertion.
        synchronized(sessionCache) {
            NgnMessagingSession mSession = new NgnMessagingSession(sipStack, null, toUri);
            sessionCache.put(mSession.getId(), mSession);
            return mSession;
        }
    }

    public static NgnMessagingSession getSession(long id) {
        synchronized(sessionCache) {
            return sessionCache.containsKey(id)?sessionCache.get(id):null;
        }
    }

    public static boolean containsSession(long id) {
        synchronized(sessionCache) {
            return sessionCache.containsKey(id);
        }
    }

    /**
     * getSession takes the same monitor again, which Java monitors allow. The session is released
     * before its cache entry is dropped.
     */
    public static void releaseSession(long id) {
        synchronized(sessionCache) {
            NgnMessagingSession session = getSession(id);
            if(session != null) {
                session.release();
                sessionCache.remove(id);
            }

        }
    }

    @Override
    protected SipSession getSipSession() {
        return this.messagingSession;
    }

    public boolean accept() {
        return this.messagingSession.accept();
    }

    public boolean sendPlainText(String sms) {
        return this.sendMessage(sms, null);
    }

    /**
     * A Route header to the default route with the loose-routing flag is added only when no local
     * URI is set. Content-Type falls back to text/plain when mime is null or empty. The text is
     * encoded with the platform default charset.
     */
    public boolean sendMessage(String sms, String mime) {
        if(SipService.localUri == null) {
            this.addHeader("Route", SipService.defaultRoute + ";lr");
        }

        if(!StringUtils.isNullOrEmpty(mime)) {
            this.addHeader("Content-Type", mime);
        } else {
            this.addHeader("Content-Type", "text/plain");
        }

        byte[] bytes = sms.getBytes();
        ByteBuffer payload = ByteBuffer.allocateDirect(bytes.length);
        payload.put(bytes);
        return this.messagingSession.send(payload, payload.capacity());
    }

    /**
     * Returns a fresh copy of the UTF-16BE bytes. When headers are given, they are prefixed by a
     * single length byte. For example, a two-byte header block and "hi" give seven bytes: 2, the
     * two header bytes, then 00 68 00 69.
     */
    private static byte[] encodeUtf16(String message, byte[] headers) throws UnsupportedEncodingException {
        byte[] bytes = message.getBytes("utf-16be");
        byte[] newMessage = bytes;
        if(headers != null) {
            // The first byte holds the length of the prepended header block
            newMessage = new byte[headers.length + bytes.length + 1];
            newMessage[0] = (byte)headers.length;
            System.arraycopy(headers, 0, newMessage, 1, headers.length);
            System.arraycopy(bytes, 0, newMessage, headers.length + 1, bytes.length);
        }
        byte[] sms = new byte[newMessage.length];
        System.arraycopy(newMessage, 0, sms, 0, newMessage.length);
        return sms;
    }

    /**
     * len counts bytes, not characters, so only the first len bytes of payLoad are decoded. The
     * result is re-encoded to UTF-8 and decoded again for byte logging. It returns null if the
     * charset is unsupported.
     */
    public static String decodeUtf16(int len, byte[] payLoad) {
        String sms = null;

        try
        {
            String ff=new String(payLoad,0,len,"utf-16be");
            byte[] myByteArray = ff.getBytes(Charset.forName("UTF-8"));
            sms = new String(myByteArray, Charset.forName("UTF-8"));
            for (byte b : myByteArray) {
            Logger2.info(LOG_TAG, String.format("inbound myByteArray  : %x", b));

            }
        }catch (UnsupportedEncodingException e) {
            Logger2.info(LOG_TAG, " UnsupportedEncodingException");
        }
        return sms;
    }

    /**
     * Builds an RP-DATA submit to the SMSC and falls back to sendPlainText when either phone
     * number cannot be found. The info block is 3 bytes (reference, emoji flag 3 or 0, retry flag
     * 1 or 0). It grows to 6, adding ttl, sequence number and encoding, only when
     * SmsSender.chunkState is set and VoLTE is enabled.
     */
    public boolean sendBinaryMessage(String text, String smsc, int msgId, boolean hasEmoji, boolean retry, byte ttl, byte encoding, byte sequence_number) {
        Logger2.info(LOG_TAG,
                "  Enter SendBinaryMessage : SMSC: " + smsc + " nativeMsgId:" + msgId+" text:"+text+" text len:"+text.length()+" hasEmoji: "+hasEmoji+"isretry"+retry
        );
        String defaultRemoteUri = this.getToUri();
        int smsInfoLen =  3;
        if(SmsSender.chunkState!=null) {

            CarrierRules app_lib = AppLibBridge.getAppLib();
            if(app_lib!=null && app_lib.isVolteEnabled()) {
                smsInfoLen = 6;
            }
        }

        Logger2.info(LOG_TAG, "   SendBinaryMessage : smsInfoLen= "+smsInfoLen);
        if (SipService.localUri == null) {
            this.addHeader("Route", SipService.defaultRoute + ";lr");
        }
        Logger2.info(LOG_TAG, "   SendBinaryMessage : dstSipUri "+defaultRemoteUri);
        // If the SMSC string holds no phone number, the user part of it as a SIP URI is used. The
        // source is looked up only once a destination exists.
        String dst = GeolocationUtils.extractPhoneNumber(smsc);
        if(dst==null) {
            SipUri sipUri = new SipUri(smsc);
            dst = sipUri.getUserName();
            Logger2.info(LOG_TAG, "No Valid phone number in " + smsc + " using UserName instead: " + dst);
            sipUri.delete();
        }
        String src = dst != null ? GeolocationUtils.extractPhoneNumber(defaultRemoteUri) : null;
        if (dst != null && src != null) {
            // From here on, the session's To URI is the SMSC rather than the original recipient,
            // and From is the account name.
            this.setToUri(smsc);

            this.setFromUri(SmartChatEngine.getInstance().getAccount().getAccountName());
            this.addCaps("+g.3gpp.smsip");

            this.removeHeader("language");
            byte[] outbound = null;
            try {
                outbound = encodeUtf16(text, (byte[])null);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            Logger2.info(LOG_TAG, "SendBinaryMessage outbound buffer : " + text);
            byte[] myByteArray = text.getBytes(Charset.forName("UTF-8"));
            Logger2.info(LOG_TAG, "payload.length : " + myByteArray.length);
            for (byte b : myByteArray) {
            Logger2.info(LOG_TAG, String.format("outbound myByteArray   : %x", b));

            }

            ByteBuffer payload = ByteBuffer.allocateDirect(outbound.length);
            payload.put(outbound);
            // A retry keeps the counter unchanged, so it reuses the current reference. For
            // example, after 255 the next new message wraps to 0 and is incremented to 1. The
            // value 255 is cast to the byte -1, which has the same bits.
            if (!retry) {
                // The message reference is a single byte and wraps around
                if (smsReference >= 255) {
                    smsReference = 0;
                }
                smsReference++;
            }

            // Layout: message reference, emoji flag, retry flag, then optionally ttl, sequence number, encoding
            byte[] smsInfo = new byte[smsInfoLen];
            smsInfo[0] = (byte)smsReference;
            if (hasEmoji) {
                smsInfo[1] = 3;
            } else {
                smsInfo[1] = 0;
            }

            if (retry) {
                smsInfo[2] = 1;
            } else {
                smsInfo[2] = 0;
            }
            if(smsInfoLen==6){
                smsInfo[3] = ttl;
                smsInfo[4] = sequence_number;
                smsInfo[5] = encoding;

            }
            Logger2.info(LOG_TAG, "smsInfo MR: "+smsInfo[0]);

            ByteBuffer info = ByteBuffer.allocateDirect(smsInfo.length);
            info.put(smsInfo);
            // The encoder receives both the raw text and the UTF-16BE payload. Its output length
            // sizes the direct buffer that is actually sent.
            RPMessage rpMsg = SMSEncoder.encodeSubmit(info, info.capacity(), dst, src, text, payload, payload.capacity());
            ByteBuffer payload2 = ByteBuffer.allocateDirect((int)rpMsg.getPayloadLength());
            long payloadLen = rpMsg.getPayload(payload2, payload2.capacity());
            Logger2.info(LOG_TAG, "SendBinaryMessage  GeoLocationXML:" + geolocationXml);
            // With Wi-Fi calling and a stored PIDF, the geolocation data is handed to the session
            // and no Content-Type is added here. Otherwise the 3GPP SMS content type is set.
            if (this.appConfig.isWifiCallingEnabled() && geolocationXml != null) {
                Logger2.info(LOG_TAG, "sendTextMessage:Geolocation Enabled");
                this.messagingSession.setGeolocationData(geolocationXml);
            }else {
                this.addHeader("Content-Type", "application/vnd.3gpp.sms");
            }

            Logger2.info(LOG_TAG, "SendBinaryMessage  payloadLength:" + payloadLen + " payload.capacity()" + payload2.capacity());
            // The reference is recorded before the send: the SMSC's RP-ACK can arrive, on the
            // stack's thread, before send returns.
            synchronized(smsReferenceMap) {
                smsReferenceMap.put(smsReference, msgId);
                Logger2.info(LOG_TAG, "NgnMessagingSession.SMS_MR:" + smsReference + " nativeMsgId:" + msgId);
            }

            synchronized(messageMap) {
                messageMap.put(smsReference, src);
            }
            boolean bRet = this.messagingSession.send(payload2, payloadLen);
            // The RPMessage wraps native memory and is freed once the send has copied out its
            // payload.
            rpMsg.delete();

            return bRet;
        } else {
            Logger2.info(LOG_TAG, String.format("SMSC=%s or RemoteUri=%s is invalid", smsc, defaultRemoteUri));
            return this.sendPlainText(text);
        }
    }

    /**
     * rejectType is sent as the SIP status code of the response line and rejectReason as its
     * phrase. The native ActionConfig is deleted before returning.
     */
    public boolean reject(int rejectType, String rejectReason) {
        Logger2.debug(LOG_TAG, "reject : sipCode : " + rejectType + " sipPhrase : " + rejectReason);
        Logger2.info(LOG_TAG, "rejectCall from connected state");
        boolean bRet = false;
        ActionConfig config = new ActionConfig();
        config.setResponseLine((short)rejectType, rejectReason);
        bRet = this.messagingSession.reject(config);
        config.delete();
        return bRet;
    }
}
