package com.lanvovel.nf2sl.service.util;

import java.nio.charset.StandardCharsets;
import java.text.Normalizer;

/**
 * Plain ASCII forms of text.
 */
public final class ASCIIUtils {

    private ASCIIUtils() {
    }

    /**
     * Drops the accents of letters ("São Paulo" gives "Sao Paulo"); any other non-ASCII character
     * becomes '?'. Null stays null.
     */
    public static String unicodeToAscii(String s) {
        if (s == null) {
            return null;
        }
        String decomposed = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        StringBuilder sb = new StringBuilder(decomposed.length());
        for (int i = 0; i < decomposed.length(); i++) {
            char c = decomposed.charAt(i);
            if (c < 0x80) {
                sb.append(c);
            } else if (!Character.isLowSurrogate(c)) {
                sb.append('?');
            }
        }
        return sb.toString();
    }

    /**
     * The ASCII bytes of the text.
     */
    public static byte[] encode(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }
}
