/*
 * Kinds of route destination stored on Route. The AwsRoute and AwsRoute6 builders choose AMAZON or
 * OTHER from the destination id.
 */
package com.lanvovel.updater.agent.aws.entity;

public enum AwsResourceType {
    UNKNOWN,
    TGW,
    VPC,
    AMAZON,
    OTHER
}
