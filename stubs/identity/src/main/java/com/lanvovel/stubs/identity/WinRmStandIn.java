/*
 * Stand-in for the WinRM (WS-Management) endpoint of a Windows domain controller, not a real one:
 * an HTTPS server on 127.0.0.1 that answers POST /wsman for the user identity monitor (006_com):
 *  - NTLM (as "Negotiate" or "NTLM"): a challenge for the negotiate message, then the NTLMv2
 *    response of the authenticate message is checked against the user and password given to the
 *    stand-in (401 when it does not match); the TCP connection stays authenticated;
 *  - WS-Enumeration of Win32_NTLogEvent: Enumerate with a WQL filter (its EventIdentifier values and
 *    TimeWritten bounds are applied) answers the matching events of a JSON file a person edits,
 *    newest first, MaxElements at a time, and Pull hands out the rest.
 * The events file is a list of {"recordNumber", "timeWritten" (an ISO time or "-10m"), "eventId",
 * "message"} read again on each Enumerate. The key store is made with the JDK's keytool when
 * missing. What it receives and answers is said on stdout.
 */
package com.lanvovel.stubs.identity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.crypto.digests.MD4Digest;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Serves WS-Management over HTTPS, using a PKCS12 key store that keytool creates when the file is
 * absent. wsman handles NTLM first; soap then parses the SOAP envelope and either runs select over
 * the events file for Enumerate or hands out a stored remainder for Pull. Logins are kept in
 * authenticated by the client's address and port, not by NTLM session. Each Enumerate that matches
 * more than MaxElements events stores the rest in enumerations under a new uuid context, and one
 * Pull removes and answers from it.
 */
public class WinRmStandIn {

    static final String NS_SOAP = "http://www.w3.org/2003/05/soap-envelope";
    static final String NS_ADDR = "http://schemas.xmlsoap.org/ws/2004/08/addressing";
    static final String NS_ENUM = "http://schemas.xmlsoap.org/ws/2004/09/enumeration";
    static final String NS_WSMAN = "http://schemas.dmtf.org/wbem/wsman/1/wsman.xsd";
    static final String NS_EVENT = "http://schemas.microsoft.com/wbem/wsman/1/wmi/root/cimv2/Win32_NTLogEvent";
    private static final Pattern EVENT_ID = Pattern.compile("EventIdentifier\\s*=\\s*(\\d+)");
    private static final Pattern AFTER = Pattern.compile("TimeWritten\\s*>=\\s*'([^']+)'");
    private static final Pattern BEFORE = Pattern.compile("TimeWritten\\s*<\\s*'([^']+)'");
    private static final DateTimeFormatter CIM = DateTimeFormatter.ofPattern("yyyyMMddHHmmss", Locale.ROOT);

    private final Path eventsFile;
    private final String user;
    private final String password;
    private final byte[] challenge = new byte[8];
    private final Set<InetSocketAddress> authenticated = ConcurrentHashMap.newKeySet();
    private final Map<String, List<JsonObject>> enumerations = new ConcurrentHashMap<>();
    private final HttpsServer server;

