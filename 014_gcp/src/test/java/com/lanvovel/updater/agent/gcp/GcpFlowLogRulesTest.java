/*
 * Checks the GCP path from VPC flow-log JSON to IPFIX data sets, and the handling of malformed
 * Pub/Sub messages, instance watch-list rows and overlapping routes. Every exporter here writes
 * through one wrapper whose INetFlowExporter only stores each data set in `sent`, so the
 * assertions read template id, record count and raw bytes from that list. Exporter IP lookups
 * always answer EXPORTER_IP. The instance check fills the static GcpAgentContext and clears it in
 * a finally block, so later tests start without instances.
 */
package com.lanvovel.updater.agent.gcp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;
import com.google.pubsub.v1.PubsubMessage;
import com.google.pubsub.v1.ReceivedMessage;
import com.lanvovel.flowlog.FlowLogExporter;
import com.lanvovel.flowlog.IExporterIPAware;
import com.lanvovel.ipfix.INetFlowExporter;
import com.lanvovel.ipfix.IpfixExporterWrapper;
import com.lanvovel.ipfix.packet.DataSet;
import com.lanvovel.ipfix.packet.OptionsTemplateRecord;
import com.lanvovel.ipfix.packet.TemplateRecord;
import com.lanvovel.ipfix.packet.TemplateSet;
import com.lanvovel.nf2sl.service.util.IP4Range;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;
import com.lanvovel.updater.agent.FlowLogFormatException;
import com.lanvovel.updater.agent.gcp.entity.GcpRoute;
import com.lanvovel.updater.agent.gcp.entity.VpcFlowLog;
import com.lanvovel.updater.agent.gcp.entity.WLRecord;
import com.lanvovel.updater.agent.gcp.pubsub.IAckProcessor;
import com.lanvovel.updater.agent.gcp.pubsub.MessageWrapper;
import com.lanvovel.updater.agent.gcp.pubsub.MessagesConsumer;

import java.io.StringWriter;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

/**
 * The rules the GCP jobs rest on: flow-log JSON to IPFIX records, malformed messages, instance
 * rows and routes.
 */
class GcpFlowLogRulesTest {

    /**
     * Both `%s` slots take the source and destination addresses. The end time is 30.5 s after the
     * start, which gives the 30_500 ms difference asserted below. The subnetwork id
     * 17000000000000000002 is larger than Long.MAX_VALUE (9223372036854775807), so it only fits
     * when read as an unsigned long.
     */
    private static final String FLOW = """
            {"insertId":"1","jsonPayload":{"bytes_sent":"4200","packets_sent":"12","rtt_msec":"3","reporter":"SRC",
             "connection":{"src_ip":"%s","src_port":40100,"dest_ip":"%s","dest_port":5432,"protocol":6},
             "start_time":"2026-12-17T05:00:00Z","end_time":"2026-12-17T05:00:30.5Z",
             "src_instance":{"project_id":"lab-project","vm_name":"web-1","zone":"us-central1-a"},
             "src_vpc":{"vpc_name":"vpc-a","subnetwork_name":"subnet-a"},
             "dest_location":{"continent":"America","country":"usa","region":"California","city":"San Jose","asn":64500}},
             "resource":{"type":"gce_subnetwork","labels":{"location":"us-central1-a","project_id":"lab-project",
             "subnetwork_id":"17000000000000000002"}},"timestamp":"2026-12-17T05:01:00Z"}""";
    /**
     * Every record must start with this value as its first four bytes, because both lookups in
     * expIps return it.
     */
    private static final int EXPORTER_IP = 0x0a010000;

    /** Data sets sent: template id, record count and a copy of the records. */
    private final List<Object[]> sent = new ArrayList<>();
    /**
     * The collector address is null and the port is 0, so nothing goes over the network. Template
     * and options-template sets are dropped, and only data sets are recorded.
     */
    private final IpfixExporterWrapper wrapper = new IpfixExporterWrapper(new AtomicReference<>(new INetFlowExporter() {
        public InetAddress getCollectorAddress() {
            return null;
        }

        public int getCollectorPort() {
            return 0;
        }

        public void setCollectorPort(int port) {
        }

        public void sendDataSet(DataSet ds) {
            ByteBuffer data = ds.getData();
            byte[] bytes = new byte[data.remaining()];
            // The bytes are read through duplicate() so the buffer handed in keeps its own
            // position. The stored copy lets the assertions read the bytes after sendDataSet has
            // returned.
            data.duplicate().get(bytes);
            sent.add(new Object[] {ds.getTmplId(), ds.getDataRecordCount(), bytes});
        }

        public void sendTemplateSet(TemplateSet<TemplateRecord> set) {
        }

        public void sendOptionsTemplateSet(TemplateSet<OptionsTemplateRecord> set) {
        }

        public void close() {
        }
    }), null);
    /**
     * The cached and uncached lookups give the same constant, so whichever one an exporter uses,
     * the first field of the record is predictable.
     */
    private final IExporterIPAware<VpcFlowLog> expIps = new IExporterIPAware<>() {
        public Integer getExpIPFromCache(VpcFlowLog flowLog) {
            return EXPORTER_IP;
        }

        public int getExpIP(VpcFlowLog flowLog) {
            return EXPORTER_IP;
        }
    };

