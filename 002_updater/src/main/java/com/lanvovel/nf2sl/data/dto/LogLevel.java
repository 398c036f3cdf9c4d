/*
 * Severity levels used by UpdaterLogDto; the declaration order fixes each constant's ordinal().
 */
package com.lanvovel.nf2sl.data.dto;

public enum LogLevel {

    INFO,
    NOTICE,
    WARNING,
    ERROR
}