    public WinRmStandIn(int port, Path eventsFile, String user, String password, Path keystore, String storepass)
            throws IOException, GeneralSecurityException, InterruptedException {
        this.eventsFile = eventsFile;
        this.user = user;
        this.password = password;
        new SecureRandom().nextBytes(challenge);
        if (!Files.exists(keystore)) {
            Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "winrm", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", keystore.toString(), "-storepass", storepass).inheritIO().start();
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            keys.load(in, storepass.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, storepass.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/wsman", this::wsman);
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> o = StandIns.options(args, "WinRmStandIn --port=18486 --events=conf/winrm-events.json"
                + " --user=monitor --password=secret --keystore=conf/winrm.p12 --storepass=changeit",
                "port", "events", "user", "password", "keystore", "storepass");
        WinRmStandIn s = new WinRmStandIn(Integer.parseInt(o.get("port")), Path.of(o.get("events")), o.get("user"),
                o.get("password"), Path.of(o.get("keystore")), o.get("storepass"));
        s.start();
        StandIns.say("winrm", "WinRM stand-in (not a domain controller) on https://127.0.0.1:" + s.getPort()
                + "/wsman, events from " + o.get("events"));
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

    private void wsman(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null) {
            int sp = auth.indexOf(' ');
            String scheme = sp > 0 ? auth.substring(0, sp) : auth;
            byte[] msg = sp > 0 ? Base64.getDecoder().decode(auth.substring(sp + 1).trim()) : new byte[0];
            if (msg.length > 12 && msg[8] == 1) {
                ex.getResponseHeaders().add("WWW-Authenticate", scheme + " " + Base64.getEncoder().encodeToString(challengeMessage(msg)));
                StandIns.answer(ex, 401, null, "");
                return;
            }
            if (msg.length > 12 && msg[8] == 3) {
                if (checkAuthenticate(msg)) {
                    authenticated.add(ex.getRemoteAddress());
                } else {
                    authenticated.remove(ex.getRemoteAddress());
                }
            }
        }
        if (!authenticated.contains(ex.getRemoteAddress())) {
            ex.getResponseHeaders().add("WWW-Authenticate", "Negotiate");
            ex.getResponseHeaders().add("WWW-Authenticate", "NTLM");
            StandIns.answer(ex, 401, null, "");
            return;
        }
        try {
            StandIns.answer(ex, 200, "application/soap+xml;charset=UTF-8", soap(body));
        } catch (Exception e) {
            StandIns.say("winrm", "request refused: " + e);
            StandIns.answer(ex, 500, "application/soap+xml;charset=UTF-8", envelope(null, NS_ADDR + "/fault",
                    "<s:Fault><s:Code><s:Value>s:Receiver</s:Value></s:Code><s:Reason><s:Text xml:lang=\"en-US\">"
                            + escape(String.valueOf(e.getMessage())) + "</s:Text></s:Reason></s:Fault>"));
        }
    }

    // NTLM

    private byte[] challengeMessage(byte[] negotiate) {
        int clientFlags = ByteBuffer.wrap(negotiate, 12, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        byte[] target = "STANDIN".getBytes(StandardCharsets.UTF_16LE);
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        avPair(info, 2, target);
        avPair(info, 1, "DC".getBytes(StandardCharsets.UTF_16LE));
        long fileTime = (System.currentTimeMillis() + 11_644_473_600_000L) * 10_000L;
        avPair(info, 7, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(fileTime).array());
        avPair(info, 0, new byte[0]);
        byte[] targetInfo = info.toByteArray();
        // unicode, request target, NTLM, always sign, domain target, extended session security,
        // target info, version; the client's sign/seal/key exchange/56/128 wishes are kept
        int flags = 0x1 | 0x4 | 0x200 | 0x8000 | 0x10000 | 0x80000 | 0x800000 | 0x02000000
                | (clientFlags & (0x10 | 0x20 | 0x20000000 | 0x40000000 | 0x80000000));
        ByteBuffer b = ByteBuffer.allocate(56 + target.length + targetInfo.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put("NTLMSSP\0".getBytes(StandardCharsets.US_ASCII)).putInt(2);
        b.putShort((short) target.length).putShort((short) target.length).putInt(56);
        b.putInt(flags).put(challenge).putLong(0);
        b.putShort((short) targetInfo.length).putShort((short) targetInfo.length).putInt(56 + target.length);
        b.put(new byte[] {6, 1, (byte) 0xb1, 0x1d, 0, 0, 0, 15});
        b.put(target).put(targetInfo);
        return b.array();
    }

    private static void avPair(ByteArrayOutputStream out, int id, byte[] value) {
        out.writeBytes(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putShort((short) id).putShort((short) value.length).array());
        out.writeBytes(value);
    }

    private boolean checkAuthenticate(byte[] msg) {
        try {
            byte[] nt = field(msg, 20);
            String domain = new String(field(msg, 28), StandardCharsets.UTF_16LE);
            String name = new String(field(msg, 36), StandardCharsets.UTF_16LE);
            String expected = user.contains("\\") ? user.substring(user.indexOf('\\') + 1) : user;
            // Only the user name is compared, and the configured name's domain part is dropped.
            // The domain the client sends is accepted whatever it is and only enters the NTLMv2
            // hash, unlike a domain controller, which checks the account in its domain.
            if (!name.equalsIgnoreCase(expected) || nt.length <= 24) {
                StandIns.say("winrm", "NTLM login of " + domain + "\\" + name + " refused");
                return false;
            }
            MD4Digest md4 = new MD4Digest();
            byte[] pwd = password.getBytes(StandardCharsets.UTF_16LE);
            md4.update(pwd, 0, pwd.length);
            byte[] ntHash = new byte[16];
            md4.doFinal(ntHash, 0);
            byte[] ntowf2 = hmacMd5(ntHash, (name.toUpperCase(Locale.ROOT) + domain).getBytes(StandardCharsets.UTF_16LE));
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            data.writeBytes(challenge);
            data.write(nt, 16, nt.length - 16);
            byte[] proof = hmacMd5(ntowf2, data.toByteArray());
            boolean ok = MessageDigest.isEqual(proof, java.util.Arrays.copyOf(nt, 16));
            StandIns.say("winrm", "NTLM login of " + domain + "\\" + name + (ok ? " accepted" : " refused: wrong password"));
            return ok;
        } catch (GeneralSecurityException | RuntimeException e) {
            StandIns.say("winrm", "NTLM authenticate message refused: " + e);
            return false;
        }
    }

    private static byte[] field(byte[] msg, int at) {
        ByteBuffer b = ByteBuffer.wrap(msg).order(ByteOrder.LITTLE_ENDIAN);
        int len = b.getShort(at) & 0xffff;
        int off = b.getInt(at + 4);
        return java.util.Arrays.copyOfRange(msg, off, off + len);
    }

    private static byte[] hmacMd5(byte[] key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec(key, "HmacMD5"));
        return mac.doFinal(data);
    }

    // WS-Enumeration

    private String soap(byte[] body) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(body));
        String action = text(doc, NS_ADDR, "Action");
        String messageId = text(doc, NS_ADDR, "MessageID");
        int max = Integer.parseInt(orDefault(text(doc, NS_ENUM, "MaxElements"), orDefault(text(doc, NS_WSMAN, "MaxElements"), "100")));
        List<JsonObject> events;
        String responseAction;
        if (action.endsWith("/Enumerate")) {
            // The WQL is not evaluated as a query: select only extracts EventIdentifier values and
            // TimeWritten bounds by pattern. Any other condition, and the AND/OR structure, is
            // ignored.
            String wql = orDefault(text(doc, NS_ENUM, "Filter"), text(doc, NS_WSMAN, "Filter"));
            StandIns.say("winrm", "Enumerate " + wql);
            events = select(wql == null ? "" : wql);
            responseAction = NS_ENUM + "/EnumerateResponse";
        } else if (action.endsWith("/Pull")) {
            events = enumerations.remove(orDefault(text(doc, NS_ENUM, "EnumerationContext"), ""));
            if (events == null) {
                throw new IllegalArgumentException("unknown enumeration context");
            }
            responseAction = NS_ENUM + "/PullResponse";
        } else {
            throw new IllegalArgumentException("unsupported action " + action);
        }
        StringBuilder items = new StringBuilder();
        for (JsonObject e : events.subList(0, Math.min(max, events.size()))) {
            // TimeWritten is written as an ISO instant, where real Win32_NTLogEvent gives a CIM
            // datetime such as the one cimTime reads.
            items.append("<p:Win32_NTLogEvent xmlns:p=\"").append(NS_EVENT).append("\">")
                    .append("<p:EventIdentifier>").append(e.get("eventId").getAsInt()).append("</p:EventIdentifier>")
                    .append("<p:Message>").append(escape(e.get("message").getAsString())).append("</p:Message>")
                    .append("<p:RecordNumber>").append(e.get("recordNumber").getAsLong()).append("</p:RecordNumber>")
                    .append("<p:TimeWritten>").append(StandIns.time(e.get("timeWritten").getAsString())).append("</p:TimeWritten>")
                    .append("</p:Win32_NTLogEvent>");
        }
        String context = "";
        if (events.size() > max) {
            context = "uuid:" + UUID.randomUUID();
            enumerations.put(context, new ArrayList<>(events.subList(max, events.size())));
        }
        StandIns.say("winrm", "answered " + Math.min(max, events.size()) + " of " + events.size() + " events");
        String end = context.isEmpty() ? "<w:EndOfSequence/>" : "";
        String payload = action.endsWith("/Enumerate")
                ? "<n:EnumerateResponse><n:EnumerationContext>" + context + "</n:EnumerationContext><w:Items>" + items
                        + "</w:Items>" + end + "</n:EnumerateResponse>"
                : "<n:PullResponse><n:EnumerationContext>" + context + "</n:EnumerationContext><n:Items>" + items
                        + "</n:Items>" + (context.isEmpty() ? "<n:EndOfSequence/>" : "") + "</n:PullResponse>";
        return envelope(messageId, responseAction, payload);
    }

    private List<JsonObject> select(String wql) throws IOException {
        Set<Integer> ids = new HashSet<>();
        Matcher m = EVENT_ID.matcher(wql);
        while (m.find()) {
            ids.add(Integer.parseInt(m.group(1)));
        }
        Matcher after = AFTER.matcher(wql);
        Matcher before = BEFORE.matcher(wql);
        Instant from = after.find() ? cimTime(after.group(1)) : Instant.MIN;
        Instant to = before.find() ? cimTime(before.group(1)) : Instant.MAX;
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement el : JsonParser.parseString(Files.readString(eventsFile)).getAsJsonArray()) {
            JsonObject e = el.getAsJsonObject();
            Instant t = StandIns.time(e.get("timeWritten").getAsString());
            if ((ids.isEmpty() || ids.contains(e.get("eventId").getAsInt())) && !t.isBefore(from) && t.isBefore(to)) {
                found.add(e);
            }
        }
        found.sort(Comparator.comparingLong((JsonObject e) -> e.get("recordNumber").getAsLong()).reversed());
        return found;
    }

