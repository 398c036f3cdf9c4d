package com.lanvovel.updater.agent;

import com.lanvovel.updater.agent.aws.entity.VpcFlowLog;

/**
 * Parses one flow log line of a given format version. Lives with the AWS part, whose VpcFlowLog it
 * returns. The unknown addresses stand in for an address a record lacks.
 */
public interface ILogParser {

    byte[] UNKNOWN_SRC_IPV4_ADDR = new byte[4];
    byte[] UNKNOWN_DST_IPV4_ADDR = new byte[4];
    byte[] UNKNOWN_SRC_IPV6_ADDR = new byte[16];
    byte[] UNKNOWN_DST_IPV6_ADDR = new byte[16];

    int getVersion();

    /**
     * @return the flow log, or null for a record without data
     */
    VpcFlowLog parse(String message) throws FlowLogFormatException;
}
