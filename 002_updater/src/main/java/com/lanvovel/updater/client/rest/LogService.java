/*
 * Formats updater log messages from a properties resource loaded once at construction, then
 * reports them to the server through the connection service. Each message goes either as a plain
 * message or as a response tied to a task, and a failed send is logged instead of thrown. The
 * class also finds the log directory and zips it into a caller's stream with the inherited zip
 * helper. It prefers the parent folder of the rolling file appender named "file" and otherwise
 * falls back to a "../logs" directory.
 */
package com.lanvovel.updater.client.rest;

import static com.lanvovel.nf2sl.data.dto.LogLevel.ERROR;
import static com.lanvovel.nf2sl.data.dto.LogLevel.INFO;
import static com.lanvovel.nf2sl.data.dto.LogLevel.WARNING;

import com.lanvovel.nf2sl.data.dto.LogLevel;
import com.lanvovel.nf2sl.data.dto.UpdaterLogDto;
import com.lanvovel.nf2sl.service.ZipService;
import com.lanvovel.nf2sl.service.exception.NfiException;
import com.lanvovel.updater.ILogService;
import com.lanvovel.updater.client.IConnectionService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipOutputStream;

import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.springframework.core.io.Resource;

public class LogService extends ZipService implements ILogService {

    private final IConnectionService connectionService;

    private final Map<String, String> messages;

    public LogService(IConnectionService connectionService, Resource msgRes) {
        this.connectionService = connectionService;
        // Messages are loaded eagerly, so an unreadable resource makes the constructor fail with
        // NfiException.
        this.messages = getMessages(msgRes);
    }

    protected Map<String, String> getMessages(Resource msgRes) {
        try {
            var prop = new Properties();
            try (var input = msgRes.getInputStream()) {
                prop.load(input);
            }
            // Properties is a Map of Object to Object, so the raw cast copies its entries into a
            // String map, relying on a loaded properties file holding only string keys and values.
            return new HashMap<>((Map) prop);
        } catch (IOException e) {
            throw new NfiException("Updater log messages can't be read: " + msgRes.getFilename(), e);
        }
    }

    protected String getMessage(String code, Object... args) {
        var msg = messages.get(code);
        // An unknown code falls back to the code itself and its arguments are dropped, so
        // getMessage("x.y", 5) returns "x.y". A known pattern such as "%s failed" with argument 7
        // is formatted to "7 failed".
        return msg != null ? String.format(msg, args) : code;
    }

    @Override
    public void error(int code, String messageCode, Object... args) {
        error(null, code, messageCode, args);
    }

    @Override
    public void error(Long taskID, int code, String messageCode, Object... args) {
        sendMessage(taskID, code, ERROR, messageCode, args);
    }

    @Override
    public void warn(int code, String messageCode, Object... args) {
        warn(null, code, messageCode, args);
    }

    @Override
    public void warn(Long taskID, int code, String messageCode, Object... args) {
        sendMessage(taskID, code, WARNING, messageCode, args);
    }

    @Override
    public void info(String messageCode, Object... args) {
        info(null, messageCode, args);
    }

    @Override
    public void info(Long taskID, String messageCode, Object... args) {
        // Info messages always carry code 200, while error and warn take the code from the caller.
        sendMessage(taskID, 200, INFO, messageCode, args);
    }

    @Override
    public void sendMessage(Long taskID, int code, LogLevel logLevel, String messageCode, Object...args) {
        var msg = new UpdaterLogDto(code, logLevel, getMessage(messageCode, args));
        // A null task ID sends a standalone message, and any other ID sends a task response. In
        // both cases exceptions are caught and only logged, so reporting never breaks the caller.
        if (taskID == null) {
            try {
                connectionService.sendMessage(msg);
            } catch (Exception e) {
                log.warn("Message send failed: " + messageCode, e);
            }
        } else {
            try {
                connectionService.sendTaskResponse(taskID, msg, null);
            } catch (Exception e) {
                log.warn("Task response send failed: " + messageCode, e);
            }
        }
    }

    public File getLogDirectory() throws IOException {
        var appender = LoggerContext.getContext().getConfiguration().<RollingFileAppender>getAppender("file");
        if (appender != null) {
            var logFile = appender.getFileName();
            var dir = new File(logFile).getParentFile();
            // getParentFile is null when the configured file name has no directory part, such as
            // "app.log", and that case drops to the fallback without a warning.
            if (dir != null) {
                if (dir.isDirectory()) {
                    dir = dir.getCanonicalFile();
                    log.debug("Logs directory: " + dir.getAbsolutePath());
                    return dir;
                }
                log.warn("Logs directory not found: " + dir.getPath());
            }
        } else {
            log.warn("RollingFileAppender 'file' not found");
        }

        // The fallback is resolved against the process working directory and is returned without
        // being made canonical.
        var dir = new File(".." + File.separatorChar + "logs" + File.separatorChar);
        if (dir.isDirectory()) {
            return dir;
        }
        throw new FileNotFoundException("Logs directory not found: " + dir.getPath());
    }

    @Override
    public void zipLogs(OutputStream output) throws IOException {
        var dir = getLogDirectory();
        // One 4 KB buffer is reused for every file that zipDir copies.
        var buffer = new byte[4 * 1024];
        // Closing the ZipOutputStream writes the zip's central directory and also closes the
        // caller's output stream.
        try (var zipOut = new ZipOutputStream(output)) {
            zipDir(zipOut, buffer, dir, dir.getName());
        }
    }
}