    private static String flow(String src, String dst) {
        return FLOW.formatted(src, dst);
    }

    /**
     * flush follows export so that the record reaches sendDataSet before the caller reads `sent`.
     */
    private void export(FlowLogExporter<VpcFlowLog> exporter, String json) {
        exporter.export(json);
        exporter.flush();
    }

    @Test
    void anIpv4FlowWithMetadataIsOneRecordOfTemplate0x104() throws Exception {
        // The second argument true asks for metadata. With false, as in the IPv6 case, the source
        // metadata and geo data come back null.
        VpcFlowLog fl = new GcpFlowLogParser(flow("10.1.0.2", "203.0.113.10"), true).parse();
        assertArrayEquals(InetAddress.getByName("10.1.0.2").getAddress(), fl.getSrcAddr());
        assertEquals(Long.parseUnsignedLong("17000000000000000002"), fl.getSubnetId());
        assertEquals(4200, fl.getBytes());
        // 05:00:30.5Z minus 05:00:00Z is 30.5 s, which the parser keeps as 30_500 ms.
        assertEquals(30_500, fl.getEndTime() - fl.getStartTime());
        assertEquals("web-1", fl.getSrcMetadata().getVmName());
        // The JSON has only a src_instance block, so there is no destination metadata.
        assertNull(fl.getDestMetadata());
        // the source reported, so the geo data is the destination's
        assertEquals("San Jose", fl.getGeoData().getCity());

        export(new GcpFlowLogMetadataExporter(wrapper, expIps), flow("10.1.0.2", "203.0.113.10"));
        assertEquals(1, sent.size());
        assertEquals(0x104, sent.get(0)[0]);
        assertEquals(1, sent.get(0)[1]);
        ByteBuffer rec = ByteBuffer.wrap((byte[]) sent.get(0)[2]);
        // One record of the template's full size means the data set holds exactly that record and
        // nothing more.
        assertEquals(IpfixTemplate4ContextEx.getInstance().getRecordSize(), rec.limit());
        assertEquals(EXPORTER_IP, rec.getInt(0));
        // The exporter IP is an int at offset 0, and the unsigned subnet id follows as a long at
        // offset 4.
        assertEquals(Long.parseUnsignedLong("17000000000000000002"), rec.getLong(4));
        // the metadata follows the 66 bytes of the plain record: source project first
        assertEquals("lab-project", new String((byte[]) sent.get(0)[2], 66, 11, StandardCharsets.US_ASCII));
    }

    @Test
    void anIpv6FlowWithoutMetadataIsOneRecordOfTemplate0x103AndAnIpv4SideIsMapped() {
        // The source is IPv4 and the destination is IPv6, so the IPv4 side is widened to its
        // 16-byte IPv4-mapped form and both addresses fit the IPv6 template.
        VpcFlowLog fl = new GcpFlowLogParser(flow("10.1.0.2", "2001:db8::7"), false).parse();
        assertNull(fl.getSrcMetadata());
        assertNull(fl.getGeoData());
        assertArrayEquals(InetAddressUtils.toIPv4Mapped(new byte[] {10, 1, 0, 2}), fl.getSrcAddr());

        export(new GcpFlowLogExporter(wrapper, expIps), flow("10.1.0.2", "2001:db8::7"));
        assertEquals(0x103, sent.get(0)[0]);
        assertEquals(IpfixTemplate6Context.getInstance().getRecordSize(), ((byte[]) sent.get(0)[2]).length);
    }

    @Test
    void aFlowLogWithoutAddressOrNotJsonIsAFormatError() {
        // "x" is not an address. The last case is valid JSON with no connection block at all.
        assertThrows(FlowLogFormatException.class, () -> new GcpFlowLogParser(flow("10.1.0.2", "x"), false).parse());
        assertThrows(FlowLogFormatException.class, () -> new GcpFlowLogParser("not json", false).parse());
        assertThrows(FlowLogFormatException.class,
                () -> new GcpFlowLogParser("{\"jsonPayload\":{},\"resource\":{\"labels\":{}}}", false).parse());
    }

