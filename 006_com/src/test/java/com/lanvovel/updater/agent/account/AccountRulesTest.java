/*
 * Feeds generated Windows security events, syslog lines and a TCP byte stream into the
 * account-monitoring classes and checks what comes out. Logon events pass through an
 * EventsConsumer into a DCSessions map keyed by logon ID. An AccountRecordCollection then folds
 * those sessions into one record per address. The excluded-account pattern is set through a static
 * setter on AccountsContext, so a test that sets it clears it again before any other test runs.
 */
package com.lanvovel.updater.agent.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.updater.agent.account.entity.AccountSession;
import com.lanvovel.updater.agent.account.entity.AddressFormatter;
import com.lanvovel.updater.agent.account.entity.AccountRecordCollection;
import com.lanvovel.updater.agent.account.entity.DCSessions;
import com.lanvovel.updater.agent.account.entity.IPRecord;
import com.lanvovel.updater.agent.syslog.SyslogMessage;
import com.lanvovel.updater.agent.syslog.SyslogParser;
import com.lanvovel.updater.agent.syslog.TcpSyslogServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.logging.LogFactory;
import org.junit.jupiter.api.Test;

/**
 * The rules the identity monitor rests on: Windows event messages, syslog framing and headers,
 * and the accounts per address.
 */
class AccountRulesTest {

    /**
     * Builds the text of a 4624 logon event. The Subject block carries a dash account and logon ID
     * 0x0, and the New Logon block carries the given account, domain and logon ID. With a null
     * address the Network Information block is left out entirely, which the erin case relies on.
     */
    private static String logon(String account, String domain, String logonId, String address) {
        return "An account was successfully logged on.\n\nSubject:\n\tAccount Name:\t\t-\n\tLogon ID:\t\t0x0\n\n"
                + "New Logon:\n\tAccount Name:\t\t" + account + "\n\tAccount Domain:\t\t" + domain + "\n\tLogon ID:\t\t"
                + logonId + "\n\n" + (address == null ? "" : "Network Information:\n\tSource Network Address:\t" + address + "\n");
    }

    @Test
    void windowsLogonsPairWithTheirLogoffsAndServiceAccountsAreDropped() {
        AccountsContext.setExcludeAccountPattern(Pattern.compile("backup.*"));
        try {
            DCSessions sessions = new DCSessions("dc1");
            EventsConsumer consumer = new EventsConsumer(sessions, null, 3_600_000, new AddressFormatter());
            // Events go in newest first, with record numbers 6 down to 1. Only carol (0x1) and
            // dave (0x2) are expected to become sessions: WS01$, SYSTEM of NT AUTHORITY, backup1
            // (matching the pattern) and erin (no source address) are all expected to be dropped.
            consumer.accept(6, 4624, "2025-01-01T10:06:00Z", logon("carol", "LAB", "0x1", "10.0.0.1"));
            consumer.accept(5, 4624, "2025-01-01T10:05:00Z", logon("dave", "LAB", "0x2", "10.0.0.2"));
            consumer.accept(4, 4624, "2025-01-01T10:04:00Z", logon("WS01$", "LAB", "0x3", "10.0.0.3"));
            consumer.accept(3, 4624, "2025-01-01T10:03:00Z", logon("SYSTEM", "NT AUTHORITY", "0x4", "10.0.0.4"));
            consumer.accept(2, 4624, "2025-01-01T10:02:00Z", logon("backup1", "LAB", "0x5", "10.0.0.5"));
            consumer.accept(1, 4624, "2025-01-01T10:01:00Z", logon("erin", "LAB", "0x6", null));
            // A 4634 logoff names the logon ID in its Subject block. It is matched to dave's 0x2
            // session and sets that session's end, while the session stays in the map, as the size
            // check of 2 shows.
            consumer.accept(7, 4634, "2025-01-01T10:07:00Z",
                    "An account was logged off.\n\nSubject:\n\tAccount Name:\t\tdave\n\tAccount Domain:\t\tLAB\n\tLogon ID:\t\t0x2\n");
            assertEquals(2, sessions.getSessions().size());
            AccountSession dave = sessions.getSession("0x2");
            assertEquals("10.0.0.2", dave.getAddress());
            assertEquals("2025-01-01T10:07:00Z", dave.getEnd());
            // Sessions with an end stay in the map until this call, which leaves only carol's 0x1.
            sessions.removeLoggedOffSessions();
            assertEquals(List.of("0x1"), List.copyOf(sessions.getSessions().keySet()));
            assertEquals("carol", sessions.getSession("0x1").getAccountName());
        } finally {
            AccountsContext.setExcludeAccountPattern(null);
        }
    }

