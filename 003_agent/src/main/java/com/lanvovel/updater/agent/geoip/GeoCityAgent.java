/*
 * Turns a downloaded geolocation archive into one city CSV with rows of start address, end
 * address, country code, region, city, latitude and longitude. GeoCityActions routes each zip
 * entry by its file name. An IP2Location entry is converted row by row straight to the output. For
 * GeoLite2, the locations entry is first loaded into a map keyed by geoname id, then the blocks
 * file is joined against that map and contiguous rows are merged. The finished text is handed to
 * GeoContext through setCsv for the child agents, and finish clears it again.
 */
package com.lanvovel.updater.agent.geoip;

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

public class GeoCityAgent extends AbstractGeoLocationAgent {

    /**
     * Package-visible because GeoCityChildAgent returns it as the parent id of every child agent.
     */
    static final int AGENT_ID = 108672;

    private static final String DEFAULT_HREF =
            "https://download.maxmind.com/app/geoip_download?edition_id=GeoLite2-City-CSV&license_key=YOUR_LICENSE_KEY&suffix=zip";

    private static final String IP2LOCATION_FILE_NAME = "IP2LOCATION-LITE-DB5.CSV";
    private static final String BLOCKS_FILE_NAME = "City-Blocks-IPv4.csv";
    private static final String CITIES_FILE_NAME = "City-Locations-en.csv";

    /**
     * Column positions, counted from zero; GEO_ID_IDX_START..GEO_ID_IDX_END is an inclusive range,
     * so findCity tries columns 1, 2 and 3.
     */
    private static final int IP2LOCATION_COUNTRY_IDX = 2;       // zip: IP2LOCATION-LITE-DB5.CSV
    private static final int IP2LOCATION_REGION_IDX = 4;        // zip: IP2LOCATION-LITE-DB5.CSV
    private static final int IP2LOCATION_CITY_IDX = 5;          // zip: IP2LOCATION-LITE-DB5.CSV
    private static final int IP2LOCATION_LATITUDE_IDX = 6;      // zip: IP2LOCATION-LITE-DB5.CSV
    private static final int IP2LOCATION_LONGITUDE_IDX = 7;     // zip: IP2LOCATION-LITE-DB5.CSV
    private static final int GEOLITE2_LATITUDE_IDX = 7;         // zip: City-Blocks-IPv4.csv
    private static final int GEOLITE2_LONGITUDE_IDX = 8;        // zip: City-Blocks-IPv4.csv
    private static final int GEO_ID_IDX_START = 1;              // zip: City-Blocks-IPv4.csv
    private static final int GEO_ID_IDX_END = 3;                // zip: City-Blocks-IPv4.csv
    private static final int GEOLITE2_COUNTRY_IDX = 4;          // zip: City-Locations-en.csv
    private static final int GEOLITE2_REGION_IDX = 7;           // zip: City-Locations-en.csv
    private static final int GEOLITE2_CITY_IDX = 10;            // zip: City-Locations-en.csv

    public GeoCityAgent() {
        super(AGENT_ID, 0, 0, DEFAULT_HREF);
    }

    public String getName() {
        return "Geo City";
    }

    public String getDefaultCronExpr() {
        return "0 20 23 1-14 * TUE,FRI";
    }

    /**
     * Publishes the finished CSV for GeoCityChildAgent.readWatchList; once finish sets it back to
     * null, children fail with "Empty Geo City".
     */
    @Override
    protected void setCsv(String csv) {
        GeoContext.setGeoCityCsv(csv);
    }

    public void finish() {
        GeoContext.setGeoCityCsv(null);
    }

    /**
     * The is* tests classify the current entry by file name; readLocations fills the inherited
     * locations map that readBlocks later joins against.
     */
    private class GeoCityActions extends GeoActions<City> {

        private GeoCityActions(InputStream input, Writer output) {
            super(input, output);
        }

