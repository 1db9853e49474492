package com.selnevan.ello.ngn.util;

import com.ixvolia.ello.config.SharedConfig;
import com.ixvolia.ello.config2.AppConfig;
import com.selnevan.ello.ngn.AppContext;

/**
 * Snapshot of configuration values. Static fields and static blocks initialize in textual order
 * when the class is first used. Each field copies the AppConfig value at that moment, so later
 * changes in AppConfig are not seen here.
 */
public class NgnConfig  {

	/**
	 * Must stay above configEntryName, which reads it during initialization. A forward reference
	 * by simple name would not compile. Reassigning this later does not change configEntryName or
	 * the keys built from it.
	 */
	private static String packagePrefix = AppContext.getPackageName();
	/**
	 * Computed once. For a package name p this is "p.ngn.utils.NgnConfigurationEntry".
	 */
	private static final String configEntryName = packagePrefix +".ngn.utils.NgnConfigurationEntry";
	
	/**
	 * For package name p: "GENERAL_AUTOSTART_VIDEO.p.ngn.utils.NgnConfigurationEntry".
	 */
	public static final String autostartVideo = "GENERAL_AUTOSTART_VIDEO."+configEntryName;
	/**
	 * Same pattern: "KINETO." followed by configEntryName.
	 */
	public static final String kineto = "KINETO."+configEntryName;
	/**
	 * These string literals are not final, so any code can reassign them. Readers see whatever was
	 * last written.
	 */
	public static String TOKEN_EXPIRED_FLAG = "FLAG_TOKENEXPIRED";
	/**
	 * Copied once at class initialization, like every AppConfig-backed field below.
	 */
	public static long tokenValidityTimer = AppConfig.activationTokenValidityTimer;
	public static String VERSION_CODE_KEY = "VERSION_CODE";
	public static String ROVEOUT_SMS_ADDRESS_KEY = "configAcs_ROVEOUT_SMS_ADDRESS";
	public static String VERSION_VALIDITY_FLAG = "FLAG_VERSION_VALIDITY";
	public static String ABSOLUTE_VERSION_VALIDITY_KEY = "ABSOLUTETIME_VERSIONVAL";

	// Unboxed only for its null check; the value itself is not kept.
	static {
		// A NullPointerException here fails class initialization with ExceptionInInitializerError.
		// Every later use of NgnConfig then throws NoClassDefFoundError.
		AppConfig.wfcPromoEnabled.booleanValue();
	}

	public static final boolean launchedFromWfcPromoScreen = AppConfig.launchedFromWfcPromoScreen;

	/** True if the video should be displayed in full-screen */
	public static final boolean fullScreenVideo = AppConfig.fullScreenVideo;
	
	/** Default enum domain */
	public static final String enumDomain = AppConfig.enumDomain;
	
	/** Default value for acoustic echo cancellation */
	public static final boolean aecEnabled = AppConfig.aecEnabled;

	/** Default value for adaptive echo tail */
	public static final boolean adaptiveEchoTailEnabled = AppConfig.adaptiveEchoTailEnabled;
	
	/** Default value for voice activity detection */
	public static final boolean vadEnabled = AppConfig.vadEnabled;

	/** To enable VAD for secondary line calls*/
	public static final boolean vadEnabledSecondary = AppConfig.vadEnabledSecondary;

	/** Set the default echo tail length */
	public static final int echoTailLength = AppConfig.echoTailLength;
	
	/**
	 * Final copies of state-like values taken at initialization. They keep the values read then,
	 * even if AppConfig is updated afterwards.
	 */
	public static final boolean applicationInitDone = AppConfig.applicationInitDone;
	public static final boolean eventUpdated = AppConfig.eventUpdated;
	public static final int appVersionCode = AppConfig.appVersionCode;
	
	/** 
	 * Identity IMPU and IMPI.
	 */
	public static final String identityImpu = AppConfig.identityImpu;
	public static final String identityImpi = AppConfig.identityImpi;
	
	/**
	 * Default Expire value for the REGISTER.
	 */
	public static final int registrationExpire = AppConfig.registrationExpire;
	
	/**
	 * Default Realm.
	 */
	public static final String networkRealm = AppConfig.networkRealm;
	
	/**
	 * Default PCSCF Host.
	 */
	public static final String pcscfHost = AppConfig.pcscfHost;
	
	
	/**
	 * Default PCSCF port
	 */
	public static final int pcscfPort = AppConfig.pcscfPort;
	
	/**
	 * Default TLS PCSCF port
	 */
	public static final int tlsPort = AppConfig.tlsPort;
	
	/** 
	 * Default Enable/disable keep-alive requests (OPTIONS)
	 */
	public static final boolean keepaliveEnabled = AppConfig.keepaliveEnabled;
	
	/**
	 * Default Enable/disable precondition
	 */
	public static final boolean preconditionEnabled = AppConfig.preconditionEnabled;

	/**
	 * Default Transport.
	 */
	public static final String networkTransport = AppConfig.networkTransport;
	
	/**
	 * Default IP address version
	 */
	public static final String ipsecIpType = AppConfig.ipsecIpType;

