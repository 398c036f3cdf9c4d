/*
 * Collects IPv4 addresses from several configured threat feeds and writes each one as an
 * "ip,feedName" CSV line. The outer agent supplies its ids, a daily 21:00:00 six-field cron
 * default, and five custom parameters read back by position. buildThreatFeedAgent turns each
 * configured name/URL/pattern triple into an inner feed agent. Each inner agent downloads its URL
 * and gathers the addresses into a sorted, duplicate-free set. It writes the set out, or throws if
 * the feed yielded nothing. Failed feeds and threat indicators are written by the two overrides in
 * the same CSV shape.
 */
package com.lanvovel.updater.agent;

import com.lanvovel.nf2sl.service.entity.CustomParameter;
import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.nf2sl.service.util.ByteUtils;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.net.URLConnection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiFunction;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;

public class ThreatFeedsAgent10051 extends AdditionalThreatFeedsAgent {
    private static final int MODULE_ID = 10051;
    private static final int WL_ID = 1;
    private static final int AGENT_ID = 100511;

    public ThreatFeedsAgent10051() {
        super(false);
    }

    @Override
    public int getId() {
        return AGENT_ID;
    }

    @Override
    public String getName() {
        return "Additional Security Threat Feeds IP addresses";
    }

    @Override
    public int getModuleId() {
        return MODULE_ID;
    }

    @Override
    public int getWatchListId() {
        return WL_ID;
    }

    public String getDefaultCronExpr() {
        return "0 0 21 * * *";
    }

    public List<CustomParameter> getCustomParams() {
        // The ids 1 to 5 fix the order that updateCustomParams reads back by index.
        return List.of(buildEnableFeedErrorReportingParam(1),
                    buildOtxUrlParam(2),
                    buildOtxKeyParam(3),
                    buildOtxLimitParam(4),
                    buildResolveDomainsParam(5));
    }

    public void updateCustomParams(List<CustomParameter> params) {
        if (params == null) {
            return;
        }
        // The list must hold exactly five parameters in getCustomParams order. A null list is a
        // no-op that keeps the current settings.
        if (params.size() != 5) {
            throw new IllegalArgumentException("Invalid parameters count: " + params.size());
        }
        boolean enableReporting = getEnableFeedErrorReportingParam(params.get(0));
        String otxUrl = getOtxUrlParam(params.get(1));
        String otxKey = getOtxKeyParam(params.get(2));
        int otxLimit = getOtxLimit(params.get(3));
        boolean resolveDomains = getResolveDomains(params.get(4));

        if (log.isDebugEnabled()) {
            // The key itself is never logged: it shows as "*" when set and as "null" when empty.
            log.debug("ignore_invalid_feeds=" + enableReporting + " otxUrl=" + otxUrl
                    + " otxKey=" + (StringUtils.isEmpty(otxKey) ? "null" : "*") + " otxLimit=" + otxLimit
                    + " resolveDomains=" + resolveDomains);
        }
        configureOtxAgent(otxUrl, otxKey, otxLimit, resolveDomains);
        this.enableFeedErrorReporting = enableReporting;
    }

    @Override
    protected ThreatFeedAgent buildThreatFeedAgent(String[] values) {
        // The values array must hold at least three entries, in the order name, URL, line pattern.
        return new ThreatFeedAgent10051(values[0], values[1], values[2]);
    }

    @Override
    protected void writeErrorFeed(Writer out, String feedName) throws IOException {
        out.write("0.0.0.0"); // placeholder IP marking the failed feed
        out.write(',');
        // Escaping keeps a comma inside the feed name from splitting the line into extra fields.
        out.write(ThreatFeedAgent.escapeCsv(feedName));
        out.write('\n');
    }

    @Override
    protected void writeThreatIndicators(Writer out, List<ThreatIndicator> indicators) throws IOException {
        for (ThreatIndicator ind : indicators) {
            out.write(ind.getIp());
            out.write(',');
            // abbreviate cuts the name to MAX_NAME_LENGTH, ellipsis included. escapeCsv may then
            // add two quote characters around it.
            out.write(ThreatFeedAgent.escapeCsv(StringUtils.abbreviate(ind.getFeedName(), MAX_NAME_LENGTH)));
            out.write('\n');
        }
    }

