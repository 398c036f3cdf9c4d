/*
 * Holds the VPC-specific fields of one flow log record next to those inherited from FlowLog. Each
 * field is written through its setter and read back unchanged through its getter, with no
 * validation or conversion.
 */
package com.lanvovel.updater.agent.aws.entity;

import com.lanvovel.flowlog.FlowLog;

/**
 * One VPC flow log record, filled field by field by the parsers. The type defaults to 0 (IPv4);
 * the packet-level addresses stay null until a parser sets them or their defaults.
 */
public class VpcFlowLog extends FlowLog {
    private String accountId;
    private String networkInterfaceId;
    private String vpcId;
    private String subnetId;
    private String instanceId;
    /**
     * The address arrays are stored as given, not copied, so a caller must not change an array
     * after setting it. An array set on several records is the same object in each of them.
     */
    private byte[] pktSrcAddr;
    private byte[] pktDestAddr;
    /**
     * No setter checks the range of tcpFlags, action or type; each keeps whatever number it is
     * given.
     */
    private short tcpFlags;
    private byte action;
    private byte type;

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getNetworkInterfaceId() {
        return networkInterfaceId;
    }

    public void setNetworkInterfaceId(String networkInterfaceId) {
        this.networkInterfaceId = networkInterfaceId;
    }

    public String getVpcId() {
        return vpcId;
    }

    public void setVpcId(String vpcId) {
        this.vpcId = vpcId;
    }

    public String getSubnetId() {
        return subnetId;
    }

    public void setSubnetId(String subnetId) {
        this.subnetId = subnetId;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public byte[] getPktSrcAddr() {
        return pktSrcAddr;
    }

    public void setPktSrcAddr(byte[] pktSrcAddr) {
        this.pktSrcAddr = pktSrcAddr;
    }

    public byte[] getPktDestAddr() {
        return pktDestAddr;
    }

    public void setPktDestAddr(byte[] pktDestAddr) {
        this.pktDestAddr = pktDestAddr;
    }

    public short getTcpFlags() {
        return tcpFlags;
    }

    public void setTcpFlags(short tcpFlags) {
        this.tcpFlags = tcpFlags;
    }

    public byte getAction() {
        return action;
    }

    public void setAction(byte action) {
        this.action = action;
    }

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }
}
