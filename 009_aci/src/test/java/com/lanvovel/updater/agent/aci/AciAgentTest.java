/*
 * Runs AciAgent directly against a local APIC server, checks the list it writes, and checks that a
 * blank APIC URI is rejected at init.
 */
package com.lanvovel.updater.agent.aci;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanvovel.nf2sl.service.entity.CustomParameter;
import com.lanvovel.stubs.apic.ApicStandIn;
import com.lanvovel.updater.agent.AgentConfigurationException;
import com.lanvovel.updater.agent.AgentOperation;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AciAgentTest {

    @TempDir
    Path dir;

    /**
     * Takes the agent's own parameter list, sets the first three entries to the URI, user and
     * password, and hands the list back through updateCustomParams.
     */
    private static AciAgent agent(String uri, String user, String password) {
        AciAgent agent = new AciAgent();
        List<CustomParameter> params = agent.getCustomParams();
        params.get(0).setValue(uri);
        params.get(1).setValue(user);
        params.get(2).setValue(password);
        agent.updateCustomParams(params);
        return agent;
    }

    @Test
    void nestedAndOverlappingSubnetsAreDroppedIpv6SkippedAndNamesCut() throws Exception {
        Path subnets = dir.resolve("subnets.json");
        // Zeta/copy and Research/lab give the same /24, inner lies inside outer, and the last
        // entry has long names.
        Files.writeString(subnets, """
                [{"tenant": "Zeta", "bd": "copy", "ip": "192.168.10.1/24"},
                 {"tenant": "Research", "bd": "lab", "ip": "192.168.10.1/24"},
                 {"tenant": "Research", "bd": "lab-v6", "ip": "2001:db8:10::1/64"},
                 {"tenant": "Finance", "bd": "inner", "ip": "10.1.200.1/24"},
                 {"tenant": "Finance", "bd": "outer", "ip": "10.1.0.1/16"},
                 {"tenant": "Finance", "bd": "next", "ip": "10.2.0.1/16"},
                 {"tenant": "A tenant with a rather long name", "bd": "a bridge domain with a long name",
                  "ip": "172.16.0.1/12"}]""");
        ApicStandIn apic = new ApicStandIn(0, subnets, "admin", "apic").start();
        try {
            AciAgent agent = agent("http://127.0.0.1:" + apic.getPort(), "admin", "apic");
            agent.init(AgentOperation.RUN_NOW);
            StringWriter out = new StringWriter();
            agent.readWatchList(out);
            // Rows are sorted by network address, and one row is kept for the duplicate /24
            // (Research lab). inner and the IPv6 subnet are gone. Both long names are cut to their
            // first 28 characters followed by "...".
            assertEquals("""
                    "10.1.0.0","16","outer","Finance"
                    "10.2.0.0","16","next","Finance"
                    "172.16.0.0","12","a bridge domain with a long ...","A tenant with a rather long ..."
                    "192.168.10.0","24","lab","Research"
                    """, out.toString());
        } finally {
            apic.stop();
        }
    }

    @Test
    void theApicUriIsRequired() {
        // A URI of a single space counts as missing.
        AciAgent agent = agent(" ", "admin", "apic");
        assertThrows(AgentConfigurationException.class, () -> agent.init(AgentOperation.RUN_NOW));
    }
}
