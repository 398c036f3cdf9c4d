/*
 * Downloads a rule list from a configurable URL, keeps only lines that match a configurable regex,
 * pulls IPv4 addresses out of them, and writes each distinct address once as dotted text, one per
 * line. getCustomParams and updateCustomParams expose and replace the URL (id 2) and the line
 * pattern (id 3). readWatchList reads the current linePattern field, so a successful update
 * changes how later downloads are filtered. Addresses are gathered into a sorted set and handed to
 * sendDataRecords, which fails if none were found.
 */
package com.lanvovel.updater.agent.cclist;

import com.lanvovel.nf2sl.data.dto.TmplStringFieldTypeDto;
import com.lanvovel.nf2sl.service.entity.CustomParameter;
import com.lanvovel.nf2sl.service.exception.CustomParameterException;
import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.nf2sl.service.util.ByteUtils;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;
import com.lanvovel.updater.agent.UrlAgent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.CharUtils;
import org.apache.commons.lang3.StringUtils;

public class CCListAgent extends UrlAgent {

    /**
     * Caps how many flagged lines are logged one by one; the counter keeps rising past the cap so
     * a single summary can report the total.
     */
    private static final int MAX_LINE_WARNINGS = 20;
    private static final int MODULE_ID = 10050;
    private static final int WL_ID = 1;

    private static final String DEFAULT_HREF = "https://rules.emergingthreats.net/blockrules/emerging-botcc.rules";
    private static final String DEFAULT_LINE_PATTERN = "((^alert)|(^access-list .* deny)) .*";
    private static final int HREF2_PARAM_ID = 2;
    private static final int PATTERN_PARAM_ID = 3;

    /**
     * matches() is used, so the whole trimmed line must fit this pattern, not just a prefix.
     */
    private Pattern linePattern;

    public CCListAgent() {
        super(100501, MODULE_ID, WL_ID, DEFAULT_HREF);

        linePattern = Pattern.compile(DEFAULT_LINE_PATTERN);
    }

    @Override
    public String getName() {
        return "Botnet C&C list";
    }

    @Override
    public String getDefaultCronExpr() {
        return "0 0 5 * * *";
    }

    @Override
    public List<CustomParameter> getCustomParams() {
        CustomParameter hrefParam = getHrefCustomParam();
        // The URL parameter gets id 2, which is the id updateCustomParams looks for.
        hrefParam.setId(HREF2_PARAM_ID);

        CustomParameter linePatternParam = new CustomParameter(PATTERN_PARAM_ID,
                "Line pattern", new TmplStringFieldTypeDto(), DEFAULT_LINE_PATTERN);
        // The value shows the pattern in use, while the default stays DEFAULT_LINE_PATTERN.
        linePatternParam.setValue(linePattern.pattern());

        return Arrays.asList(hrefParam, linePatternParam);
    }

    @Override
    public void updateCustomParams(List<CustomParameter> params) {
        URL href = null;
        Pattern lp = null;

        for (CustomParameter p : params) {
            if (p.getId() == HREF2_PARAM_ID) {
                href = createURL(p.getValue());
            } else if (p.getId() == PATTERN_PARAM_ID) {
                // With matches(), an empty regex would accept only empty lines, so no addresses
                // could ever be collected.
                if (StringUtils.isEmpty(p.getValue())) {
                    throw new CustomParameterException("Line pattern can't be empty");
                }
                try {
                    lp = Pattern.compile(p.getValue());
                } catch (Exception e) {
                    throw new CustomParameterException("Wrong line pattern format: " + e.getMessage(), e);
                }
            }
        }

        // Fields are assigned only after both values are present and valid, so a failing parameter
        // list leaves the previous URL and pattern in place.
        if (href == null) {
            throw new IllegalArgumentException(getName() + " URL is not provided!");
        }
        if (lp == null) {
            throw new IllegalArgumentException(getName() + " line pattern is not provided!");
        }

        this.href = href;
        this.linePattern = lp;
    }

    @Override
    protected void readWatchList(URLConnection connection, Writer out) throws IOException {
        assertNotNull(out);
        Set<Long> ipSet = new TreeSet<>();

        try (BufferedReader reader = getBufferedReader(connection)) {

            Pattern ipPattern = InetAddressUtils.getIpAddressPattern();
            String line;
            int lineWarnings = 0;

            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Trimming first lets ^ anchors in the default pattern match indented lines.
                if (!linePattern.matcher(line).matches()) {
                    if (log.isTraceEnabled() && !line.isEmpty()) {
                        log.trace("Skip line: " + line);
                    }
                    continue;
                }

                Matcher m = ipPattern.matcher(line);

                boolean printIpWarn = false;

                while (m.find()) {

                    String ipStr = m.group();

                    // A letter, digit or dot beside the match only flags the line for a warning;
                    // the address is still added below.
                    if (m.start() > 0) {
                        printIpWarn |= isWrongIpBounds(line.charAt(m.start() - 1));
                    }
                    if (m.end() < line.length()) {
                        printIpWarn |= isWrongIpBounds(line.charAt(m.end()));
                    }

                    try {
                        int ip = InetAddressUtils.ip4StringToInt(ipStr);
                        ipSet.add(ByteUtils.getUnsignedInteger(ip));
                    } catch (Exception e) {
                        printIpWarn = true;
                    }
                }

                // Short-circuit means only flagged lines are counted, so with 25 such lines the
                // first 20 are logged and the summary below reports 25.
                if (printIpWarn && ++lineWarnings <= MAX_LINE_WARNINGS) {
                    log.warn("Unexpected IP format: " + line);
                }
            }

            if (lineWarnings > MAX_LINE_WARNINGS) {
                log.warn("....... unexpected IP format in " + lineWarnings + " lines");
            }
        }

        // Runs after the reader is closed, so an empty list fails without any output being
        // written.
        sendDataRecords(out, ipSet);
    }

    // A matched IP directly adjacent to a letter, digit or dot is likely part of a larger token
    private boolean isWrongIpBounds(char c) {
        return CharUtils.isAsciiAlphanumeric(c) || c == '.';
    }

    private void sendDataRecords(Writer out, Set<Long> ipSet) throws IOException {
        if (!ipSet.isEmpty()) {
            for (Long ip : ipSet) {
                // intValue truncates back to the 32-bit form ip4StringToInt produced, so
                // 3232235521 becomes -1062731775 and is printed as 192.168.0.1.
                String ipStr = InetAddressUtils.ip4ToString(ip.intValue());
                out.write(ipStr);
                out.write("\n");
            }
            log.info("Sent " + ipSet.size() + " IPs");
        } else {
            throw new WatchListException("C&C list is empty!");
        }
    }
}
