/*
 * Holds one APIC subnet entry, taking the tenant and BD name from its dn and an IPv4 range from
 * its CIDR string.
 */
package com.lanvovel.updater.agent.aci;

import com.lanvovel.nf2sl.service.util.IP4Range;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;
import com.lanvovel.updater.agent.routes.IRoute;

import org.apache.commons.lang3.StringUtils;

public class BDSubnet implements IRoute<IP4Range> {

    private final String tenant;
    private final String bdName;
    private final String subnet;
    private final IP4Range range;

    public BDSubnet(String dn, String subnet) {
        tenant = StringUtils.substringBetween(dn, "/tn-", "/");
        bdName = StringUtils.substringBetween(dn, "/BD-", "/");
        this.subnet = subnet;
        // Strings containing ':' get no range, so getRank may only be called on subnets that have
        // one.
        this.range = subnet.indexOf(':') < 0 ? InetAddressUtils.cidrToRange(subnet) : null;
    }

    public String getTenant() {
        return tenant;
    }

    public String getBdName() {
        return bdName;
    }

    public String getSubnet() {
        return subnet;
    }

    @Override
    public IP4Range getRange() {
        return range;
    }

    public int getRank() {
        return range.getIndex();
    }

    @Override
    public String toString() {
        return "{tenant='" + tenant + "', bdName='" + bdName + "', subnet='" + subnet + "'}";
    }
}
