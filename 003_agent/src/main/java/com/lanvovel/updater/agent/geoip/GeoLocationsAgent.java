/*
 * Builds a country-level IPv4 CSV with one "start,end,country" row per range from a downloaded
 * archive. GeoCountryActions picks each entry type by filename suffix: the IP2LOCATION file is
 * converted directly and the countries file becomes a geoId to country-code map. The blocks file
 * in blocksFile is then joined to that map, which must already be loaded. Adjacent ranges with the
 * same code are merged before writing, and the second constructor lets subclasses reuse all of
 * this under their own ids.
 */
package com.lanvovel.updater.agent.geoip;

import au.com.bytecode.opencsv.CSVReader;

import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.nf2sl.service.util.ByteUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class GeoLocationsAgent extends AbstractGeoLocationAgent {

    private static final int MODULE_ID   = 10040;
    private static final int WL_ID       = 3;
    /**
     * Default agent id: 10040 * 10 + 3 = 100403.
     */
    private static final int AGENT_ID    = MODULE_ID * 10 + WL_ID;

    private static final String DEFAULT_HREF =
            "http://geolite.maxmind.com/download/geoip/database/GeoLite2-Country-CSV.zip";

    private static final String IP2LOCATION_FILE_NAME = "IP2LOCATION-LITE-DB1.CSV";
    private static final String GEOLITE2_BLOCKS_FILE_NAME = "GeoLite2-Country-Blocks-IPv4.csv";
    private static final String GEOLITE2_COUNTRIES_FILE_NAME = "GeoLite2-Country-Locations-en.csv";

    /**
     * Country-code column of GEOLITE2_COUNTRIES_FILE_NAME rows; a row needs more fields than this
     * index.
     */
    private static final int GEOLITE2_COUNTRY_IDX = 4;

    /**
     * Columns 1 to 3 of a blocks row are tried in order as keys into the countries map.
     */
    private static final int GEO_ID_IDX_START = 1;
    private static final int GEO_ID_IDX_END = 3;

    public GeoLocationsAgent() {
        super(AGENT_ID, MODULE_ID, WL_ID, DEFAULT_HREF);
    }

    /**
     * Lets subclasses supply their own ids while keeping DEFAULT_HREF and all parsing.
     */
    public GeoLocationsAgent(int agentId, int moduleId, int watchListId) {
        super(agentId, moduleId, watchListId, DEFAULT_HREF);
    }

    public String getName() {
        return "GeoIP for Visitors by country";
    }

    public String getDefaultCronExpr() {
        return "0 0 23 1-10 * TUE,FRI";
    }

    /**
     * Entry hooks for country data; the map values are bare country codes.
     */
    private class GeoCountryActions extends GeoActions<String> {

        private GeoCountryActions(InputStream input, Writer output) {
            super(input, output);
        }

        @Override
        protected void readIP2Location() throws IOException {
            readIP2LocationZipEntry(input, output);
        }

        @Override
        protected void readLocations() {
            locations = readCountries(entry.getName(), input);
        }

        @Override
        protected void readBlocks() throws IOException {
            // The countries entry must be read before blocks; an empty map counts as missing.
            if (locations == null || locations.isEmpty()) {
                throw new WatchListException("No countries data!");
            }

            if (blocksFile == null) {
                throw new WatchListException("No IP blocks data!");
            }

            // Reads block data from blocksFile rather than the current entry stream and closes it
            // when done; IO errors are logged, then rethrown.
            try (InputStream blocksInput = new FileInputStream(blocksFile)) {
                GeoLocationsAgent.this.readBlocks(blocksInput, output, locations);
            } catch (IOException e) {
                log.warn("CSV read failed: " + e);
                logService.warn(500, "geoip.city.failed", new Object[]{getName(), GEOLITE2_BLOCKS_FILE_NAME, e.getMessage()});
                throw e;
            }
        }

        @Override
        protected boolean isIP2Location() {
            return entry.getName().endsWith(IP2LOCATION_FILE_NAME);
        }

        @Override
        protected boolean isBlocks() {
            return entry.getName().endsWith(GEOLITE2_BLOCKS_FILE_NAME);
        }

        @Override
        protected boolean isLocations() {
            return entry.getName().endsWith(GEOLITE2_COUNTRIES_FILE_NAME);
        }
    }

    @Override
    protected GeoActions<?> createGeoActions(InputStream input, Writer out) {
        return new GeoCountryActions(input, out);
    }

    /**
     * Copies IP2LOCATION rows straight to output without merging. It skips rows with fewer than
     * three fields, unparsable bounds, or a '-' or invalid country code.
     */
    private void readIP2LocationZipEntry(InputStream input, Writer output) throws IOException {
        CSVReader csvReader = new CSVReader(new InputStreamReader(input));
        String[] line;
        int idx = 0;
        int blocksCnt = 0;
        while ((line = csvReader.readNext()) != null) {
            idx++;

            if (line.length < 3) {
                continue;
            }

            // parse ipv4 block
            int blockStart;
            int blockEnd;
            try {
                // Unsigned parse: values above 2147483647 become negative ints, and writeBlock
                // prints them back through ByteUtils.getUnsignedInteger.
                blockStart = Integer.parseUnsignedInt(line[0]);
                blockEnd = Integer.parseUnsignedInt(line[1]);
            } catch (Exception e) {
                log.warn("Line " + idx + ", unexpected ipv4 block format: " + e);
                continue;
            }

            // parse country_code
            String cc = line[2];
            // The code is the only payload of an output row, so a missing or invalid one drops the
            // whole row.
            if ("-".equals(cc) || ! isValidCountryCode(cc, idx)) {
                continue;
            }

            writeBlock(output, blockStart, blockEnd, cc);
            blocksCnt++;
        }

        log.info("Read " + idx + " lines, " + blocksCnt + " blocks");
    }

    /**
     * Maps geoId to country code, keeping only valid codes; for a duplicate id the later row wins.
     * A read failure is logged and the map built so far is returned instead of an exception.
     */
    private Map<Integer, String> readCountries(String fileName, InputStream input) {
        CSVReader csvReader = getCsvReader(input);
        Map<Integer, String> countries = new HashMap<>();

        try {
            String[] line;
            int i = 0;
            while ((line = csvReader.readNext()) != null) {
                i++;
                // The header row fails Integer.valueOf, is logged and skipped.
                if (line.length <= GEOLITE2_COUNTRY_IDX) continue;

                try {
                    Integer geoId = Integer.valueOf(line[0]);
                    String cc = line[GEOLITE2_COUNTRY_IDX];
                    if (isValidCountryCode(cc, i)) {
                        String old = countries.put(geoId, cc);
                        if (old != null) {
                            log.warn("Duplicate geoname_id: " + geoId);
                        }
                    }
                } catch (Exception e) {
                    log.warn("Line " + i + ", unexpected format: " + e);
                }
            }

            log.info("Read  " + i + " lines, " + countries.size() + " countries");
        } catch (IOException e) {
            log.warn("CSV read failed: " + e.getMessage(), e);
            logService.warn(500, "geoip.city.failed", new Object[]{getName(), fileName, e.getMessage()});
        }

        return countries;
    }

    /**
     * The pending range grows while rows keep the same code and start exactly one past its end.
     * Example: pending 16777216-16777471 'AU' and a next row 16777472-16777727 'AU' merge into
     * 16777216-16777727. Only the code is compared, so rows with different geoIds but the same
     * code also merge. Throws when no range was written.
     */
    private void readBlocks(InputStream input, Writer out, Map<Integer, String> countries) throws IOException {
        CSVReader csvReader = getCsvReader(input);
        int idx = 0;
        int outCnt = 0;
        int mergedCnt = 0;
        int[] prevBlock = null;
        String prevCC = null;

        String[] line;
        while ((line = csvReader.readNext()) != null) {
            idx++;
            // Rows need at least four fields so findCountry can read columns 1 to 3.
            if (line.length <= 3) continue;

            try {
                String country = findCountry(countries, line);
                // Rows with no known geoId are skipped without closing the pending range.
                if (country == null) continue;

                int[] block = parseBlock(idx, line);
                if (block == null) continue;

                if (prevBlock == null) {
                    prevBlock = block;
                    prevCC = country;
                    continue;
                }

                if (prevCC.equals(country) && prevBlock[1] + 1 == block[0]) {
                    prevBlock[1] = block[1];
                    mergedCnt++;
                    continue;
                }

                writeBlock(out, prevBlock[0], prevBlock[1], prevCC);

                prevBlock = block;
                prevCC = country;
                outCnt++;
            } catch (Exception e) {
                log.warn("Line " + idx + ", unexpected format: " + e);
            }
        }

        // Flushes the last pending range.
        if (prevBlock != null) {
            writeBlock(out, prevBlock[0], prevBlock[1], prevCC);
            outCnt++;
        }
        log.info("Read  " + idx + " lines, " + outCnt + " total blocks, " + mergedCnt + " merged blocks");
        if (outCnt == 0) {
            throw new WatchListException("No IP blocks data!");
        }
    }

    /**
     * Returns the code for the first of columns 1 to 3 that holds a known geoId; empty columns are
     * skipped, non-numeric ones are logged, and null means none matched.
     */
    private String findCountry(Map<Integer, String> countries, String[] line) {
        for (int i = GEO_ID_IDX_START; i <= GEO_ID_IDX_END; i++) {
            if (StringUtils.isNotEmpty(line[i])) {
                try {
                    String c = countries.get(Integer.parseInt(line[i]));
                    if (c == null) continue;

                    return c;
                } catch (NumberFormatException e) {
                    log.warn("Unexpected number format: " + line[i]);
                }
            }
        }
        return null;
    }

    /**
     * Bounds are printed through ByteUtils.getUnsignedInteger because the ints come from
     * parseUnsignedInt.
     */
    private void writeBlock(Writer out, int blockStart, int blockEnd, String country) throws IOException {
        out.write(String.valueOf(ByteUtils.getUnsignedInteger(blockStart)));
        out.write(',');
        out.write(String.valueOf(ByteUtils.getUnsignedInteger(blockEnd)));
        out.write(',');
        out.write(country);
        out.write('\n');
    }

}
