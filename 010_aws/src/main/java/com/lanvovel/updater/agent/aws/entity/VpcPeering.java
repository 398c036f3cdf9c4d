/*
 * Immutable record of one VPC peering connection: its id, the requesting and accepting VPC ids,
 * and whether it is active.
 */
package com.lanvovel.updater.agent.aws.entity;

public class VpcPeering
{
    private final String id;
    private final String requesterVpcId;
    private final String accepterVpcId;
    private final boolean active;

    /**
     * No argument is checked, so null ids are stored as given.
     */
    public VpcPeering(String id, String requesterVpcId, String accepterVpcId, boolean active)
    {
        this.id = id;
        this.requesterVpcId = requesterVpcId;
        this.accepterVpcId = accepterVpcId;
        this.active = active;
    }

    public String getId() {
        return id;
    }

    public String getRequesterVpcId() {
        return requesterVpcId;
    }

    public String getAccepterVpcId() {
        return accepterVpcId;
    }

    public boolean isActive() {
        return active;
    }
}
