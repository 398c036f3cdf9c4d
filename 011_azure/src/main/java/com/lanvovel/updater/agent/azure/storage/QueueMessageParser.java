/*
 * Reads an Azure Storage queue message JSON into a StorageEvent, taking eventType, subject and the
 * api, blobType and contentLength values of the nested data object. Other keys are skipped. Any
 * parse error becomes a FlowLogFormatException, and the JsonReader is closed in every case.
 */
package com.lanvovel.updater.agent.azure.storage;

import com.google.gson.stream.JsonReader;
import com.lanvovel.updater.agent.FlowLogFormatException;

import java.io.IOException;

import org.apache.commons.io.input.CharSequenceReader;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Azure storage queue message parser
 */
public class QueueMessageParser {
    private static final Log log = LogFactory.getLog(QueueMessageParser.class);

    public QueueMessageParser() {
    }

    /**
     * A new StorageEvent is built per call; keys absent from the message leave its fields at their
     * defaults.
     */
    public StorageEvent parse(String message) {
        JsonReader reader = new JsonReader(new CharSequenceReader(message));

        StorageEvent event = new StorageEvent();

        try {
            reader.beginObject();
            while (reader.hasNext()) {
                // Key order does not matter here since each top-level name is dispatched as it
                // comes.
                switch (reader.nextName()) {
                    case "data":
                        readData(reader, event);
                        break;
                    case "eventType":
                        event.setType(reader.nextString());
                        break;
                    case "subject":
                        event.setResource(reader.nextString());
                        break;
                    default:
                        reader.skipValue();
                }
            }
        } catch (Exception e) {
            // The original exception is folded into the message text only, so callers see a single
            // exception type for every failure.
            throw new FlowLogFormatException("Json read failed: " + e);
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                log.warn("json reader close failed: " + e);
            }
        }

        return event;
    }

    /**
     * Expects data to be a JSON object; any other value type makes beginObject throw and fails the
     * whole parse.
     */
    private void readData(JsonReader reader, StorageEvent event) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
                case "api":
                    event.setApi(reader.nextString());
                    break;
                case "blobType":
                    event.setBlobType(reader.nextString());
                    break;
                case "contentLength":
                    // contentLength must be numeric or a numeric string, otherwise nextLong
                    // throws.
                    event.setContentLength(reader.nextLong());
                    break;
                default:
                    reader.skipValue();
            }
        }

        reader.endObject();
    }
}
