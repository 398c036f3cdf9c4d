package com.lanvovel.updater.agent.vcenter;

import static com.lanvovel.updater.agent.vcenter.StandIns.VC_UUID;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The lists of the children of 102640 after one run against the vCenter simulator (four VMs on the
 * port group DC0_DVPG0, four hosts) and the NSX stand-in (whose second page has the virtual wire
 * backed by DC0_DVPG0).
 */
class VCenterChildAgentsTest {

    private static Map<Integer, String> lists;

    @BeforeAll
    static void run() throws Exception {
        var agents = StandIns.agents(StandIns.logService(StandIns.messages()),
                StandIns.ctrlService(new ConcurrentHashMap<>()));
        // Only credentials are passed and no VDS rows, so list 2 of the configuration is empty.
        StandIns.configure(agents, List.<String[]>of(StandIns.credentials(StandIns.VC_PASSWORD, StandIns.NSX_PASSWORD)));
        lists = StandIns.run(agents);
    }

    private static Set<String> rows(int agentId) {
        // An agent id missing from lists fails with NullPointerException, and duplicate lines
        // collapse into one.
        return Set.copyOf(lists.get(agentId).lines().toList());
    }

    /** The simulator's VMs: name, id, instance uuid; the n-th by name has IP 192.0.2.10n, port n, MAC ..:0n. */
    private static final String[][] VMS = {
            {"DC0_C0_RP0_VM0", "vm-63", "bfff331f-7f07-572d-951e-edd3701dc061"},
            {"DC0_C0_RP0_VM1", "vm-66", "6132d223-1566-5921-bc3b-df91ece09a4d"},
            {"DC0_H0_VM0", "vm-57", "b4689bed-97f0-5bcd-8a4c-07477cc8f06f"},
            {"DC0_H0_VM1", "vm-60", "12f8928d-f144-5c57-89db-dd2d0902c9fa"}};

    private static String row(String... values) {
        // Quotes each value and joins them with commas; for example, a and b give "a","b".
        return "\"" + String.join("\",\"", values) + "\"";
    }

    @Test
    void microsegmentationListsEachVmIpWithItsPortKey() {
        Set<String> expected = new HashSet<>();
        for (int n = 0; n < VMS.length; n++) {
            expected.add(row("192.0.2.1", "192.0.2.10" + n, "::", String.valueOf(n), "4000", "DC0_DVPG0",
                    VMS[n][0], VMS[n][1], VMS[n][2], VC_UUID));
        }
        assertEquals(expected, rows(102642));
    }

    @Test
    void netOpsListsVmsWithTheirVxlanHostIpAndHostNics() {
        Set<String> rows = rows(101801);
        // Twelve lines in all. The three checked below are a VM row, a vmk row and a physical nic
        // row of host DC0_H0.
        assertEquals(12, rows.size());
        // DC0_H0 runs DC0_H0_VM0 and has the VXLAN vmk1 198.51.100.13; DC0_DVPG0 is a virtual wire
        assertTrue(rows.contains(row("192.0.2.1", "192.0.2.102", "2", "127.0.0.1", "198.51.100.13",
                "DC0_H0_VM0", "vm-57", VMS[2][2], VC_UUID, "DC0_DVPG0", "DC0_H0_VM0-eth0") + ",,\"0\",\"0\""), lists.get(101801));
        // The row is joined from two row calls around ",," because one field between host-21 and
        // the vCenter uuid is empty and unquoted.
        assertTrue(rows.contains(row("192.0.2.1", "198.51.100.13", "2003", "198.51.100.13", "255.255.255.255",
                "DC0_H0", "host-21") + ",," + row(VC_UUID, "DVS0-DVUplinks-9", "DC0_H0-vtep", "vmk1", "0", "0")), lists.get(101801));
        assertTrue(rows.contains(row("192.0.2.1", "255.255.255.255", "1003", "255.255.255.255", "255.255.255.255",
                "DC0_H0", "host-21") + ",," + row(VC_UUID, "DVS0-DVUplinks-9", "DC0_H0-uplink", "vmnic0", "10000000000", "1")),
                lists.get(101801));
    }

    @Test
    void distributedFirewallListsEveryNicByMacWithItsSyntheticCopy() {
        Set<String> expected = new HashSet<>();
        for (int n = 0; n < VMS.length; n++) {
            for (String ip : new String[] {"192.0.2.10" + n, "0.0.0.0"}) {
                expected.add(row("00:50:56:00:00:0" + n, ip, "::", String.valueOf(n), "4000", "DC0_DVPG0",
                        VMS[n][0], VMS[n][1], VMS[n][2], VC_UUID));
            }
        }
        assertEquals(expected, rows(101182));
        // The other three firewall children must list exactly the same rows as 101182.
        for (int id : new int[] {101192, 101202, 101212}) {
            assertEquals(expected, rows(id));
        }
    }

    @Test
    void module10062ListsTheNicsWithoutSyntheticCopies() {
        Set<String> rows = rows(1006221);
        assertEquals(4, rows.size());
        assertTrue(rows.stream().noneMatch(r -> r.contains("\"0.0.0.0\"")), rows.toString());
    }
}
