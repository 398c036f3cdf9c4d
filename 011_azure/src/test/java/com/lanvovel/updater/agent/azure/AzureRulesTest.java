package com.lanvovel.updater.agent.azure;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lanvovel.flowlog.FlowLogExporter;
import com.lanvovel.flowlog.IExporterIPAware;
import com.lanvovel.ipfix.INetFlowExporter;
import com.lanvovel.ipfix.IpfixExporterWrapper;
import com.lanvovel.ipfix.packet.DataSet;
import com.lanvovel.ipfix.packet.OptionsTemplateRecord;
import com.lanvovel.ipfix.packet.TemplateRecord;
import com.lanvovel.ipfix.packet.TemplateSet;
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;
import com.lanvovel.updater.agent.azure.entity.AzureFlowLog;
import com.lanvovel.updater.agent.azure.entity.VNet;
import com.lanvovel.updater.agent.azure.storage.FlowLogReader;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

/**
 * The rules the Azure job rests on: NSG and VNet flow-log tuples to IPFIX records, the VNet hash and
 * exporter IP found by MAC or VNet id, malformed tuples, and the exporters data set read back.
 */
class AzureRulesTest {

    private static final String VNET_ID = "/subscriptions/s1/resourceGroups/RG/providers/Microsoft.Network/virtualNetworks/lab-vnet";
    /**
     * %d fills the NSG log's Version and %s the quoted, comma-separated tuples of the single rule
     * under MAC 000D3A112233.
     */
    private static final String NSG_RECORD = """
            {"time":"2026-12-17T05:00:00Z","category":"NetworkSecurityGroupFlowEvent","properties":{"Version":%d,"flows":[
             {"rule":"r1","flows":[{"mac":"000D3A112233","flowTuples":[%s]}]}]}}""";

    /** Data sets sent: template id, record count and a copy of the records. */
    private final List<Object[]> sent = new ArrayList<>();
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
            // The bytes are copied through duplicate, which leaves the data set's own buffer
            // position unchanged.
            ByteBuffer data = ds.getData();
            byte[] bytes = new byte[data.remaining()];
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
    private final AzureContext context = new AzureContext();
    private final VNet vnet = new VNet(VNET_ID, "lab-vnet", "westeurope", "RG", "s1");
    private final IExporterIPAware<AzureFlowLog> expIps = new ExporterIpProvider(context);

    /**
     * The MAC pair is what lets an NSG tuple, whose flow group names only a MAC, find lab-vnet.
     */
    AzureRulesTest() {
        vnet.setExporterIPv4(0x0a010005);
        context.putNetwork(vnet);
        context.putMacNetworkPair("000D3A112233", vnet);
    }

    private void export(FlowLogExporter<AzureFlowLog> exporter, String json) {
        try (FlowLogReader reader = new FlowLogReader(new java.io.StringReader(json))) {
            for (AzureFlowLog fl; (fl = reader.read()) != null;) {
                exporter.export(fl);
            }
        }
        // flush sends whatever the exporter still holds, so each export call leaves its data sets
        // in sent.
        exporter.flush();
    }

    private ByteBuffer record(int set) {
        return ByteBuffer.wrap((byte[]) sent.get(set)[2]);
    }

    @Test
    void anNsgVersion1TupleIsAnIpv4RecordOfTemplate262WithTheExporterIpAndHashOfTheMacsVnet() throws Exception {
        export(new NsgFlowLogV1Exporter(wrapper, expIps), NSG_RECORD.formatted(1, "\"1797483600,10.1.0.4,192.0.2.10,44931,443,T,O,D\""));
        assertEquals(1, sent.size());
        assertEquals(262, sent.get(0)[0]);
        assertEquals(1, sent.get(0)[1]);
        ByteBuffer rec = record(0);
        assertEquals(35, rec.limit());
        assertEquals(0x0a010005, rec.getInt(0));
        assertEquals(AzureAgentUtils.getResourceHash(VNET_ID), rec.getLong(4));
        // NSG times are seconds: the record has milliseconds
        assertEquals(1797483600_000L, rec.getLong(12));
        assertArrayEquals(InetAddress.getByName("10.1.0.4").getAddress(), new byte[] {rec.get(20), rec.get(21), rec.get(22), rec.get(23)});
        assertEquals(443, rec.getShort(30));
        // TCP, outbound (1), denied (1)
        assertArrayEquals(new byte[] {6, 1, 1}, new byte[] {rec.get(32), rec.get(33), rec.get(34)});
    }

