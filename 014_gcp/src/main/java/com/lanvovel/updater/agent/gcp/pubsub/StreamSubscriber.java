/*
 * Keeps one Pub/Sub StreamingPull stream open on a fixed channel affinity and manages the life of
 * its messages. Each response is wrapped into a queue that MessagesConsumer reads; the consumer
 * reports results back through ack() and nack(). Those calls only buffer the ack ids. A job
 * running every 500 ms sends the buffered acks and turns nacks into a deadline of 0. A second job
 * running every 60 seconds extends the deadlines of messages still waiting in the queue. While the
 * started flag is set, the stream is reopened after it completes or fails with a retryable error.
 * stop() clears the flag, closes the stream and releases whatever is left.
 */
package com.lanvovel.updater.agent.gcp.pubsub;

import com.google.api.gax.grpc.GrpcCallContext;
import com.google.api.gax.rpc.ApiException;
import com.google.api.gax.rpc.ClientStream;
import com.google.api.gax.rpc.ResponseObserver;
import com.google.api.gax.rpc.StreamController;
import com.google.cloud.pubsub.v1.stub.SubscriberStub;
import com.google.common.collect.Lists;
import com.google.pubsub.v1.AcknowledgeRequest;
import com.google.pubsub.v1.ModifyAckDeadlineRequest;
import com.google.pubsub.v1.ReceivedMessage;
import com.google.pubsub.v1.StreamingPullRequest;
import com.google.pubsub.v1.StreamingPullResponse;
import com.lanvovel.nf2sl.service.concurrent.NamedThreadFactory;
import com.lanvovel.updater.ILogService;
import com.lanvovel.updater.agent.gcp.IFlowLogExporterBuilder;

