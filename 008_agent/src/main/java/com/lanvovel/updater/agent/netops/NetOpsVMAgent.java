package com.lanvovel.updater.agent.netops;

import au.com.bytecode.opencsv.CSVWriter;

import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.IpfixTemplateDto;
import com.lanvovel.nf2sl.data.dto.TemplateDto;
import com.lanvovel.nf2sl.data.dto.WLFieldOption;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.data.dto.WatchListTemplate;
import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.updater.ILogService;
import com.lanvovel.updater.agent.vcenter.AbstractVCenterAgent;
import com.lanvovel.updater.agent.vcenter.AbstractVCenterServiceBuilder;
import com.lanvovel.updater.agent.vcenter.WLUtils;
import com.lanvovel.updater.agent.vcenter.entity.AddressType;
import com.lanvovel.updater.agent.vcenter.entity.VCenter;
import com.lanvovel.updater.agent.vcenter.entity.VMInfo;
import com.lanvovel.updater.agent.vcenter.entity.VMNicInfo;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class NetOpsVMAgent extends AbstractVCenterAgent<NetOpsService> {

    public static final String AGENT_NAME = "vCenter VMs info for V2P Net Visibility";

    private static final int MODULE_ID = 10180;
    private static final int WL_ID = 1;
    /**
     * 10180 * 10 + 1 = 101801; the last digit is the watch-list id.
     */
    private static final int AGENT_ID = MODULE_ID * 10 + WL_ID;

    @Override
    public int getId() {
        return AGENT_ID;
    }

    @Override
    public String getName() {
        return AGENT_NAME;
    }

    public int getModuleId() {
        return MODULE_ID;
    }

    public int getWatchListId() {
        return WL_ID;
    }

    public String getDefaultCronExpr() {
        // Fires at second 0 of minute 30 every hour, ten minutes before the microsegmentation
        // agent's minute 40.
        return "0 30 0/1 * * *";
    }

    @Override
    protected WatchListDto getVCenterListParam() {
        TemplateDto tmpl = new IpfixTemplateDto();
        // Three address/user/password triples in the order vCenter, vShield, NSX; the labels below
        // pair with them by position, and NetOpsServiceBuilder reads the last two triples at
        // indexes 3–8.
        tmpl.setFields(Arrays.asList(
                WLUtils.createSvrAddress(),
                WLUtils.createUserName(),
                WLUtils.createPassword(),

                WLUtils.createSvrAddress(),
                WLUtils.createUserName(),
                WLUtils.createPassword(),

                WLUtils.createSvrAddress(),
                WLUtils.createUserName(),
                WLUtils.createPassword()));
        WatchListTemplate wlTmpl =
                new WatchListTemplate(tmpl,
                        Arrays.asList(
                                new WLFieldOption("vCenter server name"),
                                new WLFieldOption("vCenter user name"),
                                new WLFieldOption("vCenter password"),

                                new WLFieldOption("vShield address (optional)"),
                                new WLFieldOption("vShield user name (optional)"),
                                new WLFieldOption("vShield password (optional)"),

                                new WLFieldOption("NSX address (optional)"),
                                new WLFieldOption("NSX user name (optional)"),
                                new WLFieldOption("NSX password (optional)")
                        ));

        return new WatchListDto(1, "vCenter, vShield, NSX credentials", wlTmpl);
    }

    @Override
    public void updateListParams(List<WatchListDto> wLists) {
        try {
            super.updateListParams(wLists);
        } finally {
            shutdownThreadPool();
            logoutAll();
        }
    }

    @Override
    protected AbstractVCenterServiceBuilder<NetOpsService> getVCenterServiceBuilder(DataRecordDto record,
                                                                                    ILogService logService) {
        return new NetOpsServiceBuilder(record, logService);
    }

    @Override
    protected void sendDataRecords(Writer out, List<VCenter> vCenters) throws IOException {
        if (!vCenters.isEmpty()) {
            CSVWriter writer = new CSVWriter(out);
            int count = 0;
            for (VCenter vc : vCenters) {
                for (VMInfo vm : vc.getVirtualMachines()) {
                    String vmName = getVmName(vm);
                    for (VMNicInfo vmNic : vm.getIpNicSet()) {
                        // Only IPv4 NICs produce rows; others are skipped silently and not
                        // counted.
                        if (vmNic.getAddressType() != AddressType.IPV4)
                            continue;

                        String vdsIP = getVdsIp(vmNic);
                        String portID = getPortKey(vmNic);
                        String hostIP = getHostIp(vm, vmNic);
                        // defaultIfEmpty covers both null and "", so a NIC without a VXLAN IP gets
                        // 255.255.255.255.
                        String vtepIP = StringUtils.defaultIfEmpty(vmNic.getVxlanIP(), "255.255.255.255");

                        // Nine columns: switch IP, NIC IP, port key, host IP, VTEP IP, VM name, VM
                        // id, VM UUID and vCenter UUID.
                        writer.writeNext(new String[]{
                                vdsIP,
                                vmNic.getIp(),
                                portID,
                                hostIP,
                                vtepIP,
                                vmName,
                                vm.getId(),
                                vm.getUuid(),
                                vc.getUuid()
                        });
                        count++;
                    }
                }
            }

            writer.flush();
            log.info("Sent " + count + " VM addresses");
            // Write failures are hidden by the underlying PrintWriter and show only here, after
            // the count has already been logged.
            if (writer.checkError())
                throw new WatchListException("I/O error has been occurred between External Data Feeder and NFO");
        } else
            throw new WatchListException("IP list is empty!");
    }

    private static String getHostIp(VMInfo vm, VMNicInfo nic) {
        if (StringUtils.isNotEmpty(nic.getHostIP()))
            return nic.getHostIP();
        if (StringUtils.isNotEmpty(vm.getHostIP()))
            return vm.getHostIP();
        if (StringUtils.isNotEmpty(vm.getVmk0IP()))
            return vm.getVmk0IP();
        return "255.255.255.255";
    }
}
