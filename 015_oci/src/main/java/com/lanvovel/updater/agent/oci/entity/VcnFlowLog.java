/*
 * Extends the shared flow log record with a subnet id, an action byte and two long hash values.
 * The IPFIX writer appends the action and the two hashes, in that order, after the base flow
 * fields.
 */
package com.lanvovel.updater.agent.oci.entity;

import com.lanvovel.flowlog.FlowLog;

public final class VcnFlowLog extends FlowLog {

    // OCID of the subnet that processed this flow log record.
    private String subnetId;

    /**
     * Written as a single byte, which matches the one-byte custom ACTION field in both VCN
     * templates.
     */
    private byte action;

    private long vcnIdHash;

    private long subnetIdHash;

    public String getSubnetId() {
        return subnetId;
    }

    public void setSubnetId(String subnetId) {
        this.subnetId = subnetId;
    }

    public byte getAction() {
        return action;
    }

    public void setAction(byte action) {
        this.action = action;
    }

    public long getVcnIdHash() {
        return vcnIdHash;
    }

    public void setVcnIdHash(long vcnIdHash) {
        this.vcnIdHash = vcnIdHash;
    }

    public long getSubnetIdHash() {
        return subnetIdHash;
    }

    public void setSubnetIdHash(long subnetIdHash) {
        this.subnetIdHash = subnetIdHash;
    }
}
