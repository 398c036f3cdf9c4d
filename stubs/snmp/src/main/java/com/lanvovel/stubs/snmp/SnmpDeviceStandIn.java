/*
 * Stand-in for SNMP devices, not real ones: a small snmp4j responder for trying the SNMP agents
 * here. Each file <address>.walk in the walks folder is one device listening on that loopback
 * address (127.0.0.x) and the given UDP port. A walk file holds lines as snmpwalk -On prints them,
 * e.g. ".1.3.6.1.2.1.1.5.0 = STRING: "sw1"" (types STRING, Hex-STRING, OID, INTEGER, Gauge32,
 * Counter32, Counter64, Timeticks, IpAddress; '#' starts a comment); a person edits them. The
 * device answers GET, GETNEXT and GETBULK for SNMP v2c with the configured community (another
 * community gets an authorizationError answer with no values) and SNMP v3 for the configured USM
 * user; its engine id is its snmpEngineID.0 value. Files are read at start.
 */
package com.lanvovel.stubs.snmp;

import com.lanvovel.nf2sl.service.entity.SnmpCredentials;
import com.lanvovel.nf2sl.service.util.SnmpUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SnmpDeviceStandIn implements CommandResponder, AutoCloseable {

    /** At most this many values in one GETBULK answer. */
    private static final int MAX_BULK_VALUES = 200;
    private static final OID SNMP_ENGINE_ID = new OID("1.3.6.1.6.3.10.2.1.1.0");

    private final String community;
    private final SnmpCredentials user;
    private final List<Snmp> devices = new ArrayList<>();
    private final Map<Object, NavigableMap<OID, Variable>> mibs = new HashMap<>();

    /**
     * @param user the v3 user, or null for v2c only
     */
    public SnmpDeviceStandIn(String community, SnmpCredentials user) {
        this.community = community;
        this.user = user;
    }

    /**
     * Starts one device per walk file of the folder, on its address and this port (0: the port
     * the first device gets).
     *
     * @return the port
     */
    public int start(Path walks, int port) throws IOException {
        try (DirectoryStream<Path> files = Files.newDirectoryStream(walks, "*.walk")) {
            for (Path f : files) {
                String address = f.getFileName().toString().replaceFirst("\\.walk$", "");
                port = start(InetAddress.getByName(address), port, readWalk(f));
            }
        }
        return port;
    }

    /**
     * @return the port the device listens on
     */
    public int start(InetAddress address, int port, NavigableMap<OID, Variable> mib) throws IOException {
        Variable engineId = mib.get(SNMP_ENGINE_ID);
        OctetString localEngineId = engineId instanceof OctetString id ? id : new OctetString(MPv3.createLocalEngineID());
        // Engine boots is 0 on every start, whereas a real agent raises snmpEngineBoots each time
        // it restarts.
        USM usm = new USM(new SecurityProtocols(SecurityProtocols.SecurityProtocolSet.any), localEngineId, 0);
        if (user != null) {
            SnmpUtils.registerUser(usm, user);
        }
        MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
        dispatcher.addMessageProcessingModel(new MPv2c());
        dispatcher.addMessageProcessingModel(new MPv3(usm));
        DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress(address, port));
        Snmp snmp = new Snmp(dispatcher, transport);
        mibs.put(transport, mib);
        snmp.addCommandResponder(this);
        snmp.listen();
        devices.add(snmp);
        port = transport.getListenAddress().getPort();
        System.out.println("[snmp] " + address.getHostAddress() + "/" + port + ": " + mib.size() + " values, sysName "
                + mib.get(new OID("1.3.6.1.2.1.1.5.0")));
        return port;
    }

    @Override
    public void close() throws IOException {
        for (Snmp snmp : devices) {
            snmp.close();
        }
    }

    @Override
    public <A extends org.snmp4j.smi.Address> void processPdu(CommandResponderEvent<A> event) {
        PDU request = event.getPDU();
        NavigableMap<OID, Variable> mib = mibs.get(event.getTransportMapping());
        if (request == null || mib == null) {
            return;
        }
        PDU response = (PDU) request.clone();
        response.setType(PDU.RESPONSE);
        // clear() also drops the request id, which the answer must keep
        response.clear();
        response.setRequestID(request.getRequestID());
        response.setErrorStatus(PDU.noError);
        response.setErrorIndex(0);
        boolean v2c = event.getMessageProcessingModel() == MPv2c.ID;
        // A real v2c agent drops a message with an unknown community instead of answering it.
        if (v2c && !community.equals(new String(event.getSecurityName()))) {
            response.addAll(request.getVariableBindings());
            response.setErrorStatus(PDU.authorizationError);
            response.setErrorIndex(0);
        } else if (request.getType() == PDU.GET) {
            for (VariableBinding vb : request.getVariableBindings()) {
                Variable v = mib.get(vb.getOid());
                // An OID that is not in the walk always gives noSuchObject here, whereas a real
                // agent gives noSuchInstance for a missing instance of an object it knows.
                response.add(new VariableBinding(vb.getOid(), v != null ? v : Null.noSuchObject));
            }
        } else if (request.getType() == PDU.GETNEXT) {
            for (VariableBinding vb : request.getVariableBindings()) {
                response.add(next(mib, vb.getOid()));
            }
        } else if (request.getType() == PDU.GETBULK) {
            List<? extends VariableBinding> vbs = request.getVariableBindings();
            int nonRepeaters = Math.min(Math.max(request.getNonRepeaters(), 0), vbs.size());
            for (int i = 0; i < nonRepeaters; i++) {
                response.add(next(mib, vbs.get(i).getOid()));
            }
            List<OID> last = new ArrayList<>();
            for (int i = nonRepeaters; i < vbs.size(); i++) {
                last.add(vbs.get(i).getOid());
            }
            // A real agent fills the answer up to the message size, but this stops before any
            // repetition that would pass 200 values. For example, with 3 non-repeaters and 4
            // repeaters, 49 repetitions fit (3 + 49 × 4 = 199), the 50th would reach 203, so the
            // answer holds 199 values.
            for (int r = 0; r < request.getMaxRepetitions() && !last.isEmpty()
                    && response.size() + last.size() <= MAX_BULK_VALUES; r++) {
                boolean more = false;
                for (int i = 0; i < last.size(); i++) {
                    VariableBinding vb = next(mib, last.get(i));
                    response.add(vb);
                    last.set(i, vb.getOid());
                    more |= !vb.getVariable().isException();
                }
                if (!more) {
                    break;
                }
            }
        } else {
            // SET and any other request type get no answer here, while a real agent answers a SET,
            // at least with an error status.
            return;
        }
        try {
            event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(), event.getSecurityModel(),
                    event.getSecurityName(), event.getSecurityLevel(), response, event.getMaxSizeResponsePDU(),
                    event.getStateReference(), new StatusInformation());
        } catch (Exception e) {
            System.out.println("[snmp] response failed: " + e);
        }
        event.setProcessed(true);
    }

    private static VariableBinding next(NavigableMap<OID, Variable> mib, OID oid) {
        Map.Entry<OID, Variable> e = mib.higherEntry(oid);
        return e != null ? new VariableBinding(e.getKey(), e.getValue())
                : new VariableBinding(oid, Null.endOfMibView);
    }

    /**
     * Reads lines as snmpwalk -On prints them.
     */
    public static NavigableMap<OID, Variable> readWalk(Path file) throws IOException {
        NavigableMap<OID, Variable> mib = new TreeMap<>();
        int n = 0;
        for (String line : Files.readAllLines(file)) {
            n++;
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int eq = line.indexOf(" = ");
            if (eq < 0) {
                throw new IOException(file + ":" + n + ": expected <oid> = <type>: <value>");
            }
            OID oid = new OID(line.substring(0, eq).strip().replaceFirst("^\\.", ""));
            String value = line.substring(eq + 3).strip();
            int colon = value.indexOf(": ");
            String type = colon > 0 ? value.substring(0, colon) : value.endsWith(":") ? value.replace(":", "") : "";
            String text = colon > 0 ? value.substring(colon + 2).strip() : type.isEmpty() ? value : "";
            try {
                mib.put(oid, parse(type, text));
            } catch (RuntimeException e) {
                throw new IOException(file + ":" + n + ": " + e.getMessage(), e);
            }
        }
        return mib;
    }

    private static Variable parse(String type, String text) {
        // INTEGER: up(1) and Timeticks: (100) 0:00:01.00 carry the number in parentheses
        String number = text.matches(".*\\((\\d+)\\).*") ? text.replaceFirst(".*\\((\\d+)\\).*", "$1") : text;
        return switch (type) {
            case "STRING", "" -> new OctetString(text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")
                    ? text.substring(1, text.length() - 1) : text);
            case "Hex-STRING" -> OctetString.fromString(text.strip().replaceAll("\\s+", " "), ' ', 16);
            case "OID" -> new OID(text.replaceFirst("^\\.", ""));
            case "INTEGER" -> new Integer32(Integer.parseInt(number));
            case "Gauge32" -> new Gauge32(Long.parseLong(number));
            case "Counter32" -> new Counter32(Long.parseLong(number));
            case "Counter64" -> new Counter64(Long.parseLong(number));
            case "Timeticks" -> new TimeTicks(Long.parseLong(number));
            case "IpAddress" -> new IpAddress(text);
            default -> throw new IllegalArgumentException("unknown type " + type);
        };
    }

    /**
     * {@code --port=21161 --walks=conf/snmp-devices --community=public} and, for SNMP v3,
     * {@code --user=admin --authProtocol=SHA --authPassword=... --privProtocol=AES128
     * --privPassword=...} (authPriv; without the priv options authNoPriv).
     */
    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new HashMap<>();
        for (String a : args) {
            int eq = a.indexOf('=');
            opts.put(a.substring(0, eq < 0 ? a.length() : eq).replaceFirst("^--", ""), eq < 0 ? "" : a.substring(eq + 1));
        }
        SnmpCredentials user = null;
        if (opts.containsKey("user")) {
            user = new SnmpCredentials();
            user.setVersion(3);
            user.setUserName(opts.get("user"));
            user.setAuthProtocol(opts.get("authProtocol"));
            user.setAuthPassword(opts.get("authPassword"));
            user.setPrivProtocol(opts.get("privProtocol"));
            user.setPrivPassword(opts.get("privPassword"));
            user.setSecurityLevel(user.getPrivProtocol() != null ? SnmpCredentials.SecurityLevel.authPriv
                    : user.getAuthProtocol() != null ? SnmpCredentials.SecurityLevel.authNoPriv
                    : SnmpCredentials.SecurityLevel.noAuthNoPriv);
        }
        System.out.println("[snmp] SNMP device stand-in (not real devices)");
        new SnmpDeviceStandIn(opts.getOrDefault("community", "public"), user)
                .start(Path.of(opts.getOrDefault("walks", "conf/snmp-devices")),
                        Integer.parseInt(opts.getOrDefault("port", "1161")));
        Thread.currentThread().join();
    }
}
