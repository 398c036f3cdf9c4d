/*
 * Serialises one VCN flow log into a shared ByteBuffer, led by the exporter's IPv4 address, in the
 * same order as the fields of the VCN IPFIX templates. write marks the buffer position first and
 * resets to it on any failure before rethrowing, so a record that does not fit leaves no partial
 * bytes behind.
 */
package com.lanvovel.updater.agent.oci.ipfix;

import com.lanvovel.flowlog.ILogWriter;
import com.lanvovel.updater.agent.oci.entity.VcnFlowLog;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

public class VcnFlowLogWriter implements ILogWriter<VcnFlowLog> {

    private final ByteBuffer buf;

    public VcnFlowLogWriter(ByteBuffer buf) {
        this.buf = buf;
    }

    @Override
    public void write(int exporterIPv4Address, VcnFlowLog flowLog) throws BufferOverflowException, NumberFormatException {
        buf.mark();
        try {
            writeFlowLog(exporterIPv4Address, flowLog);
        } catch (Exception e) {
            buf.reset();
            throw e;
        }
    }

    private void writeFlowLog(int exporterIPv4Address, VcnFlowLog flowLog) {
        buf.putInt(exporterIPv4Address);
        buf.put(flowLog.getSrcAddr());
        buf.put(flowLog.getDestAddr());
        buf.putShort(flowLog.getSrcPort());
        buf.putShort(flowLog.getDestPort());
        buf.put(flowLog.getProtocol());
        buf.putLong(flowLog.getPackets());
        buf.putLong(flowLog.getBytes());
        // Start and end times are narrowed to 32-bit ints to fill the four-byte seconds fields,
        // and any higher bits are dropped.
        buf.putInt((int) flowLog.getStartTime());
        buf.putInt((int) flowLog.getEndTime());
        buf.put(flowLog.getAction());
        buf.putLong(flowLog.getVcnIdHash());
        buf.putLong(flowLog.getSubnetIdHash());
    }
}
