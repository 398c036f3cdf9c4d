/*
 * State of one CloudWatch Logs group, keyed by a fixed name. The subscription ARN, monitored flag
 * and version can be changed; the ARN starts as null and the flag as false until they are set.
 */
package com.lanvovel.updater.agent.aws.entity;

public class CwlGroupEntity {
    private final String name;
    private String subscriptionArn;
    private boolean monitored;
    private int version;

    public CwlGroupEntity(String name, int version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getSubscriptionArn() {
        return subscriptionArn;
    }

    public void setSubscriptionArn(String subscriptionArn) {
        this.subscriptionArn = subscriptionArn;
    }

    public boolean isMonitored() {
        return monitored;
    }

    public void setMonitored(boolean monitored) {
        this.monitored = monitored;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
