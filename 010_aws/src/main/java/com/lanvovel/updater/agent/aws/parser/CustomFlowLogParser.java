/*
 * Turns space-separated VPC flow log records into VpcFlowLog objects when the field order can be
 * configured. A private Builder reads either a "${field} ${field}" format string or a plain header
 * line and gives each listed field its position. The parser copies those positions and rejects
 * records whose token count differs from the number of listed fields. parseTokens fills only the
 * fields that are present and not "-", skips records whose log-status is not OK, and then
 * normalizes the four address fields so that none is null. Instances hold only final indexes, so
 * one parser can serve every record of its layout.
 */
package com.lanvovel.updater.agent.aws.parser;

import com.google.common.net.InetAddresses;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;
import com.lanvovel.updater.agent.FlowLogFormatException;
import com.lanvovel.updater.agent.ILogParser;
import com.lanvovel.updater.agent.aws.entity.VpcFlowLog;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides a log parser that supports a custom flow log format for VPC.
 * <p>
 * The custom format may be defined by user by specifying the exact list of required flow log attributes
 * for the VPC flow log service. Then, the {@code buildFormat} may be used to create a parser,
 * which will be able to process flow logs, generated according to the provided configuration.
 * </p><p>
 * In case when a header is attached to the log, it may be parsed to build the appropriate parser instance,
 * via the {@code buildHeaders}.
 * </p><p>
 * Additionally, for the ready-to-use parser, which is able to parse flow logs with default VPC format,
 * refer to the {@link VpcFlowLogParser}.
 *</p>
 */
public final class CustomFlowLogParser implements ILogParser {
    /**
     * Used to trace unknown type values and, from the Builder, to report format errors and
     * unsupported fields.
     */
    private static final Log log = LogFactory.getLog(CustomFlowLogParser.class);

    /**
     * Codes stored in the VpcFlowLog type for the "IPv4", "IPv6" and "EFA" tokens; TYPE_IPV6 also
     * forces the IPv6 address handling at the end of parseTokens.
     */
    private static final byte TYPE_IPV4 = 0x01;
    private static final byte TYPE_IPV6 = 0x02;
    private static final byte TYPE_EFA = 0x03;

    /**
     * Each *Idx is the zero-based token position of that field in a record, or -1 when the layout
     * does not list it; parseTokens skips any field whose index is negative.
     */
    private final int versionIdx;
    private final int accountIdIdx;
    private final int eniIdIdx;
    private final int srcAddrIdx;
    private final int dstAddrIdx;
    private final int srcPortIdx;
    private final int dstPortIdx;
    private final int protocolIdx;
    private final int packetsIdx;
    private final int bytesIdx;
    private final int startIdx;
    private final int endIdx;
    private final int actionIdx;
    private final int logStatusIdx;
    private final int vpcIdIdx;
    private final int subnetIdIdx;
    private final int instanceIdIdx;
    private final int tcpFlagsIdx;
    private final int typeIdx;
    private final int pktSrsAddrIdx;
    private final int pktDstAddrIdx;
    /**
     * Number of tokens every record must have, counting unsupported fields too; for example, it is
     * 3 for "${version} ${foo} ${srcaddr}".
     */
    private final int tokensCount;

    private CustomFlowLogParser(Builder builder) {
        this.versionIdx = builder.versionIdx;
        this.accountIdIdx = builder.accountIdIdx;
        this.eniIdIdx = builder.eniIdIdx;
        this.srcAddrIdx = builder.srcAddrIdx;
        this.dstAddrIdx = builder.dstAddrIdx;
        this.srcPortIdx = builder.srcPortIdx;
        this.dstPortIdx = builder.dstPortIdx;
        this.protocolIdx = builder.protocolIdx;
        this.packetsIdx = builder.packetsIdx;
        this.bytesIdx = builder.bytesIdx;
        this.startIdx = builder.startIdx;
        this.endIdx = builder.endIdx;
        this.actionIdx = builder.actionIdx;
        this.logStatusIdx = builder.logStatusIdx;
        this.vpcIdIdx = builder.vpcIdIdx;
        this.subnetIdIdx = builder.subnetIdIdx;
        this.instanceIdIdx = builder.instanceIdIdx;
        this.tcpFlagsIdx = builder.tcpFlagsIdx;
        this.typeIdx = builder.typeIdx;
        this.pktSrsAddrIdx = builder.pktSrsAddrIdx;
        this.pktDstAddrIdx = builder.pktDstAddrIdx;
        // Taken from index rather than the Builder's tokensCount, because index counts every
        // listed field while tokensCount leaves out unrecognized ones, and a record still carries
        // a token for each listed field.
        this.tokensCount = builder.index;
    }

