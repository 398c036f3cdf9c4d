/*
 * Derives a 64-bit SipHash-2-4 identifier for a discovered SNMP device, so one device maps to one
 * number across scans. computeId picks one of three keys. LLDP neighbours get a hash of chassis ID
 * and CDP device ID. A valid device with at least one strong property gets a hash of all its
 * properties from identityKey. Anything else gets a hash of the polled address and port. Strings
 * go into every hash through putString's tagged, length-prefixed encoding.
 */
package com.lanvovel.updater.agent.snmp;

import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.util.OptionalLong;

import org.apache.commons.lang3.StringUtils;

final class DeviceIdentity {

    // never change tag values, used for result calculation
    private static final int SYS_OBJECT_ID = 1;
    private static final int SYS_NAME = 2;
    private static final int SYS_LOCATION = 3;
    private static final int LLDP_CHASSIS_ID = 4;
    private static final int CDP_DEVICE_ID = 5;
    private static final int BRIDGE_ADDRESS = 6;
    private static final int PHYSICAL_MAC = 7;
    private static final int ENGINE_ID = 8;

    /**
     * Characters that may sit between octets of a chassis ID; isUsableChassisId ignores them along
     * with '0'.
     */
    private static final String CHASSIS_ID_SEPARATORS = ":-. ";

    private DeviceIdentity() {}

    static long computeId(SnmpDevice dev) {
        if (dev.isLldpNeighbor()) {
            // A neighbour with neither ID has nothing to tell it apart except its address, so it
            // falls back to addressId.
            return dev.getLldpChassisId() == null && dev.getCdpDeviceId() == null
                    ? addressId(dev)
                    : neighbourKey(dev);
        }
        if (!dev.isValid()) {
            return addressId(dev);
        }
        OptionalLong key = identityKey(dev);
        return key.isPresent() ? key.getAsLong() : addressId(dev);
    }

    static OptionalLong identityKey(SnmpDevice dev) {
        // the following check defines if we have any unique properties to build the strong device ID inside the hash
        boolean strong = StringUtils.isNotEmpty(dev.getEngineId())
                || isUsableChassisId(dev.getLldpChassisId())
                || StringUtils.isNotBlank(dev.getCdpDeviceId())
                || SnmpHelper.isValidMac(dev.getBaseBridgeAddress())
                || SnmpHelper.isValidMac(dev.getLowestPhysicalMac());

        // Every field is hashed, not only the strong ones, so devices sharing a strong value but
        // differing in name or location still get different keys.
        Hasher h = Hashing.sipHash24().newHasher();
        // An empty engine ID is turned into null, so empty and absent engine IDs hash the same.
        putString(h, ENGINE_ID, StringUtils.defaultIfEmpty(dev.getEngineId(), null));
        putString(h, SYS_OBJECT_ID, dev.getSysObjectId());
        putString(h, SYS_NAME, dev.getSysName());
        putString(h, SYS_LOCATION, dev.getSysLocation());
        putString(h, LLDP_CHASSIS_ID, dev.getLldpChassisId());
        putString(h, CDP_DEVICE_ID, dev.getCdpDeviceId());
        h.putInt(BRIDGE_ADDRESS).putLong(dev.getBaseBridgeAddress());
        h.putInt(PHYSICAL_MAC).putLong(dev.getLowestPhysicalMac());
        return strong
                ? OptionalLong.of(h.hash().asLong())
                : OptionalLong.empty();
    }

    // put nullable string, prevent possible collision when two fields have different values, but
    // concatenation of them produce the same bytes
    private static void putString(Hasher h, int tag, String value) {
        h.putInt(tag);
        if (value == null) {
            // -1 marks null so it differs from an empty string, which writes length 0; with
            // lengths in front, "ab"+"c" and "a"+"bc" give different streams.
            h.putInt(-1);
        } else {
            byte[] b = value.getBytes(StandardCharsets.UTF_8);
            h.putInt(b.length).putBytes(b);
        }
    }

    /**
     * Example: "00:00:00:00:00:00" is unusable, while "00:1b:00:00:00:01" is usable because of the
     * '1' and 'b'.
     */
    private static boolean isUsableChassisId(String chassisId) {
        if (StringUtils.isBlank(chassisId)) {
            return false;
        }
        for (int i = 0; i < chassisId.length(); i++) {
            char c = chassisId.charAt(i);
            if (c != '0' && CHASSIS_ID_SEPARATORS.indexOf(c) < 0) {
                return true;
            }
        }
        return false;
    }

    private static long neighbourKey(SnmpDevice dev) {
        Hasher h = Hashing.sipHash24().newHasher();
        putString(h, LLDP_CHASSIS_ID, dev.getLldpChassisId());
        putString(h, CDP_DEVICE_ID, dev.getCdpDeviceId());
        return h.hash().asLong();
    }

    /**
     * The port is part of the hash, so one host polled on two ports gets two IDs.
     */
    private static long addressId(SnmpDevice dev) {
        return Hashing.sipHash24().newHasher()
                .putBytes(dev.getAddressBytes())
                .putInt(dev.getPort())
                .hash().asLong();
    }

}
