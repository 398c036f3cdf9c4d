/*
 * Stand-in for an Okta org's System Log API, not the real one: an HTTP server on 127.0.0.1 that
 * answers GET /api/v1/logs for the user identity monitor (006_com):
 *  - only with "Authorization: SSWS <token>" of the token given to it, otherwise 401;
 *  - the events of a JSON file a person edits (a list of LogEvent objects: eventType, published,
 *    actor, client, outcome, target), read again on each request; "published" may be an ISO time
 *    or "-10m" (ten minutes ago);
 *  - those published at or after "since", of a type starting with "user." and outcome SUCCESS,
 *    oldest first, two a page, with a Link rel="next" header carrying the "after" cursor.
 * What it receives and answers is said on stdout.
 */
package com.lanvovel.stubs.identity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OktaStandIn {

    static final int PAGE = 2;

    private final Path logsFile;
    private final String token;
    private final HttpServer server;

    public OktaStandIn(int port, Path logsFile, String token) throws IOException {
        this.logsFile = logsFile;
        this.token = token;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/v1/logs", this::logs);
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> o = StandIns.options(args,
                "OktaStandIn --port=18482 --logs=conf/okta-logs.json --token=00okta-token", "port", "logs", "token");
        OktaStandIn s = new OktaStandIn(Integer.parseInt(o.get("port")), Path.of(o.get("logs")), o.get("token"));
        s.start();
        StandIns.say("okta", "Okta System Log stand-in (not Okta) on http://127.0.0.1:" + s.getPort() + ", events from " + o.get("logs"));
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void logs(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        StandIns.say("okta", ex.getRequestMethod() + " " + ex.getRequestURI());
        if (!("SSWS " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            StandIns.answer(ex, 401, "application/json",
                    "{\"errorCode\":\"E0000011\",\"errorSummary\":\"Invalid token provided\"}");
            return;
        }
        Instant since = q.containsKey("since") ? Instant.parse(q.get("since")) : Instant.EPOCH;
        List<JsonObject> events = new ArrayList<>();
        for (JsonElement e : JsonParser.parseString(Files.readString(logsFile)).getAsJsonArray()) {
            JsonObject event = e.getAsJsonObject().deepCopy();
            Instant published = StandIns.time(event.get("published").getAsString());
            event.addProperty("published", published.toString());
            JsonObject outcome = event.getAsJsonObject("outcome");
            if (!published.isBefore(since) && event.get("eventType").getAsString().startsWith("user.")
                    && outcome != null && "SUCCESS".equals(outcome.get("result").getAsString())) {
                events.add(event);
            }
        }
        events.sort(Comparator.comparing(e -> e.get("published").getAsString()));
        int from = q.containsKey("after") ? Integer.parseInt(q.get("after")) : 0;
        JsonArray page = new JsonArray();
        events.subList(Math.min(from, events.size()), Math.min(from + PAGE, events.size())).forEach(page::add);
        // like the real log, a poll with "since" always links the next page
        String next = "http://127.0.0.1:" + getPort() + "/api/v1/logs?since="
                + URLEncoder.encode(since.toString(), StandardCharsets.UTF_8) + "&after=" + Math.min(from + PAGE, events.size());
        ex.getResponseHeaders().add("Link", "<" + next + ">; rel=\"next\"");
        StandIns.say("okta", "answered " + page.size() + " of " + events.size() + " events from " + from);
        StandIns.answer(ex, 200, "application/json", page.toString());
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String p : raw.split("&")) {
                int eq = p.indexOf('=');
                if (eq > 0) {
                    q.put(URLDecoder.decode(p.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }
}
