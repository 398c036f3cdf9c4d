/*
 * Exception for an invalid vCenter configuration, carrying only a message passed to NfiException.
 */
package com.lanvovel.updater.agent.vcenter;

import com.lanvovel.nf2sl.service.exception.NfiException;

public class VCenterConfigurationException extends NfiException {

    public VCenterConfigurationException(String message) {
        super(message);
    }
}
