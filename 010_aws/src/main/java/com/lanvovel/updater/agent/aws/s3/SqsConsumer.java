/*
 * Polls an SQS queue of S3 event notifications on its own thread and hands each message to an
 * executor. There, every created flow-log object the message names is passed to the S3 consumer.
 * Messages in flight are tracked by ID in a shared map, and a single scheduled thread regularly
 * extends their visibility timeout so they stay hidden from other receivers while processing runs.
 * Each message is deleted once processed. start must be called after construction to begin
 * polling; stop ends both the poll loop and the extension task, then logs statistics.
 */
package com.lanvovel.updater.agent.aws.s3;

import com.lanvovel.updater.agent.aws.entity.S3ObjectEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import software.amazon.awssdk.services.sqs.SqsClient;
import software.amazon.awssdk.services.sqs.model.ChangeMessageVisibilityBatchRequest;
import software.amazon.awssdk.services.sqs.model.ChangeMessageVisibilityBatchRequestEntry;
import software.amazon.awssdk.services.sqs.model.ChangeMessageVisibilityBatchResponse;
import software.amazon.awssdk.services.sqs.model.DeleteMessageRequest;
import software.amazon.awssdk.services.sqs.model.GetQueueAttributesRequest;
import software.amazon.awssdk.services.sqs.model.GetQueueAttributesResponse;
import software.amazon.awssdk.services.sqs.model.GetQueueUrlRequest;
import software.amazon.awssdk.services.sqs.model.Message;
import software.amazon.awssdk.services.sqs.model.QueueAttributeName;
import software.amazon.awssdk.services.sqs.model.ReceiveMessageRequest;
import software.amazon.awssdk.services.sqs.model.ReceiveMessageResponse;

public class SqsConsumer
{
    private static final Log log = LogFactory.getLog(SqsConsumer.class);
    /**
     * Ten is the most SQS returns per receive and accepts per visibility batch, so this value
     * sizes both.
     */
    private static final int MAX_SQS_MESSAGES = 10;
    /**
     * Seconds between visibility extensions, and also the amount added to each message on every
     * pass.
     */
    private static final int TIMEOUT = 60;

    private final String id;
    private final SqsClient sqsClient;
    private final String queueUrl;
    private final ExecutorService executor;
    private final S3ObjectConsumer s3Consumer;
    private final ScheduledExecutorService visibilityExecutor;

    private final Integer waitTimeSeconds;
    /**
     * Visibility timeout in seconds requested for every received message.
     */
    private final Integer visibilityTimeout = 180;
    private final AtomicBoolean started = new AtomicBoolean();
    /**
     * Messages being processed, keyed by message ID; the poll thread adds entries and they are
     * removed after deletion.
     */
    private final Map<String, MessageVisibility> messages = new ConcurrentHashMap<>();

    private final Thread t;

    /**
     * Resolves the queue URL and its long-poll wait time through SQS here, so a missing queue
     * makes construction throw.
     */
    public SqsConsumer(String id, ExecutorService executor, SqsClient sqsClient, String queueName,
                       S3ObjectConsumer s3Consumer)
    {
        // The queue name is appended to id; the result prefixes every log line and names the poll
        // thread.
        this.id = id + queueName;
        this.sqsClient = sqsClient;
        this.s3Consumer = s3Consumer;
        this.executor = executor;

        queueUrl = this.sqsClient.getQueueUrl(GetQueueUrlRequest.builder()
            .queueName(queueName).build()).queueUrl();
        waitTimeSeconds = getWaitTimeSeconds();

        log.info(this.id + " url=" + queueUrl + " waitTimeSeconds=" + waitTimeSeconds);

        t = new Thread(this::receiveMessages, "sqs:" + this.id);
        visibilityExecutor = Executors.newSingleThreadScheduledExecutor();
    }

    public void start()
    {
        started.set(true);

        t.start();
        // The first extension pass runs 30 s after start and then every 60 s.
        visibilityExecutor.scheduleAtFixedRate(this::updateVisibilityTimeout,
            TIMEOUT/2, TIMEOUT, TimeUnit.SECONDS);

        log.info(id + " sqs consumer is started");
    }

