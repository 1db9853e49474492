/*
 * Builds and sends one network registration through the wrapped RegistrationSession. The
 * constructor sets expiry, media flags, feature tags and security headers once, from the
 * FeatureCaps passed in, preferences and the config store. register and registerDefault then add
 * access-network and geolocation data just before sending. Both record the current PANI in the
 * shared lastPaniValue first, then return false without sending while SipStack2 is not ready.
 * Headers go through the NgnCallSession base, except the geolocation headers, which are set
 * directly on the wrapped session.
 */
package com.selnevan.ello.ngn.call;

import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.registration.AppLibBridge;
import com.selnevan.ello.registration.RegistrationRules;
import com.selnevan.ello.registration.CallController;
import com.selnevan.ello.registration.PhoneUtils;
import com.selnevan.ello.ngn.services.Preferences;
import com.selnevan.ello.ngn.services.SipService;
import com.selnevan.ello.ngn.sip.SipStack2;
import com.selnevan.ello.ngn.util.GeolocationUtils;
import com.selnevan.ello.ngn.util.NgnConfig;
import com.ixvolia.ello.config2.ConfigStore;

import org.fenvavia.tinyWRAP.ActionConfig;
import org.fenvavia.tinyWRAP.RegistrationSession;
import org.fenvavia.tinyWRAP.SipSession;
import org.fenvavia.tinyWRAP.tmedia_srtp_mode_t;

/**
 * Session used to register with the network
 */
public class NgnRegistrationSession extends NgnCallSession {

    private static final String TAG = "SmartChat:NgnRegistrationSession";

    /**
     * Shared by all instances and overwritten at the start of every register or registerDefault
     * call, even when the stack is not ready; holds null when PhoneUtils.getPANI returns null.
     */
    public static String lastPaniValue;
    /**
     * Created once in the constructor and handed to the base class through getSipSession, so
     * base-class operations act on this same object.
     */
    private final RegistrationSession session;
    /**
     * Written only by the send paths, and only when wifi calling is enabled; otherwise it keeps
     * whatever value it last had.
     */
    public String geolocationData;

