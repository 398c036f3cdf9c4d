package com.lanvovel.ipfix.packet;

/**
 * Markup interface for data set which may be transferred into the IPFIX Sets
 */
public interface IpfixSet extends IpfixEntity {
    // this is markup interface
}