    /**
     * Builds a new parser, which supports the specified flow log record format.
     *
     * @param format flow log format.
     * @return an instance of parser for the specified format or {@code null}, if the format contains no supported fields.
     */
    public static CustomFlowLogParser buildFormat(String format) {
        // setFormat never throws on a malformed format; it logs errors and registers whatever
        // fields it could read. For "${version} ${foo} ${srcaddr}", versionIdx is 0, srcAddrIdx is
        // 2, the Builder's tokensCount is 2 and index is 3, so a parser expecting 3 tokens is
        // returned.
        Builder bld = new Builder().setFormat(format);
        return bld.tokensCount > 0 ? new CustomFlowLogParser(bld) : null;
    }

    /**
     * Builds a new parser, which supports the flow log with specified header.
     *
     * @param headers flow log header.
     * @return an instance of parser for the specified format or {@code null}, if the header contains no supported fields.
     */
    public static CustomFlowLogParser buildHeaders(String headers) {
        // Header names are bare words such as "version srcaddr", separated by one or more spaces;
        // null is returned when none of them is recognized.
        Builder bld = new Builder().setHeaders(headers);
        return bld.tokensCount > 0 ? new CustomFlowLogParser(bld) : null;
    }

    /**
     * Returns the VPC flow log format version handled by this parser (v3).
     *
     * @return VPC flow log format version.
     */
    @Override
    public int getVersion() {
        // This is a fixed value and does not depend on the records' version field, which
        // parseTokens accepts from 2 upward.
        return 3;
    }

    @Override
    public VpcFlowLog parse(String message) throws FlowLogFormatException {
        // Adjacent spaces count as one separator, and leading or trailing spaces produce no empty
        // tokens.
        String[] tokens = StringUtils.split(message, ' ');
        // Besides rejecting bad records, this check keeps every non-negative index inside the
        // tokens array, which parseTokens relies on without further bounds checks.
        if (tokens.length != tokensCount) {
            throw new FlowLogFormatException("Unexpected tokens count: expected " + tokensCount
                    + ", actual " + tokens.length);
        }
        return parseTokens(tokens);
    }

