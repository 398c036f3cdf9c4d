/*
 * Counts how router next hops fared in the ARP check: accepted, refused for one of three reasons,
 * or resolved without the ARP test being applied for one of two reasons. Each counter is an
 * AtomicLong, so several threads can record into one instance without locking. toString reads the
 * counters one by one, so its figures are not a single atomic snapshot.
 */
package com.lanvovel.updater.agent.snmp;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Disposition counts for ARP corroboration of router next-hops
 */
public final class NextHopStats {
    private final AtomicLong accepted = new AtomicLong();
    private final AtomicLong noArpEntry = new AtomicLong();
    private final AtomicLong notInSubnet = new AtomicLong();
    private final AtomicLong noNetworkNoMac = new AtomicLong();
    /** next hop resolved but test not applied: no covering ARP cache */
    private final AtomicLong arpSkippedNoCoverage = new AtomicLong();
    /** next hop resolved but test not applied: protocol-learned route */
    private final AtomicLong arpSkippedRouteProto = new AtomicLong();

    public void accepted() {
        accepted.getAndIncrement();
    }

    public void noArpEntry() {
        noArpEntry.getAndIncrement();
    }

    public void notInSubnet() {
        notInSubnet.getAndIncrement();
    }

    public void noNetworkNoMac() {
        noNetworkNoMac.getAndIncrement();
    }

    public void arpSkippedNoCoverage() {
        arpSkippedNoCoverage.getAndIncrement();
    }

    public void arpSkippedRouteProto() {
        arpSkippedRouteProto.getAndIncrement();
    }

    boolean isEmpty() {
        // The OR of the six values is 0 only when every counter is 0, which replaces six separate
        // comparisons.
        return (accepted.get() | noArpEntry.get() | notInSubnet.get() | noNetworkNoMac.get()
                | arpSkippedNoCoverage.get() | arpSkippedRouteProto.get()) == 0L;
    }

    @Override
    public String toString() {
        return "accepted=" + accepted
                + ", refused: no arp entry=" + noArpEntry
                + " not in subnet=" + notInSubnet
                + " no network and no mac=" + noNetworkNoMac
                + "; arp test not applied: no cache coverage=" + arpSkippedNoCoverage
                + " protocol-learned route=" + arpSkippedRouteProto;
    }
}
