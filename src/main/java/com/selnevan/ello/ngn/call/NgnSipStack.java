/*
 * Extends the native SIP stack with app-level lifecycle, DNS and network-handover handling. start,
 * stop and the IPsec tunnel calls each re-arm a stack stop timer and record a StackState or
 * TunnelState that callers read back through the getters. start holds a wake lock that stop
 * releases. DNS servers are read from the Wi-Fi or cellular link, chosen by interface type and
 * activation status, and that list both feeds the native stack and decides the IP family reported
 * by getIpVersion and getDnsIpVersion. For handover, one native SipConnection is kept per
 * connection id, and the stack's local IP and P-CSCF are moved onto one of them.
 */
package com.selnevan.ello.ngn.call;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;

import com.ixvolia.ello.config.SharedConfig;
import com.ixvolia.ello.config2.ConfigStore;
import com.selnevan.ello.CarrierRules;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.registration.AppLibBridge;
import com.selnevan.ello.registration.PhoneUtils;
import com.selnevan.ello.registration.RegistrationRules;
import com.selnevan.ello.ngn.AppContext;
import com.selnevan.ello.ngn.services.Preferences;
import com.selnevan.ello.ngn.services.WakeLockManager;
import com.selnevan.ello.ngn.services.sip.SipService;
import com.selnevan.ello.ngn.sip.SipStack2;
import com.selnevan.ello.ngn.util.NetworkConnection;
import com.selnevan.ello.ngn.util.NgnConfig;
import com.selnevan.ello.ngn.util.StringUtils;
import com.selnevan.ello.rssi.services.TimerHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.fenvavia.tinyWRAP.SipCallback;
import org.fenvavia.tinyWRAP.SipConnection;
import org.fenvavia.tinyWRAP.SipStack;

public class NgnSipStack extends SipStack implements com.selnevan.ello.ngn.sip.SipStack {
    /**
     * Wake lock shared through the engine; start acquires it and refuses to start if that fails,
     * while stop releases it whether or not start acquired it.
     */
    private final WakeLockManager resourceLock;
    /**
     * Compartment currently registered with the native stack, kept so the next change can remove
     * it first.
     */
    private String sigCompCompartment;
    private StackState state;
    private TunnelState tunnelState;
    /**
     * Id of the connection the last successful handoverTo moved onto; resetConnections puts it
     * back to -1.
     */
    private int activeConnectionId = -1;
    /**
     * Owns the native SipConnection objects keyed by connection id; entries are deleted when
     * replaced or when resetConnections runs.
     */
    private final java.util.Map<Integer, SipConnection> connections = new java.util.HashMap<Integer, SipConnection>();

    public enum StackState {
        NONE,
        STARTING,
        STARTED,
        STOPPING,
        STOPPED,
        DISCONNECTED
    }

    public enum TunnelState {
        INIT,
        TUNNEL_ONGOING,
        TUNNEL_UP,
        TUNNEL_CLOSING,
        TUNNEL_DOWN
    }

    public NgnSipStack(SipCallback sipCallback, String str, String str2, String str3) {
        super(sipCallback, str, str2, str3);
        this.state = StackState.NONE;
        this.tunnelState = TunnelState.INIT;
        this.resourceLock = SmartChatEngine.getInstance().getWakeLockManager();
        CarrierRules instance = AppLibBridge.getAppLib();
        // The User-Agent carries the app's version name, for example ExampleUA/1.2 when
        // getVersionName returns 1.2.
        String format = String.format("ExampleUA/%s", new Object[]{AppContext.getVersionName()});
        Log2.Logger2.info("NgnSipStack", "uastr = " + format);
        super.addHeader("Allow", "INVITE, ACK, CANCEL, UPDATE, BYE, MESSAGE, OPTIONS, NOTIFY, PRACK, REFER");
        super.addHeader("User-Agent", format);
        // The equipment-info header is added only when the carrier rules report a connection at
        // construction time, so later changes do not add or remove it.
        if (instance.isConnected()) {
            Log2.Logger2.info("SmartChat:NgnSipStack", "Adding Acme Proprietary header");
            super.addHeader("P-com.User-Equipment-Info", AppContext.getEquipmentInfo());
        }
        // Stream 0 is passed to getStreamMaxVolume, and its maximum seeds the DL_AUDIO_GAIN
        // preference; a negative result skips the preference step.
        int streamMaxVolume = AppContext.getAudioManager().getStreamMaxVolume(0);
        Log2.Logger2.info("SmartChat:NgnSipStack", " dl gain initialized to " + streamMaxVolume);
        if (streamMaxVolume >= 0) {
            SmartChatEngine.getInstance().getPreferences().hasInt("DL_AUDIO_GAIN", streamMaxVolume);
            if (!SmartChatEngine.getInstance().getPreferences().isSaved()) {
                Log2.Logger2.error("SmartChat:NgnSipStack", "Failed to Commit() dl audio gain");
            }
        }
        // Codecs are set through a static call, so the bitmap applies to the native layer rather
        // than to this instance alone.
        SipStack.setCodecs_2(SharedConfig.getMediaCodecsBitmap());
    }

