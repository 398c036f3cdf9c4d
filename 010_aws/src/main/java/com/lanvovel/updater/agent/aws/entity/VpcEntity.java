/*
 * Holds one VPC's identity fields, fixed at construction, plus three mutable values: the exporter
 * IPv4 address, a version number and an interface counter. The address and counter are kept
 * visible or atomic across threads.
 */
package com.lanvovel.updater.agent.aws.entity;

import com.lanvovel.flowlog.IExporterIPAware;

import java.util.concurrent.atomic.AtomicInteger;

public class VpcEntity
{
    private final String id;
    private final String name;
    private final String ownerId;
    private final String region;
    /**
     * Volatile, so an address set on one thread is seen by readers on others. It is never null,
     * because the constructor substitutes a default and the setter takes a primitive int.
     */
    private volatile Integer exporterIPv4;
    private int version;
    /**
     * Updated atomically so concurrent increments are not lost.
     */
    private final AtomicInteger ifCount = new AtomicInteger();

    public VpcEntity(String id, String name, String ownerId, String region, Integer exporterIPv4)
    {
        this.id = id;
        this.name = name;
        this.ownerId = ownerId;
        this.region = region;
        // A null address falls back to IExporterIPAware.DEFAULT_EXPORTER_ADDRESS, so
        // getExporterIPv4 does not return null.
        this.exporterIPv4 = exporterIPv4 != null ? exporterIPv4 : IExporterIPAware.DEFAULT_EXPORTER_ADDRESS;
    }

    /**
     * Builds an entity whose identity fields are all null and whose address is the default.
     */
    public static VpcEntity defaultVpcEntity() {
        return new VpcEntity(null, null, null, null, null);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getRegion() {
        return region;
    }

    public Integer getExporterIPv4() {
        return exporterIPv4;
    }

    public void setExporterIPv4(int exporterIPv4) {
        this.exporterIPv4 = exporterIPv4;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getIfCount() {
        return ifCount.get();
    }

    public void setIfCount(int ifCount) {
        this.ifCount.set(ifCount);
    }

    public void incrementIfCount() {
        this.ifCount.incrementAndGet();
    }
}
