/*
 * Handles one BMP session from a monitored router and turns its messages into route changes in a
 * shared BgpInfo store. onSessionUp must run first: it sets the session, device id, exporter
 * address and next-hop log filter, and registers the device with the manager. onMessage then
 * dispatches each BMP notification. Peer-up and peer-down maintain the peers table keyed by
 * PeerId, and route-monitoring updates become addRoute/removeRoute calls keyed by
 * PeerKey(exporterIPv4, peer). The initial dump is declared done exactly once, through
 * bgpInfo.dumpDone(). That happens either when every present peer has sent End-of-RIB or when the
 * session goes down first.
 */
package com.lanvovel.updater.agent.bgp.bmp;

import com.lanvovel.nf2sl.service.exception.NfiException;
import com.lanvovel.nf2sl.service.util.ByteUtils;
import com.lanvovel.nf2sl.service.util.Int128;
import com.lanvovel.updater.agent.bgp.BgpInfo;
import com.lanvovel.updater.agent.bgp.BgpUtils;
import com.lanvovel.updater.agent.bgp.entity.AsSequence;
import com.lanvovel.updater.agent.bgp.entity.BgpPeer;
import com.lanvovel.updater.agent.bgp.entity.CommunitiesSequence;
import com.lanvovel.updater.agent.bgp.entity.ExtCommunity;
import com.lanvovel.updater.agent.bgp.entity.PeerId;
import com.lanvovel.updater.agent.bgp.entity.PeerKey;
import com.lanvovel.updater.agent.bgp.entity.RegularCommunity;
import com.lanvovel.updater.agent.bgp.entity.RouteData;
import com.lanvovel.updater.agent.bgp.parser.attribute.DestinationMplsVpnIpv4Case;
import com.lanvovel.updater.agent.bgp.parser.attribute.DestinationMplsVpnIpv6Case;
import com.lanvovel.updater.agent.bgp.parser.attribute.MplsVpnIpv4Prefix;
import com.lanvovel.updater.agent.bgp.parser.attribute.MplsVpnIpv6Prefix;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.opendaylight.bgp.concepts.RouteDistinguisherUtil;
import org.opendaylight.protocol.bgp.parser.AsNumberUtil;
import org.opendaylight.protocol.bgp.parser.spi.MessageUtil;
import org.opendaylight.protocol.bmp.api.BmpSession;
import org.opendaylight.yang.gen.v1.urn.ietf.params.xml.ns.yang.ietf.inet.types.rev130715.AsNumber;
import org.opendaylight.yang.gen.v1.urn.ietf.params.xml.ns.yang.ietf.inet.types.rev130715.Ipv4Address;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.inet.rev180329.ipv4.prefixes.destination.ipv4.Ipv4Prefixes;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.inet.rev180329.ipv6.prefixes.destination.ipv6.Ipv6Prefixes;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.inet.rev180329.update.attributes.mp.reach.nlri.advertized.routes.destination.type.DestinationIpv4Case;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.inet.rev180329.update.attributes.mp.reach.nlri.advertized.routes.destination.type.DestinationIpv6Case;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.message.rev200120.Open;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.message.rev200120.OpenBuilder;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.message.rev200120.OpenMessage;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.message.rev200120.UpdateMessage;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.message.rev200120.update.message.Nlri;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.message.rev200120.update.message.WithdrawnRoutes;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.multiprotocol.rev180329.AttributesReach;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.multiprotocol.rev180329.AttributesUnreach;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.multiprotocol.rev180329.destination.DestinationType;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.multiprotocol.rev180329.attributes.reach.MpReachNlri;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.multiprotocol.rev180329.attributes.unreach.MpUnreachNlri;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.types.rev200120.next.hop.CNextHop;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.types.rev200120.next.hop.c.next.hop.Ipv4NextHopCase;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.types.rev200120.next.hop.c.next.hop.Ipv6NextHopCase;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.types.rev200120.next.hop.c.next.hop.ipv4.next.hop._case.Ipv4NextHop;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.types.rev200120.next.hop.c.next.hop.ipv6.next.hop._case.Ipv6NextHop;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bmp.message.rev200120.AdjRibInType;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bmp.message.rev200120.InitiationMessage;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bmp.message.rev200120.Peer;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bmp.message.rev200120.PeerDownNotification;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bmp.message.rev200120.PeerHeader;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bmp.message.rev200120.PeerType;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bmp.message.rev200120.PeerUpNotification;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bmp.message.rev200120.RouteMonitoringMessage;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bmp.message.rev200120.route.monitoring.message.Update;
import org.opendaylight.yangtools.yang.binding.Notification;

