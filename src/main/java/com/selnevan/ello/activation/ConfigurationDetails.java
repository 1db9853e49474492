/*
 * Carries one parsed activation or config-pull response as public fields and moves it into storage
 * in two stages. toConfigMap turns the set values into registry keys; validateActivationParams
 * runs that map through the ConfigRegistry validators, and storeAllParameters hands it to
 * ConfigLoadTask.validateConfig before writing the device-side values to Preferences. The instance
 * methods read the ConfigurationDetails passed as cfg rather than the receiver, so the calling
 * object and the one checked may differ. The Preferences writes and their commit happen only after
 * ConfigLoadTask accepts the map.
 */
package com.selnevan.ello.activation;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.ixvolia.ello.config.ConfigLoadTask;
import com.ixvolia.ello.config.SharedConfig;
import com.ixvolia.ello.config2.AppConfig;
import com.ixvolia.ello.config2.ConfigRegistry;
import com.ixvolia.ello.validation.ValidationException;
import com.ixvolia.ello.validation.Validator;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.services.Preferences;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The configuration that the activation server sends: ConfigurationXmlHandler fills the fields
 * from the XML document, the activation screens and the config pull add what the device knows
 * (IMSI, device id, certificate paths), then it is checked against the configuration registry
 * and stored under the keys that ConfigStore reads.
 */
public class ConfigurationDetails {

    /** Why the configuration is stored: a first activation stores every value. */
    public enum ActivationMode {
        /**
         * Puts the six boolean service flags into the map and makes storeAllParameters set
         * GENERAL_APPLICATION_INIT_DONE.
         */
        INITIAL_ACTIVATION,
        /**
         * Leaves the six boolean service flags out of the map, so a false field is not written
         * during a pull.
         */
        CONFIG_PULL
    }

    // VERS and TOKEN characteristics
    public String activationVersion;
    /**
     * When non-empty, stored unchanged under both the validity key and the version validity timer
     * key.
     */
    public String activationValidity;
    public String activationToken;
    /**
     * Written as its decimal string only when greater than zero; 0 counts as not set.
     */
    public long tokenValidity;
    public String activationExpiry;

    // identities and IMS settings
    public String privateUserIdentity;
    public String publicUserIdentity;
    public String userName;
    public String userPassword;
    public String realm;
    public String pcscfAddress;
    public String pcscfPort;
    public String tlsPort;
    public String sipTransport;
    public String sipRegistrarUri;
    public String sipServiceId;
    public String authType;
    public String pcscfAddressType;
    public String accessType;
    public String secondaryImsi;
    public String sessionTransferId;
    public String confFactUri;
    public String wifiConferenceFactUri;
    public String voicemailNumber;
    public String networkName;
    public String networkCellId;
    public String localNetworkInfo;
    public String locationInfoAuth;
    public String srtpMode;
    public String audioMode;
    public int maxUsers;
    public int maxGroupRecipients;
    public int callWaitingTimer;
    public int paniValidityTimer;
    public int ulAudioGain;

    // services
    public String wifiCallingService;
    public String elloCallingService;
    public String elloCallingServiceFlag;
    public boolean chatAuth;
    public boolean groupChatAuth;
    public boolean serviceDiscoveryPrefs;
    public boolean smsOverIp;
    public boolean smsOverDataNetworks;
    public boolean dscpMarking;
    public boolean csFallback;
    public boolean pullbackAuth;
    public String discoveryUrl;
    public String discoveryPassword;
    public String smsScUri;
    public String smsRoveOutAddress;
    public int smsSegmentSize;
    public int rpAckTimer;
    public int sipSignallingDscp;
    public int rtpMediaDscp;

    // hand-over
    public int handoutStatus;
    public int handoutRoamingAuth;
    public int handoutWifiRssi;
    public int handoutPacketLossThreshold;
    public float handoutJitterThreshold;
    public int roveInWifiRssi;
    public int roveOutWifiRssi;
    public int roveInCellularRssi;
    public int networkHysteresisTimer;
    public int mmiRouting;
    public int mmiRoveOutTime;
    public int ussdRouting;
    public int suppServRouting;

    // IPsec / IKE / EAP
    public String ipsecFqdn;
    public String ipsecIdi;
    public String ipsecIdr;
    public String eapMethod;
    public String eapPassword;
    public String espEncryptionAlgorithm;
    public String espIntegrityAlgorithm;
    public int espLifetime;
    public String ikeEncryptionAlgorithm;
    public String ikeIntegrityAlgorithm;
    public String ikePrfAlgorithm;
    public int ikeDiffieHellmanGroup;
    public int ikeLifetime;
    public int idleDpdTimer;

