/*
 * Contract for fetching events from a domain controller: set the limit and an optional SSL
 * context, call requestEvents to feed an EventsConsumer, then use stop, finish or close.
 */
package com.lanvovel.updater.agent.account.wmi;

import com.lanvovel.nf2sl.service.exception.ExecutionException;
import com.lanvovel.updater.agent.account.EventsConsumer;

import java.io.Closeable;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLContext;

public interface IDCEventsProvider extends Closeable {
    void setEventsLimit(int limit);

    default void setSSLContext(SSLContext context) {}

    void requestEvents(String domainController, long lastRunMillis, EventsConsumer eventsConsumer) throws ExecutionException, TimeoutException;

    default void finish() {}

    void stop();
}
