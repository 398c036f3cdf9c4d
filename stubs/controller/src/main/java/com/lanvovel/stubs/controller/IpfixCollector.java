/*
 * Stand-in for the controller (NFO), not the real one: its IPFIX collector. It listens on the UDP
 * port that the stand-in's server/config answer names, on loopback, and writes one line per IPFIX
 * message it receives to ipfix.txt in the output folder (and to stdout): the observation domain,
 * the sequence number and each set with its id and record count (template ids for template sets).
 */
package com.lanvovel.stubs.controller;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class IpfixCollector implements AutoCloseable {

    private static final int VARIABLE_LENGTH = 65535;

    private final DatagramSocket socket;
    private final Path file;
    private final Consumer<String> log;
    private final List<String> lines = new ArrayList<>();
    /** Record length by observation domain and template id; -1 when variable. */
    private final Map<Long, Integer> recordLengths = new ConcurrentHashMap<>();

    /** @param port 0 picks a free port (see {@link #getPort()}) */
    public IpfixCollector(int port, Path file, Consumer<String> log) throws SocketException {
        this.socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        this.file = file;
        this.log = log;
        Thread t = new Thread(this::receive, "ipfix-collector-" + getPort());
        t.setDaemon(true);
        t.start();
        log.accept("IPFIX collector listening on UDP 127.0.0.1:" + getPort() + ", messages to " + file);
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    private void receive() {
        DatagramPacket pkt = new DatagramPacket(new byte[65535], 65535);
        while (!socket.isClosed()) {
            try {
                socket.receive(pkt);
                String line = describe(ByteBuffer.wrap(pkt.getData(), 0, pkt.getLength()));
                Files.writeString(file, line + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                        StandardOpenOption.APPEND);
                synchronized (this) {
                    lines.add(line);
                    notifyAll();
                }
                log.accept("IPFIX " + line);
            } catch (IOException | RuntimeException e) {
                if (!socket.isClosed()) {
                    log.accept("IPFIX receive failed: " + e);
                }
            }
        }
    }

    /** One message: "domain D seq S length L: set 2 templates 260,261; set 260 records 5". */
    String describe(ByteBuffer buf) {
        int version = buf.getShort() & 0xffff;
        int length = buf.getShort() & 0xffff;
        if (version != 10 || length > buf.limit()) {
            return "not IPFIX: version " + version + ", length " + length + " of " + buf.limit() + " bytes";
        }
        buf.getInt(); // export time
        long seq = buf.getInt() & 0xffffffffL;
        long domain = buf.getInt() & 0xffffffffL;
        StringBuilder sb = new StringBuilder("domain " + domain + " seq " + seq + " length " + length + ":");
        String sep = " ";
        while (buf.position() + 4 <= length) {
            int setStart = buf.position();
            int setId = buf.getShort() & 0xffff;
            int setLength = buf.getShort() & 0xffff;
            if (setLength < 4 || setStart + setLength > length) {
                sb.append(sep).append("set ").append(setId).append(" bad length ").append(setLength);
                break;
            }
            int setEnd = setStart + setLength;
            sb.append(sep).append("set ").append(setId);
            if (setId == 2 || setId == 3) {
                List<String> ids = new ArrayList<>();
                while (buf.position() + 4 <= setEnd) {
                    int templateId = buf.getShort() & 0xffff;
                    int fields = buf.getShort() & 0xffff;
                    if (setId == 3) {
                        buf.getShort(); // scope field count
                    }
                    int recordLength = 0;
                    for (int i = 0; i < fields; i++) {
                        int ie = buf.getShort() & 0xffff;
                        int len = buf.getShort() & 0xffff;
                        if ((ie & 0x8000) != 0) {
                            buf.getInt(); // enterprise number
                        }
                        recordLength = len == VARIABLE_LENGTH || recordLength < 0 ? -1 : recordLength + len;
                    }
                    recordLengths.put(domain << 16 | templateId, recordLength);
                    ids.add(String.valueOf(templateId));
                }
                sb.append(setId == 2 ? " templates " : " options templates ").append(String.join(",", ids));
            } else {
                Integer recordLength = recordLengths.get(domain << 16 | setId);
                sb.append(recordLength == null || recordLength <= 0 ? " records ? (template unknown)"
                        : " records " + (setLength - 4) / recordLength);
            }
            buf.position(setEnd);
            sep = "; ";
        }
        return sb.toString();
    }

    /** Waits for a message line (already received or to come) that matches. */
    public synchronized String await(Predicate<String> match, Duration timeout) throws InterruptedException {
        long deadline = System.nanoTime() + timeout.toNanos();
        int seen = 0;
        while (true) {
            for (; seen < lines.size(); seen++) {
                if (match.test(lines.get(seen))) {
                    return lines.get(seen);
                }
            }
            long left = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    @Override
    public void close() {
        socket.close();
    }
}
