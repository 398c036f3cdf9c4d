/*
 * BMP session listener that can be closed and reports a string device identifier.
 */
package com.lanvovel.updater.agent.bgp.bmp;

import org.opendaylight.protocol.bmp.api.BmpSessionListener;

public interface IBmpDevice
    extends BmpSessionListener, AutoCloseable
{
    String getDeviceId();
}
