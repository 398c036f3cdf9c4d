/*
 * Builds one Pub/Sub subscriber stub and runs several StreamSubscriber instances over it, each
 * with its own index. All of them share one scheduled thread pool, and the gRPC channel pool has
 * one channel per stream, so the index can serve as channel affinity. All setup happens in the
 * constructor, which is reached through Builder.build(). After that, start() opens every stream in
 * parallel, and close() stops the streams, then the thread pool, then the stub. A failure during
 * construction undoes the work already done and rethrows the error.
 */
package com.lanvovel.updater.agent.gcp.pubsub;

import com.google.api.gax.core.CredentialsProvider;
import com.google.api.gax.core.ExecutorProvider;
import com.google.api.gax.core.FixedExecutorProvider;
import com.google.api.gax.core.NoCredentialsProvider;
import com.google.api.gax.grpc.GrpcTransportChannel;
import com.google.api.gax.rpc.FixedTransportChannelProvider;
import com.google.api.gax.rpc.NoHeaderProvider;
import com.google.api.gax.rpc.TransportChannelProvider;
import com.google.cloud.pubsub.v1.SubscriptionAdminSettings;
import com.google.cloud.pubsub.v1.stub.GrpcSubscriberStub;
import com.google.cloud.pubsub.v1.stub.SubscriberStub;
import com.google.cloud.pubsub.v1.stub.SubscriberStubSettings;
import com.lanvovel.nf2sl.service.concurrent.NamedThreadFactory;
import com.lanvovel.nf2sl.service.exception.NfiException;
import com.lanvovel.updater.ILogService;
import com.lanvovel.updater.agent.gcp.IFlowLogExporterBuilder;

import io.grpc.ManagedChannelBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.threeten.bp.Duration;

public class MultiStreamSubscriber implements AutoCloseable {
    private static final Log log = LogFactory.getLog(MultiStreamSubscriber.class);
    private static final int MAX_INBOUND_MESSAGE_SIZE = 20 * 1024 * 1024;
    private static final Duration UNARY_TIMEOUT = Duration.ofSeconds(60L);
    private final SubscriberStub subStub;
    private final List<StreamSubscriber> streamSubscribers;
    private final ScheduledExecutorService systemExecutor;

    private MultiStreamSubscriber(Builder builder) {
        // The pool gets three threads per stream, with a floor of 8 threads: streamCount 4 gives
        // 12 threads and streamCount 2 gives 8. The pool also serves as the stub's background
        // executor, and the streams use it for their ack, deadline and reconnect jobs.
        int sysThreadCnt = Math.max(8, 3 * builder.streamCount);
        systemExecutor = Executors.newScheduledThreadPool(sysThreadCnt,
                new NamedThreadFactory("gcp-system-"));
        // If creating the stub fails, the thread pool is shut down before the error is wrapped in
        // NfiException, so its threads are not left running.
        try {
            ExecutorProvider systemExecutorProvider = FixedExecutorProvider.create(systemExecutor);
            // The pool size equals streamCount, so stream index i (0 to streamCount-1) can pin
            // itself to its own channel through channel affinity.
            TransportChannelProvider channelProvider = SubscriptionAdminSettings.defaultGrpcTransportProviderBuilder()
                    .setMaxInboundMessageSize(MAX_INBOUND_MESSAGE_SIZE)
                    .setKeepAliveTime(org.threeten.bp.Duration.ofMinutes(5))
                    .setPoolSize(builder.streamCount)
                    .build();
            CredentialsProvider credentialsProvider = builder.credentialsProvider;
            // -DgcpPubsubEndpoint=host:port aims the subscriber at another server, over one
            // plaintext channel that carries no credentials.
            String endpoint = System.getProperty("gcpPubsubEndpoint");
            if (endpoint != null) {
                // The same property also replaces the default endpoint in the stub settings below.
                channelProvider = FixedTransportChannelProvider.create(GrpcTransportChannel.create(
                        ManagedChannelBuilder.forTarget(endpoint).usePlaintext()
                                .maxInboundMessageSize(MAX_INBOUND_MESSAGE_SIZE).build()));
                credentialsProvider = NoCredentialsProvider.create();
            }
            SubscriberStubSettings subStubSettings =
                    SubscriberStubSettings.newBuilder()
                            .setBackgroundExecutorProvider(systemExecutorProvider)
                            .setCredentialsProvider(credentialsProvider)
                            .setTransportChannelProvider(channelProvider)
                            .setHeaderProvider(new NoHeaderProvider())
                            .setEndpoint(endpoint != null ? endpoint : SubscriberStubSettings.getDefaultEndpoint())
                            .applyToAllUnaryMethods(settingsBuilder -> {
                                // Every unary call gets a single 60-second attempt with no retry;
                                // acknowledge and modifyAckDeadline are unary calls, while the
                                // pull stream is not.
                                settingsBuilder.setSimpleTimeoutNoRetries(UNARY_TIMEOUT);
                                return null;
                            }).build();
            this.subStub = GrpcSubscriberStub.create(subStubSettings);

        } catch (Exception e) {
            systemExecutor.shutdown();
            throw new NfiException("GCP subscriber creation failed: " + e, e);
        }

        // The stream index i is passed as the channel affinity and also appears in thread names
        // and log lines.
        streamSubscribers = new ArrayList<>(builder.streamCount);
        int i = 0;
        try {
            for (; i < builder.streamCount; i++) {
                streamSubscribers.add(new StreamSubscriber(builder.subscription, subStub, i,
                        builder.flowLogExporterBuilder, builder.concurrency, systemExecutor,
                        builder.logService));
            }
        } catch (Throwable e) {
            // A constructor that throws partway through leaves earlier streams already built;
            // close() stops them and releases the pool and the stub before the error is rethrown.
            close();
            throw e;
        }
    }

