/*
 * Holds, in static fields shared by every agent instance in the JVM, the instance records and
 * routes that GcpAgent.readWatchList publishes and that finish resets to null.
 */
package com.lanvovel.updater.agent.gcp;

import com.lanvovel.updater.agent.gcp.entity.GcpRoute;
import com.lanvovel.updater.agent.gcp.entity.WLRecord;

import java.util.List;

public final class GcpAgentContext {

    private static List<WLRecord> instances;
    private static List<GcpRoute> routes;

    public static List<WLRecord> getInstances() {
        return instances;
    }

    public static void setInstances(List<WLRecord> instances) {
        GcpAgentContext.instances = instances;
    }

    public static List<GcpRoute> getRoutes() {
        return routes;
    }

    public static void setRoutes(List<GcpRoute> routes) {
        GcpAgentContext.routes = routes;
    }
}
