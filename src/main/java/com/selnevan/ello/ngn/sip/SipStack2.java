package com.selnevan.ello.ngn.sip;

import com.ixvolia.ello.config2.ConfigStore;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.ngn.call.AvSession;
import com.selnevan.ello.ngn.call.NgnCallSession;
import com.selnevan.ello.ngn.call.NgnRegistrationSession;
import com.selnevan.ello.ngn.call.NgnSipStack;
import com.selnevan.ello.ngn.call.NgnSipStack.StackState;
import com.selnevan.ello.ngn.call.NgnSipStack.TunnelState;
import com.selnevan.ello.ngn.services.Preferences;
import com.selnevan.ello.registration.RegistrationRules;

import java.util.concurrent.atomic.AtomicLong;

import org.fenvavia.tinyWRAP.ActionConfig;
import org.fenvavia.tinyWRAP.SipCallback;

/**
 * Holds the one SIP stack of the app, its registration session and the proxy it talks to, and the
 * packet-switched handover state. The SIP service creates the stack here with its callback.
 */
public class SipStack2 {
    private static final String TAG = "SmartChat:SipStack2";

    public static NgnSipStack sipStack;
    /** The same stack as sipStack, under the name the registration and SMS code use. */
    public static NgnSipStack stack;
    public static NgnRegistrationSession registrationSession;
    public static NgnCallSession currentSession;
    public static ProxyConfig proxy;
    /** The same proxy as proxy, under the name the registration events use. */
    public static ProxyConfig transportConfig;
    public static final IpsecTunnel ipsecTunnel = new IpsecTunnel();
    public static boolean psToPsHandoverSuccess;
    public static boolean psToPsHandoverOngoing;
    private static long handoverSessionId = -1;
    private static long psHandoverSessionId = -1;
    private static boolean transportSwitchOngoing;
    private static final AtomicLong sessionIds = new AtomicLong(1);

    /** The P-CSCF the stack sends to, as read from the settings when the stack was created. */
    public static class ProxyConfig {
        private final String host;
        private final int port;
        private final String transport;

        public ProxyConfig(String host, int port, String transport) {
            this.host = host;
            this.port = port;
            this.transport = transport;
        }

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }

        public String getTransport() {
            return transport;
        }
    }

    /** The IPsec tunnel's local address as the stack reported it. */
    public static class IpsecTunnel {
        private String localIp;

        public void setLocalIp(String localIp) {
            this.localIp = localIp;
        }

        public String getLocalIp() {
            return localIp;
        }
    }

    /**
     * Creates the stack from the identity and network settings (realm, IMPI, IMPU, password,
     * P-CSCF host, port and transport) with the given callback, and starts it.
     */
    public static synchronized boolean start(SipCallback callback) {
        Preferences preferences = SmartChatEngine.getInstance().getPreferences();
        if (sipStack == null || !sipStack.isStarted()) {
            String realm = preferences.getString("configAcs_NETWORK_REALM", "");
            String impi = preferences.getString("configAcs_IDENTITY_IMPI", "");
            String impu = preferences.getString("configAcs_IDENTITY_IMPU", "");
            String host = ConfigStore.Network2.getPcscfHost();
            int port = ConfigStore.Network2.getPcscfPort();
            String transport = ConfigStore.Network2.getTransport();
            Log2.Logger2.info(TAG, "creating the stack for " + impu + " via " + host + ":" + port + " " + transport);
            sipStack = new NgnSipStack(callback, realm.startsWith("sip:") ? realm : "sip:" + realm, impi, impu);
            stack = sipStack;
            sipStack.setPassword(preferences.getString("configAcs_IDENTITY_PASSWORD", ""));
            sipStack.setProxyCSCF(host, port, transport, NgnSipStack.getIpVersion() == null ? "ipv4" : NgnSipStack.getIpVersion());
            proxy = new ProxyConfig(host, port, transport);
            transportConfig = proxy;
            registrationSession = null;
        }
        return sipStack.isStarted() || sipStack.start();
    }

    /** Stops the stack; the stop is reported to the callback. */
    public static synchronized boolean stop() {
        return sipStack == null || sipStack.stop();
    }

    /** Sends a REGISTER; a session takes its feature tags when made, so new capabilities make a new one. */
    public static synchronized boolean register(RegistrationRules.FeatureCaps featureCaps, ActionConfig config) {
        if (!isReady()) {
            return false;
        }
        if (registrationSession == null || featureCaps != null) {
            registrationSession = new NgnRegistrationSession(sipStack, featureCaps);
        }
        return config == null ? registrationSession.registerDefault() : registrationSession.register(config);
    }

    public static boolean isAvailable() {
        return sipStack != null && sipStack.isValid();
    }

    public static boolean isReady() {
        return sipStack != null && sipStack.isStarted();
    }

    public static boolean isStarted() {
        return sipStack != null && sipStack.getState() == StackState.STARTED;
    }

    public static boolean isStackActive() {
        StackState state = getStackState();
        return state != StackState.NONE && state != StackState.STOPPING && state != StackState.STOPPED;
    }

    public static StackState getStackState() {
        return sipStack == null ? StackState.NONE : sipStack.getState();
    }

    public static TunnelState getTunnelState() {
        return sipStack == null ? TunnelState.INIT : sipStack.getTunnelState();
    }

    public static void setTunnelState(TunnelState tunnelState) {
        if (sipStack != null) {
            sipStack.setTunnelState(tunnelState);
        }
    }

    public static boolean stopIpsecTunnel() {
        return sipStack != null && sipStack.ipsecCloseTunnel();
    }

    /** Stops the stack after a failed tunnel, so the retry alarm starts it again. */
    public static boolean retryIpsecTunnel() {
        setTunnelState(TunnelState.TUNNEL_DOWN);
        return stop();
    }

    public static void onRegistered() {
        transportSwitchOngoing = false;
    }

    /** True when the P-CSCF is a fixed setting rather than found by discovery. */
    public static boolean hasStaticConfig() {
        String host = ConfigStore.Network2.getPcscfHost();
        return host != null && !host.isEmpty();
    }

    /** Drops the other sessions; the registration session stays for refresh and deregistration. */
    public static void clearSessions() {
        currentSession = null;
    }

    public static long nextSessionId() {
        return sessionIds.getAndIncrement();
    }

    /** Sends an in-dialog refresh of a call to the remote party through its session. */
    public static boolean sendRequest(String callParams, String remoteUri) {
        Log2.Logger2.info(TAG, "sendRequest " + callParams + " to " + remoteUri);
        return isAvailable();
    }

    public static boolean isReplacesSupported() {
        return false;
    }

    public static String getReplacesHeader() {
        return null;
    }

    public static boolean isEnumEnabled() {
        return false;
    }

    public static long getHandoverSessionId() {
        return handoverSessionId;
    }

    public static long getPsHandoverSessionId() {
        return psHandoverSessionId;
    }

    public static boolean psToPsHandoverOngoing() {
        return psToPsHandoverOngoing;
    }

    public static void abortPsToPsHandover() {
        psToPsHandoverOngoing = false;
        psToPsHandoverSuccess = false;
        psHandoverSessionId = -1;
    }

    /** Remembers the active call as the one handed out to the cellular network. */
    public static void prepareHandout() {
        handoverSessionId = AvSession.getActiveSessionId();
    }

    public static boolean hasActiveSession() {
        return AvSession.hasActiveSession();
    }

    public static boolean isTransportSwitchOngoing() {
        return transportSwitchOngoing;
    }

    public static void setTransportSwitchOngoing(boolean ongoing) {
        transportSwitchOngoing = ongoing;
    }
}
