/*
 * Holds a configuration version as text that subclasses can bump; the version only advances when
 * it parses as a long.
 */
package com.lanvovel.updater.agent.vcenter.entity;

/**
 *  Configurable entity base class.
 */
public class ConfigurableEntity {
    protected String configVersion;

    public String getConfigVersion() {
        return configVersion;
    }

    public void setConfigVersion(String configVersion) {
        this.configVersion = configVersion;
    }

    /**
     * The parse failure is swallowed, so "7" becomes "8", while null or "abc" stays unchanged.
     */
    public void increaseConfigVersion() {
        try {
            long v = Long.parseLong(configVersion);
            configVersion = String.valueOf(v + 1);
        } catch (NumberFormatException ignored) {
        }
    }
}
