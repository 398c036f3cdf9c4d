/*
 * Augmentation of a Route Monitoring message that holds an embedded BGP message which is not an
 * UPDATE, exposed through getData.
 */
package com.lanvovel.updater.agent.bgp.parser;

import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bmp.message.rev200120.RouteMonitoringMessage;
import org.opendaylight.yangtools.yang.binding.Augmentation;
import org.opendaylight.yangtools.yang.binding.DataContainer;
import org.opendaylight.yangtools.yang.binding.DataObject;

/**
 * Container for additional data, that could not be properly parsed
 */
public interface RouteMonitoringExt
        extends DataObject, Augmentation<RouteMonitoringMessage> {

    /**
     * The embedded message as parsed, kept in place of an Update.
     */
    DataContainer getData();
}
