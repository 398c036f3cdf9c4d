/*
 * Resolves the region of an S3 bucket using the owning account's credentials. One S3 client per
 * account is built lazily from the credentials map and cached until close, which closes every
 * cached client. getBucketLocation returns the region, mapping an empty location constraint to
 * us-east-1, or returns null on any failure.
 */
package com.lanvovel.updater.agent.aws.s3;

import com.lanvovel.updater.agent.aws.entity.AwsCredProvider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.model.GetBucketLocationRequest;
import software.amazon.awssdk.utils.IoUtils;

/**
 * Detect S3 bucket region using account:bucket and AWS credentials
 */
public class S3RegionQualifier implements AutoCloseable
{
    private static final Log log = LogFactory.getLog(S3RegionQualifier.class);
    private final Map<String, AwsCredProvider> credentialsMap;
    private final Map<String, S3Client> clientMap = new ConcurrentHashMap<>();

    public S3RegionQualifier(Map<String, AwsCredProvider> credentialsMap)
    {
        this.credentialsMap = credentialsMap;
    }

    /**
     * Missing credentials throw an IllegalArgumentException and leave no map entry, so a later
     * call tries again; getBucketLocation turns the exception into null.
     */
    private S3Client getS3Client(String account)
    {
        return clientMap.computeIfAbsent(account, k -> {
            AwsCredProvider p = credentialsMap.get(k);

            if(p == null) {
                throw new IllegalArgumentException("AWS credentials not found for account: " + account);
            }

            final S3ClientBuilder bld = S3Client.builder()
                .credentialsProvider(p.getProvider());
            // Without a configured region, the SDK resolves the client's region through its
            // default lookup.
            if( p.getRegion() != null ) {
                bld.region(p.getRegion());
            }

            return bld.build();
        });
    }

    /**
     * Extracts bucket location
     * @param account account id
     * @param bucketName s3 bucket name
     * @return region name or null in the case when an error occurs
     */
    public String getBucketLocation(String account, String bucketName)
    {
        try {
            // expectedBucketOwner makes S3 reject the request when the bucket belongs to a
            // different account, which ends in a null result.
            final String region = getS3Client(account).getBucketLocation(GetBucketLocationRequest.builder()
                .bucket(bucketName).expectedBucketOwner(account).build())
                .locationConstraintAsString();

            if(log.isDebugEnabled()) {
                log.debug(account + ":" + bucketName + " region is " + region);
            }

            // S3 reports buckets in us-east-1 with an empty location constraint.
            return StringUtils.isEmpty(region) ? "us-east-1" : region;
        }
        catch(Exception e) {
            log.debug(account + ":" + bucketName + ": GetBucketLocation failed: " + e);
            return null;
        }
    }

    @Override
    public void close()
    {
        clientMap.forEach((a,c) -> IoUtils.closeQuietly(c, null));
    }
}
