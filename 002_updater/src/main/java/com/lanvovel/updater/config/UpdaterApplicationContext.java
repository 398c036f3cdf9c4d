/*
 * Spring XML application context that also shuts down Log4j once the context has closed.
 */
package com.lanvovel.updater.config;

import org.apache.logging.log4j.LogManager;
import org.springframework.beans.BeansException;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Shuts down logging after the Spring context is closed.
 */
public class UpdaterApplicationContext extends ClassPathXmlApplicationContext {

    public UpdaterApplicationContext(String... configLocations) throws BeansException {
        // Passing false skips the automatic refresh, so the caller must call refresh() before
        // using the context.
        super(configLocations, false);
    }

    @Override
    protected void onClose() {
        super.onClose();
        // Runs after the parent's close handling, so logging is stopped last.
        LogManager.shutdown();
    }
}
