/*
 * Stand-in for Google Cloud, not the real one: the Pub/Sub Subscriber service on the served
 * grpc-google-cloud-pubsub-v1 stubs, over plaintext gRPC on loopback. The inventory's
 * "subscriptions" map each subscription name to a JSON file of flow-log messages (an array: an
 * object is sent as its JSON text, a string as it is). When the file is new or changed, its
 * entries are published as new messages. A message goes to one open StreamingPull stream and stays
 * outstanding until it is acknowledged, or goes back to be delivered again when its ack deadline
 * passes or ModifyAckDeadline sets it to 0. A stream on an unknown subscription ends NOT_FOUND.
 */
package com.lanvovel.stubs.gcp;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.Empty;
import com.google.protobuf.Timestamp;
import com.google.pubsub.v1.AcknowledgeRequest;
import com.google.pubsub.v1.ModifyAckDeadlineRequest;
import com.google.pubsub.v1.PubsubMessage;
import com.google.pubsub.v1.ReceivedMessage;
import com.google.pubsub.v1.StreamingPullRequest;
import com.google.pubsub.v1.StreamingPullResponse;
import com.google.pubsub.v1.SubscriberGrpc;

import io.grpc.Server;
import io.grpc.Status;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Keeps every subscription's state in memory under one lock on this object, and a 200 ms timer
 * tick re-reads the inventory, publishes changed files, puts expired messages back and delivers
 * them to streams. Unlike the real service, messages come from each subscription's file rather
 * than from a topic.
 */
public class PubSubStandIn extends SubscriberGrpc.SubscriberImplBase {

