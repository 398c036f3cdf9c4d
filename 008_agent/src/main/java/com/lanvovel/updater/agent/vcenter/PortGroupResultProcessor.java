/*
 * Turns property-retrieval results for distributed port groups into VdsPortGroup objects and
 * indexes them by id and by name. getType and getProperties name the object type and the three
 * properties to request, and process consumes one ObjectContent per port group. Each group gets
 * its name, IPFIX flag, config version and a VXLAN flag, and the same object goes into both maps.
 * The lookup methods only see groups that process has already handled.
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

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;

public class PortGroupResultProcessor extends RetrieveResultProcessor implements IPortGroupProvider {
    private static final String PROP_PORT_CONF = "config.defaultPortConfig";
    private static final String PROP_CONF_VERSION = "config.configVersion";

    /**
     * Insertion order is kept, so getAll yields groups in the order they were processed; getAll
     * hands out this map itself.
     */
    private final Map<String, VdsPortGroup> portGroupIDMap = new LinkedHashMap<>();
    /**
     * Name index: a second group with the same name replaces the first here, so getPortGroupByName
     * returns the last one processed, while both stay in the id map.
     */
    private final Map<String, VdsPortGroup> portGroupNameMap = new HashMap<>();
    /**
     * Ids of VXLAN port groups; when null or empty, the VXLAN flag falls back to a name pattern
     * instead.
     */
    private final Set<String> vxlanPortGroups;

    public PortGroupResultProcessor(Set<String> vxlanPortGroups, Log log) {
        super(log);
        this.vxlanPortGroups = vxlanPortGroups;
    }

    @Override
    public void process(ObjectContent oc) {
        VdsPortGroup pg = new VdsPortGroup(oc.getObj().getValue());
        // Kept outside the loop for the log at the end; stays null when the property is missing,
        // its value is not a VMwareDVSPortSetting, or the policy is null.
        Boolean ipfixEnabled = null;
        for (DynamicProperty dp : oc.getPropSet()) {
            switch (dp.getName()) {
                case PROP_NAME :
                    pg.setName(dp.getVal().toString());
                    break;
                case PROP_PORT_CONF :
                    if (dp.getVal() instanceof VMwareDVSPortSetting) {
                        BoolPolicy p = ((VMwareDVSPortSetting) dp.getVal()).getIpfixEnabled();
                        // A missing policy gives null (unknown) rather than false, so only an
                        // explicit false triggers the warning below.
                        ipfixEnabled = (p != null) ? p.isValue() : null;
                        pg.setIpfixEnabled(ipfixEnabled);
                    }
                    break;
                case PROP_CONF_VERSION :
                    pg.setConfigVersion(dp.getVal().toString());
                    break;
                default:
                    log.warn("Unexpected property: " + dp.getName());
                    break;
            }
        }

        // Runs after the loop because the name-based fallback needs the name already set.
        setVxlanFlag(pg);

        portGroupIDMap.put(pg.getId(), pg);
        // put returns the entry it replaced, which is how a duplicate name is detected.
        VdsPortGroup prev = portGroupNameMap.put(pg.getName(), pg);
        if (prev != null) {
            log.error("Two VDS PortGroups with the same name: " + pg.getName());
        }
        if (log.isDebugEnabled()) {
            log.debug("Process " + pg.getId() + ": " + pg.getName() + " vxlan=" + pg.isVxlan());
        }

        // Only an explicit false is warned about; true and null are logged at debug level.
        if ((ipfixEnabled != null) && (!ipfixEnabled.booleanValue())) {
            log.warn(pg.getId() + " defaultPortConfig.ipfixEnabled=false");
        } else {
            log.debug(pg.getId() + " defaultPortConfig.ipfixEnabled=" + ipfixEnabled);
        }
    }

    /**
     * Example: with vxlanPortGroups {"dvportgroup-10"}, only that id is VXLAN whatever its name;
     * with an empty set, a group named "a-virtualwire-5" is VXLAN.
     */
    private void setVxlanFlag(VdsPortGroup pg) {
        if (CollectionUtils.isNotEmpty(vxlanPortGroups)) {
            pg.setVxlan(vxlanPortGroups.contains(pg.getId()));
        } else {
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
     * Tries the id first and then the name, so callers may pass either; an unknown key gives null.
     */
    @Override
    public VdsPortGroup getPortGroup(String id) {
        VdsPortGroup pg = getPortGroupByID(id);
        return (pg != null) ? pg : getPortGroupByName(id);
    }

    @Override
    public String getType() {
        return "DistributedVirtualPortgroup";
    }

    /**
     * Each name here matches a case in process; any other property returned would only hit the
     * default warning.
     */
    @Override
    public String[] getProperties() {
        return new String[]{PROP_NAME, PROP_PORT_CONF, PROP_CONF_VERSION};
    }
}
