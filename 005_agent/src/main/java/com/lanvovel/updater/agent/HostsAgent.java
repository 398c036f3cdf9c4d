/*
 * Builds a list of IPv4 addresses from a list of host names read over a URL connection. Each
 * non-blank line that does not start with '#' becomes a HostResolver task on a fixed pool of 30
 * threads, and every task adds its public IPv4 addresses to one shared concurrent set. After
 * reading, the caller thread waits for the pool to drain and aborts if resolving stalls. The
 * finally block then cancels leftover futures and shuts the pool down. Only after that are the
 * addresses written sorted, one per line, and an empty result throws.
 */
package com.lanvovel.updater.agent;

import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.nf2sl.service.util.ByteUtils;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class HostsAgent extends UrlAgent {

	private static final int THREAD_COUNT = 30;
	/**
	 * When true, only the first non-blank, non-comment line is checked: it is dropped if it has no
	 * '.', and otherwise it is resolved like any other host.
	 */
	private boolean skipHeader = false;

	protected HostsAgent(int agentId, int moduleId, int watchListId, String defaultHref) {
		super(agentId, moduleId, watchListId, defaultHref);
	}
	
	
	public boolean isSkipHeader() {
		return skipHeader;
	}

	public void setSkipHeader(boolean skipHeader) {
		this.skipHeader = skipHeader;
	}

	@Override
	protected void readWatchList(URLConnection connection, Writer out) throws IOException {
		// Thread-safe set written by all resolver tasks, so an address returned for several hosts
		// is kept once.
		final Set<Long> ipSet = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
		final List<Future<?>> futures = new ArrayList<Future<?>>();
		final ThreadPoolExecutor pool = (ThreadPoolExecutor) Executors.newFixedThreadPool(THREAD_COUNT);
		try {
			try (BufferedReader reader = getReader(connection)) {
				String host;
				// Local copy, so the header check applies to the first qualifying line of this
				// read only.
				boolean skip = skipHeader;
				int cnt = 0;
				while ((host = reader.readLine()) != null) {
					host = host.trim();
					if (!host.isEmpty() && !host.startsWith("#")) {
						if (skip) {
							skip = false;
							// checking for the line don't contain '.' character
							if (!StringUtils.contains(host, '.')) {
								continue;
							}
						}
						futures.add(pool.submit(new HostResolver(host, ipSet)));
						++cnt;
					}
				}
				log.info(cnt + " hosts to be resolved");
			}
			// Called after the try-with-resources, so the reader is closed before waiting begins.
			waitHostsResolving(pool);
		} finally{
			// Runs even when reading or waiting throws, so the pool threads are always released.
			validateExecutionAndShutdownPool(futures, pool);			
		}
		sendDataRecords(out, ipSet);
	}

	private void waitHostsResolving(final ThreadPoolExecutor pool) {
		// Every 60 one-second sleeps, the queue length is compared with the previous check. For
		// example, 500 queued at step 60 and still 500 at step 120 throws.
		int lastSize = pool.getQueue().size();
		int step = 1;
		while (pool.getCompletedTaskCount() < pool.getTaskCount()) {
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				log.warn(e);
			}
			if (step % 60 == 0) {
				log.info(pool.toString());
				if (lastSize == pool.getQueue().size()) {
					log.error("Host queue size doesn't change during last 60 seconds, terminating...");
					throw new WatchListException("Hosts resolving process is hung, the Agent terminated.");
				} else {
					lastSize = pool.getQueue().size();
				}
			}
			++step;
		}
	}

	private void validateExecutionAndShutdownPool(final List<Future<?>> futures, final ThreadPoolExecutor pool) {
		log.info(pool.toString());
		int notFinished = 0;
		for (Future<?> future : futures) {
			if (!future.isDone()) {
				++notFinished;
				// Cancelling with true interrupts a resolver that is still running.
				future.cancel(true);
			}
		}
		if (notFinished > 0) {
			log.warn(notFinished + " tasks not finished");
		}
		// shutdownNow returns the tasks that never started.
		List<Runnable> tasks = pool.shutdownNow();
		if (CollectionUtils.isNotEmpty(tasks)) {
			log.error(tasks.size() + " tasks aren't not executed");
		}
	}

	private void sendDataRecords(Writer out, Set<Long> ipSet) throws IOException {
		if (!ipSet.isEmpty()) {
			List<Long> ipList = new ArrayList<Long>(ipSet);
			// Sorted ascending by long value, so the output order does not depend on the order in
			// which resolvers finished.
			Collections.sort(ipList);
			for (Long ip : ipList) {
				// intValue narrows back to the 32-bit pattern for formatting.
				String ipStr = InetAddressUtils.ip4ToString(ip.intValue());
				out.write(ipStr);
				out.write("\n");
			}
			log.info("Sent " + ipList.size() + " IPs");
		} else {
			// An empty result fails the run instead of writing an empty list.
			throw new WatchListException("IPv4 list is empty!");
		}
	}

	/**
	 * Simple class that resolves host name and puts it's IPv4 addresses to <code>ipSet</code>.
	 */
	private class HostResolver implements Runnable {
		private final String hostName;
		private final Set<Long> ipSet;

		private HostResolver(String hostName, Set<Long> ipSet) {
			this.hostName = hostName;
			this.ipSet = ipSet;
		}

		public void run() {
			try {
				InetAddress[] addresses = InetAddress.getAllByName(hostName);
				if (ArrayUtils.isEmpty(addresses)) {
					return;
				}
				for (InetAddress address : addresses) {
					byte[] ip = address.getAddress();
					// Only 4-byte addresses are kept, so IPv6 results are skipped without logging.
					if (ip.length == 4) {
						// Zero first octet, loopback, link-local, multicast and site-local
						// addresses are logged and left out.
						if (ip[0] == 0 || address.isLoopbackAddress() || address.isLinkLocalAddress() || address.isMulticastAddress()
								|| address.isSiteLocalAddress()) {
							log.error("Invalid address: " + hostName + '/' + address.getHostAddress());
						} else {
							ipSet.add(ByteUtils.getUnsignedInteger(ByteUtils.byteArrayToInt(ip)));
						}
					}
				}
			} catch (Throwable e) {
				// Any failure for one host is only logged, so the other hosts keep resolving.
				log.warn(e);
			}
		}
	}
}
