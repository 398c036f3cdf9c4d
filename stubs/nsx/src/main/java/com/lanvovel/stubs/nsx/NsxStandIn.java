/*
 * Stand-in for an NSX-v / vShield manager, not the real one: an HTTPS server on loopback that
 * answers GET /api/2.0/vdn/virtualwires (Basic auth, paged XML) from a virtual wires file a person
 * edits, so that 018_vcenter's NSX and vShield clients can run here.
 */
package com.lanvovel.stubs.nsx;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class NsxStandIn implements AutoCloseable {

    static final String PATH = "/api/2.0/vdn/virtualwires";

    private final HttpsServer server;
    private final String credentials;
    private final Path wires;
    private final int pageSize;

    /**
     * Starts serving at once. The key store (PKCS12, CN and SAN 127.0.0.1/localhost) is created
     * with the JDK's keytool when missing, and its certificate is written to the trust store the
     * updater is started with (-Djavax.net.ssl.trustStore).
     */
    public NsxStandIn(int port, String user, String password, Path wires, int pageSize, Path keystore,
            String storepass, Path truststore) throws IOException, GeneralSecurityException {
        this.credentials = "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        this.wires = wires;
        this.pageSize = pageSize;
        KeyStore keys = keyStore(keystore, storepass, truststore);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, storepass.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext(PATH, this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!credentials.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                System.out.println("NSX stand-in: " + exchange.getRequestURI() + " refused, wrong user or password");
                exchange.sendResponseHeaders(403, -1);
                return;
            }
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            int start = Integer.parseInt(query.getOrDefault("startindex", "0"));
            int size = Integer.parseInt(query.getOrDefault("pagesize", String.valueOf(pageSize)));
            byte[] body = page(start, size).getBytes(StandardCharsets.UTF_8);
            System.out.println("NSX stand-in: " + exchange.getRequestURI() + " answered");
            exchange.getResponseHeaders().set("Content-Type", "application/xml");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } catch (Exception e) {
            System.out.println("NSX stand-in: " + exchange.getRequestURI() + " failed: " + e);
            exchange.sendResponseHeaders(500, -1);
        }
    }

    /**
     * The wires from index start on, at most size of them, in a data page with its paging info.
     */
    String page(int start, int size) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        Document file;
        try (InputStream in = Files.newInputStream(wires)) {
            file = factory.newDocumentBuilder().parse(in);
        }
        NodeList all = file.getDocumentElement().getElementsByTagName("virtualWire");
        Document doc = factory.newDocumentBuilder().newDocument();
        Element root = doc.createElement("virtualWires");
        doc.appendChild(root);
        Element dataPage = doc.createElement("dataPage");
        root.appendChild(dataPage);
        Element paging = doc.createElement("pagingInfo");
        dataPage.appendChild(paging);
        append(doc, paging, "pageSize", size);
        append(doc, paging, "startIndex", start);
        append(doc, paging, "totalCount", all.getLength());
        append(doc, paging, "sortOrderAscending", "true");
        for (int i = start; i < Math.min(all.getLength(), start + size); i++) {
            dataPage.appendChild(doc.importNode(all.item(i), true));
        }
        StringWriter out = new StringWriter();
        var transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
        transformer.transform(new DOMSource(doc), new StreamResult(out));
        return out.toString();
    }

    private static void append(Document doc, Node parent, String name, Object value) {
        Element e = doc.createElement(name);
        e.setTextContent(String.valueOf(value));
        parent.appendChild(e);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return query;
    }

    private static KeyStore keyStore(Path keystore, String pass, Path truststore)
            throws IOException, GeneralSecurityException {
        if (!Files.exists(keystore)) {
            if (keystore.toAbsolutePath().getParent() != null) {
                Files.createDirectories(keystore.toAbsolutePath().getParent());
            }
            keytool("-genkeypair", "-alias", "nsx", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                    "-keystore", keystore.toString(), "-storepass", pass, "-keypass", pass);
            System.out.println("Created key store " + keystore);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            keys.load(in, pass.toCharArray());
        }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("nsx", keys.getCertificate("nsx"));
        try (OutputStream out = Files.newOutputStream(truststore)) {
            trust.store(out, pass.toCharArray());
        }
        return keys;
    }

    private static void keytool(String... args) throws IOException {
        List<String> cmd = new ArrayList<>();
        cmd.add(Path.of(System.getProperty("java.home"), "bin", "keytool").toString());
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed: " + output.trim());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("keytool interrupted", e);
        }
    }

    /**
     * --port=21443 --user=admin --password=secret --wires=conf/nsx-virtualwires.xml [--page-size=2]
     * [--keystore=conf/nsx.p12 --storepass=changeit --truststore=conf/nsx-trust.p12]
     */
    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new HashMap<>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (!arg.startsWith("--") || eq < 0) {
                System.err.println("Usage: NsxStandIn --port=<port> --user=<user> --password=<password> "
                        + "--wires=conf/nsx-virtualwires.xml [--page-size=2] [--keystore=conf/nsx.p12] "
                        + "[--storepass=changeit] [--truststore=conf/nsx-trust.p12]");
                System.exit(2);
            }
            opts.put(arg.substring(2, eq), arg.substring(eq + 1));
        }
        NsxStandIn nsx = new NsxStandIn(Integer.parseInt(opts.getOrDefault("port", "21443")),
                opts.getOrDefault("user", "admin"), opts.getOrDefault("password", "secret"),
                Path.of(opts.getOrDefault("wires", "conf/nsx-virtualwires.xml")),
                Integer.parseInt(opts.getOrDefault("page-size", "2")),
                Path.of(opts.getOrDefault("keystore", "conf/nsx.p12")), opts.getOrDefault("storepass", "changeit"),
                Path.of(opts.getOrDefault("truststore", "conf/nsx-trust.p12")));
        System.out.println("NSX / vShield manager stand-in (not a real one) on https://127.0.0.1:" + nsx.getPort()
                + PATH + ", virtual wires from " + opts.getOrDefault("wires", "conf/nsx-virtualwires.xml"));
    }
}
