/*
 * Builds the updater configuration, shared or not, and registers the updater on target peers. It
 * also records which agent ids are assigned, either all together or one at a time.
 */
package com.lanvovel.updater.client;

import com.lanvovel.nf2sl.service.entity.Updater;
import com.lanvovel.nf2sl.service.entity.UpdaterTargetPeer;

import java.util.Collection;

public interface IUpdaterRegistrar {

    Updater updaterConfig(boolean shared);

    boolean registerOnPeer(UpdaterTargetPeer peer);

    boolean ensureRegistered(UpdaterTargetPeer peer);

    void setAssignedAgents(Collection<Integer> agentIds);

    void setAgentAssigned(int agentId, boolean assigned);
}
