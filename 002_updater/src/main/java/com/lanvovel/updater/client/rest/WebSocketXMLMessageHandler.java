/*
 * Receives WebSocket text frames, joins frames that split one XML task document, and hands each
 * complete document to the listener as an UpdaterTask. A document starts with an XML declaration
 * and is complete when the text ends with the closing tag of UpdaterTask's root element; until
 * then fragments wait in a per-thread buffer. Every frame, complete or not, first updates the
 * heartbeat timestamp shared with the caller.
 */
package com.lanvovel.updater.client.rest;

import com.lanvovel.client.MessageBodyWorkersHolder;
import com.lanvovel.nf2sl.web.entity.UpdaterTask;
import com.lanvovel.updater.client.WebSocketListener;
import com.lanvovel.updater.exception.SchedulerException;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.ext.MessageBodyReader;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.atmosphere.wasync.Function;
import org.glassfish.jersey.message.MessageBodyWorkers;

public class WebSocketXMLMessageHandler implements Function<String> {
    private static final Log log = LogFactory.getLog(WebSocketXMLMessageHandler.class);

    private final MessageBodyReader<UpdaterTask> reader;
    private final WebSocketListener listener;
    /**
     * Set to System.nanoTime() on every frame received.
     */
    private final AtomicLong lastHeartbeatNanos;

    /**
     * One buffer per thread, held statically rather than per handler.
     */
    private static final ThreadLocal<StringBuilder> messagePart = ThreadLocal.withInitial(StringBuilder::new);
    private final String rootTag;

    public WebSocketXMLMessageHandler(WebSocketListener listener, AtomicLong lastHeartbeatNanos) {
        MessageBodyWorkers workers = MessageBodyWorkersHolder.getWorkers();
        if (workers == null) {
            // Without message body workers no XML reader can be looked up, so construction fails.
            throw new NullPointerException("MessageBodyWorkers not provided");
        }
        reader = workers.getMessageBodyReader(UpdaterTask.class, UpdaterTask.class, null,
                MediaType.APPLICATION_XML_TYPE);

        this.listener = listener;
        this.lastHeartbeatNanos = lastHeartbeatNanos;
        // Closing tag used to detect the end of a document, e.g. </task> when UpdaterTask has no
        // @XmlRootElement annotation.
        rootTag = "</" + getRootTag() + ">";
        log.debug("Register " + WebSocketXMLMessageHandler.class.getName());
    }

    private String getRootTag() {
        XmlRootElement rootElem = UpdaterTask.class.getAnnotation(XmlRootElement.class);
        return rootElem != null ? rootElem.name() : "task";
    }

    @Override
    public void on(String msg) {
        lastHeartbeatNanos.set(System.nanoTime());
        if (log.isTraceEnabled()) {
            log.trace("New message: \"" + msg + "\"");
        }
        StringBuilder messagePart = WebSocketXMLMessageHandler.messagePart.get();
        if (messagePart.length() == 0) {
            // A new document must begin with an XML declaration; a frame arriving with an empty
            // buffer and no declaration is logged and dropped.
            if (msg.startsWith("<?xml")) {
                // A frame that already ends with the closing tag is parsed directly and never
                // buffered.
                if (msg.endsWith(rootTag)) {
                    unmarshalMessage(msg);
                } else {
                    messagePart.append(msg);
                }
            } else {
                log.warn("Unexpected message: " + msg);
            }
        } else {
            messagePart.append(msg);
            // Only the last rootTag.length() characters are compared; e.g. with a 7-character tag
            // and a 100-character buffer, characters 93 to 99.
            int rootTagIndex = messagePart.length() - rootTag.length();
            if (rootTagIndex >= 0 && messagePart.substring(rootTagIndex).equals(rootTag)) {
                String fullMessage = messagePart.toString();
                // Emptied before parsing so the next frame starts a new document.
                messagePart.delete(0, messagePart.length());
                unmarshalMessage(fullMessage);
            }
        }
    }

    private void unmarshalMessage(String msg) {
        UpdaterTask objTask;
        // Parse and listener failures are logged and swallowed, so one bad message does not stop
        // later ones. The message is encoded as UTF-8 for the parser.
        try {
            objTask = reader.readFrom(UpdaterTask.class, UpdaterTask.class, null,
                    MediaType.APPLICATION_XML_TYPE,
                    null, new ByteArrayInputStream(msg.getBytes(StandardCharsets.UTF_8)));
        } catch (Throwable e) {
            log.warn("Unmarshalling failed:\n" + msg, e);
            return;
        }
        try {
            listener.onMessage(objTask);
        } catch (SchedulerException e) {
            log.warn("Agent schedule failed: " + e.getMessage());
        } catch (Throwable e) {
            log.warn("Message processing failed", e);
        }
    }
}