        @Override
        protected void readIP2Location() throws Exception {
            readIP2LocationZipEntry(input, output);
        }

        @Override
        protected void readLocations() {
            locations = readCities(entry.getName(), input);
        }

        @Override
        protected void readBlocks() throws Exception {
            // Cities must already be loaded, so the locations entry has to be handled before
            // readBlocks; readCities never returns null but may return an empty map after a failed
            // read.
            if (locations == null || locations.isEmpty()) {
                throw new WatchListException("No cities data!");
            }

            if (blocksFile == null) {
                throw new WatchListException("No IP blocks data!");
            }

            // A failure is logged locally and to the log service with the file name, then rethrown
            // so the update fails.
            try (InputStream is = new FileInputStream(blocksFile)) {
                GeoCityAgent.this.readBlocks(is, output, locations);
            } catch (Exception e) {
                log.warn("CSV read failed: " + e);
                logService.warn(500, "geoip.city.failed",
                        new Object[]{getName(), blocksFile.getName(), e.getMessage()});
                throw e;
            }
        }

        @Override
        protected boolean isIP2Location() {
            return entry.getName().endsWith(IP2LOCATION_FILE_NAME);
        }

        @Override
        protected boolean isBlocks() {
            return Strings.CI.endsWith(entry.getName(), BLOCKS_FILE_NAME);
        }

        @Override
        protected boolean isLocations() {
            return Strings.CI.endsWith(entry.getName(), CITIES_FILE_NAME);
        }
    }

    @Override
    protected GeoActions<?> createGeoActions(InputStream input, Writer out) {
        return new GeoCityActions(input, out);
    }

    /**
     * Writes one output row per usable IP2Location line, without merging; the block array is
     * reused because each row is written before the next line is parsed. Columns 0 and 1 are
     * parsed as unsigned, so "4294967295" is held as -1.
     */
    private void readIP2LocationZipEntry(InputStream input, Writer output) throws Exception {
        CSVReader csvReader = new CSVReader(new InputStreamReader(input));
        int[] block = new int[]{0, 0};
        int idx = 0, blocksCnt = 0;
        String[] line;
        while ((line = csvReader.readNext()) != null) {
            ++idx;
            if (line.length < 3) {
                // skip empty and short lines
                continue;
            }
            try {
                block[0] = Integer.parseUnsignedInt(line[0]);
                block[1] = Integer.parseUnsignedInt(line[1]);
            } catch (Exception e) {
                log.warn("Line " + (idx) + ", unexpected ipv4 block format: " + e);
                continue;
            }
            String cc = line[IP2LOCATION_COUNTRY_IDX];
            // A dash or a code rejected by isValidCountryCode becomes empty; the row is still kept
            // if a region or city remains.
            cc = "-".equals(cc) || !isValidCountryCode(cc, idx) ? "" : cc;
            String region = line[IP2LOCATION_REGION_IDX];
            region = "-".equals(region) ? "" : region;
            String city = line[IP2LOCATION_CITY_IDX];
            city = "-".equals(city) ? "" : city;
            // Rows with no country, region or city carry no location and are dropped before
            // counting.
            if (cc.isEmpty() && region.isEmpty() && city.isEmpty()) {
                continue;
            }
            String lat = line[IP2LOCATION_LATITUDE_IDX];
            String lon = line[IP2LOCATION_LONGITUDE_IDX];
            writeBlock(output, block, new City(0, cc, region, city), lat, lon);
            blocksCnt += 1;
        }
        log.info("Read " + idx + " lines, " + blocksCnt + " blocks");
    }