	/**
	 * Operators Cell-ID
	 */
	public static final String networkCellId = AppConfig.networkCellId;
	
	/** 
	 * Default Enable/disable secAgree/TLS.
	 */
	public static final boolean secAgreeTlsEnabled = AppConfig.secAgreeTlsEnabled;
	
	/**
	 * Integer value indicating how long to wait for a SIP response to a UPDATE request.
	 */
	public static final int qosUpdateTimeout = AppConfig.qosUpdateTimeout;
	
	/**
	 * Default FQDN
	 */
	public static final String ipsecFqdn = AppConfig.ipsecFqdn;
	
	/**
	 * Default IRI
	 */
	public static final String ipsecIdr = AppConfig.ipsecIdr;
	
	/**
	 * Default IMSI
	 */
	public static final String ipsecIdi = AppConfig.ipsecIdi;

	/**
	 * Expiry Popup date to display.
	 */
	public static final String expiryPopupDisplayDate = AppConfig.expiryPopupDisplayDate;
	
	/**
	 * Indicates the access type WIFI or Cellular.
	 */
	public static final String accessType = AppConfig.accessType;
	
	/**
	 * Indicates the pullback service
	 */
	
	public static final boolean pullBackService = AppConfig.pullBackService;
	
	/**
	 * Indicates the network hysteresistimer
	 */
	public static final int networkHysteresisTimer = AppConfig.networkHysteresisTimer;
	
	/**
	 * Indicates the network SOCTimer
	 */
	public static final int networkSocTimer = AppConfig.networkSocTimer;
	
	/**
	 * Indicates the network PingTimer
	 */
	public static final int networkPingTimer = AppConfig.networkPingTimer;
	
	/**
	 * Indicates the network PongTimer
	 */
	public static final int networkPongTimer = AppConfig.networkPongTimer;
	
	/**
	 * Validity timer of the activated app version.
	 */
	public static final long activationVersionValidityTimer = AppConfig.activationVersionValidityTimer;
	
	/**
	 * Activation expiry.
	 */
	public static final String activationExpiry = AppConfig.activationExpiry;
	
	/**
     * Number used for Engineering menu call functionality
     */
    public static final String engmenuCallNumber = AppConfig.engmenuCallNumber;

    /**
     * Number used for Remote testing.
     */
    public static final String callRemoteNumber = AppConfig.callRemoteNumber;

    /**
     * Indicates the Handout Status
     */
    public static final int handoutStatus = AppConfig.handoutStatus;

    /**
     * Indicates the WiFi Rssi Threshold
     */
    
    public static final int handoutWifiRssiThreshold = AppConfig.handoutWifiRssiThreshold;
    
    /**
     * Indicates the WiFi Jitter Threshold
     */
    public static final float handoutJitterThreshold = AppConfig.handoutJitterThreshold;
    
    /**
     * Indicates the WiFi PacketLoss Threshold
     */
    public static final int handoutPacketLossThreshold = AppConfig.handoutPacketLossThreshold;
    
    /** 
	 * Indicates the Number Of Samples
	 */
	public static final int handoutNumSamples = AppConfig.handoutNumSamples;
	
	
	/**
	 * Field for call direction , outgoing or incoming.
	 */
	public static boolean callDirection = AppConfig.callDirection;

	
	/**
     * Expire time for the PcscfDiscovery Service Number
     */
    public static final int paniValidityTimer=AppConfig.paniValidityTimer;

    /** 
	 * Indicates the Maximum Group Recipients
	 */
	public static final int maxGroupRecipients=AppConfig.maxGroupRecipients;
	
	// MO and USSD routing
	
	/**
	 * Indicates the MMI Commands Routing
	 */
	public static final int mmiCommandRouting=AppConfig.mmiCommandRouting;
	
	/**
	 * Indicates the USSD Commands Routing
	 */
	public static final int ussdCommandRouting=AppConfig.ussdCommandRouting;
	
	
	/**
	 * Indicates the Supplementary Service Commands Routing
	 */
	public static final int suppServCommandRouting=AppConfig.suppServCommandRouting;
	
	/**
	 *  Indicates if CS fallback is enabled or not
	 */
	public static final boolean csFallbackEnabled=AppConfig.csFallbackEnabled;
	
	/**
	 * Indicates the Voice Mail Number
	 */
	public static final String voiceMailNumber=AppConfig.voiceMailNumber;
	
	

	/**
	 * Indicates the IMS Network Mwi Command
	 */
	public static final String imsNetworkMwiCommand=AppConfig.imsNetworkMwiCommand;
	
	/**
	 *  Indicates if IMS Registration is successful
	 */
	public static final boolean registrationStatus=AppConfig.registrationStatus;
	
	/**
	 * Indicates the AOC Initial Config Pull Status
	 */
	public static final boolean aocInitialConfigPullStatus=AppConfig.aocInitialConfigPullStatus;
	
	/**
	 * Indicates the MMI Command RoveOut Time
	 */
	public static final int mmiCommandRoveOutTime=AppConfig.mmiCommandRoveOutTime;
	

	// NAT configuration
	/** 
	 * Indicates the timeout
	 */
	public static final int nattHackAorTimeout = AppConfig.nattHackAorTimeout;
	
