/*
 * Translates dotted parameter paths, such as "TOKEN.token" or
 * "APPLICATION.IMS-Settings.Private_User_Identity", into the key names the app stores those values
 * under, through a fixed one-way lookup table. The table is built once, in the private
 * constructor, and held in one shared instance that getInstance creates on its first call. After
 * that, callers only read it through getConfigKey, which returns the mapped name or null. No
 * method adds, removes or changes entries after construction, so the table's contents are fixed
 * for the life of the process.
 */
package com.ixvolia.ello.config2;

import android.content.Context;

import com.ixvolia.ello.R;

import java.util.HashMap;

/**
 * Holds the path-to-key table. The class is final and its constructor private, so getInstance is
 * the only way to obtain it.
 */
public final class ImsConfigKeys {

    /**
     * Maps each incoming dotted path to the local key name. Lookups are exact and case-sensitive:
     * "TOKEN.Token" would not match "TOKEN.token".
     */
    private  HashMap<String,String> keyMap;
    /**
     * Created lazily by getInstance and then reused for every later call.
     */
    private static ImsConfigKeys instance;

    /**
     * Fills the whole table at once. The Context is read only by the one entry whose value comes
     * from a string resource. The Context is not kept after the constructor returns.
     */
    private ImsConfigKeys(Context context){

        // There are 87 puts below. HashMap rounds an initial capacity of 87 up to a 128-slot
        // table, and with the default 0.75 load factor that allows 96 entries before it grows, so
        // filling the table never triggers a resize. If entries are added past 96, the map will
        // simply grow.
        keyMap=new HashMap<>(87);

        // Each put links one path to one key name. The order of the puts has no effect on lookups.
        // If a path were repeated, the later put would silently replace the earlier value.
        keyMap.put("APPLICATION.IMS-Settings.APPAUTH.AuthType", "configAcs_IMS_AUTH_TYPE");
        keyMap.put("APPLICATION.IMS-Settings.APPAUTH.Realm", "configAcs_NETWORK_REALM");
        // This is the only value read from resources rather than written out as a literal. The
        // stored key name therefore depends on the string resource the Context resolves when the
        // instance is first built.
        keyMap.put("APPLICATION.IMS-Settings.APPAUTH.UserName", context.getString(R.string.configAcs_IDENTITY_DISPLAY_NAME_key));
        keyMap.put("APPLICATION.IMS-Settings.APPAUTH.UserPwd", "configAcs_IDENTITY_PASSWORD");
        keyMap.put("APPLICATION.IMS-Settings.KINETOEXT.ACCESS_NETWORK_INFO.AccessType", "configAcs_ACCESS_TYPE");
        keyMap.put("APPLICATION.IMS-Settings.KINETOEXT.ACCESS_NETWORK_INFO.DefaultCellIdentity", "configAcs_NETWORK_CELL_ID");
        keyMap.put("APPLICATION.IMS-Settings.KINETOEXT.ACCESS_TRANSFER.HandoutToCS", "configAcs_HANDOUT_STATUS");
        keyMap.put("APPLICATION.IMS-Settings.KINETOEXT.ACCESS_TRANSFER.HandoutToCSDlJitter", "configAcs_HANDOUT_JITTER_THRESHOLD");
        keyMap.put("APPLICATION.IMS-Settings.KINETOEXT.ACCESS_TRANSFER.HandoutToCSDlPktLoss", "configAcs_HANDOUT_PACKET_LOSS_THRESHOLD");
        keyMap.put("APPLICATION.IMS-Settings.KINETOEXT.ACCESS_TRANSFER.HandoutToCSRoamingAuth", "configAcs_HO_ROAMING_AUTH_VAL");
        keyMap.put("APPLICATION.IMS-Settings.KINETOEXT.ACCESS_TRANSFER.HandoutToCSWiFiRSSI", "configAcs_THRESHOLD_HANDOUT_WIFI_RSSI");
        keyMap.put("APPLICATION.IMS-Settings.KINETOEXT.ACCESS_TRANSFER.SessionTransferIdentifier", "configAcs_STI");
        keyMap.put("APPLICATION.IMS-Settings.KINETOEXT.AUDIO.AudioMode", "configAcs_AUDIO_MODE");
        keyMap.put("APPLICATION.IMS-Settings.KINETOEXT.AUDIO.HandsetUplinkAudioGain", "configAcs_UL_AUDIO_GAIN");
        // Unlike the other literal values here, this key name has no configAcs_ prefix. Code that
        // reads the stored value must use exactly this name.
        keyMap.put("APPLICATION.IMS-Settings.KINETOEXT.CERTIFICATE.SBCCert_URL", "SECURITY_TLS_CA_FILE_NAME");
        keyMap.put("APPLICATION.IMS-Settings.KINETOEXT.CERTIFICATE.SeGWCert_URL", "configAcs_SeGWCert_URL");
        keyMap.put("APPLICATION.IMS-Settings.KINETOEXT.CSFallbackAuth", "configAcs_CS_FALLBACK");
        keyMap.put("APPLICATION.IMS-Settings.KINETOEXT.DSCP.DSCPMarking", "configAcs_DSCP_VALUE");
        keyMap.put("APPLICATION.IMS-Settings.KINETOEXT.DSCP.RTMediaDSCP", "configAcs_RTPMediaDSCP");
        keyMap.put("APPLICATION.IMS-Settings.KINETOEXT.DSCP.SIPSignallingDSCP", "configAcs_SIPSignallingDSCP");
        keyMap.put("APPLICATION.IMS-Settings.KINETOEXT.IMS_CONFERENCING.Conference_Factory_URI", "configAcs_WIFI_CALLING_CONFERENCE_FACT_URI");
        keyMap.put("APPLICATION.IMS-Settings.KINETOEXT.IMS_CONFERENCING.MaxUsers", "configAcs_IMS_CONFERENCE_MAX_USERS");
        keyMap.put("APPLICATION.IMS-Settings.KINETOEXT.IPSEC.AccessPointName", "configAcs_IPSEC_IDr");
        keyMap.put("APPLICATION.IMS-Settings.KINETOEXT.IPSEC.DPDIdleTimer", "configAcs_IDLE_DPD");
        keyMap.put("APPLICATION.IMS-Settings.KINETOEXT.IPSEC.EAP.EAPIdentity", "configAcs_IPSEC_IDi");
        keyMap.put("APPLICATION.IMS-Settings.KINETOEXT.IPSEC.EAP.EAPMethod", "configAcs_EAPMethod");
        keyMap.put("APPLICATION.IMS-Settings.KINETOEXT.IPSEC.EAP.EAPPwd", "configAcs_EAPPwd");
        keyMap.put("APPLICATION.IMS-Settings.KINETOEXT.IPSEC.ESP.ESPEncryptionAlgorithm", "configAcs_ESPEncryptionAlgorithm");
        keyMap.put("APPLICATION.IMS-Settings.KINETOEXT.IPSEC.ESP.ESPIntegrityAlgorithm", "configAcs_ESPIntegrityAlgorithm");
        keyMap.put("APPLICATION.IMS-Settings.KINETOEXT.IPSEC.ESP.ESPKeyLifetime", "configAcs_ESPLifeTime");
        keyMap.put("APPLICATION.IMS-Settings.KINETOEXT.IPSEC.IKE.IKEDiffieHellmanGroup", "configAcs_IKEDiffieHellmanGroup");
        keyMap.put("APPLICATION.IMS-Settings.KINETOEXT.IPSEC.IKE.IKEEncryptionAlgorithm", "configAcs_IKEEncryptionAlgorithm");
        keyMap.put("APPLICATION.IMS-Settings.KINETOEXT.IPSEC.IKE.IKEIntegrityAlgorithm", "configAcs_IKEIntegrityAlgorithm");
        keyMap.put("APPLICATION.IMS-Settings.KINETOEXT.IPSEC.IKE.IKEKeyLifetime", "configAcs_IKELifeTime");
        keyMap.put("APPLICATION.IMS-Settings.KINETOEXT.IPSEC.IKE.IKEPseudorandomFunction", "configAcs_IKEPseudorandomFunction");
        keyMap.put("APPLICATION.IMS-Settings.KINETOEXT.IPSEC.SeGW_Address", "configAcs_IPSEC_FQDN");
        keyMap.put("APPLICATION.IMS-Settings.KINETOEXT.MULTIMEDIA_MESSAGING.MMSC_URL", "configAcs_MMSC_URL_CONFIG_SETTINGS");
        keyMap.put("APPLICATION.IMS-Settings.KINETOEXT.MULTIMEDIA_MESSAGING.MMS_MaxSize", "configAcs_MMS_MAX_FILE_SIZE_CONFIG_SETTINGS");
        keyMap.put("APPLICATION.IMS-Settings.KINETOEXT.MULTIMEDIA_MESSAGING.MMS_Port", "configAcs_MMS_PORT_CONFIG_SETTINGS");
        keyMap.put("APPLICATION.IMS-Settings.KINETOEXT.MULTIMEDIA_MESSAGING.MMS_Proxy", "configAcs_MMS_PROXY_CONFIG_SETTINGS");
        keyMap.put("APPLICATION.IMS-Settings.KINETOEXT.MULTIMEDIA_MESSAGING.WiFiMMSAuth", "configAcs_WIFI_MMS_AUTH");
        keyMap.put("APPLICATION.IMS-Settings.KINETOEXT.MULTIMEDIA_MESSAGING.WiFiMMSC_URL", "configAcs_WIFI_MMS_URL");
        keyMap.put("APPLICATION.IMS-Settings.KINETOEXT.MULTIMEDIA_MESSAGING.WiFiMMS_Port", "configAcs_WIFI_MMS_PORT");
        keyMap.put("APPLICATION.IMS-Settings.KINETOEXT.MULTIMEDIA_MESSAGING.WiFiMMS_Proxy", "configAcs_WIFI_MMS_PROXY");
        keyMap.put("APPLICATION.IMS-Settings.KINETOEXT.MULTIMEDIA_MESSAGING.WiFiMMS_Pwd", "configAcs_WIFI_MMS_PWD");
        keyMap.put("APPLICATION.IMS-Settings.KINETOEXT.MULTIMEDIA_MESSAGING.WiFiMMS_TransportProto", "configAcs_WIFI_MMS_PROTO");
        keyMap.put("APPLICATION.IMS-Settings.KINETOEXT.MULTIMEDIA_MESSAGING.WiFiMMS_UserName", "configAcs_WIFI_MMS_USERNAME");
        keyMap.put("APPLICATION.IMS-Settings.KINETOEXT.PCSCFPort", "configAcs_NETWORK_PCSCF_PORT");
        keyMap.put("APPLICATION.IMS-Settings.KINETOEXT.PullbackAuth", "configAcs_PULL_BACK_SERVICE");
        keyMap.put("APPLICATION.IMS-Settings.KINETOEXT.ROVING.MMICommandRouting", "configAcs_MMICOMMAND_ROUTING");
        keyMap.put("APPLICATION.IMS-Settings.KINETOEXT.ROVING.MMICommandRoveOutTime", "configAcs_MMICOMMAND_ROVEOUT_TIME");
        keyMap.put("APPLICATION.IMS-Settings.KINETOEXT.ROVING.SuppServCommandRouting", "configAcs_SUPPSERVCOMMAND_ROUTING");
        keyMap.put("APPLICATION.IMS-Settings.KINETOEXT.ROVING.USSDCommandRouting", "configAcs_USSDCOMMAND_ROUTING");
        keyMap.put("APPLICATION.IMS-Settings.KINETOEXT.ROVING.roveInCellularRSSI", "configAcs_THRESHOLD_ROVEIN_CELLULAR_ENGMENU");
        keyMap.put("APPLICATION.IMS-Settings.KINETOEXT.ROVING.roveInTimer", "configAcs_NETWORK_HYSTERESIS_TIMER");
        keyMap.put("APPLICATION.IMS-Settings.KINETOEXT.ROVING.roveInWiFiRSSI", "configAcs_THRESHOLD_ROVEIN_CONFIG_SETTINGS");
        keyMap.put("APPLICATION.IMS-Settings.KINETOEXT.ROVING.roveOutSmsAddress", "configAcs_ROVEOUT_SMS_ADDRESS");
        keyMap.put("APPLICATION.IMS-Settings.KINETOEXT.ROVING.roveOutWiFiRSSI", "configAcs_THRESHOLD_ROVEOUT_CONFIG_SETTINGS");
        keyMap.put("APPLICATION.IMS-Settings.KINETOEXT.SM-SC_Uri", "configAcs_SMS_SC_URI_CONFIG_PREFS");
        keyMap.put("APPLICATION.IMS-Settings.KINETOEXT.SecondaryIMSI", "configAcs_ACTIVATION_SECONDARY_IMSI");
        keyMap.put("APPLICATION.IMS-Settings.KINETOEXT.TLSPort", "configAcs_NETWORK_TLS_PORT");
        keyMap.put("APPLICATION.IMS-Settings.KINETOEXT.Timer_CW", "configAcs_CALL_WAITING_TIME");
        keyMap.put("APPLICATION.IMS-Settings.KINETOEXT.Timer_TR1M", "configAcs_RP_ACK_TIMER_CONFIG_PREFS");
        keyMap.put("APPLICATION.IMS-Settings.KINETOEXT.VoicemailNumber", "configAcs_VOICE_MAIL_NUMBER");
        keyMap.put("APPLICATION.IMS-Settings.LBO_P-CSCF_Address.Address", "configAcs_NETWORK_PCSCF_HOST");
        keyMap.put("APPLICATION.IMS-Settings.Private_User_Identity", "configAcs_IDENTITY_IMPI");
        keyMap.put("APPLICATION.IMS-Settings.Public_User_Identity_List.Public_User_Identity", "configAcs_IDENTITY_IMPU");
        keyMap.put("APPLICATION.IMS-Settings.SMS_Over_Data_Networks_Indication", "configAcs_SMS_OVER_DC");
        keyMap.put("APPLICATION.IMS-Settings.SMS_Over_IP_Networks_Indication", "configAcs_SMS_OVER_IP");
        keyMap.put("APPLICATION.IMS-Settings.SMS_SegmentSize", "configAcs_SMS_SEGMENT_SIZE");
        // Entries from here to the CLIENT_VERS entry cover the RCSe-Settings branch. They follow
        // the same path-to-key pattern as the IMS-Settings entries above.
        keyMap.put("APPLICATION.RCSe-Settings.IM.conf-fcty-uri", "configAcs_RCS_CONF_FACT");
        keyMap.put("APPLICATION.RCSe-Settings.KINETOEXT.DiscoveryAuth", "configAcs_SERVICE_DISCOVERY_ENGMENU_PREFS");
        keyMap.put("APPLICATION.RCSe-Settings.KINETOEXT.LocationInfoAuth", "configAcs_LOCATION_INFO_AUTH");
        keyMap.put("APPLICATION.RCSe-Settings.KINETOEXT.NetworkName", "configAcs_NETWORK_NAME");
        keyMap.put("APPLICATION.RCSe-Settings.KINETOEXT.VoiceCallAuth", "configAcs_WIFI_CALLING_SERVICE");
        keyMap.put("APPLICATION.RCSe-Settings.KINETOEXT.discoveryPwd", "configAcs_DISCOVER_PASSWORD");
        keyMap.put("APPLICATION.RCSe-Settings.KINETOEXT.discoveryServer", "configAcs_DISCOVERY_URL");
        keyMap.put("APPLICATION.RCSe-Settings.OTHER.transportProto.wifiRTMedia", "configAcs_SECURITY_SRTP_MODE");
        keyMap.put("APPLICATION.RCSe-Settings.OTHER.transportProto.wifiSignalling", "configAcs_NETWORK_TRANSPORT");
        keyMap.put("APPLICATION.RCSe-Settings.SERVICES.ChatAuth", "configAcs_CHAT_SERVICE_ENGMENU_PREFS");
        keyMap.put("APPLICATION.RCSe-Settings.SERVICES.GroupChatAuth", "configAcs_GROUP_CHAT_SERVICE_ENGMENU_PREFS");
        keyMap.put("APPLICATION.RCSe-Settings.SERVICES.rcsIPVoiceCallAuth", "configAcs_ELLO_CALLING_SERVICE");
        // The remaining five paths are short top-level groups (CLIENT_VERS, TOKEN, VERS) rather
        // than APPLICATION subtrees. For example, "VERS.version" looks up to
        // "configAcs_ACTIVATION_VERSION".
        keyMap.put("CLIENT_VERS.expiry", "configAcs_ACTIVATION_EXPIRY");
        keyMap.put("TOKEN.token", "configAcs_ACTIVATION_TOKEN");
        keyMap.put("TOKEN.validity", "configAcs_ACTIVATION_TOKEN_VALIDITY_TIMER");
        keyMap.put("VERS.validity", "configAcs_ACTIVATION_VERSION_VALIDITY_TIMER");
        keyMap.put("VERS.version", "configAcs_ACTIVATION_VERSION");
    }

    /**
     * Builds the instance on the first call, then returns that same object every time. Only the
     * Context passed on the first call is used. Later calls ignore their argument, so a different
     * Context cannot change the resource-based entry once the table is built.
     */
    public static ImsConfigKeys getInstance(Context context){
        if(instance==null){
            instance = new ImsConfigKeys(context);
        }
        return instance;
    }

    /**
     * Returns the mapped key name for an exact path, or null if the path is not in the table. A
     * null argument also gives null, because no null key is ever stored. For example,
     * "TOKEN.validity" gives "configAcs_ACTIVATION_TOKEN_VALIDITY_TIMER", while an unknown path
     * such as "TOKEN.other" gives null, so callers must handle a null result.
     */
    public String getConfigKey(String key){
        return keyMap.get(key);
    }

}
