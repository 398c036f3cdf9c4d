/*
 * Mutable record describing one IP address and the instance, VPC, account and region it belongs
 * to. Most setters return this, so a record can be built in one chained expression from either
 * constructor. The string constructor also derives the IPv4 flag from the address. A duplicate
 * flag, left out of toString, is set separately and starts false.
 */
package com.lanvovel.updater.agent.aws.entity;

import com.lanvovel.updater.agent.aws.VpcUtils;

public class WLRecord
{
    private String account;
    private boolean ipv4;
    private String ipAddress;
    private String ipv4PublicAddress;
    private String instanceId;
    private String instanceName;
    private String region;
    private String ownerId;
    private String vpcId;
    private boolean active;
    private boolean duplicate = false;

    /**
     * Leaves every field null or false; the setters fill them in afterwards.
     */
    public WLRecord() {

    }

    /**
     * The ipv4 flag is derived only here, through VpcUtils.isIPv4. A later setIpAddress does not
     * recompute it, so setIpv4 must also be called if the address changes family.
     */
    public WLRecord(String ipAddress)
    {
        this.ipv4 = VpcUtils.isIPv4(ipAddress);
        this.ipAddress = ipAddress;
    }

    public String getAccount() {
        return account;
    }

    public boolean isIpv4() {
        return ipv4;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getIpv4PublicAddress() {
        return ipv4PublicAddress;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public String getRegion() {
        return region;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public boolean isActive() {
        return active;
    }

    public String getVpcId() {
        return vpcId;
    }

    public boolean isDuplicate() {
        return duplicate;
    }

    /**
     * Unlike the other setters this returns nothing, so it cannot be part of a chain.
     */
    public void setDuplicate(boolean duplicate) {
        this.duplicate = duplicate;
    }

    @Override
    public String toString() {
        // Omits the ipv4 and duplicate flags. instanceName is the only value quoted, so names with
        // spaces stay readable.
        return "{account=" + account +
                " ipAddress=" + ipAddress +
                " publicIp=" + ipv4PublicAddress +
                " instanceId=" + instanceId +
                " instanceName='" + instanceName + '\'' +
                " region=" + region +
                " ownerId=" + ownerId +
                " vpcId=" + vpcId +
                " active=" + active +
                '}';
    }

    /**
     * Each chaining setter returns this, for example new
     * WLRecord(ip).setRegion(r).setVpcId(v).setActive(true).
     */
    public WLRecord setAccount(String account) {
        this.account = account;
        return this;
    }

    public WLRecord setIpv4(boolean ipv4) {
        this.ipv4 = ipv4;
        return this;
    }

    public WLRecord setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
        return this;
    }

    public WLRecord setIpv4PublicAddress(String ipv4PublicAddress) {
        this.ipv4PublicAddress = ipv4PublicAddress;
        return this;
    }

    public WLRecord setInstanceId(String instanceId) {
        this.instanceId = instanceId;
        return this;
    }

    public WLRecord setInstanceName(String instanceName) {
        this.instanceName = instanceName;
        return this;
    }

    public WLRecord setRegion(String region) {
        this.region = region;
        return this;
    }

    public WLRecord setOwnerId(String ownerId) {
        this.ownerId = ownerId;
        return this;
    }

    public WLRecord setVpcId(String vpcId) {
        this.vpcId = vpcId;
        return this;
    }

    public WLRecord setActive(boolean active) {
        this.active = active;
        return this;
    }
}
