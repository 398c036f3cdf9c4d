package com.lanvovel.updater.agent.snmp.tier;

import com.lanvovel.updater.agent.snmp.DeviceTier;
import com.lanvovel.updater.agent.snmp.SnmpHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The aggregation sets on the device tier: sets of tier candidates whose neighbour sets are similar,
 * together with the neighbours they all share.
 */
final class PeerGroups {

	private static final Log log = LogFactory.getLog(PeerGroups.class);

	// Minimum Jaccard similarity, in percent, of the neighbour sets of two devices.
	private static final int JACCARD_PERCENT = SnmpHelper.getSystemPercentProperty("snmpPeerGroupJaccardPercent", 60);

	// Smallest clique that is reported as a group.
	private static final int MIN_GROUP = 2;

	// The clique search of a component is given up once it has found this many cliques.
	private static final int MAX_CLIQUES = 60000;

	// Components with more devices than this are not searched for cliques at all.
	private static final int MAX_CLIQUE_SEARCH = 1500;

	/**
	 * Orders groups by their members in ascending id order, element by element; when one is a
	 * prefix of the other, the smaller set comes first. Example: {1,2} before {1,2,3}, and {1,2,5}
	 * before {1,3}.
	 */
	private static final Comparator<Group> BY_MEMBERS = (left, right) -> {
		var a = left.members().iterator();
		var b = right.members().iterator();
		while (a.hasNext() && b.hasNext()) {
			var cmp = Long.compare(a.next(), b.next());
			if (cmp != 0) {
				return cmp;
			}
		}
		return Integer.compare(left.members().size(), right.members().size());
	};

	/**
	 * An aggregation set: the member devices, and the neighbours which all of them share.
	 */
	record Group(NavigableSet<Long> members, NavigableSet<Long> shared) {
		@Override
		public String toString() {
			return describe(members) + " fronting " + describe(shared);
		}
	}

	/**
	 * The figures of one run, logged at INFO.
	 */
	private static final class Counts {
		private int candidates, pairs, pruned, qualified;
		private int components, decomposed, skipped, groups;
		private int admittedRouters, hostFacing, inverted;
	}

	private final List<Group> groups;
	private final Counts counts;

	private PeerGroups(List<Group> groups, Counts counts) {
		this.groups = groups;
		this.counts = counts;
	}

	static PeerGroups build(TopologyGraph graph, AccessDetector access) {
		var neighbours = candidateNeighbours(graph);
		if (neighbours.isEmpty()) {
			log.info("Device tier peer groups: no candidate devices");
			// EMPTY is returned here, so its zero counts are what get reported when there are no
			// candidates.
			return EMPTY;
		}
		var counts = new Counts();
		counts.candidates = neighbours.size();
		counts.admittedRouters = countRouters(graph, neighbours.navigableKeySet());
		var similar = similarity(neighbours, counts);
		var components = merge(similar);
		counts.components = components.size();

		var groups = new ArrayList<Group>(components.size());
		for (var members : components) {
			// A component made up only of access devices is turned around.
			if (facesHosts(members, graph, access)) {
				invert(members, neighbours, groups, counts);
			}
			else {
				// With the early stop, shared comes back empty once it can no longer outnumber the
				// members, so the test below fails.
				var shared = sharedNeighbours(members, neighbours, true);
				// Strictly more shared neighbours than members. Example: 2 members sharing 3
				// neighbours qualify, while 3 sharing 3 do not.
				if (members.size() < shared.size()) {
					groups.add(new Group(members, shared));
				}
				else {
					// The component as a whole does not qualify; look for the cliques inside it.
					decompose(members, similar, neighbours, groups, counts);
				}
			}
		}
		// Sorting makes the result independent of component and clique discovery order.
		groups.sort(BY_MEMBERS);

		counts.groups = groups.size();
		var result = new PeerGroups(List.copyOf(groups), counts);
		log.info("Device tier peer groups: " + result);
		return result;
	}

	static final PeerGroups EMPTY = new PeerGroups(List.of(), new Counts());

	List<Group> groups() {
		return groups;
	}

	boolean isEmpty() {
		return groups.isEmpty();
	}