    public void stop()
    {
        started.set(false);

        // The interrupt wakes the poll thread from its sleeps so it sees started=false; the
        // message executor belongs to the caller and is left running.
        t.interrupt();
        visibilityExecutor.shutdown();

        log.info(id + " sqs consumer is stopped");
        printStat();
    }

    private void receiveMessages()
    {
        final ReceiveMessageRequest request = ReceiveMessageRequest.builder()
            .queueUrl(queueUrl).maxNumberOfMessages(MAX_SQS_MESSAGES)
            .visibilityTimeout(visibilityTimeout).waitTimeSeconds(waitTimeSeconds).build();

        while(started.get())
        {
            try {
                final ReceiveMessageResponse response = sqsClient.receiveMessage(request);

                if(response.hasMessages())
                {
                    for(Message m : response.messages())
                    {
                        if(log.isDebugEnabled()) {
                            log.debug(id + " new SQS message " + m.messageId());
                        }

                        // A repeated message ID replaces the stored message, so deletion and
                        // extension use the latest receipt handle, but the message is not
                        // dispatched a second time.
                        if(messages.put(m.messageId(), new MessageVisibility(m)) == null)
                        {
                            executor.execute(() -> onMessage(m));
                        }
                        else if(log.isDebugEnabled()) {
                            log.debug(id + " message with the same ID is already in the queue: " + m.messageId());
                        }
                    }

                    if(log.isDebugEnabled()) {
                        log.debug(id + " messages received " + response.messages().size());
                    }
                }
                else if(waitTimeSeconds == null) {
                    Thread.sleep(10_000);
                }
            }
            catch(InterruptedException ignore) { }
            catch(Throwable e) {
                // Errors while running are logged and retried after 5 s; once stopped, the loop
                // exits.
                if(started.get()) {
                    log.warn(id + " receiveMessage failed", e);
                    try { Thread.sleep(5_000); } catch(InterruptedException ignore) { }
                } else break;
            }
        }
    }

    private void onMessage(Message m)
    {
        // Messages dispatched after stop are skipped without deletion and stay in the map; SQS
        // makes them visible again once their timeout lapses.
        if(!started.get()) { return; }

        if(log.isDebugEnabled()) {
            if(log.isTraceEnabled()) {
                log.trace(id + " msg_id=" + m.messageId() + " body=" + m.body());
            }
            else {
                log.debug(id + " start process message " + m.messageId());
            }
        }

        try(SqsMessageReader reader = new SqsMessageReader(m.body()))
        {
            int cnt = 0;
            while(reader.hasNext()) {
                S3ObjectEntity obj = reader.getS3Object();
                if(obj == null) { continue; }

                // Objects whose key yields no account and region come back as null and are skipped
                // above.
                s3Consumer.consume(obj);
                ++cnt;
            }

            if(log.isDebugEnabled()) {
                log.debug(id + " process " + cnt + " objects for msg " + m.messageId());
            }
        }
        catch(Exception e) {
            log.warn(id + " SQS message read failed: " + m.messageId() + ": " + m.body() + ": " + e);
        }

        // The message is deleted whether or not reading succeeded, and a failed delete is retried
        // once after 100 ms.
        try {
            removeMessage(m);
        }
        catch(Exception e) {
            try {
                Thread.sleep(100);
                removeMessage(m);
            }
            catch(Exception e1) { log.warn(e1); }
        }
    }

    private void removeMessage(Message m)
    {
        MessageVisibility mv = messages.get(m.messageId());
        if(mv != null)
        {
            // Uses the stored message rather than the argument, because a duplicate receive may
            // have replaced it with a newer receipt handle.
            m = mv.msg;
            sqsClient.deleteMessage(DeleteMessageRequest.builder()
                .queueUrl(queueUrl)
                .receiptHandle(m.receiptHandle())
                .build());
            messages.remove(m.messageId());

            if(log.isDebugEnabled()) {
                log.debug(id + " remove message " + m.messageId());
            }
        }
    }

