/*
 * Points to one S3 object by bucket and key, along with the account and region it belongs to.
 * toString prints "bucket:key"; for example, bucket b and key k/x.log print "b:k/x.log".
 */
package com.lanvovel.updater.agent.aws.entity;

public class S3ObjectEntity {
    private final String bucketName;
    private final String objectKey;
    private final String account;
    private final String region;

    public S3ObjectEntity(String bucketName, String objectKey, String account, String region) {
        this.bucketName = bucketName;
        this.objectKey = objectKey;
        this.account = account;
        this.region = region;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getObjectKey() {
        return objectKey;
    }

    public String getAccount() {
        return account;
    }

    public String getRegion() {
        return region;
    }

    @Override
    public String toString() {
        return bucketName + ":" + objectKey;
    }
}