public class BmpDeviceImpl implements IBmpDevice {

    private static final Log log = LogFactory.getLog(BmpDeviceImpl.class);

    /**
     * Shared route store that receives every added and removed route, plus the init-message,
     * device-removal and dump-done events for this exporter.
     */
    private final BgpInfo bgpInfo;
    /**
     * Resolves the exporter address and the next-hop log filter for the remote BMP address, and
     * can accept or refuse this device's registration.
     */
    private final IBmpDeviceManager deviceManager;
    /**
     * Null before onSessionUp and after a close that did not throw; onSessionDown uses null to
     * skip sessions that were never accepted or are already closed.
     */
    private BmpSession session;

    /**
     * Remote host address text, set in onSessionUp; while it is null, toString prints "na".
     */
    private String deviceId;

    /**
     * Exporter address as a long, used as the first part of every PeerKey; it comes from the
     * device manager, or from the session's own IPv4 address when the manager has none.
     */
    private long exporterIPv4;

    /**
     * Peers known on this session, added by PeerUp or by the first RouteMonitoring from an unknown
     * peer and removed by PeerDown; its size is the target the End-of-RIB counter must reach.
     */
    private final ConcurrentMap<PeerId, BgpPeer> peers = new ConcurrentHashMap<>();

    /**
     * Each peer adds at most one, because BgpPeer.isEndOfRib guards the increment. It is
     * decremented when a peer that sent End-of-RIB goes down.
     */
    private int endOfRibCounter = 0;

    /**
     * Sequence number stamped into each RouteData; it is post-incremented only for updates that
     * reach route building, and reset to 0 when a session is accepted.
     */
    private long updMsgCounter = 0;

    /**
     * Set once by onInitiationComplete; afterwards onPeerComplete returns at once and
     * onSessionDown does not call dumpDone a second time.
     */
    private final AtomicBoolean dumpComplete = new AtomicBoolean();

    /**
     * Next-hop filter for info-level message logging: null turns it off, empty logs every message
     * in onMessage, and a non-empty set logs only route-monitoring messages whose next hop is in
     * the set or unknown.
     */
    private Set<Int128> logNextHop;

    /**
     * Only stores collaborators; session, deviceId, exporterIPv4 and logNextHop stay unset until
     * onSessionUp.
     */
    public BmpDeviceImpl(BgpInfo bgpInfo, final IBmpDeviceManager devManager) {
        this.bgpInfo = bgpInfo;
        this.deviceManager = devManager;
    }

    @Override
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * IPv6 sessions are rejected with only the session field set, so close() can close that
     * session.
     */
    public void onSessionUp(BmpSession session) {
        // IPv6 speakers are refused before deviceId or exporterIPv4 are set, which also makes the
        // Inet4Address cast in the fallback below valid.
        if (session.getRemoteAddress() instanceof Inet6Address) {
            log.warn("IPv6 not supported: " + session);
            this.session = session;
            close();
            return;
        }
        this.session = session;
        this.deviceId = session.getRemoteAddress().getHostAddress();
        log.info(toString() + ": onSessionUp " + session);
        // A null result means the manager has no mapping for this address; the speaker's own IPv4
        // address then stands in as the exporter key, after an error is logged.
        Long expIp = deviceManager.getExporterIpByBmpDeviceAddress(session.getRemoteAddress());
        if (expIp == null) {
            log.error("Unexpected BMP device: " + deviceId);
            expIp = BgpUtils.ipv4ToLong((Inet4Address) session.getRemoteAddress());
        }
        this.exporterIPv4 = expIp;
        logNextHop = deviceManager.getLogNextHopByBmpDeviceAddress(session.getRemoteAddress());
        // If registration is refused, the session is closed while exporter and deviceId stay set.
        // On acceptance, anything bgpInfo holds for this exporter is removed and the sequence
        // counter restarts, so the new dump starts from an empty state.
        if (!deviceManager.addBmpDevice(this)) {
            close();
        } else {
            bgpInfo.removeDevice(exporterIPv4);
            updMsgCounter = 0;
        }
    }

    public void onSessionDown(Exception exception) {
        // A session refused in onSessionUp and closed without error already has a null field here,
        // so nothing is logged and the manager is not asked to remove it.
        if (this.session == null) {
            return;
        }
        try {
            // The exception's stack trace is attached only when trace logging is on; otherwise
            // only its text is logged.
            log.warn(toString() + ": onSessionDown " + exception,
                    log.isTraceEnabled() ? exception : null);
            // If some peers never sent End-of-RIB, completion is forced here so bgpInfo.dumpDone()
            // is still called once per session.
            if (!dumpComplete.get()) {
                onInitiationComplete();
            }
            close();
        } finally {
            // Runs in finally, so the device is deregistered even if dumpDone or close throws.
            deviceManager.removeBmpDevice(this);
        }
    }

