/*
 * Base for agents that download a city database in MMDB form, possibly packed as tar.gz or gzip,
 * and write merged address ranges with their geolocation ids as CSV. getMmdbInputStream unpacks
 * the download, initTreeWalker hands that stream to an MmdbTreeWalker with a subclass-supplied
 * node consumer, and mergeBlocks turns a map of ranges to record ids into output rows. Subclasses
 * define the range type R: how ranges are tested for adjacency, joined and written. Every record
 * decode needs the ObjectMapper created in init, so init must run before mergeBlocks.
 */
package com.lanvovel.updater.agent.geoip;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.maxmind.geoip2.model.CityResponse;
import com.maxmind.geoip2.record.AbstractNamedRecord;
import com.maxmind.geoip2.record.Location;
import com.lanvovel.updater.agent.AgentOperation;
import com.lanvovel.updater.agent.UrlAgent;
import com.lanvovel.updater.agent.geoip.maxmind.JsonInjector;
import com.lanvovel.updater.agent.geoip.maxmind.MmdbTreeWalker;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.URLConnection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.lang3.Strings;

public abstract class AbstractMaxMindGeoCityAgent<R> extends UrlAgent {
	private static final String MMDB_FILE_SUFFIX = ".mmdb";
	private static final String DEFAULT_HREF =
			"https://download.maxmind.com/app/geoip_download?edition_id=GeoLite2-City&license_key" +
					"=YOUR_LICENSE_KEY&suffix=tar.gz";

	private ObjectMapper om;
	/**
	 * The single "en" locale handed to JsonInjector for every decoded record.
	 */
	private final List<String> locales = Collections.singletonList("en");

	protected AbstractMaxMindGeoCityAgent(int agentId, int moduleId, int watchListId) {
		super(agentId, moduleId, watchListId, DEFAULT_HREF);
	}