    public void start() {
        // Each stream opens its own pull stream and schedules its own jobs, so they are started
        // concurrently.
        streamSubscribers.parallelStream().forEach(StreamSubscriber::start);
    }

    @Override
    public void close() {
        // Streams are stopped first because their stop() sends the final acks and nacks through
        // the stub, which therefore shuts down last. Each wait is capped at 5 seconds, and a
        // timeout or an interrupt is only logged.
        streamSubscribers.parallelStream().forEach(StreamSubscriber::stop);
        systemExecutor.shutdown();
        try {
            if (!systemExecutor.awaitTermination(5000, TimeUnit.MILLISECONDS)) {
                log.warn("system executor termination failed");
            }
        } catch (InterruptedException e) {
            log.warn("system executor termination interrupted");
        }
        subStub.shutdown();
        try {
            if (!subStub.awaitTermination(5000, TimeUnit.MILLISECONDS)) {
                log.warn("subscriber stub termination failed");
            }
        } catch (InterruptedException e) {
            log.warn("subscriber stub termination interrupted");
        }
        // After close, the list is empty, so a later start() or close() has no streams to act on.
        streamSubscribers.clear();
    }

    /**
     * Defaults are one stream and concurrency 5. Values left unset stay null and are passed on as
     * they are. The setters return void, so they cannot be chained.
     */
    public static final class Builder {
        private String subscription;
        private CredentialsProvider credentialsProvider;
        private IFlowLogExporterBuilder flowLogExporterBuilder;
        private int streamCount = 1;
        private int concurrency = 5;
        private ILogService logService;

        private Builder() {
        }

        public void setSubscription(String subscription) {
            this.subscription = subscription;
        }

        public void setCredentialsProvider(CredentialsProvider credentialsProvider) {
            this.credentialsProvider = credentialsProvider;
        }

        public void setFlowLogExporterBuilder(IFlowLogExporterBuilder flowLogExporterBuilder) {
            this.flowLogExporterBuilder = flowLogExporterBuilder;
        }

        public void setStreamCount(int streamCount) {
            this.streamCount = streamCount;
        }

        public void setConcurrency(int concurrency) {
            this.concurrency = concurrency;
        }

        public void setLogService(ILogService logService) {
            this.logService = logService;
        }

        public MultiStreamSubscriber build() {
            // Each call creates a new thread pool, a new stub and new streams.
            return new MultiStreamSubscriber(this);
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }
}
