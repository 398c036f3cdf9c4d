/*
 * Fills in the hooks of the shared DisjointRoutes for VNet peering routes. For each overlap, the
 * class copies a route onto a smaller IPv4 or IPv6 piece and orders two routes to decide which one
 * keeps that piece. Every copy keeps the source route's ids, rank and both hashes.
 */
package com.lanvovel.updater.agent.azure;

import com.lanvovel.nf2sl.service.util.IP4Range;
import com.lanvovel.nf2sl.service.util.IP6Range;
import com.lanvovel.nf2sl.service.util.Int128;
import com.lanvovel.updater.agent.azure.entity.Route;
import com.lanvovel.updater.agent.azure.entity.VNetRoute;
import com.lanvovel.updater.agent.azure.entity.VNetRouteIPv6;
import com.lanvovel.updater.agent.routes.DisjointRoutes;

/**
 * Makes the peering routes of a VNet disjoint: where ranges overlap, the route of the lower rank
 * wins, then the lower remote VNet id.
 */
public final class VNetDisjointRoutes extends DisjointRoutes<Route<?>, VNetRoute, VNetRouteIPv6> {

    @Override
    protected VNetRoute buildRoute4(VNetRoute route, int low, int high) {
        // The copy keeps the network ids and rank over the piece low..high, and the rank is also
        // given to the IP4Range.
        final VNetRoute r = new VNetRoute(route.getNetworkId(), route.getRemoteNetworkId(),
                new IP4Range(route.getRank(), low, high), route.getRank());
        // The hashes are not constructor arguments, so they are copied afterwards; without this
        // the pieces would lose them.
        r.setNetworkHash(route.getNetworkHash());
        r.setRemoteNetworkHash(route.getRemoteNetworkHash());
        return r;
    }

    @Override
    protected VNetRouteIPv6 buildRoute6(VNetRouteIPv6 route, Int128 low, Int128 high) {
        final VNetRouteIPv6 r = new VNetRouteIPv6(route.getNetworkId(), route.getRemoteNetworkId(),
                new IP6Range(route.getRank(), low, high), route.getRank());
        r.setNetworkHash(route.getNetworkHash());
        r.setRemoteNetworkHash(route.getRemoteNetworkHash());
        return r;
    }

    @Override
    protected int compareRoutes(Route<?> r1, Route<?> r2) {
        // Ranks 1 and 2 compare negative, so the rank-1 route sorts first; with equal ranks, the
        // remote VNet ids are compared as strings.
        final int cmp = Integer.compare(r1.getRank(), r2.getRank());
        return cmp != 0 ? cmp : r1.getRemoteNetworkId().compareTo(r2.getRemoteNetworkId());
    }
}
