/*
 * Static, volatile holders through which OciAgent publishes the watch-list records and IPv4 and
 * IPv6 routes of its latest watch-list read. Each setter replaces the list reference without
 * copying it. Values stay null until readWatchList sets them, and finish sets them back to null.
 */
package com.lanvovel.updater.agent.oci;

import com.lanvovel.updater.agent.oci.entity.Route4;
import com.lanvovel.updater.agent.oci.entity.Route6;
import com.lanvovel.updater.agent.oci.entity.WLRecord;

import java.util.List;

final class OciAgentContext {
    /**
     * Volatile so that a reader on another thread sees the latest list reference as soon as it is
     * set.
     */
    private static volatile List<WLRecord> wlRecords;
    private static volatile List<Route4> routes;
    private static volatile List<Route6> routes6;

    public static List<WLRecord> getWlRecords() {
        return wlRecords;
    }

    public static void setWlRecords(List<WLRecord> wlRecords) {
        OciAgentContext.wlRecords = wlRecords;
    }

    public static List<Route4> getRoutes() {
        return routes;
    }

    public static void setRoutes(List<Route4> routes) {
        OciAgentContext.routes = routes;
    }

    public static List<Route6> getRoutes6() {
        return routes6;
    }

    public static void setRoutes6(List<Route6> routes6) {
        OciAgentContext.routes6 = routes6;
    }
}
