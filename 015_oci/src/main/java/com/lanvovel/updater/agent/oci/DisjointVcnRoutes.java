/*
 * Supplies the DisjointRoutes hooks for VCN routes. A route is rebuilt over a given min..max
 * range, keeping its source, destination and rank. Routes are ordered by rank and then by
 * destination, treated as an unsigned long.
 */
package com.lanvovel.updater.agent.oci;

import com.lanvovel.nf2sl.service.util.IP4Range;
import com.lanvovel.nf2sl.service.util.IP6Range;
import com.lanvovel.nf2sl.service.util.Int128;
import com.lanvovel.updater.agent.oci.entity.Route;
import com.lanvovel.updater.agent.oci.entity.Route4;
import com.lanvovel.updater.agent.oci.entity.Route6;
import com.lanvovel.updater.agent.routes.DisjointRoutes;

public final class DisjointVcnRoutes extends DisjointRoutes<Route<?>, Route4, Route6> {

    @Override
    protected Route4 buildRoute4(Route4 route, int min, int max) {
        assert Integer.compareUnsigned(min, max) <= 0;
        // The rank is stored twice: once in the range and once on the route itself.
        return new Route4(route.getSource(), route.getDest(), new IP4Range(route.getRank(), min, max), route.getRank());
    }

    @Override
    protected Route6 buildRoute6(Route6 route, Int128 min, Int128 max) {
        assert min.compareTo(max) <= 0;
        return new Route6(route.getSource(), route.getDest(), new IP6Range(route.getRank(), min, max), route.getRank());
    }

    @Override
    protected int compareRoutes(Route<?> r1, Route<?> r2) {
        int cmp = Integer.compare(r1.getRank(), r2.getRank());
        // Unsigned comparison puts a destination with the top bit set, such as -1L, after 1L
        // rather than before it.
        return cmp != 0 ? cmp : Long.compareUnsigned(r1.getDest(), r2.getDest());
    }

}
