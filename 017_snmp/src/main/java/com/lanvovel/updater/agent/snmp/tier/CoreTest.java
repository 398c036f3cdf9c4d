package com.lanvovel.updater.agent.snmp.tier;

import com.lanvovel.updater.agent.snmp.Connection;
import com.lanvovel.updater.agent.snmp.DeviceTier;
import com.lanvovel.updater.agent.snmp.SnmpDevice;
import com.lanvovel.updater.agent.snmp.SnmpHelper;

import java.util.NavigableSet;

/**
 * Tells a core from a device that merely routes, using local evidence:
 * FHRP, resolved gateways, router types and routing between subnets.
 */
final class CoreTest {

    /**
     * The least number of distinct subnets a forwarding device must have to
     * count as routing between subnets.
     */
    private static final int MIN_ROUTED_SUBNETS = 2;

    /**
     * When set to a non-zero value the check whether another device already
     * claims the device's subnets is switched off.
     */
    private static final String DEMOTION_DISABLED_PROPERTY = "snmpDeviceTierFhrpDemotionDisabled";

    private CoreTest() {
    }

    /**
     * Tells whether the device proves itself a core by local evidence.
     *
     * @param dev    the candidate, unplaced
     * @param fhrp   the FHRP gateways read from every reachable device
     * @param routes the resolved gateways
     * @param views  the views of the device's component
     * @return true if local evidence proves this device a core
     */
    static boolean isBoundary(SnmpDevice dev,
                              FhrpGateways fhrp,
                              RouteGateways routes,
                              Views views)
    {
        // Outside the routed fabric an FHRP boundary is a core
        if (!views.isRouted(dev.getId()) && fhrp.isFhrpBoundary(dev)) {
            return true;
        }

        // Outside the routed fabric a resolved gateway is a core
        if (!views.isRouted(dev.getId()) && routes.isResolvedGateway(dev)) {
            return true;
        }

        // Router type alone counts only in a component with no routed fabric. Even then it yields
        // to another device that claims all the subnets this one terminates.
        if (views.noRoutedFabric() && isRouterByType(dev) && !contradicted(dev, fhrp, routes, views)) {
            return true;
        }

        // Otherwise a device outside the routed fabric that routes between subnets,
        // unless every subnet it terminates is claimed by another device
        return !views.isRouted(dev.getId())
               && routesBetweenSubnets(dev)
               && !contradicted(dev, fhrp, routes, views);
    }

    /**
     * Tells whether another device already claims every subnet this device
     * terminates.
     *
     * @param dev    the candidate device
     * @param fhrp   the FHRP gateways read from every reachable device
     * @param routes the resolved gateways
     * @param views  the views of the device's component
     * @return true to defer to the other device by not naming this one
     */
    private static boolean contradicted(SnmpDevice dev,
                                        FhrpGateways fhrp,
                                        RouteGateways routes,
                                        Views views)
    {
        // Any non-zero value makes contradicted() always false. The router-type and subnet-routing
        // routes then no longer defer to other devices.
        if (SnmpHelper.getSystemIntProperty(DEMOTION_DISABLED_PROPERTY, 0) != 0) {
            return false;
        }

        NavigableSet<String> subnets = Subnets.terminated(dev);
        // A device that terminates no subnet has nothing another device could claim, so it is
        // never deferred.
        if (subnets.isEmpty()) {
            return false;
        }
        
        // One unclaimed subnet is enough to keep the device. Terminating three subnets with two
        // claimed elsewhere gives false.
        for (String subnet : subnets) {
            if (!claimedByAnother(dev, subnet, fhrp, routes, views)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tells whether another device answers for this subnet.
     *
     * Four checks:
     * - FHRP runs on the subnet within the component, but not on the candidate
     * - the subnet's gateway within the component is another device
     * - the candidate routes the subnet through another device
     * - the candidate has a neighbor at an FHRP gateway address in the subnet
     *
     * @param dev    the candidate device
     * @param subnet the subnet it terminates
     * @param fhrp   the FHRP gateways read from every reachable device
     * @param routes the resolved gateways
     * @param views  the views of the device's component
     * @return true if the subnet is claimed by another device
     */
    private static boolean claimedByAnother(SnmpDevice dev,
                                            String subnet,
                                            FhrpGateways fhrp,
                                            RouteGateways routes,
                                            Views views)
    {
        // FHRP runs elsewhere in the component, not on the candidate
        if (!fhrp.runsFhrpOn(dev, subnet) && fhrp.runsFhrpWithin(subnet, views.members())) {
            return true;
        }

        // The subnet's gateway is another device
        Long gateway = routes.gatewayOf(subnet, views.members());
        // With no gateway found within the component, this check claims nothing and the later
        // checks decide.
        if (gateway != null && gateway != dev.getId()) {
            return true;
        }

        // The candidate routes the subnet through another device
        if (routes.routesThroughAnother(dev, subnet)) {
            return true;
        }
        
        // Points at an FHRP gateway address in the subnet
        return pointsAtGateway(dev, subnet, fhrp);
    }

    /**
     * Tells whether the device has a neighbor at an FHRP gateway address
     * inside the given subnet.
     *
     * @param dev    the candidate device
     * @param subnet the terminated subnet
     * @param fhrp   the FHRP gateway addresses read from every reachable device
     * @return true if a neighbor address is an FHRP gateway address in 'subnet'
     */
    private static boolean pointsAtGateway(SnmpDevice dev,
                                           String subnet,
                                           FhrpGateways fhrp)
    {
        // With no neighbors, or no FHRP gateway addresses at all, no neighbor can point at one.
        if (dev.getNeighbors() == null || fhrp.gatewayAddresses().isEmpty()) {
            return false;
        }
        for (Connection con : dev.getNeighbors()) {
            if (fhrp.isGatewayAddress(con.getDestAddress())
                    && Subnets.subnetContains(dev, subnet, con.getDestAddress()))
            {
                return true;
            }
        }
        return false;
    }


    /**
     * Tells whether the device type is a router.
     *
     * @param dev the device
     * @return true if the device type is a router type
     */
    static boolean isRouterByType(SnmpDevice dev)
    {
        return DeviceTypes.matches(dev.getType(), DeviceTypes.ROUTER_TYPES);
    }

    /**
     * Tells whether the device already has a tier other than CORE.
     *
     * @param dev the candidate device
     * @return true if the device carries a tier and it is not CORE
     */
    static boolean alreadyPlaced(SnmpDevice dev)
    {
        DeviceTier already = dev.getTier();
        
        // CORE does not count as placed, so a device already at CORE still passes as unplaced.
        return already != null && already != DeviceTier.CORE;
    }

    /**
     * Tells whether the device forwards and has two or more distinct subnets.
     *
     * @param dev the candidate device
     * @return true if the device routes between two or more subnets
     */
    static boolean routesBetweenSubnets(SnmpDevice dev)
    {
        // A single subnet is not enough; at least MIN_ROUTED_SUBNETS (2) distinct subnets are
        // needed. A device that does not forward never qualifies.
        return Subnets.forwards(dev) && Subnets.distinctCount(dev) >= MIN_ROUTED_SUBNETS;
    }
    
}
