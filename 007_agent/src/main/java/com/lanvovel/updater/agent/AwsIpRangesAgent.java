/*
 * Fetches the AWS IP ranges JSON from the agent's URL and turns it into IPv4 and IPv6 ranges
 * tagged with provider "AWS" and each entry's region and service. readWatchList parses the whole
 * body once and logs its syncToken. It then calls readPrefixes for the "prefixes" array and
 * readIpv6Prefixes for the "ipv6_prefixes" array, and passes both lists to saveRanges. A missing
 * array gives an empty list and a warning, not an exception, so saveRanges is still called.
 */
package com.lanvovel.updater.agent;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvovel.updater.agent.range.Range4;
import com.lanvovel.updater.agent.range.Range6;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Agent periodically looks for  AWS IP Ranges (https://ip-ranges.amazonaws.com/ip-ranges.json)
 * and extract IPv6 and IPv4 address prefixes into CIDR notation with assigned AWS Service and Region.
 *
 **/
class AwsIpRangesAgent extends AbstractIpRangesUrlAgent {

    /**
     * Provider label stored in every Range4 and Range6 built by this agent.
     */
    private static final String PROVIDER = "AWS";

    public AwsIpRangesAgent(int agentId, String url) {
        super(agentId, url);
    }

    @Override
    public String getName() {
        return "AWS IP Ranges";
    }

    @Override
    protected void readWatchList(URLConnection connection, Writer out) throws IOException {

        try (BufferedReader reader = getBufferedReader(connection)) {

            // The whole response is parsed in memory, and Gson's getAsJsonObject throws
            // IllegalStateException if the root is not a JSON object.
            JsonObject obj = JsonParser.parseReader(reader).getAsJsonObject();

            if (log.isInfoEnabled()) {
                log.info("syncToken=" + getString(obj, "syncToken"));
            }
            List<Range4> ranges = readPrefixes(obj);
            List<Range6> rangesIpv6 = readIpv6Prefixes(obj);

            // The third argument is "AMAZON"; the Azure, GCP and OCI agents pass null here.
            saveRanges(ranges, rangesIpv6,"AMAZON");
        }
    }

    /**
     * Extract IPv4 prefixes.
     *
     * @param obj top level JSON object
     */
    private List<Range4> readPrefixes(JsonObject obj) {
        // The list is returned even when empty, so the caller never receives null.
        List<Range4> ranges = new ArrayList<>();
        // Gson's getAsJsonArray returns null when the key is absent, which the check below
        // handles; a present key holding a non-array value throws ClassCastException instead.
        JsonArray arr = obj.getAsJsonArray("prefixes");
        if (arr == null) {
            log.warn("No prefixes");
            return ranges;
        }

        for (JsonElement p : arr) {
            // Every element must be a JSON object; region and service are passed to build as read,
            // even when they are null or empty.
            JsonObject pObj = p.getAsJsonObject();
            String region = getString(pObj, "region");
            String svc = getString(pObj, "service");
            String ipv4Prefix = getString(pObj, "ip_prefix");

            // isNotEmpty rejects both null and "", so entries without an ip_prefix are skipped,
            // and a null result from build drops the entry silently.
            if (StringUtils.isNotEmpty(ipv4Prefix)) {
                Range4 r = Range4.build(PROVIDER, region, svc, ipv4Prefix);
                if (r != null) {
                    ranges.add(r);
                }
            }
        }

        return ranges;
    }

    /**
     * Extract IPv6 prefixes.
     *
     * @param obj top level JSON object
     */
    private List<Range6> readIpv6Prefixes(JsonObject obj) {
        List<Range6> ranges = new ArrayList<>();
        // Same scheme as readPrefixes, but the AWS keys differ for IPv6: the array is
        // "ipv6_prefixes" and each entry's field is "ipv6_prefix".
        JsonArray arr = obj.getAsJsonArray("ipv6_prefixes");
        if (arr == null) {
            log.warn("No ipv6_prefixes");
            return ranges;
        }

        for (JsonElement p : arr) {
            JsonObject pObj = p.getAsJsonObject();
            String region = getString(pObj, "region");
            String svc = getString(pObj, "service");
            String ipv6Prefix = getString(pObj, "ipv6_prefix");

            if (StringUtils.isNotEmpty(ipv6Prefix)) {
                Range6 r = Range6.build(PROVIDER, region, svc, ipv6Prefix);
                if (r != null) {
                    ranges.add(r);
                }
            }
        }

        return ranges;
    }

}
