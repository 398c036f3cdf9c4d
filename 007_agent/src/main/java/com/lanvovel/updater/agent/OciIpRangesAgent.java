/*
 * Reads the OCI public IP ranges JSON, which is grouped by region: each "regions" entry has a
 * region name and a "cidrs" array whose items hold a cidr and optional tags. The tags form the
 * service name, and a colon in the cidr sorts it into IPv6, otherwise IPv4. Both lists go to
 * saveRanges once every region is read. Regions without cidrs and items with an empty cidr are
 * skipped, and a missing "regions" array ends the run without saving.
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
 * Agent periodically looks for Oracle Cloud Infrastructure (OCI) IP Ranges (https://docs.cloud.oracle.com/en-us/iaas/tools/public_ip_ranges.json)
 * and extracts IPv6 and IPv4 address prefixes into CIDR notation with assigned OCI Tags and Region.
 *
 **/
class OciIpRangesAgent extends AbstractIpRangesUrlAgent {

    /**
     * Provider label, and also the fallback service name when an item has no tags.
     */
    private static final String PROVIDER = "OCI";

    public OciIpRangesAgent(int agentId, String href) {
        super(agentId, href);
    }

    @Override
    public String getName() {
        return "OCI IP Ranges";
    }

    @Override
    protected void readWatchList(URLConnection connection, Writer out) throws IOException {

        try (BufferedReader reader = getBufferedReader(connection)) {

            JsonObject obj = JsonParser.parseReader(reader).getAsJsonObject();
            JsonArray regionArr = obj.getAsJsonArray("regions");

            if (regionArr == null) {
                log.warn("No regions");
                // Returns before saveRanges, so nothing is saved this run.
                return;
            }

            if (log.isInfoEnabled()) {
                log.info("last_updated_timestamp=" + getString(obj, "last_updated_timestamp")
                        + " regions=" + regionArr.size());
            }

            List<Range4> ranges4 = new ArrayList<>();
            List<Range6> ranges6 = new ArrayList<>();

            for (JsonElement regionElm : regionArr) {

                JsonObject regionObj = regionElm.getAsJsonObject();
                String region = getString(regionObj, "region");

                JsonArray cidrArr = regionObj.getAsJsonArray("cidrs");

                // Skips only this region; the remaining regions are still read.
                if (cidrArr == null) {
                    log.debug("Region " + region + " without cidrs");
                    continue;
                }

                for (JsonElement cidrElm : cidrArr) {

                    JsonObject cidrObj = cidrElm.getAsJsonObject();
                    String cidr = getString(cidrObj, "cidr");

                    if (StringUtils.isEmpty(cidr)) {
                        continue;
                    }

                    JsonArray tagsArr = cidrObj.getAsJsonArray("tags");
                    String service;

                    // Tags are joined with '/', so ["A","B"] gives "A/B"; a missing or empty tags
                    // array gives "OCI".
                    if (tagsArr == null) {
                        service = PROVIDER;
                    } else {

                        // A '/' is added before each tag and the leading one is removed by
                        // substring(1). A single empty tag leaves just "/" of length 1, which also
                        // falls back to "OCI".
                        StringBuilder buf = new StringBuilder();
                        for (JsonElement tag : tagsArr) {
                            buf.append('/').append(tag.getAsString());
                        }
                        service = buf.length() > 1 ? buf.substring(1) : PROVIDER;
                    }

                    // A colon marks an IPv6 cidr; anything else is built as IPv4.
                    if (cidr.indexOf(':') < 0) {
                        Range4 r = Range4.build(PROVIDER, region, service, cidr);
                        if (r != null) {
                            ranges4.add(r);
                        }
                    } else {
                        Range6 r = Range6.build(PROVIDER, region, service, cidr);
                        if (r != null) {
                            ranges6.add(r);
                        }
                    }
                }
            }

            // Called once after all regions, with null as the third argument, as in the Azure and
            // GCP agents.
            saveRanges(ranges4,  ranges6,null);
        }
    }

}
