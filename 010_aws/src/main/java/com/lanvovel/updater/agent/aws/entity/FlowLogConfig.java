/*
 * Flow log line format together with a parser that CustomFlowLogParser builds once at
 * construction. A null format gives a null parser. The version starts at 0 and is set separately.
 */
package com.lanvovel.updater.agent.aws.entity;

import com.lanvovel.updater.agent.ILogParser;
import com.lanvovel.updater.agent.aws.parser.CustomFlowLogParser;

public final class FlowLogConfig {
    private final String flowLogFormat;
    private final ILogParser parser;
    private int version;

    public FlowLogConfig(String flowLogFormat) {
        this.flowLogFormat = flowLogFormat;
        this.parser = flowLogFormat != null ? CustomFlowLogParser.buildFormat(flowLogFormat) : null;
    }

    public String getFlowLogFormat() {
        return flowLogFormat;
    }

    public ILogParser getParser() {
        return parser;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