    /**
     * Streams the GeoLite2 blocks file, keeping one pending block and writing it only when the
     * next usable line cannot extend it. Lines with too few fields, no known city or an unparsable
     * network are skipped.
     */
    private void readBlocks(InputStream input, Writer out, Map<Integer, City> cities) throws Exception {
        CSVReader csvReader = getCsvReader(input);
        int i = 0, outCnt = 0, mergedCnt = 0;
        int[] prevBlock = null;
        City prevCity = null;
        String[] prevLine = null;
        String[] line;
        while ((line = csvReader.readNext()) != null) {
            ++i;
            // Latitude and longitude sit at columns 7 and 8, so at least nine fields are needed.
            if (line.length <= GEOLITE2_LONGITUDE_IDX) {
                continue;
            }
            try {
                City city = findCity(cities, line);
                if (city == null) {
                    continue;
                }
                int[] block = parseBlock(i, line);
                if (block == null) {
                    continue;
                }
                if (prevBlock == null) {
                    prevBlock = block;
                    prevCity = city;
                    prevLine = line;
                    continue;
                }

                // merge adjacent blocks of the same city with the same coordinates
                if (city.getGeoId() == prevCity.getGeoId() && prevBlock[1] + 1 == block[0] &&
                        Strings.CS.equals(line[GEOLITE2_LATITUDE_IDX], prevLine[GEOLITE2_LATITUDE_IDX]) &&
                        Strings.CS.equals(line[GEOLITE2_LONGITUDE_IDX], prevLine[GEOLITE2_LONGITUDE_IDX])) {
                    // Example: pending [10,19] followed by [20,29] with the same geoname id and
                    // identical coordinate text becomes [10,29]. Because int addition wraps, the
                    // adjacency test also holds across the signed boundary: 0x7FFFFFFF + 1 ==
                    // 0x80000000.
                    prevBlock[1] = block[1];
                    mergedCnt += 1;
                    continue;
                }
                // The pending block cannot grow, so it is written and the current line becomes the
                // new pending block.
                writeBlock(out, prevBlock, prevCity, prevLine[GEOLITE2_LATITUDE_IDX], prevLine[GEOLITE2_LONGITUDE_IDX]);
                prevBlock = block;
                prevCity = city;
                prevLine = line;
                ++outCnt;
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                log.warn("Line " + i + ", unexpected format: " + e);
            }
        }
        // Flushes the last pending block, which the loop itself never writes.
        if (prevBlock != null) {
            writeBlock(out, prevBlock, prevCity, prevLine[GEOLITE2_LATITUDE_IDX], prevLine[GEOLITE2_LONGITUDE_IDX]);
            ++outCnt;
        }
        log.info("Read  " + i + " lines, " + outCnt + " total blocks, " + mergedCnt + " merged blocks");
        // Output with no rows counts as a failure, for example when no block matched any loaded
        // city.
        if (outCnt == 0) {
            throw new WatchListException("No IP blocks data!");
        }
    }

