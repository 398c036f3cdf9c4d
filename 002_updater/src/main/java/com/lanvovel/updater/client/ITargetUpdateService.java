package com.lanvovel.updater.client;

import com.lanvovel.nf2sl.service.entity.DataSetOps;

import java.io.InputStream;
import java.util.List;
import java.util.function.Supplier;

/**
 * Sends updates to an updater's targets and reports per-target counts in a TargetUpdateResult.
 */
public interface ITargetUpdateService {

    TargetUpdateResult updateWatchList(int watchListId, InputStream data, Supplier<String> taskSourceDescriptor);

    TargetUpdateResult addDataSetOps(int dataSetId, List<DataSetOps> ops);

    boolean hasDirtyPeers(int dataSetId);

    TargetUpdateResult resyncDirtyPeers(int watchListId, InputStream data, Supplier<String> taskSourceDescriptor);
}
