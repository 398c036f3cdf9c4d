/*
 * Part of the project's own small replacement for the MaxMind DB reader (see Reader), not the
 * published library: the metadata map that follows the marker at the end of an MMDB file.
 */
package com.maxmind.db;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Date;

public final class Metadata {
    private final JsonNode map;

    Metadata(JsonNode map) {
        this.map = map;
    }

    public String getDatabaseType() {
        return map.path("database_type").asText(null);
    }

    public Date getBuildDate() {
        return new Date(map.path("build_epoch").asLong() * 1000L);
    }

    public int getNodeCount() {
        return map.path("node_count").asInt();
    }

    int getRecordSize() {
        return map.path("record_size").asInt();
    }

    int getIpVersion() {
        return map.path("ip_version").asInt();
    }

    @Override
    public String toString() {
        return "Metadata" + map;
    }
}