	/**
	 * Check if the NAT hack AOR is enabled
	 */
	public static final boolean nattHackAor = AppConfig.nattHackAor;
	
	/**
	 * Check if the NAT Stun is enabled
	 */
	public static final boolean nattUseStun = AppConfig.nattUseStun;
	/**
	 * Check if the NatIceEnabled
	 */
	public static final boolean nattUseIce = AppConfig.nattUseIce;
	
	/** 
	 * Check if the NatStunDiscovery 
	 */
	public static final boolean nattStunDiscovery = AppConfig.nattStunDiscovery;
	
	/**
	 * Stun Server address
	 */
	public static final String nattStunServer = AppConfig.nattStunServer;
	
	/**
	 * Stun Port
	 */
	public static final int nattStunPort = AppConfig.nattStunPort;
	
	
	// QoS configuration
	/**
	 * Indicates PrecondBandwidthLevel for Qos
	 */
	public static final int qosPrecondBandwidthLevel = AppConfig.qosPrecondBandwidthLevel;
	
	/**
	 * Refresher for Qos
	 */
	public static final String qosRefresher =  AppConfig.qosRefresher;

    /**
     * Timeout in seconds for SIP voice calls (after completion of precondition)
     */
    public static final int qosSipCallsTimeout =  AppConfig.qosSipCallsTimeout;

    /**
     * Use Session timers
     */
    public static final boolean qosUseSessionTimers =  AppConfig.qosUseSessionTimers;

    /**
     *  permission access for camera
     */
    public static final boolean cameraPermissionRequestedFirstTime = AppConfig.cameraPermissionRequestedFirstTime;

    /**
     * Max size for blocked message list.
     */
    public static final int maxBlockedMessagesSize = AppConfig.maxBlockedMessagesSize;

	// Media configuration

	/**
	 * Indicates the Media Profile
	 */
	public static final String mediaProfile=AppConfig.mediaProfile;
	
	/**
	 *  Indicates the Media Codecs Bitmap
	 */
	public static final int mediaCodecsBitmap=SharedConfig.getMediaCodecsBitmap();
	
	/**
	 * 	Indicates the Audio Consumer Gain
	 */
	public static final int audioConsumerGain=AppConfig.audioConsumerGain;
	
	
	/**
	 *  Indicates the SRTP Mode
	 */
	public static final String srtpMode=AppConfig.srtpMode;
	
	/**
	 * Indicates the TLS Certificate Authority File Name
	 */
	public static final String tlsCaFileName=AppConfig.tlsCaFileName;
	
	/**
	 * Indicates the IPSEC Certificate Authority File Name
	 */
	public static final String ipsecCaFileName=AppConfig.ipsecCaFileName;
	
	/**
	 * Indicates whether XCAP is enabled
	 */
	public static final boolean xcapEnabled = AppConfig.xcapEnabled;
	
	// RCS
	
	/**
	 *  Indicates the RCS Configuration Factory Uri
	 */
	public static final String rcsConfFactoryUri=AppConfig.rcsConfFactoryUri;
	
	
	/**
	 * Indicates use of MWI mechanism for RCS
	 */
	public static final boolean rcsUseMwi=AppConfig.rcsUseMwi;
	
	/**
	 * Indicates use of Presence mechanism for RCS
	 */
	public static final boolean rcsUsePresence=AppConfig.rcsUsePresence;
	
	/**
	 * RCS SMSC Uri
	 */
	public static final String rcsSmsc=AppConfig.rcsSmsc;
	
	/**
	 * Indicates the total number of events matching the notification criteria
	 */
	public static final int notificationTotalEvents=AppConfig.notificationTotalEvents;
	
	/**
	 * Indicates the string which contains the Contact Details
	 */
	public static final String notificationDisplayName=AppConfig.notificationDisplayName;
	
	/**
	 * Indicates the Timestamp of the event
	 */
	public static final long notificationTimeStamp=AppConfig.notificationTimeStamp;
	
	/**
	 * Notification Number
	 */
	
	public static final String notificationNumber=AppConfig.notificationNumber;
	
	/**
	 * Snippet Received
	 */
	public static final String notificationSnippet=AppConfig.notificationSnippet;
	
	/**
	 * To indicate multiple contacts or not.
	 */
	public static final boolean notificationMultipleContact=AppConfig.notificationMultipleContact;
	
	/**
	 * To indicate whether the setting is enabled or disabled [YES/NO]
	 */
	public static final boolean notificationSettingState=AppConfig.notificationSettingState;
	
	/**
	 * To indicate the Attached Ringtone Name 
	 */
	public static final String notificationRingtone=AppConfig.notificationRingtone;
	
	/**
	 * To Indicate the Play tone,vibrate, sms/mms flag
	 */
	public static final boolean notificationPlaytoneVibrateSmsMms=AppConfig.notificationPlaytoneVibrateSmsMms;
	
	/**
	 * To indicate the Sorting Option 
	 */
	public static final int sortListSetting=AppConfig.sortListSetting;
	