	@Override
	public void init(AgentOperation op) {
		super.init(op);
		// The mapper is built once per agent instance and reused across runs; unknown JSON
		// properties are ignored and unknown enum values become null, so fields that CityResponse
		// lacks do not fail a record.
		if (om == null) {
			om = new ObjectMapper();
			om.configure(MapperFeature.CAN_OVERRIDE_ACCESS_MODIFIERS, false);
			om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			om.configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true);
		}
		if (Strings.CS.contains(href.getQuery(), "YOUR_LICENSE_KEY")) {
			throw new IllegalArgumentException(
					"Please change default URL using your license key instead of YOUR_LICENSE_KEY substring.");
		}
	}

	/**
	 * The stream is closed as soon as the constructor returns, so the returned walker cannot read
	 * from it afterwards.
	 */
	protected MmdbTreeWalker initTreeWalker(URLConnection connection, MmdbTreeWalker.INodeConsumer nodeConsumer)
			throws IOException {
		try (InputStream input = getMmdbInputStream(connection)) {
			return new MmdbTreeWalker(input, nodeConsumer);
		}
	}

	private InputStream getMmdbInputStream(URLConnection connection) throws IOException {
		final String path = connection.getURL().getPath();
		final String attachment = connection.getHeaderField("Content-Disposition");
		// A tar.gz download is recognised by the query's suffix parameter, by the URL path, or by
		// the Content-Disposition header; the returned tar stream is positioned at the data of the
		// first regular .mmdb entry.
		if (Strings.CS.contains(connection.getURL().getQuery(), "suffix=tar.gz")
				|| isTarGz(path) || isTarGz(attachment)) {
			GzipCompressorInputStream gzipIn = new GzipCompressorInputStream(connection.getInputStream());
			TarArchiveInputStream tarIn = new TarArchiveInputStream(gzipIn);

			TarArchiveEntry entry;
			while ((entry = tarIn.getNextEntry()) != null) {
				if (entry.isFile() && entry.getName().endsWith(MMDB_FILE_SUFFIX)) {
					return tarIn;
				}
			}
		}  else if ("gzip".equals(connection.getContentEncoding()) ||
				"application/gzip".equals(connection.getContentType())) {
			// A plain gzip response, detected by Content-Encoding or Content-Type, is unpacked
			// without tar handling; anything else is read as is.
			return new GzipCompressorInputStream(connection.getInputStream());
		}
		return connection.getInputStream();
	}

	private static boolean isTarGz(String path) {
		// Accepts null, so a missing header counts as not tar.gz.
		return (path != null) && (path.endsWith(".tar.gz") || path.endsWith(".tgz"));
	}

	/**
	 * Only neighbours in the map's iteration order are compared, so the map should iterate in
	 * ascending range order. Example: adjacent ranges A and B with record ids 7 and 7 join without
	 * decoding; adjacent B and C with ids 7 and 9 join only if the decoded city, subdivision,
	 * country and continent ids and the coordinates all match; otherwise the run A-B is written
	 * and C starts a new run.
	 */
	protected void mergeBlocks(MmdbTreeWalker walker, Map<R, Integer> nodes, Writer out)
			throws IOException {
		log.info("Read " + nodes.size() + " nodes");
		int outCnt = 0;
		R prevRange = null;
		Integer prevRecord = null;
		CityResponse prevCity = null;
		for (Map.Entry<R, Integer> e : nodes.entrySet()) {
			final R range = e.getKey();

			if (prevRange == null) {
				prevRange = range;
				prevRecord = e.getValue();
				prevCity = getCityResponse(walker.getNode(prevRecord));
				continue;
			}

			CityResponse cityResp = null;
			if (isNext(prevRange, range)) {
				if (prevRecord.equals(e.getValue())) {
					// Union both ranges
					prevRange = unionRanges(prevRange, range);
					continue;
				}
				// Decoded once here and reused as prevCity below if the run is flushed, so the
				// same record is not decoded twice.
				cityResp = getCityResponse(walker.getNode(e.getValue()));
				if (locationEquals(prevCity, cityResp)) {
					// Union both ranges
					prevRange = unionRanges(prevRange, range);
					continue;
				}
			}

			// range is not next, or location changed - write the previous block
			writeBlock(prevRange, prevCity, out);
			++outCnt;
			prevRange = range;
			prevRecord = e.getValue();
			prevCity = (cityResp != null) ? cityResp : getCityResponse(walker.getNode(prevRecord));
		}
		// Writes the last run, which the loop leaves open.
		if (prevRange != null) {
			writeBlock(prevRange, prevCity, out);
			++outCnt;
		}
		log.info("Write " + outCnt + " blocks");
	}

	protected abstract boolean isNext(R prev, R next);

	protected abstract R unionRanges(R first, R second);

	protected abstract void writeRange(R range, Writer out) throws IOException;

	/**
	 * A run whose record could not be decoded produces no row at all.
	 */
	private void writeBlock(R range, CityResponse cityResp, Writer out) throws IOException {
		if (cityResp == null) {
			return;
		}
		writeRange(range, out);
		writeGeoLocation(cityResp, out);
	}

	/**
	 * Worked row after writeRange: continent 1, country 2, no subdivision, city 5 and a location
	 * give "1,2,0,5,lat,lon"; without a location the row is "1,2,0,5,,", so the column count stays
	 * the same. No separator is added before the continent id, so writeRange must end its own
	 * columns with one.
	 */
	protected void writeGeoLocation(CityResponse cityResp, Writer out) throws IOException {
		writeGeoNameId(cityResp.getContinent(), out);
		writeGeoNameId(cityResp.getCountry(), out);
		writeGeoNameId(cityResp.getLeastSpecificSubdivision(), out);
		writeGeoNameId(cityResp.getCity(), out);

		if (cityResp.getLocation() != null) {
			writeCoordinate(cityResp.getLocation().getLatitude(), out);
			out.write(',');
			writeCoordinate(cityResp.getLocation().getLongitude(), out);
		} else {
			out.write(',');
		}
		out.write('\n');
	}

	/**
	 * A missing record or id is written as 0, and a comma always follows.
	 */
	private static void writeGeoNameId(AbstractNamedRecord record, Writer out) throws IOException {
		if ((record != null) && (record.getGeoNameId() != null)) {
			out.write(record.getGeoNameId().toString());
		} else {
			out.write('0');
		}
		out.write(',');
	}

	/**
	 * A null coordinate leaves its column empty.
	 */
	private static void writeCoordinate(Double v, Writer out) throws IOException {
		if (v != null) {
			out.write(GeoIpUtils.formatCoordinate(v));
		}
	}

	/**
	 * Converts a walker node to CityResponse; a null node or any conversion failure gives null,
	 * after a warning, rather than an exception.
	 */
	private CityResponse getCityResponse(JsonNode node) {
		if (node == null) {
			return null;
		}
		try {
			return om.reader(new JsonInjector(locales)).treeToValue(node, CityResponse.class);
		} catch (Exception e) {
			log.warn(e);
		}
		return null;
	}

	private boolean locationEquals(CityResponse r1, CityResponse r2) {
		// Null on either side counts as different, so undecodable records merge only through equal
		// record ids.
		if ((r1 == null) || (r2 == null)) {
			return false;
		}
		if (!equalsNamedRecord(r1.getCity(), r2.getCity())) {
			return false;
		}
		if (!equalsNamedRecord(r1.getCountry(), r2.getCountry())) {
			return false;
		}
		if (!equalsNamedRecord(r1.getLeastSpecificSubdivision(), r2.getLeastSpecificSubdivision())) {
			return false;
		}
		if (!equalsNamedRecord(r1.getContinent(), r2.getContinent())) {
			return false;
		}
		return equalsCoordinate(r1.getLocation(), r2.getLocation());
	}

	private boolean equalsNamedRecord(AbstractNamedRecord nr1, AbstractNamedRecord nr2) {
		if (nr1 == nr2) {
			return true;
		}
		if ((nr1 == null) || (nr2 == null)) {
			return false;
		}
		// Named records are compared by geoname id alone, so records with different names but the
		// same id count as equal.
		return Objects.equals(nr1.getGeoNameId(), nr2.getGeoNameId());
	}

	private boolean equalsCoordinate(Location l1, Location l2) {
		if (l1 == l2) {
			return true;
		}
		if ((l1 == null) || (l2 == null)) {
			return false;
		}
		// Coordinates must match exactly, and both being null also counts as a match.
		return Objects.equals(l1.getLatitude(), l2.getLatitude()) &&
				Objects.equals(l1.getLongitude(), l2.getLongitude());
	}
}
