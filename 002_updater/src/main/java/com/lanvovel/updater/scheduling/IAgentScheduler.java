/*
 * Contract for placing agent hierarchies on cron schedules, running them at once or as a dry run,
 * cancelling or stopping them, and querying schedule and execution state.
 */
package com.lanvovel.updater.scheduling;

import com.lanvovel.updater.agent.AgentHierarchy;

public interface IAgentScheduler {
    void schedule(AgentHierarchy agentHierarchy, String cronExpr);

    void execute(AgentHierarchy agentHierarchy, boolean dryRun);

    boolean cancel(AgentHierarchy agentHierarchy);

    void stopExecution(AgentHierarchy agentHierarchy);

    void cancelAll();

    String getCronExpr(AgentHierarchy agentHierarchy);

    boolean isScheduled(AgentHierarchy agentHierarchy);

    boolean isExecuting(AgentHierarchy agentHierarchy);
}
