/*
 * Queries an APIC controller over HTTP for fvSubnet objects and turns them into BDSubnet values.
 * The constructor normalises the base URL and derives the login and class-query URIs. subnets()
 * then builds one HttpClient whose CookieManager keeps any cookie set by the optional login POST
 * and sends it with the following GET. The response body is read as a stream of JSON tokens,
 * walking the imdata entries down to each fvSubnet's attributes. Only entries with an IPv4 range
 * and a BD name are returned.
 */
package com.lanvovel.updater.agent.aci;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.input.CharSequenceReader;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ApicClient {

    private static final Log log = LogFactory.getLog(ApicClient.class);

    /**
     * The two %s slots take the escaped username and password, in that order, through
     * String.format in login.
     */
    private static final String AUTH_JSON =
        "{\"aaaUser\":"
        + "{\"attributes\":"
        + "{\"name\":\"%s\",\"pwd\":\"%s\"}"
        + "}}";

    private final URI loginUri;
    private final URI subnetsUri;
    private final String username;
    /**
     * The caller's array is stored as given; it is read only when login builds its request body.
     */
    private final char[] password;

    public ApicClient(String url, String username, char[] password) {
        this.username = username;
        this.password = password;

        // A bare host gets an https scheme, and every base gains a trailing slash, so the
        // "api/..." paths append cleanly.
        if (!url.startsWith("http:") && !url.startsWith("https:")) {
            url = "https://" + url;
        }
        if (!url.endsWith("/")) {
            url += "/";
        }
        // A null login URI makes subnets() send the GET without logging in.
        if (username != null && password != null) {
            this.loginUri = URI.create(url + "api/aaaLogin.json");
        } else {
            this.loginUri = null;
        }
        this.subnetsUri = URI.create(url + "api/class/fvSubnet.json");
    }

    public List<BDSubnet> subnets() throws IOException, InterruptedException {
        var client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

        if (loginUri != null) {
            login(client);
        }

        var response = client.send(HttpRequest.newBuilder().uri(subnetsUri).GET().build(), HttpResponse.BodyHandlers.ofString());
        // Any status other than 200, redirects included, is treated as a failure.
        if (response.statusCode() != 200) {
            throw new IOException("APIC get subnets failed: " + response.statusCode());
        }
        var subnets = new ArrayList<BDSubnet>();
        try (var reader = new JsonReader(new CharSequenceReader(response.body()))) {
            reader.beginObject();
            while (reader.hasNext()) {
                // isNextField has already consumed the field name, so a field that does not match
                // or is null must be skipped with skipValue to keep the reader in step.
                if (isNextField(reader, "imdata")) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        // Null array entries are consumed and ignored; object entries yield a
                        // subnet, or null when the entry is unusable.
                        if (reader.peek() != JsonToken.NULL) {
                            reader.beginObject();
                            var s = readSubnet(reader);
                            if (s != null) {
                                subnets.add(s);
                            }
                            reader.endObject();
                        } else {
                            reader.nextNull();
                        }
                    }
                    reader.endArray();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        }
        return subnets;
    }

    private void login(HttpClient client) throws IOException, InterruptedException {
        var response = client.send(
            HttpRequest.newBuilder().uri(loginUri)
                .POST(HttpRequest.BodyPublishers.ofString(String.format(AUTH_JSON, jsonEscape(username), jsonEscape(new String(password)))))
                .build(),
            HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) {
            log.debug("APIC login failed: " + response.body());
            throw new IOException("APIC login failed: " + response.statusCode());
        }
    }

    /** Escapes backslashes and double quotes for use inside a JSON string literal */
    private static String jsonEscape(String s) {
        // Backslashes are doubled first, so the backslashes added before quotes are not doubled
        // again; for example, a"b\c becomes a\"b\\c.
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Called with the reader inside one imdata element, after its opening brace. It returns null
     * unless dn and ip are both non-empty and BDSubnet derives a BD name and a range from them.
     */
    private BDSubnet readSubnet(JsonReader reader) throws IOException {
        BDSubnet subnet = null;
        while (reader.hasNext()) {
            if (isNextField(reader, "fvSubnet")) {
                reader.beginObject();
                while (reader.hasNext()) {
                    if (isNextField(reader, "attributes")) {
                        reader.beginObject();
                        String ip = null;
                        String dn = null;
                        while (reader.hasNext()) {
                            switch (reader.nextName()) {
                                case "dn" -> dn = getString(reader);
                                case "ip" -> ip = getString(reader);
                                default -> reader.skipValue();
                            }
                        }
                        if (StringUtils.isNotEmpty(dn) && StringUtils.isNotEmpty(ip)) {
                            subnet = new BDSubnet(dn, ip);
                            // BDSubnet leaves the range null for addresses containing ':' and the
                            // BD name null when dn has no /BD- segment. Dropping such entries
                            // keeps AciAgent's sort, write and getRank from meeting nulls.
                            if (subnet.getBdName() == null || subnet.getRange() == null) {
                                subnet = null;
                            }
                        }

                        reader.endObject();
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
            } else {
                reader.skipValue();
            }
        }
        return subnet;
    }

    private static boolean isNextField(JsonReader reader, String name) throws IOException {
        // The name is always consumed, even when it does not match. A null value counts as absent,
        // so the caller skips it instead of opening it as an object or array.
        return name.equals(reader.nextName()) && reader.peek() != JsonToken.NULL;
    }

    private static String getString(JsonReader reader) throws IOException {
        // A JSON null becomes a Java null, which the isNotEmpty check in readSubnet then rejects.
        if (reader.peek() != JsonToken.NULL) {
            return reader.nextString();
        }
        reader.nextNull();
        return null;
    }
}
