/*
 * Read-only view of an EC2 network interface, together with the account and region it was found
 * under. Each accessor reads the SDK object on every call and turns empty strings into null, so
 * callers only need to test for null.
 */
package com.lanvovel.updater.agent.aws.entity;

import com.lanvovel.updater.agent.aws.VpcUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import software.amazon.awssdk.services.ec2.model.NetworkInterface;

public class AwsNetworkInterface {
    private final String account;
    private final String region;
    private final NetworkInterface eni;

    public AwsNetworkInterface(String account, String region, NetworkInterface eni) {
        this.account = account;
        this.region = region;
        this.eni = eni;
    }

    public String account() {
        return account;
    }

    public String region() {
        return region;
    }

    /**
     * Uses the Name tag when VpcUtils finds one, otherwise the interface description.
     */
    public String name() {
        String name = VpcUtils.getNameTag(eni.tagSet());
        return name != null ? name : eni.description();
    }

    public String vpcId() {
        return eni.vpcId();
    }

    public String ipv4Address() {
        return StringUtils.defaultIfEmpty(eni.privateIpAddress(), null);
    }

    /**
     * Null when the interface has no association or its public IP is empty.
     */
    public String ipv4PublicAddress() {
        return eni.association() != null ?
            StringUtils.defaultIfEmpty(eni.association().publicIp(), null) : null;
    }

    /**
     * Returns null, not an empty list, when the interface has no IPv6 entries. Entries with an
     * empty address are dropped, so the result can still be empty when every entry is blank.
     */
    public List<String> ipv6Addresses() {
        if (CollectionUtils.isNotEmpty(eni.ipv6Addresses())) {
            final List<String> ipv6List = new ArrayList<>(eni.ipv6Addresses().size());
            eni.ipv6Addresses().forEach(n -> {
                if (StringUtils.isNotEmpty(n.ipv6Address())) {
                    ipv6List.add(n.ipv6Address());
                }
            });
            return ipv6List;
        }
        return null;
    }

    public String ownerId() {
        return eni.ownerId();
    }
}