    @Test
    void anExcludedAddressDropsItsLogons() {
        DCSessions sessions = new DCSessions("dc1");
        EventsConsumer consumer = new EventsConsumer(sessions, null, 3_600_000,
                AgentUtils.toAddressFormatter(List.of(new DataRecordDto("10.0.0.7", "jump host"))));
        consumer.accept(2, 4624, "2025-01-01T10:02:00Z", logon("carol", "LAB", "0x1", "10.0.0.7"));
        consumer.accept(1, 4624, "2025-01-01T10:01:00Z", logon("dave", "LAB", "0x2", "10.0.0.8"));
        assertEquals(List.of("0x2"), List.copyOf(sessions.getSessions().keySet()));
    }

    @Test
    void anAddressKeepsItsNewestAccountsUpToTheLimit() {
        DCSessions sessions = new DCSessions("dc1");
        EventsConsumer consumer = new EventsConsumer(sessions, null, 3_600_000, new AddressFormatter());
        for (int i = 1; i <= 4; i++) {
            // Record i is user i at 10:0i, so user4 is the newest of the four accounts at
            // 10.0.0.9.
            consumer.accept(i, 4624, "2025-01-01T10:0" + i + ":00Z", logon("user" + i, "LAB", "0x" + i, "10.0.0.9"));
        }
        // With a limit of 3, the record still counts all four accounts but names only the three
        // newest, newest first: user4,user3,user2.
        AccountRecordCollection records = new AccountRecordCollection(3, LogFactory.getLog(getClass()));
        sessions.getSessions().values().forEach(records::put);
        List<IPRecord> list = records.toList();
        assertEquals(1, list.size());
        assertEquals(4, list.get(0).getTotalAccounts());
        assertEquals("user4,user3,user2", list.get(0).getAccountNames());
    }

    @Test
    void syslogHeadersGiveTheHostNameAndMessage() {
        SyslogParser parser = new SyslogParser();
        // In the version-1 header, the priority <34>, the version and the timestamp are consumed
        // and fw01 is the host. Everything after the host, including the app name and the dash
        // fields, stays in the message.
        SyslogMessage m5424 = parser.parse(1, "<34>1 2025-01-01T10:00:00Z fw01 app - - - login ok user=alice");
        assertEquals("fw01", m5424.getHostname());
        assertEquals("app - - - login ok user=alice", m5424.getMessage());
        // The older header has no version and a space-padded day, and the host follows the time;
        // only the end of the message is checked.
        SyslogMessage m3164 = parser.parse(2, "<34>Jan  1 10:00:00 fw02 login ok user=bob");
        assertEquals("fw02", m3164.getHostname());
        assertTrue(m3164.getMessage().endsWith("login ok user=bob"), m3164.getMessage());
        // With no header, the host is null and the whole line is the message.
        SyslogMessage bare = parser.parse(3, "login ok user=carol");
        assertNull(bare.getHostname());
        assertEquals("login ok user=carol", bare.getMessage());
    }

    @Test
    void tcpSyslogTakesOctetCountedAndLineFramedMessages() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port, which is read and then released for the
        // server to bind.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        TcpSyslogServer server = new TcpSyslogServer((time, msg) -> received.add(msg), port);
        server.start();
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
            OutputStream out = s.getOutputStream();
            // One write mixes the framings. 10 and 11 are octet counts followed by a space,
            // covering exactly "first line" (10 bytes) and "second line" (11 bytes). The next two
            // messages start with < and end at a newline and at a NUL byte, and they keep their
            // <34> prefix.
            out.write("10 first line11 second line<34>third line\n<34>fourth line\0".getBytes(StandardCharsets.UTF_8));
            out.flush();
            // poll gives null after 10 s, so a lost message fails the comparison instead of
            // hanging the test.
            assertEquals("first line", received.poll(10, TimeUnit.SECONDS));
            assertEquals("second line", received.poll(10, TimeUnit.SECONDS));
            assertEquals("<34>third line", received.poll(10, TimeUnit.SECONDS));
            assertEquals("<34>fourth line", received.poll(10, TimeUnit.SECONDS));
        } finally {
            server.stop();
        }
    }
}
