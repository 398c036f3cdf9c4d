/*
 * Turns collected OCI routing data into Route4/Route6 entries, each a source subnet hash, a
 * destination VCN hash and an address range. Callers first fill the maps through the add* methods.
 * They use getDrgTables to learn which DRG route tables to fetch rules for, then call buildRoutes,
 * and finally clear. buildRoutes walks from each subnet route table through peered LPG pairs, DRG
 * attachments and their DRG route tables, and RPC pairs that cross to another DRG. Each table's
 * walk carries its own path map, which serves as loop detector and depth limit. IPv4 and IPv6
 * share the walking code through RouteHelper bundles of family-specific method references.
 */
package com.lanvovel.updater.agent.oci;

import com.lanvovel.nf2sl.service.util.IP4Range;
import com.lanvovel.nf2sl.service.util.IP6Range;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;
import com.lanvovel.updater.agent.oci.entity.DrgAttachmentNode;
import com.lanvovel.updater.agent.oci.entity.DrgRouteTableNode;
import com.lanvovel.updater.agent.oci.entity.LpgPathNode;
import com.lanvovel.updater.agent.oci.entity.OciSubnet;
import com.lanvovel.updater.agent.oci.entity.OciVcn;
import com.lanvovel.updater.agent.oci.entity.PathNode;
import com.lanvovel.updater.agent.oci.entity.Route4;
import com.lanvovel.updater.agent.oci.entity.Route6;
import com.lanvovel.updater.agent.oci.entity.RouteRuleIPv4;
import com.lanvovel.updater.agent.oci.entity.RouteRuleIPv6;
import com.lanvovel.updater.agent.oci.entity.VcnPathNode;
import com.lanvovel.updater.agent.oci.entity.VcnRouteTable;
import com.lanvovel.updater.agent.oci.entity.VcnRouteTableNode;
import com.oracle.bmc.core.model.DrgAttachment;
import com.oracle.bmc.core.model.DrgRouteRule;
import com.oracle.bmc.core.model.LocalPeeringGateway;
import com.oracle.bmc.core.model.RemotePeeringConnection;
import com.oracle.bmc.core.model.RouteRule;
import com.oracle.bmc.core.model.RouteTable;
import com.oracle.bmc.core.model.VcnDrgAttachmentNetworkDetails;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * OCI routes via peering builder. Special handling for peering is required.
 */
final class PeeringRoutesBuilder {
    private static final Log log = LogFactory.getLog(PeeringRoutesBuilder.class);

    /**
     * Limit on the number of nodes of any kind in a path map, not only DRG nodes. addNodeToPath
     * refuses a new node once 16 are present. A chain of start table, source LPG, peer LPG and
     * peer table already uses 4.
     */
    private static final int MAX_DRG_DEPTH = 16;

    /**
     * Supplies all subnets and the VCN lookup by id that turns a reached VCN into a route
     * destination.
     */
    private final OciContext context;

    /**
     * VCN route tables keyed by table id. Tables whose rule list was null are never stored, so
     * reaching one later logs "Unknown VCN Route Table".
     */
    private final Map<String, VcnRouteTable> tables = new ConcurrentHashMap<>();
    /**
     * Only peered LPGs in Provisioning or Available state, keyed by LPG id so that a peer can be
     * found through getPeerId.
     */
    private final Map<String, LocalPeeringGateway> lpgMap = new ConcurrentHashMap<>();
    // all attachments, but mapped by single id
    private final Map<String, DrgAttachment> drgAttachmentMap = new ConcurrentHashMap<>();
    /**
     * RPCs keyed by id; getPeeredRpcAttachment uses these to hop from one RPC to its peer.
     */
    private final Map<String, RemotePeeringConnection> rpcMap = new ConcurrentHashMap<>();

    // all rules for each DRG route table id and list are disjoint
    private final Map<String, List<RouteRuleIPv4>> drgTableRules4 = new ConcurrentHashMap<>();
    private final Map<String, List<RouteRuleIPv6>> drgTableRules6 = new ConcurrentHashMap<>();
    // supports attachments of several networks to one DRG
    // map<drgId, map<network_ocid, attachment>>
    private Map<String, Map<String, DrgAttachment>> drgIdNetIdAttachment;

    /**
     * Counts VCN route rules as parsed, before disjointRules reshapes them; it is read only by
     * logStatistics.
     */
    private final AtomicInteger vcnTableRulesCnt = new AtomicInteger();