	/**
	 * To indicate the view contact name as
	 */
	public static final int viewContactNameAs=AppConfig.viewContactNameAs;
	
	
	/**
	 * To Indicate the Vibrate
	 */
	public static final int notificationVibrate=AppConfig.notificationVibrate;
	
	/**
	 * To indicate if Auto-retrieve of MMS will be done or not
	 */
	public static final boolean mmsAutoRetrieveState=AppConfig.mmsAutoRetrieveState;
	
	/**
	 * To indicate if Auto- retrieve of MMS will be done
	 */
	public static final boolean mmsRoamingAutoRetrieveState=AppConfig.mmsRoamingAutoRetrieveState;
	
	// Chat attributes
	/**
	 *  Flag to indicate if group messaging in enabled or not
	 */
	public static final boolean groupMessagingEnabled=AppConfig.groupMessagingEnabled;
	
	// Hand-off menu
	/**
	 *  Flag to indicate the Hand-off Sensitivity Level
	 */
	public static final int hoSensitivityLevel=AppConfig.hoSensitivityLevel;
	
	/**
	 * Flag to indicate the Hand-off Roaming Preferences
	 */
	public static final boolean hoRoamingPref=AppConfig.hoRoamingPref;

	// Unboxed only for its null check; the value itself is not kept.
	static {
		// As with the other such blocks, a null here aborts initialization of the whole class, not
		// just the fields after it.
		AppConfig.hoRoamingAuthEnabled.booleanValue();
	}
	
	
	/**
	 * Value to indicate the Hand-Off Roaming Authentication Value
	 */
	public static final int hoRoamingAuthValue=AppConfig.hoRoamingAuthValue;
	
	
	/**
	 * Information about currently selected wallpaper id
	 */
	public static final String selectedWallpaper=AppConfig.selectedWallpaper;
	
	
	/**
	 * Flag to indicate if location information is to be authorised or not
	 */
	public static final boolean locationInfoAuth=AppConfig.locationInfoAuth;
	
	/**
	 * To indicate the Discovery Msisdn
	 */
	public static final String discoverMsisdn=AppConfig.discoverMsisdn;
	
	/**
	 * To indicate the Discovery URL
	 */
	public static final String discoveryUrl=AppConfig.discoveryUrl;
	
	/**
	 * To indicate the Discovery Password
	 */
	
	public static final String discoverPassword=AppConfig.discoverPassword;
	
	/* Activation Impi credentials */
	public static final String activationImsi=AppConfig.activationImsi;
	public static final String activationSecondaryImsi=AppConfig.activationSecondaryImsi;
	public static final String imsAuthType = AppConfig.imsAuthType;
	/**
	 * Primitive long copy, fixed once the class is initialized.
	 */
	public static final long activationDate =  AppConfig.activationDate;
	public static final String activationVersion =  AppConfig.activationVersion;
	public static final String activationToken =  AppConfig.activationToken;
	public static final boolean registerOverCellular = AppConfig.registerOverCellular;
	
	public static final boolean videoEcallEnabled=AppConfig.videoEcallEnabled;
	
	/**
	 * Changing AppConfig.logLevel after initialization does not change this field.
	 */
	public static final int logLevel = AppConfig.logLevel;
	
	public static final int callWaitingTime = AppConfig.callWaitingTime;
	
	/**
	 * To indicate whether Chat Service settings are enabled or not through engmenu
	 */
	public static final boolean chatServiceEngmenuPrefs=AppConfig.chatServiceEngmenuPrefs;
	
	/**
	 * To indicate whether Group Chat Service settings are enabled or not through engmenu
	 */
	public static final boolean groupChatServiceEngmenuPrefs=AppConfig.groupChatServiceEngmenuPrefs;
	
	/**
	 * To indicate whether Chat Service settings are enabled or not through settings menu
	 */
	public static final boolean chatServiceSettingsPrefs=AppConfig.chatServiceSettingsPrefs;

	// Unboxed only for its null check; the value itself is not kept.
	static {
		// Same null check pattern; the unboxed value is discarded.
		AppConfig.groupChatServiceSettingsPrefs.booleanValue();
	}
	
	/**
	 * To indicate whether smsOverIp is enabled or disabled
	 */
	public static final boolean smsOverIp=AppConfig.smsOverIp;
	
	/*
	 * To enable or disable SMS over Data Channel.
	 */
	public static final boolean smsOverDc=AppConfig.smsOverDc;
	
	/*
	 * To enable or disable Voice over Data Channel.
	 */
	public static final boolean voiceOverDc=AppConfig.voiceOverDc;

    /*
     * Flag to enable Voice over Data channel during roaming
     */
    public static final boolean voiceOverDcRoaming=AppConfig.voiceOverDcRoaming;

    /*
     * To enable or disable Volte coexists
     */
    public static final boolean deactivateVolteCoexists=AppConfig.deactivateVolteCoexists;

    public static final int roveInThresholdConfig = AppConfig.roveInThresholdConfig;

    public static final int roveOutThresholdConfig = AppConfig.roveOutThresholdConfig;

    public static final int roveInThresholdCellularEngmenu = AppConfig.roveInThresholdCellularEngmenu;
	
