/*
 * Holds one flow record's fields as plain mutable state with getters and setters; the address,
 * port and protocol getters implement IFlowLog. Being abstract, it is used through subclasses that
 * fill the fields, and it works out the address family from the source address length alone.
 */
package com.lanvovel.flowlog;

/**
 * A parsed cloud flow log record: addresses and ports, protocol, counters and time span.
 */
public abstract class FlowLog implements IFlowLog {

    /**
     * Raw address bytes, kept by reference exactly as given to the setter, so later changes to the
     * caller's array show through; 4 bytes means IPv4, and any other length is treated as IPv6.
     */
    private byte[] srcAddr;
    private byte[] destAddr;
    /**
     * Ports are held in a signed 16-bit short, so a port above 32767 reads back negative: 50000 is
     * stored as -15536.
     */
    private short srcPort;
    private short destPort;
    private byte protocol;
    private long bytes;
    private long packets;
    private long startTime;
    private long endTime;

    @Override
    public byte[] getSrcAddr() {
        return srcAddr;
    }

    public void setSrcAddr(byte[] srcAddr) {
        this.srcAddr = srcAddr;
    }

    @Override
    public byte[] getDestAddr() {
        return destAddr;
    }

    public void setDestAddr(byte[] destAddr) {
        this.destAddr = destAddr;
    }

    @Override
    public short getSrcPort() {
        return srcPort;
    }

    public void setSrcPort(short srcPort) {
        this.srcPort = srcPort;
    }

    @Override
    public short getDestPort() {
        return destPort;
    }

    public void setDestPort(short destPort) {
        this.destPort = destPort;
    }

    @Override
    public byte getProtocol() {
        return protocol;
    }

    public void setProtocol(byte protocol) {
        this.protocol = protocol;
    }

    public long getBytes() {
        return bytes;
    }

    public void setBytes(long bytes) {
        this.bytes = bytes;
    }

    public long getPackets() {
        return packets;
    }

    public void setPackets(long packets) {
        this.packets = packets;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * A 4-byte source address is IPv4; anything else is IPv6.
     */
    @Override
    public boolean isIpv4() {
        // A null source address also gives false; the destination address is never looked at.
        return srcAddr != null && srcAddr.length == 4;
    }
}
