/*
 * Starts an IpfixReceiver on a free loopback port and pushes one template and two data sets
 * through IpfixExporterWrapper and IpfixExporter. It then reads the captured bytes back field by
 * field, checking each message header, set header and record value, including the sequence numbers
 * and the observation domain.
 */
package com.lanvovel.ipfix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvovel.ipfix.packet.FieldSpecifier;
import com.lanvovel.ipfix.packet.TemplateRecord;
import com.lanvovel.ipfix.packet.TemplateSet;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

/**
 * A template and a data set go through the wrapper and the exporter to a collector on loopback.
 */
class IpfixExportTest {

    private static final int TEMPLATE_ID = 256;
    private static final int DOMAIN = 7;

    @Test
    void templateAndDataSetReachTheCollector() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port; the socket closes at once so the
        // receiver can bind that same port.
        try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        ByteBuffer received = ByteBuffer.allocate(4096);
        IpfixReceiver receiver = new IpfixReceiver(received, port);
        receiver.start();
        // the receiver binds on its own thread
        Thread.sleep(500);

        // Field specifiers of 4 and 2 bytes make each record 6 bytes long, which is what
        // getRecordSize below reports.
        TemplateRecord tmpl = new TemplateRecord(TEMPLATE_ID,
                List.of(new FieldSpecifier(8, 4), new FieldSpecifier(7, 2)));
        ITemplateAware<TemplateRecord> tmplAware = new ITemplateAware<>() {
            public int getTemplateId() {
                return TEMPLATE_ID;
            }

            public TemplateRecord getTemplateRecord() {
                return tmpl;
            }

            public int getRecordSize() {
                return 6;
            }
        };
        try (IpfixExporter exporter = new IpfixExporter(DOMAIN, InetAddress.getLoopbackAddress(), port)) {
            IpfixExporterWrapper wrapper = new IpfixExporterWrapper(new AtomicReference<>(exporter),
                    new TemplateSet<>(tmpl));
            assertTrue(wrapper.sendTemplate());
            // the template is resent only after its interval
            assertFalse(wrapper.sendTemplate());

            ByteBuffer data = wrapper.allocateBuffer();
            data.put(new byte[] {10, 0, 0, 1, 0, 80}).put(new byte[] {10, 0, 0, 2, 1, (byte) 187}).flip();
            wrapper.sendDataSet(data, tmplAware);
            assertEquals(0, data.position(), "the buffer is cleared for reuse");
            wrapper.sendDataSet(data.put(new byte[] {10, 0, 0, 3, 0, 22}).flip(), tmplAware);
        }
        long deadline = System.currentTimeMillis() + 5000;
        // Waits for all 90 bytes: the template message is 32, the first data message is 16 + 4 +
        // 12 = 32, and the second is 16 + 4 + 6 = 26. After five seconds it gives up, so a lost
        // datagram fails the assertions instead of hanging.
        while (received.position() < 32 + 32 + 26 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        receiver.stop();

        ByteBuffer msg = received.flip();
        // template message: header, set 2 with one record of two fields
        assertHeader(msg, 32, 0);
        // Set id 2 marks a template set; its length of 16 is the 4-byte set header, the 4-byte
        // record header (template id, field count) and two 4-byte field specifiers.
        assertEquals(2, msg.getShort());
        assertEquals(16, msg.getShort());
        assertEquals(TEMPLATE_ID, msg.getShort());
        assertEquals(2, msg.getShort());
        assertEquals(8, msg.getShort());
        assertEquals(4, msg.getShort());
        assertEquals(7, msg.getShort());
        assertEquals(2, msg.getShort());
        // data messages: the sequence number counts the records sent before
        assertHeader(msg, 32, 0);
        // A data set's id is its template id; 16 is the 4-byte set header plus two 6-byte records.
        assertEquals(TEMPLATE_ID, msg.getShort());
        assertEquals(16, msg.getShort());
        assertEquals(0x0a000001, msg.getInt());
        assertEquals(80, msg.getShort());
        assertEquals(0x0a000002, msg.getInt());
        assertEquals(443, msg.getShort());
        // The first data message carried two records, so the second message has sequence 2, while
        // the template message left it at 0.
        assertHeader(msg, 26, 2);
        assertEquals(TEMPLATE_ID, msg.getShort());
        assertEquals(10, msg.getShort());
        assertEquals(0x0a000003, msg.getInt());
        assertEquals(22, msg.getShort());
        assertFalse(msg.hasRemaining());
    }

    /**
     * Reads the 16-byte message header in order: version, total length, export time, sequence
     * number and observation domain.
     */
    private static void assertHeader(ByteBuffer msg, int length, int sequence) {
        assertEquals(10, msg.getShort(), "IPFIX version");
        assertEquals(length, msg.getShort());
        assertEquals(0, msg.getInt(), "export time, zeroed by the receiver");
        assertEquals(sequence, msg.getInt());
        assertEquals(DOMAIN, msg.getInt());
    }
}
