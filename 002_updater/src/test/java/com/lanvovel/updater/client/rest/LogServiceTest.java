/*
 * Runs LogService against a fake connection that records every call and fails every
 * sendTaskResponse, with message texts read from updater-messages.properties on the classpath. One
 * test checks how a coded message is formatted and where it goes depending on whether a task id is
 * given. The other writes a log line and checks that the zip made from the log folder contains
 * updater.log under the folder's own name.
 */
package com.lanvovel.updater.client.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvovel.nf2sl.service.exception.UpdaterException;
import com.lanvovel.updater.Fakes;
import com.lanvovel.updater.Fakes.Call;
import com.lanvovel.updater.client.IConnectionService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.ClassPathResource;

/**
 * Coded messages as the controller gets them, and the zipped log folder.
 */
class LogServiceTest {

    private final List<Call> calls = new CopyOnWriteArrayList<>();
    /**
     * Throwing from sendTaskResponse exercises the path where answering a task fails.
     */
    private final LogService logService = new LogService(Fakes.fake(IConnectionService.class, calls, Map.of(
            "sendTaskResponse", args -> {
                throw new UpdaterException("controller down");
            })), new ClassPathResource("updater-messages.properties"));

    @Test
    void messagesAreFormattedFromTheBundle() {
        logService.warn(500, "updater.agent.execution.failed", "Feed", "timeout");
        // This code is not in the bundle, so the code itself becomes the text and the argument is
        // dropped.
        logService.info(7L, "no.such.code", "ignored");

        assertEquals("sendMessage", calls.get(0).method());
        // The format is level, status code, then the bundle text with the arguments filled in
        // order.
        assertEquals("WARNING 500: Feed execution failed: timeout", calls.get(0).args()[0].toString());
        // a task id turns the message into that task's response; a failed send is only logged
        assertEquals("sendTaskResponse", calls.get(1).method());
        assertEquals(7L, calls.get(1).args()[0]);
        assertEquals("INFO 200: no.such.code", calls.get(1).args()[1].toString());
    }

    @Test
    void logsAreZippedFromTheFileAppenderFolder() throws Exception {
        // Logging a line first makes sure the log file has content before it is zipped.
        LogManager.getLogger(getClass()).warn("a line for the log file");
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        logService.zipLogs(zip);

        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                names.add(e.getName());
            }
        }
        // Entries are named by the log folder's own name plus the file name, not by a full path.
        String dir = logService.getLogDirectory().getName();
        assertTrue(names.contains(dir + "/updater.log"), names.toString());
    }
}
