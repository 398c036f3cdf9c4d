/*
 * Stand-in for the Microsoft Graph sign-ins API, not the real one: an HTTP server on 127.0.0.1
 * that answers GET /v1.0/auditLogs/signIns for the user identity monitor (006_com) with the
 * sign-ins of a JSON file a person edits (a list of signIn objects: createdDateTime,
 * userPrincipalName, ipAddress, status), read again on each request; "createdDateTime" may be an
 * ISO time or "-10m" (ten minutes ago). Only those after the "$filter=createdDateTime gt <time>"
 * bound are answered, newest first. What it receives and answers is said on stdout.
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
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GraphStandIn {

    private static final Pattern AFTER = Pattern.compile("createdDateTime gt (\\S+)");

    private final Path signInsFile;
    private final HttpServer server;

    public GraphStandIn(int port, Path signInsFile) throws IOException {
        this.signInsFile = signInsFile;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1.0/auditLogs/signIns", this::signIns);
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> o = StandIns.options(args,
                "GraphStandIn --port=18483 --signins=conf/graph-signins.json", "port", "signins");
        GraphStandIn s = new GraphStandIn(Integer.parseInt(o.get("port")), Path.of(o.get("signins")));
        s.start();
        StandIns.say("graph", "Microsoft Graph sign-ins stand-in (not Microsoft Graph) on http://127.0.0.1:" + s.getPort()
                + "/v1.0, sign-ins from " + o.get("signins"));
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

    private void signIns(HttpExchange ex) throws IOException {
        StandIns.say("graph", ex.getRequestMethod() + " " + ex.getRequestURI());
        String filter = OktaStandIn.query(ex.getRequestURI().getRawQuery()).getOrDefault("$filter", "");
        Matcher m = AFTER.matcher(filter);
        Instant after = m.find() ? OffsetDateTime.parse(m.group(1)).toInstant() : Instant.EPOCH;
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : JsonParser.parseString(Files.readString(signInsFile)).getAsJsonArray()) {
            JsonObject signIn = e.getAsJsonObject().deepCopy();
            Instant created = StandIns.time(signIn.get("createdDateTime").getAsString());
            signIn.addProperty("createdDateTime", created.toString());
            if (created.isAfter(after)) {
                found.add(signIn);
            }
        }
        found.sort(Comparator.comparing((JsonObject s) -> s.get("createdDateTime").getAsString()).reversed());
        JsonArray value = new JsonArray();
        found.forEach(value::add);
        JsonObject answer = new JsonObject();
        answer.addProperty("@odata.context", "http://127.0.0.1:" + getPort() + "/v1.0/$metadata#auditLogs/signIns");
        answer.add("value", value);
        StandIns.say("graph", "answered " + found.size() + " sign-ins");
        StandIns.answer(ex, 200, "application/json", answer.toString());
    }
}
