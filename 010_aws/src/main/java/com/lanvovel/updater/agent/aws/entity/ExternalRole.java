/*
 * Role ARN with an optional external id. An empty external id is stored as null, so callers only
 * need to check for null.
 */
package com.lanvovel.updater.agent.aws.entity;

import org.apache.commons.lang3.StringUtils;

public class ExternalRole {
    private final String roleArn;
    private final String externalId;

    public ExternalRole(String roleArn, String externalId) {
        this.roleArn = roleArn;
        this.externalId = StringUtils.defaultIfEmpty(externalId, null);
    }

    public String getRoleArn() {
        return roleArn;
    }

    public String getExternalId() {
        return externalId;
    }
}
