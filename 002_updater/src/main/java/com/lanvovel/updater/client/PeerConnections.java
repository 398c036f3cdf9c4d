/*
 * Keeps one IConnectionService for each peer uuid, created lazily from a PeerConfiguration built
 * afresh on every lookup. get and getAlive hand out the service, and invalidate, retain and
 * closeAll shut services down and drop them. invalidate also deletes the peer's truststore. The
 * map and the registered flags are guarded by this object's monitor, while a keep-alive locks only
 * its own connection, so a slow peer doesn't block lookups for the others.
 */
package com.lanvovel.updater.client;

import com.lanvovel.client.ssl.PeerTruststores;
import com.lanvovel.nf2sl.service.entity.UpdaterTargetPeer;
import com.lanvovel.updater.client.rest.ConnectionService;
import com.lanvovel.updater.config.IConfiguration;
import com.lanvovel.updater.config.PeerConfiguration;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Caches peer connections keyed by the peer {@code peerUuid}; a connection is rebuilt when the
 * peer's controller URI or password changes.
 */
public class PeerConnections {

    private static final Log log = LogFactory.getLog(PeerConnections.class);

    private final IConfiguration config;
    /**
     * HashMap isn't thread-safe; every access is inside a synchronized method.
     */
    private final Map<String, PeerConnection> connections = new HashMap<>();

    public PeerConnections(IConfiguration config) {
        this.config = config;
    }

    public IConnectionService get(UpdaterTargetPeer peer) {
        return connection(peer).service();
    }

    /**
     * Returns the cached peer connection, sending a keep-alive when it has been idle for at least
     * the configured keep-alive interval.
     */
    public IConnectionService getAlive(UpdaterTargetPeer peer) {
        // The lookup runs under the outer lock, but the keep-alive call runs after it is released,
        // under the connection's own monitor.
        PeerConnection connection = connection(peer);
        connection.keepAlive(config.getKeepAliveInterval());
        return connection.service();
    }

    private synchronized PeerConnection connection(UpdaterTargetPeer peer) {
        // Reference comparison with the PRIMARY constant.
        if (UpdaterTargetPeer.PRIMARY == peer) {
            throw new IllegalArgumentException("Primary controller connection isn't a peer connection");
        }
        PeerConfiguration peerConfig = new PeerConfiguration(config, peer);
        PeerConnection connection = connections.get(peer.getPeerUuid());
        if (connection != null && !connection.matches(peerConfig)) {
            log.info("Peer connection is outdated: " + peer.getPeerUuid());
            // The outdated service is shut down before it is replaced. Its registered flag and
            // idle timestamp are not carried over, so the new connection starts unregistered and
            // sends a keep-alive on first getAlive.
            close(connections.remove(peer.getPeerUuid()));
            connection = null;
        }
        if (connection == null) {
            connection = new PeerConnection(peerConfig, createConnection(peerConfig));
            connections.put(peer.getPeerUuid(), connection);
            log.info("Peer connection created: " + peerConfig);
        }
        return connection;
    }

    public synchronized void invalidate(String peerUuid) {
        PeerConnection connection = connections.remove(peerUuid);
        if (connection != null) {
            log.info("Peer connection closed: " + peerUuid);
            close(connection);
        }
        // The truststore is deleted even when no connection was cached.
        PeerTruststores.deletePeerTruststore(PeerConfiguration.peersDir(config), peerUuid);
    }

    /**
     * Closes every cached connection whose uuid is not in the given collection, so an empty
     * collection closes all of them. Removal through the iterator avoids
     * ConcurrentModificationException.
     */
    public synchronized void retain(Collection<String> peerUuids) {
        Iterator<Map.Entry<String, PeerConnection>> i = connections.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<String, PeerConnection> e = i.next();
            if (!peerUuids.contains(e.getKey())) {
                log.info("Peer connection closed: " + e.getKey());
                i.remove();
                close(e.getValue());
            }
        }
    }

    public String errorMessage(UpdaterTargetPeer peer, Throwable error) {
        return PeerTruststores.errorMessage(error, PeerConfiguration.peersDir(config),
                peer.getPeerUuid(), peer.getName());
    }

    public synchronized void closeAll() {
        connections.values().forEach(PeerConnections::close);
        connections.clear();
    }

    public synchronized boolean isRegistered(String peerUuid) {
        PeerConnection connection = connections.get(peerUuid);
        // Unknown peers report false.
        return connection != null && connection.registered;
    }

    /**
     * Does nothing when no connection is cached, so the flag can only be set after a connection
     * exists.
     */
    public synchronized void setRegistered(String peerUuid, boolean registered) {
        PeerConnection connection = connections.get(peerUuid);
        if (connection != null) {
            connection.registered = registered;
        }
    }

    synchronized int size() {
        return connections.size();
    }

    /**
     * Factory hook that subclasses can override to supply a different service.
     */
    protected IConnectionService createConnection(PeerConfiguration peerConfig) {
        return ConnectionService.forPeer(peerConfig);
    }

    /**
     * Catches Throwable so one failing shutdown doesn't abort closeAll, retain or a replacement.
     * Null is accepted because remove can return null.
     */
    private static void close(PeerConnection connection) {
        if (connection == null) {
            return;
        }
        try {
            connection.service().shutdown();
        } catch (Throwable e) {
            log.warn("Peer connection close failed: " + connection.config().getPeerUuid(), e);
        }
    }

    private static final class PeerConnection {

        private final PeerConfiguration config;
        private final IConnectionService service;
        /**
         * Read and written only from synchronized PeerConnections methods, under the outer
         * monitor.
         */
        private boolean registered;
        /**
         * Time of the last use or keep-alive; {@code 0} until the first one.
         */
        private long lastUsedNanos;

        private PeerConnection(PeerConfiguration config, IConnectionService service) {
            this.config = config;
            this.service = service;
        }

        /**
         * Sends a keep-alive when the connection has been idle for at least {@code freshMillis},
         * otherwise only refreshes the idle timestamp.
         */
        private synchronized void keepAlive(long freshMillis) {
            long now = System.nanoTime();
            // Idle time counts from the last use, not the last keep-alive. With a 30000 ms
            // interval, a use 10 s after the previous one only moves the timestamp, while a use 40
            // s after it sends a keep-alive. A value of 0 means the first call always sends one.
            if (lastUsedNanos != 0 && now - lastUsedNanos < TimeUnit.MILLISECONDS.toNanos(freshMillis)) {
                lastUsedNanos = now;
                return;
            }
            try {
                if (!service.keepAlive()) {
                    log.warn("Peer session isn't verified: " + config.getPeerUuid());
                }
            } finally {
                // Set in finally so a keep-alive that throws still counts as use, and no retry
                // happens within the interval; the exception reaches the getAlive caller.
                lastUsedNanos = System.nanoTime();
            }
        }

        private PeerConfiguration config() {
            return config;
        }

        private IConnectionService service() {
            return service;
        }

        /**
         * Only the controller URI and password are compared, so other configuration changes keep
         * the existing connection.
         */
        private boolean matches(PeerConfiguration other) {
            return Objects.equals(config.getControllerUri(), other.getControllerUri())
                    && Objects.equals(config.getPassword(), other.getPassword());
        }
    }
}
