package com.lanvovel.nf2sl.service.util;

import com.lanvovel.nf2sl.service.entity.SnmpCredentials;

import org.snmp4j.AbstractTarget;
import org.snmp4j.CommunityTarget;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthHMAC128SHA224;
import org.snmp4j.security.AuthHMAC192SHA256;
import org.snmp4j.security.AuthHMAC256SHA384;
import org.snmp4j.security.AuthHMAC384SHA512;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;

/**
 * snmp4j targets and USM users from the controller's SNMP credentials.
 */
public final class SnmpUtils {

    private SnmpUtils() {
    }

    /**
     * The community for v1/v2c, the user name for v3.
     */
    public static OctetString getSecurityName(SnmpCredentials cred) {
        String name = cred.getVersion() == SnmpConstants.version3 ? cred.getUserName() : cred.getCommunity();
        return new OctetString(name != null ? name : "");
    }

    public static Target<UdpAddress> buildTarget(SnmpCredentials cred, OctetString securityName, UdpAddress address,
            int retries, int timeoutMs) {
        AbstractTarget<UdpAddress> target;
        if (cred.getVersion() == SnmpConstants.version3) {
            target = new UserTarget<>();
            target.setSecurityLevel(cred.getSecurityLevel() != null ? cred.getSecurityLevel().getId()
                    : SecurityLevel.NOAUTH_NOPRIV);
            target.setSecurityName(securityName);
        } else {
            target = new CommunityTarget<>(address, securityName);
        }
        target.setAddress(address);
        target.setVersion(cred.getVersion());
        target.setRetries(retries);
        target.setTimeout(timeoutMs);
        return target;
    }

    /**
     * Adds the v3 user of the credentials to the USM; the protocols and passphrases that the
     * security level doesn't use are left out.
     */
    public static void registerUser(USM usm, SnmpCredentials cred) {
        int level = cred.getSecurityLevel() != null ? cred.getSecurityLevel().getId() : SecurityLevel.NOAUTH_NOPRIV;
        boolean auth = level >= SecurityLevel.AUTH_NOPRIV;
        boolean priv = level == SecurityLevel.AUTH_PRIV;
        OctetString user = new OctetString(cred.getUserName());
        usm.addUser(user, new UsmUser(user,
                auth ? authProtocol(cred.getAuthProtocol()) : null,
                auth ? new OctetString(cred.getAuthPassword()) : null,
                priv ? privProtocol(cred.getPrivProtocol()) : null,
                priv ? new OctetString(cred.getPrivPassword()) : null));
    }

    private static OID authProtocol(String name) {
        return switch (String.valueOf(name).toUpperCase()) {
            case "MD5" -> AuthMD5.ID;
            case "SHA", "SHA1" -> AuthSHA.ID;
            case "SHA224" -> AuthHMAC128SHA224.ID;
            case "SHA256" -> AuthHMAC192SHA256.ID;
            case "SHA384" -> AuthHMAC256SHA384.ID;
            case "SHA512" -> AuthHMAC384SHA512.ID;
            default -> throw new IllegalArgumentException("Unknown SNMP authentication protocol: " + name);
        };
    }

    private static OID privProtocol(String name) {
        return switch (String.valueOf(name).toUpperCase()) {
            case "DES" -> PrivDES.ID;
            case "3DES" -> Priv3DES.ID;
            case "AES", "AES128" -> PrivAES128.ID;
            case "AES192" -> PrivAES192.ID;
            case "AES256" -> PrivAES256.ID;
            default -> throw new IllegalArgumentException("Unknown SNMP privacy protocol: " + name);
        };
    }
}
