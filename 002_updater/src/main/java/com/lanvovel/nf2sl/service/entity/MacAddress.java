package com.lanvovel.nf2sl.service.entity;

import java.util.Locale;

/**
 * A 48-bit MAC address; its string form is six lower-case hex pairs joined by ':'.
 */
public final class MacAddress {

    private final long value;

    private MacAddress(long value) {
        this.value = value;
    }

    /**
     * Parses six hex pairs separated by ':' or '-', three groups of four separated by '.', or
     * twelve hex digits.
     */
    public static MacAddress valueOf(String mac) {
        String hex = mac.trim().replaceAll("[:.-]", "");
        if (hex.length() != 12) {
            throw new IllegalArgumentException("Invalid MAC address: " + mac);
        }
        try {
            return new MacAddress(Long.parseLong(hex, 16));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid MAC address: " + mac, e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MacAddress && ((MacAddress) o).value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(17);
        for (int shift = 40; shift >= 0; shift -= 8) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            sb.append(String.format(Locale.ROOT, "%02x", (value >> shift) & 0xff));
        }
        return sb.toString();
    }
}
