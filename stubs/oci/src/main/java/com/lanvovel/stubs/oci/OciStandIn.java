/*
 * Stand-in for Oracle Cloud Infrastructure, not the real cloud: one HTTP server on 127.0.0.1 that
 * answers the REST calls of the OCI agents (015_oci) from a JSON data file a person edits, read
 * again when it changes. The file maps each collection, named as in the REST path ("compartments",
 * "vcns", "subnets", "instances", "vnicAttachments", "privateIps", "ipv6", "publicIps",
 * "routeTables", "localPeeringGateways", "drgs", "drgAttachments", "drgRouteTables", "drgRouteRules",
 * "remotePeeringConnections", "streams", "tenancies", "regionSubscriptions") to its objects, in
 * the cloud's JSON form, plus "messages": stream id to the flow-log JSON objects of that stream.
 *  - GET /<version>/<collection>?name=value...: the objects whose field "name" equals the value
 *    (a parameter naming no field of an object does not filter it), a page at a time with the
 *    opc-next-page header;
 *  - GET /<version>/<collection>/<id>: one object; GET /<version>/<parents>/<id>/<collection>: the
 *    objects whose "<parent>Id" is the id (tenancies/<id>/regionSubscriptions, drgRouteTables/<id>/
 *    drgRouteRules);
 *  - streams: POST .../streams/<id>/groupCursors makes a cursor at the group's committed offset;
 *    GET .../streams/<id>/messages?cursor=..&limit=.. commits the cursor's offset for its group and
 *    answers the messages from there (value base64) with the next cursor in opc-next-cursor;
 *    PUT .../streams/<id>/groups/<group> with type TRIM_HORIZON moves the group back to offset 0.
 * Every call must carry a request signature whose keyId names a tenancy of the file; the signature
 * itself is not checked. The key of the profile is made at the first start (PEM beside the data
 * file). Other paths answer 404. What it answers is said on stdout.
 */
