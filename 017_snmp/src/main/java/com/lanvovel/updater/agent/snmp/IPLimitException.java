/*
 * Exception with a fixed message, signalling that a scan spans too many IP addresses.
 */
package com.lanvovel.updater.agent.snmp;

import com.lanvovel.nf2sl.service.exception.NfiException;

public class IPLimitException extends NfiException {

    public IPLimitException() {
        super("The scan covers too many IP addresses.");
    }
}
