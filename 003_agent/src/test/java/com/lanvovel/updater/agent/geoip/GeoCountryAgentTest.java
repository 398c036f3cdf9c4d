/*
 * Checks the rows GeoCountryAgent10040 writes from a zip that the parent GeoCountryAgent has read.
 * The inputs are GeoLite2 country CSVs in either entry order with an unrelated entry among them,
 * and an IP2Location DB1 CSV. Each row is start and end as unsigned 32-bit numbers plus a country
 * code. The run helper keeps the order parent init, parent read, child read, finish, on a fresh
 * server each time.
 */
package com.lanvovel.updater.agent.geoip;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanvovel.updater.agent.AgentOperation;
import com.lanvovel.updater.agent.FeedServer;

import java.io.StringWriter;

import org.apache.commons.io.output.NullWriter;
import org.junit.jupiter.api.Test;

class GeoCountryAgentTest {
    private static final String BLOCKS = "GeoLite2-Country-CSV_20261215/GeoLite2-Country-Blocks-IPv4.csv";
    private static final String BLOCKS_CSV = "network,geoname_id,registered_country_geoname_id,"
            + "represented_country_geoname_id,is_anonymous_proxy,is_satellite_provider\n"
            + "198.51.100.0/25,3017382,3017382,,0,0\n"
            + "198.51.100.128/25,,3017382,,0,0\n"
            + "203.0.113.0/24,2921044,2921044,,0,0\n"
            + "192.0.2.0/24,,,,1,0\n";
    private static final String LOCATIONS = "GeoLite2-Country-CSV_20261215/GeoLite2-Country-Locations-en.csv";
    private static final String LOCATIONS_CSV = "geoname_id,locale_code,continent_code,continent_name,"
            + "country_iso_code,country_name,is_in_european_union\n"
            + "3017382,en,EU,Europe,FR,France,1\n"
            + "2921044,en,EU,Europe,DE,Germany,1\n";
    /** 198.51.100.0/24 (its two halves merged: the second has only a registered country) and 203.0.113.0/24. */
    private static final String ROWS = "3325256704,3325256959,FR\n3405803776,3405804031,DE\n";

    @Test
    void parentJoinsBlocksToCountriesAndChildWritesThem() throws Exception {
        assertEquals(ROWS, run(FeedServer.zip("GeoLite2-Country-CSV_20261215/COPYRIGHT.txt", "x",
                BLOCKS, BLOCKS_CSV, LOCATIONS, LOCATIONS_CSV)));
    }

    @Test
    void locationsBeforeBlocksGiveTheSameRows() throws Exception {
        assertEquals(ROWS, run(FeedServer.zip(LOCATIONS, LOCATIONS_CSV, BLOCKS, BLOCKS_CSV)));
    }

    @Test
    void ip2LocationDb1RowsAreWrittenWithTheirCountryCodes() throws Exception {
        // The DB1 row whose country is "-" gives no row. The two adjacent FR rows stay separate
        // instead of merging as the GeoLite2 halves do.
        assertEquals("3325256704,3325256831,FR\n3325256832,3325256959,FR\n3405803776,3405804031,DE\n",
                run(FeedServer.zip("IP2LOCATION-LITE-DB1.CSV",
                        "\"0\",\"16777215\",\"-\",\"-\"\n"
                                + "\"3325256704\",\"3325256831\",\"FR\",\"France\"\n"
                                + "\"3325256832\",\"3325256959\",\"FR\",\"France\"\n"
                                + "\"3405803776\",\"3405804031\",\"DE\",\"Germany\"\n")));
    }

    private static String run(byte[] zip) throws Exception {
        try (FeedServer feeds = new FeedServer()) {
            final GeoCountryAgent parent = new GeoCountryAgent();
            FeedServer.setUrl(parent, feeds.serve("/country.zip", zip));
            parent.init(AgentOperation.RUN_NOW);
            parent.readWatchList(NullWriter.INSTANCE);
            final GeoCountryAgent10040 child = new GeoCountryAgent10040();
            final StringWriter out = new StringWriter();
            child.readWatchList(out);
            parent.finish();
            return out.toString();
        }
    }
}