    @Test
    void nsgVersion2TuplesCarryStateAndCountersInTemplates264And265AndAMalformedTupleIsSkipped() {
        // Of the three tuples, the second has only two fields and is skipped. That leaves one IPv4
        // record in a 264 data set and one IPv6 record in a 265 data set.
        export(new NsgFlowLogV2Exporter(wrapper, expIps), NSG_RECORD.formatted(2,
                "\"1797483610,10.1.0.4,192.0.2.10,44931,443,T,O,A,E,12,3400,10,8800\",\"1797483611,10.1.0.4\","
                        + "\"1797483620,10.1.0.4,2001:db8::10,40000,53,U,I,A,C,1,80,1,120\""));
        assertEquals(2, sent.size());
        assertEquals(264, sent.get(0)[0]);
        assertEquals(1, sent.get(0)[1]);
        ByteBuffer v4 = record(0);
        // The 69-byte 264 record holds decision, state and encryption at 34 to 36, then four long
        // counters: 12 packets at 37, 3400 bytes at 45, 10 packets at 53 and 8800 bytes at 61.
        assertEquals(69, v4.limit());
        // allowed (0), state E (2), no encryption (-1), then packets/bytes both ways
        assertArrayEquals(new byte[] {0, 2, -1}, new byte[] {v4.get(34), v4.get(35), v4.get(36)});
        assertEquals(12, v4.getLong(37));
        assertEquals(3400, v4.getLong(45));
        assertEquals(8800, v4.getLong(61));
        assertEquals(265, sent.get(1)[0]);
        ByteBuffer v6 = record(1);
        assertEquals(93, v6.limit());
        // the IPv4 side is mapped into IPv6; UDP, inbound (0)
        assertArrayEquals(InetAddressUtils.toIPv4Mapped(new byte[] {10, 1, 0, 4}), java.util.Arrays.copyOfRange(v6.array(), 20, 36));
        assertArrayEquals(new byte[] {17, 0}, new byte[] {v6.get(56), v6.get(57)});
    }

    @Test
    void aVnetFlowLogIsFoundByItsVnetIdAndAnUnknownVnetGetsTheHashOfItsIdAndTheDefaultExporter() {
        String vnetLog = """
                {"flowLogVersion":4,"targetResourceID":"%s","flowRecords":{"flows":[{"aclID":"a1","flowGroups":[
                 {"rule":"r1","flowTuples":["1797483600123,10.1.0.4,192.0.2.10,44931,443,6,O,B,NX,0,0,0,0"]}]}]}}""";
        // The target id is upper-cased and the VNet is still found, so this lookup ignores case.
        // The tuple time 1797483600123 is already in milliseconds, unlike NSG seconds.
        export(new NsgFlowLogV2Exporter(wrapper, expIps), vnetLog.formatted(VNET_ID.toUpperCase()));
        ByteBuffer rec = record(0);
        assertEquals(0x0a010005, rec.getInt(0));
        assertEquals(vnet.getHash(), rec.getLong(4));
        assertEquals(1797483600123L, rec.getLong(12));

        String other = VNET_ID.replace("lab-vnet", "other-vnet");
        // other-vnet is not in the context, so its record gets DEFAULT_EXPORTER_ADDRESS and a hash
        // computed from the id itself.
        export(new NsgFlowLogV2Exporter(wrapper, expIps), vnetLog.formatted(other));
        rec = record(1);
        assertEquals(IExporterIPAware.DEFAULT_EXPORTER_ADDRESS, rec.getInt(0));
        assertEquals(AzureAgentUtils.getResourceHash(other), rec.getLong(4));
    }

    @Test
    void theExportersDataSetIsReadBackWithTheExporterIpTheUserSet() {
        // exportNetworks writes each VNet as subscription, region, resource group, lowercased id,
        // name and the dotted exporter IP.
        List<DataRecordDto> rows = context.exportNetworks();
        assertEquals(List.of("s1", "westeurope", "RG", VNET_ID.toLowerCase(), "lab-vnet", "10.1.0.5"),
                List.of(rows.get(0).getStringValues()));
        String[] edited = rows.get(0).getStringValues().clone();
        edited[5] = "192.0.2.7";
        String[] invalid = edited.clone();
        // invalid names a second VNet and carries an address that does not parse.
        invalid[3] = VNET_ID + "-2";
        invalid[5] = "not-an-ip";

        AzureContext restarted = new AzureContext();
        restarted.importNetworks(List.of(new DataRecordDto(edited), new DataRecordDto(invalid)));
        assertEquals(InetAddressUtils.ip4StringToInt("192.0.2.7"), restarted.getNetworkById(VNET_ID.toLowerCase()).getExporterIPv4());
        assertNull(restarted.getNetworkById(invalid[3].toLowerCase()));
        // the same VNet seen again by a sync keeps the imported IP; networks the sync missed go
        restarted.getNetworkById(VNET_ID.toLowerCase()).setVersion(1);
        // Importing into context, which already holds this VNet, replaces its exporter IP with the
        // edited one.
        context.importNetworks(List.of(new DataRecordDto(edited)));
        assertEquals("192.0.2.7", context.exportNetworks().get(0).getStringValues()[5]);
        restarted.removeNetworks(2);
        assertEquals(List.of(), restarted.exportNetworks());
    }
}
