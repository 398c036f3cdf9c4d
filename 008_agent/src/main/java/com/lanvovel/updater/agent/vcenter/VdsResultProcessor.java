/*
 * Builds VdsInfo records for distributed virtual switches from property-collector results and
 * serves them through getAll. process reads config for the switch IP, name, version and IPFIX
 * settings. When a port group provider was supplied, it also reads the switch's port group and VM
 * references and links each known port group back to its switch with setVds. A null provider
 * switches off that part both in getProperties and in process, so only config is fetched. Records
 * build up by switch id in insertion order.
 */
package com.lanvovel.updater.agent.vcenter;

import com.lanvovel.updater.agent.vcenter.entity.VdsInfo;
import com.lanvovel.updater.agent.vcenter.entity.VdsPortGroup;
import com.vmware.vim25.ArrayOfManagedObjectReference;
import com.vmware.vim25.BoolPolicy;
import com.vmware.vim25.DVSConfigInfo;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.VMwareDVSConfigInfo;
import com.vmware.vim25.VMwareDVSPortSetting;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;

public class VdsResultProcessor extends RetrieveResultProcessor implements IVdsProvider {
    private static final String PROP_VM = "summary.vm";
    private static final String PROP_PG = "portgroup";
    private static final String PROP_CONFIG = "config";
    private final IPortGroupProvider portGroupProvider;
    private final Map<String, VdsInfo> vdsMap = new LinkedHashMap<>();

    public VdsResultProcessor(IPortGroupProvider portGroupProvider, Log log) {
        super(log);
        this.portGroupProvider = portGroupProvider;
    }

    @Override
    public Map<String, VdsInfo> getAll() {
        return vdsMap;
    }

    @Override
    public void process(ObjectContent oc) {
        String id = oc.getObj().getValue();
        VdsInfo vds = new VdsInfo(id);
        // Stays null when summary.vm is absent; it is only ever logged.
        Collection<String> vmIds = null;
        Set<String> portGroups = new HashSet<>();
        // Three states: null when the default port config is not a VMware port setting or has no
        // IPFIX policy. It is used only in the debug line.
        Boolean ipfixEnabled = null;
        for (DynamicProperty dp : oc.getPropSet()) {
            switch (dp.getName()) {
                case PROP_VM:
                    vmIds = getVmSet(dp);
                    break;
                case PROP_PG:
                    ArrayOfManagedObjectReference references = (ArrayOfManagedObjectReference) dp.getVal();
                    if (references != null && CollectionUtils.isNotEmpty(references.getManagedObjectReference())) {
                        for (ManagedObjectReference ref : references.getManagedObjectReference()) {
                            portGroups.add(ref.getValue());
                        }
                    }
                    break;
                case PROP_CONFIG:
                    DVSConfigInfo config = (DVSConfigInfo) dp.getVal();
                    vds.setIp(config.getSwitchIpAddress());
                    vds.setName(config.getName());
                    vds.setConfigVersion(config.getConfigVersion());
                    if (config.getDefaultPortConfig() instanceof VMwareDVSPortSetting) {
                        BoolPolicy p = ((VMwareDVSPortSetting) config.getDefaultPortConfig()).getIpfixEnabled();
                        ipfixEnabled = p != null ? p.isValue() : null;
                    }
                    // IPFIX config comes only from VMwareDVSConfigInfo; for other config types it
                    // stays unset, and the collector checks below are skipped.
                    if (config instanceof VMwareDVSConfigInfo) {
                        vds.setIpfixConfig(((VMwareDVSConfigInfo) config).getIpfixConfig());
                    }
                    break;
                default:
                    log.warn("Unexpected property: " + dp.getName());
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Process " + vds);
        }
        // A switch without an IP is only warned about; it is still stored.
        if (StringUtils.isEmpty(vds.getIp())) {
            log.warn(id + ' ' + vds.getName() + " doesn't have IP address");
        }
        // The same null-provider test that trims getProperties, so this block never runs when the
        // port group properties were not requested.
        if (isPortgroupAndVmExtracted()) {
            vds.setPortGroups(portGroups);
            if (log.isTraceEnabled()) {
                log.trace(vds.getId() + " pgs=" + portGroups);
                log.trace(vds.getId() + " vms=" + vmIds);
            }
            // Links port group objects back to this switch. Keys the provider does not know are
            // skipped, so port groups must already be loaded into the provider for the link to
            // happen.
            for (String pgKey : portGroups) {
                VdsPortGroup pg = portGroupProvider.getPortGroupByID(pgKey);
                if (pg != null) {
                    pg.setVds(vds);
                }
            }
        }
        // These checks only log; they do not reject the switch. getCollectorPort is compared to
        // null, so it is a boxed value.
        if (vds.getIpfixConfig() != null) {
            if (StringUtils.isEmpty(vds.getIpfixConfig().getCollectorIpAddress())) {
                log.warn(id + " ipfix collector isn't configured");
            }
            if (vds.getIpfixConfig().getCollectorPort() == null) {
                log.warn(id + " ipfix collector port isn't set");
            }
            if (vds.getIpfixConfig().isInternalFlowsOnly()) {
                log.warn(id + " ipfix processes internal flows only");
            }
            log.debug(id + " defaultPortConfig.ipfixEnabled=" + ipfixEnabled);
        }
        // A later result with the same id replaces the earlier record.
        vdsMap.put(id, vds);
    }

    @Override
    public String getType() {
        return "DistributedVirtualSwitch";
    }

    @Override
    public String[] getProperties() {
        // The list depends on whether a provider was given; each name must have a matching case in
        // process.
        return isPortgroupAndVmExtracted() ? new String[]{PROP_PG, PROP_VM, PROP_CONFIG} : new String[]{PROP_CONFIG};
    }

    private boolean isPortgroupAndVmExtracted() {
        return portGroupProvider != null;
    }
}
