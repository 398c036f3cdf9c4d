/*
 * Builds a CSV watch list of virtual machine NIC addresses from the vCenters held in
 * VCenterContext and writes it to the caller's writer. readWatchList first has WLUtils mark
 * duplicate NICs across all vCenters, then walks each vCenter, VM and NIC, skipping duplicates and
 * NICs without an address, and writes one ten-column row per remaining NIC. Each row puts the
 * address in either the IPv4 or the IPv6 column and fills the other with that type's empty value.
 * A null or empty vCenter list, or a write error seen after flushing, ends in a
 * WatchListException.
 */
package com.lanvovel.updater.agent.vcenter.microsegmentation;

import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.updater.agent.ParentAwareAgent;
import com.lanvovel.updater.agent.vcenter.VCenterContext;
import com.lanvovel.updater.agent.vcenter.WLUtils;
import com.lanvovel.updater.agent.vcenter.entity.AddressType;
import com.lanvovel.updater.agent.vcenter.entity.VCenter;
import com.lanvovel.updater.agent.vcenter.entity.VMInfo;
import com.lanvovel.updater.agent.vcenter.entity.VMNicInfo;
import com.opencsv.CSVWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MicrosegmentationAgent extends ParentAwareAgent {

    private static final Log log = LogFactory.getLog(MicrosegmentationAgent.class);

    public static final String AGENT_NAME = "vCenter VMs info for Microsegmentation";
    private static final int MODULE_ID = 10264;
    private static final int WL_ID = 2;
    
    @Override
    public int getId() {
        return 102642;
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
        // A null or empty list goes to the else branch, so nothing is written and "IP list is
        // empty!" is thrown.
        if(CollectionUtils.isNotEmpty(vCenters)) {
            // This must run before the loop, which reads the isDuplicate flags it sets;
            // NetOpsVMAgent passes true here instead of false.
            WLUtils.markDuplicateNics(vCenters, false, log);

            // The CSVWriter wraps the caller's writer and is never closed here, so the caller
            // still owns and closes out.
            CSVWriter writer = new CSVWriter(out);
            int count = 0;
            // writing all VM information to WatchList
            for(VCenter vc : vCenters) {
                for(VMInfo vm : vc.getVirtualMachines()) {
                    String vmName = WLUtils.getVmName(vm);
                    for(VMNicInfo vmNic : vm.getIpNicSet()) {
                        if(vmNic.isDuplicate() || vmNic.getIpAddress() == null) {
                            continue;
                        }

                        String vdsIP = WLUtils.getVdsIp(vmNic);
                        String portID = WLUtils.getPortKey(vmNic);
                        String pgName = WLUtils.getPortGroupName(vmNic);

                        String ipv4;
                        String ipv6;
                        // Only IPV4 and IPV6 produce a row; any other type is logged and skipped,
                        // because continue inside the switch moves on to the next NIC.
                        switch (vmNic.getAddressType()) {
                            case IPV4:
                                ipv4 = vmNic.getIpAddress();
                                ipv6 = AddressType.IPV6.getEmptyValue();
                                break;
                            case IPV6:
                                ipv4 = AddressType.IPV4.getEmptyValue();
                                ipv6 = vmNic.getIpAddress();
                                break;
                            default:
                                log.warn("Unexpected addressType: " + vmNic.getAddressType()); // should never happen
                                continue;
                        }

                        // If getEmptyValue returns null for the unused address type, the NIC is
                        // dropped rather than written with a null column.
                        if(ipv4 == null || ipv6 == null) {
                            continue;
                        }

                        // The device ID is written unsigned, so a negative int such as -1 appears
                        // as 4294967295.
                        writer.writeNext(new String[] {
                                vdsIP, ipv4, ipv6, portID,
                                Integer.toUnsignedString(vmNic.getDeviceId()),
                                pgName, vmName, vm.getId(), vm.getUuid(), vc.getUuid()
                        });
                        count++;
                    }
                }
            }
            // Flushing pushes buffered rows to out before the count is logged and errors are
            // checked.
            writer.flush();
            log.info("Sent " + count + " VM addresses");

            // writeNext does not throw on I/O failures, so checkError is where such failures show
            // up.
            if (writer.checkError()) {
                throw new WatchListException("I/O error has been occurred between External Data Feeder and NFO");
            }
        } else {
            throw new WatchListException("IP list is empty!");
        }
    }
}