	int size() {
		return groups.size();
	}

	int candidates() {
		return counts.candidates;
	}

	int pairs() {
		return counts.pairs;
	}

	int pruned() {
		return counts.pruned;
	}

	int qualified() {
		return counts.qualified;
	}

	int components() {
		return counts.components;
	}

	int decomposed() {
		return counts.decomposed;
	}

	int skipped() {
		return counts.skipped;
	}

	int hostFacing() {
		return counts.hostFacing;
	}

	int inverted() {
		return counts.inverted;
	}

	int admittedRouters() {
		return counts.admittedRouters;
	}

	@Override
	public String toString() {
		return "candidates=" + counts.candidates + " routers=" + counts.admittedRouters
				+ " pairs=" + counts.pairs + " pruned=" + counts.pruned + " qualified=" + counts.qualified
				+ " components=" + counts.components + " decomposed=" + counts.decomposed
				+ " skipped=" + counts.skipped + " hostFacing=" + counts.hostFacing
				+ " inverted=" + counts.inverted + " groups=" + counts.groups;
	}

	/**
	 * The number of candidates that are routers.
	 */
	private static int countRouters(TopologyGraph graph, NavigableSet<Long> candidates) {
		var routers = 0;
		for (var id : candidates) {
			var dev = graph.device(id);
			if (dev != null && DeviceTypes.matches(dev.getType(), DeviceTypes.ROUTER_TYPES)) {
				routers++;
			}
		}
		return routers;
	}

