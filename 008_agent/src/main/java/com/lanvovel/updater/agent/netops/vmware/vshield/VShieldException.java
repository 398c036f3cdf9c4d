/*
 * Error raised by the vShield client for rejected credentials or unexpected status codes, and also
 * declared by the interface.
 */
package com.lanvovel.updater.agent.netops.vmware.vshield;

import com.lanvovel.nf2sl.service.exception.NfiException;

public class VShieldException extends NfiException {

    public VShieldException(String message) {
        super(message);
    }

    public VShieldException(String message, Throwable cause) {
        super(message, cause);
    }
}