    /**
     * Binds the IPv4 versions of the four family-specific steps so that processLpgRule and
     * processDrgRule can be written once over a generic range type.
     */
    private final RouteHelper<IP4Range> routeHelper4 = new RouteHelper<>(this::vcnIPv4Intersections, this::addRoute4, this::processTable4, this::processDrgAttachment4);
    private final RouteHelper<IP6Range> routeHelper6 = new RouteHelper<>(this::vcnIPv6Intersections, this::addRoute6, this::processTable6, this::processDrgAttachment6);

    /**
     * Applied to every VCN and DRG route table rule list before it is stored.
     */
    private final DisjointRouteRules disjointRules = new DisjointRouteRules();
    /**
     * Set by buildRoutes to a synchronized view of the caller's list, because parallel walk tasks
     * append to it concurrently.
     */
    private List<Route4> routes4;
    private List<Route6> routes6;

    public PeeringRoutesBuilder(OciContext context) {
        this.context = context;
    }

    /**
     * Parses each table's CIDR rules into ranges split by address family and stores the table
     * under its id, replacing any earlier table with the same id. A table with an empty rule list
     * is still stored.
     */
    public void addRouteTables(String clientName, Iterable<RouteTable> tableIter) {
        for (var tbl : tableIter) {
            if (log.isTraceEnabled()) {
                log.trace(clientName + " " + tbl);
            }
            if (tbl.getRouteRules() == null) {
                continue; // no rules in route table, nothing to do
            }
            List<RouteRuleIPv4> rules4 = new ArrayList<>();
            List<RouteRuleIPv6> rules6 = new ArrayList<>();
            for (var r : tbl.getRouteRules()) {
                // Rules with any other destination type are skipped.
                if (r.getDestinationType() == RouteRule.DestinationType.CidrBlock) {
                    // Anything not recognised as IPv4 goes to the IPv6 parser. A destination that
                    // neither parser accepts is dropped silently.
                    if (OciAgentUtils.isIPv4(r.getDestination())) {
                        var range = InetAddressUtils.cidrToRange(r.getDestination());
                        if (range != null) {
                            // The network entity id may name an LPG, a DRG or an attachment;
                            // processTableRule4 resolves it, trying getDrgAttachment first and
                            // lpgMap second.
                            rules4.add(new RouteRuleIPv4(r.getNetworkEntityId(), range));
                        }
                    } else {
                        var range = InetAddressUtils.cidr6ToRange(r.getDestination());
                        if (range != null) {
                            rules6.add(new RouteRuleIPv6(r.getNetworkEntityId(), range));
                        }
                    }
                } // else not supported
            }
            // Counts the rules that survived parsing, before disjoint4/disjoint6 are applied.
            vcnTableRulesCnt.getAndAdd(rules4.size() + rules6.size());
            tables.put(tbl.getId(), new VcnRouteTable(tbl.getId(), tbl.getVcnId(), tbl.getDisplayName(),
                    disjointRules.disjoint4(rules4), disjointRules.disjoint6(rules6)));
        }
    }

    /**
     * Keeps only Peered LPGs in Provisioning or Available state. Any other LPG is absent from
     * lpgMap, so processLpgRule stops at it.
     */
    public void addLpg(String clientName, Iterable<LocalPeeringGateway> lpgIter) {
        // VCN Local Peering Gateway connects two VCN
        for (var lpg : lpgIter) {
            if (log.isTraceEnabled()) {
                log.trace(clientName + " " + lpg);
            }
            if (lpg.getPeeringStatus() == LocalPeeringGateway.PeeringStatus.Peered
                    && (lpg.getLifecycleState() == LocalPeeringGateway.LifecycleState.Provisioning
                    || lpg.getLifecycleState() == LocalPeeringGateway.LifecycleState.Available)) {
                lpgMap.put(lpg.getId(), lpg);
            }
        }
    }

    /**
     * Attachments without a DRG route table id are not kept, because getDrgTableRules could not
     * find rules for them.
     */
    public void addDrgAttachments(String clientName, Iterable<DrgAttachment> attIter) {
        for (var drg : attIter) {
            if (log.isTraceEnabled()) {
                log.trace(clientName + " " + drg);
            }
            if ((drg.getLifecycleState() == DrgAttachment.LifecycleState.Attached
                    || drg.getLifecycleState() == DrgAttachment.LifecycleState.Attaching)
                    && drg.getDrgRouteTableId() != null) {
                drgAttachmentMap.put(drg.getId(), drg);
            }
        }
    }

