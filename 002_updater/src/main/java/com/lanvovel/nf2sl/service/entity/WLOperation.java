package com.lanvovel.nf2sl.service.entity;

/**
 * What a data-set operation does with its row.
 */
public enum WLOperation {

    SET,
    UNSET
}