    /**
     * With trace on, every message is logged at trace level. With info on and an empty logNextHop
     * set, every message is logged here at info level.
     */
    public void onMessage(Notification<?> message) {
        if (log.isTraceEnabled()) {
            log.trace(toString() + ": " + message);
        } else if (log.isInfoEnabled() && logNextHop != null && logNextHop.isEmpty()) {
            // a non-empty logNextHop is handled in logRouteMonitoringMsg()
            log.info(toString() + ": " + message);
        }
        // Dispatches on notification type; any other notification kind is ignored.
        try {
            if (message instanceof RouteMonitoringMessage) {
                onRouteMonitoring((RouteMonitoringMessage) message);
            } else if (message instanceof PeerUpNotification) {
                onPeerUpNotification((PeerUpNotification) message);
            } else if (message instanceof PeerDownNotification) {
                onPeerDown((PeerDownNotification) message);
            } else if (message instanceof InitiationMessage) {
                // An Initiation message is only reported to bgpInfo with the speaker address; it
                // does not affect peers or End-of-RIB tracking.
                bgpInfo.onInitMessage(session.getRemoteAddress());
            }
        } catch (Throwable e) {
            if (log.isDebugEnabled()) {
                log.warn(toString() + " onMessage exception: " + message, e);
            } else {
                log.warn(toString() + " onMessage exception: " + e + ": " + message);
            }
        }
    }

    private void onPeerUpNotification(final PeerUpNotification message) {
        logPeerHeader(message);

        final PeerId pId = getPeerId(message.getPeerHeader());

        final AdjRibInType type = message.getPeerHeader().getAdjRibInType();
        // putIfAbsent registers a new peer atomically. A repeated PeerUp with the same RIB type is
        // ignored. A PostPolicy PeerUp switches an existing PrePolicy peer to PostPolicy, while a
        // PrePolicy PeerUp leaves a PostPolicy peer as it is. Existing End-of-RIB state is never
        // reset here.
        final BgpPeer oldPeer = peers.putIfAbsent(pId, new BgpPeer(pId, type));
        if (oldPeer != null) {
            if (oldPeer.getType() == type) {
                // Ignore
                log.warn(toString() + ": PeerUp " + pId + " already exists");
                return;
            } else if (type == AdjRibInType.PostPolicy) {
                // in current implementation we assume only one type at the same moment
                oldPeer.setType(type);
            }
        }
        // The AS number is worked out only for the log line: first the AS advertised in the
        // received OPEN, then the per-peer header AS, and 0 when neither is present.
        if (log.isInfoEnabled()) {
            long as = 0;
            if (message.getReceivedOpen() != null) {
                final Open open = new OpenBuilder(message.getReceivedOpen()).build();
                AsNumber myAsNum = AsNumberUtil.advertizedAsNumber(open);
                as = myAsNum.getValue().longValue();
            } else if (message.getPeerHeader().getAs() != null) {
                as = message.getPeerHeader().getAs().getValue().longValue();
            }
            log.info(toString() + ": PeerUp " + pId + " AS=" + as + " type=" + type);
        }
    }

    private void onPeerDown(final PeerDownNotification message) {
        logPeerHeader(message);
        // Uses the overload that unwraps the message-level header container, so a missing header
        // throws NfiException.
        final PeerId pId = getPeerId(message);
        log.info(toString() + ": PeerDown " + pId);
        // Removing the peer shrinks the End-of-RIB target, and the decrement keeps the counter
        // covering only peers still present.
        final BgpPeer peer = peers.remove(pId);
        if (peer != null) {
            peer.setDown(true);
            if (peer.isEndOfRib()) {
                endOfRibCounter--;
            }
            // Drops the routes stored under this exporter and peer.
            bgpInfo.removePeer(new PeerKey(exporterIPv4, pId));
            // Completion is re-checked because the remaining peers may now all have ended.
            // Example: with 3 peers of which 2 sent End-of-RIB, the third going down leaves
            // peers=2 and counter=2, so the dump completes.
            onPeerComplete(pId, peer);
        } else {
            // For an unknown peer nothing changes and completion is not re-checked.
            log.info("Peer not found");
        }
    }

