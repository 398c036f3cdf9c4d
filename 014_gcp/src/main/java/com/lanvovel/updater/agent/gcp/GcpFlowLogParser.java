/*
 * Streams a single GCP flow log JSON entry into a VpcFlowLog with Gson's JsonReader, reading only
 * the top-level "jsonPayload" and "resource" objects and skipping every other key. readJsonPayload
 * fills counters, times, reporter and the connection tuple, and when appendMetadata is set it also
 * fills instance, VPC and location details; readResource takes location, subnetwork id and project
 * id from resource.labels. The reader is closed when parse ends, so an instance serves only one
 * parse call. After reading, parse rejects a log that lacks either address and resolves a mix of
 * IPv4 and IPv6 addresses.
 */
package com.lanvovel.updater.agent.gcp;

import com.google.api.client.util.DateTime;
import com.google.common.net.InetAddresses;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;
import com.lanvovel.updater.agent.FlowLogFormatException;
import com.lanvovel.updater.agent.gcp.entity.GeoLocation;
import com.lanvovel.updater.agent.gcp.entity.Metadata;
import com.lanvovel.updater.agent.gcp.entity.VpcFlowLog;

import java.io.IOException;

import org.apache.commons.io.input.CharSequenceReader;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GcpFlowLogParser {

    private static final Log log = LogFactory.getLog(GcpFlowLogParser.class);

    private final boolean appendMetadata;
    private final JsonReader reader;
    private final VpcFlowLog flowLog;

    public GcpFlowLogParser(String message, boolean appendMetadata) {
        this.reader = new JsonReader(new CharSequenceReader(message));
        this.flowLog = new VpcFlowLog();
        this.appendMetadata = appendMetadata;
    }

    /**
     * Bit 1 of readFlags marks the payload as read and bit 2 the resource, and the loop stops at 3
     * without reading the rest of the object. If the payload came first, readFlags is 1 when
     * "resource" arrives, so readResource can return in the middle of its nested objects. If the
     * resource came first, readFlags is 0 and readResource must consume the rest of labels and
     * resource so that nextName can read the following key.
     */
    public VpcFlowLog parse() throws FlowLogFormatException {
        try {
            reader.beginObject();
            for (int readFlags = 0; reader.hasNext() && readFlags != 3;) {
                switch (reader.nextName()) {
                case "jsonPayload":
                    readJsonPayload();
                    readFlags |= 1;
                    break;
                case "resource":
                    readResource(readFlags == 1);
                    readFlags |= 1 << 1;
                    break;
                default:
                    reader.skipValue();
                }
            }
        } catch (Exception e) {
            throw new FlowLogFormatException("Json read failed: " + e);
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                log.warn("json reader close failed: " + e);
            }
        }

        if (flowLog.getSrcAddr() == null) {
            throw new FlowLogFormatException("Src address is null");
        }
        if (flowLog.getDestAddr() == null) {
            throw new FlowLogFormatException("Dest address is null");
        }
        if (flowLog.getSrcAddr().length != flowLog.getDestAddr().length) {
            if (flowLog.getSrcAddr().length == 4) {
                flowLog.setSrcAddr(InetAddressUtils.toIPv4Mapped(flowLog.getSrcAddr()));
            } else if (flowLog.getDestAddr().length == 4) {
                flowLog.setDestAddr(InetAddressUtils.toIPv4Mapped(flowLog.getDestAddr()));
            }
        }
        return flowLog;
    }

    /**
     * When appendMetadata is false, skipValue consumes each nested metadata object whole, so the
     * reader stays aligned with the next key. The geo choice is made after the loop, so it does
     * not depend on whether "reporter" comes before or after the location keys.
     */
    private void readJsonPayload() throws IOException {
        reader.beginObject();

        GeoLocation srcGeo = null;
        GeoLocation dstGeo = null;

        for (; reader.hasNext();) {
            switch (reader.nextName()) {
            // getUint64 reads the value through nextString, which in JsonReader accepts both
            // quoted and bare numbers.
            case "bytes_sent":
                flowLog.setBytes(getUint64());
                break;
            case "packets_sent":
                flowLog.setPackets(getUint64());
                break;
            case "rtt_msec":
                flowLog.setRtt(getUint64());
                break;
            case "connection":
                readConnection();
                break;
            case "start_time":
                flowLog.setStartTime(getTimestamp());
                break;
            case "end_time":
                flowLog.setEndTime(getTimestamp());
                break;
            case "reporter":
                // Any value other than "SRC", including JSON null, which nextString maps to null,
                // is treated as REPORTER_DST.
                flowLog.setReporter(("SRC".equals(nextString()))
                        ? VpcFlowLog.REPORTER_SRC
                        : VpcFlowLog.REPORTER_DST);
                break;
            case "src_instance":
                if (appendMetadata) {
                    readInstance(getSrcMetadata());
                } else {
                    reader.skipValue();
                }
                break;
            case "dest_instance":
                if (appendMetadata) {
                    readInstance(getDestMetadata());
                } else {
                    reader.skipValue();
                }
                break;
            case "src_vpc":
                if (appendMetadata) {
                    readVpc(getSrcMetadata());
                } else {
                    reader.skipValue();
                }
                break;
            case "dest_vpc":
                if (appendMetadata) {
                    readVpc(getDestMetadata());
                } else {
                    reader.skipValue();
                }
                break;
            case "src_location":
                if (appendMetadata) {
                    readGeoDetails(srcGeo = new GeoLocation());
                } else {
                    reader.skipValue();
                }
                break;
            case "dest_location":
                if (appendMetadata) {
                    readGeoDetails(dstGeo = new GeoLocation());
                } else {
                    reader.skipValue();
                }
                break;
            default:
                reader.skipValue();
            }
        }

        // geo data of the remote side: destination when the source reported
        flowLog.setGeoData((flowLog.getReporter() == VpcFlowLog.REPORTER_SRC) ? dstGeo : srcGeo);

        reader.endObject();
    }

    /**
     * Creates the source Metadata only when a source metadata key is present, so it stays null for
     * logs that have none; getDestMetadata does the same for the destination.
     */
    private Metadata getSrcMetadata() {
        Metadata m = flowLog.getSrcMetadata();
        if (m == null) {
            m = new Metadata();
            flowLog.setSrcMetadata(m);
        }
        return m;
    }

    private Metadata getDestMetadata() {
        Metadata m = flowLog.getDestMetadata();
        if (m == null) {
            m = new Metadata();
            flowLog.setDestMetadata(m);
        }
        return m;
    }

    private void readConnection() throws IOException {
        reader.beginObject();
        for (; reader.hasNext();) {
            switch (reader.nextName()) {
            case "src_ip":
                flowLog.setSrcAddr(getAddress());
                break;
            case "src_port":
                // Ports are narrowed to short and keep their bit pattern, so 65535 is stored as
                // -1; the protocol is narrowed to byte in the same way, so 17 stays 17 and 255
                // becomes -1.
                flowLog.setSrcPort((short) reader.nextInt());
                break;
            case "dest_ip":
                flowLog.setDestAddr(getAddress());
                break;
            case "dest_port":
                flowLog.setDestPort((short) reader.nextInt());
                break;
            case "protocol":
                flowLog.setProtocol((byte) reader.nextInt());
                break;
            default:
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * nextElement skips every resource key before "labels" and fails if none is found. The label
     * loop ends early once all three bits are set (7). When lastElement is false, the two skip and
     * endObject pairs close labels and then resource; when it is true, both are left open because
     * parse stops reading.
     */
    private void readResource(boolean lastElement) throws IOException {
        reader.beginObject();
        nextElement("labels");

        reader.beginObject();
        for (int readFlags = 0; reader.hasNext() && readFlags != 7;) {
            switch (reader.nextName()) {
            case "location":
                flowLog.setLocation(nextString());
                readFlags |= 1;
                break;
            case "subnetwork_id":
                flowLog.setSubnetId(getUint64());
                readFlags |= 1 << 1;
                break;
            case "project_id":
                flowLog.setProjectId(nextString());
                readFlags |= 1 << 2;
                break;
            default:
                reader.skipValue();
            }
        }

        if (lastElement) {
            return;
        }

        skip();
        reader.endObject();

        skip();
        reader.endObject();
    }

    private void readInstance(Metadata m) throws IOException {
        reader.beginObject();
        for (; reader.hasNext();) {
            switch (reader.nextName()) {
            case "project_id":
                m.setProjectId(nextString());
                break;
            case "vm_name":
                m.setVmName(nextString());
                break;
            case "zone":
                m.setVmZone(nextString());
                break;
            default:
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    private void readVpc(Metadata m) throws IOException {
        reader.beginObject();
        for (; reader.hasNext();) {
            switch (reader.nextName()) {
            case "vpc_name":
                m.setNetwork(nextString());
                break;
            case "subnetwork_name":
                m.setSubnetwork(nextString());
                break;
            default:
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    private void readGeoDetails(GeoLocation geo) throws IOException {
        reader.beginObject();
        for (; reader.hasNext();) {
            switch (reader.nextName()) {
            case "continent":
                geo.setContinent(nextString());
                break;
            case "country":
                geo.setCountry(nextString());
                break;
            case "region":
                geo.setRegion(nextString());
                break;
            case "city":
                geo.setCity(nextString());
                break;
            case "asn":
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                } else {
                    // The ASN is read as a long and narrowed to int; a JSON null leaves it unset.
                    geo.setAsn((int) reader.nextLong());
                }
                break;
            default:
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * Consumes the rest of the current object without reading it, stopping right before its
     * closing token so the caller's endObject matches.
     */
    private void skip() throws IOException {
        for (; reader.hasNext(); reader.skipValue()) {
        }
    }

    /**
     * The skipValue in the loop header runs only after a name has failed to match, so it drops
     * that name's value; on a match the reader is left right before the wanted value.
     */
    private void nextElement(String name) throws IOException {
        for (; reader.hasNext(); reader.skipValue()) {
            if (name.equals(reader.nextName())) {
                return;
            }
        }
        throw new JsonParseException("Element not found: " + name);
    }

    private String nextString() throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return null;
        }
        return reader.nextString();
    }

    /**
     * Converts an RFC 3339 string to milliseconds since the epoch; "1970-01-01T00:00:01Z" gives
     * 1000.
     */
    private long getTimestamp() throws IOException {
        return DateTime.parseRfc3339(reader.nextString()).getValue();
    }

    private long getUint64() throws IOException {
        return Long.parseUnsignedLong(reader.nextString());
    }

    /**
     * Guava's InetAddresses.forString accepts only IPv4 or IPv6 literals, does no DNS lookup, and
     * returns 4 or 16 bytes respectively; any other text throws IllegalArgumentException.
     */
    private byte [] getAddress() throws IOException {
        return InetAddresses.forString(reader.nextString()).getAddress();
    }
}
