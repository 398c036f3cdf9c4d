package com.lanvovel.updater.agent;

/**
 * Why an agent hierarchy is initialised or stopped.
 */
public enum AgentOperation {

    SCHEDULE,
    RUN_NOW,
    DRY_RUN,
    CANCEL
}
