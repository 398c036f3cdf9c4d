/*
 * Checked exception carrying only a message about a vCenter configuration problem.
 */
package com.lanvovel.updater.agent.vcenter;

public class VCenterConfigurationException extends Exception {

    public VCenterConfigurationException(String message) {
        super(message);
    }
}
