/*
 * Base for classes that need the updater configuration. Because the logger uses getClass(), it is
 * named after the concrete subclass.
 */
package com.lanvovel.updater.client.rest;

import com.lanvovel.updater.config.IConfiguration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class ConfigurationAware {

    protected final Log log = LogFactory.getLog(getClass());

    protected final IConfiguration config;

    protected ConfigurationAware(IConfiguration config) {
        this.config = config;
    }
}
