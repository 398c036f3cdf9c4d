/*
 * Splits a syslog line into its timestamp, host name and remaining text, accepting RFC 5424
 * headers as well as RFC 3164-style ones. parse never throws. On any failure, including running
 * off the end of the string, it logs at debug and returns the whole line with the received
 * timestamp and no host name.
 */
package com.lanvovel.updater.agent.syslog;

import com.lanvovel.nf2sl.service.util.TimeUtils;

import java.text.ParsePosition;
import java.time.DateTimeException;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.TextStyle;
import java.time.temporal.ChronoField;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SyslogParser {
    private final static Log log = LogFactory.getLog(SyslogParser.class);

    /**
     * Character code of the space separator.
     */
    private final static int SP = 32;
    private final static char NILVALUE = '-';

    /**
     * Matches forms such as "Oct  3 14:05:09": abbreviated English month, day padded with a space
     * to two characters, optional seconds. It has no year, so it is only used to step past the
     * timestamp.
     */
    private final static DateTimeFormatter TIMESTAMP_RFC_3164 =
            new DateTimeFormatterBuilder()
                .appendText(ChronoField.MONTH_OF_YEAR, TextStyle.SHORT)
                .appendLiteral(' ')
                .padNext(2, ' ')
                .appendValue(ChronoField.DAY_OF_MONTH)
                .appendLiteral(' ')
                .appendValue(ChronoField.HOUR_OF_DAY, 2)
                .appendLiteral(':')
                .appendValue(ChronoField.MINUTE_OF_HOUR, 2)
                .optionalStart()
                .appendLiteral(':')
                .appendValue(ChronoField.SECOND_OF_MINUTE, 2)
                .toFormatter(Locale.ENGLISH);

    public SyslogMessage parse(long timestamp, String msg) {
        try {
            return parseSyslog(timestamp, msg, false);
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Syslog parse failed: " + e + ". " + msg);
            }
            return new SyslogMessage(timestamp, null, msg);
        }
    }

    /**
     * A priority such as "<34>" is skipped without checking its value. Only a version of exactly
     * "1 " after a priority marks RFC 5424; any other digit version ending in a space within four
     * characters is skipped but clears the flag. A line without a priority is never treated as RFC
     * 5424.
     */
    SyslogMessage parseSyslog(long timestamp, String msg, boolean skipRfc5424Header)
        throws DateTimeException, SyslogFormatException {
        int i = 0;
        boolean isRfc5424 = true;
        char c = msg.charAt(i);
        if (c == '<') {
            i = msg.indexOf('>', i);
            if (i < 0) {
                throw new SyslogFormatException("Invalid priority");
            }
            c = msg.charAt(++i);
        } else {
            isRfc5424 = false;
        }
        if (isRfc5424 && c == '1' && msg.charAt(i + 1) == SP) {
            i += 2;
        } else {
            isRfc5424 = false;
            if (Character.isDigit(c)) {
                // If no space appears within the next three characters, i stays on the first digit
                // and the timestamp parse starts there.
                for (int j = 1; j < 4; j++) {
                    c = msg.charAt(i + j);
                    if (c == SP) {
                        i += j + 1;
                        break;
                    }
                    if (!Character.isDigit(c)) {
                        throw new SyslogFormatException("Invalid syslog version at " + i);
                    }
                }
            }
        }
        for (; (c = msg.charAt(i)) == SP; ++i) {
        }
        // A numeric RFC 5424 timestamp replaces the received timestamp; an RFC 3164 timestamp or
        // "-" keeps the received one.
        if (Character.isDigit(c)) {
            ParsePosition p = new ParsePosition(i);
            OffsetDateTime t = TimeUtils.TIMESTAMP_RFC_5424.parse(msg, p).query(OffsetDateTime::from);
            timestamp = t.toInstant().toEpochMilli();
            i = p.getIndex();
        } else if (isUpper(c)) {
            isRfc5424 = false;
            ParsePosition p = new ParsePosition(i);
            TIMESTAMP_RFC_3164.parse(msg, p);
            i = p.getIndex();
        } else if (c == NILVALUE) {
            ++i;
        } else {
            throw new SyslogFormatException("Expect timestamp at " + i);
        }
        // i is incremented before the message is built, so the reported index is one past the
        // offending character.
        if (msg.charAt(i++) != SP) {
            throw new SyslogFormatException("Expect separator at " + i);
        }
        // Without a further space there is no host field, and the rest is returned as the message.
        int spIdx = msg.indexOf(SP, i);
        if (spIdx < 0) {
            if (log.isDebugEnabled()) {
                log.debug("Expect hostname at " + i + ". " + msg);
            }
            return new SyslogMessage(timestamp, null, msg.substring(i));
        }
        // A one-character "-" host is the nil value and becomes null.
        String hostName = ((spIdx <= i + 1) && (msg.charAt(i) == NILVALUE)) ? null : msg.substring(i, spIdx);
        i = spIdx + 1;
        // Only when the caller asks for it, which parse never does. Three more spaces end the app
        // name, process ID and message ID, and a nil structured-data "- " is then dropped; non-nil
        // structured data stays in the message.
        if (isRfc5424 && skipRfc5424Header) {
            // Parse and skip application name, process ID and message ID in order to process RFC 5424 structured data
            for (int j = 0; j < 3; j++) {
                spIdx = msg.indexOf(SP, spIdx + 1);
                if (spIdx < 0) {
                    if (log.isDebugEnabled()) {
                        log.debug("Invalid RFC5424 header format at " + i + ". " + msg);
                    }
                    return new SyslogMessage(timestamp, hostName, msg.substring(i));
                }
            }
            // Skip structured data
            i = spIdx + 1;
            if (msg.charAt(i) == NILVALUE && msg.charAt(i + 1) == SP) {
                i += 2;
            }
        }
        return new SyslogMessage(timestamp, hostName, msg.substring(i));
    }

    private static boolean isUpper(char c) {
        return c >= 'A' && c <= 'Z';
    }
}
