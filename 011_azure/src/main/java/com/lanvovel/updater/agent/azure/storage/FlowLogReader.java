/*
 * Streams Azure flow log JSON in either the NSG layout (properties.flows) or the VNet layout
 * (flowRecords.flows), turning each comma-separated flow tuple string into an AzureFlowLog. The
 * constructor reads the record header and leaves the JsonReader inside the outer flows array. Each
 * read() call then walks rule entries, flow-log entries and flowTuples arrays, returning one
 * parsed tuple, or null once the outer array is used up. The fields version, macAddress, vnetId,
 * vnetFlowLog and outsideRule carry header context and position between calls. Entries missing
 * required elements are skipped, and unparsable tuples are logged and dropped.
 */
package com.lanvovel.updater.agent.azure.storage;

import com.google.common.net.InetAddresses;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;
import com.lanvovel.updater.agent.FlowLogFormatException;
import com.lanvovel.updater.agent.azure.entity.AzureFlowLog;
import com.lanvovel.updater.agent.azure.entity.FlowEncryption;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.input.CharSequenceReader;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Internal flow logs json reader
 */
public class FlowLogReader implements Closeable {
    private static final Log log = LogFactory.getLog(FlowLogReader.class);

    /**
     * A VNet header that carries flowLogVersion must hold exactly this value, or construction
     * fails.
     */
    private static final int VNET_FLOW_LOG_VERSION = 4;

    private final JsonReader reader;
    private String nsgId;
    private byte version;

    /**
     * True while the reader is not inside a flowTuples array, so read() must first find a rule and
     * flow-log entry before parsing tuples.
     */
    private boolean outsideRule = true;
    /**
     * For NSG logs this is reset per flow-log entry; for VNet logs it comes once from the header
     * and applies to every tuple.
     */
    private String macAddress;
    private String vnetId;

    /**
     * Chosen by which header key is met first: flowRecords selects the VNet layout, properties
     * keeps the NSG layout. It changes element names and tuple field meanings everywhere below.
     */
    private boolean vnetFlowLog;

    //-------------------------------------------------------------------------
    public FlowLogReader(byte[] buf, int length) {
        this(byteArrayToReader(buf, length));
    }

    public FlowLogReader(Reader reader) {
        this.reader = new JsonReader(reader);
        try {
            // Any header failure, including an unsupported version, surfaces as
            // FlowLogFormatException without the original cause attached.
            startRecord();
        } catch (Exception e) {
            throw new FlowLogFormatException("Flow logs json read failed: " + e);
        }
    }

    //-------------------------------------------------------------------------
    private static Reader byteArrayToReader(byte[] buf, int length) {
        if (buf != null && length != 0) {
            int offset = 0;
            // Bytes before the first '{' are dropped so leading non-JSON bytes do not break
            // parsing; if no '{' exists, offset reaches length and the string is empty.
            while (offset < length && buf[offset] != 0x7b) { // '{'
                offset++;
            }

            return new CharSequenceReader(
                new String(buf, offset, length - offset, StandardCharsets.UTF_8));
        } else {
            throw new IllegalArgumentException("Empty input");
        }
    }

    public String getNsgId() {
        return nsgId;
    }

    //-------------------------------------------------------------------------
    public AzureFlowLog read() throws FlowLogFormatException {
        AzureFlowLog flowLog;
        try {
            // Only the first call, or one after a flowTuples array was closed, needs to locate a
            // rule; otherwise parsing resumes in the current tuples array.
            if (outsideRule && !findRule()) {
                return null;
            }

            // When the current tuples array is exhausted, it is closed and the next flow-log entry
            // in the same rule is tried, then the next rule, until a tuple parses or everything is
            // consumed.
            while ((flowLog = readFlowLog()) == null) {
                endFlowLogs();
                if (!findFlowLogs()) {
                    endRuleFlows();
                    if (!findRule()) {
                        return null;
                    }
                }
            }

            flowLog.setVersion(version);
            flowLog.setMacAddress(macAddress);
            flowLog.setVnetId(vnetId);
        } catch (Exception e) {
            throw new FlowLogFormatException("Flow logs read failed: " + e, e);
        }

        // These checks run outside the try, so they throw FlowLogFormatException directly rather
        // than a wrapped one.
        if (flowLog.getSrcAddr() == null) {
            throw new FlowLogFormatException("Src address is null");
        } else if (flowLog.getDestAddr() == null) {
            throw new FlowLogFormatException("Dest address is null");
        } else if (flowLog.getSrcAddr().length != flowLog.getDestAddr().length) {
            if (flowLog.getSrcAddr().length == 4) {
                flowLog.setSrcAddr(InetAddressUtils.toIPv4Mapped(flowLog.getSrcAddr()));
            } else if (flowLog.getDestAddr().length == 4) {
                flowLog.setDestAddr(InetAddressUtils.toIPv4Mapped(flowLog.getDestAddr()));
            }
        }

        return flowLog;
    }