    private void onRouteMonitoring(final RouteMonitoringMessage message) {
        // Throws NfiException when the header or its BGP ID is missing; onMessage catches it and
        // the message is dropped.
        final PeerId pId = getPeerId(message);
        final AdjRibInType type = message.getPeerHeader().getAdjRibInType();
        if (log.isDebugEnabled()) {
            log.debug(toString() + ": RouteMonitoring " + pId + " ribType=" + type);
        }

        // An unknown peer is registered with this message's RIB type and used for the rest of
        // this call, so an End-of-RIB carried by this same message is counted.
        BgpPeer peer = peers.get(pId);
        if (peer == null) {
            log.warn(toString() + ": " + pId + " not found");
            peers.putIfAbsent(pId, new BgpPeer(pId, type));
            peer = peers.get(pId);
        } else if (peer.getType() != type) {
            if (type != AdjRibInType.PostPolicy) {
                log.trace("Ignore RouteMonitoring message");
                return;
            }
            // in current implementation we assume only one type at the same moment
            log.warn(toString() + ": PostPolicy RouteMonitoring message without PeerUp: " + pId);
            peer.setType(AdjRibInType.PostPolicy);
        }

        // A message without an Update returns before End-of-RIB and route handling, and it neither
        // uses a sequence number nor reaches logRouteMonitoringMsg.
        final Update upd = message.getUpdate();
        if (upd == null) {
            log.debug("No Update message");
            return;
        }
        // End-of-RIB is counted at most once per peer, then completion is checked. The return
        // comes before the try block, so an End-of-RIB message is never passed to
        // logRouteMonitoringMsg.
        if (isEndOfRib(message.getUpdate())){
            // handle end-of-rib message
            if (peer != null && !peer.isEndOfRib()) {
                log.info(toString() + ": End-Of-Rib " + pId);
                peer.setEndOfRib(true);
                endOfRibCounter++;
            }
            onPeerComplete(pId, peer);
            return;
        }

        // The NEXT_HOP attribute value may be null. Withdrawals are handled before the AS_PATH
        // check, so an update without AS_PATH still removes routes.
        Int128 nextHop = getNextHop(upd);
        final PeerKey pk = new PeerKey(exporterIPv4, pId);
        processWithdrawnRoutes(pk, upd, nextHop);

        processMPUnreachNlri(pk, upd, nextHop);

        try {
            // AS_PATH
            if (upd.getAttributes() == null || upd.getAttributes().getAsPath() == null) {
                log.trace("AS_PATH not provided");
                return;
            }

            final AsSequence seq = BgpUtils.asPathToSequence(upd.getAttributes().getAsPath());
            if (log.isDebugEnabled() && !log.isTraceEnabled()) {
                // skip redundant log message if traceEnabled
                log.debug("AsPath: " + seq);
            }

            // Communities
            CommunitiesSequence cs = getCommunities(upd);

            // Example: the first update after an accepted session that reaches this point gets
            // sequence 0 and the next one gets 1. The peer distinguisher here is the default that
            // VPN prefixes may override.
            final RouteData data = new RouteData(updMsgCounter++, pId.getPeerDistinguisher(), seq, cs);
            processNlri(pk, nextHop, data, upd);

            // The MP_REACH next hop can replace the attribute next hop; the returned value is what
            // the log filter in the finally block checks.
            nextHop = processMPReachNlri(pk, nextHop, data, upd);
        } finally {
            // log full message for debugging
            logRouteMonitoringMsg(message, nextHop);
        }
    }

    /**
     * Complements onMessage: it acts only when info is on, trace is off and the filter set is
     * non-empty. Example with filter {X}: next hop X is logged, next hop Y is skipped, and an
     * unknown next hop is logged.
     */
    private void logRouteMonitoringMsg(final RouteMonitoringMessage message, Int128 nextHop) {
        if (log.isTraceEnabled() || !log.isInfoEnabled() || logNextHop == null
                || logNextHop.isEmpty()) {
            return;
        }

        if (nextHop != null) {
            if (logNextHop.contains(nextHop)) {
                log.info(toString() + ": " + message);
            }
        } else {
            log.info(toString() + ": " + message);
        }
    }

    /**
     * Each non-null withdrawn prefix is removed with no route distinguisher and the update's
     * NEXT_HOP attribute value, which may be null.
     */
    private void processWithdrawnRoutes(final PeerKey pk, final Update upd, final Int128 nextHop) {
        if (CollectionUtils.isNotEmpty(upd.getWithdrawnRoutes())) {
            if (log.isDebugEnabled() && !log.isTraceEnabled()) {
                log.debug("Withdrawn Routes: " + upd.getWithdrawnRoutes());
            }
            for (WithdrawnRoutes wr: upd.getWithdrawnRoutes()) {
                if (wr != null) {
                    bgpInfo.removeRoute(pk, wr.getPrefix(), null, nextHop);
                }
            }
        }
    }

