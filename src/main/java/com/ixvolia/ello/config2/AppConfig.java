/*
 * Loads the app's default settings from Android resources into public static final fields, once,
 * when this class is first touched. Field initializers and static blocks run top to bottom during
 * class initialization, and each one asks SmartChatApplication for the application Context, so
 * that Context must exist before any code reads a field here. Scalars are read as int, boxed
 * Boolean or String, and a few strings are parsed to long or float. One string array is joined
 * into a comma-separated String, and eight string-array resources fill mutable HashSets in the
 * last static block. Values are captured once and do not follow later resource or configuration
 * changes.
 */
package com.ixvolia.ello.config2;

import android.text.TextUtils;

import com.rbbn.wfc.R;
import com.ixvolia.ello.ui.SmartChatApplication;

import java.util.HashSet;
import java.util.Set;

/**
 * Every field is set from a method call, so none is a compile-time constant. Reading any of them
 * from another class triggers this class's initialization at run time, and the value is not
 * inlined into the caller. If any initializer below throws, the class stays uninitialized for the
 * rest of the process, and every later access raises NoClassDefFoundError.
 */
public class AppConfig {

    /**
     * Integer, bool and array ids come from the imported R class, while string ids are written
     * with the fully qualified R of the app's own package. Both are resolved through the same
     * Context. getInteger returns the stored int unchanged, so a resource value of 3 gives
     * logLevel == 3, with no range check here.
     */
    public static final int logLevel = SmartChatApplication.getContext().getResources().
            getInteger(R.integer
                    .config_LOG_LEVEL_SETTINGS_default);
    /**
     * Resources that depend on configuration resolve against the configuration in effect at first
     * access. A later change, such as a locale switch, does not update this final value.
     */
    public static final int logSize = SmartChatApplication.getContext().getResources().getInteger
            (R.integer
                    .config_LOGSIZE_default);

