/*
 * Holds one subnet's identity, CIDR text, flow-log setting and sampling rate, plus two mutable
 * values: an exporter IPv4 that can be replaced after construction and a running instance counter.
 * The constructor turns the nullable Boolean and Float inputs into primitives, so the getters for
 * those two values never return null.
 */
package com.lanvovel.updater.agent.gcp.entity;

import org.apache.commons.lang3.BooleanUtils;

public class SubnetEntity {
    private final long id;
    private final String projectId;
    private final String name;
    private final String region;
    private final String ipCidrRange;

    private final boolean flowLogsEnabled;
    private final double sampling;

    /**
     * volatile, so a value stored by setExporterIPv4 on one thread is seen by getExporterIPv4 on
     * another.
     */
    private volatile Integer exporterIPv4;
    private int instancesCount;

    public SubnetEntity(
        long id, String projectId, String name, String region, String ipCidrRange,
        Boolean flowLogsEnabled, Float sampling, Integer exporterIPv4
    ) {
        this.id = id;
        this.projectId = projectId;
        this.name = name;
        this.region = region;
        this.ipCidrRange = ipCidrRange;
        // BooleanUtils.isTrue maps null to false, so a missing flag means flow logs are treated as
        // disabled.
        this.flowLogsEnabled = BooleanUtils.isTrue(flowLogsEnabled);
        this.exporterIPv4 = exporterIPv4;

        // Any sampling outside the open interval (0, 1) becomes 1.0, and so do null and NaN, since
        // every comparison with NaN is false. For example, 0.5F is kept, while 0.0F, 1.0F and 1.5F
        // all give 1.0.
        if (sampling == null || !(sampling > 0.0F && sampling < 1.0F)) {
            this.sampling = 1.0;
        } else {
            double smpl;
            // Parsing the float's decimal text yields the double that matches its printed form:
            // 0.1F becomes 0.1 rather than the 0.10000000149011612 a direct widening gives.
            // doubleValue is the fallback.
            try {
               smpl = Double.parseDouble(sampling.toString());
            } catch (Exception e) {
               smpl = sampling.doubleValue();
            }
            this.sampling = smpl;
        }
    }

    public long getId() {
        return id;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getName() {
        return name;
    }

    public String getRegion() {
        return region;
    }

    public String getIpCidrRange() {
        return ipCidrRange;
    }

    public boolean isFlowLogsEnabled() {
        return flowLogsEnabled;
    }

    public double getSampling() {
        return sampling;
    }

    public Integer getExporterIPv4() {
        return exporterIPv4;
    }

    public void setExporterIPv4(Integer exporterIPv4) {
        this.exporterIPv4 = exporterIPv4;
    }

    public int getInstancesCount() {
        return instancesCount;
    }

    /**
     * Returns the count after incrementing, so the first call returns 1.
     */
    public int incrementAndGetInstancesCount() {
        return ++instancesCount;
    }

    @Override
    public String toString() {
        // Sampling is printed as -1.0 when flow logs are disabled. The id is printed unsigned, so
        // an id with the top bit set shows as a large positive number.
        return  "Subnet{" +
                "id=" + Long.toUnsignedString(id) +
                " projectId=" + projectId +
                " name='" + name + '\'' +
                " region=" + region +
                " sampling=" + (flowLogsEnabled ? sampling : -1.0) +
                " ipCidrRange=" + ipCidrRange +
                " exporterIPv4=" + exporterIPv4 +
                '}';
    }
}
