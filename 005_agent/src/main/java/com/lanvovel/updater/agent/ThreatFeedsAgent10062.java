/*
 * Parent agent that gathers IPv4 and IPv6 addresses, optionally with a reputation text, from
 * configured feeds. Nothing is written to the Writer here; all results go into the static
 * ThreatContext for the child agents to write. init pushes the escaped default reputation and
 * sends a notice when no feed pattern captures both "ip" and "reputation". readWatchList clears
 * the context and runs every feed. Each inner feed agent builds an address-to-reputation map and
 * publishes it under its feed name. Threat indicators and failed-feed markers also go into the
 * context. finish clears the context, and stop drops the default reputation.
 */
package com.lanvovel.updater.agent;

import com.google.common.net.InetAddresses;
import com.lanvovel.nf2sl.data.dto.LogLevel;
import com.lanvovel.nf2sl.data.dto.TmplStringFieldTypeDto;
import com.lanvovel.nf2sl.service.entity.CustomParameter;
import com.lanvovel.nf2sl.service.exception.CustomParameterException;
import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.nf2sl.service.util.ByteUtils;
import com.lanvovel.nf2sl.service.util.Int128;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class ThreatFeedsAgent10062 extends AdditionalThreatFeedsAgent {
    private static final int MODULE_ID = 10062;
    /**
     * Children link to this agent through this id: ThreatFeedsChildAgent10062.getParentId returns
     * the same number.
     */
    private static final int AGENT_ID = 1006217;
    /**
     * This caps the default-reputation parameter, and the children cut reputations to this length
     * before writing them.
     */
    protected static final int MAX_REPUTATION_LENGTH = 255;

    /**
     * Volatile, so a value stored by updateCustomParams is visible to a later init on another
     * thread. It only reaches ThreatContext in init.
     */
    private volatile String defaultReputation = "";

    public ThreatFeedsAgent10062() {
        super(true);
    }

    @Override
    public int getId() {
        return AGENT_ID;
    }

    @Override
    public String getName() {
        return "Security Threat Feeds IP addresses for 10062";
    }

    @Override
    public int getModuleId() {
        return 0;
    }

    @Override
    public int getWatchListId() {
        return 0;
    }

    public String getDefaultCronExpr() {
        // Daily at 21:10:00, ten minutes after the default of ThreatFeedsAgent10051.
        return "0 10 21 * * *";
    }

    public List<CustomParameter> getCustomParams() {
        return List.of(buildDefaultReputationParam(1),
                    buildEnableFeedErrorReportingParam(2),
                    buildOtxUrlParam(3),
                    buildOtxKeyParam(4),
                    buildOtxLimitParam(5),
                    buildResolveDomainsParam(6));
    }

    private CustomParameter buildDefaultReputationParam(int id) {
        // The parameter is a string field limited to MAX_REPUTATION_LENGTH with an empty default.
        // Its value is the reputation currently configured.
        TmplStringFieldTypeDto type = new TmplStringFieldTypeDto("string", null);
        type.setLength(MAX_REPUTATION_LENGTH);
        CustomParameter param = new CustomParameter(id, "Default reputation", type, "");
        param.setValue(defaultReputation);
        return param;
    }

    public void updateCustomParams(List<CustomParameter> params) {
        if (params == null) {
            return;
        }
        // The list must hold exactly six parameters in getCustomParams order. The reputation comes
        // first and is taken as given, without parsing.
        if (params.size() != 6) {
            throw new IllegalArgumentException("Invalid parameters count: " + params.size());
        }
        String reputation = params.get(0).getValue();
        boolean enableReporting = getEnableFeedErrorReportingParam(params.get(1));
        String otxUrl = getOtxUrlParam(params.get(2));
        String otxKey = getOtxKeyParam(params.get(3));
        int otxLimit = getOtxLimit(params.get(4));
        boolean resolveDomains = getResolveDomains(params.get(5));

        if (log.isDebugEnabled()) {
            log.debug("ignore_invalid_feeds=" + enableReporting + " reputation=" + reputation
                    + " otxUrl=" + otxUrl + " otxKey=" + (StringUtils.isEmpty(otxKey) ? "null" : "*")
                    + " otxLimit=" + otxLimit + " resolveDomains=" + resolveDomains);
        }
        configureOtxAgent(otxUrl, otxKey, otxLimit, resolveDomains);
        // The new default reputation takes effect at the next init, which is the only place it is
        // copied into ThreatContext.
        this.defaultReputation = reputation;
        this.enableFeedErrorReporting = enableReporting;
    }

    @Override
    protected ThreatFeedAgent buildThreatFeedAgent(String[] values) {
        // The values array must hold at least four entries: name, URL, IPv4 pattern, IPv6 pattern.
        return new ThreatFeedAgent10062(values[0], values[1], values[2], values[3]);
    }

    @Override
    public void init(AgentOperation op) {
        super.init(op);
        // The default is escaped once here, and the children write it as stored.
        ThreatContext.setDefaultReputation(ThreatFeedAgent.escapeCsv(defaultReputation));

        if (agentList == null) {
            return;
        }
        // notify if no feed pattern defines both "ip" and "reputation" capturing groups
        boolean hasReputationPattern = false;
        for (ThreatFeedAgent a : agentList) {
            // The cast relies on agentList holding the agents made by buildThreatFeedAgent. Either
            // pattern of a feed is enough to suppress the notice.
            if (hasReputationGroup(a.pattern) || hasReputationGroup(((ThreatFeedAgent10062) a).patternIPv6)) {
                hasReputationPattern = true;
                break;
            }
        }
        if (!hasReputationPattern) {
            // Feeds without a reputation group still work, but their addresses get an empty
            // reputation and the children fall back to the default.
            logService.sendMessage(null, 400, LogLevel.NOTICE,
                    "10062: Threat Feeds agent. Capturing groups \"ip\" and \"reputation\" aren't defined. "
                    + "For example, to extract IP and reputation from the line like \"x.x.x.x#C&C\" "
                    + "following pattern can be used: ^(?<ip>\\d{1,3}(\\.\\d{1,3}){3}) *#(?<reputation>.*)$");
        }
    }

    @Override
    public synchronized void stop(AgentOperation op) {
        super.stop(op);
        ThreatContext.setDefaultReputation(null);
    }

    private boolean hasReputationGroup(Pattern pattern) {
        if (pattern == null) {
            return false;
        }
        String p = pattern.pattern();
        // Plain substring tests on the regex text. For example, "^(?<ip>\S+) *#(?<reputation>.*)$"
        // passes, while a pattern with only "(?<ip>" fails.
        return p.contains("(?<ip>") && p.contains("(?<reputation>");
    }

    @Override
    public void readWatchList(Writer out) throws IOException {
        // Clearing first keeps maps and indicators of an earlier run from mixing with this one.
        ThreatContext.clear();  // start with an empty ThreatContext
        super.readWatchList(out);
    }

    public void finish() {
        ThreatContext.clear();  // release the collected feed data
    }

    @Override
    protected void writeErrorFeed(Writer out, String feedName) {
        // A failed feed is recorded as two zero-valued address keys with empty reputations. Each
        // child then writes whichever of them its isApplicable accepts, as a marker line for the
        // feed.
        ThreatContext.addReputationMap(feedName, Map.of(ByteUtils.intToByteArray(0), "", Int128.ZERO.toByteArray(), ""));
    }

    @Override
    protected void writeThreatIndicators(Writer out, List<ThreatIndicator> indicators) {
        // The writer is not used; the indicators are kept for the children to write.
        ThreatContext.setIndicators(indicators);
    }

    private static class ThreatFeedAgent10062 extends ThreatFeedAgent {
        /**
         * This optional regex applies to IPv6 extraction, just as the inherited pattern does for
         * IPv4. Null means no line filter.
         */
        private final Pattern patternIPv6;
        /**
         * Keys are raw address bytes: 4 bytes for IPv4, 16 for IPv6. The map is rebuilt on each
         * read and dropped in finish.
         */
        private Map<byte[], String> reputationMap;

        public ThreatFeedAgent10062(String name, String urlStr, String patternStr, String patternIPv6Str) {
            super(AGENT_ID, MODULE_ID, 0, name, urlStr, patternStr);
            try {
                patternIPv6 = StringUtils.isNotEmpty(patternIPv6Str) ? Pattern.compile(patternIPv6Str) : null;
            } catch (Exception e) {
                throw new CustomParameterException("Invalid IPv6 pattern: " + patternIPv6Str + ": " + e.getMessage());
            }
        }

        protected void readWatchList(URLConnection connection, Writer out) throws IOException {
            // byte[] has identity equality, so a hash map would keep the same address twice. The
            // content comparator makes equal bytes one key, ordered unsigned so that 0xC0 sorts
            // after 0x0A.
            this.reputationMap = new TreeMap<>(Arrays::compareUnsigned);
            try (BufferedReader reader = getBufferedReader(connection)) {
                String line;
                int lineWarnings = 0;
                var lineProcessor = buildLineProcessor(pattern);
                var lineProcessorIPv6 = buildLineProcessor(patternIPv6);
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    boolean printIpWarn = lineProcessor.apply(line, true);
                    // Every line goes through both the IPv4 and the IPv6 processor. A problem in
                    // either counts the line once.
                    printIpWarn |= lineProcessorIPv6.apply(line, false);
                    if (printIpWarn && ++lineWarnings <= MAX_LINE_WARNINGS) {
                        log.warn(name + ": unexpected IP format: " + line);
                    }
                }
                if (lineWarnings > MAX_LINE_WARNINGS) {
                    log.warn(name + ": ....... unexpected IP format in " + lineWarnings + " lines");
                }
            }
            // This runs after the reader is closed. It publishes the map, or throws if no address
            // was found.
            sendDataRecords();
        }

        @Override
        public void finish() {
            super.finish();
            // Only this agent's reference is dropped. The map remains wherever addReputationMap
            // put it.
            this.reputationMap = null; // release the reputation map
        }

        private BiFunction<String, Boolean, Boolean> buildLineProcessor(Pattern pattern) {
            // With no pattern, or one without an "ip" group, the line-filter mode applies.
            // Otherwise, a "reputation" group selects the mode that keeps reputations.
            if (pattern == null || !pattern.pattern().contains("(?<ip>")) {
                return this::parseByLinePattern;
            }
            return pattern.pattern().contains("(?<reputation>")
                    ? this::parseByIpAndReputationGroupPattern
                    : this::parseByIpGroupPattern;
        }

        /**
         * Parses line with "ip" capturing group pattern. If reputation pattern is ip-only, then empty
         * string reputation will be set for the IP address.
         *
         * @param line line to parse
         * @param ipv4 parsing type (ipv4 if true or ipv6 if otherwise)
         * @return {@code true} if invalid IP line format was parsed, else {@code false}
         */
        private boolean parseByIpGroupPattern(String line, boolean ipv4) {
            boolean printIpWarn = false;
            Matcher m = (ipv4 ? pattern : patternIPv6).matcher(line);
            while (m.find()) {
                String ipStr = m.group("ip");
                printIpWarn |= parseIP(reputationMap, ipStr);
            }
            return printIpWarn;
        }

        private boolean parseByIpAndReputationGroupPattern(String line, boolean ipv4) {
            boolean printIpWarn = false;
            Matcher m = (ipv4 ? pattern : patternIPv6).matcher(line);
            while (m.find()) {
                String ipStr = m.group("ip");
                byte[] ip;
                try {
                    // InetAddresses.forString accepts only literal addresses and returns 4 or 16
                    // bytes. An invalid match sets the warning flag, and the loop skips to the
                    // next match.
                    ip = InetAddresses.forString(ipStr).getAddress();
                } catch (Exception e) {
                    printIpWarn = true;
                    continue;
                }
                String reputation = m.group("reputation");
                // An unmatched optional reputation group yields null, which becomes "".
                reputation = StringUtils.trimToEmpty(reputation);
                // Merging keeps distinct texts and skips contained ones. For example, "C&C" then
                // "spam" gives "C&C;spam", and a second "C&C" leaves it unchanged. "C&C" then
                // "C&C;spam" takes the longer text, and an empty new value keeps the old one.
                reputationMap.merge(ip, reputation, (rOld, rNew) -> {
                    if (rOld.contains(rNew)) {
                        return rOld;
                    } else if (rNew.contains(rOld)) {
                        return rNew;
                    } else {
                        return rOld + ';' + rNew;
                    }
                });
            }
            return printIpWarn;
        }

        /**
         * Parses line without "ip" capturing group pattern. If reputation pattern is ip-only, then
         * empty string reputation will be set for the IP address.
         *
         * @param line line to parse
         * @param ipv4 parsing type (ipv4 if true or ipv6 if otherwise)
         * @return {@code true} if invalid IP line format was parsed, else {@code false}
         */
        private boolean parseByLinePattern(String line, boolean ipv4) {
            boolean printIpWarn = false;
            Pattern pattern = ipv4 ? this.pattern : patternIPv6;
            // A configured pattern must match the entire trimmed line, or the line is skipped for
            // this address family.
            if (pattern != null && !pattern.matcher(line).matches()) {
                if (log.isTraceEnabled() && !line.isEmpty()) {
                    log.trace(name + ": skip line: " + line);
                }
            } else {
                // IPv4 calls scan with IP_PATTERN and IPv6 calls with IPV6_PATTERN, both via
                // find() across the line.
                Matcher m = (ipv4 ? IP_PATTERN : IPV6_PATTERN).matcher(line);
                while (m.find()) {
                    String ipStr = m.group();
                    // a match glued to letters or dots is part of a longer token, e.g. a host name
                    if (m.start() > 0) {
                        // A bad boundary only raises the warning flag. The address is still parsed
                        // below.
                        printIpWarn |= isWrongIpBounds(line.charAt(m.start() - 1));
                    }
                    if (m.end() < line.length()) {
                        printIpWarn |= isWrongIpBounds(line.charAt(m.end()));
                    }
                    printIpWarn |= parseIP(reputationMap, ipStr);
                }
            }
            return printIpWarn;
        }

        private boolean parseIP(Map<byte[], String> reputationMap, String ipStr) {
            try {
                byte[] ip = InetAddresses.forString(ipStr).getAddress();
                // put stores an empty reputation and replaces any value already held for that
                // address.
                reputationMap.put(ip, "");
                return false;
            } catch (Exception e) {
                return true;
            }
        }

        private void sendDataRecords() {
            if (!reputationMap.isEmpty()) {
                // The map is published under this feed's name, where the children read it.
                ThreatContext.addReputationMap(name, reputationMap);
                log.info(name + ": get " + reputationMap.size() + " IPs");
            } else {
                // A feed with no parsed address is treated as a failure.
                throw new WatchListException("Threat Feed is empty!");
            }
        }
    }
}
