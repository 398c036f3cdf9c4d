/*
 * Base for agents that download a zipped geolocation CSV set and turn it into one CSV string
 * handed to setCsv. readWatchList walks the archive entries and feeds each one to a GeoState
 * machine, which uses the subclass's GeoActions to recognise and read either a single all-in-one
 * entry or a blocks/locations pair in either order. When blocks arrive before locations they are
 * spooled to a temp file, because the machine always calls readLocations before readBlocks. On
 * failure that temp file is deleted, and an archive that ends before the machine finishes is
 * rejected.
 */
package com.lanvovel.updater.agent.geoip;

import com.lanvovel.nf2sl.data.dto.LogLevel;
import com.lanvovel.nf2sl.service.exception.NfiException;
import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;
import com.lanvovel.updater.agent.AgentConfigurationException;
import com.lanvovel.updater.agent.AgentOperation;
import com.lanvovel.updater.agent.UrlAgent;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.StringBuilderWriter;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

public abstract class AbstractGeoLocationAgent extends UrlAgent {
	protected AbstractGeoLocationAgent(int agentId, int moduleId, int watchListId,
			String defaultHref) {
		super(agentId, moduleId, watchListId, defaultHref);
	}

	@Override
	public void init(AgentOperation op) {
		super.init(op);
		// A URL that still holds the sample key fails at init with a NOTICE-level configuration
		// error.
		if (Strings.CS.contains(href.getQuery(), "YOUR_LICENSE_KEY")) {
			throw new AgentConfigurationException(LogLevel.NOTICE,
					"Please change default URL using your license key instead of YOUR_LICENSE_KEY substring.");
		}
	}

	/**
	 * Each next call handles the current entry and returns the state for the following one; null
	 * means done, and returning this means the entry was ignored. Blocks-first trace: START saves
	 * blocks and moves to READ_LOCATIONS, whose locations entry triggers readLocations then
	 * readBlocks and returns null.
	 */
	protected enum GeoState {
		START {
			@Override
			public GeoState next(GeoActions<?> actions) throws Exception {
				if (actions.isIP2Location()) {
					actions.readIP2Location();
					return null;
				}
				// IP2Location is checked first, so an entry that matches it is never treated as
				// blocks or locations.
				if (actions.isBlocks()) {
					actions.saveBlocks();
					return READ_LOCATIONS;
				}
				if (actions.isLocations()) {
					actions.readLocations();
					return READ_BLOCKS;
				}
				return this;
			}
		},
		READ_BLOCKS {
			@Override
			public GeoState next(GeoActions<?> actions) throws Exception {
				if (actions.isBlocks()) {
					// Blocks are saved to the file even when they come after locations, so
					// blocksFile is set before readBlocks in both orders.
					actions.saveBlocks();
					actions.readBlocks();
					return null;
				}
				return this;
			}
		},
		READ_LOCATIONS {
			@Override
			public GeoState next(GeoActions<?> actions) throws Exception {
				if (actions.isLocations()) {
					actions.readLocations();
					actions.readBlocks();
					return null;
				}
				return this;
			}
		};

		public abstract GeoState next(GeoActions<?> actions) throws Exception;
	}

	@Override
	protected void readWatchList(URLConnection connection, Writer out) throws IOException {
		// All subclass output goes to this in-memory writer and reaches setCsv only after the
		// whole archive has been processed without error.
		final StringBuilderWriter strWriter = new StringBuilderWriter();
		GeoActions<?> actions = null;
		GeoState state = GeoState.START;
		try (ZipInputStream input = new ZipInputStream(connection.getInputStream())) {
			actions = createGeoActions(input, strWriter);
			ZipEntry entry;
			while ((entry = input.getNextEntry()) != null) {
				try {
					if (entry.isDirectory()) {
						continue;
					}
					log.debug("Processing " + entry.getName());

					// While next runs, actions.entry and the shared zip stream both point at the
					// current entry; the entry is closed in finally before the loop advances.
					actions.entry = entry;
					state = state.next(actions);
				} finally {
					input.closeEntry();
				}
				// Checked after closeEntry, so the finished entry is closed before leaving; the
				// remaining entries are not read.
				if (state == null) { // finished
					break;
				}
			}
		} catch (IOException | RuntimeException e) {
			// actions is still null if createGeoActions failed, and onException accepts that.
			onException(actions);
			throw e;
		} catch (Throwable t) {
			// Checked exceptions thrown by the actions, and errors, are wrapped in NfiException
			// after cleanup.
			onException(actions);
			throw new NfiException("Read failed: " + t, t);
		}
		// The archive ran out before the needed entries were seen; for example, an archive with
		// only a locations entry leaves READ_BLOCKS.
		if (state != null) {
			throw new WatchListException("Invalid state: " + state);
		}
		setCsv(strWriter.toString());
	}