    private VpcFlowLog parseTokens(String[] tokens) throws FlowLogFormatException {
        // The version token must be an integer of at least 2, and both failures become a
        // FlowLogFormatException; the other numeric fields below let their NumberFormatException
        // propagate unwrapped.
        if (versionIdx >= 0) {
            try {
                int version = Integer.parseInt(tokens[versionIdx]);
                if (version < 2) {
                    throw new FlowLogFormatException("Unexpected flow log version: " + version);
                }
            }
            catch (NumberFormatException e) {
                throw new FlowLogFormatException("Invalid flow log version format: " + tokens[versionIdx]);
            }
        }

        // Records without a log-status column are always parsed. When the column exists, any value
        // other than "OK" makes parse return null instead of throwing, so callers must handle a
        // null result.
        if (logStatusIdx >= 0 && !"OK".equals(tokens[logStatusIdx])) {
            return null; // skip not OK records (log just stat: skipdata, nodata)
        }

        VpcFlowLog flowLog = new VpcFlowLog();
        // isApplicable treats an absent column and the "-" placeholder alike, leaving that
        // VpcFlowLog property at its default.
        if (isApplicable(accountIdIdx, tokens)) {
            flowLog.setAccountId(tokens[accountIdIdx]);
        }

        if (isApplicable(eniIdIdx, tokens)) {
            flowLog.setNetworkInterfaceId(tokens[eniIdIdx]);
        }

        if (isApplicable(srcAddrIdx, tokens)) {
            // forString accepts only literal IPv4 or IPv6 addresses and throws
            // IllegalArgumentException for anything else; getAddress yields 4 or 16 bytes, and
            // that length drives the normalization at the end.
            flowLog.setSrcAddr(InetAddresses.forString(tokens[srcAddrIdx]).getAddress());
        }

        if (isApplicable(dstAddrIdx, tokens)) {
            flowLog.setDestAddr(InetAddresses.forString(tokens[dstAddrIdx]).getAddress());
        }

        if (isApplicable(srcPortIdx, tokens)) {
            // The port keeps its low 16 bits in a signed short, so 443 stays 443 while 50000 is
            // stored as -15536.
            flowLog.setSrcPort((short)Integer.parseInt(tokens[srcPortIdx]));
        }

        if (isApplicable(dstPortIdx, tokens)) {
            flowLog.setDestPort((short)Integer.parseInt(tokens[dstPortIdx]));
        }

        if (isApplicable(protocolIdx, tokens)) {
            // The protocol number is narrowed to a byte, so 6 stays 6 and 200 becomes -56.
            flowLog.setProtocol((byte)Integer.parseInt(tokens[protocolIdx]));
        }
        else {
            // Protocol is not set; initialize it with some invalid value.
            flowLog.setProtocol((byte)0xff);
        }

        if (isApplicable(packetsIdx, tokens)) {
            // Unsigned parsing allows counters up to 2^64-1; values above Long.MAX_VALUE are
            // stored as negative longs with the same bits.
            flowLog.setPackets(Long.parseUnsignedLong(tokens[packetsIdx]));
        }

        if (isApplicable(bytesIdx, tokens)) {
            flowLog.setBytes(Long.parseUnsignedLong(tokens[bytesIdx]));
        }

        if (isApplicable(startIdx, tokens)) {
            // Record times are given in seconds and are stored in milliseconds, so 12 becomes
            // 12000.
            flowLog.setStartTime(Long.parseLong(tokens[startIdx]) * 1000L);
        }

        if (isApplicable(endIdx, tokens)) {
            flowLog.setEndTime(Long.parseLong(tokens[endIdx]) * 1000L);
        }

        if (isApplicable(actionIdx, tokens)) {
            // Only the exact token "ACCEPT" maps to 0; every other value, including "REJECT" or a
            // lowercase "accept", maps to 1.
            flowLog.setAction("ACCEPT".equals(tokens[actionIdx]) ?
                    (byte) 0 : (byte) 1);
        }

        if (isApplicable(vpcIdIdx, tokens)) {
            flowLog.setVpcId(tokens[vpcIdIdx]);
        }

        if (isApplicable(subnetIdIdx, tokens)) {
            flowLog.setSubnetId(tokens[subnetIdIdx]);
        }

        if (isApplicable(instanceIdIdx, tokens)) {
            flowLog.setInstanceId(tokens[instanceIdIdx]);
        }

        if (isApplicable(tcpFlagsIdx, tokens)) {
            flowLog.setTcpFlags((short)Integer.parseInt(tokens[tcpFlagsIdx]));
        }

        if (isApplicable(typeIdx, tokens)) {
            // Matching is case-sensitive. An unknown token leaves the type unset, so on its own it
            // cannot trigger the IPv6 branch.
            switch(tokens[typeIdx]) {
                case "IPv4":
                    flowLog.setType(TYPE_IPV4); break;
                case "IPv6":
                    flowLog.setType(TYPE_IPV6); break;
                case "EFA":
                    flowLog.setType(TYPE_EFA); break;
                default:
                    if (log.isTraceEnabled()) {
                        log.trace("Unknown type: " + tokens[typeIdx]);
                    }
            }
        }

        if (isApplicable(pktSrsAddrIdx, tokens)) {
            flowLog.setPktSrcAddr(InetAddresses.forString(tokens[pktSrsAddrIdx]).getAddress());
        }

        if (isApplicable(pktDstAddrIdx, tokens)) {
            flowLog.setPktDestAddr(InetAddresses.forString(tokens[pktDstAddrIdx]).getAddress());
        }

        boolean isIpv6 = flowLog.getType() == TYPE_IPV6
                || isIpv6(flowLog.getSrcAddr()) || isIpv6(flowLog.getDestAddr())
                || isIpv6(flowLog.getPktSrcAddr()) || isIpv6(flowLog.getPktDestAddr());
        if (isIpv6) {
            if (flowLog.getSrcAddr() != null) {
                if (flowLog.getSrcAddr().length != 16) {
                    flowLog.setSrcAddr(InetAddressUtils.toIPv4Mapped(flowLog.getSrcAddr()));
                }
            }
            else {
                // Missing addresses receive the UNKNOWN_* placeholders inherited from ILogParser,
                // so after this block no address property of the returned record is null.
                flowLog.setSrcAddr(UNKNOWN_SRC_IPV6_ADDR);
            }

            if (flowLog.getDestAddr() != null) {
                if (flowLog.getDestAddr().length != 16) {
                    flowLog.setDestAddr(InetAddressUtils.toIPv4Mapped(flowLog.getDestAddr()));
                }
            }
            else {
                flowLog.setDestAddr(UNKNOWN_DST_IPV6_ADDR);
            }

            if (flowLog.getPktSrcAddr() != null) {
                if (flowLog.getPktSrcAddr().length != 16) {
                    flowLog.setPktSrcAddr(InetAddressUtils.toIPv4Mapped(flowLog.getPktSrcAddr()));
                }
            }
            else {
                flowLog.setPktSrcAddr(UNKNOWN_SRC_IPV6_ADDR);
            }

            if (flowLog.getPktDestAddr() != null) {
                if (flowLog.getPktDestAddr().length != 16) {
                    flowLog.setPktDestAddr(InetAddressUtils.toIPv4Mapped(flowLog.getPktDestAddr()));
                }
            }
            else {
                flowLog.setPktDestAddr(UNKNOWN_DST_IPV6_ADDR);
            }
        }
        else {
            // Without an IPv6 signal, no present address is 16 bytes, so only missing ones need
            // the IPv4 placeholders.
            if (flowLog.getSrcAddr() == null) {
                flowLog.setSrcAddr(UNKNOWN_SRC_IPV4_ADDR);
            }

            if (flowLog.getDestAddr() == null) {
                flowLog.setDestAddr(UNKNOWN_DST_IPV4_ADDR);
            }

            if (flowLog.getPktSrcAddr() == null) {
                flowLog.setPktSrcAddr(UNKNOWN_SRC_IPV4_ADDR);
            }

            if (flowLog.getPktDestAddr() == null) {
                flowLog.setPktDestAddr(UNKNOWN_DST_IPV4_ADDR);
            }
        }

        return flowLog;
    }

