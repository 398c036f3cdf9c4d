/*
 * Helpers for writing geolocation CSV fields and for turning a per-bit array plus a prefix length
 * into an IPv4 or IPv6 address range.
 */
package com.lanvovel.updater.agent.geoip;

import com.lanvovel.nf2sl.service.util.ASCIIUtils;
import com.lanvovel.nf2sl.service.util.IP4Range;
import com.lanvovel.nf2sl.service.util.IP6Range;
import com.lanvovel.nf2sl.service.util.Int128;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public final class GeoIpUtils {

    private GeoIpUtils() { }

    static final char QUOTES = '\"';
    /**
     * With matches(), this accepts exactly two word characters, and those include digits and
     * underscore.
     */
    public static final Pattern COUNTRY_CODE = Pattern.compile("\\w{2}");
    public static final char SEPARATOR = ',';
    public static final String EMPTY_CC = "-";

    static final int MAX_STR_LENGTH = 64;
    public static final int MAX_COORDINATE_LENGTH = 16;
    static final DecimalFormat COORDINATE_FMT =
            new DecimalFormat("##0.##########", DecimalFormatSymbols.getInstance(Locale.ROOT));

    /**
     * Null becomes "". Double quotes become single quotes, so a quoted field never needs inner
     * escaping. The text is shortened to at most 64 characters, and it is quoted only when it
     * contains a comma.
     */
    public static String escapeCsv(String input) {
        if (input == null) {
            return "";
        }
        input = StringUtils.strip(input);
        input = ASCIIUtils.unicodeToAscii(input);
        input = StringUtils.replaceChars(input, QUOTES, '\'');
        input = StringUtils.abbreviate(input, MAX_STR_LENGTH);
        return input.indexOf(SEPARATOR) != -1 ? QUOTES + input + QUOTES : input;
    }

    /**
     * Locale.ROOT keeps '.' as the decimal point. Up to 10 fraction digits are kept, and the
     * result is then cut to 16 characters; for example, 12.3456789012345 gives "12.3456789012".
     */
    public static String formatCoordinate(double d) {
        return StringUtils.left(COORDINATE_FMT.format(d), MAX_COORDINATE_LENGTH);
    }

    /**
     * Each bits entry is one address bit, most significant first, and any nonzero entry counts as
     * 1. Only the first mask entries are used. For example, with mask 24 over 10.0.0.x: low is
     * 0x0A000000, netmask is 0xFFFFFF00, and the upper bound is 0x0A0000FF.
     */
    public static IP4Range bitsToIPv4Range(byte[] bits, int mask) {
        assert bits.length == 32;
        if (mask < 0 || mask > 32) {
            throw new IllegalArgumentException("Invalid IPv4 mask: " + mask);
        }
        if (mask == 0) {
            return new IP4Range(0, 0, ~0);
        }
        int low = 0;
        for(int i = 0; i < mask; i++) {
            if (bits[i] != 0) {
                low |= (1 << 32 - i - 1);
            }
        }
        int netmask = 0xffffffff << (32 - mask);
        return new IP4Range(0, low, low | ~netmask);
    }

    /**
     * The first 64 bits fill the high long and any bits past 64 fill the low long. The upper bound
     * comes from low and the netmask shifted left by 128 - mask.
     */
    public static IP6Range bitsToIPv6Range(byte[] bits, int mask) {
        assert bits.length == 128;
        if (mask < 0 || mask > 128) {
            throw new IllegalArgumentException("Invalid IPv6 mask: " + mask);
        }

        if (mask == 0) {
            return new IP6Range(0, Int128.ZERO, Int128.MAX_INT128);
        }

        Int128 low = mask <= 64 ? new Int128(GeoIpUtils.bitsToLong(bits, 0, mask), 0L)
                : new Int128(GeoIpUtils.bitsToLong(bits, 0, 64),
                        GeoIpUtils.bitsToLong(bits, 64, mask - 64));
        Int128 netmask = Int128.MAX_INT128.leftShift(128 - mask);
        return new IP6Range(0, low, low.orNot(netmask));
    }

    /**
     * Sets bit 63-i for each nonzero entry i, counted from offset, so the bits are packed from the
     * top of the long downward.
     */
    public static long bitsToLong(byte[] bits, int offset, int mask) {
        long out = 0;
        for(int i = 0; i < mask; i++) {
            if (bits[i + offset] != 0) {
                out |= (1L << 64 - i - 1);
            }
        }
        return out;
    }
}
