/*
 * The project's own replacement of the snmp4j log bridge to log4j2, which no served snmp4j jar
 * holds: snmp4j's loggers become log4j2 loggers of the same name.
 */
package org.snmp4j.log;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

public class Log4jLogFactory extends LogFactory {

    public Log4jLogFactory() {
    }

    @Override
    protected LogAdapter createLogger(Class<?> c) {
        return new Log4jLogAdapter(LogManager.getLogger(c));
    }

    @Override
    protected LogAdapter createLogger(String className) {
        return new Log4jLogAdapter(LogManager.getLogger(className));
    }

    @Override
    public LogAdapter getRootLogger() {
        return new Log4jLogAdapter(LogManager.getRootLogger());
    }

    static class Log4jLogAdapter implements LogAdapter {
        private final Logger logger;

        Log4jLogAdapter(Logger logger) {
            this.logger = logger;
        }

        @Override
        public boolean isDebugEnabled() {
            return logger.isDebugEnabled();
        }

        @Override
        public boolean isInfoEnabled() {
            return logger.isInfoEnabled();
        }

        @Override
        public boolean isWarnEnabled() {
            return logger.isWarnEnabled();
        }

        @Override
        public void debug(Serializable message) {
            logger.debug(message);
        }

        @Override
        public void info(CharSequence message) {
            logger.info(message);
        }

        @Override
        public void warn(Serializable message) {
            logger.warn(message);
        }

        @Override
        public void error(Serializable message) {
            logger.error(message);
        }

        @Override
        public void error(CharSequence message, Throwable throwable) {
            logger.error(message, throwable);
        }

        @Override
        public void fatal(Object message) {
            logger.fatal(message);
        }

        @Override
        public void fatal(CharSequence message, Throwable throwable) {
            logger.fatal(message, throwable);
        }

        @Override
        public void setLogLevel(LogLevel level) {
            // NONE leaves the level to the configuration of the parent loggers
            Configurator.setLevel(logger.getName(), Level.toLevel(level.toString(), null));
        }

        @Override
        public LogLevel getLogLevel() {
            // snmp4j's LogAdapter has getLogLevel give the level set on this logger itself, but
            // here it gives the effective level, the same as getEffectiveLogLevel.
            return getEffectiveLogLevel();
        }

        @Override
        public LogLevel getEffectiveLogLevel() {
            return LogLevel.toLevel(logger.getLevel().name());
        }

        @Override
        public String getName() {
            return logger.getName();
        }

        @Override
        public Iterator<?> getLogHandler() {
            return Collections.emptyIterator();
        }
    }
}