    /**
     * The family is judged by byte length alone, and null does not count as IPv6.
     */
    private static boolean isIpv6(byte[] addr) {
        return addr != null && addr.length == 16;
    }

    private static boolean isApplicable(int idx, String[] tokens) {
        // The idx must be below tokens.length, which parse guarantees through its token count
        // check.
        return idx >= 0 && !"-".equals(tokens[idx]);
    }

    @Override
    public String toString() {
        // Prints only the indexes, with -1 for fields that are not listed, which shows the layout
        // a parser was built from.
        return "flow log parser: version=" + versionIdx
                + " accountId=" + accountIdIdx
                + " eniId=" + eniIdIdx
                + " srcAddr=" + srcAddrIdx
                + " dstAddr=" + dstAddrIdx
                + " srcPort=" + srcPortIdx
                + " dstPort=" + dstPortIdx
                + " protocol=" + protocolIdx
                + " packets=" + packetsIdx
                + " bytes=" + bytesIdx
                + " start=" + startIdx
                + " end=" + endIdx
                + " action=" + actionIdx
                + " logStatus=" + logStatusIdx
                + " vpcId=" + vpcIdIdx
                + " subnetId=" + subnetIdIdx
                + " instanceId=" + instanceIdIdx
                + " tcpFlags=" + tcpFlagsIdx
                + " type=" + typeIdx
                + " pktSrsAddr=" + pktSrsAddrIdx
                + " pktDstAddr=" + pktDstAddrIdx
                + " tokensCount=" + tokensCount;
    }

    /**
     * Collects field positions before the parser is created. A second call to setFormat or
     * setHeaders on the same Builder would continue numbering from the current index.
     */
    private static class Builder {
        /**
         * A value of -1 marks a field the layout does not list.
         */
        private int versionIdx = -1;
        private int accountIdIdx = -1;
        private int eniIdIdx = -1;
        private int srcAddrIdx = -1;
        private int dstAddrIdx = -1;
        private int srcPortIdx = -1;
        private int dstPortIdx = -1;
        private int protocolIdx = -1;
        private int packetsIdx = -1;
        private int bytesIdx = -1;
        private int startIdx = -1;
        private int endIdx = -1;
        private int actionIdx = -1;
        private int logStatusIdx = -1;
        private int vpcIdIdx = -1;
        private int subnetIdIdx = -1;
        private int instanceIdIdx = -1;
        private int tcpFlagsIdx = -1;
        private int typeIdx = -1;
        private int pktSrsAddrIdx = -1;
        private int pktDstAddrIdx = -1;
        /**
         * The index is the position given to the next field and rises for every field, while
         * tokensCount counts recognized fields only.
         */
        private int index;
        private int tokensCount;

