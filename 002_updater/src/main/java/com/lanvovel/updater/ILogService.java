package com.lanvovel.updater;

import com.lanvovel.nf2sl.data.dto.LogLevel;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Coded log messages for the controller, and the local logs zipped on request. A message code
 * selects a text template that the arguments fill; a task id sends the message as that task's
 * response.
 */
public interface ILogService {

    void error(int code, String messageCode, Object... args);

    void error(Long taskId, int code, String messageCode, Object... args);

    void warn(int code, String messageCode, Object... args);

    void warn(Long taskId, int code, String messageCode, Object... args);

    void info(String messageCode, Object... args);

    void info(Long taskId, String messageCode, Object... args);

    void sendMessage(Long taskId, int code, LogLevel logLevel, String messageCode, Object... args);

    void zipLogs(OutputStream output) throws IOException;
}
