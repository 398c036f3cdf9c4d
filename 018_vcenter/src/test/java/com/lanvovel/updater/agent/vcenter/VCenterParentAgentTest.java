/*
 * Runs the vCenter parent agent through an AgentManager whose log and control services record into
 * this instance's messages list and dataSets map, and then asserts on both. Each test sets
 * credentials, and optionally one VDS row, with StandIns.configure. It then either runs the agent
 * through StandIns.run or calls init with RUN_NOW or SCHEDULE on its hierarchy. Data sets that a
 * scheduled run sends later are read through awaitDataSet, and IPFIX packets through the shared
 * StandIns.IPFIX queue.
 */
package com.lanvovel.updater.agent.vcenter;

import static com.lanvovel.updater.agent.vcenter.StandIns.NSX_PASSWORD;
import static com.lanvovel.updater.agent.vcenter.StandIns.VCENTER;
import static com.lanvovel.updater.agent.vcenter.StandIns.VC_PASSWORD;
import static com.lanvovel.updater.agent.vcenter.StandIns.VC_UUID;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvovel.updater.agent.AgentOperation;
import com.lanvovel.updater.agent.impl.AgentManager;

import java.io.Writer;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Agent 102640 against the vCenter simulator and the NSX stand-in: the VDS and port group data
 * sets, the IPFIX sampling options, the VDS reconfiguration and the errors it reports.
 */
class VCenterParentAgentTest {

    private final List<List<Object>> messages = StandIns.messages();
    /**
     * Maps a data set id to the CSV text sent for it; it is concurrent because awaitDataSet reads
     * it while the agent writes to it.
     */
    private final Map<Long, String> dataSets = new ConcurrentHashMap<>();
    private final AgentManager agents = StandIns.agents(StandIns.logService(messages), StandIns.ctrlService(dataSets));

    /**
     * Only port, rate and version vary between rows. A configure row with version 1 is accepted,
     * version 2 is what comes back after that update, and version 0 is refused.
     */
    private static String vdsRow(int port, int samplingRate, int version) {
        return String.join(",", VCENTER, VC_UUID, "dvs-9", "DVS0", "192.0.2.1", "127.0.0.1", String.valueOf(port),
                String.valueOf(samplingRate), "0", String.valueOf(version));
    }

    /**
     * Quotes each field and adds a newline, the form the sent data sets take: "a,b" becomes
     * "\"a\",\"b\"\n".
     */
    private static String csv(String row) {
        return "\"" + row.replace(",", "\",\"") + "\"\n";
    }

    /**
     * Polls every 100 ms up to 100 times, about 10 s, and returns the last value either way, so a
     * timeout shows up in the caller's assertEquals.
     */
    private String awaitDataSet(long id, String expected) throws InterruptedException {
        for (int i = 0; i < 100 && !expected.equals(dataSets.get(id)); i++) {
            Thread.sleep(100);
        }
        return dataSets.get(id);
    }

    @Test
    void runNowSendsTheVdsAndPortGroupDataSetsAndTheSamplingOptions() throws Exception {
        StandIns.configure(agents, List.<String[]>of(StandIns.credentials(VC_PASSWORD, NSX_PASSWORD)));
        // StandIns.IPFIX is static and shared, so packets left over from another test are dropped
        // first.
        StandIns.IPFIX.clear();
        StandIns.run(agents);

        assertEquals(csv(vdsRow(StandIns.COLLECTOR_PORT, 100, 1)), dataSets.get(26402L));
        // The port groups are compared as a set of lines, so their order does not matter. The
        // lookbehind split keeps each trailing newline, as csv adds one.
        assertEquals(Set.of(csv(String.join(",", VCENTER, VC_UUID, "dvportgroup-11", "DVS0-DVUplinks-9", "1", "1")),
                        csv(String.join(",", VCENTER, VC_UUID, "dvportgroup-13", "DC0_DVPG0", "1", "1"))),
                Set.of(dataSets.get(26403L).split("(?<=\n)")));

        // the options template (set 3) and a sampling record: the VDS IP, sampler 1, rate 100
        List<String> packets = new ArrayList<>();
        for (byte[] p; (p = StandIns.IPFIX.poll(2, TimeUnit.SECONDS)) != null; ) {
            packets.add(HexFormat.of().formatHex(p));
        }
        // The first 32 hex digits are the 16-byte IPFIX message header, so this checks the first
        // set ID of a packet.
        assertTrue(packets.stream().anyMatch(p -> p.startsWith("0003", 32)), packets.toString());
        assertTrue(packets.stream().anyMatch(p -> p.contains("c0000201" + "01" + "00000064")), packets.toString());
        assertTrue(messages.isEmpty(), messages.toString());
    }