    /**
     * Creates new registration session
     */
    public NgnRegistrationSession(final NgnSipStack sipStack, final RegistrationRules.FeatureCaps featCapsSupp) {
        super(sipStack);
        Preferences prefMgr = SmartChatEngine.getInstance().getPreferences();
        this.session = new RegistrationSession(sipStack);
        // The compression compartment is copied from the stack, so this session shares the stack's
        // compartment rather than having its own.
        super.setSigCompCompartment(sipStack.getSigCompCompartment());
        // Expiry comes from the NETWORK_REGISTRATION_TIMEOUT preference, falling back to
        // NgnConfig.DEFAULT_REG_TIMEOUT when it is unset.
        this.session.setExpires(SmartChatEngine.getInstance().getPreferences().getInt2("NETWORK_REGISTRATION_TIMEOUT",
                NgnConfig.DEFAULT_REG_TIMEOUT));
        this.session.setSilentHangup(true);

        final CarrierRules mLibCapabilities = AppLibBridge.getAppLib();
        // Both branches set the flag explicitly, so the session always reflects the carrier rules
        // rather than a library default; the codec flag below follows the same pattern.
        if (mLibCapabilities.isAvpfInSdpUsed()) {
            Log2.Logger2.logInfo(TAG, "AVPF is set");
            session.setUseOfAVPFInSDP(true);
        } else {
            Log2.Logger2.logInfo(TAG, "AVPF is not set");
            session.setUseOfAVPFInSDP(false);
        }
        if (mLibCapabilities.isEnabled()) {
            Log2.Logger2.logInfo(TAG, "All Codecs is set");
            session.setCodecSettings(true);
        } else {
            Log2.Logger2.logInfo(TAG, "All Codecs is not set");
            session.setCodecSettings(false);
        }
        //along with the icsi tags the iari tag is sent
        if(featCapsSupp!=null) {
            // ICSI URNs are collected into one quoted, comma-separated value. With chat and wifi
            // calling both enabled it becomes "cpm.session,cpm.msg,cpm.deferred,mmtel" in full URN
            // form, wrapped in a single pair of quotes.
            String captags = "";
            Log2.Logger2.logDebug(TAG, "featCapsSupp.isChatFeatureEnabled : " + featCapsSupp.chatEnabled);
            if (featCapsSupp.chatEnabled) {
                super.addFeatureTag("+g.3gpp.iari-ref=\"urn%3Aurn-7%3A3gpp-application.ims.iari.rcse.im\"");
                captags+="\"urn%3Aurn-7%3A3gpp-service.ims.icsi.oma.cpm.session"+
                        ",urn%3Aurn-7%3A3gpp-service.ims.icsi.oma.cpm.msg"+
                        ",urn%3Aurn-7%3A3gpp-service.ims.icsi.oma.cpm.deferred";
            }
            Log2.Logger2.logDebug(TAG, "featCapsSupp.isWiFiCallingFeatureEnabled : " + featCapsSupp.wifiCallingEnabled);
            if (featCapsSupp.wifiCallingEnabled) {
                // The first URN added opens the quote; any later URN is prefixed with a comma
                // instead.
                if (captags.equalsIgnoreCase("")) {
                    captags += "\"urn%3Aurn-7%3A3gpp-service.ims.icsi.mmtel";
                } else {
                    captags += ",urn%3Aurn-7%3A3gpp-service.ims.icsi.mmtel";
                }
                // This global flag is set or cleared only when featCapsSupp is non-null; a null
                // caps object leaves its previous value untouched.
                RegistrationRules.CallFlags.csPending = true;

            } else {
                RegistrationRules.CallFlags.csPending = false;
            }
            //closing the tags with "
            if (!captags.equalsIgnoreCase("")) {
                captags+="\"";
            }
            Log2.Logger2.logDebug(TAG, "icsiRegistratrationTags : " + captags);
            // The q=0.1 tag travels only with icsi-ref. When neither chat nor wifi calling is
            // enabled, both tags are omitted.
            if (!captags.isEmpty()) {
                super.addFeatureTag("+g.3gpp.icsi-ref=" + captags);
                super.addFeatureTag("q=0.1");
            }
            Log2.Logger2.logDebug(TAG, "featCapsSupp.isElloCallingFeatureEnabled : " + featCapsSupp.elloCallingEnabled);
            if (featCapsSupp.elloCallingEnabled) {
                Log2.Logger2.logDebug(TAG, "isElloCallingFeatureEnabled : send the ipcall tag in registration request");
                super.addFeatureTag("+g.gsma.rcs.ipcall");
            }
            Log2.Logger2.logDebug(TAG, "featCapsSupp.isWiFiSMSEnabled : " + featCapsSupp.deregistered);
            // The smsip tag is driven by the caps object's deregistered field.
            if (featCapsSupp.deregistered) {
                Log2.Logger2.logDebug(TAG, "isWiFiSMSEnabled : send the sms tag in registration request");
                super.addFeatureTag("+g.3gpp.smsip");
            }
        }
        if(prefMgr.getBoolean("ISVIDEOECALLNABLED" ,
                NgnConfig.DEFAULT_VIDEO_ECALL_ENABLED)){
            super.addFeatureTag("video");
        }
        //this adds HO Feature capability
        int handoutStatus = prefMgr.getInt2("configAcs_HANDOUT_STATUS" ,
                NgnConfig.DEFAULT_HANDOUT_STATUS);
        // The wlan access-type tag is added whenever the preference value differs from
        // CallController.pendingCallCount; when they are equal, it is left out.
        if (handoutStatus != CallController.pendingCallCount) {
            Log2.Logger2.logDebug(TAG, "Handout enabled; so including HO Feature Cap");
            super.addFeatureTag("+g.3gpp.accesstype=\"wlan\"");
        } else {
            Log2.Logger2.logDebug(TAG, "Handout disabled --not including HO Feature Cap");
        }
        // These tags are added regardless of caps or preferences.
        super.addFeatureTag("reg-id=1");

        super.addFeatureTagWithValue("+sip.instance", PhoneUtils.getSipInstance());
        String sRTP_mode = ConfigStore.Security.getSrtpMode();
        final boolean secagree_tls = SmartChatEngine.getInstance().getPreferences().getBoolean("NETWORK_USE_SECAGREE_TLS",
                NgnConfig.DEFAULT_SECAGREE_TLS);

        Log2.Logger2.logDebug("SmartChat/NgnSipStack", "secAgreeTLS Status: " + secagree_tls);
        Log2.Logger2.logDebug("SmartChat/NgnSipStack", "secAgreeSRTP Status: " + sRTP_mode);
        // security headers with mediasec in Require and Proxy-Require
        boolean sHPresent = ConfigStore.Security.isSecurityHeadersUsed();
        // The branches are tested in order, so at most one header set is added. For example, with
        // security headers on, secagree TLS on, SRTP mandatory and the first flag off, the second
        // branch gives Security-Client "tls,sdes-srtp;mediasec" and Require "sec-agree". With
        // security headers off, no branch applies.
        if (ConfigStore.Security.isEricSecurityHdrsEnabled()
                && sHPresent &&
                sRTP_mode.equalsIgnoreCase(tmedia_srtp_mode_t
                        .tmedia_srtp_mode_mandatory.toString())) {
            super.addHeader("Security-Client", "sdes-srtp" + ";"
                    + "mediasec");
            super.addHeader("Require", "mediasec");
            super.addHeader("Proxy-Require", "mediasec");
        }
        // secAgree + sRTP
        else if (sHPresent &&
                secagree_tls &&
                sRTP_mode.equalsIgnoreCase(tmedia_srtp_mode_t
                        .tmedia_srtp_mode_mandatory.toString())) {
            super.addHeader("Security-Client", "tls" + "," + "sdes-srtp" + ";"
                    + "mediasec");
            super.addHeader("Require", "sec-agree");
            super.addHeader("Proxy-Require", "sec-agree");
        }
        // only sRTP
        else if (sHPresent&&sRTP_mode.equalsIgnoreCase(tmedia_srtp_mode_t
                .tmedia_srtp_mode_mandatory.toString())) {
            super.addHeader("Security-Client", "sdes-srtp" + ";"
                    + "mediasec");
            super.addHeader("Require", "mediasec");
            super.addHeader("Proxy-Require", "mediasec");
        }
        // only secAgree
        else if (sHPresent&&secagree_tls ) {
            super.addHeader("Require", "sec-agree");
            super.addHeader("Security-Client", "tls");
            super.addHeader("Proxy-Require", "sec-agree");
        }
    }

