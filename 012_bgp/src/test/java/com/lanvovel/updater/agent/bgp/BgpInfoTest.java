/*
 * Exercises BgpInfo directly: routes of one fixed peer and next hop are added and removed, a dump
 * is saved as the baseline, and getDumpDiff is checked for the operations between that baseline
 * and the current routes. The diff helper shortens each operation by reusing BmpAgentTest.text.
 * The last test times awaitDump against dumpDone calls and the device count given to the
 * constructor.
 */
package com.lanvovel.updater.agent.bgp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvovel.nf2sl.service.util.InetAddressUtils;
import com.lanvovel.nf2sl.service.util.Int128;
import com.lanvovel.updater.agent.bgp.entity.AsSequence;
import com.lanvovel.updater.agent.bgp.entity.PeerId;
import com.lanvovel.updater.agent.bgp.entity.PeerKey;
import com.lanvovel.updater.agent.bgp.entity.RouteData;

import java.net.InetAddress;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.opendaylight.yang.gen.v1.urn.ietf.params.xml.ns.yang.ietf.inet.types.rev130715.Ipv4Prefix;

class BgpInfoTest {

    private static final PeerKey PEER = new PeerKey(0x7f000005L, new PeerId((byte) 0, 0, 0x0a000009));
    private static final Int128 NEXT_HOP = new Int128(0L, 0xffff_7f00_0002L);

    /**
     * Every route gets the same peer and next hop and a one-element AS sequence, so routes differ
     * only by prefix and that AS.
     */
    private static void add(BgpInfo info, String prefix, long as) {
        info.addRoute(PEER, new Ipv4Prefix(prefix), NEXT_HOP, new RouteData(0, 0, new AsSequence(new long[] {as}, false), null));
    }

    private static void saveFullDump(BgpInfo info) {
        info.getDump4();
        info.getDump6();
        info.saveDump();
    }

    /**
     * Each operation as "id OPERATION prefix-column AS1".
     */
    private static List<String> diff(BgpInfo info) {
        return info.getDumpDiff().stream().map(op -> {
            String[] v = BmpAgentTest.text(op).split(",");
            // v[0] holds "id OPERATION v0", so cutting at its last space leaves "id OPERATION";
            // v[2] is the prefix column and v[4] the first AS, giving for example "3 SET
            // ffff0a010000 65011".
            return v[0].substring(0, v[0].lastIndexOf(' ')) + " " + v[2] + " " + v[4];
        }).collect(Collectors.toList());
    }

    @Test
    void diffAgainstTheSavedDumpUnsetsBeforeSetsWithIdsRunningOn() {
        BgpInfo info = new BgpInfo(1);
        add(info, "10.1.0.0/16", 65001);
        add(info, "10.2.0.0/16", 65002);
        assertNull(info.getDumpDiff(), "no saved dump yet");
        saveFullDump(info);

        add(info, "10.1.0.0/16", 65011);
        add(info, "10.3.0.0/16", 65003);
        info.removeRoute(PEER, new Ipv4Prefix("10.2.0.0/16"), null, null);
        assertEquals(List.of("1 UNSET ffff0a010000 65001", "2 UNSET ffff0a020000 65002", "3 SET ffff0a010000 65011",
            "4 SET ffff0a030000 65003"), diff(info));
        info.saveDump();

        add(info, "10.4.0.0/16", 65004);
        // The ids go on from 5 after the second save instead of restarting at 1.
        assertEquals(List.of("5 SET ffff0a040000 65004"), diff(info));
    }

    @Test
    void moreOperationsThanTheLimitAskForTheWholeWatchList() {
        BgpInfo info = new BgpInfo(1);
        saveFullDump(info);
        for (int i = 0; i < 100_000; i++) {
            add(info, InetAddressUtils.ip4ToString(0x0a000000 + i) + "/32", 65001);
        }
        assertEquals(100_000, info.getDumpDiff().size());
        // Exactly 100,000 operations still come back as a list; one more makes getDumpDiff return
        // null, which asks for the whole watch list instead.
        add(info, "11.0.0.0/32", 65001);
        assertNull(info.getDumpDiff());
    }

    @Test
    void dumpWaitEndsWhenEveryDeviceIsDoneOrAtTheTimeoutAfterTheLastInitiation() throws Exception {
        BgpInfo info = new BgpInfo(2);
        info.onInitMessage(InetAddress.getLoopbackAddress());
        info.dumpDone();
        long start = System.nanoTime();
        info.awaitDump(1);
        // One of the two devices counted by the constructor has not called dumpDone, so the wait
        // runs to its 1 s timeout; the bound of 900 ms leaves some slack below it.
        assertTrue(System.nanoTime() - start >= 900_000_000L, "one device has not finished: waits for the timeout");

        info.dumpDone();
        start = System.nanoTime();
        info.awaitDump(60);
        assertTrue(System.nanoTime() - start < 1_000_000_000L);
    }
}