    private static class ThreatFeedAgent10051 extends ThreatFeedAgent {
        public ThreatFeedAgent10051(String name, String urlStr, String patternStr) {
            super(AGENT_ID, MODULE_ID, WL_ID, name, urlStr, patternStr);
        }

        protected void readWatchList(URLConnection connection, Writer out) throws IOException {
            assertNotNull(out);
            // The TreeSet drops repeated addresses within a feed and keeps the output ordered by
            // the stored Long value.
            Set<Long> ipSet = new TreeSet<>();
            try (BufferedReader reader = getBufferedReader(connection)) {
                String line;
                int lineWarnings = 0;
                // The mode is chosen by a literal substring test on the regex text. Only a pattern
                // that spells out the named group "(?<ip>" switches to group extraction; any other
                // pattern acts as a whole-line filter.
                boolean hasIPGroup = pattern != null && pattern.pattern().contains("(?<ip>");
                BiFunction<Set<Long>, String, Boolean> lineProcessor = hasIPGroup ? this::parseByGroupPattern
                        : this::parseByLinePattern;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    boolean printIpWarn = lineProcessor.apply(ipSet, line);
                    // Lines with problems are counted, but only the first MAX_LINE_WARNINGS are
                    // logged one by one. The total is reported once after the loop.
                    if (printIpWarn && ++lineWarnings <= MAX_LINE_WARNINGS) {
                        log.warn(name + ": unexpected IP format: " + line);
                    }
                }
                if (lineWarnings > MAX_LINE_WARNINGS) {
                    log.warn(name + ": ....... unexpected IP format in " + lineWarnings + " lines");
                }
            }
            // This runs after the reader is closed. An empty set throws here instead of writing
            // nothing.
            sendDataRecords(out, ipSet);
        }

        private boolean parseByGroupPattern(Set<Long> ipSet, String line) {
            boolean printIpWarn = false;
            Matcher m = pattern.matcher(line);
            // find() rather than matches() lets the pattern occur anywhere in the line and several
            // times. Each occurrence contributes its "ip" group.
            while (m.find()) {
                String ipStr = m.group("ip");
                printIpWarn |= parseIP(ipSet, ipStr);
            }
            return printIpWarn;
        }

        private boolean parseByLinePattern(Set<Long> ipSet, String line) {
            boolean printIpWarn = false;
            // A configured pattern must match the entire trimmed line, or the line is skipped.
            // With no pattern, every line is scanned for addresses.
            if (pattern != null && !pattern.matcher(line).matches()) {
                if (log.isTraceEnabled() && !line.isEmpty()) {
                    log.trace(name + ": skip line: " + line);
                }
            } else {
                Matcher m = IP_PATTERN.matcher(line);
                while (m.find()) {
                    String ipStr = m.group();
                    // a match glued to letters or dots is part of a longer token, e.g. a host name
                    if (m.start() > 0) {
                        // A bad boundary only raises the warning flag. The address is still parsed
                        // and added below.
                        printIpWarn |= isWrongIpBounds(line.charAt(m.start() - 1));
                    }
                    if (m.end() < line.length()) {
                        printIpWarn |= isWrongIpBounds(line.charAt(m.end()));
                    }
                    printIpWarn |= parseIP(ipSet, ipStr);
                }
            }
            return printIpWarn;
        }

        private boolean parseIP(Set<Long> ipSet, String ipStr) {
            try {
                // An address that does not parse raises the warning flag instead of aborting the
                // feed. A parsed address is stored as the Long built from its int form.
                int ip = InetAddressUtils.ip4StringToInt(ipStr);
                ipSet.add(ByteUtils.getUnsignedInteger(ip));
                return false;
            } catch (Exception e) {
                return true;
            }
        }

        private void sendDataRecords(Writer out, Set<Long> ipSet) throws IOException {
            if (!ipSet.isEmpty()) {
                // The feed name is escaped once and reused on every line.
                String name = escapeCsv(this.name);
                for (Long ip : ipSet) {
                    // The stored Long is narrowed back to int for formatting.
                    String ipStr = InetAddressUtils.ip4ToString(ip.intValue());
                    out.write(ipStr);
                    out.write(',');
                    out.write(name);
                    out.write('\n');
                }
                log.info(this.name + ": sent " + ipSet.size() + " IPs");
            } else {
                // A feed with no valid address is treated as a failure, not as an empty list.
                throw new WatchListException("Threat Feed is empty!");
            }
        }
    }
}
