package com.selnevan.ello.registration;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixvolia.ello.config.SharedConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Collections;

/** Native IMS client detection as far as the host allows: its sockets as netstat lists them. */
@RunWith(RobolectricTestRunner.class)
public class NativeClientUtilsTest {

    private static void gatewayRange(String range) {
        SharedConfig.getEditor().putStringSet("config_sgw_pgw_ipv4_addresses_ranges", Collections.singleton(range)).commit();
    }

    /** A socket whose local address lies in the configured SGW/PGW ranges is a native client's; none there, no client. */
    @Test
    public void localAddressInTheGatewayRangesMeansANativeClient() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        try (DatagramSocket gatewayLink = new DatagramSocket(0, loopback)) {
            gatewayLink.connect(loopback, 9);
            gatewayRange("192.0.2.0/24");
            assertFalse(NativeClientUtils.isNativeClientRegistered());
            gatewayRange("127.0.0.0/8");
            assertTrue(NativeClientUtils.isNativeClientRegistered());
        }
    }
}