    public boolean isStarted() {
        // A stack that is still STARTING counts as started, so callers do not start it a second
        // time while a start is pending.
        return getState() == NgnSipStack.StackState.STARTED || getState() == NgnSipStack.StackState.STARTING;
    }

    @Override
    public boolean start() {
        boolean z = false;
        // If the wake lock cannot be acquired, the state is left unchanged and false is returned
        // without touching the native stack.
        if (this.resourceLock.acquire()) {
            setState(StackState.STARTING);
            // The stop timer is re-armed with timeoutSeconds converted to milliseconds, for
            // example 30 s becomes 30000 ms.
            TimerHandler.getInstance().manageStackStopTimer(true, SipService.timeoutSeconds * 1000);
            // While an IPsec tunnel is up, the DNS servers are left as they are, since
            // ipsecOpenTunnel already loads them when no registration is active.
            if (getTunnelState() != TunnelState.TUNNEL_UP) {
                updateDnsServers();
            }
            z = super.start();
        }
        return z;
    }

    @Override
    public boolean stop() {
        // The lock is released and STOPPING is recorded before the native stop runs, so both
        // happen even if super.stop returns false.
        this.resourceLock.release();
        setState(StackState.STOPPING);
        long j = SipService.timeoutSeconds * 1000;
        Log2.Logger2.info("SmartChat:NgnSipStack", "Requesting to stop stack in " + j);
        TimerHandler.getInstance().manageStackStopTimer(true, j);
        return super.stop();
    }

    @Override
    public boolean setXpressIPSecParametersForPh1(String str, String str2, String str3, int i, int i2) {
        return super.setXpressIPSecParametersForPh1(str, str2, str3, i, i2);
    }

    @Override
    public boolean setXpressIPSecParametersForPh2(String str, String str2, int i, int i2) {
        return super.setXpressIPSecParametersForPh2(str, str2, i, i2);
    }

    @Override
    public boolean setLocalIPType(String str) {
        return super.setLocalIPType(str);
    }

    @Override
    public boolean ipsecCloseTunnel() {
        // Only TUNNEL_CLOSING is set here; shown code does not set the other tunnel states, so
        // callers must set them through setTunnelState.
        setTunnelState(TunnelState.TUNNEL_CLOSING);
        long j = SipService.timeoutSeconds * 1000;
        Log2.Logger2.info("SmartChat:NgnSipStack", "Calling IPSEC Close Tunnel " + j);
        TimerHandler.getInstance().manageStackStopTimer(true, j);
        return super.ipsecCloseTunnel();
    }

    @Override
    public boolean ipsecOpenTunnel(String str, String str2, String str3, String str4, String str5, String str6, boolean z, String str7) {
        long j = SipService.timeoutSeconds * 1000;
        Log2.Logger2.info("SmartChat:NgnSipStack", "Calling IPSEC OPen Tunnel " + j);
        TimerHandler.getInstance().manageStackStopTimer(true, j);
        // With no registrations yet, DNS parameters are loaded in tunnel mode and the servers are
        // refreshed before the tunnel opens; otherwise the existing DNS setup is kept.
        if (SipService.getRegisterCount() == 0) {
            setDnsParameters(true);
            updateDnsServers();
        }
        return super.ipsecOpenTunnel(str, str2, str3, str4, str5, str6, z, str7);
    }

    @Override
    public boolean ipsecSetTLSCertificates(String str, String str2, String str3, String str4, String str5) {
        return super.ipsecSetTLSCertificates(str, str2, str3, str4, str5);
    }

    @Override
    public boolean ipsecAddCertificate(String str) {
        return super.ipsecAddCertificate(str);
    }

    /**
     * Every request is accepted whatever the connection, as are responses and events below.
     */
    public boolean acceptRequest(NetworkConnection networkConnection) {
        return true;
    }

