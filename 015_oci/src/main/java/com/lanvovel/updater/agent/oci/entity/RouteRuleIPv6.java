/*
 * Specialises the generic route rule for IPv6 destination ranges: the rank is the range's own
 * index, and the printed form shows the shortened destination id, that rank and the range bounds.
 */
package com.lanvovel.updater.agent.oci.entity;

import com.lanvovel.nf2sl.service.util.IP6Range;
import com.lanvovel.updater.agent.oci.OciAgentUtils;

public final class RouteRuleIPv6 extends RouteRule<IP6Range> {

    public RouteRuleIPv6(String destId, IP6Range range) {
        super(destId, range);
    }

    @Override
    public int getRank() {
        return range.getIndex();
    }

    @Override
    public String toString() {
        return "Rule6{destId=" + OciAgentUtils.truncateOcid(destId) +
                ", rank=" + range.getIndex() +
                ", range=[" + range.getLow() +
                ", " + range.getHigh() +
                "]}";
    }

}
