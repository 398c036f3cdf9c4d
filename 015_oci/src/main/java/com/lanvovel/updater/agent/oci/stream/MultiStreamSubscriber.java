/*
 * Feeds messages from several OCI streams into one in-memory queue and drains that queue into
 * IPFIX. The builder gathers streams with their auth providers, checks the required parts and
 * clamps the concurrency settings. The private constructor builds one streaming client per enabled
 * stream, shared by streamConcurrency subscribers, plus flowLogsConcurrency consumers that all
 * read the same queue. start runs each subscriber on its own thread and schedules the consumers
 * and a statistics task on one pool. close stops the subscribers and consumers, then shuts the
 * pool down. The statistics task also watches queue growth: it sends rate-limited warnings and
 * clears the queue when it passes a hard limit.
 */
package com.lanvovel.updater.agent.oci.stream;

import com.lanvovel.flowlog.Statistics;
import com.lanvovel.ipfix.IpfixExporterWrapper;
import com.lanvovel.nf2sl.service.util.QueueWithSizeStat;
import com.lanvovel.updater.ILogService;
import com.lanvovel.updater.agent.oci.ExporterIpProvider;
import com.lanvovel.updater.agent.oci.OciAgentUtils;
import com.lanvovel.updater.agent.oci.OciClient;
import com.lanvovel.updater.agent.oci.entity.OciStream;
import com.oracle.bmc.http.client.StandardClientProperties;
import com.oracle.bmc.streaming.StreamClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import static java.net.HttpURLConnection.HTTP_INTERNAL_ERROR;

public class MultiStreamSubscriber implements AutoCloseable {

    private static final Log log = LogFactory.getLog(MultiStreamSubscriber.class);
    /**
     * Threshold for the queue's smallest recorded size. It raises a warning only together with a
     * rising size trend.
     */
    private static final int MIN_MSG_QUEUE_SIZE_WARN = 1000;
    /**
     * A queue size above this raises a warning whatever the trend.
     */
    private static final int MSG_QUEUE_SIZE_WARN = 1_000_000;
    /**
     * Hard cap: above it, every queued message is discarded.
     */
    private static final int MAX_MSG_QUEUE_SIZE = 5_000_000;
    /**
     * Queue warnings repeat at most once every 10 minutes.
     */
    private static final long QUEUE_WARN_INT_NANOS = TimeUnit.MINUTES.toNanos(10);

    private final List<StreamSubscriber> subscribers;
    private final List<MessagesConsumer> consumers;
    private final Statistics stat = new Statistics();
    private final QueueWithSizeStat<byte[]> receivedMessages;
    private final ScheduledExecutorService executor;
    private final ILogService logService;

    /**
     * Zero until the first warning is sent. It is volatile because scheduled runs of the
     * statistics task may land on different pool threads.
     */
    private volatile long lastQueueSizeWarnNanos = 0;

    private MultiStreamSubscriber(Builder bld) {
        logService = bld.logService;
        receivedMessages = bld.receivedMessages;

        // The capacity assumes every stream is enabled, each contributing streamConcurrency
        // subscribers.
        subscribers = new ArrayList<>(bld.streams.size() * bld.streamConcurrency);
        bld.streams.forEach((s, auth) -> {
            if (s.isEnabled()) {
                // One client per stream, built from that stream's endpoint, the shared connect
                // timeout and that stream's auth provider. All subscribers of the stream share
                // this client and differ only by the index i.
                final StreamClient client = StreamClient.builder()
                        .endpoint(s.getEndpoint())
                        .clientConfigurator(b -> b.property(StandardClientProperties.CONNECT_TIMEOUT, Duration.ofSeconds(OciAgentUtils.CONNECTION_TIMEOUT_SEC)))
                        .build(auth.getProvider());
                for (int i = 0; i < bld.streamConcurrency; i++) {
                    subscribers.add(new StreamSubscriber(s,
                            bld.group,
                            i,
                            bld.messagesPerRequest,
                            client,
                            receivedMessages,
                            bld.logService));
                }
            } else {
                log.warn("Stream is disabled, do not subscribe: " + s.getId());
            }
        });

        // Fails fast when nothing would be subscribed, for example when the builder got no streams
        // or every stream is disabled.
        if (subscribers.isEmpty()) {
            throw new IllegalArgumentException("All streams are disabled");
        }

        consumers = new ArrayList<>(bld.flowLogsConcurrency);
        for (int i = 0; i < bld.flowLogsConcurrency; i++) {
            consumers.add(new MessagesConsumer(
                    bld.exporter,
                    bld.expIpProvider,
                    stat,
                    receivedMessages));
        }

        // One thread per consumer plus one for the statistics task, so a long export cannot delay
        // the other consumers or the statistics.
        executor = Executors.newScheduledThreadPool(bld.flowLogsConcurrency + 1);
    }

    public void start() {
        for (StreamSubscriber s : subscribers) {
            // Each subscriber runs getMessages on its own plain thread. The thread objects are not
            // kept, so they can only be reached through the subscriber objects.
            Thread t = new Thread(s::getMessages);
            t.start();
        }
        for (int i = 0; i < consumers.size(); i++) {
            final MessagesConsumer c = consumers.get(i);
            // stagger consumer start times across the one-second period
            executor.scheduleWithFixedDelay(
                    c::exportIpfix,
                    1000L * i / consumers.size(),
                    1000L,
                    TimeUnit.MILLISECONDS);
        }
        // The statistics and queue check first runs after 10 seconds, then 10 seconds after each
        // previous run finishes.
        executor.scheduleWithFixedDelay(this::logStatistics, 10, 10, TimeUnit.SECONDS);

        if (log.isDebugEnabled()) {
            log.debug(String.format("%s: Schedule %d streaming subscribers and %d flow logs consumers",
                    OciAgentUtils.STREAM_CONSUMER_ID,
                    subscribers.size(),
                    consumers.size()));
        }
    }

