/*
 * Holds one address seen in a feed, together with an optional domain and one or more reputation
 * labels. A single label is kept in reputation. Once a second distinct label arrives,
 * reputationMap takes over, keyed by the lower-cased label so that case variants collapse.
 * getAllReputations joins the domain and the labels with ';'.
 */
package com.lanvovel.updater.agent;

import com.google.common.net.InetAddresses;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The container for storing threat indicator data gathered from various sources.
 */
public class ThreatIndicator {

    private final static char REPUTATION_SEPARATOR = ';';

    private final String ip;
    private final byte[] addr;
    private final String feedName;
    private String reputation;
    private Map<String, String> reputationMap;
    private String domainName;

    public ThreatIndicator(InetAddress addr, String domainName, String feedName, String reputation) {
        if(feedName == null) {
            throw new IllegalArgumentException("name is required");
        }

        this.ip = InetAddresses.toAddrString(addr);
        this.addr = addr.getAddress();
        this.domainName = domainName;
        this.feedName = feedName;
        // An empty reputation is stored as null, so addReputation treats it as absent.
        this.reputation = StringUtils.defaultIfEmpty(reputation, null);
    }

    public String getIp() {
        return ip;
    }

    public byte[] getIpBytes() {
        // Returns the stored array itself, so changes made by a caller affect this indicator.
        return addr;
    }

    public String getFeedName() {
        return feedName;
    }

    public String getReputation() {
        return reputation;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainNameIfNull(String domainName) {
        if(this.domainName == null) {
            this.domainName = domainName;
        }
    }

    public String getAllReputations() {
        if(reputationMap == null) {
            if(domainName != null) {
                return reputation != null
                        ? domainName + REPUTATION_SEPARATOR + reputation
                        : domainName;
            }
            return reputation;
        }
        StringBuilder buf = new StringBuilder();
        if(domainName != null) {
            buf.append(domainName).append(REPUTATION_SEPARATOR);
        }
        // Labels are sorted in natural String order, which puts upper case first. With domain
        // "ex.com" and reputations "Malware", "botnet", "MALWARE" added in turn, the result is
        // "ex.com;MALWARE;botnet", because the later "MALWARE" replaced "Malware" under the same
        // key.
        reputationMap.values()
                .stream()
                .sorted()
                .forEach(r -> buf.append(r).append(REPUTATION_SEPARATOR));

        // Drops the trailing separator.
        return buf.length() > 0 ? buf.substring(0, buf.length()-1) : reputation;
    }

    public void addReputation(String reputation) {
        if(this.reputation == null) {
            this.reputation = reputation;
        } else {
            if(reputationMap == null) {
                // Repeating the only label, in any case, changes nothing and creates no map.
                if(reputation.equalsIgnoreCase(this.reputation)) {
                    return;
                }
                reputationMap = new HashMap<>();
                reputationMap.put(this.reputation.toLowerCase(), this.reputation);
            }
            reputationMap.put(reputation.toLowerCase(), reputation);
        }
    }
}
