package com.lanvovel.updater.agent.account;

import com.lanvovel.updater.ILogService;
import com.lanvovel.updater.agent.account.entity.AddressFormatter;
import com.lanvovel.updater.agent.account.entity.IdentityProvider;
import com.lanvovel.updater.agent.account.entity.WConnection;
import com.lanvovel.updater.agent.account.entity.WConnectionProperties;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Set of remote clients for the same identity provider type
 * @param <I> IDP type
 * @param <C> client type
 * @param <P> connection properties type
 */
public abstract class AbstractClientSet<I extends IdentityProvider, C extends AbstractClient<I>, P extends WConnectionProperties<I>> {

	/**
	 * Instance logger
	 */
	protected final Log log = LogFactory.getLog(this.getClass());

	/** Logging service */
	protected final ILogService logService;

	/** Map of clients for each IDP */
	protected final Map<I, C> clientMap = new ConcurrentHashMap<>();

	/** Workstation IP to username connections */
	protected final Map<WConnection, P> connections = new ConcurrentHashMap<>();

	/** Thread pool */
	protected final ExecutorService threadPool = Executors.newCachedThreadPool();

	/** Stopped flag */
	protected final AtomicBoolean stopped = new AtomicBoolean();

	/** Address formatter */
	protected volatile AddressFormatter addressFmt;

	/**
	 * Logons count statistics
	 */
	private final AtomicInteger logonCount = new AtomicInteger();

	/**
	 * Logoffs count statistics
	 */
	private final AtomicInteger logoffCount = new AtomicInteger();

	/**
	 * Initialize client set
	 * @param logService logging service
	 */
	protected AbstractClientSet( ILogService logService ) {
		this.logService = logService;
	}

	/**
	 * Build client
	 * @param idp IDP settings
	 * @return client
	 */
	protected abstract C buildClient( I idp );

	/**
	 * Build connection properties value
	 * @param idp IDP settings
	 * @return connection properties value
	 */
	protected abstract P connectionProperties( final I idp, final long timeMillis );

	/**
	 * @param idp client IDP settings
	 * @param e client creation exception
	 */
	protected abstract void onClientBuildFailed( final I idp, final Exception e );

	/**
	 * @param addressFmt address formatter
	 */
	public synchronized void setAddressFormatter( final AddressFormatter addressFmt ) {
		this.addressFmt = addressFmt;
	}

	/**
	 * Adds clients for new IDPs and stops clients of removed IDPs
	 * @param idps current IDPs
	 */
	public synchronized void setIdps( final Set<I> idps ) {

		for ( final I v : idps ) {
			try {
				// Only IDPs not yet in the map get a new client, so existing clients survive
				// repeated calls. If buildClient throws, no entry is stored and the loop moves on
				// to the next IDP.
				clientMap.computeIfAbsent(v, k -> {
					log.info("Adding IDP: " + v);
					return buildClient(v);
				});
			}
			catch ( final Exception e ) {
				onClientBuildFailed( v, e );
			}
		}

		// This runs after the additions, so a client whose IDP is in the new set is never stopped.
		// A removed client is stopped before its entry leaves the map.
		clientMap.entrySet().removeIf( e -> {
			// if idp is still present
			if ( idps.contains( e.getKey() ) ) {
				return false;
			}

			e.getValue().stop();
			log.info("Remove IDP: " + e.getKey());
			return true;
		});

	}

	/**
	 * Requests logs from all clients
	 */
	public void requestConnections() {

		final Map<I, C> clients = new HashMap<>( clientMap );
		// if parallel processing needed
		if ( clients.size() > 1 ) {
			// One count per client. Each task counts down in finally, so a failing requestLogs
			// still releases the wait.
			final CountDownLatch doneSignal = new CountDownLatch(clients.size());
			clients.forEach( (k, v) -> {
				threadPool.execute( () -> {
					try {
						requestLogs( k, v );
					}
					finally {
						doneSignal.countDown();
					}
				}  );
			} );

			try {
				// The method returns only after every client was queried, the same as in the
				// single-threaded branch.
				doneSignal.await();
			}
			catch ( final InterruptedException e ) {
				log.warn( "requestConnections forEach interrupted" );
				Thread.currentThread().interrupt();
			}
		}
		// if single-threaded processing is ok
		else {
			// With zero or one client the request runs on the calling thread, with no hand-off to
			// the pool.
			clients.forEach(this::requestLogs);
		}
	}

