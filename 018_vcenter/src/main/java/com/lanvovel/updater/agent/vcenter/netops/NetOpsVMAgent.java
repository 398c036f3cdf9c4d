/*
 * Builds a fourteen-column CSV watch list that links VM and host NICs to their switch ports, port
 * groups and vCenter. readWatchList fails fast when there are no vCenters, then has WLUtils mark
 * duplicate NICs across them all. For each vCenter it writes the qualifying VM NIC rows, then the
 * host NIC rows through sendHostNics, which handles both a host's vnic map and its other NIC list.
 * VM rows leave the device, speed and duplex columns as null, "0" and "0". Host rows repeat the
 * host IP in both address columns. Both counts are logged after flushing, and a write error then
 * raises WatchListException.
 */
package com.lanvovel.updater.agent.vcenter.netops;

import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.updater.agent.ParentAwareAgent;
import com.lanvovel.updater.agent.vcenter.VCenterContext;
import com.lanvovel.updater.agent.vcenter.WLUtils;
import com.lanvovel.updater.agent.vcenter.entity.AddressType;
import com.lanvovel.updater.agent.vcenter.entity.HostInfo;
import com.lanvovel.updater.agent.vcenter.entity.HostNicInfo;
import com.lanvovel.updater.agent.vcenter.entity.VCenter;
import com.lanvovel.updater.agent.vcenter.entity.VMInfo;
import com.lanvovel.updater.agent.vcenter.entity.VMNicInfo;
import com.opencsv.CSVWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NetOpsVMAgent extends ParentAwareAgent {

    private static final Log log = LogFactory.getLog(NetOpsVMAgent.class);

    public static final String AGENT_NAME = "vCenter VMs info for V2P Net Visibility";
    private static final int MODULE_ID = 10180;
    private static final int WL_ID = 1;
    // Mbit/s
    private static final long MBIT_TO_BIT = 1000_000L;

    @Override
    public int getId() {
        return 101801;
    }

    @Override
    public Integer getParentId() {
        return VCenterContext.VCENTER_PARENT_AGENT_ID;
    }

    @Override
    public String getName() {
        return AGENT_NAME;
    }

    @Override
    public int getModuleId() {
        return MODULE_ID;
    }

    @Override
    public int getWatchListId() {
        return WL_ID;
    }

    @Override
    public void readWatchList(Writer out) throws IOException {
        assertNotNull(out);
        List<VCenter> vCenters = VCenterContext.getVCenters();

        // This check comes before any marking or writing, so an empty source leaves out untouched.
        if(CollectionUtils.isEmpty(vCenters)) {
            throw new WatchListException("IP list is empty!");
        }

        // The true argument differs from MicrosegmentationAgent, which passes false.
        WLUtils.markDuplicateNics(vCenters, true, log);

        CSVWriter writer = new CSVWriter(out);
        int vmCount = 0;
        int hostCount = 0;

        // writing all VM information to WatchList
        for(VCenter vc : vCenters) {
            for(VMInfo vm : vc.getVirtualMachines()) {
                String vmName = WLUtils.getVmName(vm);
                for(VMNicInfo vmNic : vm.getIpNicSet()) {
                    if(vmNic.isDuplicate()) {
                        continue;
                    }
                    // we need at least PortKey to associate this VM with physical
                    if(vmNic.getAddressType() != AddressType.IPV4 || (StringUtils.isEmpty(vmNic.getIpAddress()) && StringUtils.isEmpty(vmNic.getPortKey()))) {
                        continue;
                    }

                    String vdsIP = WLUtils.getVdsIp(vmNic);
                    String vmIP = WLUtils.getNicIp(vmNic);
                    String portID = WLUtils.getPortKey(vmNic);
                    String hostIP = WLUtils.getHostIp(vm, vmNic);
                    String vtepIP = StringUtils.defaultIfEmpty(vmNic.getVxlanIP(), "255.255.255.255");
                    String pgName = WLUtils.getPortGroupName(vmNic);

                    // The trailing null, "0" and "0" fill the device, speed and duplex columns
                    // that only host rows use.
                    writer.writeNext(new String[]{ vdsIP, vmIP, portID, hostIP, vtepIP, vmName, vm.getId(), vm.getUuid(), vc.getUuid(),
                            pgName, vmNic.getPortName(), null, "0", "0" });
                    vmCount++;
                }
            }

            // A vCenter without a host map contributes only VM rows; continue moves on to the next
            // vCenter.
            if(vc.getHostMap() == null) {
                continue;
            }
            for (HostInfo host : vc.getHostMap().values()) {
                // Both NIC collections of a host go through the same method, and their row counts
                // are added to hostCount.
                hostCount += sendHostNics(writer, vc, host, host.getVnicMap().values());
                hostCount += sendHostNics(writer, vc, host, host.getOtherNicList());
            }
        }
        writer.flush();
        log.info("Sent " + vmCount + " VM and " + hostCount + " host addresses");
    
        if (writer.checkError()) {
            throw new WatchListException("I/O error has been occurred between External Data Feeder and NFO");
        }
    }

    /**
     * Writes one row per NIC that is not marked duplicate and has a port group, and returns the
     * number written. nics is iterated directly, so it must not be null.
     */
    private <N extends HostNicInfo> int sendHostNics(CSVWriter writer, VCenter vc, HostInfo host, Collection<N> nics) {
        int count = 0;
        for(N nic : nics) {
            if(nic.isDuplicate() || nic.getPortGroup() == null) {
                continue;
            }

            String vdsIP = WLUtils.getVdsIp(nic);
            String pgName = WLUtils.getPortGroupName(nic.getPortGroup());
            String portID = WLUtils.getPortKey(nic);
            String hostIP = WLUtils.getNicIp(nic);
            String hostName = WLUtils.getHostName(host);
            String portName = WLUtils.getPortName(nic);

            // The host ID fills the VM ID column and the VM UUID column is null. Speed is
            // converted to bits, so 1000 Mb gives "1000000000", and duplex becomes "1" or "0".
            writer.writeNext(new String[]{ vdsIP, hostIP, portID, hostIP, "255.255.255.255", hostName, host.getId(), null, vc.getUuid(),
                    pgName, portName, nic.getDevice(), Long.toString(nic.getSpeedMb() * MBIT_TO_BIT), nic.isDuplex() ? "1" : "0" });
            count++;
        }
        return count;
    }
}