    /**
     * An RPC is kept only if it is Available or Provisioning, Peered or Pending, and has a peer
     * id, which getPeeredRpcAttachment needs.
     */
    public void addRpc(String clientName, Iterable<RemotePeeringConnection> rpcIter) {
        for (var rpc : rpcIter) {
            if (log.isTraceEnabled()) {
                log.trace(clientName + " " + rpc);
            }
            if ((rpc.getLifecycleState() == RemotePeeringConnection.LifecycleState.Available
                    || rpc.getLifecycleState() == RemotePeeringConnection.LifecycleState.Provisioning)
                    && (rpc.getPeeringStatus() == RemotePeeringConnection.PeeringStatus.Peered
                    || rpc.getPeeringStatus() == RemotePeeringConnection.PeeringStatus.Pending)
                    && rpc.getPeerId() != null) {
                rpcMap.put(rpc.getId(), rpc);
            }
        }
    }

    /**
     * Get all known DRG route table ids.
     */
    public Set<String> getDrgTables() {
        // A set is used because several attachments may share one DRG route table. The result
        // reflects only attachments added so far, so it is meaningful only after
        // addDrgAttachments.
        var drgTables = new HashSet<String>();
        drgAttachmentMap.forEach((id, att) -> drgTables.add(att.getDrgRouteTableId()));
        return drgTables;
    }

    /**
     * Stores the usable rules of one DRG route table, with the next-hop attachment id as each
     * rule's target. A later call for the same table id replaces its lists. An empty stored list
     * makes getDrgTableRules warn and stop.
     */
    public void addDrgRouteRules(String clientName, String tableId, Iterable<DrgRouteRule> rulesIter) {
        List<RouteRuleIPv4> tableRules4 = new ArrayList<>();
        List<RouteRuleIPv6> tableRules6 = new ArrayList<>();
        for (var rule : rulesIter) {
            if (log.isTraceEnabled()) {
                log.trace(clientName + " drgTable=" + OciAgentUtils.truncateOcid(tableId) + " rule=" + rule);
            }
            // Skipped rules: blackhole, conflict, non-CIDR destinations, rules without a next-hop
            // attachment or destination, and rules with IPsec tunnel or virtual circuit
            // provenance.
            if (BooleanUtils.isTrue(rule.getIsBlackhole()) || BooleanUtils.isTrue(rule.getIsConflict())
                    || rule.getDestinationType() != DrgRouteRule.DestinationType.CidrBlock
                    || StringUtils.isEmpty(rule.getNextHopDrgAttachmentId()) || StringUtils.isEmpty(rule.getDestination())
                    || rule.getRouteProvenance() == DrgRouteRule.RouteProvenance.IpsecTunnel
                    || rule.getRouteProvenance() == DrgRouteRule.RouteProvenance.VirtualCircuit) {
                continue; // no rule to process
            }

            if (OciAgentUtils.isIPv4(rule.getDestination())) {
                var range = InetAddressUtils.cidrToRange(rule.getDestination());
                if (range != null) {
                    tableRules4.add(new RouteRuleIPv4(rule.getNextHopDrgAttachmentId(), range));
                }
            } else {
                var range = InetAddressUtils.cidr6ToRange(rule.getDestination());
                if (range != null) {
                    tableRules6.add(new RouteRuleIPv6(rule.getNextHopDrgAttachmentId(), range));
                }
            }
        }
        // Stored lists go through the same disjoint step as VCN table rules.
        tableRules4 = disjointRules.disjoint4(tableRules4);
        tableRules6 = disjointRules.disjoint6(tableRules6);
        drgTableRules4.put(tableId, tableRules4);
        drgTableRules6.put(tableId, tableRules6);
        if (log.isDebugEnabled()) {
            log.debug(clientName + " drgTable=" + OciAgentUtils.truncateOcid(tableId)
                    + " rules4=" + tableRules4.size() + " rules6=" + tableRules6.size());
        }
    }

