/*
 * Builds a city-level IPv4 location CSV from a downloaded archive. GeoCityActions supplies the
 * GeoActions hooks that recognise each entry by filename suffix. The IP2LOCATION file is converted
 * row by row, the cities file becomes a geoId to City map, and the blocks file in blocksFile is
 * joined to that map. The map must therefore be loaded before readBlocks runs. Consecutive ranges
 * with the same city and coordinates are merged, and each range is written as
 * "start,end,country,region,city,lat,lon" with escaped text and length-capped coordinates.
 */
package com.lanvovel.updater.agent.geoip;

import au.com.bytecode.opencsv.CSVReader;

import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.nf2sl.service.util.ASCIIUtils;
import com.lanvovel.nf2sl.service.util.ByteUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class GeoCityLocationsAgent extends AbstractGeoLocationAgent {

    private static final int MODULE_ID   = 10867;
    private static final int WL_ID       = 2;
    /**
     * Agent id packs both ids: 10867 * 10 + 2 = 108672.
     */
    private static final int AGENT_ID    = MODULE_ID * 10 + WL_ID;

    private static final String DEFAULT_HREF =
            "http://geolite.maxmind.com/download/geoip/database/GeoLite2-City-CSV.zip";

    private static final String IP2LOCATION_FILE_NAME = "IP2LOCATION-LITE-DB5.CSV";
    private static final String BLOCKS_FILE_NAME = "GeoLite2-City-Blocks-IPv4.csv";
    private static final String CITIES_FILE_NAME = "GeoLite2-City-Locations-en.csv";

    /**
     * Column positions in IP2LOCATION_FILE_NAME rows; a row must have more fields than
     * IP2LOCATION_LONGITUDE_IDX to be used.
     */
    private static final int IP2LOCATION_COUNTRY_IDX = 2;
    private static final int IP2LOCATION_REGION_IDX = 4;
    private static final int IP2LOCATION_CITY_IDX = 5;
    private static final int IP2LOCATION_LATITUDE_IDX = 6;
    private static final int IP2LOCATION_LONGITUDE_IDX = 7;

    /**
     * Latitude and longitude columns of BLOCKS_FILE_NAME rows; their raw text is also compared
     * when deciding whether two adjacent blocks merge.
     */
    private static final int GEOLITE2_LATITUDE_IDX = 7;
    private static final int GEOLITE2_LONGITUDE_IDX = 8;

    /**
     * Columns 1 to 3 of a blocks row are tried in this order as geoId keys into the cities map,
     * see findCity.
     */
    private static final int GEO_ID_IDX_START = 1;
    private static final int GEO_ID_IDX_END = 3;
    /**
     * Column positions in CITIES_FILE_NAME rows; a row needs more fields than GEOLITE2_CITY_IDX to
     * be parsed.
     */
    private static final int GEOLITE2_COUNTRY_IDX = 4;
    private static final int GEOLITE2_REGION_IDX = 7;
    private static final int GEOLITE2_CITY_IDX = 10;

    /**
     * Region and city text is abbreviated to at most this many characters by escapeCsv.
     */
    private static final int MAX_STR_LENGTH = 64;
    /**
     * Longest coordinate text written; longer values are reformatted and cut to this length.
     */
    private static final int MAX_COORDINATE_LENGTH = 16;

    /**
     * Locale.ROOT keeps the decimal separator a dot whatever the default locale, so it never turns
     * into a comma inside the CSV; up to ten fraction digits are kept and trailing zeros are
     * dropped.
     */
    private static final DecimalFormat COORDINATE_FMT =
            new DecimalFormat("##0.##########", DecimalFormatSymbols.getInstance(Locale.ROOT));

    public GeoCityLocationsAgent() {
        super(AGENT_ID, MODULE_ID, WL_ID, DEFAULT_HREF);
    }

    public String getName() {
        return "GeoIP for Top Traffic Monitor Geo City";
    }

    public String getDefaultCronExpr() {
        return "0 20 23 1-10 * TUE,FRI";
    }

    /**
     * Routes archive entries: the is* tests pick the entry type by filename suffix, and the read*
     * methods parse it using the input and output passed to GeoActions.
     */
    private class GeoCityActions extends GeoActions<City> {

        private GeoCityActions(InputStream input, Writer output) {
            super(input, output);
        }

        @Override
        protected void readIP2Location() throws IOException {
            readIP2LocationZipEntry(input, output);
        }

        @Override
        protected void readLocations() {
            // Replaces any earlier map; the entry name is used only in the failure log message.
            locations = readCities(entry.getName(), input);
        }

        @Override
        protected void readBlocks() throws IOException {
            // Blocks can only be joined once the cities map is filled, so the locations entry must
            // be handled first; an empty map is treated as missing.
            if (locations == null || locations.isEmpty()) {
                throw new WatchListException("No cities data!");
            }

            if (blocksFile == null) {
                throw new WatchListException("No IP blocks data!");
            }

            // Block data comes from blocksFile rather than the current entry stream, and
            // try-with-resources closes it on both success and failure.
            try (InputStream blocksInput = new FileInputStream(blocksFile)) {
                GeoCityLocationsAgent.this.readBlocks(blocksInput, output, locations);
            } catch (IOException e) {
                // The failure is reported to both the local log and logService, then rethrown to
                // the caller.
                log.warn("CSV read failed: " + e);
                logService.warn(500, "geoip.city.failed", new Object[]{getName(), BLOCKS_FILE_NAME, e.getMessage()});
                throw e;
            }
        }

        @Override
        protected boolean isIP2Location() {
            return entry.getName().endsWith(IP2LOCATION_FILE_NAME);
        }

        @Override
        protected boolean isBlocks() {
            return entry.getName().endsWith(BLOCKS_FILE_NAME);
        }

        @Override
        protected boolean isLocations() {
            return entry.getName().endsWith(CITIES_FILE_NAME);
        }
    }

    @Override
    protected GeoActions<?> createGeoActions(InputStream input, Writer out) {
        return new GeoCityActions(input, out);
    }

    /**
     * Writes IP2LOCATION rows straight to output without the cities map or any merging, so every
     * City here has geoId 0. It skips rows with too few fields, unparsable bounds, or no country,
     * region and city. idx counts every line read.
     */
    private void readIP2LocationZipEntry(InputStream input, Writer output) throws IOException {
        CSVReader csvReader = new CSVReader(new InputStreamReader(input));
        // Reused across rows; writeBlock consumes it before the next row overwrites it.
        int[] block = {0, 0};
        int idx = 0;
        int blocksCnt = 0;
        String[] line;
        while ((line = csvReader.readNext()) != null) {
            idx++;
            if (line.length <= IP2LOCATION_LONGITUDE_IDX) {
                continue;
            }

            // parse ipv4 block
            try {
                // parseUnsignedInt accepts 0 to 4294967295, so addresses above 2147483647 are held
                // as negative ints and converted back when written.
                block[0] = Integer.parseUnsignedInt(line[0]);
                block[1] = Integer.parseUnsignedInt(line[1]);
            } catch (Exception e) {
                log.warn("Line " + idx + ", unexpected ipv4 block format: " + e);
                continue;
            }

            // parse country_code
            String cc = line[IP2LOCATION_COUNTRY_IDX];
            // A dash or invalid code is blanked instead of dropping the row, so a row with only
            // region or city data is kept.
            if ("-".equals(cc) || ! isValidCountryCode(cc, idx)) {
                cc = "";
            }
            // parse region
            String region = line[IP2LOCATION_REGION_IDX];
            if ("-".equals(region)) {
                region = "";
            }
            // parse city
            String city = line[IP2LOCATION_CITY_IDX];
            if ("-".equals(city)) {
                city = "";
            }

            // skip empty cities
            if (cc.isEmpty() && region.isEmpty() && city.isEmpty()) {
                continue;
            }

            String lat = line[IP2LOCATION_LATITUDE_IDX];
            String lon = line[IP2LOCATION_LONGITUDE_IDX];
            // Coordinates are passed as raw text; writeCoordinate checks and shortens them.
            writeBlock(output, block, new City(0, cc, region, city), lat, lon);
            blocksCnt++;
        }

        log.info("Read " + idx + " lines, " + blocksCnt + " blocks");
    }

    /**
     * Holds a pending range in prevBlock, prevCity and prevLine, and writes it only when the next
     * usable row cannot extend it, plus once after the loop. Example: pending 16777216-16777471
     * and a next row 16777472-16777727 with the same geoId, latitude and longitude become
     * 16777216-16777727, counting one merge. It throws when nothing was written.
     */
    private void readBlocks(InputStream input, Writer out, Map<Integer, City> cities) throws IOException {
        CSVReader csvReader = getCsvReader(input);
        int i = 0;
        int outCnt = 0;
        int mergedCnt = 0;
        int[] prevBlock = null;
        City prevCity = null;
        String[] prevLine = null;

        String[] line;
        while ((line = csvReader.readNext()) != null) {
            i++;
            // A header row has non-numeric id columns, so findCity logs them and returns null, and
            // the row is skipped.
            if (line.length <= GEOLITE2_LONGITUDE_IDX) continue;

            try {
                City city = findCity(cities, line);
                // Rows whose id columns are all empty, non-numeric or unknown are dropped without
                // closing the pending range.
                if (city == null) continue;

                int[] block = parseBlock(i, line);
                if (block == null) continue;

                // The first usable row only opens the pending range.
                if (prevBlock == null) {
                    prevBlock = block;
                    prevCity = city;
                    prevLine = line;
                    continue;
                }

                // Merges only when the city matches, the new range starts one past the pending
                // end, and both coordinate strings are identical; any other row closes the pending
                // range.
                if (city.getGeoId() == prevCity.getGeoId() &&
                    prevBlock[1] + 1 == block[0] &&
                    StringUtils.equals(line[GEOLITE2_LATITUDE_IDX], prevLine[GEOLITE2_LATITUDE_IDX]) &&
                    StringUtils.equals(line[GEOLITE2_LONGITUDE_IDX], prevLine[GEOLITE2_LONGITUDE_IDX]))
                {
                    // Extends the pending range in place; mergedCnt counts absorbed rows, not
                    // output rows.
                    prevBlock[1] = block[1];
                    mergedCnt++;
                    continue;
                }

                writeBlock(out, prevBlock, prevCity, prevLine[GEOLITE2_LATITUDE_IDX], prevLine[GEOLITE2_LONGITUDE_IDX]);

                prevBlock = block;
                prevCity = city;
                prevLine = line;
                outCnt++;
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                log.warn("Line " + i + ", unexpected format: " + e);
            }
        }

        // Flushes the last pending range; prevLine is always set whenever prevBlock is.
        if (prevBlock != null) {
            writeBlock(out, prevBlock, prevCity, prevLine[GEOLITE2_LATITUDE_IDX], prevLine[GEOLITE2_LONGITUDE_IDX]);
            outCnt++;
        }

        log.info("Read  " + i + " lines, " + outCnt + " total blocks, " + mergedCnt + " merged blocks");
        // A file with no usable row fails the run instead of leaving an empty output.
        if (outCnt == 0) {
            throw new WatchListException("No IP blocks data!");
        }
    }

    /**
     * Returns the City of the first column from GEO_ID_IDX_START to GEO_ID_IDX_END that holds a
     * known geoId. Empty columns are skipped, non-numeric ones are logged and skipped, and null
     * means none matched.
     */
    private City findCity(Map<Integer, City> cities, String[] line) {
        for (int i = GEO_ID_IDX_START; i <= GEO_ID_IDX_END; i++) {
            if (StringUtils.isNotEmpty(line[i])) {
                try {
                    City c = cities.get(Integer.parseInt(line[i]));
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
     * Region and city arrive already escaped by City; either coordinate field may end up empty.
     */
    private void writeBlock(Writer out, int[] block, City city, String lat, String lon) throws IOException {
        out.write(String.valueOf(ByteUtils.getUnsignedInteger(block[0])));
        out.write(',');
        out.write(String.valueOf(ByteUtils.getUnsignedInteger(block[1])));
        out.write(',');
        out.write(city.getCountryCode());
        out.write(',');
        out.write(city.getRegion());
        out.write(',');
        out.write(city.getCity());
        out.write(',');
        writeCoordinate(out, lat, -90.0, 90.0);
        out.write(',');
        writeCoordinate(out, lon, -180.0, 180.0);
        out.write('\n');
    }

    /**
     * Blank input writes nothing, leaving an empty field, and an out-of-range value is logged but
     * still written. Text within MAX_COORDINATE_LENGTH is copied as is, while a longer number is
     * reformatted: '12.34567890123456789' (20 chars) becomes '12.3456789012'. Unparsable text is
     * logged and cut to the limit.
     */
    private void writeCoordinate(Writer out, String input, double min, double max) throws IOException {
        // Input must be non-null: strip returns null for null, and the isEmpty call would then
        // throw.
        input = StringUtils.strip(input);
        if (!input.isEmpty()) {
            try {
                double d = Double.parseDouble(input);
                if (d < min || d > max) {
                    log.warn("Wrong latitude/longitude: " + input);
                }

                if (input.length() <= MAX_COORDINATE_LENGTH) {
                    out.write(input);
                } else {
                    out.write(StringUtils.left(COORDINATE_FMT.format(d), MAX_COORDINATE_LENGTH));
                }
            } catch (NumberFormatException e) {
                log.warn("Unexpected latitude/longitude format: " + e.getMessage());

                out.write(StringUtils.left(input, MAX_COORDINATE_LENGTH));
            }
        }
    }

    /**
     * Bad rows are logged and skipped, and a later row with the same geoId replaces the earlier
     * one. On a read failure the cities read so far are returned after logging, so the caller gets
     * a partial or empty map rather than an exception.
     */
    private Map<Integer, City> readCities(String fileName, InputStream input) {
        CSVReader csvReader = getCsvReader(input);
        Map<Integer, City> cities = new HashMap<>();

        try {
            String[] line;
            int i = 0;
            while ((line = csvReader.readNext()) != null) {
                i++;
                // The header row fails Integer.valueOf in parseCity, is caught below and skipped.
                if (line.length <= GEOLITE2_CITY_IDX) continue;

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
        } catch (IOException e) {
            log.warn("CSV read failed: " + e.getMessage(), e);
            logService.warn(500, "geoip.city.failed", new Object[]{getName(), fileName, e.getMessage()});
        }

        return cities;
    }

    /**
     * Throws NumberFormatException when column 0 is not an integer, which readCities catches; an
     * invalid country code is blanked rather than rejecting the city.
     */
    private City parseCity(int lineIdx, String[] line) {
        Integer geoId = Integer.valueOf(line[0]);
        String country = line[GEOLITE2_COUNTRY_IDX];
        String region = line[GEOLITE2_REGION_IDX];
        String city = line[GEOLITE2_CITY_IDX];
        if (! isValidCountryCode(country, lineIdx)) {
            country = "";
        }
        return new City(geoId, country, region, city);
    }

    /**
     * Turns null into empty, strips the text, converts it with ASCIIUtils.unicodeToAscii, changes
     * double quotes to single quotes, caps the length with abbreviate, and wraps text containing a
     * comma in double quotes. For example, 'Washington, D.C.' becomes '"Washington, D.C."'. Quotes
     * are replaced first, so the wrapping quotes need no inner escaping.
     */
    private static String escapeCsv(String input) {
        if (input == null)
            return "";

        input = StringUtils.strip(input);
        input = ASCIIUtils.unicodeToAscii(input);
        input = StringUtils.replaceChars(input, '"', '\'');
        input = StringUtils.abbreviate(input, MAX_STR_LENGTH);
        return (input.indexOf(',') != -1) ? ('"' + input + '"') : input;
    }

    /**
     * Immutable value in the cities map; region and city are escaped once at construction so
     * writeBlock can output them directly, while the country code is only defaulted from null to
     * empty.
     */
    private class City {
        private final int    geoId;
        private final String countryCode;
        private final String region;
        private final String city;

        private City(int geoId, String countryCode, String region, String city) {
            this.geoId = geoId;
            this.countryCode = StringUtils.defaultString(countryCode);
            this.region = escapeCsv(region);
            this.city = escapeCsv(city);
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
