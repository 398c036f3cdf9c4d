/*
 * Part of the Azure stand-in (not the real cloud): a TCP router on loopback that reads the host
 * name of a TLS ClientHello (SNI) and passes the connection, unchanged, to azurite's blob port for
 * <account>.blob.<suffix> and to its queue port for <account>.queue.<suffix>.
 */
package com.lanvovel.stubs.azure;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Accepts loopback TCP connections and reads the first TLS record. It forwards that record and the
 * rest of the stream, byte for byte, to the blob or queue port chosen by the second label of the
 * SNI host name, so TLS is never ended here.
 */
final class StorageRouter {

    private final ServerSocket server;
    private final int blobPort;
    private final int queuePort;

    StorageRouter(int port, int blobPort, int queuePort) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.blobPort = blobPort;
        this.queuePort = queuePort;
    }

    StorageRouter start() {
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    new Thread(() -> route(client), "storage-route").start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "storage-router");
        t.setDaemon(true);
        t.start();
        return this;
    }

    int getPort() {
        return server.getLocalPort();
    }

    void stop() {
        try {
            server.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private void route(Socket client) {
        try (client) {
            DataInputStream in = new DataInputStream(client.getInputStream());
            byte[] header = new byte[5];
            in.readFully(header);
            byte[] hello = new byte[((header[3] & 0xff) << 8) | (header[4] & 0xff)];
            in.readFully(hello);
            String host = header[0] == 22 ? serverName(ByteBuffer.wrap(hello)) : null;
            String[] labels = host != null ? host.split("\\.") : new String[0];
            int port = labels.length > 2 && labels[1].equals("blob") ? blobPort
                    : labels.length > 2 && labels[1].equals("queue") ? queuePort : -1;
            // Azure Storage also serves table, file and dfs host names, but this router closes the
            // connection for any host other than blob or queue, and for a hello without SNI.
            if (port < 0) {
                System.out.println("storage router: no blob or queue host name in the TLS hello: " + host);
                return;
            }
            try (Socket upstream = new Socket(InetAddress.getLoopbackAddress(), port)) {
                upstream.getOutputStream().write(header);
                upstream.getOutputStream().write(hello);
                Thread back = new Thread(() -> pipe(upstream, client), "storage-route-back");
                back.start();
                pipe(client, upstream);
                back.join();
            }
        } catch (IOException | InterruptedException e) {
            // connection ended
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buf = new byte[16384];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException e) {
            // one side closed
        }
    }

    /** The host_name of the server_name extension of a ClientHello handshake message, or null. */
    static String serverName(ByteBuffer b) {
        if (b.get() != 1) {
            return null;
        }
        b.position(b.position() + 3 + 2 + 32);
        skip(b, b.get() & 0xff);
        skip(b, b.getShort() & 0xffff);
        skip(b, b.get() & 0xff);
        int len = b.getShort() & 0xffff;
        int end = b.position() + len;
        while (b.position() + 4 <= end) {
            int type = b.getShort() & 0xffff;
            len = b.getShort() & 0xffff;
            if (type == 0) {
                b.getShort();
                if (b.get() == 0) {
                    byte[] name = new byte[b.getShort() & 0xffff];
                    b.get(name);
                    return new String(name, StandardCharsets.US_ASCII);
                }
                return null;
            }
            skip(b, len);
        }
        return null;
    }

    private static void skip(ByteBuffer b, int n) {
        b.position(b.position() + n);
    }
}
