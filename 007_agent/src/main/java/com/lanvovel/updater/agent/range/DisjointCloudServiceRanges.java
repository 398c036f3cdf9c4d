/*
 * Adapts cloud service ranges to DisjointRoutes. The two build hooks make a Range4 or Range6 with
 * new bounds that keeps an existing range's provider, region, service and rank. compareRoutes
 * gives an ordering among ranges.
 */
package com.lanvovel.updater.agent.range;

import com.lanvovel.nf2sl.service.util.Int128;
import com.lanvovel.updater.agent.routes.DisjointRoutes;

import org.apache.commons.lang3.Strings;

public class DisjointCloudServiceRanges extends DisjointRoutes<AbstractRange<?>, Range4, Range6> {

    @Override
    protected Range4 buildRoute4(Range4 route, int low, int high) {
        return Range4.build(route, low, high);
    }

    @Override
    protected Range6 buildRoute6(Range6 route, Int128 low, Int128 high) {
        return Range6.build(route, low, high);
    }

    /**
     * Orders by rank first, then case-sensitively by provider, service name and region. The assert
     * requires that two ranges never match on all four keys, so with assertions enabled a full tie
     * fails here.
     */
    @Override
    protected int compareRoutes(AbstractRange<?> r1, AbstractRange<?> r2) {
        int cmp = Integer.compare(r1.getRank(), r2.getRank());
        if (cmp != 0) return cmp;
        cmp = Strings.CS.compare(r1.getProvider(), r2.getProvider());
        if (cmp != 0) return cmp;
        cmp = Strings.CS.compare(r1.getServiceName(), r2.getServiceName());
        if (cmp != 0) return cmp;
        cmp = Strings.CS.compare(r1.getRegion(), r2.getRegion());
        assert cmp != 0;
        return cmp;
    }
}
