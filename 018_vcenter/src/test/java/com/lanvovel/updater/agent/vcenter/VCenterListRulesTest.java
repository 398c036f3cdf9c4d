/*
 * Feeds hand-built VMs into VCenterContext and checks which nic each child keeps when several VMs
 * report the same one. list installs one VCenter holding the given VMs, lets the agent write its
 * list and cuts each line down to fields 0, 1 and 6. clear resets the context after every test,
 * because it is set through a static call that all agents read.
 */
package com.lanvovel.updater.agent.vcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.updater.agent.vcenter.dfw.DistrFirewallAgent10118;
import com.lanvovel.updater.agent.vcenter.dfw.VCenterAgent10062;
import com.lanvovel.updater.agent.vcenter.entity.VCenter;
import com.lanvovel.updater.agent.vcenter.entity.VMInfo;
import com.lanvovel.updater.agent.vcenter.entity.VMNicInfo;
import com.lanvovel.updater.agent.vcenter.entity.VdsInfo;
import com.lanvovel.updater.agent.vcenter.entity.VdsPortGroup;
import com.lanvovel.updater.agent.vcenter.microsegmentation.MicrosegmentationAgent;
import com.lanvovel.updater.agent.IAgent;
import com.vmware.vim25.ManagedObjectReference;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * How the children pick one NIC where several VMs report the same one, on vCenter data made here.
 */
class VCenterListRulesTest {

    private static final VdsPortGroup PG = new VdsPortGroup("dvportgroup-1");

    static {
        VdsInfo vds = new VdsInfo(new ManagedObjectReference());
        vds.setIp("192.0.2.1");
        PG.setName("pg");
        PG.setVds(vds);
    }

    @AfterEach
    void clear() {
        VCenterContext.setVCenters(null);
    }

    private static VMInfo vm(String name, String mac, String ip, boolean linkUp, boolean synthetic) {
        // Every nic gets port key 7, so nics differ only by MAC, IP, link state and synthetic
        // flag.
        VMNicInfo nic = new VMNicInfo(mac, ip, 4000, PG);
        nic.setPortKey("7");
        nic.setLinkUp(linkUp);
        nic.setSynthetic(synthetic);
        // The name is also the id, so field 6 of the output shows which VM's nic was kept.
        VMInfo vm = new VMInfo(name);
        vm.setName(name);
        vm.getIpNicSet().add(nic);
        return vm;
    }

    private static List<String> list(IAgent agent, VMInfo... vms) throws IOException {
        VCenterContext.setVCenters(List.of(new VCenter("vc", "vc-uuid", List.of(vms), Map.of(), Map.of(), Map.of())));
        StringWriter out = new StringWriter();
        agent.readWatchList(out);
        return out.toString().lines().map(l -> l.split(",")[0] + "," + l.split(",")[1] + "," + l.split(",")[6]).toList();
    }

    @Test
    void microsegmentationKeepsOneNicPerVdsIpAndPortKeyTheLinkUpOne() throws IOException {
        assertEquals(List.of("\"192.0.2.1\",\"192.0.2.5\",\"b\""), list(new MicrosegmentationAgent(),
                vm("a", "00:50:56:00:00:0a", "192.0.2.5", false, false),
                vm("b", "00:50:56:00:00:0b", "192.0.2.5", true, false),
                vm("c", "00:50:56:00:00:0c", "192.0.2.5", false, false)));
    }

    @Test
    void distributedFirewallDropsNicsWithoutMacAndSyntheticCopiesOfLinkUpNics() throws IOException {
        // For 10118, real wins over its synthetic copy with the same MAC, up wins over down, and
        // no-mac is dropped. The lone synthetic nic stays, and a null IP is written as 0.0.0.0.
        VMInfo[] vms = {
                vm("real", "00:50:56:00:00:01", null, true, false),
                vm("copy", "00:50:56:00:00:01", null, true, true),
                vm("down", "00:50:56:00:00:02", "192.0.2.6", false, false),
                vm("up", "00:50:56:00:00:02", "192.0.2.6", true, false),
                vm("no-mac", null, "192.0.2.7", true, false),
                vm("alone", "00:50:56:00:00:03", null, true, true)};
        assertEquals(List.of("\"00:50:56:00:00:01\",\"0.0.0.0\",\"real\"", "\"00:50:56:00:00:02\",\"192.0.2.6\",\"up\"",
                "\"00:50:56:00:00:03\",\"0.0.0.0\",\"alone\""), list(new DistrFirewallAgent10118(), vms));
        // 10062 gives the same rows but leaves out the synthetic nic, even when it is the only one
        // for its MAC.
        assertEquals(List.of("\"00:50:56:00:00:01\",\"0.0.0.0\",\"real\"", "\"00:50:56:00:00:02\",\"192.0.2.6\",\"up\""),
                list(new VCenterAgent10062(), vms));
    }

    @Test
    void childrenRefuseAnEmptyContext() {
        // An empty vCenter list, as opposed to null, is enough to make the child throw
        // WatchListException.
        VCenterContext.setVCenters(List.of());
        WatchListException e = assertThrows(WatchListException.class,
                () -> new DistrFirewallAgent10118().readWatchList(new StringWriter()));
        assertEquals("IP list is empty!", e.getMessage());
    }
}
