/*
 * Callback pair notified when a server starts and when it stops.
 */
package com.lanvovel.updater.client;

public interface IServerStateChangeListener {

    void onServerStarted();

    void onServerStopped();
}
