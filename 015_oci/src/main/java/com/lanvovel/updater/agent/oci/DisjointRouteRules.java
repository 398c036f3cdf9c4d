/*
 * Supplies the per-type hooks that DisjointRoutes needs for route rules. A rule is rebuilt over a
 * given min..max range, keeping its destination id and rank. Rules are ordered by rank first and
 * then by destination id.
 */
package com.lanvovel.updater.agent.oci;

import com.lanvovel.nf2sl.service.util.IP4Range;
import com.lanvovel.nf2sl.service.util.IP6Range;
import com.lanvovel.nf2sl.service.util.Int128;
import com.lanvovel.updater.agent.oci.entity.RouteRule;
import com.lanvovel.updater.agent.oci.entity.RouteRuleIPv4;
import com.lanvovel.updater.agent.oci.entity.RouteRuleIPv6;
import com.lanvovel.updater.agent.routes.DisjointRoutes;

public final class DisjointRouteRules extends DisjointRoutes<RouteRule<?>, RouteRuleIPv4, RouteRuleIPv6> {

    @Override
    protected RouteRuleIPv4 buildRoute4(RouteRuleIPv4 route, int min, int max) {
        // The rank goes into the new IP4Range, and the destination id is carried over unchanged.
        return new RouteRuleIPv4(route.getDestId(), new IP4Range(route.getRank(), min, max));
    }

    @Override
    protected RouteRuleIPv6 buildRoute6(RouteRuleIPv6 route, Int128 min, Int128 max) {
        return new RouteRuleIPv6(route.getDestId(), new IP6Range(route.getRank(), min, max));
    }

    @Override
    protected int compareRoutes(RouteRule<?> r1, RouteRule<?> r2) {
        // Lower rank sorts first. For example, ranks 2 and 5 give a negative result whatever the
        // destination ids are; only equal ranks reach the destination id comparison.
        int cmp = Integer.compare(r1.getRank(), r2.getRank());
        return cmp != 0 ? cmp : r1.getDestId().compareTo(r2.getDestId());
    }
}
