/*
 * Downloads a zipped ASN CSV archive, reads the first IPv4 and first IPv6 CSV entries, and turns
 * each into compact "low,high,asn" lines held in two static builders. readWatchList clears the
 * builders, then readIPv4 and readIPv6 parse the rows, join runs of adjacent networks that share
 * an ASN, and append them through writeBlock and writeIPv6Block. The child agents fetch the text
 * via getAsnCsv and getIPv6AsnCsv, so they see data only after readWatchList has filled the
 * builders and before finish calls clean.
 */
package com.lanvovel.updater.agent.asn;

import com.lanvovel.nf2sl.data.dto.LogLevel;
import com.lanvovel.nf2sl.service.util.IP4Range;
import com.lanvovel.nf2sl.service.util.IP6Range;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;
import com.lanvovel.updater.agent.AgentConfigurationException;
import com.lanvovel.updater.agent.AgentOperation;
import com.lanvovel.updater.agent.UrlAgent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AsnAgent extends UrlAgent {
	private static final Log log = LogFactory.getLog(AsnAgent.class);

	private static final String DEFAULT_HREF =
			"https://download.maxmind.com/app/geoip_download?edition_id=GeoLite2-ASN-CSV&license_key" +
					"=YOUR_LICENSE_KEY&suffix=zip";

	public static final int AGENT_ID = 200620;

	/**
	 * Shared by every instance and by the child agents; null means no IPv4 entry has been read
	 * since the last clean, and readWatchList relies on that to accept only the first matching
	 * entry.
	 */
	private static StringBuilder asnCsv;
	private static StringBuilder ipv6AsnCsv;

	public AsnAgent() {
		super(AGENT_ID, 0, 0, DEFAULT_HREF);
	}

	/**
	 * Package-private accessor for the children; it returns null rather than an empty string when
	 * nothing was read, and the children treat null like empty.
	 */
	static String getAsnCsv() {
		return (asnCsv != null) ? asnCsv.toString() : null;
	}

	static String getIPv6AsnCsv() {
		return (ipv6AsnCsv != null) ? ipv6AsnCsv.toString() : null;
	}

	@Override
	public void init(AgentOperation op) {
		super.init(op);
		// The default URL carries a placeholder key, so an unconfigured agent stops at init with a
		// NOTICE-level configuration error before any download.
		if (Strings.CS.contains(href.getQuery(), "YOUR_LICENSE_KEY")) {
			throw new AgentConfigurationException(LogLevel.NOTICE,
					"Please change default URL using your license key instead of YOUR_LICENSE_KEY substring.");
		}
	}

	@Override
	public String getName() {
		return "ASN monitor";
	}

	@Override
	public String getDefaultCronExpr() {
		// Every Tue&Fri at 22 o'clock for the first 14 days of the month
		return "0 0 22 1-14 * TUE,FRI";
	}

	@Override
	protected void readWatchList(URLConnection connection, Writer out) throws IOException {
		// Clearing first makes both builders null, so data from an earlier run is never mixed in
		// and each builder is filled at most once below.
		clean();

		try (ZipInputStream input = new ZipInputStream(connection.getInputStream())) {
			ZipEntry entry;
			while ((entry = input.getNextEntry()) != null) {
				try {
					if (entry.isDirectory()) {
						continue;
					}
					log.debug("Processing " + entry.getName());
					// The suffix match ignores case and any directory prefix in the entry name; a
					// second entry with the same suffix is skipped because its builder is already
					// non-null.
					if ((asnCsv == null) && Strings.CI.endsWith(entry.getName(), "ipv4.csv")) {
						asnCsv = new StringBuilder();
						readIPv4(entry, input);
					} else if ((ipv6AsnCsv == null) && Strings.CI.endsWith(entry.getName(), "ipv6.csv")) {
						ipv6AsnCsv = new StringBuilder();
						readIPv6(entry, input);
					}
					if ((asnCsv != null) && (ipv6AsnCsv != null)) { // IPv4 & IPv6 blocks are initialized
						// Returning here leaves the rest of the archive unread; the finally still
						// closes the entry, and the try-with-resources closes the stream.
						return;
					}
				} finally {
					input.closeEntry();
				}
			}
		}
	}

	@Override
	public void finish() {
		// Drops both builders after the run, so the children must read before finish or they get
		// null and fail.
		clean();
	}

	/**
	 * Releases the collected IPv4 and IPv6 CSV blocks.
	 */
	private static void clean() {
		asnCsv = null;
		ipv6AsnCsv = null;
	}

	private static void readIPv4(ZipEntry entry, ZipInputStream input) throws IOException {
		// network,autonomous_system_number,autonomous_system_organization
		// 1.0.0.0/24,13335,"Cloudflare, Inc."
		// 1.0.4.0/22,56203,Gold Data
		BufferedReader reader = new BufferedReader(new InputStreamReader(input));
		// The reader over the zip stream is left open, because closing it would close the whole
		// archive; prevBlock and prevAsn hold the run still being merged.
		IP4Range prevBlock = null;
		int prevAsn = 0;
		int inCnt = 0;
		int outCnt = 0;

		// Skip header line
		if (reader.readLine() == null) {
			// An entry with only a header, or an empty entry, leaves an empty builder, which the
			// IPv4 child rejects as empty.
			return;
		}

		for (String line; (line = reader.readLine()) != null; ) {
			try {
				++inCnt;
				// Only the first two tokens are used, so commas inside a quoted organization name
				// do not matter.
				final String[] tokens = StringUtils.split(line, ',');
				final IP4Range block = InetAddressUtils.cidrToRange(tokens[0]);
				// Rows whose network does not parse to a range, or whose range index is 0, are
				// dropped but still counted in inCnt.
				if ((block == null) || (block.getIndex() == 0)) {
					continue;
				}
				// Parsed as unsigned, so an ASN above Integer.MAX_VALUE is held as a negative int
				// and printed back unsigned by writeBlock.
				final int asn = Integer.parseUnsignedInt(tokens[1]);

				if (prevBlock == null) {
					prevBlock = block;
					prevAsn = asn;
				} else if ((prevBlock.getHigh() + 1 == block.getLow()) && (asn == prevAsn)) {
					// Union both ranges
					prevBlock = new IP4Range(-1, prevBlock.getLow(), block.getHigh());
				} else {
					writeBlock(prevBlock, prevAsn);
					prevBlock = block;
					prevAsn = asn;
					++outCnt;
				}
			} catch (Exception e) {
				// Any failure in a row, such as a missing token or a bad number, is logged and
				// only that row is skipped; the open run stays intact.
				log.warn(entry.getName() + " parse failed: " + line + ": " + e);
			}
		}
		// Flushes the last open run, which the loop never writes itself.
		if (prevBlock != null) {
			writeBlock(prevBlock, prevAsn);
			++outCnt;
		}
		log.info(entry.getName() + " blocks in: " + inCnt + ", out:" + outCnt);
	}

	/**
	 * Appends one "low,high,asn" line in dotted IPv4 form; it relies on readWatchList having
	 * created asnCsv first.
	 */
	private static void writeBlock(IP4Range range, int asn) {
		asnCsv
				.append(InetAddressUtils.ip4ToString(range.getLow())).append(',')
				.append(InetAddressUtils.ip4ToString(range.getHigh())).append(',')
				.append(Integer.toUnsignedString(asn)).append('\n');
	}

	/**
	 * Same algorithm as readIPv4 over IPv6 ranges, with adjacency tested by isNextEquals between
	 * the run's high address and the row's low address; output goes to ipv6AsnCsv.
	 */
	private static void readIPv6(ZipEntry entry, ZipInputStream input) throws IOException {
		// network,autonomous_system_number,autonomous_system_organization
		BufferedReader reader = new BufferedReader(new InputStreamReader(input));
		IP6Range prevBlock = null;
		int prevAsn = 0;
		int inCnt = 0;
		int outCnt = 0;

		// Skip header line
		if (reader.readLine() == null) {
			return;
		}

		for (String line; (line = reader.readLine()) != null; ) {
			try {
				++inCnt;
				final String[] tokens = StringUtils.split(line, ',');
				final IP6Range block = InetAddressUtils.cidr6ToRange(tokens[0]);
				if ((block == null) || (block.getIndex() == 0)) {
					continue;
				}
				final int asn = Integer.parseUnsignedInt(tokens[1]);

				if (prevBlock == null) {
					prevBlock = block;
					prevAsn = asn;
				} else if (prevBlock.getHigh().isNextEquals(block.getLow()) && (asn == prevAsn)) {
					// Union both ranges
					prevBlock = new IP6Range(-1, prevBlock.getLow(), block.getHigh());
				} else {
					writeIPv6Block(prevBlock, prevAsn);
					prevBlock = block;
					prevAsn = asn;
					++outCnt;
				}
			} catch (Exception e) {
				log.warn(entry.getName() + " parse failed: " + line + ": " + e);
			}
		}
		if (prevBlock != null) {
			writeIPv6Block(prevBlock, prevAsn);
			++outCnt;
		}
		log.info(entry.getName() + " blocks in: " + inCnt + ", out:" + outCnt);
	}

	/**
	 * Writes the range ends in IP6Range's address toString form, followed by the unsigned ASN.
	 */
	private static void writeIPv6Block(IP6Range range, int asn) {
		ipv6AsnCsv
				.append(range.getLow().toString()).append(',')
				.append(range.getHigh().toString()).append(',')
				.append(Integer.toUnsignedString(asn)).append('\n');
	}
}
