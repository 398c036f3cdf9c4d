/*
 * First tests TargetsContext on its own to see which targets an agent's watch list resolves to.
 * Agent targets override updater targets, and an empty agent list falls back to the updater's.
 * PRIMARY, PEER, POOL and ALL_PEERS select from the known peers and pool membership.
 * TargetUpdateService is then run against fake connections that record what they receive in sent;
 * peer p2 answers with a conflict, and the buffer size can be shrunk. The service tests must call
 * start first, because start builds the service with the current maxBuffer.
 */
package com.lanvovel.updater.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvovel.nf2sl.data.dto.UpdaterTarget;
import com.lanvovel.nf2sl.service.entity.LoadBalancerPool;
import com.lanvovel.nf2sl.service.entity.UpdaterTargetPeer;
import com.lanvovel.nf2sl.service.exception.UpdaterConflictException;
import com.lanvovel.updater.Fakes;
import com.lanvovel.updater.Fakes.Call;
import com.lanvovel.updater.ILogService;
import com.lanvovel.updater.client.rest.TargetUpdateService;
import com.lanvovel.updater.config.Configuration;
import com.lanvovel.updater.config.IConfiguration;
import com.lanvovel.updater.config.PeerConfiguration;

import jakarta.xml.bind.JAXB;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Which targets an agent's watch list goes to, and what a rejecting, failing or too small target
 * leaves behind.
 */
class TargetUpdateTest {

    /**
     * The agent whose own targets the tests set; any other id, such as 1, sees only the updater
     * targets.
     */
    private static final int AGENT = 200;

    private final List<String> sent = new CopyOnWriteArrayList<>();
    private final List<Call> logCalls = new CopyOnWriteArrayList<>();
    private final ILogService logService = Fakes.fake(ILogService.class, logCalls, Map.of());
    private final TargetsContext targetsContext = new TargetsContext();
    /**
     * The configuration proxy reads this field on each call, so a test can change it after start.
     */
    private int maxBuffer = 1024;
    private TargetUpdateService service;

