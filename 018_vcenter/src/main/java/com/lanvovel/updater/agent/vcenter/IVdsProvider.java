/*
 * Supplies all known VDS entries as a map of VdsInfo values.
 */
package com.lanvovel.updater.agent.vcenter;

import com.lanvovel.updater.agent.vcenter.entity.VdsInfo;

import java.util.Map;

public interface IVdsProvider {
    Map<String, VdsInfo> getAll();
}