    /**
     * The two drgTable sizes come from the caller. drgTableRules4 and drgTableRules6 print the
     * number of DRG tables with stored lists, not the number of rules.
     */
    public void logStatistics(int drgTableSize, int totalDrgTableSize) {
        if (log.isInfoEnabled()) {
            log.info(String.format("Total vcnTables=%d vcnTableRules=%d LPG=%d drgAttachments=%s rpc=%s drgTables=%d/%d drgTableRules4=%d drgTableRules6=%d",
                    tables.size(), vcnTableRulesCnt.get(), lpgMap.size(), drgAttachmentMap.size(), rpcMap.size(),
                    drgTableSize, totalDrgTableSize, drgTableRules4.size(), drgTableRules6.size()));
        }
    }

    /**
     * Groups subnets by route table id so that each table is walked once with all of its subnets
     * as sources. Subnets without a route table are left out and get no routes.
     */
    private Map<String, Collection<OciSubnet>> buildTableSubnetsMap() {
        // map<tableId, subnets>
        Map<String, Collection<OciSubnet>> tableSubnetsMap = new HashMap<>();
        for (var s : context.getAllSubnets()) {
            if (s.getRouteTableId() == null) {
                continue;
            }
            tableSubnetsMap.compute(s.getRouteTableId(), (tblId, subnets) -> {
                if (subnets == null) {
                    subnets = new ArrayList<>();
                }
                subnets.add(s);
                return subnets;
            });
        }
        return tableSubnetsMap;
    }

    /**
     * Drops the collected maps and the DRG index. The route lists and vcnTableRulesCnt are not
     * reset.
     */
    public void clear() {
        // no need anymore
        tables.clear();
        lpgMap.clear();
        drgAttachmentMap.clear();
        rpcMap.clear();
        drgTableRules4.clear();
        drgTableRules6.clear();
        drgIdNetIdAttachment = null;
    }

    /**
     * Routes are appended into the caller's lists through synchronized views, because the table
     * walks run on a parallel stream.
     */
    public void buildRoutes(List<Route4> routes4, List<Route6> routes6) {
        this.routes4 = Collections.synchronizedList(routes4);
        this.routes6 = Collections.synchronizedList(routes6);
        drgIdNetIdAttachment = new HashMap<>();
        // Index of attachments by DRG id, then by attached network id: the VCN id for VCN
        // attachments and the RPC id for RPC attachments. It is built before the parallel stream
        // starts and only read during the walk. A second attachment with the same DRG and network
        // replaces the first.
        drgAttachmentMap.forEach((id, a)
                -> drgIdNetIdAttachment.compute(a.getDrgId(), (k, m) -> {
            if (m == null) {
                m = new HashMap<>();
            }
            m.put(a.getNetworkDetails().getId(), a);
            return m;
        }));

        // Each entry gets its own path map, so parallel tasks share no path state.
        buildTableSubnetsMap().entrySet()
                // process subnets by each route table in parallel
                .parallelStream().forEach(entry -> {
                    String tableId = entry.getKey();
                    Collection<OciSubnet> subnets = entry.getValue();
                    // Insertion order keeps the hop order for log output, and the keys form the
                    // set of nodes already visited on the current branch.
                    Map<String, PathNode<?>> path = new LinkedHashMap<>();

                    // Puts the start table into the path as its first node; null means the table
                    // is unknown.
                    VcnRouteTable table = getVcnRouteTable(tableId, path);
                    if (table == null) {
                        return;
                    }
                    // process table rules
                    for (var r4 : table.getRules4()) {
                        // A null range means the first hop is not narrowed: the rule's full range
                        // is used.
                        processTableRule4(subnets, null, path, r4, table);
                    }
                    for (var r6 : table.getRules6()) {
                        processTableRule6(subnets, null, path, r6, table);
                    }
                    // Every hop removes the nodes it added, so only the start table should remain.
                    // This is checked only when assertions are enabled.
                    assert path.size() == 1;
                });
    }

    /**
     * Receives the source subnet hash, the destination VCN hash and the destination range of one
     * route.
     */
    @FunctionalInterface
    private interface RouteBuilder<R> {
        void build(long src, long dest, R range);
    }

    /**
     * Continues the walk into a VCN route table reached through an LPG or a DRG attachment; bound
     * to processTable4 or processTable6.
     */
    @FunctionalInterface
    private interface TableProcessor<R> {
        void process(String tableId, Collection<OciSubnet> subnets, R range, Map<String, PathNode<?>> path);
    }

