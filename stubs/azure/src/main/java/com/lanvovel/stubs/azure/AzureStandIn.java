/*
 * Stand-in for Azure's sign-in service and resource manager (ARM), not the real cloud: one HTTPS
 * server on loopback that answers the service-principal token request and the ARM lists the Azure
 * agent (011_azure) reads (subscriptions, virtual networks and their peerings, virtual machines and
 * their instance views, network interfaces) from a data file a person edits, in ARM's own JSON.
 * Beside it, on a second port, a router that passes each TLS connection for <account>.blob.<host>
 * or <account>.queue.<host> on to azurite's blob or queue port, chosen by the host name the client
 * asks for (SNI), so that one storage endpoint suffix serves both.
 */
package com.lanvovel.stubs.azure;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class AzureStandIn {

    static final String KEY_ALIAS = "azure";

    private final Path data;
    private final Path keystore;
    private final String pass;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private HttpsServer server;
    private StorageRouter router;

    /**
     * @param data     the ARM data file, read again on every request
     * @param keystore PKCS12 with the TLS key, made with keytool when missing (also azurite's --cert)
     */
    public AzureStandIn(Path data, Path keystore, String pass) {
        this.data = data;
        this.keystore = keystore;
        this.pass = pass;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> opts = options(args);
        AzureStandIn standIn = new AzureStandIn(Path.of(opts.getOrDefault("data", "conf/azure-arm.json")),
                Path.of(opts.getOrDefault("keystore", "conf/azure.p12")), opts.getOrDefault("storepass", "changeit"));
        standIn.ensureKeyStore(opts.getOrDefault("accounts", "devstoreaccount1").split(","),
                opts.containsKey("truststore") ? Path.of(opts.get("truststore")) : null);
        standIn.start(Integer.parseInt(opts.getOrDefault("port", "0")), Integer.parseInt(opts.getOrDefault("storage-port", "0")),
                Integer.parseInt(opts.getOrDefault("blob-port", "10000")), Integer.parseInt(opts.getOrDefault("queue-port", "10001")));
        System.out.println("Azure stand-in (not the real cloud): token and ARM at https://127.0.0.1:" + standIn.getPort()
                + "/, storage router at 127.0.0.1:" + standIn.getStoragePort() + " (blob/queue host names to azurite)");
    }

    static Map<String, String> options(String[] args) {
        Map<String, String> opts = new HashMap<>();
        for (String a : args) {
            int eq = a.indexOf('=');
            if (a.startsWith("--") && eq > 2) {
                opts.put(a.substring(2, eq), a.substring(eq + 1));
            }
        }
        return opts;
    }

    /**
     * Makes the key store when missing (CN 127.0.0.1; SAN 127.0.0.1, localhost and the blob and
     * queue host names of the accounts under .localhost), and puts its certificate in the trust
     * store under the alias "azure".
     */
    public void ensureKeyStore(String[] accounts, Path truststore) throws IOException, GeneralSecurityException, InterruptedException {
        if (!Files.exists(keystore)) {
            StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1,dns:localhost");
            for (String account : accounts) {
                san.append(",dns:").append(account).append(".blob.localhost,dns:").append(account).append(".queue.localhost");
            }
            Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", KEY_ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=127.0.0.1", "-ext", san.toString(), "-storetype", "PKCS12",
                    "-keystore", keystore.toString(), "-storepass", pass, "-keypass", pass).inheritIO().start();
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed for " + keystore);
            }
            System.out.println("Created key store " + keystore);
        }
        if (truststore == null) {
            return;
        }
        Certificate cert = load(keystore).getCertificate(KEY_ALIAS);
        KeyStore trust = Files.exists(truststore) ? load(truststore) : KeyStore.getInstance("PKCS12");
        if (!Files.exists(truststore)) {
            trust.load(null, null);
        }
        if (!cert.equals(trust.getCertificate(KEY_ALIAS))) {
            trust.setCertificateEntry(KEY_ALIAS, cert);
            try (OutputStream out = Files.newOutputStream(truststore)) {
                trust.store(out, pass.toCharArray());
            }
            System.out.println("Trust store " + truststore + " now trusts " + keystore + " (alias " + KEY_ALIAS + ")");
        }
    }

    private KeyStore load(Path file) throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            ks.load(in, pass.toCharArray());
        }
        return ks;
    }

    public AzureStandIn start(int port, int storagePort, int blobPort, int queuePort) throws IOException, GeneralSecurityException {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(load(keystore), pass.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
        router = new StorageRouter(storagePort, blobPort, queuePort).start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public int getStoragePort() {
        return router.getPort();
    }

    public void stop() {
        server.stop(0);
        router.stop();
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
            JsonObject db = JsonParser.parseString(Files.readString(data)).getAsJsonObject();
            if ("POST".equals(ex.getRequestMethod()) && path.endsWith("/oauth2/token")) {
                token(ex, path, db.getAsJsonObject("servicePrincipal"));
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            // Bearer tokens issued here never expire and are never removed from the set, so one
            // stays accepted for the life of the process whatever its expires_in said, unlike
            // Azure, whose access tokens expire and are then refused.
            if (auth == null || !tokens.contains(auth.replaceFirst("(?i)^Bearer ", ""))) {
                send(ex, 401, error("InvalidAuthenticationToken", "The access token is missing or not issued here"));
                return;
            }
            // The api-version query parameter is not read here and the HTTP method is not checked,
            // so a PUT or DELETE gets the same read answer as a GET and nothing is written, unlike
            // ARM, which requires api-version and creates or deletes resources on those methods.
            JsonElement answer = answer(path, ex.getRequestURI().getRawQuery(), db);
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + (answer != null ? 200 : 404));
            send(ex, answer != null ? 200 : 404, answer != null ? answer : error("ResourceNotFound", "Not found: " + path));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, error("InternalError", e.toString()));
        }
    }

    /** Client credentials of the data file's service principal give a new bearer token. */
    private void token(HttpExchange ex, String path, JsonObject sp) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String tenant = path.substring(1, path.indexOf('/', 1));
        // Only the tenant, client_id and client_secret are compared: grant_type is never checked
        // and scope is not read, and resource is only echoed back, whereas the Microsoft identity
        // platform checks the grant type and the requested resource or scope.
        boolean ok = tenant.equals(sp.get("tenant").getAsString()) && form.getOrDefault("client_id", "").equals(sp.get("clientId").getAsString())
                && form.getOrDefault("client_secret", "").equals(sp.get("secret").getAsString());
        System.out.println("token for client " + form.get("client_id") + " of tenant " + tenant + ": " + (ok ? "issued" : "refused"));
        if (!ok) {
            JsonObject err = new JsonObject();
            err.addProperty("error", "invalid_client");
            err.addProperty("error_description", "Invalid tenant, client id or secret");
            send(ex, 401, err);
            return;
        }
        // The access token is a random UUID rather than a signed JWT as Azure issues, so a client
        // that decodes the token's claims gets nothing from it here.
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        long now = System.currentTimeMillis() / 1000;
        JsonObject res = new JsonObject();
        res.addProperty("token_type", "Bearer");
        res.addProperty("expires_in", 3600);
        res.addProperty("ext_expires_in", 3600);
        res.addProperty("expires_on", String.valueOf(now + 3600));
        res.addProperty("not_before", String.valueOf(now));
        res.addProperty("resource", form.getOrDefault("resource", ""));
        res.addProperty("access_token", token);
        send(ex, 200, res);
    }

    /**
     * /subscriptions lists the subscriptions; /subscriptions/{s}/providers/{namespace}/{type} lists
     * the resources of that type in that subscription; a resource id gives the resource (with its
     * instance view only for $expand=instanceView); {id}/instanceView its instance view;
     * {id}/{child collection} the array of that name in its properties (e.g. virtualNetworkPeerings).
     */
    static JsonElement answer(String path, String query, JsonObject db) {
        String lower = path.toLowerCase();
        if (lower.equals("/subscriptions")) {
            return list(db.getAsJsonArray("subscriptions"));
        }
        String[] parts = path.split("/");
        if (parts.length == 6 && lower.startsWith("/subscriptions/") && parts[3].equalsIgnoreCase("providers")) {
            String type = parts[4] + "/" + parts[5];
            String prefix = ("/subscriptions/" + parts[2] + "/").toLowerCase();
            JsonArray found = new JsonArray();
            for (JsonElement e : resources(db)) {
                JsonObject r = e.getAsJsonObject();
                if (r.get("type").getAsString().equalsIgnoreCase(type) && r.get("id").getAsString().toLowerCase().startsWith(prefix)) {
                    found.add(withoutInstanceView(r));
                }
            }
            return list(found);
        }
        for (JsonElement e : resources(db)) {
            JsonObject r = e.getAsJsonObject();
            String id = r.get("id").getAsString().toLowerCase();
            if (lower.equals(id)) {
                // Any query string that contains the text instanceView returns the full resource,
                // where ARM returns the instance view only for $expand=instanceView.
                return query != null && query.contains("instanceView") ? r : withoutInstanceView(r);
            }
            if (lower.startsWith(id + "/") && lower.indexOf('/', id.length() + 1) < 0) {
                String child = path.substring(id.length() + 1);
                JsonObject props = r.getAsJsonObject("properties");
                for (String name : props.keySet()) {
                    if (name.equalsIgnoreCase(child)) {
                        return props.get(name).isJsonArray() ? list(props.getAsJsonArray(name)) : props.get(name);
                    }
                }
                return child.equalsIgnoreCase("instanceView") ? null : list(new JsonArray());
            }
        }
        return null;
    }

    private static JsonArray resources(JsonObject db) {
        JsonArray all = new JsonArray();
        for (String key : new String[] {"virtualNetworks", "virtualMachines", "networkInterfaces"}) {
            if (db.has(key)) {
                all.addAll(db.getAsJsonArray(key));
            }
        }
        return all;
    }

    private static JsonObject withoutInstanceView(JsonObject r) {
        if (!r.has("properties") || !r.getAsJsonObject("properties").has("instanceView")) {
            return r;
        }
        JsonObject copy = r.deepCopy();
        copy.getAsJsonObject("properties").remove("instanceView");
        return copy;
    }

    /**
     * Every list comes back as one page holding all matches and never carries a nextLink, unlike
     * ARM, which may split long lists over pages linked by nextLink.
     */
    private static JsonObject list(JsonArray values) {
        JsonObject page = new JsonObject();
        page.add("value", values != null ? values : new JsonArray());
        return page;
    }

    private static JsonObject error(String code, String message) {
        JsonObject err = new JsonObject();
        err.addProperty("code", code);
        err.addProperty("message", message);
        JsonObject res = new JsonObject();
        res.add("error", err);
        return res;
    }

    private static void send(HttpExchange ex, int code, JsonElement body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.getResponseHeaders().set("x-ms-request-id", UUID.randomUUID().toString());
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
