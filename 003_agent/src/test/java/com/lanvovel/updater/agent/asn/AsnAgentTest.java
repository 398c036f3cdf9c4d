/*
 * Serves a GeoLite2-style ASN zip and checks that the parent AsnAgent reads it while each child
 * writes one address family as start,end,ASN rows. The parent reads before the children and
 * finishes after them. A second test shows that init refuses the default URL when none is set.
 */
package com.lanvovel.updater.agent.asn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanvovel.nf2sl.data.dto.LogLevel;
import com.lanvovel.updater.agent.AgentConfigurationException;
import com.lanvovel.updater.agent.AgentOperation;
import com.lanvovel.updater.agent.FeedServer;

import java.io.StringWriter;

import org.apache.commons.io.output.NullWriter;
import org.junit.jupiter.api.Test;

class AsnAgentTest {

    @Test
    void parentReadsTheZipAndChildrenWriteIpv4AndIpv6Blocks() throws Exception {
        final String header = "network,autonomous_system_number,autonomous_system_organization\n";
        try (FeedServer feeds = new FeedServer()) {
            final AsnAgent parent = new AsnAgent();
            // The IPv6 entry precedes the IPv4 one in the zip, yet each child still gets its own
            // family.
            FeedServer.setUrl(parent, feeds.serve("/asn.zip", FeedServer.zip(
                    "GeoLite2-ASN-CSV_20261215/GeoLite2-ASN-Blocks-IPv6.csv", header
                            + "2001:db8::/32,64502,Example C\n",
                    "GeoLite2-ASN-CSV_20261215/GeoLite2-ASN-Blocks-IPv4.csv", header
                            + "198.51.100.0/25,64500,\"Example A, Inc.\"\n"
                            + "198.51.100.128/25,64500,\"Example A, Inc.\"\n"
                            + "203.0.113.0/24,4200000000,Example B\n")));
            parent.init(AgentOperation.RUN_NOW);
            // The parent's own list is discarded, and the children read what it prepared before
            // finish is called.
            parent.readWatchList(NullWriter.INSTANCE);

            final StringWriter ipv4 = new StringWriter();
            new AsnChildAgent().readWatchList(ipv4);
            final StringWriter ipv6 = new StringWriter();
            new AsnIPv6ChildAgent().readWatchList(ipv6);
            parent.finish();

            // neighbouring networks of one ASN merge; a 32-bit ASN stays unsigned
            assertEquals("198.51.100.0,198.51.100.255,64500\n203.0.113.0,203.0.113.255,4200000000\n",
                    ipv4.toString());
            assertEquals("2001:db8::,2001:db8:ffff:ffff:ffff:ffff:ffff:ffff,64502\n",
                    ipv6.toString());
        }
    }

    @Test
    void defaultUrlWithPlaceholderKeyIsRefusedWithANotice() {
        final AgentConfigurationException e = assertThrows(AgentConfigurationException.class,
                () -> new AsnAgent().init(AgentOperation.RUN_NOW));
        assertEquals(LogLevel.NOTICE, e.getLevel());
    }
}