    // MMS
    public String mmscUrl;
    public String mmsProxy;
    /**
     * mmsPort, mmsMaxFileSize and wifiMmsPort enter the map only when greater than zero.
     */
    public int mmsPort;
    public int mmsMaxFileSize;
    public boolean wifiMmsAuth;
    public String wifiMmsUrl;
    public String wifiMmsProxy;
    public String wifiMmsProto;
    public String wifiMmsUsername;
    public String wifiMmsPassword;
    public int wifiMmsPort;

    // native client detection and PGW ranges
    public boolean networkAssistedDetection;
    public boolean nativeImsClientDetection;
    public boolean sip403Detection;
    public String sip403DetectionPhrase;
    /**
     * Final and created empty: the lists are filled in place and the references cannot be
     * replaced.
     */
    public final List<String> pgwIpv4Ranges = new ArrayList<>();
    public final List<String> pgwIpv6Ranges = new ArrayList<>();

    // certificates: names (URLs) from the server, paths of the downloaded files
    public String sbcCertificateName;
    public String segwCertificateName;
    /**
     * Paths go to Preferences in storeAllParameters, not through toConfigMap, which carries only
     * the certificate names.
     */
    public String sbcCertPath;
    public String segwCertPath;

    // filled in on the device
    public String imsi;
    public String deviceId;
    public String networkType;
    public String localAddress;
    public long activationDate;
    public long lastUpdater;

