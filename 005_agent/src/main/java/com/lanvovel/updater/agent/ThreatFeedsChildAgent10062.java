/*
 * Base for agents under the parent with id 1006217, ThreatFeedsAgent10062. They write
 * "ip,feed,reputation" CSV lines from whatever ThreatContext holds when they run. Two sources are
 * read in order: first the threat indicator list, then every per-feed map of raw address bytes to
 * reputation. A subclass chooses which addresses it writes through isApplicable. Data exists only
 * after the parent's readWatchList has filled the context and before finish clears it.
 */
package com.lanvovel.updater.agent;

import com.google.common.net.InetAddresses;
import com.lanvovel.nf2sl.service.exception.NfiException;

import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

abstract class ThreatFeedsChildAgent10062 extends ParentAwareAgent {
    private static final int MODULE_ID = 10062;

    public Integer getParentId() {
        return 1006217;
    }

    public int getModuleId() {
        return MODULE_ID;
    }

    /**
     * This is called with the raw address bytes of each candidate. Only addresses for which it
     * returns true are written.
     */
    protected abstract boolean isApplicable(byte[] ip);

    public void readWatchList(Writer out) throws IOException {
        List<ThreatIndicator> indicators = ThreatContext.getIndicators();
        // The list is null when the parent has stored no indicators. Then only the feed maps are
        // written.
        if (indicators != null) {
            for (ThreatIndicator ind : indicators) {
                if (isApplicable(ind.getIpBytes())) {
                    out.write(ind.getIp());
                    out.write(',');
                    out.write(ThreatFeedAgent.escapeCsv(StringUtils.abbreviate(ind.getFeedName(), AdditionalThreatFeedsAgent.MAX_NAME_LENGTH)));
                    out.write(',');

                    // A non-empty reputation is cut to MAX_REPUTATION_LENGTH and escaped. An empty
                    // one is replaced by the default, which init already escaped.
                    String reputation = ind.getAllReputations();
                    out.write(StringUtils.isNotEmpty(reputation)
                            ? ThreatFeedAgent.escapeCsv(StringUtils.abbreviate(reputation, ThreatFeedsAgent10062.MAX_REPUTATION_LENGTH))
                            : ThreatContext.getDefaultReputation());
                    out.write('\n');
                }
            }
        }
        // These maps also hold the zero-address entries that the parent records for failed feeds.
        Map<String, Map<byte[], String>> reputationMap = ThreatContext.getFeedAddrReputationMap();
        if (reputationMap != null) {
            reputationMap.forEach((name, map) -> {
                String feedName = ThreatFeedAgent.escapeCsv(name);
                map.forEach((ip, rep) -> {
                    if (isApplicable(ip)) {
                        try {
                            // toAddrString prints the compact form: dotted IPv4, or shortened IPv6
                            // such as "::1".
                            out.write(InetAddresses.toAddrString(InetAddress.getByAddress(ip)));
                            out.write(',');
                            out.write(feedName);
                            out.write(',');

                            out.write(StringUtils.isNotEmpty(rep)
                                    ? ThreatFeedAgent.escapeCsv(StringUtils.abbreviate(rep, ThreatFeedsAgent10062.MAX_REPUTATION_LENGTH))
                                    : ThreatContext.getDefaultReputation());
                            out.write('\n');
                        } catch (IOException e) {
                            // forEach lambdas cannot throw IOException, so it is wrapped in an
                            // unchecked NfiException. That stops the remaining entries.
                            throw new NfiException("WatchList write failed: " + e.getMessage(), e);
                        }
                    }
                });
            });
        }
    }
}
