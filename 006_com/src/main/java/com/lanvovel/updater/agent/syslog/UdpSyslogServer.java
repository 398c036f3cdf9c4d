/*
 * Receives syslog datagrams on one UDP port on a dedicated thread and hands each one, decoded as
 * UTF-8, to the executor, which passes it to the consumer. start() opens the socket and starts the
 * thread. stop() clears the active flag and closes the socket, which ends the blocked receive with
 * a SocketException and lets the loop exit. Socket replacement is guarded by the server's monitor,
 * so a thread only closes its own socket.
 */
package com.lanvovel.updater.agent.syslog;

import com.lanvovel.nf2sl.service.exception.NfiException;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UdpSyslogServer implements ISyslogServer {
    private final static Log log = LogFactory.getLog(UdpSyslogServer.class);

    private final ExecutorService executor;
    private final ISyslogMessageConsumer syslogConsumer;
    private final int port;

    private volatile boolean active;
    private DatagramSocket socket;
    /**
     * Read once when the receive thread starts, so setReceiveBufferSize affects only later starts;
     * longer datagrams are truncated to this size.
     */
    private int receiveBufferSize = SYSLOG_MSG_LENGTH;

    /**
     *
     * @param executor - worker thread executor
     * @param syslogConsumer - syslog message consumer
     * @param port - UDP port
     */
    public UdpSyslogServer(ExecutorService executor, ISyslogMessageConsumer syslogConsumer, int port) {
        this.executor = executor;
        this.syslogConsumer = syslogConsumer;
        this.port = port;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    /**
     *
     * @param receiveBufferSize - UDP receive buffer size
     */
    public void setReceiveBufferSize(int receiveBufferSize) {
        this.receiveBufferSize = receiveBufferSize;
    }

    @Override
    public synchronized void start() {
        // start() is refused until stop() or the exit of the previous receive thread has cleared
        // the socket.
        if (socket != null) {
            throw new IllegalStateException("Invalid UDP input state, socket " + port + " must be closed");
        }
        try {
            socket = new DatagramSocket(port);
            active = true;
            new Thread(this::run).start();
        } catch (Throwable t) {
            throw new NfiException("UDP port " + port + " open failed", t);
        }
    }

    private void run() {
        log.info(port + " started");
        final DatagramSocket own;
        synchronized (this) {
            // Takes a private reference under the lock so this thread keeps reading the socket it
            // was started for even if stop() or start() changes the field.
            own = socket;
        }
        byte[] buffer = new byte[receiveBufferSize];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        while (active) {
            try {
                own.receive(packet);
                if (packet.getLength() > 0) {
                    // The string copies the bytes, so reusing the same packet for the next receive
                    // is harmless. The timestamp is taken when the executor runs the task, not at
                    // arrival.
                    final String msg = new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8);
                    executor.execute(() -> onMessage(System.currentTimeMillis(), msg));
                }
            } catch (SocketTimeoutException e) {
                log.debug(port + ": timeout " + e);
            } catch (SocketException e) {
                if (active) {
                    log.warn(port + " syslog socket error: " + e);
                }
                break;
            }  catch (Throwable e) {
                if (active) {
                    log.warn(port + " syslog receive error", e);
                }
                break;
            }
        }
        // Every exit from the loop closes the socket and clears the active flag, unless a later
        // start() has already replaced this thread's socket.
        synchronized (this) {
            if (socket == own) {
                stop();
            }
        }
        log.info(port + " stopped");
    }

    private void onMessage(long timestamp, String msg) {
        try {
            if (log.isTraceEnabled()) {
                log.trace(port + ": " + msg);
            }
            // Checked again on the worker thread so messages still queued when stop() runs are
            // dropped.
            if (active) {
                syslogConsumer.accept(timestamp, msg);
            }
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug(port + ": syslog processing failed: " + e + (log.isTraceEnabled() ? "" : "\n"
                          + msg));
            }
        }
    }

    @Override
    public synchronized void stop() {
        active = false;
        if (socket != null) {
            try {
                socket.close();
                log.info(port + " socket closed");
            } catch (Throwable e) {
                if (log.isDebugEnabled()) {
                    log.debug(port + " socket close failed: " + e);
                }
            } finally {
                socket = null;
            }
        }
    }
}
