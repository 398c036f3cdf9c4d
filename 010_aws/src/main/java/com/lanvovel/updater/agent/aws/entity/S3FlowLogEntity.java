/*
 * S3 bucket that holds flow logs, with its line format and a version. An empty format is stored as
 * null, and then getParser returns null.
 */
package com.lanvovel.updater.agent.aws.entity;

import com.lanvovel.updater.agent.ILogParser;
import com.lanvovel.updater.agent.aws.parser.CustomFlowLogParser;

import org.apache.commons.lang3.StringUtils;

public class S3FlowLogEntity {
    private final String bucketName;
    private final String flowLogFormat;
    private volatile ILogParser parser;
    private int version;

    public S3FlowLogEntity(String bucketName, String format, int version) {
        this.bucketName = bucketName;
        this.flowLogFormat = StringUtils.defaultIfEmpty(format, null);
        this.version = version;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getFlowLogFormat() {
        return flowLogFormat;
    }

    /**
     * Builds the parser on the first call and caches it in a volatile field. Concurrent first
     * calls may each build one, and the field makes whichever parser is stored visible to other
     * threads.
     */
    public ILogParser getParser() {
        if (parser == null && flowLogFormat != null) {
            parser = CustomFlowLogParser.buildFormat(flowLogFormat);
        }
        return parser;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