    /**
     * Sends the registration with the given action config. Unlike registerDefault, it does not
     * pass PANI or PLANI to the session through setPaniPlani.
     */
    public boolean register(ActionConfig config) {
        final Preferences prefMgr = SmartChatEngine.getInstance().getPreferences();
        CarrierRules appLib = AppLibBridge.getAppLib();

        boolean ret;
        String xmlPidf;

        String paniValue=PhoneUtils.getPANI();
        lastPaniValue=paniValue;

        if(!SipStack2.isReady()){
            Log2.Logger2.logDebug(TAG, "register returning false as sip stack state is invalid ");
            return false;
        }
        // adding PANI and PLANI headers
        if(paniValue!=null) {
            Log2.Logger2.logDebug(TAG, "PANI headerValue : " + paniValue);
            super.addHeader("P-Access-Network-Info", paniValue);
            // PLANI is looked up only when the PANI value contains i-wlan-node-id. It is added
            // under the header name returned by appLib.getPassword().
            if(paniValue.contains("i-wlan-node-id")){
                String plaNiValue=PhoneUtils.getPLANI();
                if(plaNiValue!=null) {
                    super.addHeader(appLib.getPassword(), plaNiValue);
                    Log2.Logger2.logDebug(TAG, "Added PLANI value is " + plaNiValue);
                } else {
                    Log2.Logger2.logDebug(TAG, "Not able to read the PLANI value");
                }
            }
        }
        // When wifi calling is enabled, a PIDF body is built from the current location, the
        // configured realm and a number taken from that location data. The number and realm also
        // form the Geolocation cid, as "<cid:number@realm>".
        if(appLib.isWifiCallingEnabled()) {
            Log2.Logger2.logInfo(TAG, "Geolocation supported");
            this.session.setGeoLocationSupport(true);
            xmlPidf = GeolocationUtils.getCurrentLocation();
            String reamlName = prefMgr.getString("configAcs_NETWORK_REALM", NgnConfig.DEFAULT_NETWORK_REALM);
            String imsi = PhoneUtils.getE164Number(xmlPidf);
            geolocationData = PhoneUtils.getGeolocationPidf(xmlPidf, reamlName, imsi);
            // A null PIDF turns geolocation support back off, even though it was switched on
            // above.
            if (geolocationData != null) {
                this.session.setGeolocationData(geolocationData);
                session.addHeader("Geolocation-Routing", "yes");
                session.addHeader("Geolocation", "<cid:"+ imsi + "@" + reamlName + ">");
                session.addHeader("Content-Type", "application/pidf+xml");
            } else {
                Log2.Logger2.logInfo(TAG, "Geolocation  not supported");
                this.session.setGeoLocationSupport(false);
            }
        } else {
            Log2.Logger2.logInfo(TAG, "Geolocation  not supported");
            this.session.setGeoLocationSupport(false);
        }
        ret = session.register_(config);
        return ret;
    }
    @Override
    protected SipSession getSipSession() {
        return session;
    }

