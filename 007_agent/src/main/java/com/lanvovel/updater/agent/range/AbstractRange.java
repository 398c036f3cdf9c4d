/*
 * Holds the provider, region and service name shared by the IPv4 and IPv6 ranges, and leaves the
 * range value and its rank to subclasses through IRoute.
 */
package com.lanvovel.updater.agent.range;

import com.lanvovel.updater.agent.routes.IRoute;

public abstract class AbstractRange<R> implements IRoute<R> {
    protected final String provider;
    protected final String serviceName;
    protected final String region;

    /**
     * Parameters come in the order provider, region, service name, which differs from the field
     * order.
     */
    public AbstractRange(String provider, String region, String serviceName) {
        this.provider = provider;
        this.serviceName = serviceName;
        this.region = region;
    }

    public String getProvider() {
        return provider;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getRegion() {
        return region;
    }
}
