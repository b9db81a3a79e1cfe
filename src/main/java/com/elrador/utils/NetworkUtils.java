package com.elrador.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NetworkUtils {
    /** The device's IPv4 addresses, loopback excluded. */
    public static List<String> getLocalIpAddresses() {
        List<String> result = new ArrayList<String>();
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
                    if (addr instanceof Inet4Address && !addr.isLoopbackAddress())
                        result.add(addr.getHostAddress());
                }
            }
        } catch (SocketException e) {
            // No interfaces to report.
        } catch (NullPointerException e) {
            // getNetworkInterfaces() is null when the device has none.
        }
        return result;
    }

    /**
     * True when host is a private address (10/8, 172.16/12, 192.168/16) in the same private block
     * as localIp, i.e. a route to it may exist from this device.
     */
    public static boolean isOnSamePrivateNetwork(String host, String localIp) {
        int block = privateBlock(host);
        return block != -1 && block == privateBlock(localIp);
    }

    /** 0, 1, 2 for the three private blocks; -1 for anything else, names included. */
    private static int privateBlock(String ip) {
        int[] o = parseIPv4(ip);
        if (o == null)
            return -1;
        if (o[0] == 10)
            return 0;
        if (o[0] == 172 && o[1] >= 16 && o[1] <= 31)
            return 1;
        if (o[0] == 192 && o[1] == 168)
            return 2;
        return -1;
    }

    private static int[] parseIPv4(String ip) {
        if (ip == null)
            return null;
        String[] parts = ip.trim().split("\\.");
        if (parts.length != 4)
            return null;
        int[] o = new int[4];
        try {
            for (int i = 0; i < 4; i++) {
                o[i] = Integer.parseInt(parts[i]);
                if (o[i] < 0 || o[i] > 255)
                    return null;
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return o;
    }
}
