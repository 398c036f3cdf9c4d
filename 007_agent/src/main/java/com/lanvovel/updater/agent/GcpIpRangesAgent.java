/*
 * Reads the GCP cloud.json document, whose single "prefixes" array holds entries with a scope, a
 * service and an ipv4Prefix and/or ipv6Prefix. Each non-empty prefix is built into a Range4 or
 * Range6 with provider "GCP". Both lists are saved together once the loop ends.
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
 * Agent periodically looks for Google Cloud Platform (GCP) IP Ranges (https://www.gstatic.com/ipranges/cloud.json)
 * and extracts IPv6 and IPv4 address prefixes into CIDR notation with assigned Service and Region.
 *
 **/
class GcpIpRangesAgent extends AbstractIpRangesUrlAgent {

    private static final String PROVIDER = "GCP";

    public GcpIpRangesAgent(int agentId, String href) {
        super(agentId, href);
    }

    @Override
    public String getName() {
        return "GCP IP Ranges";
    }

    @Override
    protected void readWatchList(URLConnection connection, Writer out) throws IOException {

        try (BufferedReader reader = getBufferedReader(connection)) {

            JsonObject obj = JsonParser.parseReader(reader).getAsJsonObject();
            JsonArray prefixes = obj.getAsJsonArray("prefixes");

            // Returns before saveRanges, so a document without "prefixes" saves nothing this run,
            // whereas the AWS agent still saves empty lists.
            if (prefixes == null) {
                log.warn("No prefixes");
                return;
            }

            if (log.isInfoEnabled()) {
                log.info("syncToken=" + getString(obj, "syncToken")
                        + " creationTime=" + getString(obj, "creationTime")
                        + " prefixes=" + prefixes.size());
            }

            List<Range4> ranges4 = new ArrayList<>();
            List<Range6> ranges6 = new ArrayList<>();

            for (JsonElement p : prefixes) {
                JsonObject pObj = p.getAsJsonObject();
                // GCP's "scope" value is stored as the range's region.
                String region = getString(pObj, "scope");
                String svc = getString(pObj, "service");
                String ipv4Prefix = getString(pObj, "ipv4Prefix");
                String ipv6Prefix = getString(pObj, "ipv6Prefix");

                // The two prefixes are checked independently, so one entry can add to both lists,
                // and an entry with neither adds nothing.
                if (StringUtils.isNotEmpty(ipv4Prefix)) {
                    Range4 r = Range4.build(PROVIDER, region, svc, ipv4Prefix);
                    if (r != null) {
                        ranges4.add(r);
                    }
                }
                if (StringUtils.isNotEmpty(ipv6Prefix)) {
                    Range6 r = Range6.build(PROVIDER, region, svc, ipv6Prefix);
                    if (r != null) {
                        ranges6.add(r);
                    }
                }
            }

            // The third argument is null, as in the Azure and OCI agents.
            saveRanges(ranges4, ranges6,null);
        }
    }

}