package com.lanvovel.stubs.oci;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OciStandIn {

    private static final Pattern KEY_ID = Pattern.compile("keyId=\"([^/\"]*)/([^/\"]*)/([^\"]*)\"");

    private final int requestedPort;
    private final Path dataFile;
    private final Path keyFile;
    private final int pageSize;
    /** Committed offset by stream id and group name. */
    private final Map<String, Integer> groupOffsets = new ConcurrentHashMap<>();
    private JsonObject data;
    private FileTime dataTime;
    private String fingerprint;
    private HttpServer server;

    /**
     * @param port     0 picks a free port (see {@link #getPort()})
     * @param keyFile  the profile's private key (PKCS#8 PEM), made when missing
     * @param pageSize objects per page when the call names no limit
     */
    public OciStandIn(int port, Path dataFile, Path keyFile, int pageSize) {
        this.requestedPort = port;
        this.dataFile = dataFile;
        this.keyFile = keyFile;
        this.pageSize = pageSize;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new HashMap<>();
        for (String a : args) {
            if (!a.startsWith("--") || !a.contains("=")) {
                System.err.println("Usage: OciStandIn --port=18495 --data=conf/oci-data.json --key=conf/oci-key.pem"
                        + " [--page-size=2]");
                System.exit(2);
            }
            opts.put(a.substring(2, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
        }
        OciStandIn standIn = new OciStandIn(Integer.parseInt(opts.getOrDefault("port", "18495")),
                Path.of(opts.getOrDefault("data", "conf/oci-data.json")),
                Path.of(opts.getOrDefault("key", "conf/oci-key.pem")),
                Integer.parseInt(opts.getOrDefault("page-size", "2")));
        standIn.start();
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
    }

    public OciStandIn start() throws Exception {
        fingerprint = ensureKey(keyFile);
        data();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        server.createContext("/", this::handle);
        server.start();
        log("OCI stand-in (not the real cloud) listening on http://127.0.0.1:" + getPort()
                + " (updater -DociEndpoint=http://127.0.0.1:" + getPort() + ")");
        log("  data " + dataFile + ", key profile: a tenancy OCID of the data file, any user OCID, private key "
                + keyFile + " (fingerprint " + fingerprint + ")");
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

    public String getFingerprint() {
        return fingerprint;
    }

    /** The committed offset of a stream's consumer group. */
    public int groupOffset(String streamId, String group) {
        return groupOffsets.getOrDefault(streamId + "/" + group, 0);
    }

    /**
     * Makes an RSA key when the file is missing; returns the MD5 fingerprint of its public key, as
     * the cloud shows it (aa:bb:...).
     */
    static String ensureKey(Path keyFile) throws Exception {
        RSAPrivateCrtKey key;
        if (Files.exists(keyFile)) {
            String pem = Files.readString(keyFile).replaceAll("-----[A-Z ]+-----|\\s", "");
            key = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        } else {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(2048);
            KeyPair pair = gen.generateKeyPair();
            key = (RSAPrivateCrtKey) pair.getPrivate();
            if (keyFile.getParent() != null) {
                Files.createDirectories(keyFile.getParent());
            }
            Files.writeString(keyFile, "-----BEGIN PRIVATE KEY-----\n"
                    + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(key.getEncoded())
                    + "\n-----END PRIVATE KEY-----\n");
        }
        byte[] publicKey = KeyFactory.getInstance("RSA")
                .generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent())).getEncoded();
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(publicKey)) {
            sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** The data file, read again when it changed; a broken edit keeps the previous data. */
    private synchronized JsonObject data() throws IOException {
        FileTime time = Files.getLastModifiedTime(dataFile);
        if (data == null || !time.equals(dataTime)) {
            try {
                data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
                dataTime = time;
                log("Read " + dataFile);
            } catch (RuntimeException e) {
                if (data == null) {
                    throw new IOException("Data file " + dataFile + " unreadable: " + e.getMessage(), e);
                }
                log("Data file " + dataFile + " unreadable, keeping the previous data: " + e.getMessage());
            }
        }
        return data;
    }

    private JsonArray collection(String name) throws IOException {
        JsonElement e = data().get(name);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String[] path = ex.getRequestURI().getRawPath().substring(1).split("/");
            for (int i = 0; i < path.length; i++) {
                path[i] = URLDecoder.decode(path[i], StandardCharsets.UTF_8);
            }
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            if (path.length < 2 || !path[0].matches("\\d{8}")) {
                answer(ex, 404, error("NotAuthorizedOrNotFound", "Unknown path " + ex.getRequestURI().getPath()));
                return;
            }
            String refused = checkSignature(ex);
            if (refused != null) {
                log(method + " " + ex.getRequestURI() + ": 401 " + refused);
                answer(ex, 401, error("NotAuthenticated", refused));
                return;
            }
            if (path.length == 2 && method.equals("GET")) {
                list(ex, path[1], collection(path[1]), query, null, null);
            } else if (path.length == 3 && method.equals("GET")) {
                get(ex, path[1], path[2]);
            } else if (path.length == 4 && path[1].equals("streams") && path[3].equals("groupCursors")
                    && method.equals("POST")) {
                groupCursor(ex, path[2]);
            } else if (path.length == 4 && path[1].equals("streams") && path[3].equals("messages")
                    && method.equals("GET")) {
                messages(ex, path[2], query);
            } else if (path.length == 5 && path[1].equals("streams") && path[3].equals("groups")
                    && method.equals("PUT")) {
                updateGroup(ex, path[2], path[4]);
            } else if (path.length == 4 && method.equals("GET")) {
                String parent = path[1].endsWith("ies") ? path[1].substring(0, path[1].length() - 3) + "y"
                        : path[1].replaceAll("s$", "");
                list(ex, path[3], collection(path[3]), query, parent + "Id", path[2]);
            } else {
                answer(ex, 404, error("NotAuthorizedOrNotFound", method + " " + ex.getRequestURI().getPath()));
            }
        } catch (IOException | RuntimeException e) {
            log(ex.getRequestMethod() + " " + ex.getRequestURI() + " failed: " + e);
            answer(ex, 500, error("InternalServerError", e.toString()));
        }
    }

    /** Null when the keyId names a tenancy of the data file; else why not. */
    private String checkSignature(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Matcher m = auth != null && auth.startsWith("Signature ") ? KEY_ID.matcher(auth) : null;
        if (m == null || !m.find()) {
            return "The required information to complete authentication was not provided";
        }
        boolean tenancy = false;
        for (JsonElement t : collection("tenancies")) {
            tenancy |= m.group(1).equals(string(t.getAsJsonObject(), "id"));
        }
        if (!tenancy) {
            return "Unknown tenancy " + m.group(1);
        }
        return null;
    }

    private void list(HttpExchange ex, String name, JsonArray items, Map<String, String> query, String parentField,
            String parentId) throws IOException {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : items) {
            JsonObject o = e.getAsJsonObject();
            boolean match = parentField == null || parentId.equals(string(o, parentField));
            for (Map.Entry<String, String> q : query.entrySet()) {
                if (o.has(q.getKey()) && !q.getKey().equals("limit") && !q.getValue().equals(string(o, q.getKey()))) {
                    match = false;
                }
            }
            if (match) {
                found.add(name.equals("streams") ? withEndpoint(o) : o);
            }
        }
        int from = query.containsKey("page") ? Integer.parseInt(query.get("page")) : 0;
        int size = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : pageSize;
        int to = Math.min(found.size(), from + size);
        JsonArray page = new JsonArray();
        found.subList(Math.min(from, to), to).forEach(page::add);
        if (to < found.size()) {
            ex.getResponseHeaders().add("opc-next-page", Integer.toString(to));
        }
        log("GET " + ex.getRequestURI() + ": " + page.size() + " of " + found.size() + " " + name);
        answer(ex, 200, page);
    }

    private JsonObject withEndpoint(JsonObject stream) {
        if (stream.has("messagesEndpoint")) {
            return stream;
        }
        JsonObject copy = stream.deepCopy();
        copy.addProperty("messagesEndpoint", "http://127.0.0.1:" + getPort());
        return copy;
    }

    private void get(HttpExchange ex, String name, String id) throws IOException {
        for (JsonElement e : collection(name)) {
            if (id.equals(string(e.getAsJsonObject(), "id"))) {
                log("GET " + ex.getRequestURI() + ": found");
                answer(ex, 200, e);
                return;
            }
        }
        answer(ex, 404, error("NotAuthorizedOrNotFound", name + " " + id + " not found"));
    }

    private JsonArray streamMessages(String streamId) throws IOException {
        JsonElement messages = data().get("messages");
        JsonElement list = messages != null && messages.isJsonObject() ? messages.getAsJsonObject().get(streamId) : null;
        return list != null && list.isJsonArray() ? list.getAsJsonArray() : new JsonArray();
    }

    private void groupCursor(HttpExchange ex, String streamId) throws IOException {
        JsonObject details = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(),
                StandardCharsets.UTF_8)).getAsJsonObject();
        String group = string(details, "groupName");
        int offset = groupOffset(streamId, group);
        log("POST " + ex.getRequestURI() + ": cursor of group " + group + " (" + string(details, "instanceName")
                + ") at offset " + offset);
        JsonObject cursor = new JsonObject();
        cursor.addProperty("value", cursor(streamId, group, offset));
        answer(ex, 200, cursor);
    }

    private static String cursor(String streamId, String group, int offset) {
        return Base64.getUrlEncoder().encodeToString((streamId + "\n" + group + "\n" + offset)
                .getBytes(StandardCharsets.UTF_8));
    }

    private void messages(HttpExchange ex, String streamId, Map<String, String> query) throws IOException {
        String[] cursor;
        try {
            cursor = new String(Base64.getUrlDecoder().decode(query.getOrDefault("cursor", "")),
                    StandardCharsets.UTF_8).split("\n");
        } catch (IllegalArgumentException e) {
            cursor = new String[0];
        }
        if (cursor.length != 3 || !cursor[0].equals(streamId)) {
            answer(ex, 400, error("InvalidParameter", "Invalid cursor"));
            return;
        }
        String group = cursor[1];
        int offset = Integer.parseInt(cursor[2]);
        // the cursor of a group commits everything before it (commitOnGet)
        Integer committed = groupOffsets.put(streamId + "/" + group, offset);
        if (committed != null && committed != offset) {
            log("Group " + group + " of " + streamId + " committed at offset " + offset);
        }
        JsonArray all = streamMessages(streamId);
        int limit = Integer.parseInt(query.getOrDefault("limit", "10000"));
        JsonArray items = new JsonArray();
        for (int i = offset; i < all.size() && items.size() < limit; i++) {
            JsonObject m = new JsonObject();
            m.addProperty("stream", streamId);
            m.addProperty("partition", "0");
            m.addProperty("offset", i);
            m.addProperty("timestamp", Instant.now().toString());
            m.addProperty("value", Base64.getEncoder().encodeToString(
                    all.get(i).toString().getBytes(StandardCharsets.UTF_8)));
            items.add(m);
        }
        ex.getResponseHeaders().add("opc-next-cursor", cursor(streamId, group, offset + items.size()));
        if (items.size() > 0) {
            log("GET messages of " + streamId + ": " + items.size() + " from offset " + offset + " for group "
                    + group + ", next cursor at " + (offset + items.size()));
        }
        answer(ex, 200, items);
    }

    private void updateGroup(HttpExchange ex, String streamId, String group) throws IOException {
        JsonObject details = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(),
                StandardCharsets.UTF_8)).getAsJsonObject();
        if ("TRIM_HORIZON".equals(string(details, "type"))) {
            groupOffsets.put(streamId + "/" + group, 0);
        }
        log("PUT " + ex.getRequestURI() + ": group " + group + " at offset " + groupOffset(streamId, group));
        JsonObject answer = new JsonObject();
        answer.addProperty("streamId", streamId);
        answer.addProperty("groupName", group);
        answer(ex, 200, answer);
    }

    private static String string(JsonObject o, String field) {
        JsonElement e = o.get(field);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw != null) {
            for (String p : raw.split("&")) {
                int eq = p.indexOf('=');
                if (eq > 0) {
                    query.put(URLDecoder.decode(p.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static JsonObject error(String code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        return o;
    }

    private static void answer(HttpExchange ex, int status, JsonElement body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.getResponseHeaders().add("opc-request-id", Long.toHexString(System.nanoTime()));
        ex.sendResponseHeaders(status, bytes.length);
        try (var out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void log(String msg) {
        System.out.println("[oci " + (server != null ? getPort() : requestedPort) + "] " + msg);
    }
}
