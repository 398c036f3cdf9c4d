/*
 * Runs a background thread that receives IPFIX datagrams on the loopback address and appends each
 * one to a buffer supplied by the caller. start must be called before stop. stop clears the flag
 * and closes the socket so the blocking receive ends, and the resulting exception is not logged
 * because the flag is already false.
 */
package com.lanvovel.ipfix;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IpfixReceiver {

    private static final Log log = LogFactory.getLog(IpfixReceiver.class);

    private final AtomicBoolean activeFlag = new AtomicBoolean();
    /**
     * Volatile because the receiving thread sets it and stop reads it from another thread.
     */
    private volatile DatagramSocket socket;
    private Thread svrThread;

    private final ByteBuffer buf;
    private final int port;

    public IpfixReceiver(ByteBuffer buf, int port) {

        this.buf = buf;
        this.port = port;
    }

    public void start() {

        activeFlag.set(true);

        svrThread = new Thread(() -> {

            try (DatagramSocket s = new DatagramSocket(port, InetAddress.getLoopbackAddress())) {
                socket = s;
                log.info("Server started: " + socket.getLocalAddress().getHostAddress() + ":" + port);

                DatagramPacket pkt = new DatagramPacket(new byte[65535], 65535);

                while (activeFlag.get()) {
                    s.receive(pkt);
                    log.debug("Received packet offset=" + pkt.getOffset() + " length=" + pkt.getLength());

                    // zero out the export time field of the message header
                    for (int i = 0; i < 4; i++) {
                        // Bytes 4 to 7 follow the 2-byte version and 2-byte length, so the stored
                        // messages do not depend on when they were sent.
                        pkt.getData()[pkt.getOffset() + 4 + i] = 0;
                    }

                    // Each message is appended after the previous one, and the buffer is shared
                    // with the caller and never reset here.
                    buf.put(pkt.getData(), pkt.getOffset(), pkt.getLength());
                }

            } catch (Throwable e) {
                if (activeFlag.get()) {
                    log.error("Receive failed", e);
                }
            }

            log.info("Server stopped");
        });

        svrThread.start();
    }

    public void stop() {
        activeFlag.set(false);
        DatagramSocket s = socket;
        if (s != null) {
            s.close();
        }
        socket = null;

        svrThread.interrupt();
        svrThread = null;
    }
}
