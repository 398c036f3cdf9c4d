/*
 * A WatchListException that keeps the HTTP status code next to the message, so callers can act on
 * the code itself.
 */
package com.lanvovel.updater.agent;

import com.lanvovel.nf2sl.service.exception.WatchListException;

/**
 * A feed URL answered with an HTTP error status.
 */
public class WatchListHttpException extends WatchListException {

    /**
     * UrlAgent throws this for any status of 400 or above.
     */
    private final int httpResponseCode;

    public WatchListHttpException(int httpResponseCode, String message) {
        super(message);
        this.httpResponseCode = httpResponseCode;
    }

    public int getHttpResponseCode() {
        return httpResponseCode;
    }
}
