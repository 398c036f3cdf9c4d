package com.lanvovel.nf2sl.service.util;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

/**
 * Big-endian conversions between numbers and bytes, and byte arrays as text.
 */
public final class ByteUtils {

    private ByteUtils() {
    }

    /**
     * The int read as unsigned, e.g. an IPv4 address as a number from 0 to 4294967295.
     */
    public static long getUnsignedInteger(int value) {
        return Integer.toUnsignedLong(value);
    }

    public static byte[] intToByteArray(int value) {
        return new byte[] {(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    public static int byteArrayToInt(byte[] bytes) {
        return byteArrayToInt(bytes, 0);
    }

    /**
     * The 4 bytes from offset, most significant first.
     */
    public static int byteArrayToInt(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xFF) << 24) | ((bytes[offset + 1] & 0xFF) << 16)
                | ((bytes[offset + 2] & 0xFF) << 8) | (bytes[offset + 3] & 0xFF);
    }

    /**
     * All bytes, most significant first (the last 8 count for longer arrays).
     */
    public static long byteArrayToLong(byte[] bytes) {
        long value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    public static int byteArrayToUnsignedShort(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xFF) << 8) | (bytes[offset + 1] & 0xFF);
    }

    /**
     * The bytes as UTF-8 text (an SNMP octet string such as sysName).
     */
    public static String byteArrayToString(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Each byte unsigned in the radix, joined by the separator: 255.255.0.0 for a mask in radix 10.
     */
    public static String encodeSeparatedByteArray(byte[] bytes, char separator, int radix) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(Integer.toString(bytes[i] & 0xFF, radix));
        }
        return sb.toString();
    }

    public static String toHexString(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }
}