    @Test
    void aConfigureTaskReconfiguresTheVdsAndRefusesAStaleVersion() throws Exception {
        StandIns.configure(agents, List.<String[]>of(StandIns.credentials(VC_PASSWORD, NSX_PASSWORD)), vdsRow(4740, 200, 1));
        agents.getAgentHierarchy(102640).init(AgentOperation.SCHEDULE);
        // vCenter took the spec, so the data set is sent with it and the next version
        assertEquals(csv(vdsRow(4740, 200, 2)), awaitDataSet(26402L, csv(vdsRow(4740, 200, 2))));
        assertTrue(messages.isEmpty(), messages.toString());

        // Version 0 does not match the switch's current version, so the update is refused with the
        // 409 warning below.
        StandIns.configure(agents, List.<String[]>of(StandIns.credentials(VC_PASSWORD, NSX_PASSWORD)), vdsRow(4741, 300, 0));
        agents.getAgentHierarchy(102640).init(AgentOperation.SCHEDULE);
        assertEquals(List.of("warn", 409, "netops.vc.vds.upd.failed", List.of(VCENTER, "DVS0", "VDS has been changed externally")),
                messages.get(0));
        assertEquals(csv(vdsRow(StandIns.COLLECTOR_PORT, 100, 1)), awaitDataSet(26402L, csv(vdsRow(StandIns.COLLECTOR_PORT, 100, 1))));
    }

    @Test
    void aWrongVCenterPasswordIsReportedAndTheRunGoesOn() throws Exception {
        StandIns.configure(agents, List.<String[]>of(StandIns.credentials("wrong", NSX_PASSWORD)));
        agents.getAgentHierarchy(102640).init(AgentOperation.RUN_NOW);
        // Output goes to a null writer; only the messages logged along the way are checked.
        agents.getAgent(102640).readWatchList(Writer.nullWriter());

        assertEquals(List.of("error", 503, "netops.vc.login.failed"), messages.get(0).subList(0, 3));
        assertTrue(messages.stream().allMatch(m -> m.get(2).equals("netops.vc.login.failed")), messages.toString());
        assertTrue(VCenterContext.getVCenters().isEmpty());
        agents.getAgent(102640).finish();
    }

    @Test
    void aWrongNsxPasswordIsReportedAndTheListsStillArrive() throws Exception {
        StandIns.configure(agents, List.<String[]>of(StandIns.credentials(VC_PASSWORD, "wrong")));
        Map<Integer, String> lists = StandIns.run(agents);

        // The failed NSX login comes first, as a warning; the VM info request that needed NSX then
        // fails as an error naming the NSX URL.
        assertEquals(List.of("warn", 503, "netops.rest.login.failed"), messages.get(0).subList(0, 3));
        assertEquals(List.of("error", 503, "netops.nsx.failed",
                List.of("vCenter VMs info", "https://" + StandIns.NSX, "Invalid NSX user name or password")), messages.get(1));
        assertEquals(4, lists.get(102642).lines().count());
    }

    @Test
    void duplicateVCenterNamesAreRefused() throws Exception {
        // The two names differ only in case and the message gives the lower-case one, so names are
        // compared ignoring case.
        StandIns.configure(agents, List.<String[]>of(new String[] {"VC-A.invalid", "u", "p", "", "", "", "", "", ""},
                new String[] {"vc-a.invalid", "u", "p", "", "", "", "", "", ""}));
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> agents.getAgentHierarchy(102640).init(AgentOperation.RUN_NOW));
        assertEquals("Duplicate vCenter: vc-a.invalid", e.getMessage());
    }
}
