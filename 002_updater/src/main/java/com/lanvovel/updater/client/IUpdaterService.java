/*
 * Synchronizes the updater, subscribes for messages, and starts or stops periodic keep-alives.
 */
package com.lanvovel.updater.client;

import java.io.IOException;

public interface IUpdaterService {

    void synchronizeUpdater();

    void subscribe() throws IOException;

    void sendKeepAliveAtFixedRate();

    void interruptKeepAlive();
}