    private final GcpStandIn owner;
    private final Map<String, Sub> subs = new HashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "pubsub-stand-in");
        t.setDaemon(true);
        return t;
    });
    private Server server;
    private long nextId = 1;

    private record Outstanding(PubsubMessage message, long deadlineNanos, int attempt) {
    }

    private record Stream(StreamObserver<StreamingPullResponse> out, int ackDeadlineSeconds) {
    }

    private static final class Sub {
        final String name;
        Path file;
        FileTime published;
        final Deque<PubsubMessage> ready = new ArrayDeque<>();
        final Map<String, Outstanding> outstanding = new LinkedHashMap<>();
        final Map<String, Integer> attempts = new HashMap<>();
        final List<Stream> streams = new ArrayList<>();
        int acked;
        int turn;

        Sub(String name) {
            this.name = name;
        }
    }

    PubSubStandIn(GcpStandIn owner) {
        this.owner = owner;
    }

    PubSubStandIn start(int port) throws IOException {
        server = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", port)).addService(this).build().start();
        tick();
        timer.scheduleWithFixedDelay(this::tick, 200, 200, TimeUnit.MILLISECONDS);
        return this;
    }

    void stop() {
        timer.shutdownNow();
        server.shutdownNow();
    }

    int getPort() {
        return server.getPort();
    }

    /** How many messages of the subscription were acknowledged so far. */
    public synchronized int acked(String subscription) {
        Sub sub = subs.get(subscription);
        return sub != null ? sub.acked : 0;
    }

    /** Waits until at least count messages of the subscription are acknowledged. */
    public synchronized boolean awaitAcked(String subscription, int count, Duration timeout) throws InterruptedException {
        long deadline = System.nanoTime() + timeout.toNanos();
        while (acked(subscription) < count) {
            long left = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
        return true;
    }

    /** Publishes changed message files, returns expired messages, delivers what is ready. */
    private synchronized void tick() {
        try {
            owner.inventory().getAsJsonObject("subscriptions").entrySet().forEach(e ->
                    subs.computeIfAbsent(e.getKey(), Sub::new).file = owner.resolve(e.getValue().getAsString()));
            for (Sub sub : subs.values()) {
                publish(sub);
                long now = System.nanoTime();
                for (Iterator<Map.Entry<String, Outstanding>> it = sub.outstanding.entrySet().iterator(); it.hasNext();) {
                    Map.Entry<String, Outstanding> e = it.next();
                    if (now - e.getValue().deadlineNanos() > 0) {
                        it.remove();
                        sub.ready.add(e.getValue().message());
                        owner.log("Pub/Sub " + sub.name + ": ack deadline passed, message " + e.getValue().message().getMessageId()
                                + " goes out again");
                    }
                }
                deliver(sub);
            }
        } catch (Exception e) {
            owner.log("Pub/Sub: " + e);
        }
    }

    private void publish(Sub sub) throws IOException {
        if (sub.file == null || !Files.exists(sub.file)) {
            return;
        }
        FileTime time = Files.getLastModifiedTime(sub.file);
        if (time.equals(sub.published)) {
            return;
        }
        sub.published = time;
        int count = 0;
        for (JsonElement e : JsonParser.parseString(Files.readString(sub.file)).getAsJsonArray()) {
            String data = e.isJsonPrimitive() ? e.getAsString() : e.toString();
            long millis = System.currentTimeMillis();
            sub.ready.add(PubsubMessage.newBuilder().setMessageId(String.valueOf(nextId++))
                    .setData(ByteString.copyFrom(data, StandardCharsets.UTF_8))
                    .setPublishTime(Timestamp.newBuilder().setSeconds(millis / 1000).setNanos((int) (millis % 1000) * 1_000_000))
                    .build());
            count++;
        }
        owner.log("Pub/Sub " + sub.name + ": published " + count + " message(s) of " + sub.file);
    }

    /** Sends every ready message to one open stream (in turn), as outstanding until acked. */
    private void deliver(Sub sub) {
        if (sub.ready.isEmpty() || sub.streams.isEmpty()) {
            return;
        }
        Stream stream = sub.streams.get(sub.turn++ % sub.streams.size());
        StreamingPullResponse.Builder response = StreamingPullResponse.newBuilder();
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(stream.ackDeadlineSeconds());
        // All ready messages go out in one response on one stream. The real service also honours
        // the request's max_outstanding_messages and max_outstanding_bytes flow control, which
        // this stub ignores.
        for (PubsubMessage m; (m = sub.ready.poll()) != null;) {
            int attempt = sub.attempts.merge(m.getMessageId(), 1, Integer::sum);
            String ackId = sub.name.hashCode() + "-" + m.getMessageId() + "-" + attempt;
            sub.outstanding.put(ackId, new Outstanding(m, deadline, attempt));
            // The delivery attempt is set on every message here, counting from 1. The real service
            // fills it in only when the subscription has a dead-letter policy.
            response.addReceivedMessages(ReceivedMessage.newBuilder().setAckId(ackId).setMessage(m).setDeliveryAttempt(attempt));
        }
        stream.out().onNext(response.build());
        owner.log("Pub/Sub " + sub.name + ": delivered " + response.getReceivedMessagesCount() + " message(s)");
    }

    private synchronized Sub sub(String name, StreamObserver<?> out) {
        Sub sub = subs.get(name);
        if (sub == null || sub.file == null) {
            owner.log("Pub/Sub: unknown subscription " + name + " -> NOT_FOUND");
            out.onError(Status.NOT_FOUND.withDescription("Resource not found (resource=" + name + ").").asRuntimeException());
        }
        return sub;
    }

    @Override
    public StreamObserver<StreamingPullRequest> streamingPull(StreamObserver<StreamingPullResponse> out) {
        return new StreamObserver<>() {
            private Sub sub;
            private Stream stream;

            @Override
            public void onNext(StreamingPullRequest req) {
                // Only the first request of a stream is read, for its subscription and deadline.
                // The real service also applies the ack_ids and modify_deadline fields of every
                // request on the stream, so here only the unary Acknowledge and ModifyAckDeadline
                // calls settle messages.
                if (stream != null) {
                    return;
                }
                sub = sub(req.getSubscription(), out);
                if (sub != null) {
                    synchronized (PubSubStandIn.this) {
                        stream = new Stream(out, Math.max(10, req.getStreamAckDeadlineSeconds()));
                        sub.streams.add(stream);
                        owner.log("Pub/Sub " + sub.name + ": stream opened by client " + req.getClientId() + " ("
                                + sub.streams.size() + " open)");
                        deliver(sub);
                    }
                }
            }

            @Override
            public void onError(Throwable t) {
                closed();
            }

            @Override
            public void onCompleted() {
                closed();
                out.onCompleted();
            }

            private void closed() {
                synchronized (PubSubStandIn.this) {
                    if (sub != null && sub.streams.remove(stream)) {
                        owner.log("Pub/Sub " + sub.name + ": stream closed (" + sub.streams.size() + " open)");
                    }
                }
            }
        };
    }

    @Override
    public void acknowledge(AcknowledgeRequest req, StreamObserver<Empty> out) {
        Sub sub = sub(req.getSubscription(), out);
        if (sub == null) {
            return;
        }
        synchronized (this) {
            int n = 0;
            for (String ackId : req.getAckIdsList()) {
                if (sub.outstanding.remove(ackId) != null) {
                    n++;
                }
            }
            sub.acked += n;
            owner.log("Pub/Sub " + sub.name + ": acknowledged " + n + " of " + req.getAckIdsCount() + " ack id(s), "
                    + sub.acked + " in all");
            notifyAll();
        }
        out.onNext(Empty.getDefaultInstance());
        out.onCompleted();
    }

    @Override
    public void modifyAckDeadline(ModifyAckDeadlineRequest req, StreamObserver<Empty> out) {
        Sub sub = sub(req.getSubscription(), out);
        if (sub == null) {
            return;
        }
        synchronized (this) {
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(req.getAckDeadlineSeconds());
            for (String ackId : req.getAckIdsList()) {
                Outstanding o = sub.outstanding.get(ackId);
                if (o != null) {
                    // 0 hands the message back at once (the next tick delivers it again)
                    sub.outstanding.put(ackId, new Outstanding(o.message(), deadline, o.attempt()));
                }
            }
            owner.log("Pub/Sub " + sub.name + ": ack deadline of " + req.getAckIdsCount() + " message(s) set to "
                    + req.getAckDeadlineSeconds() + " s");
        }
        out.onNext(Empty.getDefaultInstance());
        out.onCompleted();
    }
}
