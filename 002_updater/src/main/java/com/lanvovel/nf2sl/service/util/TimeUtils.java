package com.lanvovel.nf2sl.service.util;

import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Durations as agents' settings write them, and syslog timestamps.
 */
public final class TimeUtils {

    /**
     * RFC 5424 TIMESTAMP: 2003-10-11T22:14:15.003Z or with an offset such as -07:00.
     */
    public static final DateTimeFormatter TIMESTAMP_RFC_5424 = DateTimeFormatter.ISO_OFFSET_DATE_TIME;

    private static final Pattern DURATION = Pattern.compile("(?:\\d+[dhms])+|\\d+", Pattern.CASE_INSENSITIVE);
    private static final Pattern DURATION_PART = Pattern.compile("(\\d+)([dhms])", Pattern.CASE_INSENSITIVE);

    private TimeUtils() {
    }

    /**
     * "30s", "5m", "2h", "1d", combined as "1h30m", or plain seconds ("90") to seconds;
     * IllegalArgumentException for anything else.
     */
    public static long parseDurationSeconds(String duration) {
        String s = duration != null ? duration.trim() : "";
        if (!DURATION.matcher(s).matches()) {
            throw new IllegalArgumentException("Invalid duration: " + duration + ", expected e.g. 30s, 5m, 2h, 1d");
        }
        if (Character.isDigit(s.charAt(s.length() - 1))) {
            return Long.parseLong(s);
        }
        long seconds = 0;
        Matcher m = DURATION_PART.matcher(s);
        while (m.find()) {
            long unit = switch (Character.toLowerCase(m.group(2).charAt(0))) {
                case 'd' -> 86400;
                case 'h' -> 3600;
                case 'm' -> 60;
                default -> 1;
            };
            seconds += Long.parseLong(m.group(1)) * unit;
        }
        return seconds;
    }
}
