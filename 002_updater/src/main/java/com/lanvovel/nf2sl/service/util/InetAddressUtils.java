package com.lanvovel.nf2sl.service.util;

public final class InetAddressUtils {

    private static final int MAX_PORT = 65535;

    private InetAddressUtils() {
    }

    /**
     * A TCP or UDP port a client can connect to: 1 to 65535.
     */
    public static boolean isValidPort(int port) {
        return port > 0 && port <= MAX_PORT;
    }
}
