/*
 * Converts between epoch milliseconds and CIM datetime text, and builds time intervals for
 * queries. format and parse use the 25-character form of "yyyyMMddHHmmss.ffffff" plus a signed
 * offset in minutes, while formatUtc writes UTC with a fixed zero suffix, which getNextInterval
 * uses for both ends.
 */
package com.lanvovel.updater.agent.account;

import com.lanvovel.updater.agent.account.entity.CimInterval;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public final class CimDateTime {
    private static final DateTimeFormatter WMI_DATETIME_FMT = DateTimeFormatter.ofPattern(
        "yyyyMMddHHmmss.000000-000");
    private static final DateTimeFormatter CIM_DATETIME_FMT = DateTimeFormatter.ofPattern(
        "yyyyMMddHHmmss.SSSSSS", Locale.US);

    /**
     * The offset is appended in minutes with a sign and three digits: UTC+1 gives "+060" and UTC-5
     * gives "-300", for 25 characters in all.
     */
    static String format(long timeMillis) {
        ZonedDateTime time = ZonedDateTime.ofInstant(Instant.ofEpochMilli(timeMillis), ZoneId.systemDefault());
        return CIM_DATETIME_FMT.format(time)
            + String.format("%+04d", time.getOffset().getTotalSeconds() / 60);
    }

    public static String formatUtc(long timeMs) {
        return WMI_DATETIME_FMT.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(timeMs), ZoneOffset.UTC));
    }

    /**
     * Returns epoch in ms
     */
    public static long parse(String cimDate) {
        if (cimDate == null) {
            throw new IllegalArgumentException("Missing CIM_DATETIME");
        }
        // A 'T' after the first character marks ISO-8601 text, which must carry an offset.
        if (cimDate.indexOf('T') > 0) { // xsd:dateTime form
            return DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(cimDate, Instant::from).toEpochMilli();
        }
        if (cimDate.length() != 25) {
            throw new IllegalArgumentException("Invalid CIM_DATETIME format: "+cimDate);
        }
        // Characters 21 to 24 hold the signed minutes; parseInt accepts "+060" as 60.
        int offsetMin = Integer.parseInt(cimDate.substring(21));
        LocalDateTime ldt = LocalDateTime.parse(cimDate.substring(0, 21), CIM_DATETIME_FMT);
        return ldt.toInstant(ZoneOffset.ofTotalSeconds(offsetMin * 60)).toEpochMilli();
    }

    /**
     * Returns the interval starting at afterMillis; it gets an end only when that end already lies in the past.
     */
    public static CimInterval getNextInterval(long afterMillis, long intervalMillis) {
        long before = afterMillis + intervalMillis;
        // If the end is still in the future, the interval is left open; for example, after 0 with
        // a one-hour length the end is 3,600,000, which is already past, so it is closed.
        if (before < System.currentTimeMillis()) {
            return new CimInterval(formatUtc(afterMillis), formatUtc(before), before);
        }
        return new CimInterval(formatUtc(afterMillis));
    }

    public static long roundToSecond(long millis) {
        // Integer division truncates, so 1999 becomes 1000.
        return (millis / 1000) * 1000;
    }
}
