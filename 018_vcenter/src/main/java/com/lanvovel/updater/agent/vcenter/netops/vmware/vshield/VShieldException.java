/*
 * Checked failure for vShield Manager calls, carrying a message and optionally the underlying
 * cause.
 */
package com.lanvovel.updater.agent.vcenter.netops.vmware.vshield;

import com.lanvovel.nf2sl.service.exception.NfiException;

public class VShieldException extends NfiException {

    public VShieldException(final String message) {
        super(message);
    }

    public VShieldException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
