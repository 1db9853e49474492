package com.selnevan.ello.ngn.services.sip;

import com.ixvolia.ello.config2.ConfigStore;
import com.selnevan.ello.SmartChatEngine;
import com.selnevan.ello.activation.Log2;
import com.selnevan.ello.ngn.call.NgnSipStack;
import com.selnevan.ello.ngn.sip.SipStack2;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Moves the SIP stack between Wi-Fi and cellular connections: the transport-switch flag, the IP
 * version and registered identity used to pick a connection, and the DNS lookup of the P-CSCF.
 */
public class HandoverController {
    private static final String TAG = "SmartChat:HandoverController";

    public static final IpSettings ipSettings = new IpSettings();
    public static final RegistrationIdentity registrationIdentity = new RegistrationIdentity();

    /** The IP version the stack uses, as NgnSipStack works it out from the DNS servers. */
    public static class IpSettings {
        public String getIpVersion() {
            String ipVersion = NgnSipStack.getIpVersion();
            return ipVersion == null ? "ipv4" : ipVersion;
        }
    }

    /** The address of record the app registers, the configured IMPU. */
    public static class RegistrationIdentity {
        public String getAor() {
            return SmartChatEngine.getInstance().getPreferences().getString("configAcs_IDENTITY_IMPU", "");
        }
    }

    public static boolean isTransportSwitchOngoing() {
        return SipStack2.isTransportSwitchOngoing();
    }

    public static void setSwitching(boolean switching) {
        SipStack2.setTransportSwitchOngoing(switching);
    }

    /**
     * Resolves the server's addresses: qType 1 for IPv4 (A), 28 for IPv6 (AAAA). port[0] takes the
     * configured P-CSCF port. Returns null when nothing resolves.
     */
    public static String[] dnsQuery(String serverName, String msisdn, int bufferSize, int qType, int[] port) {
        List<String> addresses = new ArrayList<String>();
        try {
            for (InetAddress address : InetAddress.getAllByName(serverName)) {
                if ((qType == 28 && address instanceof Inet6Address) || (qType != 28 && address instanceof Inet4Address)) {
                    addresses.add(address.getHostAddress());
                }
            }
        } catch (Exception e) {
            Log2.Logger2.error(TAG, "dnsQuery failed for " + serverName + ": " + e);
            return null;
        }
        if (port != null && port.length > 0) {
            port[0] = ConfigStore.Network2.getPcscfPort();
        }
        return addresses.isEmpty() ? null : addresses.toArray(new String[addresses.size()]);
    }
}