	/**
	 * Whether every device of the component is an access device.
	 */
	private static boolean facesHosts(NavigableSet<Long> members, TopologyGraph graph, AccessDetector access) {
		if (access == null) {
			return false;
		}
		for (var id : members) {
			var dev = graph.device(id);
			// A device missing from the graph counts as not an access device, so the component
			// stays unturned.
			if (dev == null || !access.isAccess(dev)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The host facing component with the swapped roles: the neighbours shared by all access devices
	 * become the {@code members}, and the access devices become the {@code shared}.
	 */
	private static void invert(NavigableSet<Long> members, NavigableMap<Long, NavigableSet<Long>> neighbours,
			List<Group> groups, Counts counts) {
		// There is no early stop here, since an inverted group needs fewer shared neighbours than
		// members, not more.
		var shared = sharedNeighbours(members, neighbours, false);
		counts.hostFacing++;
		// This mirrors the normal rule. Example: 4 access devices that all share the same 2
		// neighbours give the group of those 2 fronting the 4.
		if (!shared.isEmpty() && shared.size() < members.size()) {
			groups.add(new Group(shared, members));
			counts.inverted++;
		}
	}

	/**
	 * Every non-edge device whose tier follows from its position, mapped to its neighbours among those devices.
	 */
	static NavigableMap<Long, NavigableSet<Long>> candidateNeighbours(TopologyGraph graph) {
		var candidates = new TreeSet<Long>();
		for (var id : graph.deviceIds()) {
			var dev = graph.device(id);
			if ((dev.getTier() != DeviceTier.EDGE) && DeviceTypes.takesTierFromPosition(dev.getType())) {
				candidates.add(id);
			}
		}
		var neighbours = new TreeMap<Long, NavigableSet<Long>>();
		for (var id : candidates) {
			var own = new TreeSet<Long>();
			for (var far : graph.adjacent(id)) {
				// Only neighbours that are candidates themselves count.
				if (candidates.contains(far)) {
					own.add(far);
				}
			}
			neighbours.put(id, own);
		}
		return neighbours;
	}

	private static NavigableMap<Long, NavigableSet<Long>> similarity(NavigableMap<Long, NavigableSet<Long>> neighbours, Counts counts) {
		/*
		 * Only pairs which share at least one neighbour are compared, since the intersection is empty
		 * otherwise.
		 */
		var index = new TreeMap<Long, NavigableSet<Long>>();
		for (var e : neighbours.entrySet()) {
			for (var n : e.getValue()) {
				// Each neighbour maps to the candidates attached to it.
				index.computeIfAbsent(n, k -> new TreeSet<>()).add(e.getKey());
			}
		}
		var pairs = new TreeMap<Long, NavigableSet<Long>>();
		for (var attached : index.values()) {
			// Index sets are ascending, so each pair is keyed by its lower id. The TreeSet records
			// a pair once, however many neighbours it shares.
			var ordered = new ArrayList<>(attached);
			for (var i = 0; i < ordered.size(); i++) {
				for (var j = i + 1; j < ordered.size(); j++) {
					pairs.computeIfAbsent(ordered.get(i), k -> new TreeSet<>()).add(ordered.get(j));
				}
			}
		}

		var similar = new TreeMap<Long, NavigableSet<Long>>();
		for (var e : pairs.entrySet()) {
			var x = e.getKey();
			for (var y : e.getValue()) {
				counts.pairs++;
				if (qualifies(neighbours.get(x), neighbours.get(y), x, y, counts)) {
					counts.qualified++;
					similar.computeIfAbsent(x, k -> new TreeSet<>()).add(y);
					// Both directions are stored, so the similarity graph is symmetric.
					similar.computeIfAbsent(y, k -> new TreeSet<>()).add(x);
				}
			}
		}

		return similar;
	}

	/**
	 * Whether the neighbour sets of the two devices, each without the other device, reach the Jaccard threshold.
	 */
	private static boolean qualifies(NavigableSet<Long> nx, NavigableSet<Long> ny, long x, long y,
			Counts counts) {
		// Each device is left out of the other's set, so a direct link between them neither helps
		// nor hurts. Example: x has {y,a,b} and y has {x,a,b}, giving 2, 2, intersection 2 and 100
		// percent.
		var sizeA = nx.size() - (nx.contains(y) ? 1 : 0);
		var sizeB = ny.size() - (ny.contains(x) ? 1 : 0);

		/*
		 * The Jaccard index cannot exceed min/max of the set sizes, so pairs whose sizes differ
		 * too much are pruned without counting the intersection.
		 */
		var min = Math.min(sizeA, sizeB);
		var max = Math.max(sizeA, sizeB);
		// Integer arithmetic. Example at 60: sizes 2 and 5 give 200 < 300, so the pair is pruned.
		if (100 * min < JACCARD_PERCENT * max) {
			counts.pruned++;
			return false;
		}
		var intersection = sharedCount(nx, y, ny, x);
		var union = sizeA + sizeB - intersection;
		// Two devices with no other neighbours pass the pruning test, since 0 < 0 is false. They
		// are rejected here rather than divided by zero.
		if (union == 0) {
			return false;
		}
		// Example at 60: intersection 3 and union 5 give 300 >= 300, which qualifies.
		return 100 * intersection >= JACCARD_PERCENT * union;
	}

	/**
	 * The connected components of the similarity graph, found by union-find.
	 */
	private static List<NavigableSet<Long>> merge(NavigableMap<Long, NavigableSet<Long>> similar) {
		var parent = new HashMap<Long, Long>();
		// Only devices with at least one qualifying pair become vertices; all others belong to no
		// component.
		for (var id : similar.keySet()) {
			parent.put(id, id);
		}
		for (var e : similar.entrySet()) {
			for (var y : e.getValue()) {
				union(parent, e.getKey(), y);
			}
		}
		var byRoot = new TreeMap<Long, NavigableSet<Long>>();
		for (var id : similar.keySet()) {
			byRoot.computeIfAbsent(find(parent, id), k -> new TreeSet<>()).add(id);
		}
		return new ArrayList<>(byRoot.values());
	}

	private static long find(Map<Long, Long> parent, long id) {
		var root = id;
		while (parent.get(root) != root) {
			root = parent.get(root);
		}
		// Path compression.
		while (id != root) {
			var next = parent.get(id);
			parent.put(id, root);
			id = next;
		}
		return root;
	}

	private static void union(Map<Long, Long> parent, long x, long y) {
		var rootX = find(parent, x);
		var rootY = find(parent, y);
		if (rootX == rootY) {
			return;
		}

		// The smaller id becomes the root.
		if (rootX < rootY) {
			parent.put(rootY, rootX);
		}
		else {
			parent.put(rootX, rootY);
		}
	}

	/**
	 * Breaks a component into its maximal cliques and keeps those which share more neighbours than they have members.
	 */
	private static void decompose(NavigableSet<Long> members, NavigableMap<Long, NavigableSet<Long>> similar,
			NavigableMap<Long, NavigableSet<Long>> neighbours, List<Group> groups, Counts counts) {
		var cliques = maximalCliques(members, similar);
		// A null result means the search was abandoned, and no clique of this component is kept,
		// not even those already found.
		if (cliques == null) {
			counts.skipped++;
			log.info("Peer groups: " + members.size() + " devices resemble each other "
					+ (members.size() > MAX_CLIQUE_SEARCH ? "too widely to decompose - above "
							+ MAX_CLIQUE_SEARCH + " the search costs more than the answer is worth"
							: "in a way that yields more than " + MAX_CLIQUES + " overlapping sets, which is more than is worth searching")
					+ "; no aggregation set is reported for them");
			return;
		}
		counts.decomposed++;
		for (var clique : cliques) {
			if (clique.size() < MIN_GROUP) {
				continue;
			}
			var shared = sharedNeighbours(clique, neighbours, true);
			if (clique.size() < shared.size()) {
				groups.add(new Group(clique, shared));
			}
		}
	}

	/**
	 * All maximal cliques of the similarity graph among the given vertices.
	 *
	 * @return the cliques, or null when there are too many vertices or too many cliques.
	 */
	private static List<NavigableSet<Long>> maximalCliques(NavigableSet<Long> vertices,
			NavigableMap<Long, NavigableSet<Long>> similar) {
		if (vertices.size() > MAX_CLIQUE_SEARCH) {
			return null;
		}
		var cliques = new ArrayList<NavigableSet<Long>>();
		// Copies are passed because expand removes from candidates and adds to excluded.
		return expand(new TreeSet<>(), new TreeSet<>(vertices), new TreeSet<>(), similar, cliques) ? cliques : null;
	}

	/**
	 * Bron-Kerbosch with pivoting.
	 *
	 * @return {@code false} as soon as {@link #MAX_CLIQUES} cliques have been found.
	 */
	private static boolean expand(NavigableSet<Long> found, NavigableSet<Long> candidates,
			NavigableSet<Long> excluded, NavigableMap<Long, NavigableSet<Long>> similar,
			List<NavigableSet<Long>> cliques) {
		if (candidates.isEmpty() && excluded.isEmpty()) {
			cliques.add(new TreeSet<>(found));
			// The clique that reaches the limit is still added, but maximalCliques then discards
			// the whole list.
			return cliques.size() < MAX_CLIQUES;
		}

		var visit = new TreeSet<Long>(candidates);
		// Only candidates not adjacent to the pivot are branched on; the others are reached
		// through those branches.
		visit.removeAll(adjacentTo(pivot(candidates, excluded, similar), similar));

		for (var v : visit) {
			var around = adjacentTo(v, similar);
			found.add(v);
			var within = expand(found, intersect(candidates, around), intersect(excluded, around),
					similar, cliques);
			// found is shared down the recursion, so it must be restored before the next vertex.
			found.remove(v);
			if (!within) {
				return false;
			}
			// Moving v to excluded stops later branches from reporting the same clique again.
			// visit is a copy, so this does not disturb the loop.
			candidates.remove(v);
			excluded.add(v);
		}
		return true;
	}

	/**
	 * The vertex with the most neighbours among the candidates, ties going to the lowest id.
	 */
	private static long pivot(NavigableSet<Long> candidates, NavigableSet<Long> excluded,
			NavigableMap<Long, NavigableSet<Long>> similar) {
		long best = 0;
		// Starting at -1 lets the first vertex win even with zero candidate neighbours.
		var bestCount = -1;
		for (var side : List.of(candidates, excluded)) {
			for (var u : side) {
				var count = 0;
				for (var n : adjacentTo(u, similar)) {
					if (candidates.contains(n)) {
						count++;
					}
				}
				if (count > bestCount || (count == bestCount && u < best)) {
					bestCount = count;
					best = u;
				}
			}
		}
		return best;
	}

	private static NavigableSet<Long> adjacentTo(long id, NavigableMap<Long, NavigableSet<Long>> similar) {
		var around = similar.get(id);
		// Devices without any qualifying pair have no entry.
		return around != null ? around : Collections.emptyNavigableSet();
	}

	/**
	 * The intersection as a new set, stepping through both sorted sets together.
	 */
	static NavigableSet<Long> intersect(NavigableSet<Long> set, NavigableSet<Long> other) {
		var result = new TreeSet<Long>();
		if (set.isEmpty() || other.isEmpty()) {
			return result;
		}
		var left = set.iterator();
		var right = other.iterator();
		var a = left.next();
		var b = right.next();
		while (true) {
			var cmp = Long.compare(a, b);
			if (cmp == 0) {
				result.add(a);
				if (!left.hasNext() || !right.hasNext()) {
					break;
				}
				a = left.next();
				b = right.next();
			}
			else if (cmp < 0) {
				if (!left.hasNext()) {
					break;
				}
				a = left.next();
			}
			else {
				if (!right.hasNext()) {
					break;
				}
				b = right.next();
			}
		}
		return result;
	}

	/**
	 * The number of elements the two sets have in common, leaving out {@code skipLeft} from the left set
	 * and {@code skipRight} from the right set.
	 */
	static int sharedCount(NavigableSet<Long> left, long skipLeft, NavigableSet<Long> right, long skipRight) {
		var a = left.iterator();
		var b = right.iterator();
		var x = nextSkipping(a, skipLeft);
		var y = nextSkipping(b, skipRight);
		var shared = 0;
		while (x != null && y != null) {
			var cmp = Long.compare(x, y);
			if (cmp == 0) {
				shared++;
				x = nextSkipping(a, skipLeft);
				y = nextSkipping(b, skipRight);
			}
			else if (cmp < 0) {
				x = nextSkipping(a, skipLeft);
			}
			else {
				y = nextSkipping(b, skipRight);
			}
		}
		return shared;
	}

	/**
	 * Removes from {@code target} every element that is not in {@code other}.
	 */
	static void retainShared(NavigableSet<Long> target, NavigableSet<Long> other) {
		if (target.isEmpty()) {
			return;
		}
		if (other.isEmpty()) {
			target.clear();
			return;
		}
		var mine = target.iterator();
		var theirs = other.iterator();
		long a;
		long b;
		// If other runs out, b stays below every later a, and those elements are removed.
		b = theirs.next();
		while (mine.hasNext()) {
			a = mine.next();
			while (b < a && theirs.hasNext()) {
				b = theirs.next();
			}
			// Example: target {1,3,5} with other {3,4} leaves {3}.
			if (b != a) {
				mine.remove();
			}
		}
	}

	private static Long nextSkipping(Iterator<Long> it, long skip) {
		while (it.hasNext()) {
			var next = it.next();
			if (next != skip) {
				return next;
			}
		}
		// Null marks the end of the iterator.
		return null;
	}

	/**
	 * The neighbours shared by all members.
	 *
	 * @param stopWhenSmaller if {@code true}, an empty set is returned as soon as the shared neighbours
	 *        are no more than the members.
	 */
	private static NavigableSet<Long> sharedNeighbours(NavigableSet<Long> members, Map<Long, NavigableSet<Long>> neighbours,
			boolean stopWhenSmaller) {
		NavigableSet<Long> shared = null;
		for (var m : members) {
			var own = neighbours.get(m);
			if (shared == null) {
				// The first member's set is copied so retainShared never alters the neighbour map.
				shared = new TreeSet<>(own);
			}
			else {
				retainShared(shared, own);
				if (stopWhenSmaller && members.size() >= shared.size()) {
					// The returned empty set is immutable, and callers only compare its size.
					return Collections.emptyNavigableSet();
				}
			}
		}
		// No members gives an empty set.
		return shared != null ? shared : Collections.emptyNavigableSet();
	}

	private static String describe(Collection<Long> ids) {
		var joiner = new StringJoiner(",", "{", "}");
		for (var id : ids) {
			// Ids are logged in hexadecimal.
			joiner.add(Long.toHexString(id));
		}
		return joiner.toString();
	}
}
