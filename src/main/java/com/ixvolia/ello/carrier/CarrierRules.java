/*
 * Answers the engine's carrier and configuration queries by subclassing
 * com.selnevan.ello.CarrierRules and forwarding each override to one source: a static ConfigStore
 * or HandoverConfig getter, an Android resource looked up through the application context,
 * UiUtils, or AnalyticsUtil. Apart from the lazily created singleton it holds no state, so every
 * call reads its source afresh. Several getters return another getter of this class (getHttpPort
 * through getRealm, getPortType through getPort, getDnsPortType through getPriority,
 * getSimIdentifiers through getPlmnList), so overriding the inner method in a subclass changes
 * both. reset connects the in-call UI to InCallBridge.
 */
package com.ixvolia.ello.carrier;

import android.content.Context;

import com.rbbn.wfc.R;
import com.ixvolia.ello.config2.ConfigStore;
import com.ixvolia.ello.config2.HandoverConfig;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.ixvolia.ello.ui.UiUtils;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.ngn.util.NgnConfig;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.analytics.CallEvent;
import com.selnevan.ello.analytics.ConnectionException;

@Deprecated
public class CarrierRules extends com.selnevan.ello.CarrierRules {
    /**
     * Shared instance handed out by getInstance; nothing in this class clears it.
     */
    private static CarrierRules instance;
    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static CarrierRules getInstance() {
        if (instance == null) {
            instance = new CarrierRules();
        }
        return instance;
    }

    @Override
    public void reset() {
        Log2.Logger2.info("SmartChat:CarrierRules", "initializeCarrier");
        InCallBridge.register();
    }

    @Override
    public boolean isPaniEnabled() {
        return ConfigStore.Network2.isCountryCodeAddedToPani();
    }

    @Override
    public boolean isWifiCallingEnabled() {
        return ConfigStore.Network2.isGeoLocationSupported();
    }

    @Override
    public boolean isVolteEnabled() {
        return ConfigStore.Messaging.Sms.isMoUdhSupported();
    }

    @Override
    public boolean isRoaming() {
        // Comes from a bundled boolean resource of com.rbbn.wfc.R, not from ConfigStore, so it
        // follows the resource set in use rather than runtime configuration.
        return SmartChatApplication.getContext().getResources().getBoolean(R.bool.isMessageSequence);
    }

    @Override
    public boolean isSimPresent() {
        return ConfigStore.AppSettings.isMessagingSupported();
    }

    @Override
    public boolean isAirplaneMode() {
        return ConfigStore.Network2.isWlanIdPaniSupported();
    }

    @Override
    public boolean isDataEnabled() {
        return ConfigStore.Network2.isPaniRequiredOverMessaging();
    }

    @Override
    public boolean isLocationEnabled() {
        return ConfigStore.Activation.isReactivateOnUpgrade();
    }

    @Override
    public boolean isCarrierConfigLoaded() {
        return ConfigStore.Network2.isSonusSbcUsed();
    }

    @Override
    public boolean isSecureMode() {
        return SmartChatApplication.getContext().getResources().getBoolean(R.bool.isSendLogEnabled);
    }

    @Override
    public boolean isEmergencyCall() {
        return ConfigStore.Network2.isSipInstanceUuidAllowed();
    }

    @Override
    public boolean isSmsEnabled() {
        return SmartChatApplication.getContext().getResources().getBoolean(R.bool.isUmobileSpecificCheckForAsusDevice);
    }

    @Override
    public boolean isRegistered() {
        return ConfigStore.CallSettings.isPaiDisplayEnabled();
    }

    @Override
    public boolean isIpsecEnabled() {
        return ConfigStore.CallSettings.isPaiDisplayImpuEnabled();
    }

    @Override
    public boolean isDebugMode() {
        return SmartChatApplication.getContext().getResources().getBoolean(R.bool.rmSilenceSuppFromSDP);
    }

    @Override
    public boolean isAvpfInSdpUsed() {
        return ConfigStore.Security.isAvpfInSdpUsed();
    }

