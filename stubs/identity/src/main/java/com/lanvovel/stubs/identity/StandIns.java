/*
 * Shared pieces of the identity stand-ins (not the real services): options, relative times in the
 * files a person edits, and answering a request.
 */
package com.lanvovel.stubs.identity;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

final class StandIns {

    private StandIns() {
    }

    /**
     * --key=value options; the usage is printed and the program ends when one is missing.
     */
    static Map<String, String> options(String[] args, String usage, String... required) {
        Map<String, String> opts = new HashMap<>();
        for (String a : args) {
            int eq = a.indexOf('=');
            if (a.startsWith("--") && eq > 2) {
                opts.put(a.substring(2, eq), a.substring(eq + 1));
            }
        }
        for (String r : required) {
            if (!opts.containsKey(r)) {
                System.err.println("Usage: " + usage);
                System.exit(1);
            }
        }
        return opts;
    }

    /**
     * A time of the files: an ISO instant, or "-90m" / "-2h" / "-30s": that long before now.
     */
    static Instant time(String value) {
        if (value.startsWith("-")) {
            return Instant.now().minus(Duration.parse("PT" + value.substring(1).toUpperCase()));
        }
        return Instant.parse(value);
    }

    static void answer(HttpExchange ex, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (contentType != null) {
            ex.getResponseHeaders().set("Content-Type", contentType);
        }
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static void say(String who, String what) {
        System.out.println("[" + who + "] " + what);
    }
}