    private boolean findRule() throws IOException {
        while (reader.hasNext()) {
            try {
                startRuleFlows();
            } catch (JsonParseException e) {
                log.debug(e);
                skip();
                reader.endObject();
                continue;
            }
            // A rule with no usable flow-log entry is closed and the search continues with the
            // next one.
            if (findFlowLogs()) {
                return true;
            }
            endRuleFlows();
        }

        return false;
    }

    private boolean findFlowLogs() throws IOException {
        while (reader.hasNext()) {
            try {
                startFlowLogs();
                return true;
            } catch (JsonParseException e) {
                log.debug(e);
                skip();
                reader.endObject();
            }
        }

        return false;
    }

    //-------------------------------------------------------------------------
    private void startRecord() throws IOException {
        boolean record = false;

        reader.beginObject();

        // Stops at properties or flowRecords, so header fields such as macAddress and
        // targetResourceID are only seen if they come before that key.
        while (reader.hasNext() && !record) {
            switch (reader.nextName()) {
                case "flowLogVersion":
                    // NSG headers have no such field, so this check applies only to records that
                    // carry it.
                    version = (byte)reader.nextInt();
                    if (version != VNET_FLOW_LOG_VERSION) {
                        throw new JsonParseException("Unsupported VNet flow logs version: " + version);
                    }
                    break;
                case "macAddress":
                    macAddress = nextString();
                    break;
                case "targetResourceID":
                    vnetId = nextString();
                    break;
                case "systemId":
                    nsgId = nextString();
                    break;
                case "properties":
                    // nextElement scans forward, so Version must appear before flows in
                    // properties; anything in between is skipped.
                    startNsgRecord();
                    record = true;
                    break;
                case "flowRecords":
                    vnetFlowLog = record = true;
                    startVNetRecord();
                    break;
                default:
                    reader.skipValue();
            }
        }
    }

    private void startNsgRecord() throws IOException {
        reader.beginObject();
        nextElement("Version");
        version = (byte) reader.nextInt();
        nextElement("flows");
        reader.beginArray();
    }

    private void startVNetRecord() throws IOException {
        // Both values must be read earlier in the same header object; at least one of them must be
        // non-empty.
        if (StringUtils.isEmpty(macAddress) && StringUtils.isEmpty(vnetId)) {
            throw new JsonParseException("Empty MAC address and VNet ID");
        }
        reader.beginObject();
        nextElement("flows");
        reader.beginArray();
    }

    private void endRecord() throws IOException {
        reader.endArray();
        reader.endObject();
        reader.endObject();

        nsgId = null;
        macAddress = null;
        vnetId = null;
        outsideRule = true;
    }

    private void startRuleFlows() throws IOException {
        reader.beginObject();
        // Rule entries hold their flow-log list under flowGroups in VNet logs and under flows in
        // NSG logs.
        nextElement(vnetFlowLog ? "flowGroups" : "flows");
        reader.beginArray();
    }

    private void endRuleFlows() throws IOException {
        reader.endArray();
        reader.endObject();
    }

    private void startFlowLogs() throws IOException {
        reader.beginObject();
        if (!vnetFlowLog) {
            nextElement("mac");
            macAddress = nextString();
            if (StringUtils.isEmpty(macAddress)) {
                throw new JsonParseException("Empty MAC address");
            }
        }
        // From here on the reader is inside a tuples array, so a following read() continues
        // directly with readFlowLog.
        outsideRule = false;
        nextElement("flowTuples");
        reader.beginArray();
    }

    private void endFlowLogs() throws IOException {
        reader.endArray();
        reader.endObject();
        if (!vnetFlowLog) {
            macAddress = null;
        }
        outsideRule = true;
    }