    /**
     * Enters a DRG attachment reached across an RPC pair; bound to processDrgAttachment4 or
     * processDrgAttachment6.
     */
    @FunctionalInterface
    private interface DrgAttachmentProcessor<R> {
        void process(Collection<OciSubnet> subnets, R range, DrgAttachment att, Map<String, PathNode<?>> path);
    }

    /**
     * Holds the four family-specific steps for one address family, so the generic LPG and DRG code
     * calls them without knowing IPv4 from IPv6.
     */
    private static class RouteHelper<R> {
        private final BiFunction<OciVcn, R, List<R>> vcnIntersectionBuilder;
        private final RouteBuilder<R> routeBuilder;
        private final TableProcessor<R> tableProcessor;
        private final DrgAttachmentProcessor<R> drgAttProcessor;

        public RouteHelper(BiFunction<OciVcn, R, List<R>> vcnIntersectionBuilder,
                           RouteBuilder<R> routeBuilder,
                           TableProcessor<R> tableProcessor,
                           DrgAttachmentProcessor<R> drgAttProcessor) {
            this.vcnIntersectionBuilder = vcnIntersectionBuilder;
            this.routeBuilder = routeBuilder;
            this.tableProcessor = tableProcessor;
            this.drgAttProcessor = drgAttProcessor;
        }
    }

    /**
     * Walks a table reached mid-route, with every rule narrowed by the incoming range. If the
     * table is already on the path, or the path is full, nothing is done. The table is removed on
     * return so that sibling branches may visit it again.
     */
    private void processTable4(String tableId, Collection<OciSubnet> subnets, IP4Range range4,
                               Map<String, PathNode<?>> path) {
        VcnRouteTable table = getVcnRouteTable(tableId, path);
        if (table == null) {
            return;
        }

        // process table rules
        for (var rule : table.getRules4()) {
            processTableRule4(subnets, range4, path, rule, table);
        }
        // route table processed
        path.remove(tableId);
    }

    private void processTableRule4(Collection<OciSubnet> subnets, IP4Range range4,
                                   Map<String, PathNode<?>> path,
                                   RouteRuleIPv4 rule, VcnRouteTable table) {
        // With no incoming range the rule's own range is used. A null intersection means no
        // overlap, and the rule is skipped.
        var destRange = range4 != null
                ? OciAgentUtils.intersection(range4, rule.getRange())
                : rule.getRange();
        if (destRange == null) {
            return;
        }
        // A target that resolves to a DRG attachment goes through the DRG. Anything else is tried
        // as an LPG id, and lpgMap ignores ids that are not LPGs.
        var att = getDrgAttachment(table, rule);
        if (att != null) {
            processDrgAttachment4(subnets, destRange, att, path);
        } else {
            processLpgRule(subnets, rule, destRange, routeHelper4, path);
        }
    }

    /**
     * IPv6 twin of processTable4, with the same path handling.
     */
    private void processTable6(String tableId, Collection<OciSubnet> subnets, IP6Range range6,
                               Map<String, PathNode<?>> path) {
        VcnRouteTable table = getVcnRouteTable(tableId, path);
        if (table == null) {
            return;
        }
        // process table rules
        for (var rule : table.getRules6()) {
            processTableRule6(subnets, range6, path, rule, table);
        }
        // route table processed
        path.remove(tableId);
    }

    /**
     * IPv6 twin of processTableRule4: the range is narrowed the same way, and the DRG is tried
     * before the LPG.
     */
    private void processTableRule6(Collection<OciSubnet> subnets, IP6Range range6,
                                   Map<String, PathNode<?>> path,
                                   RouteRuleIPv6 rule, VcnRouteTable table) {
        var destRange = range6 != null
                ? OciAgentUtils.intersection(range6, rule.getRange())
                : rule.getRange();
        if (destRange == null) {
            return;
        }
        var att = getDrgAttachment(table, rule);
        if (att != null) {
            processDrgAttachment6(subnets, destRange, att, path);
        } else {
            processLpgRule(subnets, rule, destRange, routeHelper6, path);
        }
    }