    static {
        // Looked up but not kept.
        SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.
                config_LOG_DESTINATION_DEBUG_default);
    }

    /**
     * Read from a different resource than logLevel, so the two levels can differ. Nothing here
     * clamps one to the other or derives one from the other.
     */
    public static final int mmfrLogLevel =
            SmartChatApplication.getContext().getResources().getInteger(R.integer
                    .config_MMFR_LOG_LEVEL_SETTINGS_default);
    /**
     * Declared as a boxed Boolean. getBoolean returns a primitive, and autoboxing turns it into
     * Boolean.TRUE or Boolean.FALSE. Every Boolean field in this class is filled this way, so none
     * is null, and unboxing one never throws NullPointerException.
     */
    public static final Boolean logIpsecEncrKeys =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_log_ipsec_encr_keys_default);
    /**
     * Context.getString with no format arguments returns the resource text as written. Any %s
     * placeholder stays literal, and styled markup is dropped when the text becomes a String.
     */
    public static final String sendLogEmailAddress =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.
                    config_SEND_LOG_EMAIL_ADDRESS_default);
    /**
     * Kept as the raw resource string. Nothing checks at load time that the path is absolute or
     * exists.
     */
    public static final String dbPullPath =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.
                    config_SMART_CHAT_DB_PULL_PATH_default);
    /**
     * Stored as a String, unlike activationDate further down, which is parsed to long. No numeric
     * or date format is enforced when this value loads.
     */
    public static final String activationExpiry = SmartChatApplication.getContext().getString
            (com.ixvolia.ello.R.string
                    .configAsc_ACTIVATION_EXPIRY_default);
    /**
     * Comes from an integer resource, not from the package manager. It matches the installed
     * package's version only if the resource is kept in step with it.
     */
    public static final int appVersionCode =
            SmartChatApplication.getContext().getResources().getInteger(R.integer
                    .config_ELLO_APP_VERSION_default);
    /**
     * Also read from a resource. It has no link in this code to appVersionCode, so the name and
     * the code can drift apart.
     */
    public static final String appVersionName =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.
                    state_ELLO_APP_VERSION_NAME_default);
    /**
     * A second version int, read from a different resource id than appVersionCode. The two fields
     * are independent and can hold different numbers.
     */
    public static final int versionCode = SmartChatApplication.getContext().getResources()
            .getInteger
                    (R.integer.state_VERSION_CODE_default);
    /**
     * Feature switches like this one are fixed for the life of the process. A final Boolean can't
     * be flipped at run time, so changing one means changing its bool resource and starting a new
     * process.
     */
    public static final Boolean wifiSettingInfoBannerEnabled =
            SmartChatApplication.getContext().getResources()
                    .getBoolean(R.bool.config_isEnabledWifiSettingInfoBanner_default);
    public static final Boolean vodcControlMenuEnabled =
            SmartChatApplication.getContext().getResources()
                    .getBoolean(R.bool.config_isEnabledVoDCControlMenu_default);
    public static final Boolean wifiCallingNetworkSupported =
            SmartChatApplication.getContext().getResources()
                    .getBoolean(R.bool.config_isWiFiCallingNetworkSupported_default);
    /**
     * Read independently of wifiCallingNetworkSupported above. Both may be true, both false, or
     * either one alone; no combination is rejected.
     */
    public static final Boolean messagingSupported =
            SmartChatApplication.getContext().getResources()
                    .getBoolean(R.bool.config_isMessagingSupported_default);
    /**
     * An int limit read as is. Zero or negative resource values are accepted without adjustment,
     * so readers get exactly what the resource holds.
     */
    public static final int maxDnsEntries =
            SmartChatApplication.getContext().getResources().getInteger(R.integer
                    .config_MAX_DNS_ENTRIES_default);
    public static final int maxAuthFailures =
            SmartChatApplication.getContext().getResources().getInteger(R.integer
                    .config_MAX_AUTHENTICATION_FAILURE_default);
    /**
     * maxSipReconfigTimer and maxSipFailureReconfig come from separate ids. No unit is attached to
     * either in this class, so the resource value alone sets its scale.
     */
    public static final int maxSipReconfigTimer =
            SmartChatApplication.getContext().getResources().getInteger(R.integer
                    .config_MAX_TIMER_SIP_RECONFIG_default);
    public static final int maxSipFailureReconfig =
            SmartChatApplication.getContext().getResources().getInteger(R.integer
                    .config_MAX_SIP_FAILURE_RECONFIG_default);
    /**
     * networkAssistedNativeClientDetection, nativeImsClientDetection and
     * sip403NativeClientDetection are three separate bool resources. Nothing here makes them
     * exclusive, so several can be enabled at once.
     */
    public static final Boolean networkAssistedNativeClientDetection =
            SmartChatApplication.getContext().getResources()
                    .getBoolean(R.bool.config_networkAssistedNativeClientDetection_default);
    public static final Boolean nativeImsClientDetection =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_nativeImsClientDetection_default);
    /**
     * Created empty here and filled only in the last static block, after every scalar field has
     * been set. Code that runs during this class's initialization would see it empty. The
     * reference is final, but the HashSet itself is mutable, so any class can add or remove
     * entries later.
     */
    public static final Set<String> sgwPgwIpv6Ranges = new HashSet<>();
    /**
     * Filled from its own array resource, separately from the IPv6 set. Entries are stored as
     * plain strings: no address or range parsing happens at load time.
     */
    public static final Set<String> sgwPgwIpv4Ranges = new HashSet<>();
    public static final Boolean sip403NativeClientDetection =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_sip403NativeClientDetection_default);
    /**
     * The phrase is stored with no trimming and no change of case, so leading or trailing spaces
     * in the resource stay part of it.
     */
    public static final String sip403DetectionPhrase =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.
                    config_sip403NativeClientDetectionPhrase_default);
    public static final Boolean safetyNetVerifyAppsEnabled =
            SmartChatApplication.getContext().getResources()
                    .getBoolean(R.bool.config_isSafetyNetVerifyAppsEnabled_default);
    public static final String safetyNetApiKey =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.
                    config_SafetyNetAttestationApiKey_default);
    /**
     * Although its resource id carries a state prefix, this field is a final copy of the resource
     * default. It is fixed at class initialization and cannot record anything that happens
     * afterwards.
     */
    public static final Boolean applicationInitDone =
            SmartChatApplication.getContext().getResources()
                    .getBoolean(R.bool.state_GENERAL_APPLICATION_INIT_DONE_default);
    public static final Boolean eventUpdated = SmartChatApplication.getContext().getResources()
            .getBoolean
                    (R.bool.state_GENERAL_EVENT_UPDATED_default);
    /**
     * Kept as text. Nothing here turns it into a timestamp or checks its format.
     */
    public static final String expiryPopupDisplayDate =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string
                    .state_EXPIRY_POPUP_DISPLAY_DATE_default);
    public static final Boolean remoteTestInProgress =
            SmartChatApplication.getContext().getResources()
                    .getBoolean(R.bool.state_RemoteTestInProgress_default);
    /**
     * Read from a different resource than currentActivationMode further down. Each starts from its
     * own default, and nothing here keeps the two equal.
     */
    public static final String preferredActivationMode =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string
                    .config_PREFERRED_ACTIVATION_MODE_default);
    /**
     * Filled in the final static block. HashSet drops duplicate strings and keeps no order, so an
     * array of {"a","a","b"} yields a set of size 2, and iteration need not follow the resource
     * order.
     */
    public static final Set<String> activationInternetAddresses = new HashSet<>();
    /**
     * Companion set filled from the cellular address array. Membership tests use String.equals, so
     * a stored entry matches only an exactly equal string, with no trimming and no case folding.
     */
    public static final Set<String> activationCellularAddresses = new HashSet<>();
    /**
     * activationStage1Url and activationPath below are stored separately, and this class never
     * concatenates them.
     */
    public static final String activationStage1Url =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string
                    .config_ACTIVATION_STAGE1_URL_default);
    public static final String activationPath =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string
                    .config_ACTIVATION_PATH_default);
    /**
     * Loaded with getString and no arguments, so any format specifiers in the text stay unexpanded
     * until something formats it.
     */
    public static final String mtSmsFormat =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.
                    config_MT_SMS_FORMAT_ELLO_default);
    /**
     * dnsAcsQtype, dnsIpsecQtype and dnsQtype come from three different integer ids, so each can
     * be set on its own. Each int is stored as given, without validation.
     */
    public static final int dnsAcsQtype = SmartChatApplication.getContext().getResources()
            .getInteger
                    (R.integer.config_dns_acs_qtype_default);
    public static final int maxDnsAcsIpAddress =
            SmartChatApplication.getContext().getResources().getInteger(R.integer
                    .config_MAX_DNS_ACS_IPADDRESS_default);
    /**
     * Read as a plain bool. This class does not check cellular state; it only holds the default.
     */
    public static final Boolean activationAllowedWithoutCellular =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_ALLOW_ACTIVATION_IF_NO_CELLULAR_SERVICE_default);
    public static final Boolean showOtpPopUp =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_isShowOtpPopUp_default);
    public static final Boolean showTutorial =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_showTutorial_default);
    public static final String carrierName =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.
                    config_CARRIER_NAME_default);
    /**
     * Stored as text rather than as a number, so leading zeros or a plus sign in the resource are
     * kept.
     */
    public static final String customerServicesNumber =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string
                    .config_CUSTOMER_SERVICES_NUMBER_default);
    public static final Boolean reactivateOnUpgrade =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_bReactivateOnUpgrade_default);
    public static final Boolean customUpgradeSite =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_isCustomUpgradeSite_default);
    /**
     * Loaded whatever the value of customUpgradeSite above; the flag does not gate this read.
     */
    public static final String upgradeSite =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.
                    config_upgradeSite_default);
    /**
     * Separate from mmsHostnameCheckDisabled and mmsCertCheckDisabled further down, which read
     * their own resources, so the general and MMS settings can differ.
     */
    public static final Boolean hostnameCheckDisabled =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_DISABLE_HOSTNAME_CHECK_default);
    public static final Boolean certCheckDisabled =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_DISABLE_CERT_CHECK_default);
    public static final String provisioningMode =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string
                    .config_provisioningMode_default);
    public static final Boolean alternateNumberRequired =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_isAlternateNumberRequired_default);
    /**
     * Parsed with Long.parseLong during class initialization, so "42" becomes 42L. Text that is
     * not an optional sign followed by decimal digits, including text with surrounding spaces,
     * throws NumberFormatException and aborts initialization of the whole class. So does a number
     * beyond Long.MAX_VALUE.
     */
    public static final long activationDate = Long.parseLong(SmartChatApplication.getContext()
            .getString(com.ixvolia.ello.R.string
                    .config_ACTIVATION_DATE_default));
    /**
     * activationImsi and activationSecondaryImsi come from separate resources with different id
     * prefixes. Both are stored as plain strings with no digit or length check.
     */
    public static final String activationImsi =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string
                    .config_ACTIVATION_IMSI_default);
    public static final String activationSecondaryImsi = SmartChatApplication.getContext()
            .getString(com.ixvolia.ello.R
                    .string.configAcs_ACTIVATION_SECONDARY_IMSI_default);
    /**
     * Kept as a String, unlike the validity timers below, which are parsed to long.
     */
    public static final String activationValidity =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string
                    .configAcs_ACTIVATION_VALIDITY_default);
    public static final String operatorId = SmartChatApplication.getContext().getString(com.ixvolia.ello.R
            .string.config_OPERATOR_ID_default);
    /**
     * Filled from config_plmn_list_default in the last static block, independently of plmnCode
     * below. Nothing checks that plmnCode is one of the list's entries.
     */
    public static final Set<String> plmnList = new HashSet<>();
    public static final String plmnCode =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.
                    config_PLMN_CODE_default);
    /**
     * Independent of showOtpPopUp above. Each comes from its own bool resource, so both may be
     * true at once.
     */
    public static final Boolean otpHidden =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_isHideOTP_default);
    public static final String currentActivationMode = SmartChatApplication.getContext()
            .getString(com.ixvolia.ello.R
                    .string.config_CURRENT_ACTIVATION_MODE_default);

    static {
        SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.CONFIG_PUSH_TEXT);
    }

    public static final String userPartPai =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.
                    config_USER_PART_PAI_default);
    /**
     * Stored as text. activationVersionValidityTimer below is its numeric companion, read from a
     * separate resource.
     */
    public static final String activationVersion = SmartChatApplication.getContext().getString
            (com.ixvolia.ello.R.string
                    .configAcs_ACTIVATION_VERSION_default);
    /**
     * Long.parseLong accepts a leading minus, so "-1" loads as -1L. A decimal point or a unit
     * suffix, as in "30s", throws NumberFormatException and fails class initialization at this
     * field.
     */
    public static final long activationVersionValidityTimer = Long.parseLong
            (SmartChatApplication
                    .getContext().getString(com.ixvolia.ello.R.string
                    .configAcs_ACTIVATION_VERSION_VALIDITY_TIMER_default));

    static {
        // The parsed number is not stored, but the parse still runs at class load. A non-numeric
        // resource here stops AppConfig from initializing, just as a failing field initializer
        // would.
        Long.parseLong(SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string
                .config_ABSOLUTETIME_VERSIONVAL_default));
    }

    public static final Boolean versionValidityFlag =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .state_FLAG_VERSION_VALIDITY_default);
    /**
     * Token text is loaded as written, with no format check. Its validity timer is read separately
     * below.
     */
    public static final String activationToken = SmartChatApplication.getContext().getString
            (com.ixvolia.ello.R.string
                    .configAcs_ACTIVATION_TOKEN_default);
    /**
     * Same parsing rule as the version validity timer: only digits with an optional sign. "3600"
     * gives 3600L, while "3600.0" throws and fails class initialization.
     */
    public static final long activationTokenValidityTimer = Long.parseLong
            (SmartChatApplication
                    .getContext().getString(com.ixvolia.ello.R.string
                    .configAcs_ACTIVATION_TOKEN_VALIDITY_TIMER_default));

    static {
        // The two statements run in order. If the parse throws, the getBoolean after it never
        // runs, and initialization fails at this block.
        Long.parseLong(SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string
                .config_ABSOLUTE_ACTIVATION_TOKEN_VALIDITY_TIMER_default));
        SmartChatApplication.getContext().getResources().getBoolean(R.bool
                .state_FLAG_TOKENEXPIRED_default);
    }

    /**
     * The state fields from here to configPullAccessError hold only their resource defaults. Being
     * final, none of them changes after class initialization.
     */
    public static final Boolean activationStatus =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .state_ACTIVATION_STATUS_default);
    public static final Boolean aocInitialConfigPullStatus =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .state_AOC_INITIAL_ACTIVATION_CONFIGPULL_STATUS_default);
    public static final Boolean deactivateVolteCoexists =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .state_DEACTIVATE_SC_VOLTE_COEXISTS_default);
    public static final Boolean registerOverCellular =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .state_REGISTER_OVER_CELLUALR_default);
    public static final Boolean configPullAccessError =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .state_CONFIG_PULL_ACCESS_ERROR_default);
    /**
     * Read as an int rather than a Boolean, so it can hold more than two values. Nothing here
     * limits it to 0 or 1.
     */
    public static final int appBlacklisted =
            SmartChatApplication.getContext().getResources().getInteger(R.integer
                    .state_IS_APP_BLACKLISTED_default);

    static {
        // This resource id has no _default suffix. As in the other parse-only blocks, a
        // non-numeric value aborts class initialization here.
        Long.parseLong(SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string
                .state_ABSOLUTE_TIME_MMSEXPIRY));
    }

    /**
     * TextUtils.join puts a comma between the array items, in resource order. {"X","Y","Z"}
     * becomes "X,Y,Z", and a one-item array gives that item alone. An item that itself contains a
     * comma can't be told apart from two items once joined.
     */
    public static final String carrierMediaCodecs =
            TextUtils.join(",", SmartChatApplication.getContext().getResources()
            .getStringArray
                    (R.array.
                            config_CARRIER_SPECIFIC_MEDIA_CODECS_default));
    /**
     * aecEnabled, vadEnabled and adaptiveEchoTailEnabled are separate bool resources. None of them
     * gates loading of the others or of the int audio settings nearby.
     */
    public static final Boolean aecEnabled =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_GENERAL_AEC_default);
    public static final Boolean vadEnabled =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_GENERAL_VAD_default);
    /**
     * Reads the same resource id as vadEnabled, so at load time the two fields always hold the
     * same value.
     */
    public static final Boolean vadEnabledSecondary =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_GENERAL_VAD_default);
    public static final Boolean adaptiveEchoTailEnabled =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_GENERAL_USE_ECHO_TAIL_ADAPTIVE_default);
    /**
     * Loaded whatever the value of adaptiveEchoTailEnabled above; this class does not choose
     * between the fixed and the adaptive setting.
     */
    public static final int echoTailLength =
            SmartChatApplication.getContext().getResources().getInteger(R.integer
                    .config_GENERAL_ECHO_TAIL_default);
    /**
     * getInteger keeps the sign, so a negative value in the resource arrives here negative.
     */
    public static final int audioConsumerGain =
            SmartChatApplication.getContext().getResources().getInteger(R.integer
                    .config_MEDIA_AUDIO_CONSUMER_GAIN_default);
    public static final String mediaProfile =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.
                    config_MEDIA_PROFILE_default);
    /**
     * Stored as a raw string. The mode text is not checked against any list of values when it
     * loads.
     */
    public static final String srtpMode = SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string
            .configAcs_SECURITY_SRTP_MODE_default);
    public static final Boolean avpfInSdp =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_USE_AVPF_IN_SDP_default);
    /**
     * imsAkaAmf and imsAkaOpid are kept exactly as their resource strings. No hex, length or
     * encoding check happens at load time.
     */
    public static final String imsAkaAmf =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.
                    config_SECURITY_IMSAKA_AMF_default);
    public static final String imsAkaOpid =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.
                    config_SECURITY_IMSAKA_OPID_default);
    /**
     * Loaded as text. No DNS lookup or host validation happens in this class.
     */
    public static final String ipsecFqdn =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.configAcs_IPSEC_FQDN_default);
    public static final int dnsIpsecQtype =
            SmartChatApplication.getContext().getResources().getInteger(R.integer
                    .config_dns_ipsec_qtype_default);
    public static final String ipsecIpType =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string
                    .config_ipTypeForIPSec_default);
    /**
     * The discovery mode is a String, so an unexpected value loads without error. Its
     * interpretation is left to whatever reads it.
     */
    public static final String pcscfDiscoveryMode =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.
                    config_NETWORK_PCSCF_DISCOVERY_default);
    public static final Boolean eapOnlyMode =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_isEapOnlyMode_default);
    /**
     * ipsecIdr here and ipsecIdi below are separate raw strings, neither of them parsed.
     */
    public static final String ipsecIdr =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.configAcs_IPSEC_Idr_default);
    /**
     * An int read unchanged from its integer resource; zero and negative values pass through.
     */
    public static final int idleDpd =
            SmartChatApplication.getContext().getResources().getInteger(R.integer
                    .configAcs_IDLE_DPD_default);
    public static final String eapMethod =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.
                    configAcs_EAPMethod_default);
    public static final String ipsecIdi =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.
                    configAcs_IPSEC_IDi_default);
    public static final String eapPrefix =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.
                    configAcs_EAPP_default);
    public static final String eapPassword =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.
                    configAcs_EAPPwd_default);
    /**
     * Loaded separately from eapPrefix. This class never strips a prefix or applies one; it only
     * keeps the flag.
     */
    public static final Boolean removeEapIdPrefix =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_REMOVE_EAPID_PREFIX_default);
    /**
     * The IKE and ESP algorithm settings are separate strings and ints. Names are not validated
     * against any list, so an unrecognized name loads without error.
     */
    public static final String ikeEncryptionAlgorithm = SmartChatApplication.getContext()
            .getString(com.ixvolia.ello.R
                    .string.configAcs_IKEEncryptionAlgorithm_default);
    public static final String ikeIntegrityAlgorithm = SmartChatApplication.getContext()
            .getString(com.ixvolia.ello.R
                    .string.configAcs_IKEIntegrityAlgorithm_default);
    public static final String ikePrfFunction = SmartChatApplication.getContext().getString(com.ixvolia.ello.R
            .string.configAcs_IKEPseudorandomFunction_default);
    /**
     * The group is a plain int taken straight from the resource; no mapping to a named group
     * happens here.
     */
    public static final int ikeDhGroup =
            SmartChatApplication.getContext().getResources().getInteger(R.integer
                    .configAcs_IKEDiffieHellmanGroup_default);
    /**
     * ikeLifetime and espLifetime are independent ints. Nothing here requires one to be larger
     * than the other, or either to be positive.
     */
    public static final int ikeLifetime =
            SmartChatApplication.getContext().getResources().getInteger(R.integer
                    .configAcs_IKELifeTime_default);
    public static final String espEncryptionAlgorithm = SmartChatApplication.getContext()
            .getString(com.ixvolia.ello.R
                    .string.configAcs_ESPEncryptionAlgorithm_default);
    public static final String espIntegrityAlgorithm = SmartChatApplication.getContext()
            .getString(com.ixvolia.ello.R
                    .string.configAcs_ESPIntegrityAlgorithm_default);
    public static final int espLifetime = SmartChatApplication.getContext().getResources()
            .getInteger
                    (R.integer.configAcs_ESPLifeTime_default);
    public static final String ipsecPreSharedKey =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.
                    config_IPSEC_PSKEY_default);
    /**
     * securityHeadersEnabled and ericSecurityHeadersEnabled come from two bool resources, and
     * nothing here makes them exclusive.
     */
    public static final Boolean securityHeadersEnabled =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_USE_SECURITY_HEADERS_default);
    public static final Boolean ericSecurityHeadersEnabled =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_isEricSecurityHdrs_default);
    /**
     * Read from its own resource, separately from certCheckDisabled above. The two are not
     * reconciled in this class.
     */
    public static final Boolean tlsVerifyCerts =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_SECURITY_TLS_VERIFY_CERTS_default);
    /**
     * The private and public key paths are separate strings, and no file access happens at load
     * time.
     */
    public static final String tlsPrivateKeyPath =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.
                    config_SECURITY_TLS_PRIVKEY_FILE_PATH_default);
    public static final String tlsPublicKeyPath =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.
                    config_SECURITY_TLS_PUBKEY_FILE_PATH_default);

    static {
        SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.configAcs_SBCCert_URL_default);
    }

    /**
     * The CA file name and the certificate directory (sbcCertPath below) are stored apart, and
     * this class does not join them into one path.
     */
    public static final String tlsCaFileName =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.
                    SECURITY_TLS_CA_FILE_NAME_default);
    public static final String sbcCertPath =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.
                    config_SBCCert_PATH_default);

    static {
        SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.configAcs_SeGWCert_URL_default);
    }

    /**
     * Mirrors the TLS pair above: ipsecCaFileName and segwCertPath are loaded as separate strings
     * and never combined here.
     */
    public static final String ipsecCaFileName =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.
                    SECURITY_IPSEC_CA_FILE_NAME_default);
    public static final String segwCertPath =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.
                    config_SeGWCert_PATH_default);
    public static final String ipsecTlsClientCaFileName =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.
                    config_SECURITY_IPSEC_TLS_CLIENT_CA_FILE_NAME_default);
    public static final String ipsecTlsPrivateKeyFileName =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.
                    config_SECURITY_IPSEC_TLS_PV_KEY_FILE_NAME_default);
    /**
     * Host and port are separate fields. The port is a plain int, so a value outside 0 to 65535 is
     * not rejected here.
     */
    public static final String pcscfHost =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.
                    configAcs_NETWORK_PCSCF_HOST_default);
    public static final int pcscfPort =
            SmartChatApplication.getContext().getResources().getInteger(R.integer
                    .configAcs_NETWORK_PCSCF_PORT_default);
    /**
     * Kept as text; no check that it names a known transport.
     */
    public static final String networkTransport =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.
                    configAcs_NETWORK_TRANSPORT_default);
    /**
     * An int timeout with no unit attached in this class. The resource value must already use the
     * unit its reader expects.
     */
    public static final int pcscfConnTimeout =
            SmartChatApplication.getContext().getResources().getInteger(R.integer
                    .config_PCSCF_CONN_TIMEOUT_default);
    public static final int dnsQtype = SmartChatApplication.getContext().getResources()
            .getInteger
                    (R.integer.config_dns_qtype_default);
    public static final Boolean sonusSbc = SmartChatApplication.getContext().getResources()
            .getBoolean
                    (R.bool.config_SONUS_SBC_default);
    /**
     * earlyImsEnabled, sigcompEnabled, keepaliveEnabled, preconditionEnabled and
     * secAgreeTlsEnabled below are each a separate bool resource, with no dependency between them
     * here.
     */
    public static final Boolean earlyImsEnabled =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_NETWORK_USE_EARLY_IMS_default);
    public static final String imsAuthType = SmartChatApplication.getContext().getString(com.ixvolia.ello.R
            .string.configAcs_IMS_AUTH_TYPE_default);
    public static final String responseRouting =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string
                    .config_NETWORK_RESPONSE_ROUTING_default);
    /**
     * Read as an int; zero or negative values are stored unchanged.
     */
    public static final int registrationExpire =
            SmartChatApplication.getContext().getResources().getInteger(R.integer
                    .config_REGISTRATION_EXPIRE_default);
    /**
     * Read from its own id, so it can differ from pcscfPort above.
     */
    public static final int tlsPort = SmartChatApplication.getContext().getResources()
            .getInteger
                    (R.integer.configAcs_NETWORK_TLS_PORT_default);
    public static final Boolean sigcompEnabled =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_NETWORK_USE_SIGCOMP_default);
    public static final Boolean keepaliveEnabled =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_NETWORK_USE_KEEPALIVE_default);
    public static final Boolean preconditionEnabled =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_DEFAULT_NETWORK_USE_PRECONDITION_default);
    public static final Boolean secAgreeTlsEnabled =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_NETWORK_USE_SECAGREE_TLS_default);
    /**
     * Only the default is held here; this class does not query the device's airplane mode.
     */
    public static final Boolean ignoreAirplaneMode =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_GENERIC_IGNORE_AIRPLANE_MODE_default);
    public static final Boolean locationInfoAuth =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .configAcs_LOCATION_INFO_AUTH_default);
    public static final Boolean pullBackService =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .configAcs_PULL_BACK_SERVICE_default);
    /**
     * Stored as a raw string, with no address format check.
     */
    public static final String roveOutSmsAddress =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.
                    configAcs_ROVEOUT_SMS_ADDRESS_default);
    public static final Boolean wlanIdPaniSupported =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_wlanIdPaniSupport_default);
    public static final Boolean geoLocationSupported =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_bGeoLocationSupported_default);
    /**
     * sipInstanceType and sipInstanceAllowUuid come from separate resources, and nothing here ties
     * the type string to the flag.
     */
    public static final String sipInstanceType =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string
                    .config_SIP_INSTANCE_TYPE_default);
    public static final Boolean sipInstanceAllowUuid =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_SIP_INSTANCE_ALLOW_UUID_default);
    public static final Boolean ericPropHeaderSupported =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_isEricPropHdrSupported_default);
    public static final Boolean paniRequiredOverMessaging =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_isPaniRequiredOverMessaging_default);
    public static final String planiOsbName =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.
                    config_PLANI_OSB_NAME_default);
    public static final Boolean offerAllCodecsOnReInvite =
            SmartChatApplication.getContext().getResources()
                    .getBoolean(R.bool.config_bOfferAllCodecsOnOfferlessReInvite_default);
    /**
     * A bool default only. No country code is looked up or applied in this class.
     */
    public static final Boolean addCountryCodeToPani =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_ADD_COUNTRY_CODE_TO_PANI_default);
    public static final String networkCellId =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string
                    .configAcs_NETWORK_CELL_ID_default);
    public static final String accessType =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.
                    configAcs_ACCESS_TYPE_default);
    /**
     * Kept as raw text; any URI parsing happens outside this class.
     */
    public static final String smsScUri =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.
                    configAcs_SMS_SC_URI_CONFIG_PREFS_default);
    /**
     * Each timer from here to paniValidityTimer is an int from its own resource. No unit is
     * recorded, and no minimum or maximum is applied.
     */
    public static final int networkSocTimer =
            SmartChatApplication.getContext().getResources().getInteger(R.integer
                    .config_NETWORK_SOC_TIMER_default);
    public static final int rpAckTimer = SmartChatApplication.getContext().getResources()
            .getInteger
                    (R.integer.configAcs_RP_ACK_TIMER_CONFIG_PREFS_default);
    public static final int networkPingTimer =
            SmartChatApplication.getContext().getResources().getInteger(R.integer
                    .config_NETWORK_PING_TIMER_default);
    public static final int networkPongTimer =
            SmartChatApplication.getContext().getResources().getInteger(R.integer
                    .config_NETWORK_PONG_TIMER_default);
    public static final int qosUpdateTimeout =
            SmartChatApplication.getContext().getResources().getInteger(R.integer
                    .config_NETWORK_QOS_UPDATE_TIMEOUT_default);
    public static final int paniValidityTimer =
            SmartChatApplication.getContext().getResources().getInteger(R.integer
                    .config_PANI_VALIDITY_TIMER_default);

    static {
        SmartChatApplication.getContext().getString(com.ixvolia.ello.R
                .string.configAcs_NETWORK_NAME_default);
    }

    /**
     * Stored as a string; it is not parsed or checked as a URI at load time.
     */
    public static final String rcsConfFactoryUri =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.
                    configAcs_RCS_CONF_FACT_default);
    public static final String enumDomain =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.
                    config_GENERAL_ENUM_DOMAIN_default);
    /**
     * A state default only. As a final field, it does not track whether registration later
     * succeeds.
     */
    public static final Boolean registrationStatus =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .state_REGISTRATION_STATUS_default);
    public static final Boolean xcapEnabled =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_XCAP_ENABLED_default);
    public static final Boolean rcsUseMwi =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_RCS_USE_MWI_default);
    public static final Boolean rcsUsePresence =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_RCS_USE_PRESENCE_default);
    public static final String rcsSmsc =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.
                    config_RCS_SMSC_default);
    /**
     * nattHackAor and nattHackAorTimeout are loaded independently, so the timeout is read even
     * when the flag is false.
     */
    public static final Boolean nattHackAor =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_NATT_HACK_AOR_default);
    public static final int nattHackAorTimeout =
            SmartChatApplication.getContext().getResources().getInteger(R.integer
                    .config_NATT_HACK_AOR_TIMEOUT_default);
    public static final Boolean nattUseStun =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_NATT_USE_STUN_default);
    public static final Boolean nattUseIce =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_NATT_USE_ICE_default);
    public static final Boolean nattStunDiscovery =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_NATT_STUN_DISCO_default);
    /**
     * The STUN server string and nattStunPort come from different resources. The port int is not
     * range-checked here.
     */
    public static final String nattStunServer =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.
                    config_NATT_STUN_SERVER_default);
    public static final int nattStunPort =
            SmartChatApplication.getContext().getResources().getInteger(R.integer
                    .config_NATT_STUN_PORT_default);
    /**
     * The threshold ints keep their sign, so negative values in the resources load as negative
     * ints.
     */
    public static final int roveInThresholdConfig =
            SmartChatApplication.getContext().getResources().getInteger(R.integer
                    .configAcs_THRESHOLD_ROVEIN_CONFIG_SETTINGS_default);
    public static final int roveOutThresholdConfig =
            SmartChatApplication.getContext().getResources().getInteger(R.integer
                    .configAcs_THRESHOLD_ROVEOUT_CONFIG_SETTINGS_default);
    public static final int networkHysteresisTimer =
            SmartChatApplication.getContext().getResources().getInteger(R.integer
                    .configAcs_NETWORK_HYSTERESIS_TIMER_default);
    /**
     * A separate threshold from roveInThresholdConfig, read from its own resource; the two need
     * not be equal.
     */
    public static final int roveInThresholdCellularEngmenu =
            SmartChatApplication.getContext().getResources().getInteger(R.integer
                    .configAcs_THRESHOLD_ROVEIN_CELLULAR_ENGMENU_default);
    /**
     * cellularPreferredControl and cellularPreferredRoaming are two separate bool resources, and
     * nothing here enforces a relation between them.
     */
    public static final Boolean cellularPreferredControl =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_CELLULAR_PREFERRED_CONTROL_default);
    public static final Boolean cellularPreferredRoaming =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_CELLULAR_PREFERRED_ROAMING_default);
    /**
     * An int rather than a Boolean, so it can hold more than two values.
     */
    public static final int handoutStatus = SmartChatApplication.getContext().getResources()
            .getInteger
                    (R.integer.configAcs_HANDOUT_STATUS_default);
    public static final Boolean hoRoamingAuthEnabled =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .configAcs_HO_ROAMING_AUTH_default);
    /**
     * Loaded whatever the value of hoRoamingAuthEnabled above; the flag does not gate this read.
     */
    public static final int hoRoamingAuthValue =
            SmartChatApplication.getContext().getResources().getInteger(R.integer
                    .configAcs_HO_ROAMING_AUTH_VAL_default);
    public static final int handoutWifiRssiThreshold =
            SmartChatApplication.getContext().getResources().getInteger(R.integer
                    .configAcs_THRESHOLD_HANDOUT_WIFI_RSSI_default);
    /**
     * A plain int threshold. Its scale comes only from the resource, since this class attaches no
     * unit.
     */
    public static final int handoutPacketLossThreshold =
            SmartChatApplication.getContext().getResources().getInteger(R.integer
                    .configAcs_HANDOUT_PACKET_LOSS_THRESHOLD_default);
    /**
     * Float.parseFloat turns "2.5" into 2.5f. It also trims surrounding whitespace and accepts a
     * trailing f or d, but text such as "2,5" throws NumberFormatException and aborts class
     * initialization. Decimal values a float can't hold exactly are rounded to the nearest float.
     */
    public static final float handoutJitterThreshold =
            Float.parseFloat(SmartChatApplication.getContext()
            .getString(com.ixvolia.ello.R
                    .string.configAcs_HANDOUT_JITTER_THRESHOLD_default));
    public static final String sti =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.
                    configAcs_STI_default);
    /**
     * Stored as text, so leading zeros or a plus sign survive.
     */
    public static final String engmenuCallNumber =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.config_ENGMENU_CALL_STN_NUMBER_default);
    public static final int supportedHoType =
            SmartChatApplication.getContext().getResources().getInteger(R.integer
                    .config_supportedHOType_default);
    /**
     * hoAlarmTimer and handoutNumSamples are independent ints. Neither is checked to be positive.
     */
    public static final int hoAlarmTimer = SmartChatApplication.getContext().getResources()
            .getInteger
                    (R.integer.config_ALARM_TIMER_HO_default);
    public static final int handoutNumSamples =
            SmartChatApplication.getContext().getResources().getInteger(R.integer
                    .config_HANDOUT_NUM_OF_SAMPLES_default);
    /**
     * A bool read from configAcs_DSCP_VALUE_default. The two DSCP ints below are loaded whatever
     * this flag holds.
     */
    public static final Boolean dscpEnabled =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .configAcs_DSCP_VALUE_default);
    /**
     * sipSignallingDscp and rtpMediaDscp come from separate resources. The ints are stored without
     * any check of their range.
     */
    public static final int sipSignallingDscp =
            SmartChatApplication.getContext().getResources().getInteger(R.integer
                    .configAcs_SIPSignallingDSCP_default);
    public static final int rtpMediaDscp = SmartChatApplication.getContext().getResources()
            .getInteger
                    (R.integer.configAcs_RTPMediaDSCP_default);
    public static final String audioMode =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.
                    configAcs_AUDIO_MODE_default);
    /**
     * ulAudioGain uses a configAcs_ id and dlAudioGain a config_ id. They are independent ints
     * that may be negative.
     */
    public static final int ulAudioGain = SmartChatApplication.getContext().getResources()
            .getInteger
                    (R.integer.configAcs_UL_AUDIO_GAIN_default);
    public static final int dlAudioGain =
            SmartChatApplication.getContext().getResources().getInteger(R.integer
                    .config_DL_AUDIO_GAIN_default);
    /**
     * The QoS precondition settings mix one int with several strings. The strings are not
     * validated, so any text loads.
     */
    public static final int qosPrecondBandwidthLevel =
            SmartChatApplication.getContext().getResources().getInteger(R.integer
                    .config_QOS_PRECOND_BANDWIDTH_LEVEL_default);
    public static final String qosPrecondStrength =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.
                    config_QOS_PRECOND_STRENGTH_default);
    public static final String qosPrecondType =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.
                    config_QOS_PRECOND_TYPE_default);
    public static final String qosRefresher =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.
                    config_QOS_REFRESHER_default);
    /**
     * qosSipCallsTimeout loads whatever the value of qosUseSessionTimers below; the flag doesn't
     * gate it.
     */
    public static final int qosSipCallsTimeout =
            SmartChatApplication.getContext().getResources().getInteger(R.integer
                    .config_QOS_SIP_CALLS_TIMEOUT_default);
    public static final Boolean qosUseSessionTimers =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_QOS_USE_SESSION_TIMERS_default);
    public static final String qosPrefVideoSize =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.
                    config_QOS_PREF_VIDEO_SIZE_default);
    public static final Boolean fullScreenVideo =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_GENERAL_FULL_SCREEN_VIDEO_default);
    /**
     * Unlike its neighbours, this reads the _key string resource rather than a _default one. It
     * holds the key text, while identityDisplayName below holds the default value.
     */
    public static final String identityDisplayNameKey =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string
                    .configAcs_IDENTITY_DISPLAY_NAME_key);
    public static final String identityDisplayName =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string
                    .configAcs_IDENTITY_DISPLAY_NAME_default);
    /**
     * identityImpu, identityImpi and networkRealm are separate raw strings. Nothing here checks
     * that they share a domain or a format.
     */
    public static final String identityImpu =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.
                    configAcs_IDENTITY_IMPU_default);
    public static final String identityImpi =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.
                    configAcs_IDENTITY_IMPI_default);
    public static final String networkRealm =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.
                    configAcs_NETWORK_REALM_default);
    /**
     * Kept as a String, so a leading plus or zeros survive. constantCountryCode below is a
     * separate int resource, and nothing keeps the two consistent.
     */
    public static final String countryCode =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.
                    config_CountryCode_default);
    public static final int constantCountryCode =
            SmartChatApplication.getContext().getResources().getInteger(R.integer
                    .config_CONSTANT_COUNTRY_CODE_default);

    static {
        SmartChatApplication.getContext().getString(com.ixvolia.ello.R
                .string.state_REGISTERED_CURRENT_URI_default);
    }

    public static final Boolean paiDisplaySupported =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_paiDisplaySupported_default);
    public static final Boolean paiDisplayImpuSupported =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_paiDisplayIMPUSupported_default);
    /**
     * Filled in the last static block. Lookups go through String.equals, so "123" does not match "
     * 123" or "+123".
     */
    public static final Set<String> emergencyNumbers = new HashSet<>();
    /**
     * A separate set, so a number listed in both array resources appears in both sets. HashSet
     * removes duplicates only within one set.
     */
    public static final Set<String> localServiceNumbers = new HashSet<>();
    public static final int callWaitingTime = SmartChatApplication.getContext().getResources()
            .getInteger
                    (R.integer.configAcs_CALL_WAITING_TIME_default);
    /**
     * Stored as text, with no digit check, so symbols in the resource are kept.
     */
    public static final String voiceMailNumber =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string
                    .configAcs_VOICE_MAIL_NUMBER_default);
    public static final Boolean csFallbackEnabled =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .configAcs_CS_FALLBACK_default);
    public static final Boolean emCallOverWifiSupported =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_bIsEMCallOverWiFiSupported_default);
    public static final Boolean deRegOnCsCallInScfMode =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_isDeRegOnCsCallInScfMode_default);
    public static final String wifiCallingConferenceFactUri =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.configAcs_WIFI_CALLING_CONFERENCE_FACT_URI_default);
    /**
     * An int limit with no lower bound applied here; zero or negative values load unchanged.
     */
    public static final int imsConferenceMaxUsers =
            SmartChatApplication.getContext().getResources().getInteger(R.integer
                    .configAcs_IMS_CONFERENCE_MAX_USERS_default);
    public static final Boolean ir92ThreeWcRequired =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_IR92_3WC_SUPPORT_REQUIRED_default);
    public static final String wifiCallingService =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string
                    .configAcs_WIFI_CALLING_SERVICE_default);
    /**
     * For 3G, HSPA and LTE, the engmenu and config preference flags come from separate resources,
     * so an engmenu value can disagree with its config counterpart.
     */
    public static final Boolean wifiCallingEngmenuPrefs =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_WIFI_CALLING_ENGMENU_PREFS_default);
    public static final Boolean wifiCallingWifiEngmenuPref =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_WIFI_CALLING_WIFI_ENGMENU_PREF_default);
    public static final Boolean wifiCalling3gEngmenuPrefs =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_WIFI_CALLING_3G_ENGMENU_PREFS_default);
    public static final Boolean wifiCallingHspaEngmenuPref =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_WIFI_CALLING_HSPA_ENGMENU_PREF_default);
    public static final Boolean wifiCallingLteEngmenuPrefs =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_WIFI_CALLING_LTE_ENGMENU_PREFS_default);
    public static final Boolean wifiCallingConfigPrefs =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_WIFI_CALLING_CONFIG_PREFS_default);

    static {
        SmartChatApplication.getContext().getResources().getBoolean(R.bool
                .config_WIFI_CALLING_WIFI_CONFIG_PREFS_default);
    }

    public static final Boolean wifiCalling3gConfigPrefs =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_WIFI_CALLING_3G_CONFIG_PREFS_default);
    public static final Boolean wifiCallingHspaConfigPrefs =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_WIFI_CALLING_HSPA_CONFIG_PREFS_default);
    public static final Boolean wifiCallingLteConfigPrefs =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_WIFI_CALLING_LTE_CONFIG_PREFS_default);
    public static final Boolean videoEcallEnabled =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_ISVIDEOECALLNABLED_default);
    /**
     * HashSet keeps no order, so iterating it won't give the resolutions in the order the array
     * resource lists them, and a repeated entry is stored once.
     */
    public static final Set<String> cameraResolutions = new HashSet<>();
    public static final String imsNetworkMwiCommand =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.
                    state_IMS_NETWORK_MWI_COMMAND_default);

    static {
        SmartChatApplication.getContext().getString(com.ixvolia.ello.R
                .string
                .state_CALL_STN_NUMBER_default);
    }

    /**
     * The same Long.parseLong rule applies: "0" gives 0L, while a value like "00:00" throws and
     * fails class initialization.
     */
    public static final long callDuration = Long.parseLong(SmartChatApplication.getContext()
            .getString(com.ixvolia.ello.R.string.state_CALL_DURATION_default));
    public static final String callRemoteNumber =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.
                    state_CALL_STN_REMOTENUMBER_default);
    /**
     * Held as a Boolean, so only two directions can be represented.
     */
    public static final Boolean callDirection =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .state_CALL_DIRECTION_default);
    public static final Boolean beepToneDisabled =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_isBeepToneDisabled_default);
    /**
     * The routing settings from here to suppServCommandRouting are ints, not Booleans, so each can
     * hold more than two values. No allowed set is enforced here.
     */
    public static final int mmiCommandRouting =
            SmartChatApplication.getContext().getResources().getInteger(R.integer
                    .configAcs_MMICOMMAND_ROUTING_default);
    public static final int mmiCommandRoveOutTime =
            SmartChatApplication.getContext().getResources().getInteger(R.integer
                    .configAcs_MMICOMMAND_ROVEOUT_TIME_default);
    public static final int ussdCommandRouting =
            SmartChatApplication.getContext().getResources().getInteger(R.integer
                    .configAcs_USSDCOMMAND_ROUTING_default);
    public static final int suppServCommandRouting =
            SmartChatApplication.getContext().getResources().getInteger(R.integer
                    .configAcs_suppservcommand_routing_default);
    public static final Boolean messagingIconReminder =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_showReminderToMoveMessagingAppIcons_default);
    /**
     * smsOverIp and smsOverDc are separate bool resources, and nothing here makes them exclusive.
     */
    public static final Boolean smsOverIp = SmartChatApplication.getContext().getResources()
            .getBoolean
                    (R.bool.configAcs_SMS_OVER_IP_default);
    public static final Boolean smsOverDc = SmartChatApplication.getContext().getResources()
            .getBoolean
                    (R.bool.configAcs_SMS_OVER_DC_default);
    /**
     * A plain int; zero or negative values are not rejected at load time.
     */
    public static final int smsSegmentSize =
            SmartChatApplication.getContext().getResources().getInteger(R.integer
                    .configAcs_SMS_SEGMENT_SIZE_default);
    public static final Boolean moUdhSupported =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_moUDHSupport_default);
    public static final String ussdLanguage =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.
                    config_USSD_LANG_default);
    /**
     * mmscUrl, mmsProxy and mmsPort are loaded independently, and the port int is not validated.
     */
    public static final String mmscUrl =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.
                    configAcs_MMSC_URL_CONFIG_SETTINGS_default);
    public static final String mmsProxy =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.
                    configAcs_MMS_PROXY_CONFIG_SETTINGS_default);
    public static final int mmsPort = SmartChatApplication.getContext().getResources()
            .getInteger
                    (R.integer.configAcs_MMS_PORT_CONFIG_SETTINGS_default);
    /**
     * mmsMaxFileSize and maxGroupRecipients below are ints limited to the int range, with no
     * further bound applied here.
     */
    public static final int mmsMaxFileSize =
            SmartChatApplication.getContext().getResources().getInteger(R.integer
                    .configAcs_MMS_MAX_FILE_SIZE_CONFIG_SETTINGS_default);
    public static final int maxGroupRecipients =
            SmartChatApplication.getContext().getResources().getInteger(R.integer
                    .config_ACTIVATION_MAX_GROUP_RECIPIENTS_default);
    /**
     * These MMS flags read their own resources, apart from hostnameCheckDisabled and
     * certCheckDisabled above, so the two pairs can hold different values.
     */
    public static final Boolean mmsHostnameCheckDisabled =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_DISABLE_HOSTNAME_CHECK_4MMS_default);
    public static final Boolean mmsCertCheckDisabled =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_DISABLE_CERT_CHECK_4MMS_default);
    public static final Boolean mmsAuth =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .configAcs_MMS_AUTH_default);
    /**
     * The Wi-Fi MMS settings are separate from the MMS ones above. Each string, and the
     * wifiMmsPort int, comes from its own resource.
     */
    public static final String wifiMmsUrl =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.
                    configAcs_WIFI_MMS_URL_default);
    public static final String wifiMmsProxy =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.
                    configAcs_WIFI_MMS_PROXY_default);
    public static final String wifiMmsProtocol =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.
                    configAcs_WIFI_MMS_PROTO_default);
    public static final int wifiMmsPort =
            SmartChatApplication.getContext().getResources().getInteger(R.integer
                    .configAcs_WIFI_MMS_PORT_default);
    public static final String mmsoWifiMsisdnHeaderName =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.
                    config_MMSOWIFI_MSISDN_HEADER_NAME_default);
    public static final String wifiMmsUsername =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.
                    configAcs_WIFI_MMS_USERNAME_default);
    public static final String wifiMmsPassword =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.
                    configAcs_WIFI_MMS_PWD_default);
    public static final Boolean wfcPromoEnabled =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_isWfcPromoEnabled_default);
    public static final Boolean launchedFromWfcPromoScreen =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .state_launched_from_wfc_for_promoscreen_default);
    /**
     * State defaults from here to notificationMultipleContact are copied once at load time. Being
     * final, they never reflect later changes in the app.
     */
    public static final Boolean notificationPlaytoneVibrateSmsMms =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .state_NOTIFICATION_SETTINGS_PLAYTONE_VIBRATE_SMSMMS_default);
    public static final Boolean cameraPermissionRequestedFirstTime =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .state_CAMERA_PERMISSION_REQ_FIRST_TIME_default);
    public static final Boolean userDefaultSmsSettingPrefs =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .state_USER_CONF_DEFAULT_SMS_SETTING_PREFS_default);
    public static final String selectedWallpaper =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string
                    .config_PREF_SELECTED_WALLPAPER_default);
    public static final Boolean respondedDefaultMessagingAppPrefs =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .state_HAS_USER_RESPONDED_FOR_DEFAULT_MESSAGING_APP_PREFS_default);
    /**
     * Each upload flag from here to uploadedDeviceInfoNs has its own bool resource. Supporting
     * another kind means adding both a field and a resource.
     */
    public static final Boolean uploadedDeviceInfoBif =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .state_UPLOADED_DEVICEINFO_BIF_default);
    public static final Boolean uploadedDeviceInfoMsdb =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .state_UPLOADED_DEVICEINFO_MSDB_default);
    public static final Boolean uploadedDeviceInfoRm =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .state_UPLOADED_DEVICEINFO_RM_default);
    public static final Boolean uploadedDeviceInfoDsoc =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .state_UPLOADED_DEVICEINFO_DSOC_default);
    public static final Boolean uploadedDeviceInfoNs =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .state_UPLOADED_DEVICEINFO_NS_default);
    public static final Boolean unknownInterfaceNc =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .state_UNKNOWN_INTERFACE_NC_default);
    /**
     * notificationTotalEvents is an int default, and notificationNumber below is a String, so
     * leading zeros or symbols in the number survive.
     */
    public static final int notificationTotalEvents =
            SmartChatApplication.getContext().getResources().getInteger(R.integer
                    .state_NOTIFICATION_TOTAL_EVENTS_default);
    public static final String notificationDisplayName =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.
                    state_NOTIFICATION_DISPLAY_NAME_default);
    /**
     * Parsed with Long.parseLong like the other long fields: "0" loads as 0L, and any non-numeric
     * text aborts class initialization at this point.
     */
    public static final long notificationTimeStamp = Long.parseLong(SmartChatApplication
            .getContext()
            .getString(com.ixvolia.ello.R.string.state_NOTIFICATION_TIME_STAMP_default));
    public static final String notificationNumber =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.
                    state_NOTIFICATION_NUMBER_default);
    public static final String notificationSnippet =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.
                    state_NOTIFICATION_SNIPPET_default);
    public static final Boolean notificationMultipleContact =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .state_NOTIFICATION_MULTIPLE_CONTACT_default);
    public static final Boolean wifiSmsSettingsPrefs =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .user_WIFI_SMS_SETTINGS_PREFS_default);
    /**
     * viewContactNameAs and sortListSetting are ints, so each can stand for more than two choices.
     * No allowed range is checked here.
     */
    public static final int viewContactNameAs = SmartChatApplication.getContext().getResources()
            .getInteger
                    (R.integer.user_SETTINGS_VIEW_CONTACT_NAME_AS_default);
    public static final int sortListSetting =
            SmartChatApplication.getContext().getResources().getInteger(R.integer
                    .user_SETTINGS_SORT_LIST_default);
    public static final Boolean notificationSettingState =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .user_NOTIFICATION_SETTING_STATE_default);
    public static final String notificationRingtone =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.
                    user_NOTIFICATION_SETTINGS_RINGTONE_default);
    /**
     * An int rather than a Boolean, so it can hold more than an on/off value.
     */
    public static final int notificationVibrate =
            SmartChatApplication.getContext().getResources().getInteger(R.integer
                    .user_NOTIFICATION_SETTINGS_VIBRATE_default);
    /**
     * mmsAutoRetrieveState and mmsRoamingAutoRetrieveState are separate resources, so roaming can
     * differ from the normal setting.
     */
    public static final Boolean mmsAutoRetrieveState =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .user_MMS_AUTO_RETRIEVE_SETTING_STATE_default);
    public static final Boolean mmsRoamingAutoRetrieveState =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .user_MMS_ROAMING_AUTO_RETRIEVE_SETTING_STATE_default);
    public static final Boolean groupMessagingEnabled =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_isGroupMessagingEnabled_default);
    /**
     * An int limit with no bound applied at load time.
     */
    public static final int maxBlockedMessagesSize =
            SmartChatApplication.getContext().getResources().getInteger(R.integer
                    .user_MAX_BLOCKED_MESSAGES_SIZE_default);
    public static final Boolean showWfcToggle =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_showWfcToggle_default);
    public static final Boolean wifiCallingSettingsPrefs =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .user_WIFI_CALLING_SETTINGS_PREFS_default);
    public static final Boolean askBeforeEnablingWifi =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_AskBeforeEnablingWifiNetwork_default);
    public static final Boolean hoRoamingPref =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .user_HO_ROAMING_PREF_default);
    /**
     * hoAutoPref, hoRoamingPref and hoSensitivityLevel are read separately. The sensitivity int
     * loads whatever the flags hold.
     */
    public static final Boolean hoAutoPref = SmartChatApplication.getContext().getResources()
            .getBoolean
                    (R.bool.user_HO_AUTO_PREF_default);
    public static final int hoSensitivityLevel =
            SmartChatApplication.getContext().getResources().getInteger(R.integer
                    .user_HO_SENSITIVITY_LEVEL_default);
    public static final Boolean voiceOverDc =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .user_VOICE_OVER_DC_default);
    public static final Boolean voiceOverDcRoaming =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .user_VOICE_OVER_DC_ROAMING_default);
    public static final String discoveryUrl = SmartChatApplication.getContext().getString(com.ixvolia.ello.R
            .string.configAcs_DISCOVERY_URL_default);
    public static final String discoverPassword =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string
                    .configAcs_DISCOVER_PASSWORD_default);

    static {
        SmartChatApplication.getContext().getResources().getBoolean(R.bool
                .state_DISCOVERY_STATUS_default);
    }

    /**
     * Each discover value is a single String, not split into a list. Any separator inside it is
     * left for the reader to handle.
     */
    public static final String discoverMsisdn =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string
                    .config_DISCOVER_MSISDN_default);
    public static final String discoverAddedContacts =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string
                    .config_DISCOVER_ADDED_CONTACTS_default);
    public static final String discoverDeletedContacts =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string
                    .config_DISCOVER_DELETED_CONTACTS_default);
    public static final Boolean serviceDiscoveryEngmenuPrefs =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .configAcs_SERVICE_DISCOVERY_ENGMENU_PREFS_default);

    /**
     * Comes from a config_ id, while serviceDiscoveryEngmenuPrefs above uses a configAcs_ id. The
     * two flags are independent.
     */
    public static final Boolean serviceDiscoverySettingsPrefs =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                .config_SERVICE_DISCOVERY_CONFIG_PREFS_default);

    public static final Boolean discoveryAuthConfirmation =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_DISCOVERY_AUTH_CONFIRMATION_default);
    public static final Boolean chatServiceEngmenuPrefs =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .configAcs_CHAT_SERVICE_ENGMENU_PREFS_default);

    static {
        SmartChatApplication.getContext().getResources().getBoolean(R.bool
                .config_CHAT_SERVICE_CONFIG_PREFS_default);
    }

    /**
     * chatServiceSettingsPrefs and chatServiceEngmenuPrefs are separate resources and may
     * disagree.
     */
    public static final Boolean chatServiceSettingsPrefs =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_CHAT_SERVICE_SETTINGS_PREFS_default);
    public static final Boolean groupChatServiceEngmenuPrefs =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .configAcs_GROUP_CHAT_SERVICE_ENGMENU_PREFS_default);

    static {
        SmartChatApplication.getContext().getResources().getBoolean(R.bool
                .config_GROUP_CHAT_SERVICE_CONFIG_PREFS_default);
    }

    /**
     * Group chat has its own engmenu and settings flags, independent of the one-to-one chat flags
     * above.
     */
    public static final Boolean groupChatServiceSettingsPrefs =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_GROUP_CHAT_SERVICE_SETTINGS_PREFS_default);

    static {
        SmartChatApplication.getContext().getResources().getInteger(R.integer
                .config_ACTIVE_REFRESH_TIMER_default);
    }

    /**
     * Kept as text; the string is not checked against any list of known services.
     */
    public static final String elloCallingService =
            SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.
                    configAcs_ELLO_CALLING_SERVICE_default);
    public static final Boolean elloCallingSettingsPrefs =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .user_ELLO_CALLING_SETTINGS_PREFS_default);
    /**
     * The engmenu flags for Wi-Fi, LTE, HSPA and 3G each have their own resource. None depends on
     * elloCallingEngmenuPrefs at load time.
     */
    public static final Boolean elloCallingEngmenuPrefs =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_ELLO_CALLING_ENGMENU_PREFS_default);
    public static final Boolean elloCallingWifiEngmenuPrefs =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_ELLO_CALLING_WIFI_ENGMENU_PREFS_default);
    public static final Boolean elloCallingLteEngmenuPrefs =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_ELLO_CALLING_LTE_ENGMENU_PREFS_default);
    public static final Boolean elloCallingHspaEngmenuPrefs =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_ELLO_CALLING_HSPA_ENGMENU_PREFS_default);
    public static final Boolean elloCalling3gEngmenuPrefs =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_ELLO_CALLING_3G_ENGMENU_PREFS_default);
    /**
     * Read from a config_acs_ id. The settings flag (elloCallingSettingsPrefs) and this config
     * flag are separate values.
     */
    public static final Boolean elloCallingConfigPrefs =
            SmartChatApplication.getContext().getResources().getBoolean(R.bool
                    .config_acs_ELLO_CALLING_CONFIG_PREFS_default);

    static {
        SmartChatApplication.getContext().getResources().getBoolean(R.bool
                .config_acs_ELLO_CALLING_WIFI_CONFIG_PREFS_default);
        SmartChatApplication.getContext().getResources().getBoolean(R.bool
                .config_acs_ELLO_CALLING_LTE_CONFIG_PREFS_default);
        SmartChatApplication.getContext().getResources().getBoolean(R.bool
                .config_acs_ELLO_CALLING_HSPA_CONFIG_PREFS_default);
        SmartChatApplication.getContext().getResources().getBoolean(R.bool
                .config_acs_ELLO_CALLING_3G_CONFIG_PREFS_default);
    }

    static {
        // getStringArray returns a new array on each call, and each element goes through
        // HashSet.add. A repeated entry is ignored, so the set can end up smaller than the array.
        for (String range : SmartChatApplication.getContext().getResources()
                .getStringArray(R.array.config_sgw_pgw_ipv6_address_ranges_default)) {
            sgwPgwIpv6Ranges.add(range);
        }
        // Runs after the IPv6 loop. Because this block is the last static initializer, every
        // scalar field above is already set when it starts.
        for (String addr : SmartChatApplication.getContext().getResources()
                .getStringArray(R.array.config_sgw_pgw_ipv4_addresses_ranges_default)) {
            sgwPgwIpv4Ranges.add(addr);
        }
        // Fills the internet activation set in resource order, but the HashSet does not keep that
        // order for later iteration.
        for (String errorinfo : SmartChatApplication.getContext().getResources()
                .getStringArray(R.array.config_ACTIVATION_OVER_INTERNET_ADDRESS_default)) {
            activationInternetAddresses.add(errorinfo);
        }
        for (String ipAddress : SmartChatApplication.getContext().getResources()
                .getStringArray(R.array.config_ACTIVATION_OVER_CELLULAR_ADDRESS_default)) {
            activationCellularAddresses.add(ipAddress);
        }
        // The PLMN entries are added as raw strings; no trimming or digit check is applied.
        for (String number : SmartChatApplication.getContext().getResources()
                .getStringArray(R.array.config_plmn_list_default)) {
            plmnList.add(number);
        }
        // Only this array feeds emergencyNumbers. Entries from the local service array go to a
        // different set.
        for (String number : SmartChatApplication.getContext().getResources()
                .getStringArray(R.array.config_emergencyNumber_list_default)) {
            emergencyNumbers.add(number);
        }
        for (String number : SmartChatApplication.getContext().getResources()
                .getStringArray(R.array.config_localService_list_default)) {
            localServiceNumbers.add(number);
        }
        // The last loop: once it finishes, class initialization is complete, and all eight sets
        // hold their resource entries.
        for (String resolution : SmartChatApplication.getContext().getResources()
                .getStringArray(R.array
                        .config_CAMERA_RESOLUTION_default)) {
            cameraResolutions.add(resolution);
        }
    }
}
