package com.lanvovel.updater.agent.bgp.bmp;

import com.lanvovel.nf2sl.service.util.Int128;

import java.net.InetAddress;
import java.util.Set;

/**
 * Registry of BMP devices, plus lookups keyed by the BMP peer address. Lookups may return null
 * when the address is unknown.
 */
public interface IBmpDeviceManager
    extends AutoCloseable
{
    boolean addBmpDevice(IBmpDevice dev);

    void removeBmpDevice(IBmpDevice dev);

    boolean containsBmpDevice(IBmpDevice dev);

    // get exporter ip address from bmp address
    Long getExporterIpByBmpDeviceAddress(InetAddress bmpAddr);

    // get interesting next hops from bmp address
    Set<Int128> getLogNextHopByBmpDeviceAddress(InetAddress bmpAddr);
}
