/*
 * Merges the indicators of queued TAXII collections into one ThreatIndicator per IP address and
 * returns them sorted by address. getThreatIndicators expands IPv4 and IPv6 values, whether single
 * addresses or small CIDR blocks, straight into an address-keyed map. When resolution is on, that
 * map is the resolver's getIpAddresses map, and domains are submitted to the resolver. One
 * remapping function per indicator decides how a newly seen address merges with an existing entry,
 * so duplicates across collections collapse.
 */
package com.lanvovel.updater.agent.taxii;

import com.google.common.net.InetAddresses;
import com.lanvovel.nf2sl.service.util.IP4Range;
import com.lanvovel.nf2sl.service.util.IP6Range;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;
import com.lanvovel.nf2sl.service.util.Int128;
import com.lanvovel.updater.agent.DomainNameResolver;
import com.lanvovel.updater.agent.ThreatIndicator;
import com.lanvovel.updater.agent.stix.Indicator;
import com.lanvovel.updater.agent.stix.IndicatorType;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ThreatIndicatorsBuilder {

    private static final Log log = LogFactory.getLog(ThreatIndicatorsBuilder.class);
    /**
     * Blocks with shorter prefixes are dropped, not expanded, which caps any block at 32 addresses
     * (2^(32-27), 2^(128-123)).
     */
    private final static int MIN_IPV4_MASK = 27;
    private final static int MIN_IPV6_MASK = 123;

    private final List<TaxiiCollection> collectionList = new ArrayList<>();
    private final String agentName;
    private final boolean resolveDomains;
    private final boolean ipv6Support;

    public ThreatIndicatorsBuilder(String agentName, boolean resolveDomains, boolean ipv6Support) {
        this.agentName = agentName;
        this.resolveDomains = resolveDomains;
        this.ipv6Support = ipv6Support;
    }

    public void add(TaxiiCollection col) {
        collectionList.add(col);
    }

    public void addAll(List<? extends TaxiiCollection> list) {
        collectionList.addAll(list);
    }

    public boolean isEmpty() {
        return collectionList.isEmpty();
    }

    public List<ThreatIndicator> getThreatIndicators() {
        int ipv4Cnt = 0;
        int ipv6Cnt = 0;
        int domainCnt = 0;

        Map<InetAddress, ThreatIndicator> indicators;

        // A null resource is legal in try-with-resources and is not closed, so with resolution off
        // this is a plain HashMap run.
        try (DomainNameResolver<ThreatIndicator> resolver =
                     resolveDomains ? new DomainNameResolver<>(ipv6Support) : null) {

            indicators = resolver != null ? resolver.getIpAddresses() : new HashMap<>();

            for (TaxiiCollection col : collectionList) {
                for (Indicator ind : col.getIndicators()) {
                    try {
                        String domainName = (ind.getType() == IndicatorType.DOMAIN) ? ind.getValue() : null;

                        // If the address is already present: an indicator without a role keeps the
                        // old entry and only fills a missing domain. A role is added to an entry
                        // that already has a reputation. Otherwise the entry is replaced by one
                        // carrying this role, reusing the old domain if this indicator has none.
                        // Example: an address first seen without a role, then via domain "x" with
                        // role "malware", becomes a new indicator with domain x and that role.
                        BiFunction<InetAddress, ThreatIndicator, ThreatIndicator> remapping = (ip, oldInd) -> {
                            String domain = domainName;
                            if (oldInd != null) {
                                if (StringUtils.isEmpty(ind.getRole())) {
                                    oldInd.setDomainNameIfNull(domain);
                                    return oldInd;
                                } else if (oldInd.getReputation() != null) {
                                    oldInd.addReputation(ind.getRole());
                                    oldInd.setDomainNameIfNull(domain);
                                    return oldInd;
                                } else if (domain == null) {
                                    domain = oldInd.getDomainName();
                                }
                            }
                            return new ThreatIndicator(ip, domain, col.getId(), ind.getRole());
                        };

                        if (ind.getType() == IndicatorType.DOMAIN) {
                            if (resolver != null) {
                                resolver.submit(ind.getValue(), remapping);
                            }
                            // Domains are counted even when no resolver exists to look them up.
                            domainCnt++;

                        } else if (ind.getType() == IndicatorType.IPV4) {
                            // Counts are per address written, repeats included, so they can exceed
                            // the distinct total logged below.
                            ipv4Cnt += addIPv4Indicators(indicators, remapping, ind.getValue());

                        } else if (ind.getType() == IndicatorType.IPV6) {
                            ipv6Cnt += addIPv6Indicators(indicators, remapping, ind.getValue());

                        } else {
                            log.warn(agentName + ": unexpected indicator type: " + ind);
                        }
                    } catch (Exception e) {
                        // One bad value, such as a literal InetAddresses rejects, is logged and
                        // skipped without ending the run.
                        log.warn(agentName + ": invalid indicator " + ind + ": " + e);
                    }
                }
            }

            if (resolver != null) {
                try {
                    // Lookups are awaited before the map is read. A failure is logged, and the map
                    // is still turned into the result.
                    resolver.waitResolving();
                } catch (Exception e) {
                    log.error(agentName + ": host resolving failed", e);
                }
            }
        }

        List<ThreatIndicator> list = new ArrayList<>(indicators.values());
        list.sort((ind1, ind2) -> InetAddressUtils.compareAddresses(ind1.getIpBytes(), ind2.getIpBytes()));

        log.info(String.format("%s: finished, domain_indicators=%d ipv4_indicators=%d ipv6_indicators=%d total=%s",
                agentName, domainCnt, ipv4Cnt, ipv6Cnt, list.size()));
        return list;
    }

    private static int addIPv4Indicators(Map<InetAddress, ThreatIndicator> indicators,
                                         BiFunction<InetAddress, ThreatIndicator, ThreatIndicator> remapping,
                                         String value) {
        // A slash after at least one character marks CIDR. A value starting with '/' takes the
        // plain branch and fails there, and that error reaches the caller's catch, whereas CIDR
        // errors are logged here at debug.
        int prefixLengthIdx = value.indexOf('/');
        int cnt = 0;

        if (prefixLengthIdx > 0) {
            try {
                int prefixLength = Integer.parseInt(value.substring(1 + prefixLengthIdx));
                String ipStr = value.substring(0, prefixLengthIdx);

                // /32 or any larger prefix is one host. /27 to /31 are walked over the range from
                // subnetToRange.
                if (prefixLength >= 32) {
                    indicators.compute(InetAddresses.forString(ipStr), remapping);
                    cnt++;

                } else if (prefixLength >= MIN_IPV4_MASK) {
                    IP4Range range = InetAddressUtils.subnetToRange(prefixLength, ipStr, prefixLength);
                    for (int ip = range.getLow(); Integer.compareUnsigned(ip, range.getHigh()) <= 0; ip++) {
                        indicators.compute(InetAddressUtils.fromInteger(ip), remapping);
                        cnt++;
                    }
                } else if (log.isTraceEnabled()) log.trace("Prefix length too small: " + value);

            } catch (Exception e) {
                log.debug("Invalid IPv4 CIDR format: " + value);
            }

        } else {
            indicators.compute(InetAddresses.forString(value), remapping);
            cnt++;
        }
        return cnt;
    }

    private static int addIPv6Indicators(Map<InetAddress, ThreatIndicator> indicators,
                                         BiFunction<InetAddress, ThreatIndicator, ThreatIndicator> remapping,
                                         String value) {
        int prefixLengthIdx = value.indexOf('/');
        int cnt = 0;

        if (prefixLengthIdx > 0) {
            try {
                int prefixLength = Integer.parseInt(value.substring(1 + prefixLengthIdx));
                String ipStr = value.substring(0, prefixLengthIdx);

                // Same scheme as IPv4 with 128-bit values: /128 and above is one host, and /123 to
                // /127 are walked with Int128 increments.
                if (prefixLength >= 128) {
                    indicators.compute(InetAddresses.forString(ipStr), remapping);
                    cnt++;

                } else if (prefixLength >= MIN_IPV6_MASK) {
                    IP6Range range = InetAddressUtils.subnetToIpv6Range(prefixLength, ipStr, prefixLength);

                    for (Int128 ip = range.getLow(); ip.compareTo(range.getHigh()) <= 0; ip = ip.increment()) {
                        indicators.compute(InetAddress.getByAddress(ip.toByteArray()), remapping);
                        cnt++;
                    }
                } else if (log.isTraceEnabled()) log.trace("Prefix length too small: " + value);

            } catch (Exception e) {
                log.debug("Invalid IPv6 CIDR format: " + value);
            }

        } else {
            indicators.compute(InetAddresses.forString(value), remapping);
            cnt++;
        }
        return cnt;
    }
}
