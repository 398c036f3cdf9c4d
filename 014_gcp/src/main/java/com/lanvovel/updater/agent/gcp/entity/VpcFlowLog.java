/*
 * Mutable flow-log record that extends FlowLog with cloud fields: project, location, reporting
 * subnet, which endpoint reported, round-trip time, per-endpoint metadata and geo data. Every
 * field is filled through setters. MessagesConsumer chooses its exporter by whether either
 * metadata field is set.
 */
package com.lanvovel.updater.agent.gcp.entity;

import com.lanvovel.flowlog.FlowLog;

public class VpcFlowLog extends FlowLog {
    /**
     * reporter holds one of these two values. A new instance has reporter 0, which equals
     * REPORTER_DST until setReporter is called.
     */
    public static final byte REPORTER_SRC = 1;
    public static final byte REPORTER_DST = 0;

    public static final long RTT_UNKNOWN = -1L;

    private String projectId;
    private String location;

    private long subnetId;
    private byte reporter;
    /**
     * Stays RTT_UNKNOWN (-1) unless setRtt is called, so readers must treat -1 as "not measured"
     * rather than as a duration.
     */
    private long rtt = RTT_UNKNOWN;

    /**
     * Both metadata fields start null. MessagesConsumer sends the record through its plain
     * exporter only when both are still null.
     */
    private Metadata srcMetadata;
    private Metadata destMetadata;

    private GeoLocation geoData;

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public long getSubnetId() {
        return subnetId;
    }

    public void setSubnetId(long subnetId) {
        this.subnetId = subnetId;
    }

    public byte getReporter() {
        return reporter;
    }

    public void setReporter(byte reporter) {
        this.reporter = reporter;
    }

    public long getRtt() {
        return rtt;
    }

    public void setRtt(long rtt) {
        this.rtt = rtt;
    }

    public Metadata getSrcMetadata() {
        return srcMetadata;
    }

    public void setSrcMetadata(Metadata srcMetadata) {
        this.srcMetadata = srcMetadata;
    }

    public Metadata getDestMetadata() {
        return destMetadata;
    }

    public void setDestMetadata(Metadata destMetadata) {
        this.destMetadata = destMetadata;
    }

    public GeoLocation getGeoData() {
        return geoData;
    }

    public void setGeoData(GeoLocation geoData) {
        this.geoData = geoData;
    }
}
