/*
 * Serializes one VpcFlowLog per call into a shared ByteBuffer in the field order of this package's
 * IPFIX templates. write marks the buffer and delegates to writeFlowLog, which emits the standard
 * fields. When appendMetadata is set, it then adds source metadata, destination metadata and geo
 * data in the order of the extended templates. Strings and missing values always fill their full
 * slot width with zero padding.
 */
package com.lanvovel.updater.agent.gcp;

import com.lanvovel.flowlog.ILogWriter;
import com.lanvovel.updater.agent.gcp.entity.GeoLocation;
import com.lanvovel.updater.agent.gcp.entity.Metadata;
import com.lanvovel.updater.agent.gcp.entity.VpcFlowLog;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>The {@code ILogWriter} implementation that is responsible for writing
 * the binary representation of {@code VpcFlowLog} items into a ByteBuffer instance.</p>
 *
 */
public class VpcFlowLogWriter implements ILogWriter<VpcFlowLog> {
    private final ByteBuffer buf;
    private final boolean appendMetadata;

    /**
     * Creates a writer for the {@code VpcFlowLog} items
     * to the provided ByteBuffer.
     *
     * @param buf the ByteBuffer to write flow data items
     * @param appendMetadata whether or not the flow log entry
     *                       should include additional metadata
     */
    public VpcFlowLogWriter(ByteBuffer buf, boolean appendMetadata) {
        this.buf = buf;
        this.appendMetadata = appendMetadata;
    }

    @Override
    public void write(int exporterIPv4Address, VpcFlowLog flowLog) throws BufferOverflowException, NumberFormatException {
        // Remembers where the record starts, so that a failure part-way through can rewind the
        // position and leave no partial record behind.
        buf.mark();

        try {
            writeFlowLog(exporterIPv4Address, flowLog);
        } catch (Exception e) {
            buf.reset();
            // Rethrowing the caught Exception compiles without a throws clause for it, because
            // writeFlowLog throws only unchecked exceptions.
            throw e;
        }
    }


    private void writeFlowLog(int exporterIPv4Address, VpcFlowLog flowLog) {
        buf.putInt(exporterIPv4Address);
        buf.putLong(flowLog.getSubnetId());
        buf.put(flowLog.getSrcAddr());
        buf.put(flowLog.getDestAddr());
        buf.putShort(flowLog.getSrcPort());
        buf.putShort(flowLog.getDestPort());
        buf.put(flowLog.getProtocol());
        buf.putLong(flowLog.getPackets());
        buf.putLong(flowLog.getBytes());
        buf.putLong(flowLog.getStartTime());
        buf.putLong(flowLog.getEndTime());
        buf.put(flowLog.getReporter());
        buf.putLong(flowLog.getRtt());

        if (appendMetadata) {
            writeMetadata(flowLog.getSrcMetadata());
            writeMetadata(flowLog.getDestMetadata());
            writeGeoData(flowLog);
        }
    }

    private void writeMetadata(Metadata metadata) {
        if (metadata != null) {
            writeStringField(metadata.getProjectId());
            writeStringField(metadata.getNetwork());
            writeStringField(metadata.getVmName());
            writeStringField(metadata.getVmZone());
            writeStringField(metadata.getSubnetwork());
        } else {
            // This writes five 63-byte slots for one side: METADATA_LENGTH is 10 × 63 / 2 = 315
            // zero bytes, the same size a non-null Metadata produces.
            skipBytes(ITemplateAwareEx.METADATA_LENGTH);
        }
    }

    private void writeGeoData(VpcFlowLog flowLog) {
        GeoLocation geo = flowLog.getGeoData();
        if (geo != null) {
            writeContinent(geo.getContinent());
            writeCountryCode(geo.getCountry());
            writeStringField(geo.getRegion());
            writeStringField(geo.getCity());
            // Only one AS slot carries geo's ASN; the slot on the reporter's side gets -1, which
            // has all bits set.
            if (flowLog.getReporter() == VpcFlowLog.REPORTER_SRC) {
                buf.putInt(-1);
                buf.putInt(geo.getAsn());
            } else {
                buf.putInt(geo.getAsn());
                buf.putInt(-1);
            }
        } else {
            // This zero-fills the continent, country, region and city slots. With the two 4-byte
            // AS fields that the putInt calls assume, that is GEO_DATA_LENGTH minus 8, or 13 + 3 +
            // 63 + 63 = 142 bytes.
            skipBytes(ITemplateAwareEx.GEO_DATA_LENGTH - Long.BYTES);
            buf.putInt(-1);
            buf.putInt(-1);
        }
    }

    private void writeStringField(String value) {
        if (value != null) {
            // abbreviate keeps values of up to 63 chars and cuts longer ones to 60 chars plus
            // "..."; the padding then fills the rest. For example, "vm-1" gives 4 bytes followed
            // by 59 zeros.
            value = StringUtils.abbreviate(value, ITemplateAwareEx.NFL_FLD_LENGTH);
            buf.put(value.getBytes(StandardCharsets.US_ASCII));
            skipBytes(ITemplateAwareEx.NFL_FLD_LENGTH - value.length());
        } else {
            skipBytes(ITemplateAwareEx.NFL_FLD_LENGTH);
        }
    }

    private void writeContinent(String value) {
        if (value != null) {
            value = StringUtils.abbreviate(value, ITemplateAwareEx.NFL_CONTINENT_LENGTH);
            buf.put(value.getBytes(StandardCharsets.US_ASCII));
            skipBytes(ITemplateAwareEx.NFL_CONTINENT_LENGTH - value.length());
        } else {
            skipBytes(ITemplateAwareEx.NFL_CONTINENT_LENGTH);
        }
    }

    private void writeCountryCode(String value) {
        if (value != null) {
            // truncate is used here because abbreviate rejects a width below 4; for example,
            // "ABCD" becomes "ABC" with no padding.
            value = StringUtils.truncate(value, ITemplateAwareEx.NFL_CC_LENGTH);
            buf.put(value.getBytes(StandardCharsets.US_ASCII));
            skipBytes(ITemplateAwareEx.NFL_CC_LENGTH - value.length());
        } else {
            skipBytes(ITemplateAwareEx.NFL_CC_LENGTH);
        }
    }

    private void skipBytes(int count) {
        for (int i = 0; i < count; i++) {
            // This writes actual zeros rather than moving the position, so the padding never
            // depends on earlier buffer contents. An overflow here still reaches the reset in
            // write.
            buf.put((byte) 0);
        }
    }
}
