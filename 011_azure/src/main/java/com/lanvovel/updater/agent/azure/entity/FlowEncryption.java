/*
 * Eight encryption states, with ordinals 0 to 7 in declared order.
 */
package com.lanvovel.updater.agent.azure.entity;

public enum FlowEncryption {
    X,

    NX,

    NX_HW_NOT_SUPPORTED,

    NX_SW_NOT_READY,

    NX_NOT_ACCEPTED,

    NX_NOT_SUPPORTED,

    NX_LOCAL_DST,

    NX_FALLBACK

}
