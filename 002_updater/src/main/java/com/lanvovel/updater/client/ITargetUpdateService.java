/*
 * Pushes an agent's watch lists and data-set operations to updater targets and returns a
 * TargetUpdateResult with counts. Peers marked dirty for an agent can be checked and resynced from
 * full data.
 */
package com.lanvovel.updater.client;

import com.lanvovel.nf2sl.service.entity.DataSetOps;

import java.io.InputStream;
import java.util.List;
import java.util.function.Supplier;

public interface ITargetUpdateService {

    TargetUpdateResult updateWatchList(int agentId, InputStream data, Supplier<String> agentError);

    TargetUpdateResult addDataSetOps(int agentId, List<DataSetOps> ops);

    boolean hasDirtyPeers(int agentId);

    TargetUpdateResult resyncDirtyPeers(int agentId, InputStream data, Supplier<String> agentError);
}