    /**
     * Follows a rule whose target is an LPG. It pushes the LPG and its peer onto the path and
     * emits routes from every source subnet to the peer's VCN. It then continues into the peer
     * LPG's route table, if any, with the same range, and finally pops both nodes. If either LPG
     * is missing, or either push is refused, no routes are emitted.
     */
    private <R> void processLpgRule(Collection<OciSubnet> subnets,
                                    com.lanvovel.updater.agent.oci.entity.RouteRule<?> rule, R destRange,
                                    RouteHelper<R> helper, Map<String, PathNode<?>> path) {
        var srcLpg = lpgMap.get(rule.getDestId());
        if (srcLpg == null) {
            return;
        }
        var destLpg = lpgMap.get(srcLpg.getPeerId());
        if (destLpg == null) {
            return;
        }
        if (!addNodeToPath(path, new LpgPathNode(srcLpg))) {
            return;
        }
        if (!addNodeToPath(path, new LpgPathNode(destLpg))) {
            // The source LPG was added by this call, so it is taken out before returning to leave
            // the path as it was on entry.
            path.remove(srcLpg.getId()); // remove old entry on fail
            return;
        }

        var vcn = context.getVcnById(destLpg.getVcnId());
        if (vcn != null) {
            // The range is cut against each CIDR block of the VCN. A VCN with two overlapping
            // blocks yields two ranges, and so two routes per subnet.
            var destRanges = helper.vcnIntersectionBuilder.apply(vcn, destRange);
            for (R dr : destRanges) {
                for (var src : subnets) {
                    // One route per source subnet per destination range.
                    helper.routeBuilder.build(src.getSubnetIdHash(), vcn.getVcnIdHash(), dr);
                }
                if (log.isDebugEnabled()) {
                    log.debug(routeToCharSequence(vcn, dr, path, new VcnPathNode(vcn)));
                }
            }
        } else {
            log.warn("LPG VCN not found " + destLpg.getVcnId());
        }

        // The peer LPG's own route table continues the walk, so traffic can transit the peer VCN
        // to further destinations.
        if (destLpg.getRouteTableId() != null) {
            helper.tableProcessor.process(destLpg.getRouteTableId(), subnets, destRange, path);
        }

        // Nodes are removed in reverse order of insertion, restoring the path this call was given.
        path.remove(destLpg.getId());
        path.remove(srcLpg.getId()); // cleanup route
    }

    /**
     * Called from parallel walk tasks; routes4 is the synchronized view set in buildRoutes.
     */
    private void addRoute4(long src, long dest, IP4Range range) {
        routes4.add(new Route4(src, dest, range));
    }

    /**
     * Called from parallel walk tasks; routes6 is the synchronized view set in buildRoutes.
     */
    private void addRoute6(long src, long dest, IP6Range range) {
        routes6.add(new Route6(src, dest, range));
    }

    /**
     * If the rule targets a DRG id, the attachment chosen is the one connecting that DRG to this
     * table's VCN, which may be null. Otherwise the target is looked up as an attachment id. LPG
     * ids give null here.
     */
    private DrgAttachment getDrgAttachment(VcnRouteTable table,
                                           com.lanvovel.updater.agent.oci.entity.RouteRule<?> rule) {
        var vcnAttMap = drgIdNetIdAttachment.get(rule.getDestId());
        if (vcnAttMap != null) {
            // many attachments to the same DRG
            return vcnAttMap.get(table.getVcnId());
        }
        // no many attachments to the same DRG
        return drgAttachmentMap.get(rule.getDestId());
    }

    /**
     * Enters the attachment and its DRG route table. For each DRG rule whose range overlaps the
     * incoming one, it follows the rule's next-hop attachment, then pops both nodes. If the table
     * has no rules or the path refuses a node, nothing is done.
     */
    private void processDrgAttachment4(Collection<OciSubnet> subnets, IP4Range range4, DrgAttachment att,
                                       Map<String, PathNode<?>> path) {
        var drgRules = getDrgTableRules(drgTableRules4, att, path);
        if (drgRules == null) {
            return;
        }

        for (var r : drgRules) {
            var destRange = OciAgentUtils.intersection(range4, r.getRange());
            if (destRange == null) {
                continue;
            }
            // Only the overlapping part of the range goes on to the next hop.
            processDrgRule(subnets, path, r, destRange, routeHelper4);
        }

        // Only reached when getDrgTableRules pushed both nodes, so both are removed here.
        finishDrgAttachment(path, att);
    }

