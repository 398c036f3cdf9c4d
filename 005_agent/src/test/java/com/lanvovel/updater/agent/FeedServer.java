/*
 * Test HTTP server on an ephemeral loopback port with one catch-all context. Each request is
 * logged first, then answered from the replies registered with put. url builds addresses on the
 * bound port.
 */
package com.lanvovel.updater.agent;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Feeds of the tests on a loopback port: "path?query", else "path", answers its text (with its
 * headers); anything else is 404.
 */
class FeedServer implements AutoCloseable {

    private final Map<String, String[]> replies = new ConcurrentHashMap<>();
    /** path?query, X-OTX-API-KEY and Authorization of every request */
    final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    FeedServer() throws IOException {
        // Port 0 takes a free port chosen by the system, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String uri = ex.getRequestURI().toString();
            // A header the request lacks appears as "null" through string concatenation.
            requests.add(uri + " " + ex.getRequestHeaders().getFirst("X-OTX-API-KEY") + " "
                    + ex.getRequestHeaders().getFirst("Authorization"));
            // An exact path-and-query key wins, otherwise the path alone is tried, so a reply put
            // without a query answers any query on that path.
            String[] reply = replies.getOrDefault(uri, replies.get(ex.getRequestURI().getPath()));
            byte[] data = (reply != null ? reply[0] : "not found").getBytes(StandardCharsets.UTF_8);
            for (int i = 1; reply != null && i < reply.length; i += 2) {
                ex.getResponseHeaders().add(reply[i], reply[i + 1]);
            }
            ex.sendResponseHeaders(reply != null ? 200 : 404, data.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        });
        server.start();
    }

    /** body, then header names and values */
    FeedServer put(String pathAndQuery, String... reply) {
        replies.put(pathAndQuery, reply);
        return this;
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
