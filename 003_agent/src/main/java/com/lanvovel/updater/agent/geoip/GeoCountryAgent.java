/*
 * Turns a downloaded geolocation archive into CSV lines of "start,end,countryCode", one per IPv4
 * range, and hands the text to GeoContext through setCsv for the child agents; finish clears it
 * again. createGeoActions supplies GeoCountryActions, whose is* tests sort each archive entry into
 * one of three kinds. A single-file range table is streamed straight to the output. In the
 * two-file layout, the locations file first builds a map from geo id to country code. readBlocks
 * needs that map already filled, then joins each blocks row to a country and merges neighbouring
 * ranges of the same country before writing.
 */
package com.lanvovel.updater.agent.geoip;

import com.lanvovel.nf2sl.service.exception.NfiException;
import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.nf2sl.service.util.ByteUtils;
import com.opencsv.CSVReader;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

public class GeoCountryAgent extends AbstractGeoLocationAgent {

    /**
     * GeoCountryChildAgent.getParentId also returns this id, which ties the per-module agents to
     * this one.
     */
    static final int AGENT_ID = 100400;
    private static final String DEFAULT_HREF = "https://download.maxmind.com/app/geoip_download?edition_id=GeoLite2-Country-CSV&license_key=YOUR_LICENSE_KEY&suffix=zip";
    private static final String IP2LOCATION_FILE_NAME = "IP2LOCATION-LITE-DB1.CSV";
    private static final String MAXMIND_BLOCKS_FILE_NAME = "Country-Blocks-IPv4.csv";
    private static final String MAXMIND_COUNTRIES_FILE_NAME = "Country-Locations-en.csv";

    /**
     * Column indexes for the two-file layout: the country code is column 4 of the locations file,
     * and columns 1 to 3 of the blocks file hold geo ids that findCountry tries in that order.
     */
    private static final int GEOLITE2_COUNTRY_IDX = 4;
    private static final int GEO_ID_IDX_START = 1;
    private static final int GEO_ID_IDX_END = 3;

    public GeoCountryAgent() {
        super(AGENT_ID, 0, 0, DEFAULT_HREF);
    }

    @Override
    public String getName() {
        return "Geo Country";
    }

    @Override
    public String getDefaultCronExpr() {
        return "0 0 23 1-14 * TUE,FRI";
    }

    /**
     * GeoCountryChildAgent.readWatchList reads the text stored here; once finish sets it to null,
     * those reads throw "Empty Geo Country".
     */
    @Override
    protected void setCsv(String csv) {
        GeoContext.setGeoCountryCsv(csv);
    }

    @Override
    public void finish() {
        GeoContext.setGeoCountryCsv(null);
    }

    private class GeoCountryActions extends GeoActions<String> {
        private GeoCountryActions(InputStream input, Writer output) {
            super(input, output);
        }

        @Override
        protected void readIP2Location() throws Exception {
            readIP2LocationZipEntry(input, output);
        }

        @Override
        protected void readLocations() {
            this.locations = readCountries(entry.getName(), input);
        }

        /**
         * Needs readLocations to have filled locations first. IO and runtime exceptions are logged
         * and rethrown unchanged; any other Throwable is logged and wrapped in NfiException.
         */
        @Override
        protected void readBlocks() throws IOException {
            if (locations == null || locations.isEmpty()) {
                throw new WatchListException("No countries data!");
            }
            if (blocksFile == null) {
                throw new WatchListException("No IP blocks data!");
            }
            try {
                try (InputStream blocksInput = new FileInputStream(blocksFile)) {
                    GeoCountryAgent.this.readBlocks(blocksInput, output, locations);
                }
            } catch (IOException | RuntimeException e) {
                onException(e, blocksFile.getName());
                throw e;
            } catch (Throwable e) {
                onException(e, blocksFile.getName());
                throw new NfiException("GeoCountry failed: " + e, e);
            }
        }

        /**
         * Writes the failure to the local log and to logService, with this agent's name and the
         * failing file name.
         */
        private void onException(Throwable e, String fileName) {
            log.warn("CSV read failed: " + e);
            logService.warn(500, "geoip.city.failed",
                    new Object[]{GeoCountryAgent.this.getName(), fileName, e.getMessage()});
        }

        @Override
        protected boolean isIP2Location() {
            // This match is case-sensitive, unlike isBlocks and isLocations.
            return entry.getName().endsWith(IP2LOCATION_FILE_NAME);
        }

        @Override
        protected boolean isBlocks() {
            return Strings.CI.endsWith(entry.getName(), MAXMIND_BLOCKS_FILE_NAME);
        }

        @Override
        protected boolean isLocations() {
            return Strings.CI.endsWith(entry.getName(), MAXMIND_COUNTRIES_FILE_NAME);
        }
    }

    @Override
    protected GeoActions<?> createGeoActions(InputStream input, Writer out) {
        return new GeoCountryActions(input, out);
    }