	/**
	 * To indicate whether Ello Calling Engmenu are enabled or not 
	 */
	public static final boolean elloCallingEngmenuPrefs=AppConfig.elloCallingEngmenuPrefs;

	// Unboxed only for their null checks; the values themselves are not kept.
	static {
		// Both values are checked in this order; the first null stops initialization.
		AppConfig.elloCallingConfigPrefs.booleanValue();
		AppConfig.elloCallingSettingsPrefs.booleanValue();
	}

    public static final boolean elloCallingWifiEngmenuPrefs=AppConfig.elloCallingWifiEngmenuPrefs;
    public static final boolean elloCallingLteEngmenuPrefs=AppConfig.elloCallingLteEngmenuPrefs;
    public static final boolean elloCallingHspaEngmenuPrefs=AppConfig.elloCallingHspaEngmenuPrefs;
    public static final boolean elloCalling3gEngmenuPrefs=AppConfig.elloCalling3gEngmenuPrefs;
	
	/**
	 * To indicate whether Wi-Fi Calling(VoWiFi) Engmenu are enabled or not
	 */
	public static final boolean wifiCallingEngmenuPrefs=AppConfig.wifiCallingEngmenuPrefs;
	
	/**
	 * To indicate whether Wi-Fi Calling(VoWiFi) Config prefs are enabled or not
	 */
	public static final boolean wifiCallingConfigPrefs=AppConfig.wifiCallingConfigPrefs;
	/**
	 * To indicate whether Wi-Fi Calling(VoWiFi) Settings prefs are enabled or not
	 */
	public static final boolean wifiCallingSettingsPrefs=AppConfig.wifiCallingSettingsPrefs;

    public static final boolean wifiCallingWifiEngmenuPref=AppConfig.wifiCallingWifiEngmenuPref;
    public static final boolean wifiCallingLteEngmenuPrefs=AppConfig.wifiCallingLteEngmenuPrefs;
    public static final boolean wifiCallingHspaEngmenuPref=AppConfig.wifiCallingHspaEngmenuPref;
    public static final boolean wifiCalling3gEngmenuPrefs=AppConfig.wifiCalling3gEngmenuPrefs;
    public static final boolean wifiCallingLteConfigPrefs=AppConfig.wifiCallingLteConfigPrefs;
    public static final boolean wifiCallingHspaConfigPrefs=AppConfig.wifiCallingHspaConfigPrefs;
    public static final boolean wifiCalling3gConfigPrefs=AppConfig.wifiCalling3gConfigPrefs;

	public static final String wifiCallingConferenceFactUri = AppConfig.wifiCallingConferenceFactUri;
	
	
	public static final int imsConferenceMaxUsers = AppConfig.imsConferenceMaxUsers;
	
	public static final String appVersionName = AppConfig.appVersionName;
	
	public static final boolean serviceDiscoveryEngmenuPrefs = AppConfig.serviceDiscoveryEngmenuPrefs;

	// Unboxed only for its null check; the value itself is not kept.
	static {
		// Same null check pattern; the unboxed value is discarded.
		AppConfig.serviceDiscoverySettingsPrefs.booleanValue();
	}
	
	public static final boolean userDefaultSmsSettingPrefs = AppConfig.userDefaultSmsSettingPrefs;
	
	public static final String smsScUri=AppConfig.smsScUri;
	
	public static final int rpAckTimer = AppConfig.rpAckTimer;

    public static final String elloCallingService=AppConfig.elloCallingService;

    public static final String wifiCallingService=AppConfig.wifiCallingService;
	
	public static final int smsSegmentSize = AppConfig.smsSegmentSize;
	
	public static final String mmscUrl = AppConfig.mmscUrl;
	
	public static final String mmsProxy = AppConfig.mmsProxy;
	
	public static final int mmsPort = AppConfig.mmsPort;

	
	/**
	 * Not final, like the IPsec fields below. Assigning them changes only this class's copy, never
	 * AppConfig.
	 */
	public static String planiOsbName = AppConfig.planiOsbName;

	/* Ipsec Nw configuration variables   */
	public static String sbcCertPath = AppConfig.sbcCertPath;
	public static String segwCertPath = AppConfig.segwCertPath;
	
	/**
	 * IKE Encryption Algorithm.
	 */
	public static String ikeEncryptionAlgorithm = AppConfig.ikeEncryptionAlgorithm;
	
	/**
	 * IKE Integrity Algorithm.
	 */
	public static String ikeIntegrityAlgorithm = AppConfig.ikeIntegrityAlgorithm;
	
	
	/**
	 * IKE PRF function.
	 */
	public static String ikePrfFunction=AppConfig.ikePrfFunction;
	
	
	/**
	 * IKE Diffe-Hellman group.
	 */
	public static int ikeDhGroup=AppConfig.ikeDhGroup;
	
	
	/**
	 * ESP Encryption Algorithm.
	 */
	public static String espEncryptionAlgorithm=AppConfig.espEncryptionAlgorithm;
	
	/**
	 * ESP Integrity Algorithm.
	 */
	public static String espIntegrityAlgorithm=AppConfig.espIntegrityAlgorithm;
	
