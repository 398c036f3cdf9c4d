package com.lanvovel.nf2sl.data.dto;

/**
 * Whether a person may edit a watch-list column, only see it, or not see it.
 */
public enum WLFieldOptionStatus {

    ENABLED,
    DISABLED,
    HIDDEN
}
