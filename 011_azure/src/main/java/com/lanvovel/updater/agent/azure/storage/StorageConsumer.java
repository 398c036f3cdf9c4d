/*
 * Consumes blob-created notifications from a storage queue, downloads the newest data block of
 * each committed flow-log blob and exports its records as IPFIX. A daemon thread polls the queue
 * in batches, filters the events and hands each accepted message to the supplied executor, which
 * runs onMessage to locate and read the block and exportIpfix to send its records. Accepted
 * messages stay in the shared messages map until removeMessage deletes them from the queue. A
 * single scheduled thread renews their visibility, drops messages renewed too often and logs
 * counters. Call build, then start once; stop sets the closed flag that every stage checks.
 */
package com.lanvovel.updater.agent.azure.storage;

import com.azure.core.credential.TokenCredential;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.blob.models.BlobRange;
import com.azure.storage.blob.models.Block;
import com.azure.storage.blob.models.BlockListType;
import com.azure.storage.blob.specialized.BlobInputStream;
import com.azure.storage.blob.specialized.BlockBlobClient;
import com.azure.storage.common.StorageSharedKeyCredential;
import com.azure.storage.queue.QueueClient;
import com.azure.storage.queue.QueueServiceClientBuilder;
import com.azure.storage.queue.models.QueueMessageItem;
import com.microsoft.azure.credentials.AzureTokenCredentials;
import com.lanvovel.flowlog.IExporterIPAware;
import com.lanvovel.flowlog.ILogExporter;
import com.lanvovel.flowlog.Statistics;
import com.lanvovel.ipfix.IpfixExporterWrapper;
import com.lanvovel.nf2sl.data.dto.LogLevel;
import com.lanvovel.updater.ILogService;
import com.lanvovel.updater.agent.AgentConfigurationException;
import com.lanvovel.updater.agent.FlowLogFormatException;
import com.lanvovel.updater.agent.azure.AzureAgentUtils;
import com.lanvovel.updater.agent.azure.NsgFlowLogV1Exporter;
import com.lanvovel.updater.agent.azure.NsgFlowLogV2Exporter;
import com.lanvovel.updater.agent.azure.entity.AzureFlowLog;
import com.lanvovel.updater.agent.azure.entity.StorageAccountConfig;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StorageConsumer {

    private static final Log log = LogFactory.getLog(StorageConsumer.class);

    private static final int MSG_BATCH_SIZE = 32;
    /**
     * Received messages stay hidden from other receivers for 300 seconds, and each renewal
     * restarts that window; renewing every 200 seconds keeps an in-flight message hidden.
     */
    private static final Duration MSG_VISIBILITY_TIMEOUT = Duration.ofSeconds(300);
    /**
     * Period of the visibility task; since it renews only on every second run, renewals come 200
     * seconds apart, below the 300-second timeout.
     */
    private static final int MSG_VISIBILITY_EXEC_TIMEOUT_SEC = 100;
    /**
     * Trace from extendCount 0: runs 2, 4, 6, 8 and 10 renew, run 11 raises the count to 11, and
     * run 12 sees 11 > 10 and removes the message, about 1200 seconds after tracking began.
     */
    private static final int MSG_VISIBILITY_MAX_EXTEND_CNT = 10;
    /**
     * Bounds of the polling backoff: the delay doubles after each empty or failed poll and is
     * capped at 30 seconds.
     */
    private static final long MSG_REQUEST_MIN_DELAY_MS = 1000;
    private static final long MSG_REQUEST_MAX_DELAY_MS = 30000;
    private static final long STAT_INTERVAL_SECS = 10;
    /**
     * Shared by all instances, so each consumer gets a distinct numeric prefix in its id and
     * thread name.
     */
    private static final AtomicInteger threadNumber = new AtomicInteger(1);

    private final String id;
    private final String accountName;
    private final ExecutorService executor;
    private final ScheduledExecutorService systemExecutor;
    private final IpfixExporterWrapper exporter;
    private final IExporterIPAware<AzureFlowLog> expIpAware;
    private final ILogService logService;
    private final QueueClient queue;
    private final BlobServiceClient client;
    private final QueueMessageParser queueMsgParser;
    private final Thread queueThread;
    /**
     * Read and written only by the queue thread, so it needs no synchronization.
     */
    private long requestDelayMilliseconds = MSG_REQUEST_MIN_DELAY_MS;
    /**
     * Messages handed to workers, keyed by message id. The queue thread adds entries, workers and
     * the visibility task remove them, and the visibility task rewrites their pop receipts.
     */
    private final Map<String, MessageVisibility> messages = new ConcurrentHashMap<>();

    /**
     * Counters below are only reported by printStat; statV1 and statV2 accumulate per-block
     * exporter results.
     */
    private final Statistics statV1 = new Statistics();
    private final Statistics statV2 = new Statistics();
    private final AtomicLong processedMessages = new AtomicLong();
    private final AtomicLong scheduledMessages = new AtomicLong();
    private final AtomicLong extendedMessages = new AtomicLong();
    private final AtomicLong deadMessages = new AtomicLong();

    private final AtomicBoolean closed = new AtomicBoolean();

    private StorageConsumer(Builder bld) {
        var conf = bld.storageConfig;
        // For example, the first consumer created for account "A" and queue "Q" gets id "1:A:Q".
        this.id = threadNumber.getAndIncrement() + ":" + conf.getName() + ":" + conf.getQueueName();
        this.accountName = conf.getName();
        this.executor = bld.executor;
        this.exporter = bld.exporter;
        this.expIpAware = bld.expIpAware;
        this.logService = bld.logService;
        this.queueMsgParser = bld.queueMessageParser;
        log.debug(id + " initializing...");
        try {
            // Credentials are required even when a key is configured, because the endpoint suffix
            // comes from their environment; the formats assume the suffix starts with a dot.
            String storageSuffix = bld.credentials.environment().storageEndpointSuffix();
            BlobServiceClientBuilder blobBld = new BlobServiceClientBuilder()
                    .endpoint(String.format(Locale.ROOT, "https://%s.blob%s", accountName, storageSuffix));
            QueueServiceClientBuilder queueBld = new QueueServiceClientBuilder()
                    .endpoint(String.format(Locale.ROOT, "https://%s.queue%s", accountName, storageSuffix));
            // A non-empty key selects shared-key auth; otherwise a token credential is derived,
            // and a null result is rejected as a configuration error.
            if (StringUtils.isEmpty(conf.getKey())) {
                TokenCredential credential = AzureAgentUtils.toTokenCredential(bld.credentials);
                if (credential == null) {
                    throw new IllegalArgumentException("Key not provided for storage account: " + accountName);
                }
                log.info(id + ": use access token: " + credential.getClass().getSimpleName());
                blobBld.credential(credential);
                queueBld.credential(credential);
            } else {
                log.info(id + ": use access key");
                var credentials = new StorageSharedKeyCredential(accountName, conf.getKey());
                blobBld.credential(credentials);
                queueBld.credential(credentials);
            }
            this.client = blobBld.buildClient();
            this.queue = queueBld.buildClient().getQueueClient(conf.getQueueName());
        } catch (Exception e) {
            log.warn(id + ": Storage Queue consumer init failed", e);
            throw new AgentConfigurationException(LogLevel.ERROR,
                    String.format("Storage account: %s. Queue: %s. Consumer configuration failed: %s",
                            conf.getName(), conf.getQueueName(), e));
        }
        // The thread is only created here and starts in start(); daemon status keeps it from
        // holding the JVM open.
        this.queueThread = new Thread(this::retrieveQueueMessages, "thread-" + id);
        this.queueThread.setDaemon(true);
        this.systemExecutor = Executors.newSingleThreadScheduledExecutor();
    }

    public String getId() {
        return id;
    }

    public String getAccountName() {
        return accountName;
    }

    /**
     * Must run once after construction; a second call would make Thread.start throw. The first
     * visibility run comes after 100 seconds, the first statistics print after 10.
     */
    public void start() {
        queueThread.start();
        systemExecutor.scheduleAtFixedRate(this::updateVisibilityTimeout,
                MSG_VISIBILITY_EXEC_TIMEOUT_SEC, MSG_VISIBILITY_EXEC_TIMEOUT_SEC, TimeUnit.SECONDS);
        systemExecutor.scheduleAtFixedRate(this::printStat, STAT_INTERVAL_SECS, STAT_INTERVAL_SECS, TimeUnit.SECONDS);
        log.info(id + ": storage consumer is started");
    }

    /**
     * Called to gracefully stop the consumer.
     * <p>Stops polling the queue and initiates the shutdown sequence. In particular,
     * the main consuming thread will be interrupted.
     */
    public void stop() {
        // The flag is set before interrupting, so the queue thread sees it when the interrupt ends
        // its sleep or request. The worker executor is not shut down here; messages still in
        // flight stay undeleted and reappear in the queue after their timeout.
        closed.set(true);
        systemExecutor.shutdownNow();
        log.debug(id + ": Storage Queue consumer interrupting...");
        queueThread.interrupt();
    }

    /**
     * Retrieves messages from the queue.
     */
    private void retrieveQueueMessages() {
        log.info(id + ": Storage Queue consumer started");
        while (!closed.get()) {
            try {
                // Each message received here stays hidden for 300 seconds unless it is deleted or
                // renewed.
                Iterable<QueueMessageItem> messages = queue.receiveMessages(MSG_BATCH_SIZE, MSG_VISIBILITY_TIMEOUT, null, null);
                int cnt = 0;
                for (QueueMessageItem msg : messages) {
                    try {
                        String msgContent = getMessageContent(msg);
                        if (log.isTraceEnabled()) {
                            log.trace(id + ": msg_id=" + msg.getMessageId() + " content=" + msgContent);
                        }
                        StorageEvent event = queueMsgParser.parse(msgContent);
                        if (event != null) {
                            if (log.isTraceEnabled()) {
                                log.trace(id + ": msg_id=" + msg.getMessageId() + " " + event);
                            }
                            // Only block-blob creations committed with PutBlockList, named .json
                            // and longer than 14 bytes qualify. validateEntries expects a 12-byte
                            // first block and a 2-byte last block, so 14 bytes or fewer leaves no
                            // data block.
                            if ("Microsoft.Storage.BlobCreated".equals(event.getType()) &&
                                    "BlockBlob".equals(event.getBlobType()) &&
                                    event.getContentLength() > 14 &&
                                    event.getResource().endsWith(".json") &&
                                    "PutBlockList".equals(event.getApi())) {
                                MessageVisibility mv = new MessageVisibility(msg);
                                // If the id is already in flight, no second task is scheduled, but
                                // put still replaces the entry with the newer message and its pop
                                // receipt and resets its renewal count.
                                if (this.messages.put(msg.getMessageId(), mv) == null) {
                                    scheduledMessages.getAndIncrement();
                                    executor.execute(() -> onMessage(event, msg));
                                } else {
                                    log.warn(id + ": duplicate msg_id=" + msg.getMessageId());
                                }
                                cnt++;
                                // Accepted messages skip the deletion below; their worker deletes
                                // them when done.
                                continue;
                            } else if (log.isDebugEnabled()) {
                                log.debug(id + ": skip msg_id=" + msg.getMessageId() + " " + event);
                            }
                        }
                    } catch (FlowLogFormatException e) {
                        if (log.isDebugEnabled()) {
                            log.warn(id + ": event parse failed: " + getMessageText(msg), e);
                        } else {
                            log.warn(id + ": event parse failed: " + e);
                        }
                    }
                    // Rejected, unparsable or null-parsed messages are deleted at once so they are
                    // not redelivered.
                    queue.deleteMessage(msg.getMessageId(), msg.getPopReceipt());
                }
                // Any accepted message resets the backoff and polls again without sleeping.
                if (cnt > 0) {
                    requestDelayMilliseconds = MSG_REQUEST_MIN_DELAY_MS;
                    continue;
                }
            } catch (Throwable e) {
                // During shutdown the interrupt usually makes the request fail, so the failure is
                // logged quietly and the loop ends.
                if (closed.get()) {
                    log.info(id + ": queue retrieve messages failed: " + e);
                    break;
                } else {
                    log.warn(id + ": queue retrieve messages failed", e);
                    logService.warn(500, "azure.storage.queue.failed", new Object[]{accountName, queue.getQueueName(), e});
                }
            }
            // Example: after a reset to 1000, the next empty poll sleeps 2000, then 4000, 8000,
            // 16000, and 30000 from then on.
            requestDelayMilliseconds = Math.min(requestDelayMilliseconds * 2, MSG_REQUEST_MAX_DELAY_MS);
            try {
                Thread.sleep(requestDelayMilliseconds);
            } catch (InterruptedException e) {
                log.debug(id + ": interrupted");
            }
        }
        log.info(id + ": Storage Queue consumer stopped");
    }

    /**
     * Bodies are first decoded as Base64 text; if decoding fails, the raw body text is returned
     * unchanged.
     */
    private String getMessageContent(QueueMessageItem msg) {
        try {
            return new String(Base64.getDecoder().decode(getMessageText(msg)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            log.warn(id + ": base64 decoder failed: " + e.getMessage());
        }
        return getMessageText(msg);
    }

    /**
     * Retrieves blob with logs and exports it to collector.
     *
     * @param msg queue message to process
     */
    private void onMessage(StorageEvent event, QueueMessageItem msg) {
        if (closed.get()) {
            return;
        }
        if (log.isTraceEnabled()) {
            log.trace(id + ": on message " + msg.getMessageId());
        }
        // Defaults to true so every early return and failure deletes the message in the finally
        // block; only the shutdown checks clear it, leaving the message for redelivery.
        boolean deleteMsg = true;
        try {
            // For a resource such as ".../containers/c/blobs/a/b.json", the container is "c" and
            // the blob name is "a/b.json"; missing markers give an empty name, and the message is
            // deleted.
            String containerName = findContainerName(event.getResource());
            if (StringUtils.isEmpty(containerName)) {
                return;
            }
            String resourceId = findResource(event.getResource());
            if (StringUtils.isEmpty(resourceId)) {
                return;
            }
            BlobContainerClient container = client.getBlobContainerClient(containerName);
            BlockBlobClient blob = container.getBlobClient(resourceId).getBlockBlobClient();
            List<Block> entries = blob.listBlocks(BlockListType.COMMITTED).getCommittedBlocks();
            if (!validateEntries(event, msg, entries)) {
                return;
            }
            // Finds the first block whose end reaches contentLength and steps back one. Example:
            // sizes [12, 100, 50, 2] with contentLength 164 stop at index 3 (offset 164), pick
            // index 2, and reset offset to 164 - 2 - 50 = 112, the start of that block.
            long offset = 0;
            Block entry = null;
            for (int i = 0; i < entries.size(); i++) {
                long size = entries.get(i).getSizeLong();
                offset += size;
                if (offset < event.getContentLength()) {
                    continue;
                }
                // Another example: the same blocks with contentLength 114 stop at index 2 (offset
                // 162) and pick index 1 at offset 162 - 50 - 100 = 12.
                i--;
                // Index 0 is the 12-byte first block and is never chosen. When the stop falls at
                // index 0 or 1, or no block reaches contentLength, entry stays null.
                if (i > 0) {
                    entry = entries.get(i);
                    offset -= size + entry.getSizeLong();
                    if (log.isDebugEnabled()) {
                        log.debug(id + ": msg=" + msg.getMessageId() + " resourceId=" + resourceId +
                                " entries=" + entries.size() + " entry_idx=" + i + " entry_id=" + entry.getName() +
                                " entry_size=" + entry.getSizeLong() + " offset=" + offset +
                                " contentLength=" + event.getContentLength());
                    }
                }
                break;
            }
            if (entry == null) {
                log.warn(id + ": msg=" + msg.getMessageId() + " block not found: " + event);
                return;
            }
            // The chosen block must lie after the first byte and end within contentLength;
            // otherwise the message is dropped.
            if (offset == 0 || offset + entry.getSizeLong() > event.getContentLength()) {
                log.warn(id + ": msg=" + msg.getMessageId() + " invalid offset/entry/contentLength: " + event);
                return;
            }
            // Checked before and after the download so a stopping consumer neither reads nor
            // exports, and the message stays in the queue.
            if (closed.get()) {
                deleteMsg = false;
                return;
            }
            // The int cast assumes a block fits in an array. IOUtils.read stops when the buffer is
            // full or the stream ends, so length can be smaller than the block size.
            byte[] buf = new byte[(int) entry.getSizeLong()];
            int length;
            try (BlobInputStream input = blob.openInputStream(new BlobRange(offset, entry.getSizeLong()), null)) {
                length = IOUtils.read(input, buf);
            }
            if (closed.get()) {
                deleteMsg = false;
                return;
            }
            exportIpfix(msg, buf, length);
        } catch (Throwable e) {
            log.warn(id + ": onMessage failed: " + msg.getMessageId() + " " + event, e);
            if (!closed.get()) {
                logService.warn(500, "azure.blob.read.failed", new Object[]{event.getResource(), e});
            }
        } finally {
            if (deleteMsg) {
                try {
                    removeMessage(msg);
                } catch (Throwable e) {
                    log.warn(id + ": delete failed: " + event, e);
                }
            }
        }
    }

    /**
     * The template is sent before each block's records. Fresh exporters per call give per-message
     * record counts; version 1 goes to the V1 exporter and any other version to V2.
     */
    private void exportIpfix(QueueMessageItem msg, byte[] buf, int length) {
        this.exporter.sendTemplate();
        ILogExporter<AzureFlowLog> exporterV1 = new NsgFlowLogV1Exporter(this.exporter, expIpAware);
        ILogExporter<AzureFlowLog> exporterV2 = new NsgFlowLogV2Exporter(this.exporter, expIpAware);
        try (FlowLogReader flReader = new FlowLogReader(buf, length)) {
            AzureFlowLog flowLog;
            while ((flowLog = flReader.read()) != null) {
                if (flowLog.getVersion() == 1) {
                    exporterV1.export(flowLog);
                } else {
                    exporterV2.export(flowLog);
                }
            }
        } catch (FlowLogFormatException e) {
            if (log.isDebugEnabled()) {
                log.warn(id + ": flow logs parse failed: " + msg.getMessageId(), e);
            } else {
                log.warn(id + ": flow logs parse failed: " + e.getMessage());
            }
            if (log.isDebugEnabled()) {
                log.debug(id + ": invalid block: msg=" + msg.getMessageId() +
                        " content=" + new String(buf, 0, length, StandardCharsets.UTF_8));
            }
        } finally {
            exporterV1.flush();
            exporterV2.flush();
            statV1.update(exporterV1);
            statV2.update(exporterV2);
            processedMessages.getAndIncrement();
            if (log.isDebugEnabled()) {
                log.debug(id + ": msg=" + msg.getMessageId() + " v1=" + exporterV1.getRecordsCount() + " v2=" + exporterV2.getRecordsCount());
            }
        }
    }

    /**
     * Needs at least three blocks, the first of 12 bytes and the last of 2. For example, [12, 2]
     * fails the count and [12, 80, 3] fails the sizes; either way the caller deletes the message.
     */
    private boolean validateEntries(StorageEvent event, QueueMessageItem msg, List<Block> entries) {
        if (entries.size() > 2) {
            if (entries.get(0).getSizeLong() == 12 &&
                    entries.get(entries.size() - 1).getSizeLong() == 2) {
                if (log.isTraceEnabled()) {
                    log.trace(id + ": msg=" + msg.getMessageId() + " entries=" + entries.size());
                }
                return true;
            } else if (log.isDebugEnabled()) {
                log.debug(id + ": msg=" + msg.getMessageId() + " unexpected first/last entries size: " + event);
            }
        } else {
            log.warn(id + ": unexpected block entries count: " + event);
        }
        return false;
    }

    /**
     * Uses the map's message rather than the argument because it holds the latest pop receipt
     * after renewals or a duplicate receipt. With no entry, such as after dead-lettering, nothing
     * is deleted.
     */
    private void removeMessage(QueueMessageItem m) {
        MessageVisibility mv = messages.get(m.getMessageId());
        if (mv != null) {
            m = mv.msg;
            // Deleting before removing the entry means a failed delete leaves the message tracked,
            // so the visibility task keeps renewing it until it is dead-lettered.
            queue.deleteMessage(m.getMessageId(), m.getPopReceipt());
            messages.remove(m.getMessageId());
            if (log.isDebugEnabled()) {
                log.debug(id + ": remove msg=" + m.getMessageId());
            }
        }
    }

    /**
     * Each renewal invalidates the previous pop receipt, so the returned receipt is stored on the
     * tracked message for later renewals and the final delete. A dead-lettered message may still
     * be in use by a worker, whose later removeMessage then finds no entry.
     */
    private void updateVisibilityTimeout() {
        for (Map.Entry<String, MessageVisibility> entry : messages.entrySet()) {
            if (closed.get()) {
                return;
            }
            MessageVisibility mv = entry.getValue();
            try {
                if (mv.extendCount > MSG_VISIBILITY_MAX_EXTEND_CNT) {
                    try {
                        deadMessages.getAndIncrement();
                        log.info(id + ": remove dead letter: " + mv.msg.getMessageId());
                        removeMessage(mv.msg);
                    } catch (Exception e) {
                        log.warn(id + ": remove message failed: " + mv.msg.getMessageId(), e);
                    }
                } else {
                    // one extend per two intervals
                    if (mv.extendCount % 2 > 0) {
                        log.info(id + ": update visibility for message: " + mv.msg.getMessageId());
                        mv.msg.setPopReceipt(queue.updateMessage(mv.msg.getMessageId(), mv.msg.getPopReceipt(), null, MSG_VISIBILITY_TIMEOUT).getPopReceipt());
                        extendedMessages.getAndIncrement();
                    }
                    mv.extendCount++;
                }
            } catch (Exception e) {
                log.warn(id + ": update visibility: " + mv.msg.getMessageId(), e);
            }
        }
    }

    /**
     * "in" counts scheduled messages, "out" counts exportIpfix calls, "timeout" counts renewals,
     * "dead" counts dead-lettered messages and "queue" is the current in-flight count.
     */
    public void printStat() {
        log.info(id + ": stat v1 " + statV1);
        log.info(id + ": stat v2 " + statV2);
        log.info(id + ": msgs stat: in=" + scheduledMessages.get() +
                " out=" + processedMessages.get() +
                " timeout=" + extendedMessages.get() +
                " dead=" + deadMessages.get() +
                " queue=" + messages.size());
    }

    private static String findContainerName(String resource) {
        return StringUtils.substringBetween(resource, "/containers/", "/blobs/");
    }

    private static String findResource(String resource) {
        // Returns an empty string when "/blobs/" is absent, which onMessage treats as nothing to
        // read.
        return StringUtils.substringAfter(resource, "/blobs/");
    }

    /**
     * Returns null when the message has no body.
     */
    private static String getMessageText(QueueMessageItem msg) {
        return msg.getBody() != null ? msg.getBody().toString() : null;
    }

    /**
     * Ties a received message to its renewal count; the scheduled thread alone changes extendCount
     * and the pop receipt.
     */
    private static class MessageVisibility {

        final QueueMessageItem msg;
        int extendCount;

        private MessageVisibility(QueueMessageItem msg) {
            this.msg = msg;
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Setters return nothing, so calls cannot be chained. build only supplies a default parser;
     * the other fields are used unchecked by the constructor.
     */
    public static class Builder {

        private AzureTokenCredentials credentials;
        private StorageAccountConfig storageConfig;
        private ExecutorService executor;
        private IpfixExporterWrapper exporter;
        private ILogService logService;
        private IExporterIPAware<AzureFlowLog> expIpAware;
        private QueueMessageParser queueMessageParser;

        public Builder() {
        }

        public void setCredentials(AzureTokenCredentials credentials) {
            this.credentials = credentials;
        }

        public void setStorageConfig(StorageAccountConfig storageConfig) {
            this.storageConfig = storageConfig;
        }

        public void setExecutor(ExecutorService executor) {
            this.executor = executor;
        }

        public void setExporter(IpfixExporterWrapper exporter) {
            this.exporter = exporter;
        }

        public void setLogService(ILogService logService) {
            this.logService = logService;
        }

        public void setExpIpAware(IExporterIPAware<AzureFlowLog> expIpAware) {
            this.expIpAware = expIpAware;
        }

        public void setQueueMessageParser(QueueMessageParser queueMessageParser) {
            this.queueMessageParser = queueMessageParser;
        }

        public StorageConsumer build() {
            if (queueMessageParser == null) {
                queueMessageParser = new QueueMessageParser();
            }
            return new StorageConsumer(this);
        }
    }
}