	/**
	 * Indicates whether security headers are enabled.
	 */
	public static boolean securityHeadersEnabled = AppConfig.securityHeadersEnabled;

	/**
	 * IKE life time for rekey procedure.
	 */

	public static int ikeLifetime = AppConfig.ikeLifetime;

	/**
	 * ESP life time for rekey procedure.
	 */
	public static int espLifetime = AppConfig.espLifetime;

	/**
	 * Idle DPD interval.
	 */
	public static int idleDpd = AppConfig.idleDpd;

	public static int sipSignallingDscp = AppConfig.sipSignallingDscp;

	public static int rtpMediaDscp = AppConfig.rtpMediaDscp;

	/**
	 * Version code of current application.
	 */
	public static int versionCode = AppConfig.versionCode;
	
	
	/**
	 * A literal key name, not read from AppConfig, unlike remoteTestInProgress below.
	 */
	public static String remoteTestInProgressKey = "RemoteTestInProgress";
	
	public static boolean remoteTestInProgress = AppConfig.remoteTestInProgress;

	/**
	 * The boxed Boolean type lets this hold null, unlike the primitive flags. Check for null
	 * before unboxing.
	 */
	public static Boolean versionValidityFlag = AppConfig.versionValidityFlag;

	public static final boolean dscpEnabled = AppConfig.dscpEnabled;
	
	public static final String audioMode=AppConfig.audioMode;

	public static int ulAudioGain = AppConfig.ulAudioGain;

	public static int dlAudioGain = AppConfig.dlAudioGain;

	public static final boolean configPullAccessError = AppConfig.configPullAccessError;
	
	/**
	 * These upload flags are not final and can be reassigned at runtime. Doing so does not write
	 * back to AppConfig.
	 */
	public static boolean uploadedDeviceInfoBif = AppConfig.uploadedDeviceInfoBif;
	
	public static boolean uploadedDeviceInfoMsdb = AppConfig.uploadedDeviceInfoMsdb;
	
	public static boolean uploadedDeviceInfoRm = AppConfig.uploadedDeviceInfoRm;
	
	public static boolean uploadedDeviceInfoDsoc = AppConfig.uploadedDeviceInfoDsoc;

	public static boolean uploadedDeviceInfoNs = AppConfig.uploadedDeviceInfoNs;
	
	public static boolean unknownInterfaceNc = AppConfig.unknownInterfaceNc;

	/**
	 * From here to the end, all fields are final copies taken at initialization.
	 */
	public static final boolean mmsAuth = AppConfig.mmsAuth;

	public static final String wifiMmsUrl = AppConfig.wifiMmsUrl;

	public static final String wifiMmsProxy = AppConfig.wifiMmsProxy;

	public static final String wifiMmsProtocol = AppConfig.wifiMmsProtocol;

	public static final int wifiMmsPort = AppConfig.wifiMmsPort;

	public static final String wifiMmsUsername = AppConfig.wifiMmsUsername;

	public static final String wifiMmsPassword = AppConfig.wifiMmsPassword;

