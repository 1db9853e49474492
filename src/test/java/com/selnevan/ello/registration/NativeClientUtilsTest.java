package com.selnevan.ello.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ixvolia.ello.config.SharedConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Collections;

/** Native IMS client detection as far as the host allows: its sockets as the host's netstat lists them. */
@RunWith(RobolectricTestRunner.class)
public class NativeClientUtilsTest {

    private static void gatewayRange(String range) {
        SharedConfig.getEditor().putStringSet("config_sgw_pgw_ipv4_addresses_ranges", Collections.singleton(range)).commit();
    }

    /** Whether this host lists its sockets through netstat, as the detection asks it to. */
    private static boolean hostRunsNetstat() throws InterruptedException {
        try {
            Process netstat = new ProcessBuilder("netstat", "-naW").redirectErrorStream(true).start();
            try (InputStream output = netstat.getInputStream()) {
                while (output.read() != -1) { }
            }
            return netstat.waitFor() == 0;
        } catch (IOException noNetstat) {
            return false;
        }
    }

    /** A socket whose local address lies in the configured SGW/PGW ranges is a native client's, where the host's
     *  netstat lists it (without netstat nothing is found); no local address in the ranges, no client: 0.0.0.0/32
     *  holds only the unspecified address, which no interface has and which the detection passes over. */
    @Test
    public void localAddressInTheGatewayRangesMeansANativeClient() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        try (DatagramSocket gatewayLink = new DatagramSocket(0, loopback)) {
            gatewayLink.connect(loopback, 9);
            gatewayRange("0.0.0.0/32");
            assertFalse(NativeClientUtils.isNativeClientRegistered());
            gatewayRange("127.0.0.0/8");
            assertEquals(hostRunsNetstat(), NativeClientUtils.isNativeClientRegistered());
        }
    }
}