    /**
     * Returns null when neither regular nor extended communities are found, or when extraction
     * throws. The failure is logged with the raw attributes and not rethrown, so routes are still
     * added without communities. Callers reach this only after checking that attributes are
     * non-null.
     */
    private static CommunitiesSequence getCommunities(Update upd) {
        CommunitiesSequence cs = null;
        try {
            RegularCommunity[] rgs = BgpUtils.getRegularCommunities(upd.getAttributes().getCommunities());
            ExtCommunity ec = BgpUtils.getExtendedCommunity(
                    upd.getAttributes().getExtendedCommunities());
            cs = (rgs == null && ec == null)? null : new CommunitiesSequence(rgs, ec);
            if (log.isDebugEnabled()) {
                log.debug("Communities: " + cs);
            }
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.error("Communities get failed:", e);
            } else {
                log.error("Communities get failed: " + e);
            }
            log.error("COMMUNITY: " + upd.getAttributes().getCommunities());
            log.error("EXTENDED_COMMUNITIES: " + upd.getAttributes().getExtendedCommunities());
        }
        return cs;
    }

    @Override
    public void close() {
        // The field is cleared only after session.close() returns normally; if closing throws, the
        // session stays set and a later onSessionDown still runs its full path.
        if (session != null) {
            log.info(toString() + ": closing BmpSession " + session);
            try {
                session.close();
                session = null;
            } catch (Exception e) {
                log.warn(toString() + ": BmpSession close failed", e);
            }
        }
    }

    /**
     * Completion needs endOfRibCounter >= peers.size(). Example: with 2 peers, the first
     * End-of-RIB logs "1 of 2 ended" and the second gives 2 >= 2, which completes. When the last
     * peer goes down and the table is empty, 0 >= 0 also completes.
     */
    private void onPeerComplete(final PeerId pId, final BgpPeer peer) {
        if (dumpComplete.get()) {
            // already complete
            return;
        }
        if (endOfRibCounter >= peers.size()) {
            onInitiationComplete();
        } else if (log.isDebugEnabled()) {
            log.debug(endOfRibCounter + " of " + peers.size() + " ended");
        }
    }

    /**
     * Every caller checks dumpComplete first, so dumpDone is reached once per device object.
     */
    private void onInitiationComplete() {
        log.info(toString() + ": PEERS INITIATION FINISH, waiting peers updates");
        dumpComplete.set(true);
        bgpInfo.dumpDone();
    }

    @SuppressWarnings("null")
    private void processNlri(final PeerKey pk, final Int128 nh, final RouteData data, final Update upd) {
        if (CollectionUtils.isNotEmpty(upd.getNlri())) {
            if (log.isDebugEnabled() && !log.isTraceEnabled()) {
                log.debug("NLRI: " + upd.getNlri());
            }
            // Plain NLRI needs the NEXT_HOP attribute; without it, announced prefixes are skipped
            // while MP_REACH may still supply its own next hop.
            if (nh == null) {
                log.trace("Ignore NLRI due to next hop is null");
            } else {
                for (Nlri nlri : upd.getNlri()) {
                    if (nlri != null) {
                        bgpInfo.addRoute(pk, nlri.getPrefix(), nh, data);
                    }
                }
            }
        }
    }

    @SuppressWarnings("null")
    private Int128 processMPReachNlri(final PeerKey pk, Int128 nh, RouteData data, final Update upd) {
        final MpReachNlri mpReachNlri = MessageUtil.getMpReachNlri(upd.getAttributes());
        if (mpReachNlri != null && mpReachNlri.getAdvertizedRoutes() != null) {
            if (log.isDebugEnabled() && !log.isTraceEnabled()) {
                log.debug("MP_REACH_NLRI: " + mpReachNlri);
            }

            if (mpReachNlri.getCNextHop() != null) {
                nh = getNextHop(mpReachNlri.getCNextHop());
            }
            if (nh == null) {
                log.trace("Ignore MP_REACH_NLRI due to next hop is null");
                return nh;
            }
            final DestinationType type = mpReachNlri.getAdvertizedRoutes().getDestinationType();
            if (type == null) {
                return nh;
            }

            if (type.implementedInterface() == DestinationIpv4Case.class) {
                DestinationIpv4Case dstIpv4Case = (DestinationIpv4Case) type;
                if (dstIpv4Case.getDestinationIpv4() == null
                        || dstIpv4Case.getDestinationIpv4().getIpv4Prefixes() == null) {
                    log.trace("MP_REACH_NLRI IPv4 is empty");
                } else {
                    for (Ipv4Prefixes p: dstIpv4Case.getDestinationIpv4().getIpv4Prefixes()) {
                        if (p != null) {
                            bgpInfo.addRoute(pk, p.getPrefix(), nh, data);
                        }
                    }
                }
            } else if (type.implementedInterface() == DestinationIpv6Case.class) {
                DestinationIpv6Case dstIpv6Case = (DestinationIpv6Case) type;
                if (dstIpv6Case.getDestinationIpv6() == null
                        || dstIpv6Case.getDestinationIpv6().getIpv6Prefixes() == null) {
                    log.trace("MP_REACH_NLRI IPv6 is empty");
                } else {
                    for (Ipv6Prefixes p: dstIpv6Case.getDestinationIpv6().getIpv6Prefixes()) {
                        if (p != null) {
                            bgpInfo.addRoute(pk, p.getPrefix(), nh, data);
                        }
                    }
                }
            } else if (type.implementedInterface() == DestinationMplsVpnIpv4Case.class) {
                DestinationMplsVpnIpv4Case mplsVpnDest = (DestinationMplsVpnIpv4Case) type;
                if (CollectionUtils.isNotEmpty(mplsVpnDest.getPrefixes())) {
                    for (MplsVpnIpv4Prefix p: mplsVpnDest.getPrefixes()) {
                        if (p != null) {
                            // The prefix route distinguisher replaces the peer distinguisher in
                            // RouteData when they differ. Each prefix starts from the original
                            // data.
                            RouteData d = data;
                            if (pk.getPeerId().getPeerDistinguisher() != p.getRouteDistinguisher()) {
                                d = data.setPeerDistinguisher(p.getRouteDistinguisher());
                            }
                            bgpInfo.addRoute(pk, p.getIpv4Prefix(), nh, d);
                        }
                    }
                } else {
                    log.trace("MP_REACH_NLRI VPN IPv4 is empty");
                }
            } else if (type.implementedInterface() == DestinationMplsVpnIpv6Case.class) {
                // Mirrors the VPN IPv4 branch: each prefix starts from the shared data and takes
                // its own route distinguisher when it differs from the peer's.
                DestinationMplsVpnIpv6Case mplsVpnDest = (DestinationMplsVpnIpv6Case) type;
                if (CollectionUtils.isNotEmpty(mplsVpnDest.getPrefixes())) {
                    for (MplsVpnIpv6Prefix p: mplsVpnDest.getPrefixes()) {
                        if (p != null) {
                            RouteData d = data;
                            if (pk.getPeerId().getPeerDistinguisher() != p.getRouteDistinguisher()) {
                                d = data.setPeerDistinguisher(p.getRouteDistinguisher());
                            }
                            bgpInfo.addRoute(pk, p.getIpv6Prefix(), nh, d);
                        }
                    }
                } else {
                    log.trace("MP_REACH_NLRI VPN IPv6 is empty");
                }
            }
        }
        return nh;
    }

    @SuppressWarnings("null")
    private void processMPUnreachNlri(PeerKey pk, Update upd, Int128 nextHop) {
        final MpUnreachNlri mpUnreachNlri = MessageUtil.getMpUnreachNlri(upd.getAttributes());
        if (mpUnreachNlri != null && mpUnreachNlri.getWithdrawnRoutes() != null) {
            if (log.isDebugEnabled() && !log.isTraceEnabled()) {
                log.debug("MP_UNREACH_NLRI: " + mpUnreachNlri);
            }
            final org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.multiprotocol.rev180329.
            destination.DestinationType type = mpUnreachNlri.getWithdrawnRoutes().getDestinationType();
            if (type == null) {
                return;
            }

            if (type.implementedInterface()
                    == org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.inet.rev180329.
                    update.attributes.mp.unreach.nlri.withdrawn.routes.destination.type.DestinationIpv4Case.class) {
                final org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.inet.rev180329.
                update.attributes.mp.unreach.nlri.withdrawn.routes.destination.type.DestinationIpv4Case dstIpv4Case =
                (org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.inet.rev180329.
                update.attributes.mp.unreach.nlri.withdrawn.routes.destination.type.DestinationIpv4Case) type;
                if (dstIpv4Case.getDestinationIpv4() == null
                        || dstIpv4Case.getDestinationIpv4().getIpv4Prefixes() == null) {
                    log.trace("MP_UNREACH_NLRI IPv4 is empty");
                } else {
                    for (Ipv4Prefixes p: dstIpv4Case.getDestinationIpv4().getIpv4Prefixes()) {
                        if (p != null) {
                            bgpInfo.removeRoute(pk, p.getPrefix(), null, nextHop);
                        }
                    }
                }
            } else if (type.implementedInterface()
                    == org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.inet.rev180329.
                    update.attributes.mp.unreach.nlri.withdrawn.routes.destination.type.DestinationIpv6Case.class) {
                final org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.inet.rev180329.
                update.attributes.mp.unreach.nlri.withdrawn.routes.destination.type.DestinationIpv6Case dstIpv6Case =
                (org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.inet.rev180329.
                update.attributes.mp.unreach.nlri.withdrawn.routes.destination.type.DestinationIpv6Case) type;
                 if (dstIpv6Case.getDestinationIpv6() == null
                        || dstIpv6Case.getDestinationIpv6().getIpv6Prefixes() == null) {
                    log.trace("MP_UNREACH_NLRI IPv6 is empty");
                } else {
                    for (Ipv6Prefixes p: dstIpv6Case.getDestinationIpv6().getIpv6Prefixes()) {
                        if (p != null) {
                            bgpInfo.removeRoute(pk, p.getPrefix(), null, nextHop);
                        }
                    }
                }
            } else if (type.implementedInterface() == DestinationMplsVpnIpv4Case.class) {
                final DestinationMplsVpnIpv4Case mplsVpnDest = (DestinationMplsVpnIpv4Case) type;
                if (CollectionUtils.isNotEmpty(mplsVpnDest.getPrefixes())) {
                    for (MplsVpnIpv4Prefix p: mplsVpnDest.getPrefixes()) {
                        if (p != null) {
                            // The route distinguisher is passed only when it differs from the peer
                            // distinguisher and is null otherwise, matching how processMPReachNlri
                            // overrides RouteData only when they differ.
                            final Long routeDist = (pk.getPeerId().getPeerDistinguisher() != p.getRouteDistinguisher()) ?
                                    p.getRouteDistinguisher() : null;
                            bgpInfo.removeRoute(pk, p.getIpv4Prefix(), routeDist, nextHop);
                        }
                    }
                } else {
                    log.trace("MP_UNREACH_NLRI VPN IPv4 is empty");
                }
            } else if (type.implementedInterface() == DestinationMplsVpnIpv6Case.class) {
                DestinationMplsVpnIpv6Case mplsVpnDest = (DestinationMplsVpnIpv6Case) type;
                if (CollectionUtils.isNotEmpty(mplsVpnDest.getPrefixes())) {
                    for (MplsVpnIpv6Prefix p: mplsVpnDest.getPrefixes()) {
                        if (p != null) {
                            final Long routeDist = (pk.getPeerId().getPeerDistinguisher() != p.getRouteDistinguisher()) ?
                                    p.getRouteDistinguisher() : null;
                            bgpInfo.removeRoute(pk, p.getIpv6Prefix(), routeDist, nextHop);
                        }
                    }
                } else {
                    log.trace("MP_UNREACH_NLRI VPN IPv6 is empty");
                }
            }
        }
    }

    /**
     * Does nothing unless debug is on, and also skips headers without an address; a missing AS is
     * logged as 0.
     */
    private static void logPeerHeader(final PeerHeader msg) {
        if (log.isDebugEnabled()) {
            final org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bmp.message.rev200120.
            peer.header.PeerHeader hdr = msg.getPeerHeader();
            if (hdr == null || hdr.getAddress() == null) {
                return;
            }
            final long as = (hdr.getAs() != null)? hdr.getAs().getValue().longValue() : 0;
            log.debug("Per-Peer Header: ip=" + hdr.getAddress().stringValue() + " as=" + as
                    + " type=" + hdr.getAdjRibInType());
        }
    }

    /**
     * Builds the peer identity from three parts: the peer type (Global when absent), the peer
     * distinguisher as a 64-bit value and the BGP ID as an int. The distinguisher comes from its
     * binary form when present, otherwise from the typed route distinguisher, and is 0 when
     * neither is set. A missing header or BGP ID throws NfiException.
     */
    private static PeerId getPeerId(final org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bmp.message.rev200120.
            peer.header.PeerHeader peerHeader) {
        if (peerHeader == null) {
            throw new NfiException("peer.header.PeerHeader isn't provided");
        }
        if (peerHeader.getBgpId() == null) {
            throw new NfiException("PeerHeader without BGP ID");
        }
        final PeerType pt = peerHeader.getType();
        final Peer.PeerDistinguisher pd = peerHeader.getPeerDistinguisher();
        long pdL = 0;
        if (pd != null) {
            if (pd.getBinary() != null) {
                pdL = ByteUtils.byteArrayToLong(pd.getBinary());
            } else if (pd.getRouteDistinguisher() != null) {
                // The typed route distinguisher is serialized into an 8-byte buffer and read back
                // with Netty's big-endian readLong, giving the same long form as the binary path.
                final ByteBuf buf = Unpooled.buffer(8);
                RouteDistinguisherUtil.serializeRouteDistinquisher(pd.getRouteDistinguisher(), buf);
                pdL = buf.readLong();
            }
        }
        return new PeerId((byte) ((pt != null)? pt.getIntValue() : PeerType.Global.getIntValue()),
                pdL, BgpUtils.ipv4AddressToInt(peerHeader.getBgpId()));
    }

    /**
     * Unwraps the message-level container that the PeerUp, PeerDown and RouteMonitoring messages
     * share, and rejects a null container before delegating.
     */
    private static PeerId getPeerId(final PeerHeader peerHeader) {
        if (peerHeader == null) {
            throw new NfiException("PeerHeader isn't provided");
        }
        return getPeerId(peerHeader.getPeerHeader());
    }

    /**
     * Returns the BGP identifier from an OPEN message and throws NfiException when the message or
     * its identifier is missing.
     */
    private static Ipv4Address getPeerIdFromOpen(final OpenMessage open) {
        if (open == null || open.getBgpIdentifier() == null) {
            throw new NfiException("OpenMessage without BGP ID");
        }
        return open.getBgpIdentifier();
    }

    /**
     * Null when the update has no attributes or no NEXT_HOP attribute; callers treat null as an
     * unknown next hop.
     */
    private static Int128 getNextHop(final UpdateMessage upd) {
        if (upd.getAttributes() == null || upd.getAttributes().getCNextHop() == null) {
            return null;
        }
        return getNextHop(upd.getAttributes().getCNextHop());
    }

    /**
     * Converts an IPv4 or IPv6 next hop to Int128, so both families share one key type that can be
     * checked against logNextHop. Only the global address is used, and an empty or unknown case
     * yields null.
     */
    private static Int128 getNextHop(final CNextHop nh) {
        Int128 nextHop = null;
        if (nh instanceof Ipv4NextHopCase) {
            final Ipv4NextHop ipv4NextHop = ((Ipv4NextHopCase) nh).getIpv4NextHop();
            if (ipv4NextHop == null || ipv4NextHop.getGlobal() == null) {
                log.debug("Empty NextHop4");
            } else {
                nextHop = BgpUtils.ipv4NextHopAddressToInt128(ipv4NextHop.getGlobal());
                if (log.isDebugEnabled()) {
                    log.debug("NextHop4: " + nextHop);
                }
            }
        } else if (nh instanceof Ipv6NextHopCase) {
            final Ipv6NextHop ipv6NextHop = ((Ipv6NextHopCase) nh).getIpv6NextHop();
            if (ipv6NextHop == null || ipv6NextHop.getGlobal() == null) {
                log.debug("Empty NextHop6");
            } else {
                nextHop = BgpUtils.ipv6NextHopAddressToInt128(ipv6NextHop.getGlobal());
                if (log.isDebugEnabled()) {
                    log.debug("NextHop6: " + nextHop);
                }
            }
        } else {
            log.debug("Unknown NextHop: " + nh);
        }
        return nextHop;
    }

    @Override
    public String toString() {
        // The identity hash tells apart device objects for the same address, for example a new
        // session from an address whose old one is closing; before onSessionUp this gives "na#"
        // followed by the hash.
        return (deviceId != null ? deviceId : "na") + "#" + Integer.toHexString(hashCode());
    }

    /**
     * Treated as End-of-RIB when the NLRI and withdrawn-route lists are null (an empty list does
     * not count), and there are no attributes or neither MP_REACH with advertised routes nor
     * MP_UNREACH with withdrawn routes. Example: an update whose attributes hold only an AS_PATH
     * returns true.
     */
    private static boolean isEndOfRib(final UpdateMessage msg) {
        boolean isEOR = false; // default value
        if (msg.getNlri() == null && msg.getWithdrawnRoutes() == null) {
            if (msg.getAttributes() != null) {
                AttributesReach reachAttrs = msg.getAttributes().augmentation(AttributesReach.class);
                if (reachAttrs != null && reachAttrs.getMpReachNlri() != null && reachAttrs.getMpReachNlri().getAdvertizedRoutes() != null) {
                    return false;
                }
                AttributesUnreach unreachAttrs = msg.getAttributes().augmentation(AttributesUnreach.class);
                if (unreachAttrs != null && unreachAttrs.getMpUnreachNlri() != null && unreachAttrs.getMpUnreachNlri().getWithdrawnRoutes() != null) {
                    return false;
                }
                isEOR = true;
            } else {
                isEOR = true;
            }
        }
        return isEOR;
    }
}
