/*
 * Turns property-collector results for distributed port groups into VdsPortGroup entries indexed
 * by id and by name. It also serves those entries through IPortGroupProvider. Each process call
 * adds one group, setting name, config version and the IPFIX flag from the default port config,
 * then the VXLAN flag. The VXLAN flag comes from the supplied id set, or from a name pattern when
 * that set is empty.
 */
package com.lanvovel.updater.agent.vcenter;

import com.lanvovel.updater.agent.vcenter.entity.VdsPortGroup;
import com.vmware.vim25.BoolPolicy;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.VMwareDVSPortSetting;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;

public class PortGroupResultProcessor extends RetrieveResultProcessor implements IPortGroupProvider {

    private static final String PROP_PORT_CONF = "config.defaultPortConfig";
    private static final String PROP_CONF_VERSION = "config.configVersion";

    /**
     * LinkedHashMap keeps groups in processing order for getAll.
     */
    private final Map<String, VdsPortGroup> portGroupIDMap;
    /**
     * When two groups share a name, the later one wins here, while both stay in the id map.
     */
    private final Map<String, VdsPortGroup> portGroupNameMap;
    /**
     * Ids of VXLAN port groups; a null or empty set switches the flag to the name check.
     */
    private final Set<String> vxlanPortGroups;

    public PortGroupResultProcessor(Set<String> vxlanPortGroups, Log log) {
        super(log);
        this.portGroupIDMap = new LinkedHashMap<>();
        this.portGroupNameMap = new HashMap<>();
        this.vxlanPortGroups = vxlanPortGroups;
    }

    @Override
    public void process(ObjectContent oc) {
        VdsPortGroup pg = new VdsPortGroup(oc.getObj().getValue());
        // Stays null when the config property is missing, is not a VMware DVS setting, or has no
        // IPFIX policy.
        Boolean ipfixEnabled = null;
        for (DynamicProperty dp: oc.getPropSet()) {
            switch (dp.getName()) {
                case PROP_NAME: // PortGroup name
                    pg.setName(dp.getVal().toString());
                    break;
                case PROP_PORT_CONF: // port group configuration
                    if (dp.getVal() instanceof VMwareDVSPortSetting) {
                        BoolPolicy p = ((VMwareDVSPortSetting)dp.getVal()).getIpfixEnabled();
                        ipfixEnabled = p != null ? p.isValue() : null;
                        pg.setIpfixEnabled(ipfixEnabled);
                    }
                    break;
                case PROP_CONF_VERSION: // config version
                    pg.setConfigVersion(dp.getVal().toString());
                    break;
                // Any property other than those requested by getProperties is only logged.
                default:
                    log.warn("Unexpected property: " + dp.getName());
            }
        }
        // Runs after the loop because the name fallback needs the name already set.
        setVxlanFlag(pg);
        portGroupIDMap.put(pg.getId(), pg);
        final VdsPortGroup prev = portGroupNameMap.put(pg.getName(), pg);
        if (prev != null) {
            log.warn("Two VDS PortGroups with the same name: " + pg.getName());
        }
        if (log.isDebugEnabled()) {
            log.debug("Process " + pg.getId() + ": " + pg.getName() + " vxlan=" + pg.isVxlan());
        }
        // Only an explicit false is warned about; null (unknown) and true are logged at debug.
        if (ipfixEnabled != null && !ipfixEnabled) {
            log.warn(pg.getId() + " defaultPortConfig.ipfixEnabled=false");
        } else {
            log.debug(pg.getId() + " defaultPortConfig.ipfixEnabled=" + ipfixEnabled);
        }
    }

    /**
     * Set vxlan type for port group
     */
    private void setVxlanFlag(VdsPortGroup pg) {
        // For example, with a set holding "dvportgroup-10", the group with that id is VXLAN and
        // every other group is not, whatever its name.
        if (CollectionUtils.isNotEmpty(vxlanPortGroups)) {
            // use extracted flags
            pg.setVxlan(vxlanPortGroups.contains(pg.getId()));
        } else {
            // fallback to name check
            pg.setVxlan(pg.getName().contains("-virtualwire-"));
        }
    }

    @Override
    public Map<String, VdsPortGroup> getAll() {
        return portGroupIDMap;
    }

    @Override
    public VdsPortGroup getPortGroupByName(String name) {
        return portGroupNameMap.get(name);
    }

    @Override
    public VdsPortGroup getPortGroupByID(String id) {
        return portGroupIDMap.get(id);
    }

    /**
     * Tries the id first, so a key that is both one group's id and another group's name resolves
     * to the id match.
     */
    @Override
    public VdsPortGroup getPortGroup(String id) {
        // lookup by ID
        VdsPortGroup pg = getPortGroupByID(id);
        if (pg != null) {
            return pg;
        } else {
            // lookup by Name
            return getPortGroupByName(id);
        }
    }

    @Override
    public String getType() {
        // Managed object type whose results this processor expects.
        return "DistributedVirtualPortgroup";
    }

    @Override
    public String[] getProperties() {
        return new String[] {
            PROP_NAME,
            PROP_PORT_CONF,
            PROP_CONF_VERSION
        };
    }
}