    /**
     * Each row is start, end and country code. Rows with fewer than 3 columns, unparsable numbers,
     * the "-" code or an invalid code are skipped. Rows are written as they come, with no merging.
     * For example, "16777216","16777471","AU" is written as 16777216,16777471,AU.
     */
    private void readIP2LocationZipEntry(InputStream input, Writer out) throws Exception {

        CSVReader r = new CSVReader(new InputStreamReader(input));
        int idx = 0, blocksCnt = 0;

        String[] line;
        while ((line = r.readNext()) != null) {
            ++idx;
            if (line.length < 3) {
                continue;
            }
            int blockStart, blockEnd;
            try {
                // parseUnsignedInt accepts values up to 4294967295 and stores the high ones as
                // negative ints. Larger or non-numeric values throw, and the row is logged and
                // skipped.
                blockStart = Integer.parseUnsignedInt(line[0]);
                blockEnd = Integer.parseUnsignedInt(line[1]);
            } catch (Exception e) {
                log.warn("Line " + idx + ", unexpected ipv4 block format: " + e);
                continue;
            }
            String cc = line[2];
            if (GeoIpUtils.EMPTY_CC.equals(cc)) {
                continue;
            }
            if (!isValidCountryCode(cc, idx)) {
                continue;
            }
            writeBlock(out, blockStart, blockEnd, cc);
            ++blocksCnt;
        }
        log.info("Read " + idx + " lines, " + blocksCnt+ " blocks");
    }

    /**
     * Maps the column 0 geo id to the column 4 country code. A header row fails Integer.valueOf
     * and is only logged. A duplicate id keeps the later code. If reading fails, the partial map
     * is returned, and when it is empty readBlocks throws "No countries data!".
     */
    private Map<Integer, String> readCountries(String fileName, InputStream input) {

        CSVReader r = getCsvReader(input);
        Map<Integer, String> countries = new HashMap<>();
        int i = 0;

        try {
            String[] line;

            while ((line = r.readNext()) != null) {
                ++i;
                if (line.length <= GEOLITE2_COUNTRY_IDX) {
                    continue;
                }
                try {
                    Integer geoId = Integer.valueOf(line[0]);
                    String cc = line[GEOLITE2_COUNTRY_IDX];
                    if (!isValidCountryCode(cc, i)) {
                        continue;
                    }
                    String old = countries.put(geoId, cc);
                    if (old != null) {
                        log.warn("Duplicate geoname_id: " + geoId);
                    }
                } catch (Exception e) {
                    log.warn("Line " + i + ", unexpected format: " + e);
                }
            }
            log.info("Read  " + i + " lines, " + countries.size() + " countries");

        } catch (Exception e) {
            log.warn("CSV read failed: " + e.getMessage(), e);
            logService.warn(500, "geoip.city.failed", new Object[]{getName(), fileName, e.getMessage()});
        }
        return countries;
    }

    /**
     * Only rows that come next to each other in file order can merge. For example, [100,199] US
     * followed by [200,255] US becomes [100,255] (199+1 == 200, mergedCnt 1). A following
     * [300,400] US leaves a gap, so 100,255,US is written. Throws when nothing at all was written.
     */
    private void readBlocks(InputStream input, Writer out, Map<Integer, String> countries) throws Exception {

        CSVReader r = getCsvReader(input);

        int idx = 0, outCnt = 0, mergedCnt = 0;
        int[] prevBlock = null;
        String prevCC = null;

        String[] line;

        while ((line = r.readNext()) != null) {
            ++idx;
            // findCountry reads up to index 3, so shorter rows are skipped here.
            if (line.length <= GEO_ID_IDX_END) {
                continue;
            }
            try {
                String country = findCountry(countries, line);
                if (country == null) {
                    continue;
                }

                int[] block = parseBlock(idx, line);
                if (block == null) {
                    continue;
                }

                // The first usable row only seeds the pending block, which is written later when a
                // break or the end of input is reached.
                if (prevBlock == null) { // first block
                    prevBlock = block;
                    prevCC = country;
                    continue;
                }

                if (!prevCC.equals(country) || prevBlock[1] + 1 != block[0]) {
                    writeBlock(out, prevBlock[0], prevBlock[1], prevCC);
                    prevBlock = block;
                    prevCC = country;
                    ++outCnt;
                }
                else {
                    prevBlock[1] = block[1];
                    ++mergedCnt;
                }
            } catch (Exception e) {
                log.warn("Line " + idx + ", unexpected format: " + e);
            }
        }
        // Flushes the last pending block; without this the final range would be lost.
        if (prevBlock != null) {
            writeBlock(out, prevBlock[0], prevBlock[1], prevCC);
            ++outCnt;
        }
        log.info("Read  " + idx + " lines, " + outCnt + " total blocks, " + mergedCnt + " merged blocks");

        if (outCnt == 0) {
            throw new WatchListException("No IP blocks data!");
        }
    }

    /**
     * Returns the country of the first non-empty id column that is found in the map. A malformed
     * id is logged and the next column is tried. Returns null when none match, which drops the
     * row.
     */
    private String findCountry(Map<Integer, String> countries, String[] line) {
        for (int i = GEO_ID_IDX_START; i <= GEO_ID_IDX_END; i++) {
            if (StringUtils.isNotEmpty(line[i])) {
                try {
                    String c = countries.get(Integer.parseInt(line[i]));
                    if (c == null) {
                        continue;
                    }
                    return c;
                } catch (NumberFormatException e) {
                    log.warn("Unexpected number format: " + line[i]);
                }
            }
        }
        return null;
    }

    /**
     * The country code is written without CSV escaping, and each line ends with '\n'.
     */
    private void writeBlock(Writer out, int blockStart, int blockEnd, String country) throws IOException {
        out.write(String.valueOf(ByteUtils.getUnsignedInteger(blockStart)));
        out.write(GeoIpUtils.SEPARATOR);
        out.write(String.valueOf(ByteUtils.getUnsignedInteger(blockEnd)));
        out.write(GeoIpUtils.SEPARATOR);
        out.write(country);
        out.write('\n');
    }
}
