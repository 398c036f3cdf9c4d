package com.lanvovel.ipfix.packet;

/**
 * Base IPFIX entity interface. Entities has header and data part.
 */
public interface IpfixEntity {

    /** Standard header size: Set ID + Length */
    int HEADER_SIZE = Short.BYTES * 2;

    /**
     * Size of the entity. May be cached or recalculated on each call.
     */
    int getSize();
}
