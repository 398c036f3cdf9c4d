/*
 * A mutable record for one observed flow, filled through its setters and read back through its
 * getters. AzureFlowLogWriter reads the getters in a fixed order to lay out one binary record. The
 * version field decides whether the state, encryption and counter fields are written at all. The
 * length of the source address decides the address family.
 */
package com.lanvovel.updater.agent.azure.entity;

import com.lanvovel.flowlog.IFlowLog;

public class AzureFlowLog implements IFlowLog {

    /**
     * Hash of the VNet in which the VM was being monitored.
     */
    private long vnetHash;

    /**
     * Azure VNet resource id.
     */
    private String vnetId;

    /**
     * Kept as text. AzureFlowLogWriter does not put it into the record bytes.
     */
    private String macAddress;

    /**
     * Source IP address
     */
    private byte[] srcAddr;

    /**
     * Destination IP address.
     */
    private byte[] destAddr;

    /**
     * Source port.
     */
    private short srcPort;

    /**
     * Destination port.
     */
    private short destPort;

    /**
     * IP protocol number.
     */
    private byte protocol;

    /**
     * Whether log has been taken on ingress or egress.
     */
    private byte flowDirection;

    /**
     * Decision taken for the flow.
     */
    private byte flowDecision;

    /**
     * State of the flow; -1 = Unsupported.
     */
    private byte flowState = -1;

    /**
     * Encryption state of the flow; -1 = UNSUPPORTED.
     */
    private byte flowEncryption = -1;

    /**
     * Number of bytes from source to destination.
     */
    private long bytesIn = -1;

    /**
     * Starts at 0, while bytesIn and bytesOut start at -1. The writer emits it just before
     * bytesIn, and only when version is above 1.
     */
    private long packetsIn;

    /**
     * Starts at -1 like bytesIn. It is written last, after packetsOut, in the extended layout.
     */
    private long bytesOut = -1;

    /**
     * Written between bytesIn and bytesOut when version is above 1.
     */
    private long packetsOut;

    /**
     * Epoch timestamp (in milliseconds)
     */
    private long epoch;

    /** Version of IPFIX template to be used with that record. */
    private byte version;

    public long getVnetHash() {
        return vnetHash;
    }

    public void setVnetHash(long vnetHash) {
        this.vnetHash = vnetHash;
    }

    public String getVnetId() {
        return vnetId;
    }

    public void setVnetId(String vnetId) {
        this.vnetId = vnetId;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    /**
     * Returns the stored array itself, so changes made by the caller show up in this record. A
     * length of 4 or 16 bytes sets how many address bytes the writer emits.
     */
    public byte[] getSrcAddr() {
        return srcAddr;
    }

    public void setSrcAddr(byte[] srcAddr) {
        this.srcAddr = srcAddr;
    }

    public byte[] getDestAddr() {
        return destAddr;
    }

    public void setDestAddr(byte[] destAddr) {
        this.destAddr = destAddr;
    }

    /**
     * Held as a signed short. Port 50000 reads back as -15536, but putShort still writes the same
     * 16 bits, 0xC350.
     */
    public short getSrcPort() {
        return srcPort;
    }

    public void setSrcPort(short srcPort) {
        this.srcPort = srcPort;
    }

    public short getDestPort() {
        return destPort;
    }

    public void setDestPort(short destPort) {
        this.destPort = destPort;
    }

    public byte getProtocol() {
        return protocol;
    }

    public void setProtocol(byte protocol) {
        this.protocol = protocol;
    }

    public byte getFlowDirection() {
        return flowDirection;
    }

    public void setFlowDirection(byte flowDirection) {
        this.flowDirection = flowDirection;
    }

    public byte getFlowDecision() {
        return flowDecision;
    }

    public void setFlowDecision(byte flowDecision) {
        this.flowDecision = flowDecision;
    }

    public byte getFlowState() {
        return flowState;
    }

    public void setFlowState(byte flowState) {
        this.flowState = flowState;
    }

    public byte getFlowEncryption() {
        return flowEncryption;
    }

    public void setFlowEncryption(byte flowEncryption) {
        this.flowEncryption = flowEncryption;
    }

    public long getBytesIn() {
        return bytesIn;
    }

    public void setBytesIn(long bytesIn) {
        this.bytesIn = bytesIn;
    }

    public long getPacketsIn() {
        return packetsIn;
    }

    public void setPacketsIn(long packetsIn) {
        this.packetsIn = packetsIn;
    }

    public long getBytesOut() {
        return bytesOut;
    }

    public void setBytesOut(long bytesOut) {
        this.bytesOut = bytesOut;
    }

    public long getPacketsOut() {
        return packetsOut;
    }

    public void setPacketsOut(long packetsOut) {
        this.packetsOut = packetsOut;
    }

    public long getEpoch() {
        return epoch;
    }

    public void setEpoch(long epoch) {
        this.epoch = epoch;
    }

    /**
     * Any value above 1 makes the writer append the 34-byte extension block: two state bytes and
     * four long counters.
     */
    public byte getVersion() {
        return version;
    }

    public void setVersion(byte version) {
        this.version = version;
    }

    /**
     * Only srcAddr is checked. A 4-byte array gives true and a 16-byte array gives false. Calling
     * this before setSrcAddr throws NullPointerException.
     */
    public boolean isIpv4() {
        return srcAddr.length == 4;
    }
}
