/*
 * Acts both as the factory that hands out a BMP session listener for each new session and as the
 * registry of live BMP devices. Each session gets a fresh BmpDeviceImpl built with the shared
 * BgpInfo and with this object. Registered devices are tracked by device ID in a map guarded by
 * the object's monitor. The two maps given at construction answer per-address lookups of exporter
 * IP and next hops of interest, and the factory itself only reads them.
 */
package com.lanvovel.updater.agent.bgp.bmp;

import com.lanvovel.nf2sl.service.util.Int128;
import com.lanvovel.updater.agent.bgp.BgpInfo;

import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.opendaylight.protocol.bmp.api.BmpSessionListener;
import org.opendaylight.protocol.bmp.api.BmpSessionListenerFactory;

public class BmpDeviceFactory
    implements BmpSessionListenerFactory, IBmpDeviceManager
{
    private static final Log log =
        LogFactory.getLog(BmpDeviceFactory.class);

    private final BgpInfo bgpInfo;
    /**
     * Keyed by getDeviceId and touched only inside synchronized methods.
     */
    private final Map<String, IBmpDevice> devices = new HashMap<>();

    // bmp ip -> exporter ip
    private final Map<InetAddress, Long> bmpIpExpIpMap;

    private final Map<InetAddress, Set<Int128>> logDevices;

    public BmpDeviceFactory(BgpInfo info, Map<InetAddress, Long> bmpIpExpIpMap,
                            Map<InetAddress, Set<Int128>> logDevices)
    {
        this.bgpInfo = info;
        this.bmpIpExpIpMap = bmpIpExpIpMap;
        // A null map becomes an empty one, so getLogNextHopByBmpDeviceAddress returns null instead
        // of failing.
        this.logDevices = logDevices != null ? logDevices : Collections.emptyMap();
    }

    @Nonnull
    @Override
    public BmpSessionListener getSessionListener() {
        BmpDeviceImpl dev = new BmpDeviceImpl(bgpInfo, this);
        if (log.isDebugEnabled())
            log.debug("New BMP device: " + dev);
        return dev;
    }

    @Override
    public synchronized boolean addBmpDevice(IBmpDevice dev) {
        // The first device registered under an ID stays; a later one with the same ID is refused
        // and the caller gets false.
        if (devices.containsKey(dev.getDeviceId())) {
            log.warn("Duplicate BMP device: " + dev);
            return false;
        }
        if (log.isDebugEnabled())
            log.debug("Add BMP device: " + dev);
        devices.put(dev.getDeviceId(), dev);
        return true;
    }

    @Override
    public synchronized void removeBmpDevice(IBmpDevice dev) {
        if (devices.remove(dev.getDeviceId()) == null)
            log.warn("BMP device not found: " + dev);
        else if (log.isDebugEnabled())
            log.debug("Remove BMP device: " + dev);
    }

    @Override
    public synchronized boolean containsBmpDevice(IBmpDevice dev) {
        return devices.containsKey(dev.getDeviceId());
    }

    @Override
    public Long getExporterIpByBmpDeviceAddress(InetAddress bmpAddr) {
        return bmpIpExpIpMap.get(bmpAddr);
    }

    @Override
    public Set<Int128> getLogNextHopByBmpDeviceAddress(InetAddress bmpAddr) {
        return logDevices.get(bmpAddr);
    }

    @Override
    public synchronized void close()
        throws Exception
    {
        // If a device's close throws, the loop stops there, later devices stay open and the map is
        // not cleared.
        for (IBmpDevice dev: devices.values()) {
            if (log.isDebugEnabled())
                log.debug("Close BMP device: " + dev);
            dev.close();
        }
        devices.clear();
    }
}