    public boolean isDualImsiMode() {
        // Like isRoaming, this is read from a com.rbbn.wfc.R boolean resource on every call.
        return SmartChatApplication.getContext().getResources().getBoolean(R.bool.isDualIMSIMode);
    }

    @Override
    public int getRetryCount() {
        // Always 0; no configuration value is consulted.
        return 0;
    }

    public boolean isDefaultEnabled() {
        return ConfigStore.CallSettings.isEmergencyCallOverWifiSupported();
    }

    public boolean isUiEnabled() {
        return UiUtils.isUiReady();
    }

    public boolean isCallFeatureEnabled() {
        return ConfigStore.AppSettings.isWifiCallingNetworkSupported();
    }

    @Override
    public String getHttpPort() {
        // Returns the text of the PORT_HTTP string resource through getRealm, as a String rather
        // than a number.
        return getRealm();
    }

    @Override
    public String getHttpsPort() {
        // Returns the PORT_HTTPS string resource through getNonce.
        return getNonce();
    }

    /** The ACS DNS query type, compared with getDnsPortType (33, the SRV record type). */
    @Override
    public int getPortType() {
        return getPort();
    }

    @Override
    public int getDnsPortType() {
        // Always 33, because getPriority returns that constant.
        return getPriority();
    }

    /** One ACS port slot for each address the ACS DNS lookup may return. */
    @Override
    public int getDnsQueryTypeCount() {
        // Delegates to getWindowSize, which reads ConfigStore.Activation.getMaxDnsAcsIpAddresses.
        return getWindowSize();
    }

    /**
     * The service is supported when the configuration supports Wi-Fi calling or messaging.
     */
    @Override
    public boolean isServiceSupported() {
        // Reads the same two settings that isCallFeatureEnabled and isSimPresent return, so the
        // result equals isCallFeatureEnabled() || isSimPresent().
        return ConfigStore.AppSettings.isWifiCallingNetworkSupported() || ConfigStore.AppSettings.isMessagingSupported();
    }

    /**
     * All MMI commands, interrogations included, go over IP when the MMI command routing setting
     * is 2 (over IP).
     */
    public boolean isRouteAllCallsOverIp() {
        // Reads the integer from the engine's config store under this key, falling back to
        // NgnConfig.mmiCommandRouting; any other value, such as 0 or 1, gives false.
        return SmartChatEngine.getInstance().getConfigStore().getInt("configAcs_MMICOMMAND_ROUTING",
                NgnConfig.mmiCommandRouting) == 2;
    }

    @Override
    public void registerListener(String number, int subId, CallEvent.CallLogType callLogType) {
        // Only reports the arguments to AnalyticsUtil.onCallFailed; nothing is registered or kept
        // here.
        AnalyticsUtil.onCallFailed(number, subId, callLogType);
    }

    @Override
    public boolean isAllowedHost(String host) {
        return UiUtils.isEmergencyNumberOrListed(host);
    }

    @Override
    public boolean isBlocked(String host) {
        // Whatever isAllowedHost accepts is also reported as blocked here, plus any string that
        // UiUtils.isLocalServiceNumber accepts.
        return UiUtils.isEmergencyNumberOrListed(host) || UiUtils.isLocalServiceNumber(host);
    }

    @Override
    public String getUsername() {
        return ConfigStore.Activation.getMtSmsFormat();
    }

    @Override
    public String getPassword() {
        return ConfigStore.Network2.getPlaniOsbName();
    }

    @Override
    public String getDeviceId() {
        return ConfigStore.Messaging.Sms.getUssdLanguage();
    }

    @Override
    public boolean isEnabled() {
        return ConfigStore.Network2.isAllCodecsOfferedOnReInvite();
    }

    @Override
    public int getTimeout() {
        return ConfigStore.Network2.getPcscfConnTimeout();
    }

    @Override
    public int getPort() {
        // The same value getPortType returns.
        return ConfigStore.Activation.getDnsAcsQueryType();
    }

    public boolean isLegacyMode() {
        // Constant false; allowsConcurrentCalls returns it, so concurrent calls are reported as
        // disallowed unless a subclass overrides this.
        return false;
    }

