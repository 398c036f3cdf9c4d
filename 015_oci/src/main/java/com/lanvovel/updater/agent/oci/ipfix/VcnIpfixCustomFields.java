package com.lanvovel.updater.agent.oci.ipfix;

import com.lanvovel.ipfix.packet.FieldSpecifier;

/**
 * Custom IPFIX fields for OCI VCN flow logs.
 */
public interface VcnIpfixCustomFields {

    /**
     * These widths must agree with the bytes that VcnFlowLogWriter puts for the action and both
     * hashes.
     */
    FieldSpecifier ACTION = new FieldSpecifier(140, 1, 39001);
    FieldSpecifier VCN_OCID_HASH = new FieldSpecifier(141, 8, 39001);
    FieldSpecifier SUBNET_OCID_HASH = new FieldSpecifier(142, 8, 39001);
}