	/**
	 * Stop agent
	 */
	public synchronized void stop() {
		stopped.set( true );

		// Clients are flagged first. The pool then gets up to 60 seconds to finish its queued and
		// running tasks.
		clientMap.forEach( (k, v) -> v.stop() );

		// thread pool shutdown
		try {
			threadPool.shutdown();
			if ( ! threadPool.awaitTermination( 60L, TimeUnit.SECONDS ) ) {
				log.warn( "Thread pool shutdown timeout" );
			}
		}
		catch ( final Throwable e ) {
			log.warn( "Thread pool shutdown failed: " + e );
		}

		// Passing 0 writes the final counters and resets them. Expired connections are not counted
		// at stop.
		logStatistics( 0L );

		// The maps are cleared only after the statistics line, so that line still reports the
		// active connection count.
		clientMap.clear();
		connections.clear();
	}

	/**
	 * @param idp IDP settings
	 * @param client IDP client
	 */
	protected abstract void requestLogs( I idp, C client );

	public void removeExpiredConnections() {
		// remove old sessions

		final long nowMs = System.currentTimeMillis();
		final AtomicInteger expired = new AtomicInteger();

		connections.values().removeIf( v -> {
			// A connection expires once its age is greater than its own IDP's timeout. With a
			// timeout of 300000 ms, an age of 310000 ms removes it and an age of exactly 300000 ms
			// keeps it.
			if ( nowMs - v.getTimeMillis() > v.getIdp().getTimeoutMillis() ) {
				expired.getAndIncrement();
				return true;
			}
			return false;
		} );

		logStatistics( expired.get() );
	}

	/**
	 * Writes statistics to the log
	 * @param expired expired connections count
	 */
	protected void logStatistics( final long expired ) {
		// getAndSet(0) makes each log line report only the events since the previous line.
		final int logon = logonCount.getAndSet( 0 );
		final int logoff = logoffCount.getAndSet( 0 );
		if ( log.isInfoEnabled() ) {
			log.info( "Active_cons=" + connections.size()
				+ " expired_cons=" + expired
				+ " new_logon=" + logon
				+ " new_logoff=" + logoff );
		}
	}

	/**
	 * @param con workstation connection
	 * @param idp IDP session info
	 * @param timeMillis session time in milliseconds
	 * @return connection properties
	 */
	protected P putConnection( final WConnection con, final I idp, final long timeMillis ) {
		// Reading first avoids building properties for a known connection. putIfAbsent settles the
		// race between two threads adding the same connection, so only one of them counts a logon.
		P prev = connections.get( con );
		if ( prev == null ) {
			final P props = connectionProperties( idp, timeMillis );
			prev = connections.putIfAbsent(con, props);

			// if con was not already present
			if ( prev == null ) {
				logonCount.getAndIncrement();

				// if debug log is enabled
				if ( log.isDebugEnabled() ) {
					debugLogon( con, props );
				}

				return props;
			}
		}

		// move connection time forward only
		long prevTime;
		// The compare-and-set loop only moves the time forward. If 1000 is stored, an incoming 900
		// leaves it at 1000, and a concurrent newer time is never overwritten.
		while ((prevTime = prev.getTimeMillis()) < timeMillis
			&& !prev.compareAndSetTimeMillis(prevTime, timeMillis));

		// The IDP is replaced even when the time did not change, so the last caller's IDP wins.
		prev.setIdp( idp );

		return prev;
	}

	/**
	 * @param con workstation connection
	 * @param props connection properties
	 */
	protected abstract void debugLogon( WConnection con, P props );

	/**
	 * Removes connection
	 * @param con workstation connection
	 * @param idp IDP session info
	 */
	protected void removeConnection( final WConnection con, final I idp ) {
		// Only a connection that was present counts as a logoff. Removing an unknown connection
		// changes nothing.
		final WConnectionProperties<I> prev = connections.remove(con);

		// if con was already present
		if (prev != null) {
			logoffCount.getAndIncrement();

			// if debug log is enabled
			if ( log.isDebugEnabled() ) {
				log.debug( "logoff idp=" + idp.getName() + " account=" + con.getAccountName() + " addr=" + con.getAddress() );
			}
		}
	}

}