import io.grpc.Status;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StreamSubscriber implements IAckProcessor {
    private static final Log log = LogFactory.getLog(StreamSubscriber.class);
    /**
     * This is the number of stream responses requested from the server at a time under manual flow
     * control.
     */
    private static final int MSG_BATCH_SIZE = 96;
    private static final long RECONNECT_MS = 100L;
    private static final long ACK_DELAY_MS = 500L;
    /**
     * Ack and deadline lists are split into requests of at most this many ids: 2500 ids become
     * three requests of 1000, 1000 and 500.
     */
    private static final int MAX_ACKS = 1000;
    private static final int ACK_TIMEOUT_SEC = 60;
    /**
     * The stream asks for a 180-second deadline, and extendDeadline runs every ACK_TIMEOUT_SEC (60
     * s), so a message still waiting is renewed well before its deadline runs out.
     */
    private static final int ACK_DEADLINE_SEC = 180;
    private final String subscription;
    private final SubscriberStub subStub;
    private final int channelAffinity;
    private final Object pendingAcksLock = new Object();
    private final Object pendingNacksLock = new Object();
    /**
     * sendAcks swaps these lists for new ones under the lock, so consumer threads calling ack/nack
     * are blocked only for the swap, not for the network calls.
     */
    private List<String> pendingAcks = new ArrayList<>();
    private List<String> pendingNacks = new ArrayList<>();
    /**
     * The queue is shared with MessagesConsumer, which takes messages from it; stop() and
     * extendDeadline also remove entries from it.
     */
    private final Queue<MessageWrapper> receivedMessages = new ConcurrentLinkedQueue<>();
    /**
     * This holds the size of the last extension list and is used to presize the next one.
     */
    private volatile int ackExtensionSize;
    private final MessagesConsumer messagesConsumer;
    private final ScheduledExecutorService systemExecutor;
    private final ILogService logService;
    private ScheduledFuture<?> ackJob;
    private ScheduledFuture<?> modifyAckJob;
    /**
     * These counters are updated only in sendAcks and feed the periodic summary log line.
     */
    private int sumAcks;
    private int sumNacks;
    private int ackIter;
    private final AtomicBoolean started = new AtomicBoolean();
    /**
     * The same client id is sent on every stream this instance opens, including reconnects.
     */
    private final String clientId = UUID.randomUUID().toString();
    /**
     * Access is guarded by this object's monitor: init() is synchronized, and stop() uses a
     * synchronized block.
     */
    private ClientStream<StreamingPullRequest> clientStream;

    public StreamSubscriber(String subscription,
                            SubscriberStub subStub,
                            int channelAffinity,
                            IFlowLogExporterBuilder flowLogExpBuilder,
                            int concurrency,
                            ScheduledExecutorService systemExecutor,
                            ILogService logService) {
        this.subscription = subscription;
        this.subStub = subStub;
        this.channelAffinity = channelAffinity;
        this.systemExecutor = systemExecutor;
        this.logService = logService;
        messagesConsumer = new MessagesConsumer(
                channelAffinity,
                receivedMessages,
                this,
                flowLogExpBuilder,
                new NamedThreadFactory("gcp-stream-" + channelAffinity + "-"),
                concurrency);
    }

    /**
     * The flag must be set before init(), because init() does nothing while the subscriber is not
     * started. The consumer starts before the stream opens so that queued messages have a reader.
     */
    public void start() {
        log.debug(channelAffinity + ": starting");
        started.set(true);
        messagesConsumer.start();
        init();
        this.ackJob = systemExecutor.scheduleWithFixedDelay(
                this::sendAcks, ACK_DELAY_MS, ACK_DELAY_MS, TimeUnit.MILLISECONDS);
        this.modifyAckJob = systemExecutor.scheduleWithFixedDelay(
                this::extendDeadline, ACK_TIMEOUT_SEC, ACK_TIMEOUT_SEC, TimeUnit.SECONDS);
    }

    public void stop() {
        log.debug(channelAffinity + ": stopping");
        // Clearing the flag first keeps the onError/onComplete callbacks triggered by the
        // cancellation from reconnecting, and makes extendDeadline return early.
        started.set(false);
        synchronized(this) {
            if (clientStream != null) {
                try {
                    clientStream.closeSendWithError(Status.CANCELLED.asException());
                    clientStream = null;
                    log.debug(channelAffinity + ": clientStream is closed");
                } catch (Exception e) {
                    log.warn(channelAffinity + ": clientStream close failed", e);
                }
            }
            log.debug(channelAffinity + ": cancel ack job");
            if (ackJob != null) {
                ackJob.cancel(false);
            }
            log.debug(channelAffinity + ": cancel ack deadline modifier job");
            if (modifyAckJob != null) {
                modifyAckJob.cancel(false);
            }
            // Once the consumer is stopped, the following sendAcks flushes the acks and nacks it
            // has already recorded.
            messagesConsumer.stop();

            try {
                log.debug(channelAffinity + ": sending acks and nacks...");
                sendAcks();
            } catch (Exception e) {
                log.warn(channelAffinity + ": send acks/nacks failed", e);
            }

            try {
                if (log.isDebugEnabled()) {
                    log.debug(channelAffinity + ": sending nacks for non processed messages: " +
                                receivedMessages.size());
                }
                // Messages still queued get a deadline of 0, which releases them for redelivery
                // instead of waiting for their 180-second deadline to expire.
                if (receivedMessages.size() > 0) {
                    List<String> nacks = new ArrayList<>(receivedMessages.size());
                    receivedMessages.forEach(m -> nacks.add(m.getAckId()));
                    receivedMessages.clear();
                    modifyAckDeadline(nacks, 0);
                }
            } catch (Exception e) {
                log.warn(channelAffinity + ": send nacks failed", e);
            }
        }
    }

    /**
     * A new response observer and a new split call are created for each connection. The first
     * request names the subscription, the stream deadline and the client id; the stream is
     * published only after that send succeeds.
     */
    private synchronized void init() {
        if (!isAlive()) {
            return;
        }
        log.info(channelAffinity + ": initializing stream subscriber");
        ResponseObserver<StreamingPullResponse> responseConsumer = new StreamConsumer();
        ClientStream<StreamingPullRequest> initClientStream = subStub
                .streamingPullCallable()
                .splitCall(
                    responseConsumer,
                    GrpcCallContext.createDefault()
                            .withChannelAffinity(channelAffinity));
        initClientStream.send(StreamingPullRequest.newBuilder()
                .setSubscription(subscription)
                .setStreamAckDeadlineSeconds(ACK_DEADLINE_SEC)
                .setClientId(clientId)
                .build());
        this.clientStream = initClientStream;
    }

    private boolean isAlive() {
        return started.get();
    }

    @Override
    public void ack(String ackId) {
        synchronized(pendingAcksLock) {
            pendingAcks.add(ackId);
        }
    }

    @Override
    public void nack(String ackId) {
        synchronized(pendingNacksLock) {
            pendingNacks.add(ackId);
        }
    }

    /**
     * The acknowledge calls are sent as futures that are never awaited, so a failed ack is not
     * seen here. Nacks are sent as a deadline change to 0.
     */
    private void sendAcks() {
        final List<String> acks;
        synchronized(pendingAcksLock) {
            acks = pendingAcks;
            pendingAcks = new ArrayList<>(acks.size());
        }
        sumAcks += acks.size();
        if (acks.size() > 0) {
            for(List<String> subList: Lists.partition(acks, MAX_ACKS)) {
                subStub
                    .acknowledgeCallable()
                    .futureCall(AcknowledgeRequest.newBuilder()
                            .setSubscription(subscription)
                            .addAllAckIds(subList)
                            .build());
            }
            if (log.isDebugEnabled()) {
                log.debug(channelAffinity + ": sent acks: " + acks.size());
            }
        }
        final List<String> nacks;
        synchronized(pendingNacksLock) {
            nacks = pendingNacks;
            pendingNacks = new ArrayList<>(nacks.size());
        }
        sumNacks += nacks.size();
        if (nacks.size() > 0) {
            modifyAckDeadline(nacks, 0);
            if (log.isDebugEnabled() && nacks.size() > 0) {
                log.debug(channelAffinity + ": sent nacks: " + nacks.size());
            }
        }

        // Every 20th run (about 10 seconds at the 500 ms delay) logs the totals and resets them;
        // the final call from stop() also counts as a run.
        if (++ackIter >= 20) {
            log.info(String.format("%d: acks=%d nacks=%d queue=%d",
                    channelAffinity, sumAcks, sumNacks, receivedMessages.size()));
            sumAcks = sumNacks = ackIter = 0;
        }

    }

    /**
     * getAndIncrementDeadlineCounter returns the count before incrementing it. A message seen here
     * for the first time returns 0 and is left alone, because it arrived within the last period.
     * Later passes return 1, 2, and so on, and those messages get their deadline extended to 180
     * seconds. Once the count reaches MessageWrapper.MAX_ACK_EXTENSIONS, the message is removed
     * from the queue with neither an ack nor a nack.
     */
    private void extendDeadline() {
        if (!isAlive()) {
            return;
        }
        messagesConsumer.stat();
        List<String> extend = ackExtensionSize > 10 ? new ArrayList<String>(ackExtensionSize) :
                new ArrayList<String>();
        // messages waiting too many periods are dropped; the others that already waited get a longer deadline
        receivedMessages.removeIf(m -> {
            int i = m.getAndIncrementDeadlineCounter();
            if (i >= MessageWrapper.MAX_ACK_EXTENSIONS) {
                return true;
            }
            if (i > 0) {
                extend.add(m.getAckId());
            }
            return false;
        });
        this.ackExtensionSize = extend.size();
        if (this.ackExtensionSize > 0) {
            log.info(channelAffinity + ": modify deadline: " + this.ackExtensionSize);
            modifyAckDeadline(extend, ACK_DEADLINE_SEC);
        }
        if (log.isDebugEnabled()) {
            log.debug(channelAffinity + ": queue=" +  receivedMessages.size());
        }
    }

    /**
     * A deadline of 0 acts as a nack, and a deadline of ACK_DEADLINE_SEC acts as an extension; as
     * with acks, the futures are not awaited.
     */
    private void modifyAckDeadline(List<String> acks, int deadlineSec) {
        for(List<String> subList: Lists.partition(acks, MAX_ACKS)) {
            subStub
                .modifyAckDeadlineCallable()
                .futureCall(ModifyAckDeadlineRequest.newBuilder()
                        .setSubscription(subscription)
                        .addAllAckIds(subList)
                        .setAckDeadlineSeconds(deadlineSec)
                        .build());
        }
    }

    /**
     * A new instance is made for each connection. Its active flag is cleared on error or
     * completion, so a late response on a finished stream does not request more messages.
     */
    private class StreamConsumer implements ResponseObserver<StreamingPullResponse> {
        private final AtomicBoolean active = new AtomicBoolean();
        private StreamController controller;

        @Override
        public void onStart(StreamController controller) {
            log.info(channelAffinity + ": start stream consumer");
            active.set(true);
            this.controller = controller;
            // Automatic flow control is off, so the server sends only what request() allows;
            // onResponse asks for the next batch after queueing each response.
            controller.disableAutoInboundFlowControl();
            controller.request(MSG_BATCH_SIZE);
        }

        @Override
        public void onResponse(StreamingPullResponse response) {
            if (log.isDebugEnabled()) {
                log.debug(channelAffinity + ": consume " +
                        response.getReceivedMessagesList().size());
            }
            for (ReceivedMessage m: response.getReceivedMessagesList()) {
                receivedMessages.offer(new MessageWrapper(m));
            }
            // The consumer is signalled after the whole response has been queued.
            messagesConsumer.notifyMessages();
            if (isAlive() && active.get()) {
                try {
                    controller.request(MSG_BATCH_SIZE);
                } catch (Exception e) {
                    log.warn(channelAffinity + ": stream request failed", e);
                }
            }
        }

        @Override
        public void onError(Throwable t) {
            // After stop() has cleared the flag, the error caused by the cancellation is only
            // logged. Otherwise a retryable error reopens the stream after 100 ms on the shared
            // pool. Any other error is reported to the log service with code 500, and this stream
            // stays closed.
            active.set(false);
            if (!isAlive()) {
                log.info(channelAffinity + ": stream consumer error: " + t);
                return;
            }
            if (log.isTraceEnabled()) {
                log.warn(channelAffinity + ": stream consumer error", t);
            } else {
                log.warn(channelAffinity + ": stream consumer error: " + t);
            }
            if (isRetryable(t)) {
                systemExecutor.schedule(
                    StreamSubscriber.this::init, RECONNECT_MS, TimeUnit.MILLISECONDS);
            } else {
                log.error(channelAffinity + ": stream recovery aborted");
                logService.warn(500, "gcp.subscriber.aborted", new Object[]{channelAffinity, t});
            }
        }

        @Override
        public void onComplete() {
            // A normal completion while still started reopens the stream right away, with no
            // delay.
            active.set(false);
            log.info(channelAffinity + ": stream consumer complete");
            if (isAlive()) {
                init();
            }
        }
    }

    /**
     * Errors that are not ApiException are always retried. UNAVAILABLE is retried unless its
     * message contains "Server shutdownNow invoked". The six codes listed are retried, and any
     * other code falls through to default and is not retried; for example, NOT_FOUND returns
     * false.
     */
    private static boolean isRetryable(Throwable error) {
        if (!(error instanceof ApiException)) {
            return true;
        }
        ApiException aEx = (ApiException)error;
        switch (aEx.getStatusCode().getCode()) {
            case UNAVAILABLE:
                return !aEx.getMessage().contains("Server shutdownNow invoked");
            case DEADLINE_EXCEEDED:
            case INTERNAL:
            case CANCELLED:
            case RESOURCE_EXHAUSTED:
            case ABORTED:
            case UNKNOWN:
                return true;
            default:
                return false;
        }
    }
}
