/*
 * Collects strings and joins them with commas into a result capped at 256 characters, shortening
 * elements with a trailing ellipsis when needed. add skips empty input and anything the backing
 * collection refuses, and keeps a running length. toString tries the sized join; on failure it
 * logs a warning and falls back to a plain join abbreviated to the cap.
 */
package com.lanvovel.updater.agent.account.entity;

import com.lanvovel.nf2sl.service.exception.NfiException;

import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StringJoiner {
    private static final Log log = LogFactory.getLog(StringJoiner.class);

    private static final char DELIMITER = ',';
    private static final int MAX_LENGTH = 256;
    /**
     * Integer division gives 5, the most elements join accepts.
     */
    private static final int MAX_ELEMENTS = MAX_LENGTH / 50;

    private final Collection<String> elements;

    private int length;

    public StringJoiner(Collection<String> elements) {
        this.elements = elements;
    }

    public void add(String elm) {
        // length counts only accepted elements, without delimiters, so a set that rejects a
        // duplicate adds nothing.
        if (StringUtils.isNotEmpty(elm) && elements.add(elm)) {
            length += elm.length();
        }
    }

    @Override
    public String toString() {
        try {
            return join();
        } catch (Exception e) {
            log.warn("Join failed: " + e);
            return StringUtils.abbreviate(String.join(String.valueOf(DELIMITER), elements), MAX_LENGTH);
        }
    }

    private String join() {
        if (elements.size() > MAX_ELEMENTS) {
            throw new NfiException("Too many elements: " + elements.size());
        }
        if (elements.size() == 0) {
            return "";
        }

        final int maxIdpLen;
        final char[] chars;
        final int delimLength = elements.size() - 1;
        final int totalLength = length + delimLength;

        int i = 0;
        if (totalLength <= MAX_LENGTH) {
            maxIdpLen = 64;
            chars = new char[totalLength];
        } else {
            // Splits the space left after delimiters evenly. Five 60-character elements give a
            // total of 304, so each is cut to (256 - 4) / 5 = 50 characters, 47 plus an ellipsis,
            // for 254 in all.
            maxIdpLen = Math.min(64, (MAX_LENGTH - delimLength) / elements.size());
            chars = new char[MAX_LENGTH];
        }
        Iterator<String> iter = elements.iterator();
        if (iter.hasNext()) {
            i = getCharsAbbreviate(iter.next(), chars, i, maxIdpLen);
            while (iter.hasNext()) {
                chars[i++] = DELIMITER;
                i += getCharsAbbreviate(iter.next(), chars, i, maxIdpLen);
            }
        }
        return new String(chars, 0, i);
    }

    /**
     * Returns the number of characters written. A string longer than maxLen becomes maxLen - 3
     * characters plus three dots, so 70 characters with maxLen 64 give 61 plus the dots.
     */
    private static int getCharsAbbreviate(String s, char[] chars, int start, int maxLen) {
        int len = s.length();
        if (len <= maxLen) {
            s.getChars(0, len, chars, start);
            return len;
        }
        len = maxLen - 3;
        s.getChars(0, len, chars, start);
        start += len;
        chars[start++] = '.';
        chars[start++] = '.';
        chars[start] = '.';
        return maxLen;
    }
}
