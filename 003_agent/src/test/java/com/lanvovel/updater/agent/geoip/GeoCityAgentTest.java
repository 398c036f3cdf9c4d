/*
 * Serves a City CSV zip of blocks and English locations and checks the rows that child 10062
 * writes after parent GeoCityAgent has read it. Each row is start and end as unsigned 32-bit
 * numbers, then country code, first subdivision name, city, latitude and longitude. The parent
 * reads before the child, and finish follows it.
 */
package com.lanvovel.updater.agent.geoip;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanvovel.updater.agent.AgentOperation;
import com.lanvovel.updater.agent.FeedServer;

import java.io.StringWriter;

import org.apache.commons.io.output.NullWriter;
import org.junit.jupiter.api.Test;

class GeoCityAgentTest {

    @Test
    void parentJoinsBlocksToCitiesAndChildWritesThem() throws Exception {
        final String blocks = "network,geoname_id,registered_country_geoname_id,represented_country_geoname_id,"
                + "is_anonymous_proxy,is_satellite_provider,postal_code,latitude,longitude,accuracy_radius\n"
                + "198.51.100.0/25,2988507,3017382,,0,0,75001,48.8534,2.3488,20\n"
                + "198.51.100.128/25,2988507,3017382,,0,0,75001,48.8534,2.3488,20\n"
                + "203.0.113.0/24,2950159,2921044,,0,0,10115,52.5244,13.4105,10\n";
        final String locations = "geoname_id,locale_code,continent_code,continent_name,country_iso_code,"
                + "country_name,subdivision_1_iso_code,subdivision_1_name,subdivision_2_iso_code,"
                + "subdivision_2_name,city_name,metro_code,time_zone,is_in_european_union\n"
                + "2988507,en,EU,Europe,FR,France,IDF,Île-de-France,,,Paris,,Europe/Paris,1\n"
                + "2950159,en,EU,Europe,DE,Germany,BE,\"Land Berlin, DE\",,,Berlin,,Europe/Berlin,1\n";
        try (FeedServer feeds = new FeedServer()) {
            final GeoCityAgent parent = new GeoCityAgent();
            FeedServer.setUrl(parent, feeds.serve("/city.zip", FeedServer.zip(
                    "GeoLite2-City-CSV_20261215/GeoLite2-City-Blocks-IPv4.csv", blocks,
                    "GeoLite2-City-CSV_20261215/GeoLite2-City-Locations-en.csv", locations)));
            parent.init(AgentOperation.RUN_NOW);
            // The parent's own list goes to a NullWriter, and only the child's output is checked.
            parent.readWatchList(NullWriter.INSTANCE);
            final StringWriter out = new StringWriter();
            new GeoCityAgent10062().readWatchList(out);
            parent.finish();

            assertEquals("3325256704,3325256959,FR,Ile-de-France,Paris,48.8534,2.3488\n"
                    + "3405803776,3405804031,DE,\"Land Berlin, DE\",Berlin,52.5244,13.4105\n", out.toString());
        }
    }
}