    /**
     * The values of this configuration under the keys of the configuration registry; values that
     * the server did not send are left out.
     */
    Map<String, String> toConfigMap(ActivationMode mode) {
        // A LinkedHashMap keeps the order of the puts below, so validateActivationParams checks
        // keys in this order and the first failure among them is the one reported.
        Map<String, String> map = new LinkedHashMap<>();
        // put skips null and "" alike, so neither ever reaches the validators or ConfigLoadTask.
        put(map, "configAcs_ACTIVATION_VERSION", activationVersion);
        // One non-empty validity string is written under two keys, e.g. "86400" lands under both
        // VALIDITY and VERSION_VALIDITY_TIMER.
        if (!TextUtils.isEmpty(activationValidity)) {
            put(map, "configAcs_ACTIVATION_VALIDITY", activationValidity);
            put(map, "configAcs_ACTIVATION_VERSION_VALIDITY_TIMER", activationValidity);
        }
        put(map, "configAcs_ACTIVATION_TOKEN", activationToken);
        // 0, the default of an unset long, counts as absent; a tokenValidity of 3600 is stored as
        // "3600".
        if (tokenValidity > 0) {
            put(map, "configAcs_ACTIVATION_TOKEN_VALIDITY_TIMER", Long.toString(tokenValidity));
        }
        put(map, "configAcs_ACTIVATION_EXPIRY", activationExpiry);
        put(map, "configAcs_IDENTITY_IMPI", privateUserIdentity);
        put(map, "configAcs_IDENTITY_IMPU", publicUserIdentity);
        // The display-name key comes from the AppConfig constant instead of a literal, so it
        // follows whatever that constant holds.
        put(map, AppConfig.identityDisplayNameKey, userName);
        put(map, "configAcs_IDENTITY_PASSWORD", userPassword);
        put(map, "configAcs_NETWORK_REALM", realm);
        put(map, "configAcs_NETWORK_PCSCF_HOST", pcscfAddress);
        put(map, "configAcs_NETWORK_PCSCF_PORT", pcscfPort);
        put(map, "configAcs_NETWORK_TLS_PORT", tlsPort);
        put(map, "configAcs_NETWORK_TRANSPORT", sipTransport);
        put(map, "configAcs_IMS_AUTH_TYPE", authType);
        put(map, "configAcs_ACCESS_TYPE", accessType);
        put(map, "configAcs_ACTIVATION_SECONDARY_IMSI", secondaryImsi);
        put(map, "configAcs_STI", sessionTransferId);
        put(map, "configAcs_RCS_CONF_FACT", confFactUri);
        put(map, "configAcs_WIFI_CALLING_CONFERENCE_FACT_URI", wifiConferenceFactUri);
        put(map, "configAcs_VOICE_MAIL_NUMBER", voicemailNumber);
        put(map, "configAcs_NETWORK_NAME", networkName);
        put(map, "configAcs_NETWORK_CELL_ID", networkCellId);
        put(map, "configAcs_SECURITY_SRTP_MODE", srtpMode);
        put(map, "configAcs_AUDIO_MODE", audioMode);
        put(map, "configAcs_WIFI_CALLING_SERVICE", wifiCallingService);
        put(map, "configAcs_ELLO_CALLING_SERVICE", elloCallingService);
        put(map, "configAcs_DISCOVERY_URL", discoveryUrl);
        put(map, "configAcs_DISCOVER_PASSWORD", discoveryPassword);
        put(map, "configAcs_SMS_SC_URI_CONFIG_PREFS", smsScUri);
        put(map, "configAcs_ROVEOUT_SMS_ADDRESS", smsRoveOutAddress);
        put(map, "configAcs_IPSEC_FQDN", ipsecFqdn);
        put(map, "configAcs_IPSEC_IDi", ipsecIdi);
        put(map, "configAcs_IPSEC_IDr", ipsecIdr);
        put(map, "configAcs_EAPMethod", eapMethod);
        put(map, "configAcs_EAPPwd", eapPassword);
        put(map, "configAcs_ESPEncryptionAlgorithm", espEncryptionAlgorithm);
        put(map, "configAcs_ESPIntegrityAlgorithm", espIntegrityAlgorithm);
        put(map, "configAcs_IKEEncryptionAlgorithm", ikeEncryptionAlgorithm);
        put(map, "configAcs_IKEIntegrityAlgorithm", ikeIntegrityAlgorithm);
        put(map, "configAcs_IKEPseudorandomFunction", ikePrfAlgorithm);
        put(map, "configAcs_MMSC_URL_CONFIG_SETTINGS", mmscUrl);
        put(map, "configAcs_MMS_PROXY_CONFIG_SETTINGS", mmsProxy);
        put(map, "configAcs_WIFI_MMS_URL", wifiMmsUrl);
        put(map, "configAcs_WIFI_MMS_PROXY", wifiMmsProxy);
        put(map, "configAcs_WIFI_MMS_PROTO", wifiMmsProto);
        put(map, "configAcs_WIFI_MMS_USERNAME", wifiMmsUsername);
        put(map, "configAcs_WIFI_MMS_PWD", wifiMmsPassword);
        put(map, "configAcs_SBCCert_URL", sbcCertificateName);
        put(map, "configAcs_SeGWCert_URL", segwCertificateName);
        // An int of 0 (unset) or below is left out; e.g. a wifiMmsPort of 8080 is stored as
        // "8080".
        if (wifiMmsPort > 0) {
            put(map, "configAcs_WIFI_MMS_PORT", Integer.toString(wifiMmsPort));
        }
        if (mmsPort > 0) {
            put(map, "configAcs_MMS_PORT_CONFIG_SETTINGS", Integer.toString(mmsPort));
        }
        if (mmsMaxFileSize > 0) {
            put(map, "configAcs_MMS_MAX_FILE_SIZE_CONFIG_SETTINGS", Integer.toString(mmsMaxFileSize));
        }
        // These use map.put directly, not put, and Boolean.toString never yields an empty string,
        // so false fields are stored as "false" and a first activation always writes all six
        // flags.
        if (mode == ActivationMode.INITIAL_ACTIVATION) {
            map.put("configAcs_SMS_OVER_IP", Boolean.toString(smsOverIp));
            map.put("configAcs_SMS_OVER_DC", Boolean.toString(smsOverDataNetworks));
            map.put("configAcs_CS_FALLBACK", Boolean.toString(csFallback));
            map.put("configAcs_PULL_BACK_SERVICE", Boolean.toString(pullbackAuth));
            map.put("configAcs_WIFI_MMS_AUTH", Boolean.toString(wifiMmsAuth));
            map.put("configAcs_DSCP_VALUE", Boolean.toString(dscpMarking));
        }
        return map;
    }

