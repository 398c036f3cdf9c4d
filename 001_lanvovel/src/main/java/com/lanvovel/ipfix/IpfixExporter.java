/*
 * Sends IPFIX messages over UDP to a single collector, each datagram holding a 16-byte message
 * header followed by exactly one set. The three public send methods choose the sequence number and
 * a formatting callback. The private send then sizes a buffer from the set, has IpfixWriter fill
 * it and passes the bytes to the DatagramSocket opened in the constructor. A new collector port
 * set at runtime takes effect on the next send, and close releases the socket.
 */
package com.lanvovel.ipfix;

import com.lanvovel.ipfix.packet.DataSet;
import com.lanvovel.ipfix.packet.IpfixSet;
import com.lanvovel.ipfix.packet.IpfixWriter;
import com.lanvovel.ipfix.packet.OptionsTemplateRecord;
import com.lanvovel.ipfix.packet.TemplateRecord;
import com.lanvovel.ipfix.packet.TemplateSet;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * <p>Thread safe IPFIX packet exporter.</p>
 */
public class IpfixExporter implements INetFlowExporter {

    /**
     * Version, length, export time, sequence number and observation domain ID take 2 + 2 + 4 + 4 +
     * 4 bytes, matching what IpfixWriter.writeMessageHeader puts.
     */
    public static final int MSG_HEADER_SIZE = 16;

    private final int observationDomainId;
    private final AtomicInteger sequenceNumber = new AtomicInteger();

    private final InetAddress collectorAddress;
    private final AtomicInteger collectorPort;

    private final DatagramSocket socket;

    public IpfixExporter(int observationDomainId, InetAddress collectorAddress, int collectorPort) {

        this.observationDomainId = observationDomainId;
        this.collectorAddress = collectorAddress;
        this.collectorPort = new AtomicInteger(collectorPort);

        try {
            socket = new DatagramSocket();

        } catch (SocketException e) {
            throw new IpfixException("UPD socket init failed: " + e, e);
        }
    }

    @Override
    public InetAddress getCollectorAddress() {
        return collectorAddress;
    }

    @Override
    public int getCollectorPort() {
        return collectorPort.get();
    }

    @Override
    public void setCollectorPort(int port) {
        collectorPort.set(port);
    }

    @Override
    public void sendDataSet(DataSet ds) {
        // The header carries the number of data records sent before this message, so getAndAdd
        // returns the old value and reserves this set's records in one step. With the counter at
        // 10 and a set of 5 records, this message gets 10 and the next gets 15.
        send(sequenceNumber.getAndAdd(ds.getDataRecordCount()), ds, w -> w.writeDataSet(ds));
    }

    @Override
    public void sendTemplateSet(TemplateSet<TemplateRecord> tmplSet) {
        // Template messages carry no data records, so they read the counter without advancing it.
        send(sequenceNumber.get(), tmplSet, w -> w.writeTemplateSet(tmplSet));
    }

    @Override
    public void sendOptionsTemplateSet(TemplateSet<OptionsTemplateRecord> optTmplSet) {
        send(sequenceNumber.get(), optTmplSet, w -> w.writeOptionsTemplateSet(optTmplSet));
    }

    private void send(int seqNum, IpfixSet set, Consumer<IpfixWriter> format) {

        // The size is taken before formatting because a DataSet's size depends on its buffer's
        // remaining bytes, which writing consumes.
        int size = MSG_HEADER_SIZE + set.getSize();
        ByteBuffer buf = ByteBuffer.allocate(size);
        IpfixWriter w = new IpfixWriter(buf);
        w.writeMessageHeader(size, seqNum,  observationDomainId);
        format.accept(w);
        try {
            send(buf);

        } catch (IOException e) {
            throw new IpfixException("IPFIX message send failed: " + e, e);
        }
    }

    private void send(ByteBuffer buf) throws IOException {
        // After writing, the position equals the number of bytes written, which becomes the
        // datagram length.
        DatagramPacket packet = new DatagramPacket(buf.array(), buf.position(), collectorAddress, collectorPort.get());
        socket.send(packet);
    }

    @Override
    public void close() {
        socket.close();
    }
}
