/*
 * Immutable holder implementing RouteMonitoringExt, returned as its augmentation key. It is built
 * by the Route Monitoring parser around a non-UPDATE message.
 */
package com.lanvovel.updater.agent.bgp.parser;

import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bmp.message.rev200120.RouteMonitoringMessage;
import org.opendaylight.yangtools.yang.binding.Augmentation;
import org.opendaylight.yangtools.yang.binding.DataContainer;

/**
 * Container for additional data, that could not be properly parsed
 */
public class RouteMonitoringExtImpl
        implements RouteMonitoringExt {

    /**
     * Set once in the constructor and returned unchanged by getData.
     */
    private final DataContainer data;

    public RouteMonitoringExtImpl(final DataContainer data) {
        this.data = data;
    }

    /**
     * Returns the interface rather than this class, so the augmentation is looked up by
     * RouteMonitoringExt.class.
     */
    @Override
    public Class<? extends Augmentation<RouteMonitoringMessage>> implementedInterface() {
        return RouteMonitoringExt.class;
    }

    @Override
    public DataContainer getData() {
        return this.data;
    }

    @Override
    public String toString() {
        return "RouteMonitoringExt [data=" + this.data + "]";
    }
}
