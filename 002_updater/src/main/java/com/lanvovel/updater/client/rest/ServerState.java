/*
 * Server run state parsed case-insensitively from text, with any unrecognised name mapped to
 * STOPPED.
 */
package com.lanvovel.updater.client.rest;

public enum ServerState {

    STOPPED,
    STARTED;

    public static ServerState getByName(String name) {
        try {
            return ServerState.valueOf(name.toUpperCase());
        } catch (IllegalArgumentException e) {
            return STOPPED;
        }
    }
}
