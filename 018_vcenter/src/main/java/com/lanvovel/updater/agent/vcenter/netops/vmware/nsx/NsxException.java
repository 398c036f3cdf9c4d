/*
 * Checked failure for NSX calls, carrying a message and optionally the underlying cause.
 */
package com.lanvovel.updater.agent.vcenter.netops.vmware.nsx;

import com.lanvovel.nf2sl.service.exception.NfiException;

public class NsxException extends NfiException {

    public NsxException(final String message) {
        super(message);
    }

    public NsxException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
