/*
 * Expands a VPC route that targets a transit gateway into the VPC routes reachable through it,
 * following peered gateways recursively. A caller builds one walker over a map of gateways keyed
 * by id and calls a propagate method once per gateway route. It then reads the IPv4 and IPv6
 * lists, which grow across all those calls. At each hop the destination range narrows to its
 * overlap with the next table's route. A visited set of gateway ids stops cycles and is emptied
 * after every top-level call, so separate routes do not block each other.
 */
package com.lanvovel.updater.agent.aws;

import com.lanvovel.nf2sl.service.util.IP4Range;
import com.lanvovel.nf2sl.service.util.IP6Range;
import com.lanvovel.updater.agent.aws.entity.AwsResourceType;
import com.lanvovel.updater.agent.aws.entity.AwsRoute;
import com.lanvovel.updater.agent.aws.entity.AwsRoute6;
import com.lanvovel.updater.agent.aws.entity.TgwRouteTable;
import com.lanvovel.updater.agent.aws.entity.TransitGateway;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

final class TgwRoutesWalker
{
	private static final Log	log	= LogFactory.getLog(TgwRoutesWalker.class);

	/**
	 * These lists grow across every propagate call, and the getters hand back these same lists.
	 */
	private final List<AwsRoute>	routes;
	private final List<AwsRoute6>	routes6;
	private final Map<String, TransitGateway>	tgwMap;
	/**
	 * Gateway ids on the current walk: getTgwRouteTable fills it, and it is cleared when each
	 * top-level propagate call ends.
	 */
	private final Set<String>	tgwVisited	= new HashSet<>();

	TgwRoutesWalker(Map<String, TransitGateway> tgwMap)
	{
		this.routes = new ArrayList<>();
		this.routes6 = new ArrayList<>();
		this.tgwMap = tgwMap;
	}

	List<AwsRoute> getRoutes()
	{
		return routes;
	}

	List<AwsRoute6> getRoutes6()
	{
		return routes6;
	}

	/**
	 * Finds the gateway's route table attached to this VPC and adds its routes. It returns quietly
	 * when the gateway is unknown, has no table for the VPC, or was already visited.
	 */
	void propagateTransitGatewayRoutes(String vpcId, AwsRoute route)
	{
		assert(route.getDstResourceType() == AwsResourceType.TGW);
		try {
			TgwRouteTable tbl = getTgwRouteTable(vpcId, route.getDstResourceId());
			if (tbl == null) {
				return;
			}
			addTgwRoutes(vpcId, route.getRange(), tbl);
		}
		finally {
			// Clearing in finally leaves the set empty for the next route, even if the walk
			// throws.
			tgwVisited.clear();
		}
	}

	void propagateTransitGatewayRoutesIpv6(String vpcId, AwsRoute6 route)
	{
		assert(route.getDstResourceType() == AwsResourceType.TGW);
		try {
			TgwRouteTable tbl = getTgwRouteTable(vpcId, route.getDstResourceId());
			if (tbl == null) {
				return;
			}
			addTgwIpv6Routes(vpcId, route.getRange(), tbl);
		}
		finally {
			tgwVisited.clear();
		}
	}

	private void addTgwRoutes(String srcId, IP4Range range, TgwRouteTable tbl)
	{
		for (AwsRoute tgwRoute : tbl.getRoutes()) {
			// A route back to the resource the walk came from would loop, so it is dropped.
			if (StringUtils.equals(tgwRoute.getDstResourceId(), srcId)) {
				continue; // exclude source RT
			}
			IP4Range rangeIntersection = VpcUtils.rangesIntersection(range, tgwRoute.getRange());
			if (rangeIntersection == null) {
				continue;
			}

			if (tgwRoute.getDstResourceType() == AwsResourceType.VPC) {
				routes.add(AwsRoute.build(tgwRoute, rangeIntersection));
			}
			else if (tgwRoute.getDstResourceType() == AwsResourceType.TGW) {
				// The peer gateway's table is keyed by the current gateway id, and that id becomes
				// the source excluded in the recursive call.
				TgwRouteTable tgwPeeringTable = getTgwRouteTable(tbl.getTgwId(), tgwRoute.getDstResourceId());
				if (tgwPeeringTable != null) {
					addTgwRoutes(tbl.getTgwId(), rangeIntersection, tgwPeeringTable);
					// Removing the peer after its branch lets another branch reach it again, so
					// the set guards only the current path. The starting gateway stays in the set
					// until the top-level clear.
					tgwVisited.remove(tgwPeeringTable.getTgwId());
				}
			}
		}
	}

	/**
	 * IPv6 twin of addTgwRoutes, with the same exclusion, overlap and peering rules.
	 */
	private void addTgwIpv6Routes(String srcId, IP6Range range6, TgwRouteTable tbl)
	{
		for (AwsRoute6 tgwRoute : tbl.getRoutes6()) {
			if (StringUtils.equals(tgwRoute.getDstResourceId(), srcId)) {
				continue; // exclude source RT
			}
			IP6Range rangeIntersection = VpcUtils.rangesIntersection(range6, tgwRoute.getRange());
			if (rangeIntersection == null) {
				continue;
			}

			if (tgwRoute.getDstResourceType() == AwsResourceType.VPC) {
				routes6.add(AwsRoute6.build(tgwRoute, rangeIntersection));
			}
			else if (tgwRoute.getDstResourceType() == AwsResourceType.TGW) {
				TgwRouteTable tgwPeeringTable = getTgwRouteTable(tbl.getTgwId(), tgwRoute.getDstResourceId());
				if (tgwPeeringTable != null) {
					addTgwIpv6Routes(tbl.getTgwId(), rangeIntersection, tgwPeeringTable);
					tgwVisited.remove(tgwPeeringTable.getTgwId());
				}
			}
		}
	}

	/**
	 * The id is marked before the lookup, so a gateway that is missing or has no table stays
	 * marked and is not looked up again in this walk.
	 */
	private TgwRouteTable getTgwRouteTable(String resourceId, String tgwId)
	{
		if (!tgwVisited.add(tgwId)) {
			return null; // avoid repeated visits of the same TGW
		}
		TransitGateway tgw = tgwMap.get(tgwId);
		if (tgw == null) {
			log.debug("TGW not found " + tgwId);
			return null;
		}
		TgwRouteTable tbl = tgw.getRouteTableMap().get(resourceId);
		if (tbl == null) {
			log.debug("no TGW routes for " + resourceId);
			return null;
		}
		return tbl;
	}
}