    public boolean acceptResponse(NetworkConnection networkConnection) {
        return true;
    }

    public boolean acceptEvent(NetworkConnection networkConnection) {
        return true;
    }

    public static String getIpVersion() {
        boolean z;
        Preferences preferences = SmartChatEngine.getInstance().getPreferences();
        ArrayList<String> readDnsServers = readDnsServers();
        // Returns null when no DNS servers can be read, before any preference is consulted.
        if (readDnsServers == null || readDnsServers.isEmpty()) {
            return null;
        }
        String string = preferences.getString("configAcs_NETWORK_PCSCF_HOST", NgnConfig.defaultPcscfHost);
        String string2 = preferences.getString("configAcs_NETWORK_TRANSPORT", NgnConfig.defaultTransport);
        if (StringUtils.isEmpty(string) || StringUtils.isEmpty(string2)) {
            Log2.Logger2.error("SmartChat:NgnSipStack", "pCSCFAddress or transport is null ");
            return null;
        } else if (string2.equalsIgnoreCase("UDPoIPSec") || string2.equalsIgnoreCase("TCPoIPSec")) {
            return preferences.getString("NETWORK_IP_VERSION", NgnConfig.defaultIpVersion);
        } else if (!PhoneUtils.isIpAddress(string)) {
            return "ipv4";
        } else {
            // A colon marks an IPv6 literal, so the P-CSCF's own family becomes the first choice.
            if (string.contains(":")) {
                z = true;
            } else {
                z = false;
            }
            String str = z ? "ipv6" : "ipv4";
            Iterator<String> it = readDnsServers.iterator();
            while (it.hasNext()) {
                String next = it.next();
                Log2.Logger2.debug("SmartChat:NgnSipStack", "dns ip addr value = " + next);
                if (next.contains(":")) {
                    if (str.equals("ipv6")) {
                        return str;
                    }
                } else if (str.equals("ipv4")) {
                    return str;
                }
            }
            if (str.equals("ipv6")) {
                return "ipv4";
            }
            return "ipv6";
        }
    }

