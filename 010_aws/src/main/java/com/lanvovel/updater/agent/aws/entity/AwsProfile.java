/*
 * Named static credentials with a region. The secret is kept as a char array, and the getter
 * returns that same array, so a caller that clears it also clears the profile's copy.
 */
package com.lanvovel.updater.agent.aws.entity;

import org.apache.commons.lang3.StringUtils;

import software.amazon.awssdk.regions.Region;

public class AwsProfile {
    private final String name;
    private final String accessKeyId;
    private final char[] secretAccessKey;
    private final Region region;

    public AwsProfile(String name, String accessKeyId, String secretAccessKey, String region) {
        this.name = name;
        this.accessKeyId = accessKeyId;
        // A null secret throws NullPointerException here.
        this.secretAccessKey = secretAccessKey.toCharArray();
        // An empty or null region defaults to US_EAST_1; any other string is passed to Region.of.
        this.region = StringUtils.isEmpty(region) ? Region.US_EAST_1 : Region.of(region);
    }

    public String getName() {
        return name;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public char[] getSecretAccessKey() {
        return secretAccessKey;
    }

    public Region getRegion() {
        return region;
    }
}
