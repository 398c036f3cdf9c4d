/*
 * Stand-in for Google Cloud, not the real one, for trying the GCP agent (014_gcp) here. On loopback
 * it serves:
 *  - HTTP: POST /token (the OAuth JWT-bearer grant of a service account: the signed assertion is
 *    checked against the key of the credentials file it made) and the Compute v1 GETs the agent
 *    makes, paged with pageToken: projects/{p}/aggregated/instances, .../aggregated/subnetworks,
 *    .../global/networks, .../regions/{r}/subnetworks/{id}; they need a token it issued;
 *  - gRPC: the Pub/Sub Subscriber service (StreamingPull, Acknowledge, ModifyAckDeadline), see
 *    PubSubStandIn.
 * Answers come from an inventory file a person edits (projects with networks, subnetworks and
 * instances; subscriptions with their flow-log message files), read again when it changes.
 */
package com.lanvovel.stubs.gcp;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GcpStandIn {

    private static final Pattern COMPUTE = Pattern.compile(
            "/compute/v1/projects/([^/]+)/(aggregated/instances|aggregated/subnetworks|global/networks|regions/([^/]+)/subnetworks/([^/]+))");

    private final Path inventoryFile;
    private final Path credentialsFile;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private HttpServer http;
    private PubSubStandIn pubSub;
    private PublicKey publicKey;
    private String clientEmail;
    private JsonObject inventory;
    private FileTime inventoryTime;

    public GcpStandIn(Path inventoryFile, Path credentialsFile) {
        this.inventoryFile = inventoryFile;
        this.credentialsFile = credentialsFile;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new HashMap<>();
        for (String a : args) {
            if (!a.startsWith("--") || !a.contains("=")) {
                System.err.println("Usage: GcpStandIn --http-port=21380 --grpc-port=21381"
                        + " --inventory=conf/gcp-inventory.json --credentials=conf/gcp-credentials.json");
                System.exit(2);
            }
            opts.put(a.substring(2, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
        }
        GcpStandIn standIn = new GcpStandIn(Path.of(opts.getOrDefault("inventory", "conf/gcp-inventory.json")),
                Path.of(opts.getOrDefault("credentials", "conf/gcp-credentials.json")));
        standIn.start(Integer.parseInt(opts.getOrDefault("http-port", "21380")),
                Integer.parseInt(opts.getOrDefault("grpc-port", "21381")));
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
        Thread.currentThread().join();
    }

    /** Ports 0 pick free ones (see getHttpPort, getGrpcPort). */
    public GcpStandIn start(int httpPort, int grpcPort) throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", this::handle);
        http.start();
        credentials();
        inventory();
        pubSub = new PubSubStandIn(this).start(grpcPort);
        log("GCP stand-in (not Google Cloud) on 127.0.0.1: HTTP " + getHttpPort() + " (token, Compute: -DgcpComputeRootUrl="
                + rootUrl() + "), gRPC " + getGrpcPort() + " (Pub/Sub: -DgcpPubsubEndpoint=127.0.0.1:" + getGrpcPort()
                + "), inventory " + inventoryFile + ", credentials " + credentialsFile);
        return this;
    }

    public void stop() {
        if (pubSub != null) {
            pubSub.stop();
        }
        if (http != null) {
            http.stop(0);
        }
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public int getGrpcPort() {
        return pubSub.getPort();
    }

    public PubSubStandIn pubSub() {
        return pubSub;
    }

    String rootUrl() {
        return "http://127.0.0.1:" + getHttpPort() + "/";
    }

    /**
     * The service-account JSON the agent's "Credentials path" names: made with a new RSA key when
     * missing (its token_uri is this stand-in); the key's public half checks the token requests.
     */
    private void credentials() throws Exception {
        if (!Files.exists(credentialsFile)) {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(2048);
            String pem = "-----BEGIN PRIVATE KEY-----\n"
                    + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
                            .encodeToString(gen.generateKeyPair().getPrivate().getEncoded())
                    + "\n-----END PRIVATE KEY-----\n";
            JsonObject json = new JsonObject();
            json.addProperty("type", "service_account");
            json.addProperty("project_id", "lab-project");
            json.addProperty("private_key_id", UUID.randomUUID().toString().replace("-", ""));
            json.addProperty("private_key", pem);
            json.addProperty("client_email", "edfn-agent@lab-project.iam.example");
            json.addProperty("client_id", "100000000000000000001");
            json.addProperty("token_uri", rootUrl() + "token");
            if (credentialsFile.getParent() != null) {
                Files.createDirectories(credentialsFile.getParent());
            }
            Files.writeString(credentialsFile, new Gson().toJson(json));
            log("Made " + credentialsFile + " with a new key; its token_uri is " + rootUrl() + "token");
        }
        JsonObject json = JsonParser.parseString(Files.readString(credentialsFile)).getAsJsonObject();
        clientEmail = json.get("client_email").getAsString();
        String b64 = json.get("private_key").getAsString().replaceAll("-----[A-Z ]+-----|\\s", "");
        KeyFactory kf = KeyFactory.getInstance("RSA");
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) kf.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(b64)));
        publicKey = kf.generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent()));
        String tokenUri = json.get("token_uri").getAsString();
        if (!tokenUri.equals(rootUrl() + "token")) {
            log("Warning: " + credentialsFile + " has token_uri " + tokenUri + ", not " + rootUrl() + "token");
        }
    }

    /** The inventory, read again when its file changed; a broken edit keeps the previous one. */
    synchronized JsonObject inventory() {
        try {
            FileTime time = Files.getLastModifiedTime(inventoryFile);
            if (inventory == null || !time.equals(inventoryTime)) {
                JsonObject read = JsonParser.parseString(Files.readString(inventoryFile)).getAsJsonObject();
                boolean first = inventory == null;
                inventory = read;
                inventoryTime = time;
                log((first ? "Read " : "Read again ") + inventoryFile + ": projects " + read.getAsJsonObject("projects").keySet()
                        + ", subscriptions " + read.getAsJsonObject("subscriptions").keySet());
            }
        } catch (Exception e) {
            if (inventory == null) {
                throw new IllegalStateException("Inventory " + inventoryFile + " unreadable: " + e, e);
            }
            log("Inventory " + inventoryFile + " unreadable, keeping the previous one: " + e);
        }
        return inventory;
    }

    /** A file the inventory names, relative to the inventory's folder. */
    Path resolve(String file) {
        Path dir = inventoryFile.toAbsolutePath().getParent();
        return dir.resolve(file);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/token") && ex.getRequestMethod().equals("POST")) {
                token(ex);
                return;
            }
            Matcher m = COMPUTE.matcher(path);
            if (!m.matches() || !ex.getRequestMethod().equals("GET")) {
                error(ex, 404, "Not found: " + ex.getRequestMethod() + " " + path);
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
                error(ex, 401, "Request is missing a valid access token");
                return;
            }
            JsonObject project = inventory().getAsJsonObject("projects").getAsJsonObject(m.group(1));
            if (project == null) {
                error(ex, 404, "The resource 'projects/" + m.group(1) + "' was not found");
                return;
            }
            String p = m.group(1);
            String pageToken = query(ex).get("pageToken");
            int from = pageToken != null ? Integer.parseInt(pageToken) : 0;
            switch (m.group(2)) {
                case "aggregated/instances" -> page(ex, instances(p, project), from, "zones/", "instances");
                case "aggregated/subnetworks" -> page(ex, subnetworks(p, project), from, "regions/", "subnetworks");
                case "global/networks" -> page(ex, networks(p, project), from, null, null);
                default -> {
                    for (JsonObject s : subnetworks(p, project)) {
                        if (m.group(4).equals(s.get("id").getAsString()) || m.group(4).equals(s.get("name").getAsString())) {
                            if (s.get("region").getAsString().endsWith("/regions/" + m.group(3))) {
                                reply(ex, 200, s);
                                return;
                            }
                        }
                    }
                    error(ex, 404, "The resource 'projects/" + p + "/regions/" + m.group(3) + "/subnetworks/" + m.group(4)
                            + "' was not found");
                }
            }
        } catch (Exception e) {
            log(ex.getRequestMethod() + " " + ex.getRequestURI() + " failed: " + e);
            error(ex, 500, e.toString());
        }
    }

    /** The JWT-bearer grant: the assertion must be signed with the credentials file's key. */
    private void token(HttpExchange ex) throws Exception {
        Map<String, String> form = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String[] jwt = form.getOrDefault("assertion", "").split("\\.");
        if (!"urn:ietf:params:oauth:grant-type:jwt-bearer".equals(form.get("grant_type")) || jwt.length != 3) {
            reply(ex, 400, json("error", "unsupported_grant_type"));
            return;
        }
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initVerify(publicKey);
        sig.update((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.US_ASCII));
        JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8))
                .getAsJsonObject();
        if (!sig.verify(Base64.getUrlDecoder().decode(jwt[2])) || !clientEmail.equals(claims.get("iss").getAsString())) {
            log("Token refused: bad signature or issuer " + claims.get("iss"));
            reply(ex, 400, json("error", "invalid_grant"));
            return;
        }
        String token = "stand-in-" + UUID.randomUUID();
        tokens.add(token);
        log("Token issued to " + clientEmail + " (scope " + claims.get("scope") + ")");
        JsonObject answer = json("access_token", token);
        answer.addProperty("expires_in", 3600);
        answer.addProperty("token_type", "Bearer");
        reply(ex, 200, answer);
    }

    private String link(String project, String rest) {
        return rootUrl() + "compute/v1/projects/" + project + "/" + rest;
    }

    private List<JsonObject> subnetworks(String p, JsonObject project) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : array(project, "subnetworks")) {
            JsonObject in = e.getAsJsonObject();
            JsonObject s = new JsonObject();
            String region = in.get("region").getAsString();
            s.add("id", in.get("id"));
            s.add("name", in.get("name"));
            s.addProperty("region", link(p, "regions/" + region));
            s.addProperty("network", link(p, "global/networks/" + in.get("network").getAsString()));
            s.add("ipCidrRange", in.get("ipCidrRange"));
            s.add("enableFlowLogs", in.get("enableFlowLogs"));
            if (in.has("flowSampling")) {
                JsonObject logConfig = new JsonObject();
                logConfig.add("enable", in.get("enableFlowLogs"));
                logConfig.add("flowSampling", in.get("flowSampling"));
                s.add("logConfig", logConfig);
            }
            s.addProperty("selfLink", link(p, "regions/" + region + "/subnetworks/" + in.get("name").getAsString()));
            list.add(s);
        }
        return list;
    }

    private List<JsonObject> instances(String p, JsonObject project) {
        Map<String, String> subnetRegion = new HashMap<>();
        Map<String, String> subnetNetwork = new HashMap<>();
        for (JsonElement e : array(project, "subnetworks")) {
            subnetRegion.put(e.getAsJsonObject().get("name").getAsString(), e.getAsJsonObject().get("region").getAsString());
            subnetNetwork.put(e.getAsJsonObject().get("name").getAsString(), e.getAsJsonObject().get("network").getAsString());
        }
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : array(project, "instances")) {
            JsonObject in = e.getAsJsonObject();
            JsonObject inst = new JsonObject();
            inst.add("name", in.get("name"));
            inst.addProperty("zone", link(p, "zones/" + in.get("zone").getAsString()));
            inst.add("status", in.get("status"));
            JsonArray nics = new JsonArray();
            for (JsonElement n : array(in, "interfaces")) {
                String subnet = n.getAsJsonObject().get("subnetwork").getAsString();
                JsonObject nic = new JsonObject();
                nic.add("networkIP", n.getAsJsonObject().get("networkIP"));
                nic.addProperty("network", link(p, "global/networks/" + subnetNetwork.get(subnet)));
                nic.addProperty("subnetwork", link(p, "regions/" + subnetRegion.get(subnet) + "/subnetworks/" + subnet));
                nics.add(nic);
            }
            inst.add("networkInterfaces", nics);
            list.add(inst);
        }
        return list;
    }

    private List<JsonObject> networks(String p, JsonObject project) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : array(project, "networks")) {
            JsonObject in = e.getAsJsonObject();
            String name = in.get("name").getAsString();
            JsonObject n = new JsonObject();
            n.addProperty("name", name);
            n.addProperty("selfLink", link(p, "global/networks/" + name));
            JsonArray subnets = new JsonArray();
            for (JsonObject s : subnetworks(p, project)) {
                if (s.get("network").getAsString().equals(n.get("selfLink").getAsString())) {
                    subnets.add(s.get("selfLink"));
                }
            }
            n.add("subnetworks", subnets);
            JsonArray peerings = new JsonArray();
            for (JsonElement peer : array(in, "peerings")) {
                JsonObject np = new JsonObject();
                np.addProperty("name", name + "-" + peer.getAsString());
                np.addProperty("network", link(p, "global/networks/" + peer.getAsString()));
                np.addProperty("state", "ACTIVE");
                peerings.add(np);
            }
            n.add("peerings", peerings);
            list.add(n);
        }
        return list;
    }

    /**
     * One page of "pageSize" items (the inventory's, 2 by default) from offset from; an aggregated
     * list groups them by their scope ("zones/z" or "regions/r").
     */
    private void page(HttpExchange ex, List<JsonObject> all, int from, String scope, String key) throws IOException {
        int size = inventory().has("pageSize") ? inventory().get("pageSize").getAsInt() : 2;
        int to = Math.min(all.size(), from + size);
        JsonObject answer = new JsonObject();
        if (scope == null) {
            JsonArray items = new JsonArray();
            all.subList(from, to).forEach(items::add);
            answer.add("items", items);
        } else {
            Map<String, JsonArray> groups = new LinkedHashMap<>();
            for (JsonObject item : all.subList(from, to)) {
                String url = item.get(scope.equals("zones/") ? "zone" : "region").getAsString();
                groups.computeIfAbsent(scope + url.substring(url.lastIndexOf('/') + 1), g -> new JsonArray()).add(item);
            }
            JsonObject items = new JsonObject();
            groups.forEach((g, list) -> {
                JsonObject scoped = new JsonObject();
                scoped.add(key, list);
                items.add(g, scoped);
            });
            answer.add("items", items);
        }
        if (to < all.size()) {
            answer.addProperty("nextPageToken", String.valueOf(to));
        }
        reply(ex, 200, answer);
    }

    private static JsonArray array(JsonObject o, String name) {
        return o.has(name) ? o.getAsJsonArray(name) : new JsonArray();
    }

    private static JsonObject json(String name, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(name, value);
        return o;
    }

    private static Map<String, String> query(HttpExchange ex) {
        String q = ex.getRequestURI().getRawQuery();
        return q == null ? Map.of() : parse(q);
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> map = new HashMap<>();
        for (String pair : form.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                map.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private void error(HttpExchange ex, int code, String message) throws IOException {
        log(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code + " " + message);
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        reply(ex, code, body);
    }

    private void reply(HttpExchange ex, int code, JsonObject body) throws IOException {
        if (code == 200) {
            log(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> 200");
        }
        byte[] bytes = new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    void log(String msg) {
        System.out.println("[gcp] " + msg);
    }
}
