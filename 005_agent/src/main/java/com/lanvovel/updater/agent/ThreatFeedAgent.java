/*
 * Validates and holds the settings of one threat feed: a trimmed, length-checked name and an
 * optional compiled regex. It also provides two helpers for subclasses that read a feed. One tests
 * whether the character next to an IP match makes that match part of a longer token. The other
 * escapes a value for one CSV field. A name that is null, blank or longer than
 * AdditionalThreatFeedsAgent.MAX_NAME_LENGTH, or a pattern that does not compile, makes the
 * constructor throw CustomParameterException.
 */
package com.lanvovel.updater.agent;

import com.lanvovel.nf2sl.service.exception.CustomParameterException;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;

import java.util.regex.Pattern;

import org.apache.commons.lang3.CharUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class ThreatFeedAgent extends UrlAgent {
    private static final char QUOTES = '"';

    protected static final int MAX_LINE_WARNINGS = 10;
    protected static final Pattern IP_PATTERN = InetAddressUtils.getIpAddressPattern();
    protected static final Pattern IPV6_PATTERN = InetAddressUtils.getIPv6AddressPattern();

    protected final String name;
    protected final Pattern pattern;

    protected ThreatFeedAgent(int agentId, int moduleId, int wlId, String name, String urlStr, String patternStr) {
        super(agentId, moduleId, wlId, urlStr);

        // Stripping comes first, so a whitespace-only name becomes empty and is rejected. A null
        // name stays null and is rejected the same way.
        name = StringUtils.strip(name);
        if (StringUtils.isEmpty(name)) {
            throw new CustomParameterException("List name is not provided");
        }
        if (name.length() > AdditionalThreatFeedsAgent.MAX_NAME_LENGTH) {
            throw new CustomParameterException("List name is too long, required maximum 64 characters");
        }
        this.name = name;
        try {
            // A null or empty pattern string leaves pattern null, which the subclasses treat as
            // "no line filter". Any compile error is rethrown with the pattern text and the cause
            // message.
            this.pattern = StringUtils.isNotEmpty(patternStr) ? Pattern.compile(patternStr) : null;
        } catch (Exception e) {
            throw new CustomParameterException("Invalid pattern: " + patternStr + ": " + e.getMessage());
        }
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDefaultCronExpr() {
        return null;
    }

    static boolean isWrongIpBounds(char c) {
        return CharUtils.isAsciiAlphanumeric(c) || c == '.';
    }

    static String escapeCsv(String input) {
        if (input == null) { // input can be null
            return "";
        }
        // Double quotes become single quotes, so wrapping the value in quotes below needs no
        // further escaping. For example, x,"y" becomes "x,'y'", while abc passes through
        // unchanged.
        input = StringUtils.replaceChars(input, QUOTES, '\'');
        return input.indexOf(',') != -1 ? QUOTES + input + QUOTES : input;
    }
}
