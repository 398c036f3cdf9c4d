/*
 * Part of the Azure stand-in (not the real cloud): writes a flow-log blob the way Network Watcher
 * does, and puts the BlobCreated event on a storage queue the way an Event Grid subscription does.
 * The blob's records are committed one at a time, as the blocks '{"records":[' (12 bytes), each
 * record (from the second on with a leading comma), ']}' (2 bytes), and every commit gets its own
 * queue message (base64 of the Event Grid JSON, contentLength = the blob's length then).
 */
package com.lanvovel.stubs.azure;

import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.blob.specialized.BlockBlobClient;
import com.azure.storage.common.StorageSharedKeyCredential;
import com.azure.storage.queue.QueueClient;
import com.azure.storage.queue.QueueServiceClientBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class FlowLogPublisher {

    private final String account;
    private final StorageSharedKeyCredential credential;
    private final String endpointSuffix;

    public FlowLogPublisher(String account, String key, String endpointSuffix) {
        this.account = account;
        this.credential = new StorageSharedKeyCredential(account, key);
        this.endpointSuffix = endpointSuffix;
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> o = AzureStandIn.options(args);
        if (o.containsKey("truststore")) {
            System.setProperty("javax.net.ssl.trustStore", o.get("truststore"));
            System.setProperty("javax.net.ssl.trustStorePassword", o.getOrDefault("storepass", "changeit"));
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        }
        new FlowLogPublisher(o.getOrDefault("account", "devstoreaccount1"), o.get("key"), o.get("suffix"))
                .publish(o.get("container"), o.get("queue"), o.get("blob"), Path.of(o.get("file")), o.getOrDefault("event-blob-type", "BlockBlob"));
    }

    /**
     * @param eventBlobType the event's data.blobType (the blob itself is always a block blob)
     */
    public void publish(String container, String queueName, String blobName, Path file, String eventBlobType) throws IOException {
        BlobContainerClient containerClient = new BlobServiceClientBuilder().endpoint("https://" + account + ".blob" + endpointSuffix)
                .credential(credential).buildClient().getBlobContainerClient(container);
        containerClient.createIfNotExists();
        QueueClient queue = new QueueServiceClientBuilder().endpoint("https://" + account + ".queue" + endpointSuffix)
                .credential(credential).buildClient().getQueueClient(queueName);
        queue.createIfNotExists();
        BlockBlobClient blob = containerClient.getBlobClient(blobName).getBlockBlobClient();

        List<String> blocks = new ArrayList<>(List.of(stage(blob, "head", "{\"records\":[")));
        String tail = stage(blob, "tail", "]}");
        long length = 14;
        int i = 0;
        for (JsonElement record : JsonParser.parseString(Files.readString(file)).getAsJsonObject().getAsJsonArray("records")) {
            String text = (i > 0 ? "," : "") + record;
            blocks.add(stage(blob, String.format("%04d", ++i), text));
            length += text.getBytes(StandardCharsets.UTF_8).length;
            List<String> committed = new ArrayList<>(blocks);
            committed.add(tail);
            blob.commitBlockList(committed, true);
            queue.sendMessage(Base64.getEncoder().encodeToString(event(container, blobName, length, eventBlobType).getBytes(StandardCharsets.UTF_8)));
            System.out.println("committed " + committed.size() + " blocks of " + container + "/" + blobName + " (" + length
                    + " bytes) and queued its BlobCreated event on " + queueName);
        }
    }

    /** Stages the text as a block; returns its id (base64 of "blk-" and the name, one length for all). */
    private static String stage(BlockBlobClient blob, String name, String text) {
        String id = Base64.getEncoder().encodeToString(("blk-" + name).getBytes(StandardCharsets.US_ASCII));
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        blob.stageBlock(id, new ByteArrayInputStream(bytes), bytes.length);
        return id;
    }

    private String event(String container, String blobName, long length, String blobType) {
        JsonObject data = new JsonObject();
        data.addProperty("api", "PutBlockList");
        data.addProperty("requestId", UUID.randomUUID().toString());
        data.addProperty("contentType", "application/json");
        data.addProperty("contentLength", length);
        data.addProperty("blobType", blobType);
        data.addProperty("url", "https://" + account + ".blob" + endpointSuffix + "/" + container + "/" + blobName);
        JsonObject event = new JsonObject();
        event.addProperty("topic", "/subscriptions/lab/resourceGroups/lab/providers/Microsoft.Storage/storageAccounts/" + account);
        event.addProperty("subject", "/blobServices/default/containers/" + container + "/blobs/" + blobName);
        event.addProperty("eventType", "Microsoft.Storage.BlobCreated");
        event.addProperty("id", UUID.randomUUID().toString());
        event.add("data", data);
        event.addProperty("dataVersion", "");
        event.addProperty("metadataVersion", "1");
        event.addProperty("eventTime", Instant.now().toString());
        return event.toString();
    }
}
