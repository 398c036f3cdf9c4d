package com.lanvovel.updater.agent.snmp.tier;

import java.util.Locale;
import java.util.Set;

/**
 * The device-type sets the tier engine decides by.
 */
public final class DeviceTypes {

    /**
     * Leaf endpoints - servers, storage, virtualization, wireless, printers,
     * power and management devices.
     */
    public static final Set<String> ENDPOINT = Set.of(
            "server",
            "storage",
            "virtualization",
            "wireless",
            "printer",
            "power",
            "management");

    /**
     * Devices that carry and route traffic.
     */
    public static final Set<String> ROUTING_CAPABLE = Set.of(
            "router",
            "gateway",
            "firewall",
            "security",
            "switch",
            "modular chassis");

    /** Pure-routing subset: gateways and explicit routers. */
    public static final Set<String> ROUTER_TYPES = Set.of(
            "router",
            "gateway");

    /**
     * Devices an uplink faces: routers on the L3 side, switches and chassis on
     * the L2 side.
     */
    public static final Set<String> UPLINK_PEER = Set.of(
            "router",
            "switch",
            "modular chassis");

    /**
     * Security and service appliances.
     */
    public static final Set<String> SERVICE = Set.of(
            "firewall",
            "security",
            "load balancer");

    /**
     * Routing-capable or service types.
     */
    public static boolean isInfrastructure(String deviceType) {
        // Firewall and security are in both sets. Load balancer counts only through SERVICE.
        return matches(deviceType, ROUTING_CAPABLE) || matches(deviceType, SERVICE);
    }

    /**
     * Routing-capable types that are not service appliances.
     */
    public static boolean takesTierFromPosition(String deviceType) {
        // This yields router, gateway, switch and modular chassis; firewall and security are
        // excluded because they are also service types.
        return matches(deviceType, ROUTING_CAPABLE) && !matches(deviceType, SERVICE);
    }

    private DeviceTypes() {
    }

    /** Case-insensitive membership; nulls and blanks never match. */
    public static boolean matches(String deviceType, Set<String> types) {
        if (deviceType == null) {
            return false;
        }
        // Entries are stored lowercase, so "  Router " matches. Locale.ROOT keeps lowercasing
        // independent of the default locale.
        String normalized = deviceType.trim().toLowerCase(Locale.ROOT);
        return !normalized.isEmpty() && types.contains(normalized);
    }
}
