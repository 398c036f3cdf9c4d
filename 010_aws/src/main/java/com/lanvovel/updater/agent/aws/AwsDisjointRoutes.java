/*
 * Adapts DisjointRoutes to AWS routes. The two build hooks create AwsRoute and AwsRoute6 pieces
 * covering a low-to-high address range, and compareRoutes gives overlapping routes a fixed order.
 */
package com.lanvovel.updater.agent.aws;

import com.lanvovel.nf2sl.service.util.Int128;
import com.lanvovel.updater.agent.aws.entity.AwsRoute;
import com.lanvovel.updater.agent.aws.entity.AwsRoute6;
import com.lanvovel.updater.agent.aws.entity.Route;
import com.lanvovel.updater.agent.routes.DisjointRoutes;

public class AwsDisjointRoutes extends DisjointRoutes<Route<?>, AwsRoute, AwsRoute6> {

    @Override
    protected AwsRoute buildRoute4(AwsRoute route, int low, int high) {
        return AwsRoute.build(route, low, high);
    }

    @Override
    protected AwsRoute6 buildRoute6(AwsRoute6 route, Int128 low, Int128 high) {
        return AwsRoute6.build(route, low, high);
    }

    @Override
    protected int compareRoutes(Route<?> r1, Route<?> r2) {
        // Routes are ordered by rank, then destination resource type ordinal, then destination
        // resource ID, so ties always break the same way.
        int cmp = Integer.compare(r1.getRank(), r2.getRank());
        if (cmp != 0) {
            return cmp;
        }
        cmp = Integer.compare(r1.getDstResourceType().ordinal(), r2.getDstResourceType().ordinal());
        if (cmp != 0) {
            return cmp;
        }
        return r1.getDstResourceId().compareTo(r2.getDstResourceId());
    }
}