    private static void put(Map<String, String> map, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            map.put(key, value);
        }
    }

    /**
     * Checks the received values against the configuration registry.
     *
     * @return 0 when all is well, otherwise the error id of the first value that fails (1008
     * when an initial activation brings no version, token or private identity)
     */
    public int validateActivationParams(ConfigurationDetails cfg, boolean initialActivation) {
        // Only activationVersion is required in every mode; privateUserIdentity is required only
        // when initialActivation is true. Either gap returns 1008 before the registry is touched.
        if (TextUtils.isEmpty(cfg.activationVersion)
                || (initialActivation && TextUtils.isEmpty(cfg.privateUserIdentity))) {
            return 1008;
        }
        // Validators get the application context from AppContext, not one supplied by the caller.
        Context context = AppContext.getContext();
        ConfigRegistry registry = ConfigRegistry.getInstance(context);
        // The map is always built in INITIAL_ACTIVATION mode, so the six boolean flags are
        // validated even when the caller is handling a config pull.
        for (Map.Entry<String, String> entry : cfg.toConfigMap(ActivationMode.INITIAL_ACTIVATION).entrySet()) {
            Validator validator = registry.get(entry.getKey());
            // Keys with no registered validator are accepted without any check.
            if (validator == null) {
                continue;
            }
            try {
                // The converted result is discarded; only whether a ValidationException is thrown
                // matters here.
                validator.validateAndConvert(entry.getKey(), entry.getValue(), context);
            } catch (ValidationException e) {
                Log2.error("SmartChat:ConfigurationDetails", "Invalid " + entry.getKey(), e);
                // Returns at the first failing key, so later keys go unchecked and a single error
                // id is reported.
                return e.getErrorId();
            }
        }
        return 0;
    }

    /**
     * Stores the whole configuration (validated and applied through ConfigLoadTask) and what the
     * device added: IMSI, activation date, device id, certificate paths; a first activation also
     * marks the application's setup as done.
     *
     * @return the status of ConfigLoadTask.validateConfig, 0 when stored
     */
    public int storeAllParameters(Preferences preferences, ConfigurationDetails cfg, ActivationMode mode) {
        // ConfigLoadTask checks and applies the map before anything below runs; on any other
        // status the method returns it and writes nothing to preferences.
        int status = ConfigLoadTask.validateConfig(cfg.toConfigMap(mode));
        if (status != ConfigLoadTask.STATUS_OK) {
            Log2.error("SmartChat:ConfigurationDetails", "Configuration not stored, status=" + status);
            return status;
        }
        // Each device-side value is written only when set: an empty string or a date of 0 or below
        // is skipped rather than written as blank.
        if (!TextUtils.isEmpty(cfg.imsi)) {
            preferences.putString("ACTIVATION_IMSI", cfg.imsi);
        }
        if (cfg.activationDate > 0) {
            preferences.putLong("ACTIVATION_DATE", cfg.activationDate);
        }
        if (!TextUtils.isEmpty(cfg.deviceId)) {
            preferences.putString("ACTIVATION_DEVICE_ID", cfg.deviceId);
        }
        if (!TextUtils.isEmpty(cfg.sbcCertPath)) {
            preferences.putString("SBCCert_PATH", cfg.sbcCertPath);
        }
        if (!TextUtils.isEmpty(cfg.segwCertPath)) {
            preferences.putString("SeGWCert_PATH", cfg.segwCertPath);
        }
        if (!TextUtils.isEmpty(cfg.networkType)) {
            preferences.putString("ACTIVATION_NETWORK_TYPE", cfg.networkType);
        }
        if (mode == ActivationMode.INITIAL_ACTIVATION) {
            // the app is set up: from now on it starts on boot (ApplicationInitiateReceiver)
            preferences.putBoolean("GENERAL_APPLICATION_INIT_DONE", true);
        }
        // One commit after all puts, so the values go out together; the early return above skips
        // it entirely.
        preferences.commit();
        // Status can only be STATUS_OK at this point, because every other value returned above.
        return status;
    }

    /** Stores what a config pull brought; the values that only a first activation sets stay. */
    public int storeVersionedParameters(Preferences preferences, ConfigurationDetails cfg) {
        // CONFIG_PULL keeps the boolean flags out of the map and skips the setup-done flag.
        return storeAllParameters(preferences, cfg, ActivationMode.CONFIG_PULL);
    }

    /** Keeps the activation token as soon as it is parsed. */
    public void saveActivationToken(Context context, ConfigurationDetails cfg) {
        // Writes only this key, straight to SharedConfig with its own commit, apart from
        // validation and storeAllParameters; an empty or null token writes nothing.
        if (!TextUtils.isEmpty(cfg.activationToken)) {
            SharedConfig.getInstance().putString("configAcs_ACTIVATION_TOKEN", cfg.activationToken).commit();
        }
    }

    /** Tells the user the configuration was refused, with its error code. */
    public static void showToast(int errorCode, Context context) {
        // The error code fills the format argument of the localized message string.
        Toast.makeText(context, context.getString(com.ixvolia.ello.R.string.validation_error_config_error, errorCode),
                Toast.LENGTH_LONG).show();
    }
}