    /**
     * IPv6 twin of processDrgAttachment4.
     */
    private void processDrgAttachment6(Collection<OciSubnet> subnets, IP6Range range6, DrgAttachment att,
                                       Map<String, PathNode<?>> path) {
        var drgRules = getDrgTableRules(drgTableRules6, att, path);
        if (drgRules == null) {
            return;
        }
        for (var r : drgRules) {
            var destRange = OciAgentUtils.intersection(range6, r.getRange());
            if (destRange == null) {
                continue;
            }
            processDrgRule(subnets, path, r, destRange, routeHelper6);
        }

        finishDrgAttachment(path, att);
    }

    /**
     * Follows one DRG rule to its next-hop attachment. A VCN attachment yields routes to that VCN,
     * and the walk continues into the attachment's VCN route table. Any other attachment is tried
     * as an RPC whose peer RPC's attachment on the remote DRG is entered.
     */
    private <R> void processDrgRule(Collection<OciSubnet> subnets,
                                    Map<String, PathNode<?>> path,
                                    com.lanvovel.updater.agent.oci.entity.RouteRule<?> rule, R range,
                                    RouteHelper<R> helper) {
        var nextHop = drgAttachmentMap.get(rule.getDestId());
        if (nextHop == null) {
            return;
        }

        // The ingress attachment is already on the path, so a rule pointing back to it is refused
        // here instead of bouncing.
        if (!addNodeToPath(path, new DrgAttachmentNode(nextHop))) {
            return;
        }

        if (nextHop.getNetworkDetails() instanceof VcnDrgAttachmentNetworkDetails) {
            var vcn = context.getVcnById(nextHop.getNetworkDetails().getId());
            if (vcn != null) {
                var destRanges = helper.vcnIntersectionBuilder.apply(vcn, range);
                for (R dr : destRanges) {
                    for (var src : subnets) {
                        helper.routeBuilder.build(src.getSubnetIdHash(), vcn.getVcnIdHash(), dr);
                    }
                    if (log.isDebugEnabled()) {
                        log.debug(routeToCharSequence(vcn, dr, path, new VcnPathNode(vcn)));
                    }
                }
            } else {
                log.warn("DRG att VCN not found " + nextHop.getNetworkDetails().getId());
            }
            // The attachment's own route table, if set, continues the walk inside the destination
            // VCN.
            if (nextHop.getRouteTableId() != null) {
                helper.tableProcessor.process(nextHop.getRouteTableId(), subnets, range, path);
            }
        } else {
            // Attachments whose network id is not a known RPC get null here, and the branch ends.
            DrgAttachment rpcAtt = getPeeredRpcAttachment(nextHop);
            if (rpcAtt != null) {
                // cross-region connect
                helper.drgAttProcessor.process(subnets, range, rpcAtt, path);
            }
        }

        // Pops the next hop added above; never reached if the push was refused.
        path.remove(nextHop.getId());
    }

    /**
     * Returns null both for an unknown table, logged at warn, and for a refused push (loop or full
     * path), logged at debug inside addNodeToPath.
     */
    private VcnRouteTable getVcnRouteTable(String tableId, Map<String, PathNode<?>> path) {
        var table = tables.get(tableId);
        if (table == null) {
            log.warn("Unknown VCN Route Table " + tableId);
            return null;
        }
        // add new route table into path.
        return addNodeToPath(path, new VcnRouteTableNode(table)) ? table : null;
    }

    /**
     * Pushes the attachment and then its DRG route table id. If the second push is refused, the
     * first is rolled back, so on null the path is unchanged. A non-null result must be paired
     * with finishDrgAttachment.
     */
    private <R> List<R> getDrgTableRules(final Map<String, List<R>> drgTableRules,
                                         final DrgAttachment att, Map<String, PathNode<?>> path) {
        var rules = drgTableRules.get(att.getDrgRouteTableId());
        if (CollectionUtils.isEmpty(rules)) {
            log.warn("DRG Route Table not found or empty: " + att.getDrgRouteTableId());
            return null; // nothing to do
        }

        // add DRG attachment into route chain
        if (addNodeToPath(path, new DrgAttachmentNode(att))) {
            // add DRG Route table into route chain
            if (addNodeToPath(path, new DrgRouteTableNode(att.getDrgRouteTableId()))) {
                return rules;
            } else {
                path.remove(att.getId());
            }
        }
        return null;
    }