    private void updateVisibilityTimeout()
    {
        printStat();

        if(messages.isEmpty()) { return; }

        int reqId = 1;
        List<ChangeMessageVisibilityBatchRequestEntry> entries = new ArrayList<>(MAX_SQS_MESSAGES);

        for(MessageVisibility mv : messages.values())
        {
            if(!started.get()) { return; }

            // first pass only records the initial visibility timeout set on receive
            if(mv.visibilityTimeout == 0) {
                mv.visibilityTimeout = visibilityTimeout;
                continue;
            }
            // Each later pass adds 60 s: a message gets 180 when first seen, then 240, 300 and so
            // on, each sent as its new timeout.
            mv.visibilityTimeout += TIMEOUT;

            entries.add(ChangeMessageVisibilityBatchRequestEntry.builder()
                .id(String.valueOf(reqId++))
                .receiptHandle(mv.msg.receiptHandle())
                .visibilityTimeout(mv.visibilityTimeout)
                .build());

            // Full batches are sent at once because a batch request takes at most ten entries.
            if(entries.size() == MAX_SQS_MESSAGES) {
                changeVisibilityTimeout(entries);
                entries.clear();
            }
        }

        if(entries.size() > 0) {
            changeVisibilityTimeout(entries);
        }

        if(reqId > 0) {
            log.info(id + " change visibility for " + reqId + " entries");
        }

        if(log.isInfoEnabled()) {
            log.info(executor.toString());
        }
    }

    private void changeVisibilityTimeout(List<ChangeMessageVisibilityBatchRequestEntry> entries)
    {
        if(!started.get()) { return; }

        try {
            ChangeMessageVisibilityBatchResponse resp = sqsClient.changeMessageVisibilityBatch(
                ChangeMessageVisibilityBatchRequest.builder().queueUrl(queueUrl).entries(entries).build());

            // Partial batch failures are only logged; the messages that failed keep their previous
            // timeout.
            if(resp.hasFailed()) {
                log.warn(id + " change visibility failed=" + resp.failed().size() +
                    " success=" + (resp.hasSuccessful() ? resp.successful().size() : 0));
            }
        }
        catch(Exception e) {
            log.warn(id + " SQS message change visibility failed", e);
        }
    }

    /**
     * Reads the queue's ReceiveMessageWaitTimeSeconds and returns null when the attribute is
     * absent, unparsable, zero or negative, or when the call fails. Null leaves the request's wait
     * time unset and makes the poll loop sleep after empty receives.
     */
    private Integer getWaitTimeSeconds()
    {
        try {
            GetQueueAttributesResponse attResp = sqsClient.getQueueAttributes(GetQueueAttributesRequest.builder()
                .queueUrl(queueUrl)
                .attributeNames(QueueAttributeName.RECEIVE_MESSAGE_WAIT_TIME_SECONDS)
                .build());

            if(!attResp.hasAttributes()) { return null; }

            String attr = attResp.attributes().get(QueueAttributeName.RECEIVE_MESSAGE_WAIT_TIME_SECONDS);
            if(attr == null) { return null; }

            try {
                int waitTimeSec = Integer.parseInt(attr);
                if(waitTimeSec <= 0) { return null; }

                return waitTimeSec;
            }
            catch(NumberFormatException e) {
                log.warn(id + " WaitTimeSeconds parse failed: " + attr );
            }
        }
        catch(Throwable e) {
            log.warn(id + " " + QueueAttributeName.RECEIVE_MESSAGE_WAIT_TIME_SECONDS.toString() + " get failed", e);
        }

        return null;
    }

    private void printStat() {
        log.info(id + ": stat " + s3Consumer.getStatistics() + " sqs_msgs=" + messages.size());
    }

    /**
     * Pairs a received message with the visibility timeout last requested for it; 0 means the
     * extension task has not seen it yet.
     */
    private static class MessageVisibility
    {
        final Message msg;
        volatile int visibilityTimeout;

        private MessageVisibility(Message msg) { this.msg = msg; }
    }
}
