/*
 * Client for one controller connection, combining INfiClient and IControllerService. It covers the
 * WebSocket subscription, keep-alive, sending log messages, task responses and logs, syncing
 * updater configuration, reading agent data records, pushing watch lists, data sets and data-set
 * operations, and querying server status and updater targets.
 */
package com.lanvovel.updater.client;

import com.lanvovel.client.INfiClient;
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.UpdaterLogDto;
import com.lanvovel.nf2sl.service.entity.DataSetOps;
import com.lanvovel.nf2sl.service.entity.Updater;
import com.lanvovel.nf2sl.service.entity.UpdaterTargetPeer;
import com.lanvovel.nf2sl.web.entity.AgentTaskResult;
import com.lanvovel.nf2sl.web.entity.ServerStatus;
import com.lanvovel.updater.IControllerService;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface IConnectionService extends INfiClient, IControllerService {

    void subscribe(WebSocketListener listener) throws IOException;

    void unsubscribe();

    boolean isSubscribed();

    /**
     * PeerConnections treats false as an unverified session and only logs a warning.
     */
    boolean keepAlive();

    void sendMessage(UpdaterLogDto message);

    <T> void sendTaskResponse(long taskId, UpdaterLogDto message, T response);

    void sendTaskStatus(AgentTaskResult status);

    void sendLogs(InputStream logs, Long taskId);

    Updater syncUpdater(Updater updater);

    List<DataRecordDto> getAgentConfigDataRecords(int agentId, long dataSetId);

    boolean updateWatchList(int agentId, InputStream data);

    void updateDataSet(int agentId, long dataSetId, InputStream data);

    boolean addDataSetOps(int agentId, List<DataSetOps> ops);

    ServerStatus getServerStatus();

    List<UpdaterTargetPeer> getUpdaterTargets();

    /**
     * PeerConnections calls this when a cached peer connection is replaced, invalidated or
     * dropped.
     */
    void shutdown();
}
