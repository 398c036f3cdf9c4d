/*
 * Callback that acknowledges or rejects one received message by its ack id.
 */
package com.lanvovel.updater.agent.gcp.pubsub;

public interface IAckProcessor {
    void ack(String id);
    void nack(String id);
}
