package com.lanvovel.nf2sl.data.dto;

/**
 * Mode of the controller node: a central node has peers, a standalone one has none.
 */
public enum NfoNodeMode {

    CENTRAL,
    STANDALONE
}