    private AzureFlowLog readFlowLog() throws IOException {
        while (reader.hasNext()) {
            String str = nextString();
            try {
                AzureFlowLog flowLog = new AzureFlowLog();
                // Empty fields are kept as empty strings so positional indexes stay fixed; too few
                // fields raise an index exception that is caught below.
                String[] strs = StringUtils.splitPreserveAllTokens(str, ',');

                flowLog.setEpoch(Long.parseUnsignedLong(strs[0]));
                flowLog.setSrcAddr(parseAddress(strs[1]));
                flowLog.setDestAddr(parseAddress(strs[2]));
                flowLog.setSrcPort(parsePort(strs[3]));
                flowLog.setDestPort(parsePort(strs[4]));
                // Only "I" maps to 0; any other value, including empty, becomes 1.
                flowLog.setFlowDirection("I".equals(strs[6]) ? (byte) 0 : (byte) 1);

                if (vnetFlowLog) {
                    flowLog.setProtocol(parseUint8(strs[5]));

                    // Letter mapping: E gives state 2, C gives state 1, D gives decision 1, and
                    // anything else leaves both at 0.
                    switch (strs[7]) {
                        case "E":
                            flowLog.setFlowState((byte) 2);
                            flowLog.setFlowDecision((byte) 0);
                            break;
                        case "C":
                            flowLog.setFlowState((byte) 1);
                            flowLog.setFlowDecision((byte) 0);
                            break;
                        case "D":
                            flowLog.setFlowState((byte) 0);
                            flowLog.setFlowDecision((byte) 1);
                            break;
                        default:
                            flowLog.setFlowState((byte) 0);
                            flowLog.setFlowDecision((byte) 0);
                    }

                    try {
                        // An unknown encryption name leaves the field unset but the tuple is still
                        // returned.
                        FlowEncryption enc = FlowEncryption.valueOf(strs[8]);
                        flowLog.setFlowEncryption((byte) enc.ordinal());
                    } catch (IllegalArgumentException e) {
                        if (log.isDebugEnabled()) {
                            log.warn("Flow log \"" + str + "\" invalid flow encryption");
                        }
                    }
                } else {
                    // The NSG epoch is multiplied by 1000; the VNet epoch is kept as parsed.
                    flowLog.setEpoch(flowLog.getEpoch() * 1000L);
                    switch (strs[5]) {
                        // T and U map to the TCP and UDP protocol numbers; other letters give -1.
                        case "T":
                            flowLog.setProtocol((byte) 6);
                            break;
                        case "U":
                            flowLog.setProtocol((byte) 17);
                            break;
                        default:
                            flowLog.setProtocol((byte) -1);
                    }
                    flowLog.setFlowDecision("A".equals(strs[7]) ? (byte) 0 : (byte) 1);

                    if (version > 1) {
                        switch (strs[8]) {
                            case "E":
                                flowLog.setFlowState((byte) 2);
                                break;
                            case "C":
                                flowLog.setFlowState((byte) 1);
                                break;
                            default:
                                flowLog.setFlowState((byte) 0);
                        }
                    }
                }

                // Counter fields exist only beyond version 1; VNet records always pass this
                // because their version is fixed at 4.
                if (version > 1) {
                    flowLog.setPacketsIn(parsePackets(strs[9]));
                    flowLog.setBytesIn(parseBytes(strs[10]));
                    flowLog.setPacketsOut(parsePackets(strs[11]));
                    flowLog.setBytesOut(parseBytes(strs[12]));
                }

                return flowLog;
            } catch (Exception e) {
                // A bad tuple, including a JSON null, is logged and skipped, and the loop moves on
                // to the next string.
                log.warn("Flow log \"" + str + "\" read failed: " + e);
            }
        }

        return null;
    }

    private static byte parseUint8(String val) {
        // Empty gives -1; values above 127 wrap, e.g. 255 becomes -1 as a byte.
        return val.isEmpty() ? (byte) -1 : (byte)Integer.parseInt(val);
    }

    //-------------------------------------------------------------------------
    private static short parsePort(String port) {
        // The short cast keeps the 16-bit pattern, so port 50000 is stored as -15536; empty gives
        // 0.
        return port.length() > 0 ? (short) Integer.parseInt(port) : 0;
    }

    private static long parseBytes(String bytes) {
        // Empty gives -1 here, whereas empty packet counts give 0.
        return bytes.length() > 0 ? Long.parseUnsignedLong(bytes) : -1L;
    }

    private static long parsePackets(String packets) {
        return packets.length() > 0 ? Long.parseUnsignedLong(packets) : 0L;
    }

    //------------------------------------------------------------------------
    private byte[] parseAddress(String addr) {
        if (addr.length() > 0) {
            return InetAddresses.forString(addr).getAddress();
        } else {
            throw new JsonParseException("Empty address");
        }
    }

    //-------------------------------------------------------------------------
    private String nextString() throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return null;
        } else {
            return reader.nextString();
        }
    }

    private void nextElement(String name) throws IOException {
        // Names before the wanted one are consumed and their values skipped, so callers must ask
        // for elements in document order; reaching the object's end throws.
        while (reader.hasNext()) {
            if (name.equals(reader.nextName())) {
                return;
            }
            reader.skipValue();
        }
        throw new JsonParseException("Element not found: " + name);
    }

    private void skip() throws IOException {
        while (reader.hasNext()) {
            reader.skipValue();
        }
    }

    //------------------------------------------------------------------------
    @Override
    public void close() {
        try {
            // Closing the JsonReader also closes the Reader passed to the constructor.
            reader.close();
        } catch (IOException e) {
            log.warn("json reader close failed: " + e);
        }
    }
}
