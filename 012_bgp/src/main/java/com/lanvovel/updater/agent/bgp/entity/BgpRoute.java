/*
 * Immutable route record that ties a device IP, held as a long, and a 128-bit next hop and a
 * prefix to the route's data.
 */
package com.lanvovel.updater.agent.bgp.entity;

import com.lanvovel.nf2sl.service.util.Int128;

public final class BgpRoute<P extends IpPrefix>
{
    private final long deviceIp;
    private final Int128 nextHop;
    private final P prefix;
    private final RouteData data;

    public BgpRoute(long deviceIp, Int128 nextHop, P prefix, RouteData data) {
        this.deviceIp = deviceIp;
        this.nextHop = nextHop;
        this.prefix = prefix;
        this.data = data;
    }

    public long getDeviceIp() {
        return deviceIp;
    }

    public Int128 getNextHop() {
        return nextHop;
    }

    public P getPrefix() {
        return prefix;
    }

    public RouteData getData() {
        return data;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        BgpRoute<?> bgpRoute = (BgpRoute<?>) o;

        // Identity is device IP, next hop and prefix only: two routes with different data are
        // equal and share a hash, so the data can change without changing the key.
        if (deviceIp != bgpRoute.deviceIp)
            return false;
        if (!nextHop.equals(bgpRoute.nextHop))
            return false;
        return prefix.equals(bgpRoute.prefix);
    }

    @Override
    public int hashCode() {
        int result;
        // Folds the 64-bit device IP to 32 bits by XOR of its high and low halves, as
        // Long.hashCode does.
        result = (int) (deviceIp ^ (deviceIp >>> 32));
        result = 31 * result + nextHop.hashCode();
        result = 31 * result + prefix.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "route{" +
                "devIp=" + deviceIp +
                ", nh=" + nextHop +
                ", prefix=" + prefix +
                ", data=" + data +
                '}';
    }
}
