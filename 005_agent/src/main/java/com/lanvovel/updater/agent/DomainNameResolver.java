/*
 * Resolves host names concurrently on a fixed pool of 30 threads and collects their public
 * addresses in a concurrent map. The caller's remapping function merges the value stored for each
 * address. Callers submit names, call waitResolving, read getIpAddresses, then close. tasksCounter
 * counts pending lookups, and the task that brings it to zero wakes the waiter.
 */
package com.lanvovel.updater.agent;

import com.lanvovel.nf2sl.service.exception.WatchListException;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DomainNameResolver<D> implements AutoCloseable {
	private static final Log log = LogFactory.getLog(DomainNameResolver.class);

	private static final int THREAD_COUNT = 30;

	private final ExecutorService pool = Executors.newFixedThreadPool(THREAD_COUNT);

	/**
	 * Keyed by address, so several host names that resolve to the same address are merged by the
	 * remapping function instead of overwriting each other.
	 */
	private final Map<InetAddress, D> ipAddresses = new ConcurrentHashMap<>();

	private final AtomicInteger tasksCounter = new AtomicInteger();
	/**
	 * total counts submitted names; resolved counts lookups that returned addresses, even when
	 * every address was filtered out. close only logs both.
	 */
	private final AtomicInteger total = new AtomicInteger();
	private final AtomicInteger resolved = new AtomicInteger();
	private final boolean ipv6Support;

	public DomainNameResolver(final boolean ipv6Support) {
		this.ipv6Support = ipv6Support;
	}

	/**
	 * Get collected IP addresses
	 */
	public Map<InetAddress, D> getIpAddresses() {
		return ipAddresses;
	}

	public void submit(final String hostName, final BiFunction<InetAddress, D, D> remappingFunction) {
		// The counter rises before execute so waitResolving never sees zero while a task is
		// queued. If execute throws, for instance after close has shut the pool down, it is
		// lowered again.
		total.getAndIncrement();
		tasksCounter.getAndIncrement();
		try {
			pool.execute(() -> {
				resolve(hostName, remappingFunction);
			});
		} catch (final Exception e) {
			tasksCounter.getAndDecrement();
			log.error("Submit failed: " + hostName);
		}
	}

	private void resolve(final String hostName, final BiFunction<InetAddress, D, D> remappingFunction) {
		try {
			final InetAddress[] addresses = InetAddress.getAllByName(hostName);
			if ( ArrayUtils.isEmpty(addresses) ) {
				return;
			}
			for (final InetAddress a : addresses) {
				boolean isIpv4 = a instanceof Inet4Address;
				if ( isIpv4 || ipv6Support ) {
					if ((isIpv4 && a.getAddress()[0] == 0)
							|| a.isLoopbackAddress()
							|| a.isLinkLocalAddress()
							|| a.isMulticastAddress()
							|| a.isSiteLocalAddress()) {
						if (log.isDebugEnabled()) {
							log.debug("Invalid address: " + hostName + "/" + a.getHostAddress());
						}
					} else {
						// compute hands the function the current value or null, and
						// ConcurrentHashMap removes the entry if the function returns null.
						ipAddresses.compute(a, remappingFunction);
					}
				}
			}
			resolved.getAndIncrement();
		} catch (final UnknownHostException e) {
			if (log.isTraceEnabled()) {
				log.trace(e.getMessage());
			}
		} catch (final Throwable e) {
			log.debug(hostName + " resolve failed: " + e);
		}
		finally {
			// getAndDecrement returns the old count, so 1 means this was the last pending task.
			// notify needs the monitor of tasksCounter, which is the one waitResolving waits on.
			if ( tasksCounter.getAndDecrement() == 1 ) {
				synchronized (tasksCounter) {
					tasksCounter.notify();
				}
			}
		}
	}

	public void waitResolving() {
		// Waits in rounds of up to 60 seconds, and the timeout also covers a notify sent between
		// the loop check and wait. If a round ends with the count unchanged, say 5 pending before
		// and after, resolving counts as hung and a WatchListException is thrown. An interrupt is
		// only logged and the loop continues.
		int lastCnt = tasksCounter.get();
		while (tasksCounter.get() > 0) {
			synchronized (tasksCounter) {
				try {
					tasksCounter.wait(60000);
				} catch (final InterruptedException e) {
					log.warn("Host resolving wait interrupted");
				}
			}
			log.info(pool.toString());
			if ( lastCnt == tasksCounter.get() ) {
				log.error("Host queue size doesn't change during last 60 seconds, terminating...");
				throw new WatchListException("Hosts resolving process is hung, the Agent terminated.");
			}
			lastCnt = tasksCounter.get();
		}
	}


	@Override
	public void close() {
		if ( tasksCounter.get() > 0 ) {
			log.warn(tasksCounter.get() + " tasks haven't finished yet");
		}
		// shutdownNow interrupts running lookups and drops queued ones, so calling close before
		// waitResolving loses unresolved names.
		pool.shutdownNow();
		log.info("Finished total=" + total.get() + " resolved=" + resolved.get());
	}
}