    public boolean reject() {
        return session.reject();
    }

    public SessionState getState() {
        return getSessionState();
    }

    /**
     * Same flow as register, but it also hands PANI and PLANI to the wrapped session and sends
     * without an action config.
     */
    public boolean registerDefault() {
        final Preferences prefMgr = SmartChatEngine.getInstance().getPreferences();
        CarrierRules appLib = AppLibBridge.getAppLib();
        boolean ret;
        String xmlPidf;
        String paniValue=PhoneUtils.getPANI();
        lastPaniValue=paniValue;

        if(!SipStack2.isReady()){
            Log2.Logger2.logDebug(TAG, "register returning false as sip stack state is invalid ");
            return false;
        }
        // adding PANI and PLANI headers
        if(paniValue!=null) {
            Log2.Logger2.logDebug(TAG, "PANI headerValue : " + paniValue);
            super.addHeader("P-Access-Network-Info", paniValue);
            String plaNiValue=null;
            if(paniValue.contains("i-wlan-node-id")){
                plaNiValue=PhoneUtils.getPLANI();
                if(plaNiValue!=null) {
                    super.addHeader(appLib.getPassword(), plaNiValue);
                    Log2.Logger2.logDebug(TAG, "Added PLANI value is " + plaNiValue);
                } else {
                    Log2.Logger2.logDebug(TAG, "Not able to read the PLANI value");
                }
            }
            // plaNiValue stays null here unless the PANI names a WLAN node and PhoneUtils.getPLANI
            // returns a value.
            session.setPaniPlani(paniValue,plaNiValue);
        }
        if(appLib.isWifiCallingEnabled()) {
            Log2.Logger2.logInfo(TAG, "Geolocation supported");
            this.session.setGeoLocationSupport(true);
            xmlPidf = GeolocationUtils.getCurrentLocation();
            String reamlName = prefMgr.getString("configAcs_NETWORK_REALM", NgnConfig.DEFAULT_NETWORK_REALM);
            String imsi = PhoneUtils.getE164Number(xmlPidf);
            geolocationData = PhoneUtils.getGeolocationPidf(xmlPidf, reamlName, imsi);
            if (geolocationData != null) {
                this.session.setGeolocationData(geolocationData);
                session.addHeader("Geolocation-Routing", "yes");
                session.addHeader("Geolocation", "<cid:"+ imsi + "@" + reamlName + ">");
                session.addHeader("Content-Type", "application/pidf+xml");
            } else {
                Log2.Logger2.logInfo(TAG, "Geolocation  not supported");
                this.session.setGeoLocationSupport(false);
            }
        } else {
            Log2.Logger2.logInfo(TAG, "Geolocation  not supported");
            this.session.setGeoLocationSupport(false);
        }
        ret = session.register_();
        return ret;
    }



    /**
     * Delegates removal of the binding directly to the wrapped session; no headers are added
     * first.
     */
    public boolean unregister() {
        return session.unRegister();
    }

}
