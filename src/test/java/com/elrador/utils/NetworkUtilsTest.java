/*
 * Checks isOnSamePrivateNetwork on address pairs within one private block, across two blocks, and
 * outside any private block.
 */
package com.elrador.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NetworkUtilsTest {
    /** Decides whether LocalServerInfo pings a private LAN address while off Wi-Fi. */
    @Test
    public void privateHostIsReachableOnlyFromTheSamePrivateBlock() {
        assertTrue(NetworkUtils.isOnSamePrivateNetwork("192.168.1.20", "192.168.1.5"));
        assertTrue(NetworkUtils.isOnSamePrivateNetwork("172.20.0.2", "172.31.9.9"));
        assertFalse(NetworkUtils.isOnSamePrivateNetwork("192.168.1.20", "10.0.0.5"));
        assertFalse(NetworkUtils.isOnSamePrivateNetwork("172.32.0.2", "172.31.9.9"));
        assertFalse(NetworkUtils.isOnSamePrivateNetwork("8.8.8.8", "8.8.4.4"));
    }
}
