/*
 * Serializes one AzureFlowLog into a shared ByteBuffer as a fixed-order binary record. The order
 * matches the field lists of the NsgIpfix template classes. If a write fails midway, the buffer
 * position is rolled back before the exception propagates.
 */
package com.lanvovel.updater.agent.azure.ipfix;

import com.lanvovel.flowlog.ILogWriter;
import com.lanvovel.updater.agent.azure.entity.AzureFlowLog;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

public class AzureFlowLogWriter implements ILogWriter<AzureFlowLog> {

    private final ByteBuffer buf;

    public AzureFlowLogWriter(ByteBuffer buf) {
        this.buf = buf;
    }

    @Override
    public void write(int exporterIPv4Address, AzureFlowLog flowLog) throws BufferOverflowException, NumberFormatException {
        // mark() followed by reset() on failure puts the position back to the start of this
        // record. A BufferOverflowException then leaves no partial record counted, and the caller
        // sees the same exception.
        buf.mark();
        try {
            writeFlowLog(exporterIPv4Address, flowLog);
        } catch (Exception e) {
            buf.reset();
            throw e;
        }
    }

    /**
     * Base size is 27 bytes plus both addresses: 35 bytes for IPv4 and 59 for IPv6.
     */
    private void writeFlowLog(int expIp, AzureFlowLog flowLog) {
        buf.putInt(expIp);
        buf.putLong(flowLog.getVnetHash());
        buf.putLong(flowLog.getEpoch());
        buf.put(flowLog.getSrcAddr());
        buf.put(flowLog.getDestAddr());
        buf.putShort(flowLog.getSrcPort());
        buf.putShort(flowLog.getDestPort());

        buf.put(flowLog.getProtocol());
        buf.put(flowLog.getFlowDirection());
        buf.put(flowLog.getFlowDecision());

        // The extended block adds 34 bytes, giving 69 bytes for IPv4 and 93 for IPv6. Its order
        // matches EXT_FIELDS.
        if (flowLog.getVersion() > 1) {
            buf.put(flowLog.getFlowState());
            buf.put(flowLog.getFlowEncryption());
            buf.putLong(flowLog.getPacketsIn());
            buf.putLong(flowLog.getBytesIn());
            buf.putLong(flowLog.getPacketsOut());
            buf.putLong(flowLog.getBytesOut());
        }
    }

}