	/*
	 * The names the callers use for the defaults above: each is the same value under the caller's
	 * name.
	 */
	public static final String ACCESS_TYPE_KEY = accessType;
	public static final String ACTIVATION_IMSI_DEFAULT = activationImsi;
	public static final String ACTIVATION_SECONDARY_IMSI_DEFAULT = activationSecondaryImsi;
	public static final String ACTIVATION_TOKEN_DEFAULT = activationToken;
	public static final String ACTIVATION_VERSION_DEFAULT = activationVersion;
	/** Activation version the server sends for a service it has switched off. */
	public static final int ACTIVATION_VERSION_DEACTIVATED = -1;
	public static final String ACTIVATION_VERSION_KEY = activationVersion;
	public static final long ACTIVATION_VERSION_VALIDITY_TIMER_DEFAULT = activationVersionValidityTimer;
	public static final long ACTIVATION_VERSION_VALIDITY_TIMER_KEY = activationVersionValidityTimer;
	public static final boolean CONFIG_PULL_ACCESS_ERROR_KEY = configPullAccessError;
	public static final boolean DEACTIVATE_VOLTE_COEXISTS_DEFAULT = deactivateVolteCoexists;
	public static final String DEFAULT_ACTIVATION_EXPIRY = activationExpiry;
	public static final String DEFAULT_ACTIVATION_IMSI = activationImsi;
	public static final String DEFAULT_ACTIVATION_VERSION = activationVersion;
	public static final boolean DEFAULT_CALL_DIRECTION = callDirection;
	public static final int DEFAULT_CALL_WAITING_TIME = callWaitingTime;
	public static final boolean DEFAULT_CONFIG_PULL_ACCESS_ERROR = configPullAccessError;
	public static final String DEFAULT_ENUM_DOMAIN = enumDomain;
	public static final String DEFAULT_EXPIRY_POPUP_DISPLAY_DATE = expiryPopupDisplayDate;
	public static final float DEFAULT_HANDOUT_JITTER_THRESHOLD = handoutJitterThreshold;
	public static final int DEFAULT_HANDOUT_PACKET_LOSS_THRESHOLD = handoutPacketLossThreshold;
	public static final int DEFAULT_HANDOUT_STATUS = handoutStatus;
	public static final int DEFAULT_HANDOUT_WIFI_RSSI_THRESHOLD = handoutWifiRssiThreshold;
	public static final boolean DEFAULT_HO_ROAMING_PREF = hoRoamingPref;
	public static final int DEFAULT_HO_SENSITIVITY_LEVEL = hoSensitivityLevel;
	public static final String DEFAULT_IDENTITY_IMPU = identityImpu;
	public static final int DEFAULT_IDLE_DPD = idleDpd;
	public static final String DEFAULT_IMS_NETWORK_MWI_COMMAND = imsNetworkMwiCommand;
	public static final int DEFAULT_MMICOMMAND_ROVEOUT_TIME = mmiCommandRoveOutTime;
	public static final String DEFAULT_NETWORK_REALM = networkRealm;
	public static final int DEFAULT_NETWORK_SOC_TIMER = networkSocTimer;
	public static final String DEFAULT_NOTIFICATION_DISPLAY_NAME = notificationDisplayName;
	public static final boolean DEFAULT_NOTIFICATION_MULTIPLE_CONTACT = notificationMultipleContact;
	public static final String DEFAULT_NOTIFICATION_NUMBER = notificationNumber;
	public static final String DEFAULT_NOTIFICATION_RINGTONE = notificationRingtone;
	public static final boolean DEFAULT_NOTIFICATION_SETTING_STATE = notificationSettingState;
	public static final String DEFAULT_NOTIFICATION_SNIPPET = notificationSnippet;
	public static final long DEFAULT_NOTIFICATION_TIME_STAMP = notificationTimeStamp;
	public static final int DEFAULT_NOTIFICATION_TOTAL_EVENTS = notificationTotalEvents;
	public static final boolean DEFAULT_PULL_BACK_SERVICE = pullBackService;
	public static final int DEFAULT_QOS_UPDATE_TIMEOUT = qosUpdateTimeout;
	public static final String DEFAULT_RCS_SMSC = rcsSmsc;
	public static final boolean DEFAULT_REGISTER_OVER_CELLULAR = registerOverCellular;
	public static final boolean DEFAULT_REGISTRATION_STATUS = registrationStatus;
	public static final int DEFAULT_RP_ACK_TIMER = rpAckTimer;
	public static final boolean DEFAULT_VIDEO_ECALL_ENABLED = videoEcallEnabled;
	public static final String DEFAULT_VOICE_MAIL_NUMBER = voiceMailNumber;
	public static final boolean DEFAULT_VOICE_OVER_DC = voiceOverDc;
	public static final boolean DEFAULT_VOICE_OVER_DC_ROAMING = voiceOverDcRoaming;
	public static final boolean DEFAULT_WIFI_CALLING_LTE_ENGMENU_PREFS = wifiCallingLteEngmenuPrefs;
	public static final boolean DEFAULT_WIFI_CALLING_SETTINGS_PREFS = wifiCallingSettingsPrefs;
	public static final float HANDOUT_JITTER_THRESHOLD = handoutJitterThreshold;
	public static final int HANDOUT_PACKET_LOSS_THRESHOLD = handoutPacketLossThreshold;
	public static final int HANDOUT_PACKET_LOSS_THRESHOLD_Default = handoutPacketLossThreshold;
	public static final int HANDOUT_STATUS = handoutStatus;
	public static final int HANDOUT_STATUS_DEFAULT = handoutStatus;
	public static final String IDENTITY_IMPI = identityImpi;
	public static final String IDENTITY_IMPI_DEFAULT = identityImpi;
	public static final String IDENTITY_IMPU_DEFAULT = identityImpu;
	public static final int IMS_CONFERENCE_MAX_USERS_DEFAULT = imsConferenceMaxUsers;
	public static final boolean LOCATION_INFO_AUTH_KEY = locationInfoAuth;
	public static final String MMSC_URL_DEFAULT = mmscUrl;
	public static final String NETWORK_CELL_ID_KEY = networkCellId;
	public static final int NETWORK_HYSTERESIS_TIMER_DEFAULT = networkHysteresisTimer;
	public static final int NETWORK_SOC_TIMER_DEFAULT = networkSocTimer;
	public static final boolean NOTIFICATION_SETTING_STATE_DEFAULT = notificationSettingState;
	public static final int NOTIFICATION_VIBRATE_DEFAULT = notificationVibrate;
	public static final int PANI_VALIDITY_TIMER_KEY = paniValidityTimer;
	public static final boolean PULL_BACK_SERVICE_DEFAULT = pullBackService;
	public static final String SBC_CERT_PATH_KEY = sbcCertPath;
	public static final String SEGW_CERT_PATH_KEY = segwCertPath;
	public static final int SUPPSERVCOMMAND_ROUTING_DEFAULT = suppServCommandRouting;
	public static final int USSDCOMMAND_ROUTING_DEFAULT = ussdCommandRouting;
	public static final String WIFI_CALLING_CONFERENCE_FACT_URI_DEFAULT = wifiCallingConferenceFactUri;
	public static final boolean WIFI_CALLING_ENGMENU_PREFS_DEFAULT = wifiCallingEngmenuPrefs;
	public static final boolean WIFI_CALLING_SETTINGS_PREFS_DEFAULT = wifiCallingSettingsPrefs;
	public static final String WIFI_MMS_URL_DEFAULT = wifiMmsUrl;
	public static final String audioModeDefault = audioMode;
	public static final String defaultPcscfHost = pcscfHost;
	public static final float handoutJitterThresholdDefault = handoutJitterThreshold;
	public static final int handoutStatusDefault = handoutStatus;
	public static final String identityImpuDefault = identityImpu;
	public static final String networkRealmDefault = networkRealm;
	public static final int qosPrecondBandwidthLevelDefault = qosPrecondBandwidthLevel;
	public static final String qosRefresherDefault = qosRefresher;
	public static final int qosSipCallsTimeoutDefault = qosSipCallsTimeout;
	public static final boolean qosUseSessionTimersDefault = qosUseSessionTimers;
	public static final int ulAudioGainDefault = ulAudioGain;
	public static final boolean videoEcallEnabledDefault = videoEcallEnabled;
	public static final String wifiCallingConferenceFactUriDefault = wifiCallingConferenceFactUri;
	public static final boolean DEACTIVATE_SC_VOLTE_COEXISTS_DEFAULT = deactivateVolteCoexists;
	public static final boolean DEFAULT_DEACTIVATE_SC_VOLTE_COEXISTS = deactivateVolteCoexists;
	public static final boolean DEFAULT_GENERAL_APPLICATION_INIT_DONE = applicationInitDone;
	public static final boolean DEFAULT_INIT_DONE = applicationInitDone;
	public static final boolean EVENT_UPDATE_FLAG = eventUpdated;
	public static final boolean echoTailAdaptiveDefault = adaptiveEchoTailEnabled;
	public static final int DEFAULT_REG_TIMEOUT = registrationExpire;
	public static final boolean USE_KEEPALIVE_DEFAULT = keepaliveEnabled;
	public static final boolean DEFAULT_USE_KEEPALIVE = keepaliveEnabled;
	public static final int PING_TIMER_DEFAULT = networkPingTimer;
	public static final int DEFAULT_PING_TIMER = networkPingTimer;
	public static final int DEFAULT_PONG_TIMER = networkPongTimer;
	public static final boolean DEFAULT_USE_PRECONDITION = preconditionEnabled;
	public static final boolean DEFAULT_CS_FALLBACK = csFallbackEnabled;
	public static final boolean DEFAULT_SECAGREE_TLS = secAgreeTlsEnabled;
	public static final String defaultTransport = networkTransport;
	public static final String defaultIpVersion = ipsecIpType;
	public static final boolean DEFAULT_NOTIFICATION_PLAYTONE_VIBRATE = notificationPlaytoneVibrateSmsMms;
	public static final String DEFAULT_IMPU = identityImpu;
	public static final int DEFAULT_MEDIA_CODECS = mediaCodecsBitmap;
	public static final String DEFAULT_ROVEOUT_ADDRESS = AppConfig.roveOutSmsAddress;
	public static final String DEFAULT_STN_REMOTE_NUMBER = callRemoteNumber;
	public static final boolean DEFAULT_WIFI_CALLING_ENGMENU = wifiCallingEngmenuPrefs;
	public static final boolean DEFAULT_WIFI_CALLING_SETTINGS = wifiCallingSettingsPrefs;
	public static final boolean MMS_GROUP_MMS_DEFAULT = groupMessagingEnabled;
	public static final boolean MMS_AUTO_RETRIEVE_SETTING_DEFAULT = mmsAutoRetrieveState;
	public static final boolean MMS_ROAMING_AUTO_RETRIEVE_SETTING_DEFAULT = mmsRoamingAutoRetrieveState;
	public static final String NOTIFICATION_SETTINGS_RINGTONE_DEFAULT = notificationRingtone;
	public static final boolean NOTIFICATION_SETTINGS_PLAYTONE_VIBRATION_SMSMMS_DEFAULT = notificationPlaytoneVibrateSmsMms;
	public static final boolean DEFAULT_PLAYTONE_VIBRATE_SMSMMS = notificationPlaytoneVibrateSmsMms;
	public static final int SETTINGS_SORT_LIST_DEFAULT = sortListSetting;
	public static final int SETTINGS_VIEW_CONTACT_NAME_AS_DEFAULT = viewContactNameAs;
	public static final int MAX_BLOCKED_MESSAGES_DEFAULT = maxBlockedMessagesSize;
	public static final int DEFAULT_HO_ROAMING_AUTH_VAL = hoRoamingAuthValue;
	public static final int DEFAULT_THRESHOLD_ROVEIN_CONFIG_SETTINGS = roveInThresholdConfig;
	public static final int DEFAULT_THRESHOLD_ROVEOUT_CONFIG_SETTINGS = roveOutThresholdConfig;
	/** Key of the flag a call session sets when it is created. */
	public static final String callSessionFlagKey = "CALL_SESSION_CREATED";
}
