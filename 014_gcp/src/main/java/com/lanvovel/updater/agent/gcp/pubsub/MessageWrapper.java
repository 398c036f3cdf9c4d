package com.lanvovel.updater.agent.gcp.pubsub;

import com.google.pubsub.v1.ReceivedMessage;

import java.util.concurrent.atomic.AtomicInteger;

public class MessageWrapper {
    /**
     * A message is dropped once its counter exceeds this value when read, that is, after six or
     * more increments.
     */
    public static final int MAX_ACK_EXTENSIONS = 5;

    private final ReceivedMessage message;
    /**
     * Counts increments since the last getMessage call, which resets it to 0.
     */
    private final AtomicInteger deadlineCounter = new AtomicInteger();

    public MessageWrapper(ReceivedMessage message) {
        this.message = message;
    }

    /**
     * Return message if it is still live, i.e. its deadline was extended
     * no more than MAX_ACK_EXTENSIONS times. The deadline counter is reset.
     * @return ReceivedMessage if it is fresh, null otherwise
     */
    public ReceivedMessage getMessage() {
        // if counter is more than MAX_ACK_EXTENSIONS then invalidate message
        return deadlineCounter.getAndSet(0) <= MAX_ACK_EXTENSIONS ? message : null;
    }

    // getAckId is safe, messages are immutable
    public String getAckId() {
        return message.getAckId();
    }

    /**
     * Returns the count before this increment. With MAX_ACK_EXTENSIONS at 5, six calls with no
     * getMessage in between make the next getMessage return null.
     */
    public int getAndIncrementDeadlineCounter() {
        return deadlineCounter.getAndIncrement();
    }
}