    /**
     * Undoes the two pushes made by getDrgTableRules, in reverse order.
     */
    private void finishDrgAttachment(Map<String, PathNode<?>> path, DrgAttachment att) {
        path.remove(att.getDrgRouteTableId());
        path.remove(att.getId());
    }

    /**
     * The attachment's network id is taken as an RPC id. Its peer RPC is looked up, then the
     * attachment on the peer's DRG whose network id is that peer RPC. Any missing step yields
     * null, for example when the peer RPC was never added.
     */
    private DrgAttachment getPeeredRpcAttachment(DrgAttachment att) {
        var rpc = rpcMap.get(att.getNetworkDetails().getId());
        if (rpc != null) { // cross-region connect
            var nextRpc = rpcMap.get(rpc.getPeerId());
            if (nextRpc != null) {
                var drgAttMap = drgIdNetIdAttachment.get(nextRpc.getDrgId());
                if (drgAttMap != null) {
                    return drgAttMap.get(nextRpc.getId());
                }
            }
        }
        return null;
    }

    /**
     * Returns the overlap of the range with each of the VCN's IPv4 blocks, at most one entry per
     * block. The list is empty when the VCN has no blocks or none overlap.
     */
    private List<IP4Range> vcnIPv4Intersections(OciVcn vcn, IP4Range range) {
        if (vcn.getIp4Blocks() == null) {
            return Collections.emptyList(); // has no IPv4 blocks
        }

        var destRanges = new ArrayList<IP4Range>(vcn.getIp4Blocks().size());
        for (final IP4Range vcnBlock : vcn.getIp4Blocks()) {
            var dest = OciAgentUtils.intersection(range, vcnBlock);
            if (dest != null) {
                destRanges.add(dest);
            }
        }
        return destRanges;
    }

    /**
     * IPv6 twin of vcnIPv4Intersections, using the VCN's IPv6 blocks.
     */
    private List<IP6Range> vcnIPv6Intersections(OciVcn vcn, IP6Range range) {
        if (vcn.getIp6Blocks() == null) {
            return Collections.emptyList(); // has no IPv6 blocks
        }

        var destRanges = new ArrayList<IP6Range>(vcn.getIp6Blocks().size());
        for (final IP6Range vcnBlock : vcn.getIp6Blocks()) {
            var dest = OciAgentUtils.intersection(range, vcnBlock);
            if (dest != null) {
                destRanges.add(dest);
            }
        }
        return destRanges;
    }

    /**
     * Refuses a node when the path already holds 16 nodes, or when a node with the same id is
     * present, which marks a loop; the existing node is kept. On false the caller added nothing
     * and must not remove the id, since that would drop the earlier occurrence.
     */
    private static boolean addNodeToPath(Map<String, PathNode<?>> path, PathNode<?> nextHop) {
        if (path.size() >= MAX_DRG_DEPTH) {
            log.warn(appendPathTo(new StringBuilder().append("Route length too many hops "), path, nextHop));
            return false;
        }
        if (path.putIfAbsent(nextHop.getId(), nextHop) == null) {
            return true; // element is always insert at the end of map.
        }
        if (log.isDebugEnabled()) {
            log.debug(appendPathTo(new StringBuilder().append("Loop route"), path, nextHop));
        }
        return false; // loop build. Reject
    }

    /**
     * The destination VCN hash is printed as unsigned. lastHop is printed after the path nodes but
     * is never stored in the path.
     */
    private static CharSequence routeToCharSequence(OciVcn vcn, Object range, Map<String, PathNode<?>> path,
                                                    PathNode<?> lastHop) {
        final StringBuilder buf = new StringBuilder();
        buf.append("Route:");
        if (vcn != null) {
            buf.append(" destVcnIdHash=").append(Long.toUnsignedString(vcn.getVcnIdHash()));
        }
        if (range != null) {
            buf.append(" destBlock=").append(range);
        }
        return appendPathTo(buf, path, lastHop);
    }

    /**
     * Each path node is printed in insertion order followed by a comma, then the extra last hop
     * and the closing bracket.
     */
    private static StringBuilder appendPathTo(StringBuilder buf, Map<String, PathNode<?>> path, PathNode<?> lastHop) {
        buf.append(" path=[");
        path.forEach((tblId, node) -> node.appendTo(buf).append(','));
        return lastHop.appendTo(buf).append(']');
    }

}