    @Test
    void aMalformedMessageIsAcknowledgedAndSkippedTheNextOneExported() throws Exception {
        // The pre-increment numbers the ack ids ack-1 for the malformed message and ack-2 for the
        // valid flow.
        Queue<MessageWrapper> queue = new ConcurrentLinkedQueue<>();
        int n = 0;
        for (String data : new String[] {"not json", flow("10.1.0.2", "10.2.0.2")}) {
            queue.add(new MessageWrapper(ReceivedMessage.newBuilder().setAckId("ack-" + ++n)
                    .setMessage(PubsubMessage.newBuilder().setData(ByteString.copyFromUtf8(data))).build()));
        }
        List<String> acks = new ArrayList<>();
        // The consumer thread calls ack and nack, and the assertion reads `acks` under the same
        // monitor, so both sides are synchronized on the processor.
        IAckProcessor ackProcessor = new IAckProcessor() {
            public synchronized void ack(String ackId) {
                acks.add(ackId);
            }

            public synchronized void nack(String ackId) {
                acks.add("nack " + ackId);
            }
        };
        // getAppendMetadata answers true, so the consumer is expected to use buildWithMetadata.
        // That matches the 0x104 template asserted at the end.
        MessagesConsumer consumer = new MessagesConsumer(0, queue, ackProcessor, new IFlowLogExporterBuilder() {
            public AtomicBoolean getAppendMetadata() {
                return new AtomicBoolean(true);
            }

            public IpfixExporterWrapper getExporter() {
                return wrapper;
            }

            public FlowLogExporter<VpcFlowLog> build() {
                return new GcpFlowLogExporter(wrapper, expIps);
            }

            public FlowLogExporter<VpcFlowLog> buildWithMetadata() {
                return new GcpFlowLogMetadataExporter(wrapper, expIps);
            }
        }, Thread::new, 1);
        consumer.start();
        // This polls every 50 ms for at most 100 rounds (5 s) until a data set arrives, then stops
        // the consumer before anything is asserted.
        for (int i = 0; i < 100 && sent.isEmpty(); i++) {
            Thread.sleep(50);
        }
        consumer.stop();
        synchronized (ackProcessor) {
            // The unparsable message is acked, not nacked, so it would not be redelivered, and the
            // valid one after it is still processed.
            assertEquals(List.of("ack-1", "ack-2"), acks);
        }
        assertEquals(1, sent.size());
        assertEquals(0x104, sent.get(0)[0]);
    }

    @Test
    void instanceRowsSkipDuplicatesAndFillTheOtherFamily() throws Exception {
        // Three rows share 10.1.0.2. The TERMINATED old-1 is dropped in favour of the RUNNING
        // web-1 in the same VPC, while "other" in vpc-b is kept. The 70-character name tests
        // truncation.
        List<WLRecord> records = new ArrayList<>(List.of(
                new WLRecord("10.1.0.2", "p", "old-1", "vpc-a", -1L, "subnet-a", "z", "TERMINATED"),
                new WLRecord("10.1.0.2", "p", "web-1", "vpc-a", -1L, "subnet-a", "z", "RUNNING"),
                new WLRecord("10.1.0.2", "p", "other", "vpc-b", 5L, "subnet-b", "z", "STOPPED"),
                new WLRecord("2001:db8::2", "p", "v".repeat(70), "vpc-a", 5L, "subnet-b", "z", "RUNNING")));
        // Duplicates must be marked before the rows are stored, because readWatchList writes from
        // the stored list.
        GcpAgentUtils.markDuplicateWLRecords(records);
        GcpAgentContext.setInstances(records);
        StringWriter out = new StringWriter();
        try {
            new GcpInstancesChildAgent10062().readWatchList(out);
        } finally {
            GcpAgentContext.setInstances(null);
        }
        assertEquals("\"10.1.0.2\",\"::\",\"p\",\"web-1\",\"z\",\"vpc-a\",\"18446744073709551615\",\"subnet-a\"\n"
                + "\"10.1.0.2\",\"::\",\"p\",\"other\",\"z\",\"vpc-b\",\"5\",\"subnet-b\"\n"
                + "\"0.0.0.0\",\"2001:db8::2\",\"p\",\"" + "v".repeat(60) + "...\",\"z\",\"vpc-a\",\"5\",\"subnet-b\"\n",
                out.toString());
    }

    @Test
    void overlappingRoutesOfOneSourceSubnetAreDroppedOthersKept() {
        List<GcpRoute> routes = new ArrayList<>(List.of(
                route(2, "10.2.0.0/24"), route(1, "10.2.0.0/16"), route(1, "10.2.5.0/24"), route(1, "10.3.0.0/24")));
        List<String> kept = new ArrayList<>();
        GcpAgentUtils.disjointRoutes(routes).forEach(r -> kept.add(r.getSrcSubnetId() + " "
                + InetAddressUtils.ip4ToString(r.getRange().getLow()) + "-" + InetAddressUtils.ip4ToString(r.getRange().getHigh())));
        assertEquals(List.of("1 10.2.0.0-10.2.255.255", "1 10.3.0.0-10.3.0.255", "2 10.2.0.0-10.2.0.255"), kept);
        assertTrue(GcpAgentUtils.disjointRoutes(new ArrayList<>()).isEmpty());
    }

    /**
     * Every route gets destination 9, because only the source id and range matter to
     * disjointRoutes here.
     */
    private static GcpRoute route(long src, String cidr) {
        IP4Range r = InetAddressUtils.cidrToRange(cidr);
        return new GcpRoute(src, 9, r);
    }
}
