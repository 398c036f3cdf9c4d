/*
 * Base class of AwsRoute and AwsRoute6. It holds region, destination resource id and type, and
 * rank, all fixed at construction; subclasses add the address range and define equality.
 */
package com.lanvovel.updater.agent.aws.entity;

import com.lanvovel.updater.agent.routes.IRoute;

public abstract class Route<T> implements IRoute<T> {
    protected final String region;
    protected final String dstResourceId;
    protected final AwsResourceType dstResourceType;
    /**
     * The builders set this from the parsed range's index, and derived routes copy it unchanged.
     */
    protected final int rank;

    protected Route(String region, String dstResourceId, AwsResourceType dstResourceType, int rank) {
        this.region = region;
        this.dstResourceId = dstResourceId;
        this.dstResourceType = dstResourceType;
        this.rank = rank;
    }

    public String getRegion() {
        return region;
    }

    public String getDstResourceId() {
        return dstResourceId;
    }

    public AwsResourceType getDstResourceType() {
        return dstResourceType;
    }

    public int getRank() {
        return rank;
    }
}
