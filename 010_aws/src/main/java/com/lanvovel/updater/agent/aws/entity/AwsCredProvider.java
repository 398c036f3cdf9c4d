/*
 * Pairs an AWS SDK credentials provider with the region it applies to. Both are fixed at
 * construction and returned as given.
 */
package com.lanvovel.updater.agent.aws.entity;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.regions.Region;

public class AwsCredProvider {
    private final AwsCredentialsProvider provider;
    private final Region region;

    public AwsCredProvider(AwsCredentialsProvider provider, Region region) {
        this.provider = provider;
        this.region = region;
    }

    public AwsCredentialsProvider getProvider() {
        return provider;
    }

    public Region getRegion() {
        return region;
    }
}
