/*
 * Parses VPC flow log records in a fixed 14-token version 2 layout into VpcFlowLog objects through
 * one shared instance with no fields. parse checks the token count, and parseTokens then reads
 * each field from a fixed position, skips no-data records and aligns address lengths and packet
 * address placeholders with the address family.
 */
package com.lanvovel.updater.agent.aws.parser;

import com.google.common.net.InetAddresses;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;
import com.lanvovel.updater.agent.FlowLogFormatException;
import com.lanvovel.updater.agent.ILogParser;
import com.lanvovel.updater.agent.aws.entity.VpcFlowLog;

import org.apache.commons.lang3.StringUtils;

/**
 * Provides a log parser, which parses AWS VPC flow logs, following the VPCFlowLog service format v2.
 * <p>
 * Represents a singleton object.
 * </p>
 */
public final class VpcFlowLogParser implements ILogParser {
    /**
     * Every record must split into exactly this many tokens; the token at position 13 is never
     * read.
     */
    private static final int FLOW_LOG_TOKENS_COUNT = 14;

    /**
     * The parser keeps no state, so this single instance serves all callers.
     */
    private static final VpcFlowLogParser INSTANCE = new VpcFlowLogParser();

    public static VpcFlowLogParser getInstance() {
        return INSTANCE;
    }

    private VpcFlowLogParser() {
    }

    @Override
    public int getVersion() {
        return 2;
    }

    @Override
    public VpcFlowLog parse(String message) throws FlowLogFormatException {
        String[] tokens = StringUtils.split(message, ' ');
        if (tokens.length != FLOW_LOG_TOKENS_COUNT) {
            throw new FlowLogFormatException("Unexpected tokens count: expected " + FLOW_LOG_TOKENS_COUNT
                    + ", actual " + tokens.length);
        }

        return parseTokens(tokens);
    }

    private VpcFlowLog parseTokens(String[] tokens) throws FlowLogFormatException {
        // A non-numeric version throws NumberFormatException rather than FlowLogFormatException,
        // and any version other than 2 is rejected.
        int version = Integer.parseInt(tokens[0]);
        if (version != 2) {
            throw new FlowLogFormatException("Unexpected flow log version: " + version);
        }

        // A "-" anywhere in positions 2 to 11, from the interface id through the end time, makes
        // parse return null; only the account id at position 1 may be "-".
        for(int i = 2; i < 12; i++) {
            if ("-".equals(tokens[i])) {
                return null; // we have no-data record, such records have no value, skip it
            }
        }

        VpcFlowLog flowLog = new VpcFlowLog();
        if (!"-".equals(tokens[1])) {
            flowLog.setAccountId(tokens[1]);
        }
        flowLog.setNetworkInterfaceId(tokens[2]);
        flowLog.setSrcAddr(InetAddresses.forString(tokens[3]).getAddress());
        flowLog.setDestAddr(InetAddresses.forString(tokens[4]).getAddress());
        flowLog.setSrcPort((short)Integer.parseInt(tokens[5]));
        flowLog.setDestPort((short)Integer.parseInt(tokens[6]));
        flowLog.setProtocol((byte)Integer.parseInt(tokens[7]));
        flowLog.setPackets(Long.parseUnsignedLong(tokens[8]));
        flowLog.setBytes(Long.parseUnsignedLong(tokens[9]));
        flowLog.setStartTime(Long.parseLong(tokens[10]) * 1000L);
        flowLog.setEndTime(Long.parseLong(tokens[11]) * 1000L);
        flowLog.setAction("ACCEPT".equals(tokens[12]) ?
                (byte) 0 : (byte) 1);

        // When one address is 4 bytes and the other 16, the 4-byte one is passed through
        // toIPv4Mapped.
        if (flowLog.getSrcAddr().length != flowLog.getDestAddr().length) {
            // Mixed address versions: convert the IPv4 address to an IPv4-mapped IPv6 address.
            if (flowLog.getSrcAddr().length == 4) {
                flowLog.setSrcAddr(InetAddressUtils.toIPv4Mapped(flowLog.getSrcAddr()));
            }
            else if (flowLog.getDestAddr().length == 4) {
                flowLog.setDestAddr(InetAddressUtils.toIPv4Mapped(flowLog.getDestAddr()));
            }
        }

        // Packet-level addresses are not part of this layout, so they get the UNKNOWN_*
        // placeholders of the family given by the source address length after the alignment above.
        if (flowLog.getSrcAddr().length == 4) {
            flowLog.setPktSrcAddr(UNKNOWN_SRC_IPV4_ADDR);
            flowLog.setPktDestAddr(UNKNOWN_DST_IPV4_ADDR);
        }
        else {
            flowLog.setPktSrcAddr(UNKNOWN_SRC_IPV6_ADDR);
            flowLog.setPktDestAddr(UNKNOWN_DST_IPV6_ADDR);
        }

        return flowLog;
    }
}
