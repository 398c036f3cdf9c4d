/*
 * Error type raised by the NSX client for rejected credentials or unexpected status codes.
 */
package com.lanvovel.updater.agent.netops.vmware.nsx;

import com.lanvovel.nf2sl.service.exception.NfiException;

public class NsxException extends NfiException {
    public NsxException(String message) {
        super(message);
    }

    public NsxException(String message, Throwable cause) {
        super(message, cause);
    }
}