        public Builder setFormat(String format) {
            // fieldStart is the position just after "${" while inside a field name, or -1 outside
            // one.
            int fieldStart = -1;
            int length = format.length();
            for(int i = 0; i < length; i++) {
                char ch = format.charAt(i);

                if (fieldStart >= 0) {
                    if (ch == '}') {
                        // The name is taken verbatim between "${" and "}", so "${ srcaddr }"
                        // yields " srcaddr ", which is unsupported but still takes a position.
                        String field = format.substring(fieldStart, i);
                        setFieldIndex(field); // register field index
                        fieldStart = -1;
                    }
                }
                else if (ch == '$') {
                    // expect field start
                    i++;
                    if (i < format.length()) {
                        ch = format.charAt(i);
                        if (ch == '{') {
                            fieldStart = i + 1;
                        }
                        else {
                            log.error("Flow log format error, expected '{' after '$': " + format);
                        }
                    }
                }
                // spaces between fields are ignored
                else if (ch != ' ') {
                    // Errors are only logged and parsing continues, so a malformed format still
                    // yields a parser built from the fields it could read.
                    log.error("Flow log format error, unexpected char at " + i + ": " + format);
                }
            }

            if (fieldStart >= 0) {
                // The unclosed field is never registered, so it adds neither a position nor a
                // token.
                log.error("Flow log format error, unclosed '${': " + format);
            }

            return this;
        }

        public Builder setHeaders(String headers) {
            // tokenStart is where the current header name began, or -1 between names, so runs of
            // spaces produce no empty names.
            int tokenStart = -1;
            int length = headers.length();
            for(int i = 0; i < length; i++) {
                char ch = headers.charAt(i);

                if (ch == ' ') {
                    if (tokenStart >= 0) {
                        String field = headers.substring(tokenStart, i);
                        setFieldIndex(field); // register field index
                        tokenStart = -1;
                    }
                }
                else if (tokenStart < 0) {
                    tokenStart = i;
                }
            }

            // The last name has no trailing space to close it, so it is registered here.
            if (tokenStart >= 0) {
                // end of line
                String field = headers.substring(tokenStart);
                setFieldIndex(field); // register field index
            }

            return this;
        }

        /**
         * Each call uses up one position. A repeated name overwrites the earlier index, while both
         * positions still count toward the record's token total.
         */
        private void setFieldIndex(String field) {
            switch (field) {
                case("version"):
                    versionIdx = index; break;
                case("account-id"):
                    accountIdIdx = index; break;
                case("interface-id"):
                    eniIdIdx = index; break;
                case("srcaddr"):
                    srcAddrIdx = index; break;
                case("dstaddr"):
                    dstAddrIdx = index; break;
                case("srcport"):
                    srcPortIdx = index; break;
                case("dstport"):
                    dstPortIdx = index; break;
                case("protocol"):
                    protocolIdx = index; break;
                case("packets"):
                    packetsIdx = index; break;
                case("bytes"):
                    bytesIdx = index; break;
                case("start"):
                    startIdx = index; break;
                case("end"):
                    endIdx = index; break;
                case("action"):
                    actionIdx = index; break;
                case("log-status"):
                    logStatusIdx = index; break;
                case("vpc-id"):
                    vpcIdIdx = index; break;
                case("subnet-id"):
                    subnetIdIdx = index; break;
                case("instance-id"):
                    instanceIdIdx = index; break;
                case("tcp-flags"):
                    tcpFlagsIdx = index; break;
                case("type"):
                    typeIdx = index; break;
                case("pkt-srcaddr"):
                    pktSrsAddrIdx = index; break;
                case("pkt-dstaddr"):
                    pktDstAddrIdx = index; break;
                default:
                    // This decrement cancels the increment below, so an unrecognized name advances
                    // index but not tokensCount; for example, "version foo" ends with index 2 and
                    // tokensCount 1.
                    tokensCount--;
                    log.debug("Unsupported flow log field: " + field);
            }

            index++;
            tokensCount++;
        }
    }
}
