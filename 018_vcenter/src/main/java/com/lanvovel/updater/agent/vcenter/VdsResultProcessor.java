/*
 * Builds a VdsInfo for each DistributedVirtualSwitch result and keeps it by managed object id for
 * getAll. process gathers the switch's port group keys, VM list and configuration, including the
 * default IPFIX flag and the VMware IPFIX settings. When a port group provider is present, each
 * listed port group the provider knows is linked back to this switch. Missing switch IP and
 * incomplete IPFIX collector settings only produce warnings; the switch is stored either way.
 * Without a provider, getProperties asks only for config and the port group and VM steps are
 * skipped.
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

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;

public class VdsResultProcessor extends RetrieveResultProcessor implements IVdsProvider {
    private static final String PROP_VM = "summary.vm";
    private static final String PROP_PG = "portgroup";
    private static final String PROP_CONFIG = "config";

    private final IPortGroupProvider portGroupProvider;
    /**
     * Insertion-ordered; a second result with the same id replaces the earlier switch.
     */
    private final Map<String, VdsInfo> vdsMap = new LinkedHashMap<String, VdsInfo>();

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
        VdsInfo vds = new VdsInfo(oc.getObj());
        // Only used in the trace log; it stays null when the VM property was not returned.
        Collection<String> vmIds = null;
        Set<String> portGroups = new HashSet<>();
        // Stays null when the default port config is not a VMware port setting or carries no IPFIX
        // policy; it is only logged.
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
                    // The config value is read without a null check.
                    DVSConfigInfo config = (DVSConfigInfo) dp.getVal();
                    vds.setIp(config.getSwitchIpAddress());
                    vds.setName(config.getName());
                    vds.setConfigVersion(config.getConfigVersion());
                    if (config.getDefaultPortConfig() instanceof VMwareDVSPortSetting) {
                        BoolPolicy p = ((VMwareDVSPortSetting) config.getDefaultPortConfig()).getIpfixEnabled();
                        ipfixEnabled = p != null ? p.isValue() : null;
                    }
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

        if (StringUtils.isEmpty(vds.getIp())) {
            log.warn(id + " " + vds.getName() + " doesn't have IP address");
        }

        // With no provider the port group set is neither stored nor linked, matching
        // getProperties, which then does not request it.
        if (isPortgroupAndVmExtracted()) {
            vds.setPortGroups(portGroups);

            if (log.isTraceEnabled()) {
                log.trace(vds.getId() + " pgs=" + portGroups);
                log.trace(vds.getId() + " vms=" + vmIds);
            }

            //Bind port groups to this distributed switch
            for (String pgKey : portGroups) {
                // Keys the provider does not know are skipped, so only port groups it has already
                // loaded point back to this switch.
                VdsPortGroup pg = portGroupProvider.getPortGroupByID(pgKey);
                if (pg != null) {
                    pg.setVds(vds);
                }
            }
        }

        // Only switches whose config is a VMware DVS config carry IPFIX settings, so the checks
        // below apply to them alone.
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

        vdsMap.put(id, vds);
    }

    @Override
    public String getType() {
        return "DistributedVirtualSwitch";
    }

    @Override
    public String[] getProperties() {
        // The property list depends on whether a port group provider was supplied at construction.
        return isPortgroupAndVmExtracted() ?
                new String[]{PROP_PG, PROP_VM, PROP_CONFIG} :
                new String[]{PROP_CONFIG};
    }

    private boolean isPortgroupAndVmExtracted() {
        return portGroupProvider != null;
    }
}
