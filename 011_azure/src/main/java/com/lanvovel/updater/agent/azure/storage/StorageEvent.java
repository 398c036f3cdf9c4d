/*
 * Carries the fields of one storage queue event that the consumer uses to decide what to do with a
 * blob: the event type, the blob's resource path, the API that wrote it, the blob type and its
 * content length. Each field is a plain property filled through its setter, and toString writes
 * all five for log lines.
 */
package com.lanvovel.updater.agent.azure.storage;

/**
 * The fields of a storage queue event (Event Grid schema) that the consumer acts on.
 */
public class StorageEvent {

    private String type;
    private String resource;
    private String api;
    private String blobType;
    /**
     * The content length is 0 until setContentLength runs.
     */
    private long contentLength;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** The event's subject: /blobServices/default/containers/&lt;container&gt;/blobs/&lt;path&gt;. */
    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public String getApi() {
        return api;
    }

    public void setApi(String api) {
        this.api = api;
    }

    public String getBlobType() {
        return blobType;
    }

    public void setBlobType(String blobType) {
        this.blobType = blobType;
    }

    public long getContentLength() {
        return contentLength;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    @Override
    public String toString() {
        return "StorageEvent{type=" + type + " resource=" + resource + " api=" + api + " blobType=" + blobType
                + " contentLength=" + contentLength + '}';
    }
}
