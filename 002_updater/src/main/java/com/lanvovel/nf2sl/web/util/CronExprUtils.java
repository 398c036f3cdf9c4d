package com.lanvovel.nf2sl.web.util;

/**
 * The controller keeps 5-field cron expressions (minute to day of week); Spring's triggers want a
 * seconds field first.
 */
public final class CronExprUtils {

    private static final int FIELDS_WITH_SECONDS = 6;

    private CronExprUtils() {
    }

    /**
     * "*&#47;5 * * * *" becomes "0 *&#47;5 * * * *"; an expression that has seconds already is
     * returned as it is.
     */
    public static String addCronSeconds(String cronExpr) {
        if (cronExpr == null || fields(cronExpr).length >= FIELDS_WITH_SECONDS) {
            return cronExpr;
        }
        return "0 " + cronExpr.trim();
    }

    /**
     * Drops the seconds field of a 6-field expression; others are returned as they are.
     */
    public static String trimCronSeconds(String cronExpr) {
        if (cronExpr == null || fields(cronExpr).length != FIELDS_WITH_SECONDS) {
            return cronExpr;
        }
        return cronExpr.trim().split("\\s+", 2)[1];
    }

    private static String[] fields(String cronExpr) {
        return cronExpr.trim().split("\\s+");
    }
}
