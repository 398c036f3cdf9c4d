/*
 * Turns the virtual machines read from one or more vCenters into CSV rows, one per VM NIC with an
 * IPv4 or IPv6 address, for a watch list. It supplies the inherited vCenter agent base with an id,
 * a name, an hourly schedule and a three-field credential template. For each credential record it
 * hands back a VMServiceBuilder, and it later serialises the collected VCenter objects in
 * sendDataRecords.
 */
package com.lanvovel.updater.agent.microsegmentation;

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

public class MicrosegmentationAgent extends AbstractVCenterAgent<VMService> {

    public static final String AGENT_NAME = "vCenter VMs info for Microsegmentation";

    private static final int MODULE_ID = 10264;
    private static final int WL_ID = 2;
    /**
     * Packs module and watch-list ids into one number: 10264 * 10 + 2 = 102642, so the last
     * decimal digit is the watch-list id.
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
        // With six fields and seconds first, this fires at second 0 of minute 40 of every hour.
        return "0 40 0/1 * * *";
    }

    @Override
    protected WatchListDto getVCenterListParam() {
        TemplateDto tmpl = new IpfixTemplateDto();
        // The fields are server address, user name and password, in that order; the labels in the
        // WLFieldOption list below pair with them by position, so the two lists must be reordered
        // together.
        tmpl.setFields(Arrays.asList(
                WLUtils.createSvrAddress(),
                WLUtils.createUserName(),
                WLUtils.createPassword()));
        WatchListTemplate wlTmpl =
                new WatchListTemplate(tmpl,
                        Arrays.asList(
                                new WLFieldOption("vCenter server name"),
                                new WLFieldOption("vCenter user name"),
                                new WLFieldOption("vCenter password")));

        return new WatchListDto(1, "vCenter credentials", wlTmpl);
    }

    @Override
    protected AbstractVCenterServiceBuilder<VMService> getVCenterServiceBuilder(DataRecordDto record,
                                                                                ILogService logService) {
        return new VMServiceBuilder(record, logService);
    }

    @Override
    protected void sendDataRecords(Writer out, List<VCenter> vCenters) throws IOException {
        // An empty vCenter list is treated as a failure rather than as an empty upload.
        if (!vCenters.isEmpty()) {
            // The writer wraps the caller's stream and is only flushed, never closed, so the
            // caller keeps ownership of out.
            CSVWriter writer = new CSVWriter(out);
            int count = 0;
            for (VCenter vc : vCenters) {
                for (VMInfo vm : vc.getVirtualMachines()) {
                    String vmName = getVmName(vm);
                    for (VMNicInfo vmNic : vm.getIpNicSet()) {
                        String vdsIP = getVdsIp(vmNic);
                        String portID = getPortKey(vmNic);
                        String pgName = getPortGroupName(vmNic);
                        String ipv4;
                        String ipv6;
                        // Each row fills exactly one address column and puts the other family's
                        // empty placeholder in the other; any other address type is logged and
                        // skipped without being counted.
                        switch (vmNic.getAddressType()) {
                            case IPV4:
                                ipv4 = vmNic.getIp();
                                ipv6 = AddressType.IPV6.getEmptyValue();
                                break;
                            case IPV6:
                                ipv4 = AddressType.IPV4.getEmptyValue();
                                ipv6 = vmNic.getIp();
                                break;
                            default:
                                log.error("Unexpected addressType: " + vmNic.getAddressType());
                                continue;
                        }

                        // Ten columns in fixed order: switch IP, IPv4, IPv6, port key, device id,
                        // port group name, VM name, VM id, VM UUID and vCenter UUID.
                        writer.writeNext(new String[]{
                                vdsIP,
                                ipv4,
                                ipv6,
                                portID,
                                Integer.toUnsignedString(vmNic.getDeviceId()),
                                pgName,
                                vmName,
                                vm.getId(),
                                vm.getUuid(),
                                vc.getUuid()
                        });
                        count++;
                    }
                }
            }

            // CSVWriter writes through a PrintWriter that swallows IOExceptions, so write failures
            // surface only through checkError after the flush; the count is logged even when that
            // check then fails.
            writer.flush();
            log.info("Sent " + count + " VM addresses");
            if (writer.checkError())
                throw new WatchListException("I/O error has been occurred between External Data Feeder and NFO");
        } else
            throw new WatchListException("IP list is empty!");
    }
}
