package com.lanvovel.client;

import org.glassfish.jersey.message.MessageBodyWorkers;

/**
 * Keeps the client's message body workers, so XML that arrives outside a REST response (the
 * websocket tasks) is read by the same providers. NfiClient fills it on its first request.
 */
public final class MessageBodyWorkersHolder {

    private static volatile MessageBodyWorkers workers;

    private MessageBodyWorkersHolder() {
    }

    public static MessageBodyWorkers getWorkers() {
        return workers;
    }

    static void setWorkers(MessageBodyWorkers workers) {
        MessageBodyWorkersHolder.workers = workers;
    }
}
