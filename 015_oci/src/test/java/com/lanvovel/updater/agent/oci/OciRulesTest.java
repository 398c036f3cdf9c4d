/*
 * Checks the OCI building blocks without any network: the OCID hash, parsing one flow-log JSON
 * into a VcnFlowLog and writing its fixed record layout, dropping flows by status, mapping mixed
 * address families, and the streams data-set round trip that enables and disables streams. The
 * tenancy, compartment and region constants are shared by the subnet and stream entities built in
 * the tests.
 */
package com.lanvovel.updater.agent.oci;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.updater.agent.oci.entity.OciCompartment;
import com.lanvovel.updater.agent.oci.entity.OciRegion;
import com.lanvovel.updater.agent.oci.entity.OciStream;
import com.lanvovel.updater.agent.oci.entity.OciSubnet;
import com.lanvovel.updater.agent.oci.entity.OciTenancy;
import com.lanvovel.updater.agent.oci.entity.VcnFlowLog;
import com.lanvovel.updater.agent.oci.ipfix.VcnFlowLogWriter;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.List;

import org.junit.jupiter.api.Test;

class OciRulesTest {

    private static final OciTenancy TENANCY = new OciTenancy("ocid1.tenancy.oc1..lab", "lab");
    private static final OciCompartment PROD = new OciCompartment("ocid1.compartment.oc1..prod", "prod");
    private static final OciRegion PHX = new OciRegion("PHX", "us-phoenix-1");

    /**
     * Only the status and the two addresses vary. The times are epoch seconds 60 apart, and
     * vnicsubnetocid is the key used to find the subnet for the exporter address.
     */
    private static String flow(String status, String src, String dst) {
        return "{\"data\":{\"action\":\"ACCEPT\",\"bytesOut\":4800,\"destinationAddress\":\"" + dst + "\","
                + "\"destinationPort\":5432,\"endTime\":1765947660,\"packets\":12,\"protocol\":6,\"sourceAddress\":\""
                + src + "\",\"sourcePort\":51000,\"startTime\":1765947600,\"status\":\"" + status + "\"},"
                + "\"oracle\":{\"vnicsubnetocid\":\"ocid1.subnet.oc1.phx.web\"}}";
    }

    @Test
    void ocidHashIsSipHash24() {
        // the 15-byte message 00..0e of the SipHash-2-4 reference vectors, under the key 00..0f
        StringBuilder msg = new StringBuilder();
        // Appends chars 0 through 14, one for each value of the 15-element message.
        for (char c = 0; c < 15; c++) {
            msg.append(c);
        }
        assertEquals(0xa129ca6149be45e5L, OciAgentUtils.getOcidHash(msg.toString()));
        assertEquals(0, OciAgentUtils.getOcidHash(""));
    }

    @Test
    void aFlowLogBecomesOneRecordWithTheSubnetRouterAndHashes() throws Exception {
        OciContext context = new OciContext();
        // The subnet is stored under the same OCID the flow carries, so the exporter lookup can
        // find it and its router IP 0x0a000101.
        context.putSubnet(OciSubnet.builder().id("ocid1.subnet.oc1.phx.web").tenancy(TENANCY).compartment(PROD)
                .region(PHX).vcnId("ocid1.vcn.oc1.phx.app").name("web").cidr("10.0.1.0/24")
                .routeTableId("rt").routerIp(0x0a000101).version(1).build());
        VcnFlowLog flowLog = new VcnFlowLogParser(flow("OK", "10.0.1.10", "10.0.2.20")).parse();
        // The exporter value is the subnet's router IP, as the first int read back shows.
        int exporter = new ExporterIpProvider(context).getExpIP(flowLog);
        // 100 bytes is more than one record needs, so writing cannot overflow. After flip(),
        // hasRemaining() being false proves the record is exactly 4+4+4+2+2+1+8+8+4+4+1+8+8 = 58
        // bytes.
        ByteBuffer buf = ByteBuffer.allocate(100);
        new VcnFlowLogWriter(buf).write(exporter, flowLog);

        buf.flip();
        assertEquals(0x0a000101, buf.getInt());
        byte[] addr = new byte[4];
        buf.get(addr);
        assertArrayEquals(InetAddress.getByName("10.0.1.10").getAddress(), addr);
        buf.get(addr);
        assertArrayEquals(InetAddress.getByName("10.0.2.20").getAddress(), addr);
        // 51000 is above 32767, so read as a signed short it comes back as -14536. Masking with
        // 0xffff restores 51000.
        assertEquals(51000, buf.getShort() & 0xffff);
        assertEquals(5432, buf.getShort());
        assertEquals(6, buf.get());
        assertEquals(12, buf.getLong());
        assertEquals(4800, buf.getLong());
        assertEquals(1765947600, buf.getInt());
        assertEquals(1765947660, buf.getInt());
        // ACCEPT is written as action byte 0.
        assertEquals(0, buf.get(), "accept");
        assertEquals(OciAgentUtils.getOcidHash("ocid1.vcn.oc1.phx.app"), buf.getLong());
        assertEquals(OciAgentUtils.getOcidHash("ocid1.subnet.oc1.phx.web"), buf.getLong());
        assertFalse(buf.hasRemaining());
    }

    @Test
    void onlyOkFlowsAreKeptAndMixedFamiliesAreMapped() {
        assertNull(new VcnFlowLogParser(flow("NODATA", "10.0.1.10", "10.0.2.20")).parse());
        assertNull(new VcnFlowLogParser(flow("SKIPDATA", "10.0.1.10", "10.0.2.20")).parse());
        // The lower-case "ok" is kept while NODATA and SKIPDATA give null, so the status is
        // compared without regard to case.
        VcnFlowLog mixed = new VcnFlowLogParser(flow("ok", "10.0.1.10", "2001:db8::5")).parse();
        assertEquals(16, mixed.getSrcAddr().length);
        // In the 16-byte IPv4-mapped form, the IPv4 bytes start at index 12, and 10 is the first
        // byte of 10.0.1.10.
        assertEquals(10, mixed.getSrcAddr()[12]);
    }

    @Test
    void theStreamsDataSetReadBackEnablesAndDisablesStreams() {
        OciContext context = new OciContext();
        // s1 starts disabled and s2 enabled, so one import must flip both of them.
        context.putStream(new OciStream("s1", TENANCY, PROD, PHX, "flow-logs", "http://127.0.0.1:1", false, 1));
        context.putStream(new OciStream("s2", TENANCY, PROD, PHX, "other", "http://127.0.0.1:1", true, 1));
        List<DataRecordDto> rows = context.exportStreams();
        // Column 9 holds Enabled, written as "0" or "1".
        assertEquals("0", rows.get(0).getValue(9));
        // The edit goes into a clone rather than into the array the row returned.
        String[] row = rows.get(0).getStringValues().clone();
        row[9] = "1";

        // s1 is enabled by its row; s2, enabled but missing from the rows, is disabled
        assertTrue(context.importStreams(List.of(new DataRecordDto(row))));
        assertTrue(context.getStreamById("s1").isEnabled());
        assertFalse(context.getStreamById("s2").isEnabled());
        assertFalse(context.importStreams(List.of(new DataRecordDto(row))), "nothing changes the second time");
    }
}
