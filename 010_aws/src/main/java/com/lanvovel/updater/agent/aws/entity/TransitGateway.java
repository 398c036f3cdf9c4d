/*
 * Transit gateway id with its route tables in a map. The map is stored as given, without a copy.
 */
package com.lanvovel.updater.agent.aws.entity;

import java.util.Map;

public class TransitGateway {
    private final String id;
    private final Map<String, TgwRouteTable> routeTableMap;

    public TransitGateway(String id, Map<String, TgwRouteTable> routeTableMap) {
        this.id = id;
        this.routeTableMap = routeTableMap;
    }

    public String getId() {
        return id;
    }

    public Map<String, TgwRouteTable> getRouteTableMap() {
        return routeTableMap;
    }
}