    /**
     * Returns the first city found in columns 1 to 3, in that order, so the block's own city id
     * wins over the country ids. A non-numeric id is logged and the next column is tried; null
     * means no column matched.
     */
    private City findCity(Map<Integer, City> cities, String[] line) {
        // "geoname_id", "registered_country_geoname_id", "represented_country_geoname_id"
        for (int i = GEO_ID_IDX_START; i <= GEO_ID_IDX_END; i++) {
            if (StringUtils.isNotEmpty(line[i])) {
                try {
                    City c = cities.get(Integer.parseInt(line[i]));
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
     * Writes one row start,end,country,region,city,lat,lon; region and city were escaped when the
     * City was built, and a blank coordinate leaves its field empty.
     */
    private void writeBlock(Writer out, int[] block, City city, String lat, String lon) throws IOException {
        out.write(String.valueOf(ByteUtils.getUnsignedInteger((block[0]))));
        out.write(',');
        out.write(String.valueOf(ByteUtils.getUnsignedInteger((block[1]))));
        out.write(',');
        out.write(city.getCountryCode());
        out.write(',');
        out.write(city.getRegion());
        out.write(',');
        out.write(city.getCity());
        out.write(',');
        writeCoordinate(out, lat, -90.0d, 90.0d);
        out.write(',');
        writeCoordinate(out, lon, -180.0d, 180.0d);
        out.write('\n');
    }

    /**
     * An out-of-range value is only logged and is still written, for example latitude "95.0". Text
     * longer than GeoIpUtils.MAX_COORDINATE_LENGTH is reformatted from the parsed number, while
     * unparsable text is cut to that length.
     */
    private void writeCoordinate(Writer out, String input, double min, double max) throws IOException {
        input = StringUtils.strip(input);
        if (!input.isEmpty()) {
            try {
                double d = Double.parseDouble(input);
                if (d < min || d > max) {
                    log.warn("Wrong latitude/longitude: " + input);
                }
                if (input.length() <= GeoIpUtils.MAX_COORDINATE_LENGTH) {
                    out.write(input);
                } else {
                    out.write(GeoIpUtils.formatCoordinate(d));
                }
            } catch (NumberFormatException e) {
                log.warn("Unexpected latitude/longitude format: " + e.getMessage());
                out.write(StringUtils.left(input, GeoIpUtils.MAX_COORDINATE_LENGTH));
            }
        }
    }

    /**
     * Builds the map from geoname id to City. Lines with fewer than eleven fields are skipped, a
     * bad line is logged and skipped, and a duplicate id replaces the earlier entry. A failure of
     * the whole read is logged rather than thrown, so the cities read so far are returned and
     * readBlocks decides whether that is enough.
     */
    private Map<Integer, City> readCities(String fileName, InputStream input) {
        CSVReader csvReader = getCsvReader(input);
        Map<Integer, City> cities = new HashMap<>();
        try {
            int i = 0;
            String[] line;
            while ((line = csvReader.readNext()) != null) {
                ++i;
                if (line.length <= GEOLITE2_CITY_IDX) {
                    continue;
                }
                try {
                    City c = parseCity(i, line);
                    City old = cities.put(c.getGeoId(), c);
                    if (old != null) {
                        log.warn("Duplicate geoname_id: " + c.getCity());
                    }
                } catch (Exception e) {
                    log.warn("Line " + i + ", unexpected format: " + e);
                }
            }
            log.info("Read  " + i + " lines, " + cities.size() + " cities");
        } catch (Exception e) {
            log.warn("CSV read failed: " + e.getMessage(), e);
            logService.warn(500, "geoip.city.failed", new Object[]{getName(), fileName, e.getMessage()});
        }
        return cities;
    }

    /**
     * Column 0 must be an integer, or the NumberFormatException reaches readCities and the line is
     * skipped; an invalid country code becomes empty so the city can still join.
     */
    private City parseCity(int lineIdx, String[] line) {
        int geoId = Integer.parseInt(line[0]);                  // geoname_id
        String country = line[GEOLITE2_COUNTRY_IDX];            // country_iso_code
        String region = line[GEOLITE2_REGION_IDX];              // subdivision_1_name
        String city = line[GEOLITE2_CITY_IDX];                  // city_name
        if (!isValidCountryCode(country, lineIdx)) {
            country = "";
        }
        return new City(geoId, country, region, city);
    }

    /**
     * Immutable row values: a null country becomes empty, and region and city are CSV-escaped once
     * here so writeBlock can emit them as they are.
     */
    private static class City {

        private final int geoId;
        private final String countryCode;
        private final String region;
        private final String city;

        private City(int geoId, String countryCode, String region, String city) {
            this.geoId = geoId;
            this.countryCode = StringUtils.defaultString(countryCode);
            this.region = GeoIpUtils.escapeCsv(region);
            this.city = GeoIpUtils.escapeCsv(city);
        }

        private int getGeoId() {
            return geoId;
        }

        public String getCountryCode() {
            return countryCode;
        }

        private String getRegion() {
            return region;
        }

        public String getCity() {
            return city;
        }
    }
}
