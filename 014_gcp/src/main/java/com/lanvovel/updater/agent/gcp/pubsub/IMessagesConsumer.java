/*
 * Contract for draining a queue of wrapped messages and reporting each outcome through
 * IAckProcessor.
 */
package com.lanvovel.updater.agent.gcp.pubsub;

import java.util.Queue;

public interface IMessagesConsumer {
    void consume(Queue<MessageWrapper> messages, IAckProcessor ackProcessor);
}
