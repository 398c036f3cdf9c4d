/*
 * Stand-in for a Cisco APIC (ACI controller), not the real one: a small HTTP server on 127.0.0.1
 * that answers the two REST calls of the ACI agent (009_aci):
 *  - POST /api/aaaLogin.json  {"aaaUser":{"attributes":{"name":..,"pwd":..}}}: checks the user and
 *    password given to the stand-in and sets a session cookie (APIC-cookie), or answers 401;
 *  - GET /api/class/fvSubnet.json: with a valid session cookie only (otherwise 403), the bridge-domain
 *    subnets of a JSON file a person edits, [{"tenant":"T1","bd":"B1","ip":"10.0.0.1/24"}, ...],
 *    read again on each request, as fvSubnet objects (dn uni/tn-<tenant>/BD-<bd>/subnet-[<ip>]).
 * What it receives and answers is said on stdout.
 */
package com.lanvovel.stubs.apic;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ApicStandIn {

    static final String COOKIE = "APIC-cookie";

    private final int requestedPort;
    private final Path subnetsFile;
    private final String user;
    private final String password;
    /**
     * Tokens are never removed, so a session lasts until the process stops, whereas the real
     * controller times a session out unless it is refreshed.
     */
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private HttpServer server;

    /**
     * @param port 0 picks a free port (see {@link #getPort()})
     */
    public ApicStandIn(int port, Path subnetsFile, String user, String password) {
        this.requestedPort = port;
        this.subnetsFile = subnetsFile;
        this.user = user;
        this.password = password;
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> opts = new HashMap<>();
        for (String a : args) {
            if (!a.startsWith("--") || !a.contains("=")) {
                System.err.println("Usage: ApicStandIn --port=18480 --subnets=conf/apic-subnets.json --user=admin"
                        + " --password=apic");
                System.exit(2);
            }
            opts.put(a.substring(2, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
        }
        ApicStandIn standIn = new ApicStandIn(Integer.parseInt(opts.getOrDefault("port", "18480")),
                Path.of(opts.getOrDefault("subnets", "conf/apic-subnets.json")), opts.getOrDefault("user", "admin"),
                opts.getOrDefault("password", "apic"));
        standIn.start();
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
    }

    public ApicStandIn start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        server.createContext("/api/aaaLogin.json", this::login);
        server.createContext("/api/class/fvSubnet.json", this::subnets);
        server.start();
        log("APIC stand-in (not a real APIC) listening on http://127.0.0.1:" + getPort() + " (agent's APIC URI), user "
                + user + ", subnets from " + subnetsFile);
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void login(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            answer(ex, 405, error(405, "Method not allowed"));
            return;
        }
        String name = null;
        String pwd = null;
        try (InputStream in = ex.getRequestBody()) {
            JsonObject attributes = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("aaaUser").getAsJsonObject("attributes");
            name = attributes.get("name").getAsString();
            pwd = attributes.get("pwd").getAsString();
        } catch (RuntimeException e) {
            answer(ex, 400, error(400, "Bad login request: " + e.getMessage()));
            return;
        }
        if (!user.equals(name) || !password.equals(pwd)) {
            log("Login refused for user " + name);
            answer(ex, 401, error(401, "Username or password is incorrect"));
            return;
        }
        String token = UUID.randomUUID().toString();
        sessions.add(token);
        ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + token + "; Path=/");
        JsonObject attributes = new JsonObject();
        attributes.addProperty("token", token);
        attributes.addProperty("userName", name);
        log("Login of user " + name + ", session " + token);
        // The answer carries only token and userName, while the real aaaLogin answer has more
        // attributes, such as the refresh timeout.
        answer(ex, 200, imdata("aaaLogin", attributes));
    }

    private void subnets(HttpExchange ex) throws IOException {
        if (!"GET".equals(ex.getRequestMethod())) {
            answer(ex, 405, error(405, "Method not allowed"));
            return;
        }
        if (!hasSession(ex)) {
            log("Subnets refused: no valid " + COOKIE);
            answer(ex, 403, error(403, "Token was invalid (Error: Token timeout)"));
            return;
        }
        JsonArray imdata = new JsonArray();
        try {
            // Query options in the URL, such as filters or paging, are ignored and every subnet in
            // the file is returned; the real class query applies them.
            for (JsonElement e : JsonParser.parseString(Files.readString(subnetsFile)).getAsJsonArray()) {
                JsonObject s = e.getAsJsonObject();
                String ip = s.get("ip").getAsString();
                JsonObject attributes = new JsonObject();
                attributes.addProperty("dn", "uni/tn-" + s.get("tenant").getAsString() + "/BD-"
                        + s.get("bd").getAsString() + "/subnet-[" + ip + "]");
                attributes.addProperty("ip", ip);
                imdata.add(object("fvSubnet", object("attributes", attributes)));
            }
        } catch (IOException | RuntimeException e) {
            log("Subnets file " + subnetsFile + " unreadable: " + e);
            answer(ex, 500, error(500, "Subnets file unreadable: " + e.getMessage()));
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("totalCount", Integer.toString(imdata.size()));
        body.add("imdata", imdata);
        log("Answered " + imdata.size() + " subnet(s)");
        answer(ex, 200, body);
    }

    private boolean hasSession(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                String[] kv = cookie.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(COOKIE) && sessions.contains(kv[1].replace("\"", ""))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static JsonObject object(String name, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(name, value);
        return o;
    }

    private static JsonObject imdata(String className, JsonObject attributes) {
        JsonArray imdata = new JsonArray();
        imdata.add(object(className, object("attributes", attributes)));
        JsonObject body = new JsonObject();
        body.addProperty("totalCount", "1");
        body.add("imdata", imdata);
        return body;
    }

    private static JsonObject error(int code, String text) {
        JsonObject attributes = new JsonObject();
        attributes.addProperty("code", Integer.toString(code));
        attributes.addProperty("text", text);
        return imdata("error", attributes);
    }

    private static void answer(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (var out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void log(String msg) {
        System.out.println("[apic " + (server != null ? getPort() : requestedPort) + "] " + msg);
    }
}