    public static String getDnsIpVersion() {
        ArrayList<String> readDnsServers = readDnsServers();
        if (readDnsServers == null || readDnsServers.isEmpty()) {
            return null;
        }
        boolean z = false;
        Iterator<String> it = readDnsServers.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            String next = it.next();
            Log2.Logger2.debug("SmartChat:NgnSipStack", "dns ip addr value = " + next);
            if (next.contains(":")) {
                z = true;
            } else {
                return "V4";
            }
        }
        if (z) {
            return "V6";
        }
        return null;
    }

    public static ArrayList<String> readDnsServers() {
        boolean z;
        String activationMode = ConfigStore.Activation.getCurrentActivationMode();
        // Wi-Fi is used only when the interface type is WLAN, and either activation has finished
        // with no activation running or the activation mode is not CELL. During a cellular
        // activation, the cellular servers are always read.
        if ((ServiceActivationUtil.isServiceActivationComplete(AppContext.getContext()) && !RegistrationRules.activationInProgress) || !activationMode.equalsIgnoreCase("CELL")) {
            if (RegistrationRules.getIntfType() == RegistrationRules.NetworkType.TYPE_WLAN) {
                z = true;
            } else {
                z = false;
            }
        } else {
            Log2.Logger2.info("SmartChat:NgnSipStack", "readDNSServer called during service activation or config pull ");
            z = false;
        }
        Log2.Logger2.info("SmartChat:NgnSipStack", "readDNSServer useWlan = " + z);
        // Before API 21 the servers come from system properties, and from API 21 on they come from
        // the connected networks' LinkProperties.
        if (AppContext.getSdkVersion() < 21) {
            return readSystemDnsServers(z);
        }
        return readLinkDnsServers(z);
    }

    public static ArrayList<String> readLinkDnsServers(boolean z) {
        ArrayList<String> arrayList = new ArrayList<>();
        ConnectivityManager connectivityManager = (ConnectivityManager) AppContext.getApplicationContext().getSystemService("connectivity");
        LinkProperties linkProperties = null;
        // Walks the connected networks and stops at the first whose interface name contains wlan
        // (Wi-Fi) or rmnet (cellular). With no match, linkProperties keeps the value from the last
        // connected network checked, so that network's servers are used.
        for (Network network : connectivityManager.getAllNetworks()) {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
            if (networkInfo != null && networkInfo.isConnected() && (linkProperties = connectivityManager.getLinkProperties(network)) != null) {
                Log2.Logger2.debug("SmartChat:NgnSipStack", "Interface name: " + linkProperties.getInterfaceName());
                if ((z && linkProperties.getInterfaceName().contains("wlan")) || (!z && linkProperties.getInterfaceName().contains("rmnet"))) {
                    break;
                }
            }
        }
        // Null means no connected network had link properties; this differs from an empty list,
        // which means a network was found with no DNS servers.
        if (linkProperties == null) {
            return null;
        }
        List<InetAddress> dnsServers = linkProperties.getDnsServers();
        for (InetAddress inetAddress : dnsServers) {
            if (!(inetAddress == null || inetAddress.getHostAddress() == null)) {
                Log2.Logger2.debug("SmartChat:NgnSipStack", "DNS server: getHostAddress: " + inetAddress.getHostAddress());
                arrayList.add(inetAddress.getHostAddress());
            }
        }
        if (arrayList.size() == 0) {
            Log2.Logger2.warn("SmartChat:NgnSipStack", "No dns servers found");
        }
        return arrayList;
    }

    // Pre-Lollipop devices expose DNS servers only through hidden system properties.
    private static ArrayList<String> readSystemDnsServers(boolean z) {
        String[] strArr;
        // SystemProperties.get(String) is looked up by reflection and called statically with a
        // null receiver.
        ArrayList<String> arrayList = new ArrayList<>();
        Class<?> cls = null;
        try {
            cls = Class.forName("android.os.SystemProperties");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        Method method;
        try {
            method = cls.getMethod("get", new Class[]{String.class});
        } catch (NoSuchMethodException e2) {
            e2.printStackTrace();
            return null;
        }
        // The cellular list tries the rmnet0 keys first, while the Wi-Fi list tries the generic
        // net.dns keys; both end with the dns0 to dns2 keys.
        String[] strArr2 = {"net.rmnet0.dns1", "net.rmnet0.dns2", "net.dns1", "net.dns2", "dns0", "dns1", "dns2"};
        String[] strArr3 = {"net.dns1", "net.dns2", "net.dns3", "net.dns4", "dns0", "dns1", "dns2"};
        if (z) {
            strArr = (String[]) strArr3.clone();
        } else {
            strArr = (String[]) strArr2.clone();
        }
        for (String str : strArr) {
            String str2;
            try {
                str2 = (String) method.invoke(null, new Object[]{str});
            } catch (IllegalAccessException e3) {
                e3.printStackTrace();
                // Any failure while reading a property returns null, discarding servers already
                // collected.
                return null;
            } catch (IllegalArgumentException e4) {
                e4.printStackTrace();
                return null;
            } catch (InvocationTargetException e5) {
                e5.printStackTrace();
                return null;
            }
            if (str2 != null) {
                str2 = str2.trim();
            }
            if (str2 != null && !"".equals(str2) && !arrayList.contains(str2) && !str2.equals("0.0.0.0") && !str2.isEmpty()) {
                arrayList.add(str2);
                Log2.Logger2.debug("SmartChat:NgnSipStack", "dns ip addr value = " + str2);
            }
            // Reading stops once four servers are collected, even if more keys remain.
            if (arrayList.size() >= 4) {
                break;
            }
        }
        return arrayList;
    }

    public void setState(StackState stackState) {
        this.state = stackState;
    }

    public StackState getState() {
        return this.state;
    }

    public void setTunnelState(TunnelState tunnelState2) {
        this.tunnelState = tunnelState2;
    }

    public TunnelState getTunnelState() {
        return this.tunnelState;
    }

    public String getSigCompCompartment() {
        return this.sigCompCompartment;
    }

    public void setSigCompCompartment(String str) {
        // The old compartment is removed only when one exists and the new value is a different
        // reference, so passing the same String instance skips the removal but still calls add
        // again. Passing null removes the old compartment and registers nothing.
        if (!(this.sigCompCompartment == null || this.sigCompCompartment == str)) {
            super.removeSigCompCompartment(this.sigCompCompartment);
        }
        this.sigCompCompartment = str;
        if (str != null) {
            super.addSigCompCompartment(this.sigCompCompartment);
        }
    }

    /**
     * The flag chooses the query-type source: getMaxRetries when true (as used from
     * ipsecOpenTunnel) or getSegmentCount when false. Max DNS entries and connection timeout come
     * from the same carrier rules either way.
     */
    public boolean setDnsParameters(boolean z) {
        CarrierRules instance = AppLibBridge.getAppLib();
        if (instance != null) {
            super.setMaxDnsEntries(instance.getBufferSize());
            super.setConnectionTimeout(instance.getTimeout());
            if (z) {
                super.setDnsQtype(instance.getMaxRetries());
            } else {
                super.setDnsQtype(instance.getSegmentCount());
            }
            return true;
        }
        Log2.Logger2.info("setDNSParameters", "ICarrierRules instance is null ");
        return false;
    }

    public void updateDnsServers() {
        Log2.Logger2.info("SmartChat:NgnSipStack", "updateDNSServer enter");
        Log2.Logger2.info("SmartChat:NgnSipStack", "updateDNSServer delete the dns entries");
        ArrayList<String> readDnsServers = readDnsServers();
        // When no servers are read, the native stack's DNS list is left as it was.
        if (readDnsServers != null && !readDnsServers.isEmpty()) {
            Iterator<String> it = readDnsServers.iterator();
            while (it.hasNext()) {
                String next = it.next();
                Log2.Logger2.debug("SmartChat:NgnSipStack", "dns ip addr value = " + next);
                // Each server is added in read order, so the native stack gets them in the same
                // preference order.
                super.addDnsServer(next);
            }
            Log2.Logger2.info("SmartChat:NgnSipStack", "updateDNSServer leave");
        }
    }

    /** The connection the stack runs over, or -1 before any handover. */
    public int getActiveConnectionId() {
        return this.activeConnectionId;
    }

    /** Registers the connection with the stack so a later handover can use it. */
    public boolean prepareConnection(NetworkConnection connection) {
        // The native connection is built from the connection's interface, local address with local
        // port 0, and remote address and port. The identity comes from the IMPU preference, empty
        // if unset, and the transport from the shared proxy, or UDP when there is none.
        SipConnection sipConnection = new SipConnection(connection.getInterfaceName(), SmartChatEngine.getInstance().getPreferences()
                .getString("configAcs_IDENTITY_IMPU", ""), connection.getLocalAddress(), 0, connection.getRemoteAddress(),
                connection.getRemotePort(), SipStack2.proxy == null ? "UDP" : SipStack2.proxy.getTransport(), connection.getConnectionId());
        // An invalid native connection is deleted at once so it is not left allocated, and nothing
        // is stored.
        if (!sipConnection.isValid()) {
            sipConnection.delete();
            return false;
        }
        // Preparing the same connection id again replaces the stored entry and deletes the earlier
        // native object.
        SipConnection previous = this.connections.put(connection.getConnectionId(), sipConnection);
        if (previous != null) {
            previous.delete();
        }
        return true;
    }

    /** Moves the stack's transport onto the connection: its local address and its P-CSCF. */
    public boolean handoverTo(NetworkConnection connection) {
        // A connection already in the map is used as stored and is not rebuilt, even if its
        // addresses have changed since.
        if (!this.connections.containsKey(connection.getConnectionId()) && !prepareConnection(connection)) {
            return false;
        }
        // The local IP is set first, and the P-CSCF is set only when that succeeds and a remote
        // address exists. A failed P-CSCF step still leaves the new local IP in place.
        boolean moved = super.setLocalIP(connection.getLocalAddress())
                && (connection.getRemoteAddress() == null || super.setProxyCSCF(connection.getRemoteAddress(), connection.getRemotePort(),
                SipStack2.proxy == null ? "UDP" : SipStack2.proxy.getTransport(), connection.isIpv6() ? "ipv6" : "ipv4"));
        // The active id changes only when every step succeeded, so a failed handover keeps the
        // previous id.
        if (moved) {
            this.activeConnectionId = connection.getConnectionId();
        }
        return moved;
    }

    public void resetConnections() {
        // Every native connection is deleted before the map is cleared; the stack's local IP and
        // P-CSCF are left as the last handover set them.
        for (SipConnection sipConnection : this.connections.values()) {
            sipConnection.delete();
        }
        this.connections.clear();
        this.activeConnectionId = -1;
    }

    public static void setCodecPriority(int i, int i2) {
        // The priority is applied only once the shared stack exists, otherwise the call does
        // nothing.
        if (SipStack2.sipStack != null) {
            SipStack.setCodecPriority_2(i, i2);
        }
    }
}
