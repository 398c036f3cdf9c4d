/*
 * Runs a fixed set of worker threads that drain a shared queue of received messages, parse each
 * payload into a VpcFlowLog, export it, then ack or nack it. The threads are created in the
 * constructor but run only after start. stop clears the alive flag, interrupts the workers and
 * waits up to ten seconds on a latch that each worker counts down when it exits. Idle workers wait
 * on the consumers list, which notifyMessages signals; otherwise they recheck the queue every
 * second. A shared counter of exported messages feeds the stat and stop log lines.
 */
package com.lanvovel.updater.agent.gcp.pubsub;

import com.google.pubsub.v1.ReceivedMessage;
import com.lanvovel.flowlog.FlowLogExporter;
import com.lanvovel.ipfix.IpfixExporterWrapper;
import com.lanvovel.updater.agent.FlowLogFormatException;
import com.lanvovel.updater.agent.gcp.GcpFlowLogParser;
import com.lanvovel.updater.agent.gcp.IFlowLogExporterBuilder;
import com.lanvovel.updater.agent.gcp.entity.VpcFlowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MessagesConsumer {
    private static final Log log = LogFactory.getLog(MessagesConsumer.class);

    /**
     * Used only as a label in worker ids and log lines.
     */
    private final int channelAffinity;
    private final IpfixExporterWrapper exporter;
    private final Queue<MessageWrapper> messages;
    private final IAckProcessor ackProcessor;
    private final AtomicBoolean alive = new AtomicBoolean();
    /**
     * Read for every message rather than once, so the parser mode and the exporter choice follow
     * its current value.
     */
    private final AtomicBoolean appendMetadata;

    private final List<Thread> consumers;
    private final CountDownLatch stopCountDown;
    private final AtomicLong msgsCounter = new AtomicLong();

    public MessagesConsumer(
        int channelAffinity, Queue<MessageWrapper> messages, IAckProcessor ackProcessor,
        IFlowLogExporterBuilder flExpBuilder, ThreadFactory threadFactory, int concurrency
    ) {
        this.channelAffinity = channelAffinity;
        this.messages = messages;
        this.ackProcessor = ackProcessor;
        this.exporter = flExpBuilder.getExporter();
        this.appendMetadata = flExpBuilder.getAppendMetadata();

        this.consumers = new ArrayList<>(concurrency);
        // The latch count equals the thread count, so stop's await returns once every worker has
        // left its loop. With concurrency 0 it returns at once.
        this.stopCountDown = new CountDownLatch(concurrency);
        for (int i = 0; i < concurrency; i++) {
            // Each worker gets the id "affinity:index", for example "3:1", and builds its own
            // plain and metadata exporters from the builder.
            consumers.add(threadFactory.newThread(new Consumer(channelAffinity + ":" + i, flExpBuilder)));
        }
    }

    public void start() {
        // alive is set before the threads start so that the loop in run does not exit on its first
        // check.
        alive.set(true);
        consumers.forEach(Thread::start);
        log.debug(channelAffinity + ": started");
    }

    public void stop() {
        alive.set(false);
        // The interrupt wakes workers blocked in wait. A worker in the middle of draining leaves
        // at its next alive check, between messages.
        consumers.forEach(Thread::interrupt);
        log.debug(channelAffinity + ": waiting termination...");
        try {
            // waiting for all consumers to stop
            if (!stopCountDown.await(10, TimeUnit.SECONDS)) {
                log.warn(channelAffinity + ": stop terminated by timeout");
            }
        } catch (Throwable e) {
            log.warn(channelAffinity + ": stop failed: " + e);
        }

        // Once the list is cleared, a later start launches no threads, and workers still running
        // after the timeout are no longer referenced here.
        consumers.clear();
        log.info(channelAffinity + ": terminated, msgs=" + Long.toUnsignedString(msgsCounter.get()));
    }

    /**
     * Notify consumers about new messages in the queue
     */
    public void notifyMessages() {
        // notify wakes at most one waiting worker. The others still rely on their one-second timed
        // wait.
        synchronized (consumers) {
            consumers.notify();
        }
    }

    /**
     * Dump statistics to log
     */
    public void stat() {
        try {
            // A failed template send is only logged, so the statistics line is still written.
            exporter.sendTemplate();
        } catch (Throwable e) {
            log.warn(channelAffinity + ": template send failed", e);
        }
        log.info(channelAffinity + ": stat: msgs=" + Long.toUnsignedString(msgsCounter.get()));
    }

    private class Consumer implements Runnable {
        private final FlowLogExporter<VpcFlowLog> flExp;
        private final FlowLogExporter<VpcFlowLog> flExpMetadata;
        private final String id;

        public Consumer(String id, IFlowLogExporterBuilder flExpBld) {
            this.id = id;
            this.flExp = flExpBld.build();
            this.flExpMetadata = flExpBld.buildWithMetadata();
        }

        @Override
        public void run() {
            log.info(id + ": consumer started");
            // The loop ends only when alive is false. Errors from draining and
            // InterruptedException are both logged and swallowed, so neither one ends the worker.
            while (alive.get()) {
                try {
                    consumeQueue();
                } catch (Throwable e) {
                    log.warn(id + ": queue consuming failed", e);
                }

                // The monitor must be held to call wait, and notifyMessages locks the same list so
                // that its notify reaches these waiters.
                synchronized (consumers) {
                    try {
                        consumers.wait(1000);
                    } catch (InterruptedException e) {
                        log.info(id + ": consumer interrupted");
                    }
                }
            }

            // Counted down after the loop so that stop can see this worker has finished.
            stopCountDown.countDown();
            log.info(id + ": consumer stopped");
        }

        private void consumeQueue() {
            // Sent at the start of every drain, even when the queue is empty, so each worker sends
            // it about once a second.
            exporter.sendTemplate();

            MessageWrapper msgWrapper;
            // alive is checked before each poll, so after stop a worker leaves any remaining
            // messages in the queue.
            while (alive.get() && (msgWrapper = messages.poll()) != null) {
                // getMessage also resets the extension counter. A counter of 6 or more (above
                // MAX_ACK_EXTENSIONS, which is 5) gives null, and such a message is dropped with
                // neither ack nor nack.
                ReceivedMessage m = msgWrapper.getMessage();
                if (m == null) { // outdated, skipped without ack
                    continue;
                }

                String msgStr = m.getMessage().getData().toStringUtf8();
                try {
                    if (log.isTraceEnabled())
                        log.trace(id + ": " + msgStr);

                    // In metadata mode, a record with metadata on either endpoint goes to the
                    // metadata exporter and any other record goes to the plain one.
                    if (appendMetadata.get()) {
                        GcpFlowLogParser p = new GcpFlowLogParser(msgStr, true);

                        VpcFlowLog fl = p.parse();
                        // A null parse result is neither exported nor counted, but the message is
                        // still acked below.
                        if (fl != null) {
                            if (fl.getSrcMetadata() == null && fl.getDestMetadata() == null) {
                                flExp.export(fl);
                            } else {
                                flExpMetadata.export(fl);
                            }

                            msgsCounter.getAndIncrement();
                        }

                    } else {
                        GcpFlowLogParser p = new GcpFlowLogParser(msgStr, false);

                        VpcFlowLog fl = p.parse();
                        if (fl != null) {
                            flExp.export(fl);
                            msgsCounter.getAndIncrement();
                        }
                    }
                } catch (FlowLogFormatException e) {
                    log.warn(e.getMessage() + "\n" + msgStr);
                } catch (Throwable e) {
                    log.warn(id + ": message processing failed: " + e);

                    ackProcessor.nack(m.getAckId());
                    continue;
                }

                ackProcessor.ack(m.getAckId());
            }

            // Both exporters are flushed after every drain that completes, including one that
            // exported nothing or stopped early because alive turned false.
            flExp.flush();
            flExpMetadata.flush();
        }
    }
}