    private void logStatistics() {
        double queueSizeSlope = receivedMessages.sizesSlope();
        if (log.isInfoEnabled()) {
            log.info(String.format("%s queue=%d queueSizeSlope=%.2f",
                    stat,
                    receivedMessages.size(),
                    queueSizeSlope));
        }
        // Past the hard cap the queue is cleared, losing all pending messages, and an error goes
        // to both the log and the log service. This branch is not rate-limited, so it fires on
        // every tick while the cap is exceeded.
        if (receivedMessages.size() > MAX_MSG_QUEUE_SIZE) {
            log.error("Queue limit is exceeded: " + receivedMessages.size());
            logService.error(HTTP_INTERNAL_ERROR, "oci.msg.queue.overflow.err", receivedMessages.size());
            receivedMessages.clear();
        } else if (receivedMessages.getMinSize() > MIN_MSG_QUEUE_SIZE_WARN && queueSizeSlope > 0.01
                || receivedMessages.size() > MSG_QUEUE_SIZE_WARN) {
            long diff = System.nanoTime() - lastQueueSizeWarnNanos;
            // A negative difference is possible because nanoTime has an arbitrary origin and the
            // field starts at zero. Such a difference also lets the warning through rather than
            // holding it back.
            if (diff >= QUEUE_WARN_INT_NANOS || diff < 0) {
                log.warn("Queue size warning: " + receivedMessages.size());
                logService.warn(HTTP_INTERNAL_ERROR, "oci.msg.queue.overflow.warn", receivedMessages.size());
                lastQueueSizeWarnNanos = System.nanoTime();
            }
        }
    }

    @Override
    public void close() {
        // Subscribers are closed in parallel so their shutdowns overlap. The consumers' flags are
        // then cleared, and the pool shutdown waits up to five seconds for runs in progress to
        // finish their flush.
        subscribers.parallelStream().forEach(StreamSubscriber::close);
        consumers.forEach(MessagesConsumer::close);
        executor.shutdown();
        try {
            if (!executor.awaitTermination(5000, TimeUnit.MILLISECONDS)) {
                log.warn("executor termination failed");
            }
        } catch (InterruptedException e) {
            log.warn("executor termination interrupted");
        }
        subscribers.clear();
        consumers.clear();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        /**
         * Keyed by stream, so adding an equal stream twice keeps only the last provider. HashMap
         * order is unspecified, so subscribers are not created in insertion order.
         */
        private final Map<OciStream, OciClient.AuthenticationProvider> streams = new HashMap<>();
        private String group;
        private int messagesPerRequest;
        private ILogService logService;
        private int streamConcurrency;
        private int flowLogsConcurrency;
        private IpfixExporterWrapper exporter;
        private ExporterIpProvider expIpProvider;
        private QueueWithSizeStat<byte[]> receivedMessages;

        public Builder group(String group) {
            this.group = group;
            return this;
        }

        public Builder messagesPerRequest(int messagesPerRequest) {
            this.messagesPerRequest = messagesPerRequest;
            return this;
        }

        public Builder logService(ILogService logService) {
            this.logService = logService;
            return this;
        }

        public Builder stream(OciStream stream, OciClient.AuthenticationProvider provider) {
            this.streams.put(stream, provider);
            return this;
        }

        public Builder streamConcurrency(int streamConcurrency) {
            this.streamConcurrency = streamConcurrency;
            return this;
        }

        public Builder flowLogsConcurrency(int flowLogsConcurrency) {
            this.flowLogsConcurrency = flowLogsConcurrency;
            return this;
        }

        public Builder exporter(IpfixExporterWrapper exporter) {
            this.exporter = exporter;
            return this;
        }

        public Builder expIpProvider(ExporterIpProvider expIpProvider) {
            this.expIpProvider = expIpProvider;
            return this;
        }

        public Builder receivedMessages(QueueWithSizeStat<byte[]> receivedMessages) {
            this.receivedMessages = receivedMessages;
            return this;
        }

        /**
         * Rejects a missing exporter, IP provider, log service or queue. An empty group falls back
         * to a fixed name. Stream concurrency is clamped to 1 through 64, so 0 becomes 1 and 100
         * becomes 64. Flow log concurrency is clamped to 1 through 1000. Streams are not checked
         * here; the constructor throws if none of them is enabled.
         */
        public MultiStreamSubscriber build() {
            if (expIpProvider == null
                    || exporter == null
                    || logService == null
                    || receivedMessages == null) {
                throw new IllegalArgumentException("Some required parameters are missing");
            }
            if (StringUtils.isEmpty(group)) {
                group = "EDFN";
            }
            if (streamConcurrency < 1) {
                streamConcurrency = 1;
            } else if (streamConcurrency > 64) {
                streamConcurrency = 64;
            }
            if (flowLogsConcurrency < 1) {
                flowLogsConcurrency = 1;
            }
            if (flowLogsConcurrency > 1000) {
                flowLogsConcurrency = 1000;
            }

            return new MultiStreamSubscriber(this);
        }
    }
}