    public boolean isModernMode() {
        // Constant true; isCellularActivationEnabled returns it.
        return true;
    }

    /** Activation over the cellular network runs (isModernMode is the constant that says so). */
    public boolean isCellularActivationEnabled() {
        return isModernMode();
    }

    /** A second call is not placed beside an active one (isLegacyMode is the constant that says so). */
    @Override
    public boolean allowsConcurrentCalls() {
        return isLegacyMode();
    }

    @Override
    public int getPriority() {
        // Fixed value, also returned by getDnsPortType.
        return 33;
    }

    @Override
    public int getMaxRetries() {
        return ConfigStore.Security.Ipsec.getIpsecDnsQueryType();
    }

    @Override
    public int getSegmentCount() {
        return ConfigStore.Network2.getDnsQueryType();
    }

    @Override
    public boolean isRetryable() {
        return ConfigStore.Security.Ipsec.isEapOnlyMode();
    }

    @Override
    public long getSessionId() {
        return HandoverConfig.getAlarmTimerHo();
    }

    /**
     * These strings come from com.ixvolia.ello.R, while the bool, integer and array lookups use
     * com.rbbn.wfc.R.
     */
    @Override
    public String getRealm() {
        return SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.PORT_HTTP);
    }

    @Override
    public String getNonce() {
        return SmartChatApplication.getContext().getString(com.ixvolia.ello.R.string.PORT_HTTPS);
    }

    @Override
    public boolean isAuthenticated() {
        return ConfigStore.CallSettings.isDeRegOnCsCallInScfMode();
    }

    @Override
    public boolean isPersistent() {
        return ConfigStore.AppSettings.isVodcControlMenuEnabled();
    }

    @Override
    public boolean isCompressed() {
        return ConfigStore.AppSettings.isWifiSettingInfoBannerEnabled();
    }

    @Override
    public int getMtu() {
        return ConfigStore.AppSettings.getMaxAuthenticationFailures();
    }

    @Override
    public int getWindowSize() {
        return ConfigStore.Activation.getMaxDnsAcsIpAddresses();
    }

    @Override
    public int getBufferSize() {
        return ConfigStore.AppSettings.getMaxDnsEntries();
    }

    @Override
    public int getMaxLength() {
        return ConfigStore.AppSettings.getMaxSipFailureReconfig();
    }

    @Override
    public int getTtl() {
        return ConfigStore.AppSettings.getMaxSipTimerReconfig();
    }

    @Override
    public int getCpuLoad() {
        // Read from the RESTART_TIMER_CONFIGPULL integer resource of com.rbbn.wfc.R.
        return SmartChatApplication.getContext().getResources().getInteger(R.integer.RESTART_TIMER_CONFIGPULL);
    }

    @Override
    public String getLabel() {
        return ConfigStore.Network2.getSipInstanceType();
    }

    @Override
    public void sendMessage(
            long artifactId,
            String artifactFilename,
            int artifactType,
            int artifactCount,
            AnalyticsUtil.CallDirection callDirection,
            int callReason) throws ConnectionException {
        // Passes all six arguments unchanged to AnalyticsUtil.onCallEnd2; ConnectionException is
        // declared here, so callers must handle it.
        AnalyticsUtil.onCallEnd2(artifactId, artifactFilename, artifactType, artifactCount, callDirection, callReason);
    }

    @Override
    public String[] getServerList() {
        // Returns the cannedMessagesList string array resource.
        return SmartChatApplication.getContext().getResources().getStringArray(R.array.cannedMessagesList);
    }

    @Override
    public String getServerAddress() {
        return ConfigStore.Activation.getCarrierName();
    }

    @Override
    public boolean isConnected() {
        return ConfigStore.Network2.isEricPropHdrSupported();
    }

    /** The PLMNs whose SIMs the activation SIM check accepts. */
    public String[] getSimIdentifiers(Context context) {
        return getPlmnList(context);
    }

    public String[] getPlmnList(Context context) {
        // Reads the config_plmn_list_default array resource through SmartChatApplication.
        return SmartChatApplication.getStringArrayResource(R.array.config_plmn_list_default);
    }
}
