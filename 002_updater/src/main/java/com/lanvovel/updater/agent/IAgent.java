package com.lanvovel.updater.agent;

import com.lanvovel.nf2sl.data.dto.AgentStatus;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.service.entity.CustomParameter;
import com.lanvovel.nf2sl.service.entity.DataSetOps;
import com.lanvovel.updater.IControllerService;
import com.lanvovel.updater.ILogService;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

/**
 * An agent that the updater finds with ServiceLoader, configures from the controller and runs on
 * its schedule. A run writes the agent's watch list as CSV, or returns data set operations.
 */
public interface IAgent {

    int getId();

    String getName();

    int getModuleId();

    int getWatchListId();

    /**
     * The parent of a child agent; null for a top-level agent.
     */
    default Integer getParentId() {
        return null;
    }

    default String getServiceInternalName() {
        return null;
    }

    String getDefaultCronExpr();

    default boolean isEnabledByDefault() {
        return false;
    }

    /**
     * Whether the agent may be scheduled while the controller reports this status.
     */
    default boolean isSchedulable(AgentStatus status) {
        return status == AgentStatus.ENABLED;
    }

    /**
     * An agent that depends on the server status runs only while the server is started.
     */
    default boolean isServerStatusIndependent() {
        return false;
    }

    void setLogService(ILogService logService);

    void setControllerService(IControllerService ctrlService);

    List<CustomParameter> getCustomParams();

    void updateCustomParams(List<CustomParameter> params);

    List<WatchListDto> getListParams();

    void updateListParams(List<WatchListDto> wLists);

    default void init(AgentOperation op) {
    }

    default void stop(AgentOperation op) {
    }

    default boolean isDryRunSupported() {
        return false;
    }

    default void dryRun() {
    }

    void readWatchList(Writer out) throws IOException;

    /**
     * Incremental changes to send instead of a whole watch list; null to send the watch list.
     */
    default List<DataSetOps> getDataSetOperations() {
        return null;
    }

    /**
     * Called once a run of the whole hierarchy has ended.
     */
    default void finish() {
    }

    default void onSuccess() {
    }

    default void onFail() {
    }
}
