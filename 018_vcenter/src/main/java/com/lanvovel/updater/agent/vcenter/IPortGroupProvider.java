/*
 * Read access to VDS port groups as a whole map, by name, by id, or by a key that may be either.
 */
package com.lanvovel.updater.agent.vcenter;

import com.lanvovel.updater.agent.vcenter.entity.VdsPortGroup;

import java.util.Map;

public interface IPortGroupProvider {
    Map<String, VdsPortGroup> getAll();

    VdsPortGroup getPortGroupByName(String portGroupName);

    VdsPortGroup getPortGroupByID(String portGroupId);

    VdsPortGroup getPortGroup(String id);
}
