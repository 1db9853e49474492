/*
 * Builds one shared table that maps each setting key to the Validator object registered for that
 * setting. The private constructor fills the table once. getInstance creates the registry lazily
 * on its first call and then hands out the same instance. The Context from that first call is used
 * only to resolve a single key from a string resource and is not stored. Each entry pairs a key
 * with a validator chosen by the value's kind: boolean, int, long, float, string, string set, list
 * of choices drawn from array resources, or enum type name. Some entries also carry bounds or
 * extra rule objects. Nothing shown modifies the map after construction, so get returns the same
 * Validator instance for a key on every call.
 */
package com.ixvolia.ello.config2;

import android.content.Context;

import com.rbbn.wfc.R;
import com.ixvolia.ello.validation.BooleanValidator;
import com.ixvolia.ello.validation.EnumValidator;
import com.ixvolia.ello.validation.FloatValidator;
import com.ixvolia.ello.validation.IntegerListValidator;
import com.ixvolia.ello.validation.IntegerValidator;
import com.ixvolia.ello.validation.LongValidator;
import com.ixvolia.ello.validation.StringListValidator;
import com.ixvolia.ello.validation.StringMultiSelectListValidator;
import com.ixvolia.ello.validation.StringSetValidator;
import com.ixvolia.ello.validation.StringSetValidator2;
import com.ixvolia.ello.validation.StringValidator;
import com.ixvolia.ello.validation.Validator;
import com.ixvolia.ello.validation.rule.AddressValidator;
import com.ixvolia.ello.validation.rule.ExpiryValidator;
import com.ixvolia.ello.validation.rule.HostValidator;
import com.ixvolia.ello.validation.rule.ImpiValidator;
import com.ixvolia.ello.validation.rule.PortValidator;
import com.ixvolia.ello.validation.rule.SafeTextRule;
import com.ixvolia.ello.validation.rule.SipUriRule;
import com.ixvolia.ello.validation.rule.SipUriValidator;
import com.ixvolia.ello.validation.rule.TokenValidator;
import com.ixvolia.ello.validation.rule.UrlValidator;
import com.ixvolia.ello.validation.rule.ZipCodeRule;

import java.util.HashMap;

/***
 * A registry for application settings consisting of
 * the key of the setting and the validator for this setting.
 */
public final class ConfigRegistry {

    /**
     * The single registry for the process, held in a static field. It stays null until the first
     * getInstance call builds it, and it is never reset in the code shown, so every later caller
     * shares the validators created then.
     */
    private static ConfigRegistry instance = null;

    /**
     * The initial capacity of 329 equals the number of put calls in the constructor. HashMap
     * rounds this up to a 512-slot table, and with the default 0.75 load factor its resize
     * threshold is 384, so filling the map never triggers a rehash. Keys are matched exactly and
     * case-sensitively by String.equals.
     */
    private HashMap<String,Validator> settings = new HashMap<>(329);

    /**
     * Only the first call constructs the registry, and it must pass a non-null Context because the
     * constructor calls ctx.getString. Every later call returns the cached instance and ignores
     * its argument. A different Context, or even null, therefore has no effect once the registry
     * exists, and the resource-based key stays the one resolved on the first call.
     */
    public static ConfigRegistry getInstance(Context ctx) {
        if(instance == null) {
            instance = new ConfigRegistry(ctx);
        }
        return instance;
    }