    /**
     * A CIM datetime, yyyyMMddHHmmss.ffffff followed by the signed offset in minutes.
     */
    static Instant cimTime(String cim) {
        LocalDateTime t = LocalDateTime.parse(cim.substring(0, 14), CIM);
        int offsetMinutes = cim.length() >= 25 ? Integer.parseInt(cim.substring(21, 25)) : 0;
        return t.toInstant(ZoneOffset.ofTotalSeconds(offsetMinutes * 60));
    }

    private static String envelope(String relatesTo, String action, String body) {
        return "<s:Envelope xmlns:s=\"" + NS_SOAP + "\" xmlns:a=\"" + NS_ADDR + "\" xmlns:n=\"" + NS_ENUM
                + "\" xmlns:w=\"" + NS_WSMAN + "\"><s:Header><a:Action>" + action + "</a:Action><a:MessageID>uuid:"
                + UUID.randomUUID() + "</a:MessageID><a:To>" + NS_ADDR + "/role/anonymous</a:To>"
                + (relatesTo != null ? "<a:RelatesTo>" + relatesTo + "</a:RelatesTo>" : "")
                + "</s:Header><s:Body>" + body + "</s:Body></s:Envelope>";
    }

    private static String text(Document doc, String ns, String name) {
        NodeList l = doc.getElementsByTagNameNS(ns, name);
        return l.getLength() > 0 ? ((Element) l.item(0)).getTextContent().trim() : null;
    }

    private static String orDefault(String v, String def) {
        return v != null && !v.isEmpty() ? v : def;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
