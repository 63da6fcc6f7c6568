/*
 * Scans the interfaces NetworkInterface reports for a hardware address, and turns any failure of
 * that lookup into the all-zero fallback.
 */
package com.elvora.util;

import java.net.NetworkInterface;
import java.util.Collections;

public class NetworkUtils {

    /**
     * The hardware address of the first interface that has one, as "AA:BB:CC:DD:EE:FF", or
     * "00:00:00:00:00:00" when none has.
     */
    public static String getMacAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = nif.getHardwareAddress();
                // Only six-byte addresses count; an interface with no address (null) or with one
                // of another length is skipped.
                if (mac != null && mac.length == 6) {
                    StringBuilder sb = new StringBuilder();
                    for (byte b : mac) {
                        // With %02X a negative byte still prints as two digits, because the
                        // formatter adds 256 to it first: -86 becomes AA.
                        sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02X", b));
                    }
                    return sb.toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "00:00:00:00:00:00";
    }
}