    /**
     * Each put registers one validator under one key. Because HashMap.put replaces the value on a
     * repeated key, a key written twice would keep only the later validator. Apart from that, the
     * order of the puts has no effect on lookups. Every put from here down to ask_to_enable passes
     * 9999 as its last argument.
     */
    private ConfigRegistry(Context ctx) {
        // Long settings take explicit bounds, and here they are Long.MIN_VALUE and Long.MAX_VALUE,
        // the whole long range. Integer settings further down follow the same pattern with
        // Integer.MIN_VALUE and Integer.MAX_VALUE unless narrower bounds are written.
        settings.put("ABSOLUTETIME_VERSIONVAL",new LongValidator(Long.MIN_VALUE,Long.MAX_VALUE,false,9999));
        settings.put("ABSOLUTE_ACTIVATION_TOKEN_VALIDITY_TIMER",new LongValidator(Long.MIN_VALUE,Long.MAX_VALUE,false,9999));
        settings.put("ABSOLUTE_TIME_CDEXPIRY",new LongValidator(Long.MIN_VALUE,Long.MAX_VALUE,false,9999));
        settings.put("ACTIVATION_DATE",new LongValidator(Long.MIN_VALUE,Long.MAX_VALUE,false,9999));
        // StringValidator takes two leading numbers, 0 and 1024 for most keys, followed by a
        // boolean that is true for some keys and false for others. Keys using the same numbers can
        // still differ in that boolean, as CALL_STN_NUMBER and CALL_STN_REMOTENUMBER do.
        settings.put("ACTIVATION_IMSI",new StringValidator(0,1024,true,9999));
        settings.put("ACTIVATION_MAX_GROUP_RECIPIENTS",new IntegerValidator(Integer.MIN_VALUE,Integer.MAX_VALUE,false,9999));
        // StringSetValidator2 takes numeric arguments shaped like StringValidator's (0, 1024,
        // boolean, int). StringSetValidator, used for MEDIA_CODECS, instead takes two array
        // resource IDs.
        settings.put("ACTIVATION_OVER_CELLULAR_ADDRESS",new StringSetValidator2(0,1024,true,9999));
        settings.put("ACTIVATION_OVER_INTERNET_ADDRESS",new StringSetValidator2(0,1024,true,9999));
        // This is the only StringSetValidator2 entry given an extra rule object, a ZipCodeRule
        // passed after the usual four arguments. The other set keys pass no rule.
        settings.put("ACTIVATION_PLMN_LIST",new StringSetValidator2(0,1024,true,9999, new ZipCodeRule()));
        // BooleanValidator takes just the trailing int, with no bounds or boolean flag.
        settings.put("ACTIVATION_STATUS",new BooleanValidator(9999));
        settings.put("ACTIVE_REFRESH_TIMER",new IntegerValidator(Integer.MIN_VALUE,Integer.MAX_VALUE,false,9999));
        settings.put("AOC_INITIAL_ACTIVATION_CONFIGPULL_STATUS",new BooleanValidator(9999));
        settings.put("CALL_DIRECTION",new BooleanValidator(9999));
        settings.put("CALL_DURATION",new LongValidator(Long.MIN_VALUE,Long.MAX_VALUE,false,9999));
        settings.put("CALL_STN_NUMBER",new StringValidator(0,1024,false,9999));
        settings.put("CALL_STN_REMOTENUMBER",new StringValidator(0,1024,true,9999));
        settings.put("CAMERA_PERMISSION_REQ_FIRST_TIME",new BooleanValidator(9999));
        // This is the only StringMultiSelectListValidator in the table, and it receives the same
        // carrier-specific array resource as both of its array arguments.
        settings.put("CAMERA_RESOLUTION",new StringMultiSelectListValidator(R.array.CARRIER_SPECIFIC_SUPPORTED_RESOLUTION,R.array.CARRIER_SPECIFIC_SUPPORTED_RESOLUTION,false,9999));
        settings.put("CHAT_SERVICE_CONFIG_PREFS", new BooleanValidator(9999));
        settings.put("CHAT_SERVICE_SETTINGS_PREFS", new BooleanValidator(9999));
        settings.put("CONFIG_PULL_ACCESS_ERROR",new BooleanValidator(9999));
        settings.put("CONFIG_PUSH_TEXT",new StringValidator(0,1024,false,9999));
        // StringListValidator receives two array resource IDs. Here, and for several other keys,
        // one array is passed twice. Keys such as LOG_DESTINATION and NETWORK_IP_VERSION instead
        // pass an _entries array first and a separate _entryValues array second. Editing either
        // array changes what the validator is built from.
        settings.put("CURRENT_ACTIVATION_MODE",new StringListValidator(R.array.config_CURRENT_ACTIVATION_MODE_entries, R.array.config_CURRENT_ACTIVATION_MODE_entries,false,9999));
        settings.put("DEACTIVATE_SC_VOLTE_COEXISTS",new BooleanValidator(9999));
        settings.put("DISABLE_CERT_CHECK",new BooleanValidator(9999));
        settings.put("DISABLE_CERT_CHECK_4MMS",new BooleanValidator(9999));
        settings.put("DISABLE_HOSTNAME_CHECK",new BooleanValidator(9999));
        settings.put("DISABLE_HOSTNAME_CHECK_4MMS",new BooleanValidator(9999));
        settings.put("DISCOVERY_AUTH_CONFIRMATION",new BooleanValidator(9999));
        settings.put("DISCOVERY_STATUS",new BooleanValidator(9999));
        settings.put("DISCOVER_ADDED_CONTACTS",new StringValidator(0,1024,false,9999));
        settings.put("DISCOVER_DELETED_CONTACTS",new StringValidator(0,1024,false,9999));
        settings.put("DISCOVER_MSISDN",new StringValidator(0,1024,false,9999));
        // IntegerListValidator takes a single array resource. The same
        // config_handset_audio_gain_entries array is also given to configAcs_UL_AUDIO_GAIN, so
        // changing that array affects both keys. Most other integer-list keys pass an _entryValues
        // array instead of an _entries array.
        settings.put("DL_AUDIO_GAIN",new IntegerListValidator(R.array.config_handset_audio_gain_entries, false,9999));
        settings.put("ELLO_APP_VERSION",new IntegerValidator(Integer.MIN_VALUE,Integer.MAX_VALUE,false,9999));
        settings.put("ELLO_APP_VERSION_NAME",new StringValidator(0,1024,false,9999));
        settings.put("ELLO_CALLING_3G_CONFIG_PREFS", new BooleanValidator(9999));
        settings.put("ELLO_CALLING_3G_ENGMENU_PREFS", new BooleanValidator(9999));
        settings.put("ELLO_CALLING_CONFIG_PREFS", new BooleanValidator(9999));
        settings.put("ELLO_CALLING_ENGMENU_PREFS", new BooleanValidator(9999));
        settings.put("ELLO_CALLING_HSPA_CONFIG_PREFS", new BooleanValidator(9999));
        settings.put("ELLO_CALLING_HSPA_ENGMENU_PREFS", new BooleanValidator(9999));
        settings.put("ELLO_CALLING_LTE_CONFIG_PREFS", new BooleanValidator(9999));
        settings.put("ELLO_CALLING_LTE_ENGMENU_PREFS", new BooleanValidator(9999));
        settings.put("ELLO_CALLING_SETTINGS_PREFS", new BooleanValidator(9999));
        settings.put("ELLO_CALLING_WIFI_CONFIG_PREFS", new BooleanValidator(9999));
        settings.put("ELLO_CALLING_WIFI_ENGMENU_PREFS", new BooleanValidator(9999));
        settings.put("EMAIL_LOG_DEFAULT_ADDRESS",new StringValidator(0,1024,false,9999));
        settings.put("ENGMENU_CALL_STN_NUMBER",new StringValidator(0,1024,true,9999));
        settings.put("EXPIRY_POPUP_DISPLAY_DATE",new StringValidator(0,1024,false,9999));
        settings.put("FLAG_TOKENEXPIRED",new BooleanValidator(9999));
        settings.put("FLAG_VERSION_VALIDITY",new BooleanValidator(9999));
        settings.put("GENERAL_AEC",new BooleanValidator(9999));
        settings.put("GENERAL_APPLICATION_INIT_DONE", new BooleanValidator(9999));
        settings.put("GENERAL_ECHO_TAIL",new IntegerValidator(Integer.MIN_VALUE,Integer.MAX_VALUE,false,9999));
        settings.put("GENERAL_ENUM_DOMAIN",new StringValidator(0,1024,false,9999));
        settings.put("GENERAL_EVENT_UPDATED",new BooleanValidator(9999));
        settings.put("GENERAL_FULL_SCREEN_VIDEO",new BooleanValidator(9999));
        settings.put("GENERAL_NR",new BooleanValidator(9999));
        settings.put("GENERAL_USE_ECHO_TAIL_ADAPTIVE",new BooleanValidator(9999));
        settings.put("GENERAL_VAD",new BooleanValidator(9999));
        settings.put("GROUP_CHAT_SERVICE_CONFIG_PREFS",new BooleanValidator(9999));
        settings.put("GROUP_CHAT_SERVICE_SETTINGS_PREFS",new BooleanValidator(9999));
        settings.put("HANDOUT_NUM_OF_SAMPLES",new IntegerValidator(Integer.MIN_VALUE,Integer.MAX_VALUE,false,9999));
        settings.put("HAS_USER_RESPONDED_FOR_DEFAULT_MESSAGING_APP_PREFS", new BooleanValidator(9999));
        settings.put("HO_AUTO_PREF",new BooleanValidator(9999));
        settings.put("HO_ROAMING_PREF",new BooleanValidator(9999));
        // Like most integer-list settings, this one is built from an _entryValues array rather
        // than from an _entries array.
        settings.put("HO_SENSITIVITY_LEVEL",new IntegerListValidator(R.array.user_HO_SENSITIVITY_LEVEL_entryValues, false,9999));
        settings.put("IGNORE_AIRPLANE_MODE",new BooleanValidator(9999));
        settings.put("IMS_NETWORK_MWI_COMMAND",new StringListValidator(R.array.state_IMS_NETWORK_MWI_COMMAND_entries, R.array.state_IMS_NETWORK_MWI_COMMAND_entries,false,9999));
        settings.put("IPSEC_PSKEY",new StringValidator(0,1024,false,9999));
        settings.put("ISVIDEOECALLNABLED",new BooleanValidator(9999));
        settings.put("IS_ALTERNATE_NUMBER_ENABLED",new BooleanValidator(9999));
        settings.put("IS_APP_BLACKLISTED",new IntegerValidator(Integer.MIN_VALUE,Integer.MAX_VALUE,false,9999));
        settings.put("IS_HIDE_OTP",new BooleanValidator(9999));
        settings.put("LAUNCHED_FROM_WFC_FOR_PROMOSCREEN",new BooleanValidator(9999));
        settings.put("LOGSIZE",new IntegerValidator(Integer.MIN_VALUE,Integer.MAX_VALUE,false,9999));
        settings.put("LOG_DESTINATION",new StringListValidator(R.array.config_LOG_DESTINATION_entries, R.array.config_LOG_DESTINATION_entryValues,false,9999));
        settings.put("LOG_LEVEL_SETTINGS",new IntegerListValidator(R.array.config_LOG_LEVEL_SETTINGS_entryValues, false,9999));
        // This key is mixed-case, unlike its upper-case neighbours, and lookups must use this
        // exact casing to find it.
        settings.put("Log_IPSec_Encr_Keys",new BooleanValidator(9999));
        settings.put("MAX_BLOCKED_MESSAGES_SIZE",new IntegerListValidator(R.array.user_MAX_BLOCKED_MESSAGES_SIZE_entryValues, false,9999));
        settings.put("MEDIA_AUDIO_CONSUMER_GAIN",new IntegerValidator(Integer.MIN_VALUE,Integer.MAX_VALUE,false,9999));
        // This is the only StringSetValidator use. It is built from the MEDIA_CODECS entries array
        // passed twice, whereas the StringSetValidator2 entries take numeric arguments.
        settings.put("MEDIA_CODECS",new StringSetValidator(R.array.config_MEDIA_CODECS_entries, R.array.config_MEDIA_CODECS_entries,false,9999));
        // EnumValidator receives the enum type as a fully qualified class name in a string
        // literal, so the compiler does not check that name. Renaming or moving that type will not
        // fail the build here. The second argument is 0 for these keys, but
        // configAcs_SECURITY_SRTP_MODE passes an array resource in that position.
        settings.put("MEDIA_PROFILE",new EnumValidator("org.fenvavia.tinyWRAP.tmedia_profile_t",0,false,9999));
        settings.put("MMFR_LOG_LEVEL_SETTINGS",new IntegerListValidator(R.array.config_MMFR_LOG_LEVEL_SETTINGS_entryValues, false,9999));
        settings.put("MMS_AUTO_RETRIEVE_SETTING_STATE",new BooleanValidator(9999));
        settings.put("MMS_GROUP_MMS",new BooleanValidator(9999));
        settings.put("MMS_ROAMING_AUTO_RETRIEVE_SETTING_STATE",new BooleanValidator(9999));
        settings.put("NATT_HACK_AOR",new BooleanValidator(9999));
        settings.put("NATT_HACK_AOR_TIMEOUT",new IntegerValidator(Integer.MIN_VALUE,Integer.MAX_VALUE,false,9999));
        settings.put("NATT_STUN_DISCO",new BooleanValidator(9999));
        settings.put("NATT_STUN_PORT",new IntegerValidator(Integer.MIN_VALUE,Integer.MAX_VALUE,false,9999));
        settings.put("NATT_STUN_SERVER",new StringValidator(0,1024,false,9999));
        settings.put("NATT_USE_ICE",new BooleanValidator(9999));
        settings.put("NATT_USE_STUN",new BooleanValidator(9999));
        settings.put("NETWORK_IP_VERSION",new StringListValidator(R.array.config_NETWORK_IP_VERSION_entries, R.array.config_NETWORK_IP_VERSION_entryValues,false,9999));
        settings.put("NETWORK_PCSCF_DISCOVERY",new StringListValidator(R.array.config_NETWORK_PCSCF_DISCOVERY_entries, R.array.config_NETWORK_PCSCF_DISCOVERY_entries,false,9999));
        settings.put("NETWORK_PING_TIMER",new IntegerValidator(Integer.MIN_VALUE,Integer.MAX_VALUE,false,9999));
        settings.put("NETWORK_PONG_TIMER",new IntegerValidator(Integer.MIN_VALUE,Integer.MAX_VALUE,false,9999));
        settings.put("NETWORK_QOS_UPDATE_TIMEOUT",new IntegerValidator(Integer.MIN_VALUE,Integer.MAX_VALUE,false,9999));
        settings.put("NETWORK_REGISTRATION_TIMEOUT",new IntegerValidator(Integer.MIN_VALUE,Integer.MAX_VALUE,false,9999));
        settings.put("NETWORK_RESPONSE_ROUTING",new StringListValidator(R.array.config_NETWORK_RESPONSE_ROUTING_entries, R.array.config_NETWORK_RESPONSE_ROUTING_entryValues,false,9999));
        settings.put("NETWORK_SOC_TIMER",new IntegerValidator(Integer.MIN_VALUE,Integer.MAX_VALUE,false,9999));
        settings.put("NETWORK_USE_EARLY_IMS",new BooleanValidator(9999));
        settings.put("NETWORK_USE_KEEPALIVE",new BooleanValidator(9999));
        settings.put("NETWORK_USE_PRECONDITION",new BooleanValidator(9999));
        settings.put("NETWORK_USE_SECAGREE_TLS",new BooleanValidator(9999));
        settings.put("NETWORK_USE_SIGCOMP",new BooleanValidator(9999));
        settings.put("NOTIFICATION_DISPLAY_NAME",new StringValidator(0,1024,true,9999));
        settings.put("NOTIFICATION_MULTIPLE_CONTACT",new BooleanValidator(9999));
        settings.put("NOTIFICATION_NUMBER",new StringValidator(0,1024,true,9999));
        settings.put("NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS",new BooleanValidator(9999));
        settings.put("NOTIFICATION_SETTINGS_RINGTONE",new StringValidator(0,1024,true,9999));
        settings.put("NOTIFICATION_SETTINGS_VIBRATE",new IntegerListValidator(R.array.user_NOTIFICATION_SETTINGS_VIBRATE_entryValues, false,9999));
        settings.put("NOTIFICATION_SETTING_STATE",new BooleanValidator(9999));
        settings.put("NOTIFICATION_SNIPPET",new StringValidator(0,1024,true,9999));
        settings.put("NOTIFICATION_TIME_STAMP",new LongValidator(Long.MIN_VALUE,Long.MAX_VALUE,false,9999));
        settings.put("NOTIFICATION_TOTAL_EVENTS",new IntegerValidator(Integer.MIN_VALUE,Integer.MAX_VALUE,false,9999));
        settings.put("OPERATOR_ID",new StringValidator(0,1024,false,9999));
        settings.put("PAI_DISPLAY",new BooleanValidator(9999));
        settings.put("PAI_DISPLAY_IMPU",new BooleanValidator(9999));
        settings.put("PANI_VALIDITY_TIMER",new IntegerValidator(Integer.MIN_VALUE,Integer.MAX_VALUE,false,9999));
        settings.put("PLMN_CODE",new StringValidator(0,1024,true,9999));
        settings.put("PREFERRED_ACTIVATION_MODE",new StringListValidator(R.array.config_PREFERRED_ACTIVATION_MODE_entries, R.array.config_PREFERRED_ACTIVATION_MODE_entryValues,false,9999));
        settings.put("PREF_SELECTED_WALLPAPER",new StringValidator(0,1024,false,9999));
        settings.put("PROVISIONING_MODE",new StringListValidator(R.array.config_PROVISIONING_MODE_entries, R.array.config_PROVISIONING_MODE_entryValues,false,9999));
        settings.put("QOS_PRECOND_BANDWIDTH_LEVEL",new IntegerListValidator(R.array.config_QOS_PRECOND_BANDWIDTH_LEVEL_entryValues, false,9999));
        // QOS_PRECOND_STRENGTH, QOS_PRECOND_TYPE and QOS_PREF_VIDEO_SIZE follow the same
        // EnumValidator pattern as MEDIA_PROFILE, each naming a different type string with 0 as
        // the second argument.
        settings.put("QOS_PRECOND_STRENGTH",new EnumValidator("org.fenvavia.tinyWRAP.tmedia_qos_strength_t",0,false,9999));
        settings.put("QOS_PRECOND_TYPE",new EnumValidator("org.fenvavia.tinyWRAP.tmedia_qos_stype_t",0,false,9999));
        settings.put("QOS_PREF_VIDEO_SIZE",new EnumValidator("org.fenvavia.tinyWRAP.tmedia_pref_video_size_t",0,false,9999));
        settings.put("QOS_REFRESHER",new StringValidator(0,1024,false,9999));
        settings.put("QOS_SIP_CALLS_TIMEOUT",new IntegerValidator(Integer.MIN_VALUE,Integer.MAX_VALUE,false,9999));
        settings.put("QOS_USE_SESSION_TIMERS",new BooleanValidator(9999));
        settings.put("RCS_SMSC", new StringValidator(0, 1024, false, 9999));
        settings.put("RCS_USE_MWI",new BooleanValidator(9999));
        settings.put("RCS_USE_PRESENCE",new BooleanValidator(9999));
        settings.put("REGISTERED_CURRENT_URI",new StringValidator(0,1024,true,9999));
        settings.put("REGISTER_OVER_CELLUALR",new BooleanValidator(9999));
        settings.put("REGISTRATION_STATUS",new BooleanValidator(9999));
        // The camel-case key must be looked up in exactly this form. A caller using an upper-case
        // variant would get null from get.
        settings.put("RemoteTestInProgress",new BooleanValidator(9999));
        settings.put("SBCCert_PATH",new StringValidator(0,1024,false,9999));
        settings.put("SECURITY_IMSAKA_AMF",new StringValidator(0,1024,false,9999));
        settings.put("SECURITY_IMSAKA_OPID",new StringValidator(0,1024,false,9999));
        settings.put("SECURITY_IPSEC_CA_FILE_NAME",new StringValidator(0,1024,false,9999));
        settings.put("SECURITY_IPSEC_TLS_CLIENT_CA_FILE_NAME",new StringValidator(0,1024,false,9999));
        settings.put("SECURITY_IPSEC_TLS_PV_KEY_FILE_NAME",new StringValidator(0,1024,false,9999));
        settings.put("SECURITY_TLS_CA_FILE_NAME",new StringValidator(0,1024,false,9999));
        settings.put("SECURITY_TLS_PRIVKEY_FILE_PATH",new StringValidator(0,1024,false,9999));
        settings.put("SECURITY_TLS_PUBKEY_FILE_PATH",new StringValidator(0,1024,false,9999));
        settings.put("SECURITY_TLS_VERIFY_CERTS",new BooleanValidator(9999));
        settings.put("SERVICE_DISCOVERY_CONFIG_PREFS", new BooleanValidator(9999));
        settings.put("SETTINGS_SORT_LIST",new IntegerListValidator(R.array.user_SETTINGS_SORT_LIST_entryValues, false,9999));
        settings.put("SETTINGS_VIEW_CONTACT_NAME_AS",new IntegerListValidator(R.array.user_SETTINGS_VIEW_CONTACT_NAME_AS_entryValues, false,9999));
        settings.put("SMART_CHAT_DB_PULL_PATH", new StringValidator(0, 1024, false, 9999));
        settings.put("SONUS_SBC", new BooleanValidator(9999));
        settings.put("STAGE1_COMPLETE_URL", new StringValidator(0, 1024, false, 9999));
        settings.put("SUPPORTED_HO_TYPE", new IntegerListValidator(R.array.config_SUPPORTED_HO_TYPE_entryValues, false,9999));
        settings.put("SeGWCert_PATH",new StringValidator(0,1024,false,9999));
        settings.put("UNKNOWN_INTERFACE_NC",new BooleanValidator(9999));
        settings.put("UPLOADED_DEVICEINFO_BIF",new BooleanValidator(9999));
        settings.put("UPLOADED_DEVICEINFO_DSOC",new BooleanValidator(9999));
        settings.put("UPLOADED_DEVICEINFO_MSDB",new BooleanValidator(9999));
        settings.put("UPLOADED_DEVICEINFO_NS",new BooleanValidator(9999));
        settings.put("UPLOADED_DEVICEINFO_RM",new BooleanValidator(9999));
        settings.put("USER_CONF_DEFAULT_SMS_SETTING_PREFS",new BooleanValidator(9999));
        settings.put("USER_PART_PAI", new StringValidator(0, 1024, true, 9999));
        settings.put("UseSecurityHeaders",new BooleanValidator(9999));
        settings.put("VERSION_CODE",new IntegerValidator(Integer.MIN_VALUE,Integer.MAX_VALUE,false,9999));
        settings.put("VOICE_OVER_DC",new BooleanValidator(9999));
        settings.put("VOICE_OVER_DC_ROAMING",new BooleanValidator(9999));
        settings.put("WIFI_CALLING_3G_CONFIG_PREFS", new BooleanValidator(9999));
        settings.put("WIFI_CALLING_3G_ENGMENU_PREFS", new BooleanValidator(9999));
        settings.put("WIFI_CALLING_CONFIG_PREFS", new BooleanValidator(9999));
        settings.put("WIFI_CALLING_ENGMENU_PREFS", new BooleanValidator(9999));
        settings.put("WIFI_CALLING_HSPA_CONFIG_PREFS", new BooleanValidator(9999));
        settings.put("WIFI_CALLING_HSPA_ENGMENU_PREFS", new BooleanValidator(9999));
        settings.put("WIFI_CALLING_LTE_CONFIG_PREFS", new BooleanValidator(9999));
        settings.put("WIFI_CALLING_LTE_ENGMENU_PREFS", new BooleanValidator(9999));
        settings.put("WIFI_CALLING_SETTINGS_PREFS", new BooleanValidator(9999));
        settings.put("WIFI_CALLING_SHOW_TOGGLE_PREFS", new BooleanValidator(9999));
        settings.put("WIFI_CALLING_WIFI_CONFIG_PREFS", new BooleanValidator(9999));
        settings.put("WIFI_CALLING_WIFI_ENGMENU_PREFS", new BooleanValidator(9999));
        settings.put("WIFI_SMS_SETTINGS_PREFS",new BooleanValidator(9999));
        settings.put("XCAP_ENABLED",new BooleanValidator(9999));
        settings.put("ask_to_enable",new BooleanValidator(9999));

        // From here through configAcs_WIFI_MMS_USERNAME, the trailing int is usually a small
        // per-key number rather than 9999. Some keys in this block, such as
        // configAcs_ACTIVATION_TOKEN and configAcs_NETWORK_PCSCF_HOST, still pass 9999. The
        // trailing value is not unique: the three command-routing keys all pass 58, and
        // configAcs_WIFI_MMS_PROTO and configAcs_WIFI_MMS_PROXY both pass 82.
        settings.put("configAcs_ACCESS_TYPE",new StringValidator(0, 1024, true, 32));
        // A rule object can follow the four usual arguments. This key gets an ExpiryValidator in
        // addition to the plain string arguments.
        settings.put("configAcs_ACTIVATION_EXPIRY",new StringValidator(0, 1024, true, 45, new ExpiryValidator()));
        settings.put("configAcs_ACTIVATION_SECONDARY_IMSI",new StringValidator(0, 1024, true,9999));
        // The leading numbers here are 12 and 24, much narrower than the 0 and 1024 used by most
        // strings. This and the identity and host keys below are among the few string settings
        // with a lower number above 0.
        settings.put("configAcs_ACTIVATION_TOKEN",new StringValidator(12,24,true, 9999));
        settings.put("configAcs_ACTIVATION_TOKEN_VALIDITY_TIMER",new LongValidator(Long.MIN_VALUE,Long.MAX_VALUE,false,9999));
        settings.put("configAcs_ACTIVATION_VALIDITY",new StringValidator(0, 1024, true, 9999));
        settings.put("configAcs_ACTIVATION_VERSION",new StringValidator(0, 1024, false, 9999));
        settings.put("configAcs_ACTIVATION_VERSION_VALIDITY_TIMER",new LongValidator(Long.MIN_VALUE,Long.MAX_VALUE,false,9999));
        settings.put("configAcs_AUDIO_MODE",new StringListValidator(R.array.configAcs_AUDIO_MODE_entries, R.array.configAcs_AUDIO_MODE_entries,false,74));
        // This integer key is registered with the full int range as bounds, the same as the
        // general settings, even though it sits among the configAcs_ keys that carry distinct
        // trailing values.
        settings.put("configAcs_CALL_WAITING_TIME",new IntegerValidator(Integer.MIN_VALUE,Integer.MAX_VALUE,false,30));
        settings.put("configAcs_CHAT_SERVICE_ENGMENU_PREFS", new BooleanValidator(18));
        settings.put("configAcs_CS_FALLBACK", new BooleanValidator(87));
        // UrlValidator is attached to this key and also to configAcs_MMSC_URL_CONFIG_SETTINGS,
        // configAcs_SBCCert_URL and configAcs_SeGWCert_URL. The two certificate URL keys use 64 as
        // their second number instead of 1024.
        settings.put("configAcs_DISCOVERY_URL", new StringValidator(0, 1024, true, 9999, new UrlValidator()));
        // SafeTextRule is attached here and to configAcs_EAPPwd, configAcs_IDENTITY_PASSWORD and
        // configAcs_WIFI_MMS_PWD. The keys differ in their numbers (1024 or 64) and in their
        // boolean flag.
        settings.put("configAcs_DISCOVER_PASSWORD", new StringValidator(0, 1024, false, 9999, new SafeTextRule()));
        settings.put("configAcs_DSCP_VALUE",new BooleanValidator(9999));
        settings.put("configAcs_EAPMethod",new StringListValidator(R.array.configAcs_EAPMethod_entries, R.array.configAcs_EAPMethod_entries,false,64));
        // The leading numbers here are 0 and 64, tighter than the 0 and 1024 that
        // configAcs_DISCOVER_PASSWORD uses with the same SafeTextRule.
        settings.put("configAcs_EAPPwd",new StringValidator(0, 64, false, 65, new SafeTextRule()));
        settings.put("configAcs_ELLO_CALLING_SERVICE", new StringValidator(0, 1024, false, 20));
        settings.put("configAcs_ESPEncryptionAlgorithm",new StringListValidator(R.array.configAcs_ESPEncryptionAlgorithm_entries, R.array.configAcs_ESPEncryptionAlgorithm_entries,false,70));
        settings.put("configAcs_ESPIntegrityAlgorithm",new StringListValidator(R.array.configAcs_ESPIntegrityAlgorithm_entries, R.array.configAcs_ESPIntegrityAlgorithm_entries,false,71));
        // Integer bounds are 0 and 86400. configAcs_IKELifeTime uses the same pair, so changing
        // one of them does not change the other.
        settings.put("configAcs_ESPLifeTime", new IntegerValidator(0, 86400, false, 77));
        settings.put("configAcs_GROUP_CHAT_SERVICE_ENGMENU_PREFS", new BooleanValidator(19));
        // This is the only FloatValidator in the table, with float bounds 0.0f and 1000.0f.
        settings.put("configAcs_HANDOUT_JITTER_THRESHOLD",new FloatValidator(0.0f,1000.0f,false,56));
        // Bounds are 0 and 100. The neighbouring configAcs_HANDOUT_JITTER_THRESHOLD is a float
        // key, so these two handout thresholds use different validator types.
        settings.put("configAcs_HANDOUT_PACKET_LOSS_THRESHOLD", new IntegerValidator(0, 100, false, 55));
        settings.put("configAcs_HANDOUT_STATUS",new IntegerListValidator(R.array.configAcs_HANDOUT_STATUS_entryValues, false,50));
        settings.put("configAcs_HO_ROAMING_AUTH_VAL",new IntegerListValidator(R.array.configAcs_HO_ROAMING_AUTH_VAL_entryValues, false,52));
        // The only key not written as a literal: it is read from a string resource through the
        // Context passed to the first getInstance call. Callers must look it up with that same
        // resource string. If the resource value ever equals one of the literal keys here, one put
        // replaces the other's validator. This R is com.ixvolia.ello.R, not the imported
        // com.rbbn.wfc.R that supplies the arrays.
        settings.put(ctx.getString(com.ixvolia.ello.R.string.configAcs_IDENTITY_DISPLAY_NAME_key), new StringValidator(0, 1024, false, 9));
        // Two leading numbers, 6 and 64, are combined with an ImpiValidator.
        // configAcs_IDENTITY_IMPU below uses 10 and 64 with a SipUriRule.
        settings.put("configAcs_IDENTITY_IMPI", new StringValidator(6, 64, false, 9999, new ImpiValidator()));
        // The fully qualified name refers to the same SipUriRule class that is imported at the top
        // and used unqualified for configAcs_RCS_CONF_FACT and configAcs_STI.
        settings.put("configAcs_IDENTITY_IMPU", new StringValidator(10, 64, false, 9999, new com.ixvolia.ello.validation.rule.SipUriRule()));
        settings.put("configAcs_IDENTITY_PASSWORD", new StringValidator(0, 1024, false, 10, new SafeTextRule()));
        // Integer bounds are 0 and 300, narrower than the 0 to 86400 lifetime keys nearby.
        settings.put("configAcs_IDLE_DPD", new IntegerValidator(0, 300, false, 75));
        // Unlike most integer-list keys, this one is built from an _entries array, as
        // DL_AUDIO_GAIN and the dns qtype keys also are.
        settings.put("configAcs_IKEDiffieHellmanGroup",new IntegerListValidator(R.array.configAcs_IKEDiffieHellmanGroup_entries, false,69));
        settings.put("configAcs_IKEEncryptionAlgorithm",new StringListValidator(R.array.configAcs_IKEEncryptionAlgorithm_entries, R.array.configAcs_IKEEncryptionAlgorithm_entries,false,66));
        settings.put("configAcs_IKEIntegrityAlgorithm",new StringListValidator(R.array.configAcs_IKEIntegrityAlgorithm_entries, R.array.configAcs_IKEIntegrityAlgorithm_entries,false,67));
        settings.put("configAcs_IKELifeTime", new IntegerValidator(0, 86400, false, 76));
        settings.put("configAcs_IKEPseudorandomFunction",new StringListValidator(R.array.configAcs_IKEPseudorandomFunction_entries, R.array.configAcs_IKEPseudorandomFunction_entries,false,68));
        settings.put("configAcs_IMS_AUTH_TYPE", new StringValidator(0, 1024, true, 7));
        settings.put("configAcs_IMS_CONFERENCE_MAX_USERS",new IntegerValidator(Integer.MIN_VALUE,Integer.MAX_VALUE,false,42));
        settings.put("configAcs_IPSEC_FQDN", new StringValidator(0, 1024, false, 72));
        settings.put("configAcs_IPSEC_IDi", new StringValidator(0, 64, true, 78));
        settings.put("configAcs_IPSEC_IDr", new StringValidator(0, 64, true, 79));
        settings.put("configAcs_LOCATION_INFO_AUTH", new BooleanValidator(44));
        // configAcs_MMICOMMAND_ROUTING, configAcs_SUPPSERVCOMMAND_ROUTING and
        // configAcs_USSDCOMMAND_ROUTING all use the same MMICOMMAND_ROUTING entryValues array and
        // the same trailing 58. Editing that array changes what all three validators are built
        // from.
        settings.put("configAcs_MMICOMMAND_ROUTING",new IntegerListValidator(R.array.configAcs_MMICOMMAND_ROUTING_entryValues, false,58));
        settings.put("configAcs_MMICOMMAND_ROVEOUT_TIME",new IntegerValidator(Integer.MIN_VALUE,Integer.MAX_VALUE,false,59));
        // This key combines 0 and 1024, the boolean true, and a UrlValidator.
        settings.put("configAcs_MMSC_URL_CONFIG_SETTINGS", new StringValidator(0, 1024, true, 46, new UrlValidator()));
        // Integer bounds are 0 and 10000.
        settings.put("configAcs_MMS_MAX_FILE_SIZE_CONFIG_SETTINGS", new IntegerValidator(0, 10000, false, 49));
        // This port key keeps the full int range as bounds, as configAcs_NETWORK_PCSCF_PORT and
        // configAcs_NETWORK_TLS_PORT do. configAcs_WIFI_MMS_PORT is instead bounded to 0 and
        // 65535.
        settings.put("configAcs_MMS_PORT_CONFIG_SETTINGS",new IntegerValidator(Integer.MIN_VALUE,Integer.MAX_VALUE,false,48));
        settings.put("configAcs_MMS_PROXY_CONFIG_SETTINGS", new StringValidator(0, 1024, true, 47));
        settings.put("configAcs_NETWORK_CELL_ID", new StringValidator(0, 1024, false, 9999));
        settings.put("configAcs_NETWORK_HYSTERESIS_TIMER",new IntegerValidator(Integer.MIN_VALUE,Integer.MAX_VALUE,false,36));
        // The numbers are 0 and 32 with the flag set to true, narrower than most string keys.
        settings.put("configAcs_NETWORK_NAME", new StringValidator(0, 32, true, 24));
        // This is the only key with three rule objects of different kinds: HostValidator,
        // PortValidator and AddressValidator, in that order, together with leading numbers 7 and
        // 64.
        settings.put("configAcs_NETWORK_PCSCF_HOST", new StringValidator(7, 64, false, 9999, new HostValidator(), new PortValidator(), new AddressValidator()));
        settings.put("configAcs_NETWORK_PCSCF_PORT",new IntegerValidator(Integer.MIN_VALUE,Integer.MAX_VALUE,false,11));
        settings.put("configAcs_NETWORK_REALM", new StringValidator(0, 1024, false, 8));
        settings.put("configAcs_NETWORK_TLS_PORT",new IntegerValidator(Integer.MIN_VALUE,Integer.MAX_VALUE,false,14));
        // This is a list setting whose single array is passed as both arguments, like
        // configAcs_AUDIO_MODE and the IKE and ESP algorithm keys.
        settings.put("configAcs_NETWORK_TRANSPORT",new StringListValidator(R.array.configAcs_NETWORK_TRANSPORT_entries, R.array.configAcs_NETWORK_TRANSPORT_entries,false,12));
        settings.put("configAcs_PULL_BACK_SERVICE", new BooleanValidator(33));
        // This key uses SipUriRule alone, while configAcs_STI combines it with two further rules.
        settings.put("configAcs_RCS_CONF_FACT", new StringValidator(0, 1024, false, 21, new SipUriRule()));
        settings.put("configAcs_ROVEOUT_SMS_ADDRESS", new StringValidator(0, 1024, true, 40));
        // Bounds are 35 and 45, the only integer pair in the table whose lower bound is above
        // zero. Both neighbouring timer-style keys use other ranges.
        settings.put("configAcs_RP_ACK_TIMER_CONFIG_PREFS", new IntegerValidator(35, 45, false, 29));
        // Bounds are 0 and 56, the same pair used by configAcs_SIPSignallingDSCP.
        settings.put("configAcs_RTPMediaDSCP", new IntegerValidator(0, 56, false, 63));
        settings.put("configAcs_SBCCert_URL", new StringValidator(0, 64, true, 60, new UrlValidator()));
        // This EnumValidator passes an array resource as its second argument instead of the 0 used
        // by the enum keys in the first block.
        settings.put("configAcs_SECURITY_SRTP_MODE",new EnumValidator("org.fenvavia.tinyWRAP.tmedia_srtp_mode_t",R.array.configAcs_SECURITY_SRTP_MODE_entries,false,13));
        settings.put("configAcs_SERVICE_DISCOVERY_ENGMENU_PREFS", new BooleanValidator(25));
        settings.put("configAcs_SIPSignallingDSCP", new IntegerValidator(0, 56, false, 62));
        settings.put("configAcs_SMS_OVER_DC",new BooleanValidator(9999));
        settings.put("configAcs_SMS_OVER_IP", new BooleanValidator(26));
        settings.put("configAcs_SMS_SC_URI_CONFIG_PREFS", new StringValidator(0, 1024, false, 28));
        settings.put("configAcs_SMS_SEGMENT_SIZE",new IntegerValidator(Integer.MIN_VALUE,Integer.MAX_VALUE,false,9999));
        // Three rule objects are attached after the leading numbers 0 and 64: SipUriRule,
        // TokenValidator and SipUriValidator.
        settings.put("configAcs_STI",new StringValidator(0, 64, false, 86, new SipUriRule(), new TokenValidator(), new SipUriValidator()));
        settings.put("configAcs_SUPPSERVCOMMAND_ROUTING",new IntegerListValidator(R.array.configAcs_MMICOMMAND_ROUTING_entryValues, false,58));
        settings.put("configAcs_SeGWCert_URL", new StringValidator(0, 64, true, 61, new UrlValidator()));
        // Bounds are -200 and 0, the only integer range here that lies entirely at or below zero.
        settings.put("configAcs_THRESHOLD_HANDOUT_WIFI_RSSI", new IntegerValidator(-200, 0, false, 51));
        settings.put("configAcs_THRESHOLD_ROVEIN_CELLULAR_ENGMENU",new IntegerValidator(Integer.MIN_VALUE,Integer.MAX_VALUE,false,39));
        settings.put("configAcs_THRESHOLD_ROVEIN_CONFIG_SETTINGS",new IntegerValidator(Integer.MIN_VALUE,Integer.MAX_VALUE,false,37));
        settings.put("configAcs_THRESHOLD_ROVEOUT_CONFIG_SETTINGS",new IntegerValidator(Integer.MIN_VALUE,Integer.MAX_VALUE,false,38));
        // The uplink gain reuses the handset audio gain array that DL_AUDIO_GAIN also uses.
        settings.put("configAcs_UL_AUDIO_GAIN",new IntegerListValidator(R.array.config_handset_audio_gain_entries, false,73));
        settings.put("configAcs_USSDCOMMAND_ROUTING",new IntegerListValidator(R.array.configAcs_MMICOMMAND_ROUTING_entryValues, false,58));
        settings.put("configAcs_VOICE_MAIL_NUMBER", new StringValidator(0, 1024, true, 88));
        settings.put("configAcs_WIFI_CALLING_CONFERENCE_FACT_URI", new StringValidator(0, 1024,false, 41));
        // The leading numbers are 1 and 32, unlike the 0 lower number of most string keys.
        settings.put("configAcs_WIFI_CALLING_SERVICE", new StringValidator(1, 32, false, 22));
        settings.put("configAcs_WIFI_MMS_AUTH", new BooleanValidator(9999));
        // Bounds are 0 and 65535, the full span of an unsigned 16-bit value, unlike the
        // full-int-range port keys elsewhere.
        settings.put("configAcs_WIFI_MMS_PORT", new IntegerValidator(0, 65535, false, 83));
        // This is the only StringListValidator whose boolean argument is true. It shares its
        // trailing value 82 with configAcs_WIFI_MMS_PROXY.
        settings.put("configAcs_WIFI_MMS_PROTO",new StringListValidator(R.array.configAcs_WIFI_MMS_PROTO_entries, R.array.configAcs_WIFI_MMS_PROTO_entries,true,82));
        settings.put("configAcs_WIFI_MMS_PROXY", new StringValidator(0, 1024, true, 82));
        settings.put("configAcs_WIFI_MMS_PWD", new StringValidator(0, 64, true, 85, new SafeTextRule()));
        settings.put("configAcs_WIFI_MMS_URL", new StringValidator(0, 1024, true, 81));
        settings.put("configAcs_WIFI_MMS_USERNAME", new StringValidator(0, 1024, true, 84));
        // From here to the end, every key returns to 9999 as the trailing argument.
        settings.put("config_ADD_COUNTRY_CODE_TO_PANI",new BooleanValidator(9999));
        settings.put("config_ALARM_TIMER_HO",new IntegerValidator(Integer.MIN_VALUE,Integer.MAX_VALUE,false,9999));
        settings.put("config_ALLOW_ACTIVATION_IF_NO_CELLULAR_SERVICE",new BooleanValidator(9999));
        settings.put("config_CARRIER_NAME",new StringValidator(0,1024,false,9999));
        settings.put("config_CELLULAR_PREFERRED_CONTROL",new BooleanValidator(9999));
        settings.put("config_CELLULAR_PREFERRED_ROAMING",new BooleanValidator(9999));
        settings.put("config_CONSTANT_COUNTRY_CODE",new IntegerValidator(Integer.MIN_VALUE,Integer.MAX_VALUE,false,9999));
        // Leading numbers are 0 and 2, the tightest string pair in the table.
        settings.put("config_COUNTRYCODE",new StringValidator(0,2,false,9999));
        settings.put("config_CUSTOMER_SERVICES_NUMBER",new StringValidator(0,1024,false,9999));
        settings.put("config_EapOnlyMode",new BooleanValidator(9999));
        settings.put("config_IR92_3WC",new BooleanValidator(9999));
        settings.put("config_MAX_AUTHENTICATION_FAILURE",new IntegerValidator(Integer.MIN_VALUE,Integer.MAX_VALUE,false,9999));
        settings.put("config_MAX_DNS_ACS_IPADDRESS",new IntegerValidator(Integer.MIN_VALUE,Integer.MAX_VALUE,false,9999));
        settings.put("config_MAX_DNS_ENTRIES",new IntegerValidator(Integer.MIN_VALUE,Integer.MAX_VALUE,false,9999));
        settings.put("config_MAX_SIP_FAILURE_RECONFIG",new IntegerValidator(Integer.MIN_VALUE,Integer.MAX_VALUE,false,9999));
        settings.put("config_MAX_TIMER_SIP_RECONFIG",new IntegerValidator(Integer.MIN_VALUE,Integer.MAX_VALUE,false,9999));
        settings.put("config_MT_SMS_FORMAT_ELLO",new StringValidator(0,1024,false,9999));
        settings.put("config_MmsMsisdnHeaderName",new StringValidator(0,1024,false,9999));
        settings.put("config_MoUdhSupport",new BooleanValidator(9999));
        settings.put("config_PCSCF_CONN_TIMEOUT",new IntegerValidator(Integer.MIN_VALUE,Integer.MAX_VALUE,false,9999));
        settings.put("config_PLANI_OSB_NAME",new StringValidator(0,1024,false,9999));
        settings.put("config_SIP_INSTANCE_ALLOW_UUID",new BooleanValidator(9999));
        settings.put("config_SIP_INSTANCE_TYPE",new StringListValidator(R.array.config_SipInstanceType_entries, R.array.config_SipInstanceType_entries,false,9999));
        settings.put("config_SafetyNetAttestationApiKey",new StringValidator(0,1024,false,9999));
        settings.put("config_USE_AVPF_IN_SDP",new BooleanValidator(9999));
        settings.put("config_USSD_LANG",new StringValidator(0,1024,false,9999));
        settings.put("config_bGeoLocationSupported",new BooleanValidator(9999));
        settings.put("config_bIsEMCallOverWiFiSupported",new BooleanValidator(9999));
        settings.put("config_bOfferAllCodecsOnOfferlessReInvite",new BooleanValidator(9999));
        settings.put("config_bReactivateOnUpgrade",new BooleanValidator(9999));
        // config_dns_acs_qtype, config_dns_ipsec_qtype and config_dns_qtype share one
        // config_dns_qtype_entries array, so all three are built from the same list.
        settings.put("config_dns_acs_qtype",new IntegerListValidator(R.array.config_dns_qtype_entries, false,9999));
        settings.put("config_dns_ipsec_qtype",new IntegerListValidator(R.array.config_dns_qtype_entries, false,9999));
        settings.put("config_dns_qtype",new IntegerListValidator(R.array.config_dns_qtype_entries, false,9999));
        // These StringSetValidator2 keys pass false as the boolean. The ACTIVATION_* address sets
        // and the sgw_pgw range sets pass true.
        settings.put("config_emergencyNumber_list",new StringSetValidator2(0,1024,false,9999));
        settings.put("config_isBeepToneDisabled",new BooleanValidator(9999));
        settings.put("config_isDeRegOnCsCallInScfMode",new BooleanValidator(9999));
        settings.put("config_isEnabledVoDCControlMenu",new BooleanValidator(9999));
        settings.put("config_isEnabledWifiSettingInfoBanner",new BooleanValidator(9999));
        settings.put("config_isEricPropHdrSupported",new BooleanValidator(9999));
        settings.put("config_isMessagingSupported",new BooleanValidator(9999));
        settings.put("config_isPaniRequiredOverMessaging",new BooleanValidator(9999));
        settings.put("config_isSafetyNetVerifyAppsEnabled",new BooleanValidator(9999));
        settings.put("config_isShowOtpPopUp",new BooleanValidator(9999));
        settings.put("config_isWiFiCallingNetworkSupported",new BooleanValidator(9999));
        settings.put("config_localService_list",new StringSetValidator2(0,1024,false,9999));
        settings.put("config_nativeImsClientDetection",new BooleanValidator(9999));
        settings.put("config_networkAssistedNativeClientDetection",new BooleanValidator(9999));
        settings.put("config_remove_Eap_Id_Prefix",new BooleanValidator(9999));
        settings.put("config_sgw_pgw_ipv4_addresses_ranges",new StringSetValidator2(0,1024,true,9999));
        settings.put("config_sgw_pgw_ipv6_address_ranges",new StringSetValidator2(0,1024,true,9999));
        settings.put("config_showReminderToMoveMessagingAppIcons",new BooleanValidator(9999));
        settings.put("config_showTutorial",new BooleanValidator(9999));
        settings.put("config_sip403NativeClientDetection",new BooleanValidator(9999));
        settings.put("config_sip403NativeClientDetectionPhrase",new StringValidator(0,1024,false,9999));
        settings.put("config_wlanIdPaniSupport",new BooleanValidator(9999));
        // The final key has no prefix. Since lookup is by exact key, its position at the end has
        // no effect on get.
        settings.put("isEricSecurityHdrs",new BooleanValidator(9999));

    }

    /**
     * Returns the validator registered under key by a direct HashMap lookup, or null when the key
     * was never registered. A null key also returns null because HashMap accepts null lookups. No
     * fallback validator is supplied, so callers must handle null, for example for a mistyped or
     * differently cased key such as "log_ipsec_encr_keys".
     */
    public Validator get(String key) {
        return settings.get(key);
    }
}
