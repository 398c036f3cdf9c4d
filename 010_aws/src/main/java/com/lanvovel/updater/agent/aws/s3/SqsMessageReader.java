/*
 * Walks the JSON body of an S3 event notification as a stream, one record at a time. Each hasNext
 * call scans forward to the next accepted record whose object key ends in .log.gz and keeps that
 * record's bucket name and key. getS3Object then derives the account and region from the key. The
 * read position and the current bucket and key are shared state, so hasNext and getS3Object must
 * be called alternately.
 */
package com.lanvovel.updater.agent.aws.s3;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.lanvovel.updater.agent.aws.entity.S3ObjectEntity;

import java.io.IOException;

import org.apache.commons.io.input.CharSequenceReader;
import org.apache.commons.lang3.StringUtils;

/**
 * Reads S3 event records from an SQS message body and returns the created S3 objects
 * <p>
 * Event source: aws:s3
 * Event name: ObjectCreated:
 * <p>
 * NOTE: Not thread-safe.
 */
public class SqsMessageReader implements AutoCloseable
{
    private static final String ACCOUNT_START_TAG = "AWSLogs/";
    private static final String REGION_START_TAG = "/vpcflowlogs/";

    private final JsonReader reader;

    private String bucketName;
    private String objectKey;

    public SqsMessageReader(String msg) throws IOException
    {
        this.reader = new JsonReader(new CharSequenceReader(msg));
        readBegin();
    }

    @Override
    public void close() throws IOException
    {
        reader.close();
    }

    public boolean hasNext() throws IOException
    {
        clean();

        // Stops as soon as a record yields both a bucket and a key; those stay set until the next
        // hasNext.
        while(reader.hasNext() && !found())
        {
            reader.beginObject();

            boolean invalid = false;
            int flag = 0;

            // Bit 0x1 marks the event source, 0x2 the event name and 0x4 the s3 block; scanning
            // stops once all three are set or a check fails.
            while(reader.hasNext() && flag != 0x7 && !invalid)
            {
                switch(reader.nextName())
                {
                    case "eventSource":
                        if("aws:s3".equals(nextString())) {
                            flag |= 0x01;
                        }
                        else invalid = true;
                    break;

                    case "eventName":
                    {
                        String eventName = nextString();
                        if(eventName != null && eventName.startsWith("ObjectCreated:")) {
                            flag |= 0x02;
                        }
                        else invalid = true;
                    }
                    break;

                    case "s3":
                        readS3();
                        // The s3 bit is set even when the bucket or key was rejected; such a
                        // record is not found, and the scan moves on to the next record.
                        flag |= 0x04;
                    break;

                    default: reader.skipValue();
                }
            }

            // Rejected records are cleared. The remaining fields of every record are skipped, so
            // endObject can close it.
            if(flag != 0x7 || invalid)
            {
                clean();
            }
            skip();

            reader.endObject();
        }

        return found();
    }

    public S3ObjectEntity getS3Object()
    {
        if(!found()) { return null; }

        // S3 object key format:
        // [prefix]/AWSLogs/[accountId]/vpcflowlogs/[region]/...

        int start = objectKey.indexOf(ACCOUNT_START_TAG);
        // Example: key logs/AWSLogs/111122223333/vpcflowlogs/eu-west-1/f.log.gz gives account
        // 111122223333 and region eu-west-1; a key lacking either tag, or the slash after a value,
        // yields null.
        if(start < 0) { return null; }

        int end = objectKey.indexOf('/', start + ACCOUNT_START_TAG.length());
        if(end <= 0) { return null; }

        final String account = objectKey.substring(start + ACCOUNT_START_TAG.length(), end);
        // The region tag is searched for only after the account, so it must follow it in the key.
        start = objectKey.indexOf(REGION_START_TAG, end);
        if(start < 0) { return null; }

        end = objectKey.indexOf('/', start + REGION_START_TAG.length());
        if(end <= 0) { return null; }

        final String region = objectKey.substring(start + REGION_START_TAG.length(), end);

        return new S3ObjectEntity(bucketName, objectKey, account, region);
    }

    private void readBegin() throws IOException
    {
        reader.beginObject();
        // Without a Records field the reader stops at the close of the top-level object, so
        // hasNext returns false at once.
        if(nextElement("Records")) {
            reader.beginArray();
        }
    }

    private void readS3() throws IOException
    {
        // Clears values left from an earlier s3 block, so a stale key is not paired with a new
        // bucket.
        clean();
        reader.beginObject();

        while(reader.hasNext() && !found())
        {
            switch(reader.nextName())
            {
                case "bucket": readBucket(); break;
                case "object": readObject(); break;
                default: reader.skipValue();
            }
        }

        skip();
        reader.endObject();
    }

    private void readBucket() throws IOException
    {
        reader.beginObject();

        // Only the first name field is used, and an empty name counts as absent.
        if(nextElement("name")) {
            this.bucketName = StringUtils.defaultIfEmpty(nextString(), null);
        }

        skip();
        reader.endObject();
    }

    private void readObject() throws IOException
    {
        reader.beginObject();

        if(nextElement("key"))
        {
            this.objectKey = nextString();
            // Keys not ending in .log.gz are dropped, so their record is never found.
            if(objectKey != null && !objectKey.endsWith(".log.gz")) {
                objectKey = null;
            }
        }

        skip();
        reader.endObject();
    }

    private boolean found() {
        return bucketName != null && objectKey != null;
    }

    private void clean()
    {
        bucketName = null;
        objectKey = null;
    }

    private String nextString() throws IOException
    {
        if(reader.peek() == JsonToken.NULL) {
            reader.nextNull(); return null;
        }

        return reader.nextString();
    }

    /**
     * Advances within the current object to the named field, skipping other values; returning
     * false leaves the reader at the object's end.
     */
    private boolean nextElement(String name) throws IOException
    {
        while(reader.hasNext())
        {
            if(name.equals(reader.nextName())) {
                return true;
            }

            reader.skipValue();
        }

        return false;
    }

    private void skip() throws IOException
    {
        while(reader.hasNext()) { reader.skipValue(); }
    }
}