	private static void onException(GeoActions<?> actions) {
		if (actions != null) {
			FileUtils.deleteQuietly(actions.blocksFile);
		}
	}

	protected abstract void setCsv(String csv);

	protected abstract GeoActions<?> createGeoActions(InputStream input, Writer output);

	/**
	 * Copies the current entry's text into a temp file that is also removed at JVM exit; if the
	 * copy fails, the partial file is deleted and the error is rethrown.
	 */
	protected File copyBlocksCsvFile(String entryName, InputStream input) throws IOException {
		File blocksFile = File.createTempFile("nfi_geo_ip_blocks_", ".csv");
		blocksFile.deleteOnExit();
		log.debug("Coping " + entryName + " to " + blocksFile.getPath());
		try (FileWriter out = new FileWriter(blocksFile)) {
			IOUtils.copy(input, out, "UTF-8");
		} catch (Throwable t) {
			FileUtils.deleteQuietly(blocksFile);
			throw t;
		}
		return blocksFile;
	}

	protected int[] parseBlock(int lineIdx, String[] line) {
		final String[] subnet = StringUtils.split(line[0], '/');
		if (subnet.length != 2) {
			log.warn("Line " + lineIdx + ", unexpected network: " + line[0]);
			return null;
		}
		final int ip = InetAddressUtils.ip4StringToInt(subnet[0]);
		final int mask = Integer.parseInt(subnet[1]);
		// Mask 0 is rejected because an int shift by 32 is a shift by 0, which would yield a
		// single-address range instead of the whole space.
		if ((mask <= 0) || (mask > 32)) {
			log.warn("Line " + lineIdx + ", unexpected mask: " + line[0]);
			return null;
		}
		int netmask = 0xFFFF_FFFF << (32 - mask);
		return new int[] {ip & netmask, ip | ~netmask};
	}

	/**
	 * Skips the header line and decodes as UTF-8; closing the returned reader also closes the
	 * given stream.
	 */
	protected static CSVReader getCsvReader(InputStream input) {
		return new CSVReaderBuilder(new InputStreamReader(input, StandardCharsets.UTF_8))
				.withSkipLines(1)
				.build();
	}

	/**
	 * idx is used only in the warning, to point at the source line.
	 */
	protected boolean isValidCountryCode(String cc, int idx) {
		if (StringUtils.isNotEmpty(cc) && GeoIpUtils.COUNTRY_CODE.matcher(cc).matches()) {
			return true;
		}
		log.warn("Line " + idx + ", unexpected country code: " + cc);
		return false;
	}

	/**
	 * An inner, not static, class, so actions can use the outer agent's helpers and logger;
	 * subclasses decide what kind the current entry is and read it from input into output.
	 */
	protected abstract class GeoActions<E> {
		protected ZipEntry entry;
		protected InputStream input;
		protected Writer output;
		/**
		 * Set by saveBlocks and deleted by onException when reading fails.
		 */
		protected File blocksFile;
		/**
		 * Holds values of the subclass-chosen type E under Integer keys, for subclasses to fill
		 * and use.
		 */
		protected Map<Integer, E> locations;

		protected GeoActions(InputStream input, Writer output) {
			this.input = input;
			this.output = output;
		}

		protected abstract void readIP2Location() throws Exception;

		protected void saveBlocks() throws Exception {
			blocksFile = copyBlocksCsvFile(entry.getName(), input);
		}

		protected abstract void readLocations();

		protected abstract void readBlocks() throws Exception;

		protected abstract boolean isIP2Location();

		protected abstract boolean isBlocks();

		protected abstract boolean isLocations();
	}
}