    private void start() throws IOException {
        IConfiguration real = new Configuration("edfn1", URI.create("https://127.0.0.1:1/nfirapi"), null, "pw",
                null, null, null, false);
        // Delegates every method to a real Configuration except getMaxTargetsBufferSize, which
        // answers with maxBuffer.
        IConfiguration config = (IConfiguration) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IConfiguration.class},
                (p, m, args) -> m.getName().equals("getMaxTargetsBufferSize") ? maxBuffer : m.invoke(real, args));
        // createConnection is overridden so each peer gets a fake named by its uuid instead of a
        // network connection; p2's updateWatchList throws UpdaterConflictException.
        PeerConnections peers = new PeerConnections(config) {
            @Override
            protected IConnectionService createConnection(PeerConfiguration peerConfig) {
                return target(peerConfig.getPeerUuid(), "p2".equals(peerConfig.getPeerUuid())
                        ? args -> {
                            throw new UpdaterConflictException("fed by another EDFN");
                        } : null);
            }
        };
        // ensureRegistered answers true, so the service goes ahead and sends.
        IUpdaterRegistrar registrar = Fakes.fake(IUpdaterRegistrar.class, new CopyOnWriteArrayList<>(),
                Map.of("ensureRegistered", args -> true));
        service = new TargetUpdateService(config, target("primary", null), peers, targetsContext, logService,
                registrar);
    }

    @AfterEach
    void shutdown() {
        if (service != null) {
            service.shutdown();
        }
    }

    /**
     * If a failure function is set, it replaces the normal answer. Otherwise the stream in args[1]
     * is read to the end, closed by try-with-resources and recorded as "name:content".
     */
    private IConnectionService target(String name, Function<Object[], Object> failure) {
        return Fakes.fake(IConnectionService.class, new CopyOnWriteArrayList<>(), Map.of(
                "keepAlive", args -> true,
                "updateWatchList", args -> {
                    if (failure != null) {
                        return failure.apply(args);
                    }
                    try (InputStream in = (InputStream) args[1]) {
                        // Prefixing the target name lets the checks sort the recordings so that
                        // send order does not matter.
                        sent.add(name + ":" + new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                    return true;
                }));
    }

    /**
     * Builds a peer from XML; a null poolId leaves out the poolId element, so the peer is in no
     * pool.
     */
    private static UpdaterTargetPeer peer(String uuid, Integer poolId) {
        return JAXB.unmarshal(new StringReader("<peer><peerUuid>" + uuid + "</peerUuid><name>" + uuid
                + "</name><uri>https://127.0.0.1:2/nfirapi</uri><token>t</token>"
                + (poolId != null ? "<poolId>" + poolId + "</poolId>" : "") + "</peer>"), UpdaterTargetPeer.class);
    }

    private static UpdaterTarget target(String xml) {
        return JAXB.unmarshal(new StringReader("<target>" + xml + "</target>"), UpdaterTarget.class);
    }

    private static InputStream csv(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    private List<String> uuids(Collection<UpdaterTargetPeer> peers) {
        return peers.stream().map(UpdaterTargetPeer::getPeerUuid).toList();
    }

    @Test
    void targetsResolveFromAgentUpdaterAndPoolSettings() {
        UpdaterTarget allPeers = target("<type>ALL_PEERS</type>");
        targetsContext.setUpdaterTargets(List.of(target("<type>PRIMARY</type>"), allPeers));
        targetsContext.setAgentTargets(AGENT, List.of(target("<type>PEER</type><peerUuid>p2</peerUuid>")));
        // without peers only the primary is fed, whatever the targets say
        assertEquals(List.of(UpdaterTargetPeer.PRIMARY), List.copyOf(targetsContext.getTargetPeers(AGENT)));

        targetsContext.updateTargetPeers(List.of(peer("p1", 5), peer("p2", null), peer("p3", 5)));
        // The agent's PEER p2 target overrides the updater's PRIMARY and ALL_PEERS targets.
        assertEquals(List.of("p2"), uuids(targetsContext.getTargetPeers(AGENT)));
        // Agent 1 has no targets of its own, so the updater targets give the primary, listed with
        // uuid "", followed by all three peers.
        assertEquals(List.of("", "p1", "p2", "p3"), uuids(targetsContext.getTargetPeers(1)));

        targetsContext.setAgentTargets(AGENT, List.of(target("<type>POOL</type><poolId>5</poolId>")));
        // POOL 5 picks p1 and p3, the peers built with poolId 5; p2 has no pool.
        assertEquals(List.of("p1", "p3"), uuids(targetsContext.getTargetPeers(AGENT)));
        targetsContext.deletePeer("p3");
        assertEquals(List.of("p1"), uuids(targetsContext.getTargetPeers(AGENT)));
        targetsContext.savePool(JAXB.unmarshal(new StringReader(
                "<pool><id>5</id><peer><peerUuid>p2</peerUuid></peer></pool>"), LoadBalancerPool.class));
        // Saving pool 5 with only p2 replaces its membership, so p1 drops out.
        assertEquals(List.of("p2"), uuids(targetsContext.getTargetPeers(AGENT)));
        // a peer saved into another pool leaves its old one
        targetsContext.savePool(JAXB.unmarshal(new StringReader(
                "<pool><id>6</id><peer><peerUuid>p2</peerUuid></peer></pool>"), LoadBalancerPool.class));
        assertEquals(List.of(), uuids(targetsContext.getTargetPeers(AGENT)));
        // an empty agent list falls back to the updater targets
        targetsContext.setAgentTargets(AGENT, List.of());
        // The fallback gives the primary plus the peers still known, p1 and p2; p3 was deleted.
        assertEquals(List.of("", "p1", "p2"), uuids(targetsContext.getTargetPeers(AGENT)));
    }

    @Test
    void aRejectingPeerIsNotFedAgainWhileTheOthersAre() throws IOException {
        start();
        targetsContext.updateTargetPeers(List.of(peer("p1", null), peer("p2", null)));
        targetsContext.setUpdaterTargets(List.of(target("<type>PRIMARY</type>"), target("<type>ALL_PEERS</type>")));

        // The third argument supplies an agent error; returning null means there is none.
        TargetUpdateResult result = service.updateWatchList(AGENT, csv("10.0.0.1\n"), () -> null);
        assertEquals(new TargetUpdateResult(2, 1, true, true), result);
        assertEquals(List.of("p1:10.0.0.1\n", "primary:10.0.0.1\n"), sent.stream().sorted().toList());
        // The conflict marks p2 as not fed for this agent, and the log records a warning with 409
        // and the rejection code.
        assertFalse(targetsContext.isFed(AGENT, "p2"));
        assertTrue(logCalls.stream().anyMatch(c -> c.method().equals("warn") && c.args()[0].equals(409)
                && c.args()[1].equals("updater.agent.target.rejected")));
        assertFalse(service.hasDirtyPeers(AGENT), "a peer fed by another EDFN is not out of sync");

        sent.clear();
        // p2 never shows up in sent in either round, because its fake throws before recording
        // anything.
        service.updateWatchList(AGENT, csv("10.0.0.2\n"), () -> null);
        assertEquals(List.of("p1:10.0.0.2\n", "primary:10.0.0.2\n"), sent.stream().sorted().toList());
    }

    @Test
    void aListLargerThanTheBufferGoesToThePrimaryOnly() throws IOException {
        // 8 bytes is less than the 18-byte list sent below, two lines of 9 bytes each including
        // the newline.
        maxBuffer = 8;
        start();
        targetsContext.updateTargetPeers(List.of(peer("p1", null)));
        targetsContext.setUpdaterTargets(List.of(target("<type>PRIMARY</type>"), target("<type>ALL_PEERS</type>")));

        TargetUpdateResult result = service.updateWatchList(AGENT, csv("10.0.0.1\n10.0.0.2\n"), () -> null);
        assertTrue(result.taskSuccess());
        // The primary still receives the whole list; only the peer is held back by the buffer
        // size.
        assertEquals(List.of("primary:10.0.0.1\n10.0.0.2\n"), sent);
        // p1 missed this list, so it is left as a dirty peer for the agent.
        assertEquals(List.of("p1"), List.copyOf(targetsContext.getDirtyPeers(AGENT)));
        assertTrue(service.hasDirtyPeers(AGENT));
        assertTrue(logCalls.stream().anyMatch(c -> c.method().equals("warn")
                && c.args()[1].equals("updater.agent.watchlist.too.big")));

        // an agent error read with the list stops the send to every target
        maxBuffer = 1024;
        sent.clear();
        // The error supplier returns a message, so the result is notSent and nothing goes out,
        // although "x\n" fits the buffer.
        assertEquals(TargetUpdateResult.notSent(), service.updateWatchList(AGENT, csv("x\n"), () -> "agent failed"));
        assertEquals(List.of(), sent);
    }
}
