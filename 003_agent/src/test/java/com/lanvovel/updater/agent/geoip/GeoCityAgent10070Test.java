package com.lanvovel.updater.agent.geoip;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanvovel.updater.agent.AgentOperation;
import com.lanvovel.updater.agent.FeedServer;
import com.lanvovel.updater.agent.UrlAgent;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GeoCityAgent10070Test {
    private static final String PARIS = "6255148,3017382,3012874,2988507,48.8534,2.3488\n";
    private static final String BERLIN = "6255148,2921044,2950157,2950159,52.5244,13.4105\n";
    private static final String IPV4_ROWS = "3221225984,3221226239," + PARIS
            + "3325256704,3325256959," + PARIS
            + "3405803776,3405804031," + BERLIN
            + "3405804032,3405804287," + PARIS;

    private static byte[] mmdb;

    @BeforeAll
    static void makeCityDatabase() throws Exception {
        final MmdbFile file = new MmdbFile();
        final int paris = file.city(6255148, 3017382, 3012874, 2988507, 48.8534, 2.3488);
        final int berlin = file.city(6255148, 2921044, 2950157, 2950159, 52.5244, 13.4105);
        // This record has the same content as berlin but a different offset, so merging by equal
        // location is tested apart from merging by identical record.
        final int berlinAgain = file.city(6255148, 2921044, 2950157, 2950159, 52.5244, 13.4105);
        // the IPv4 networks sit under ::/96 of the IPv6 tree
        file.network("192.0.2.0/24", paris)
                .network("198.51.100.0/25", paris).network("198.51.100.128/25", paris)
                .network("203.0.113.0/25", berlin).network("203.0.113.128/25", berlinAgain)
                .network("203.0.114.0/24", paris)
                .network("2001:db8:1::/48", paris).network("2001:db8:2::/48", berlin);
        mmdb = file.toBytes();
    }

    @Test
    void ipv4AgentWritesMergedIpv4Blocks() throws Exception {
        // neighbours with the same record or the same location merge, other neighbours do not
        assertEquals(IPV4_ROWS, run(new GeoCityIPv4Agent10070(), "/GeoLite2-City.mmdb", mmdb));
    }

    @Test
    void ipv6AgentWritesIpv6BlocksButNotTheIpv4Subtree() throws Exception {
        // The IPv4 networks placed under ::/96 are absent from these rows.
        assertEquals("2001:db8:1::,2001:db8:1:ffff:ffff:ffff:ffff:ffff," + PARIS
                        + "2001:db8:2::,2001:db8:2:ffff:ffff:ffff:ffff:ffff," + BERLIN,
                run(new GeoCityIPv6Agent10070(), "/GeoLite2-City.mmdb", mmdb));
    }

    @Test
    void tarGzAndGzipDownloadsAreUnpacked() throws Exception {
        // The same database is downloaded four ways: by a .tar.gz path, by a suffix in the query,
        // by a Content-Disposition filename, and as plain gzip with a gzip Content-Type. Each must
        // give the IPv4 rows, and the tar puts a directory entry before the file.
        final ByteArrayOutputStream tarGz = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(tarGz))) {
            final TarArchiveEntry dir = new TarArchiveEntry("GeoLite2-City_20261215/");
            tar.putArchiveEntry(dir);
            tar.closeArchiveEntry();
            final TarArchiveEntry file = new TarArchiveEntry("GeoLite2-City_20261215/GeoLite2-City.mmdb");
            file.setSize(mmdb.length);
            tar.putArchiveEntry(file);
            tar.write(mmdb);
            tar.closeArchiveEntry();
        }
        final ByteArrayOutputStream gzip = new ByteArrayOutputStream();
        try (GzipCompressorOutputStream out = new GzipCompressorOutputStream(gzip)) {
            out.write(mmdb);
        }
        assertEquals(IPV4_ROWS, run(new GeoCityIPv4Agent10070(), "/city.tar.gz", tarGz.toByteArray()));
        assertEquals(IPV4_ROWS, run(new GeoCityIPv4Agent10070(), "/download?suffix=tar.gz", tarGz.toByteArray()));
        assertEquals(IPV4_ROWS, run(new GeoCityIPv4Agent10070(), "/download", tarGz.toByteArray(),
                "Content-Disposition", "attachment; filename=GeoLite2-City_20261215.tar.gz"));
        assertEquals(IPV4_ROWS, run(new GeoCityIPv4Agent10070(), "/city.mmdb.gz", gzip.toByteArray(),
                "Content-Type", "application/gzip"));
    }

    private static String run(UrlAgent agent, String path, byte[] body, String... headers) throws Exception {
        try (FeedServer feeds = new FeedServer()) {
            // The HTTP server matches contexts on the path alone, so any query is cut off for the
            // context and appended again to the URL the agent gets.
            final String context = path.contains("?") ? path.substring(0, path.indexOf('?')) : path;
            FeedServer.setUrl(agent, feeds.serve(context, body, headers) + path.substring(context.length()));
            agent.init(AgentOperation.RUN_NOW);
            final StringWriter out = new StringWriter();
            agent.readWatchList(out);
            return out.toString();
        }
    }
}
