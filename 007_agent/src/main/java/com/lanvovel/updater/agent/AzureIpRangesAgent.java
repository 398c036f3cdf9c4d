/*
 * Collects Azure service-tag IP ranges in one of two modes, chosen by whether hrefPattern is null.
 * With a pattern, the configured URL is read as a page and scanned line by line for a download
 * link. An inner AzureIpRangesDownloadAgent fetches that link, runs under this agent's id and
 * name, and sends its body back into readIpRanges. Without a pattern, the configured URL's body is
 * parsed directly as the JSON file. readIpRanges sorts every address prefix into IPv4 or IPv6 by
 * whether it contains a colon, then saves both lists.
 */
package com.lanvovel.updater.agent;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.updater.agent.range.Range4;
import com.lanvovel.updater.agent.range.Range6;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Agent periodically looks for Azure IP Ranges (https://www.microsoft.com/en-us/download/details.aspx?id=57063)
 * and extract IPv6 and IPv4 address prefixes into CIDR notation with assigned Azure Service and Region.
 *
 **/
class AzureIpRangesAgent extends AbstractIpRangesUrlAgent {

    private static final String PROVIDER = "Azure";

    /**
     * Volatile so a value set through setHrefPattern from another thread is seen by later runs;
     * null selects direct JSON parsing.
     */
    private volatile String hrefPattern;

    public AzureIpRangesAgent(int agentId, String url, String hrefPattern) {
        super(agentId, url);
        setHrefPattern(hrefPattern);
    }

    public void setHrefPattern(String hrefPattern) {
        this.hrefPattern = hrefPattern;
    }

    @Override
    public String getName() {
        return "Azure IP Ranges";
    }

    @Override
    protected void readWatchList(URLConnection connection, Writer out) throws IOException {
        if (hrefPattern != null) {
            String href = getDownloadHref(connection);
            log.info("Downloading from " + href);
            IAgent agent = new AzureIpRangesDownloadAgent(href);
            // The nested agent opens its own connection to href, and its readWatchList saves
            // ranges through readIpRanges rather than writing to out.
            agent.readWatchList(out);
            agent.finish();
        } else {
            readIpRanges(connection);
        }
    }

    /**
     * Match the source lines against RegEx. The {@code href} is the whole match if the pattern has no groups,
     * the first group if it has one group, otherwise the group named "href".
     *
     * @param connection the HTTP connection
     * @return The parsed HREF string
     * @throws WatchListException if no line matches
     */
    private String getDownloadHref(URLConnection connection) throws IOException {

        // The pattern is compiled on every call, so an invalid regex fails with
        // PatternSyntaxException before any line is read.
        Pattern p = Pattern.compile(hrefPattern);

        try (BufferedReader reader = getBufferedReader(connection)) {
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher m = p.matcher(line);
                // find searches anywhere within a line, and the first matching line wins. For
                // example, the pattern href="([^"]+\.json)" has one group, so group(1) returns the
                // URL without quotes. A pattern with two or more groups must define a group named
                // "href", or group("href") throws IllegalArgumentException.
                if (m.find()) {
                    switch (m.groupCount()) {
                        case 0:
                            return m.group();
                        case 1:
                            return m.group(1);
                        default:
                            return m.group("href");
                    }
                }
            }
        }

        // Reached only when the stream ends without any line matching.
        throw new WatchListException("Download link is not found. Please verify URL and pattern values.");
    }

    /**
     * Agent extract list of ranges from Azure downloadable JSON file.
     *
     */
    private void readIpRanges(URLConnection connection) throws IOException {

        List<Range4> ranges4 = new ArrayList<>();
        List<Range6> ranges6 = new ArrayList<>();

        try (Reader reader = getBufferedReader(connection)) {
            // The root must contain a "values" array, and each value a "properties" object,
            // because neither is checked for null below.
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            JsonArray values = root.getAsJsonArray("values");

            if (log.isInfoEnabled()) {
                String ver = getString(root, "changeNumber");
                String cloud = getString(root, "cloud");
                log.info(String.format("Reading %s cloud, ver=%s, values=%d", cloud, ver, values.size()));
            }

            for (JsonElement v : values) {
                JsonObject obj = v.getAsJsonObject();
                JsonObject props = obj.getAsJsonObject("properties");
                JsonArray prefixes = props.getAsJsonArray("addressPrefixes");

                // Values with no prefixes add nothing and skip the region and service lookups.
                if (prefixes == null || prefixes.isEmpty()) {
                    continue;
                }

                String region = getString(props, "region");
                String service = getString(props, "systemService");

                // Fallback service name: the value's "name" with its last dot-suffix removed, for
                // example "AzureCloud.eastus" becomes "AzureCloud", provided the region is not
                // empty.
                if (StringUtils.isEmpty(service)) {
                    service = removeSuffix(getString(obj, "name"), region);
                }

                for (JsonElement p : prefixes) {
                    String cidr = p.getAsString();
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
        }
        // Called after the reader is closed, with both lists complete.
        saveRanges(ranges4, ranges6, null);
    }

    /**
     * Only checks that suffix is non-empty and never compares its text: everything from the last
     * dot is dropped. A name with no dot, or whose only dot is at index 0 such as ".x", is
     * returned unchanged.
     */
    private static String removeSuffix(String name, String suffix) {
        if (StringUtils.isNotEmpty(suffix) && StringUtils.isNotEmpty(name)) {
            int dotIdx = name.lastIndexOf('.');
            if (dotIdx > 0) {
                return name.substring(0, dotIdx);
            }
        }
        return name;
    }

    /**
     * The downloader agent
     */
    private class AzureIpRangesDownloadAgent extends UrlAgent {

        /**
         * Created for each run from the href found on the page, using the outer agent's id.
         */
        private AzureIpRangesDownloadAgent(String href) {
            super(AzureIpRangesAgent.this.getId(), 0, 0, href);
        }

        @Override
        public String getName() {
            return AzureIpRangesAgent.this.getName();
        }

        @Override
        public String getDefaultCronExpr() {
            // No schedule of its own; it is only created and run from the outer readWatchList.
            return null;
        }

        @Override
        protected void readWatchList(URLConnection connection, Writer out) throws IOException {
            // Delegates to the outer parser so both modes share the same parsing and saving.
            AzureIpRangesAgent.this.readIpRanges(connection);
        }
    }

}
