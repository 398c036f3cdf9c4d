/*
 * Pulls messages from an OCI stream as one member of a consumer group and adds each message's
 * value bytes to a shared queue. getMessages runs a blocking loop on the caller's thread: it
 * creates a group cursor, fetches batches, and follows the next cursor each time. close clears the
 * started flag and wakes the loop. The loop's waits and close both synchronize on this object, so
 * notifyAll cuts a pending sleep short. On failure the loop drops its cursor and makes a new one
 * after a pause, and a first 400 response resets the group's position instead.
 */
package com.lanvovel.updater.agent.oci.stream;

import com.lanvovel.nf2sl.service.util.QueueWithSizeStat;
import com.lanvovel.updater.ILogService;
import com.lanvovel.updater.agent.oci.OciAgentUtils;
import com.lanvovel.updater.agent.oci.entity.OciStream;
import com.oracle.bmc.model.BmcException;
import com.oracle.bmc.streaming.StreamClient;
import com.oracle.bmc.streaming.model.CreateGroupCursorDetails;
import com.oracle.bmc.streaming.model.Message;
import com.oracle.bmc.streaming.model.UpdateGroupDetails;
import com.oracle.bmc.streaming.requests.CreateGroupCursorRequest;
import com.oracle.bmc.streaming.requests.GetMessagesRequest;
import com.oracle.bmc.streaming.requests.UpdateGroupRequest;
import com.oracle.bmc.streaming.responses.GetMessagesResponse;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StreamSubscriber implements AutoCloseable {
  private static final Log log = LogFactory.getLog(StreamSubscriber.class);
  /**
   * These are the backoff bounds for empty or short batches. The sleep starts at 1 s and doubles
   * after each such wait, giving 1, 2, 4, 8, 16, 32 s, then stays at 32 s because the doubling
   * only runs below the maximum.
   */
  private static final long MIN_SLEEP_TIMEOUT_MILLIS = 1000; // 1 second
  private static final long MAX_SLEEP_TIMEOUT_MILLIS = 32000; // 32 seconds

  private final String name;
  private final String streamId;
  private final String group;
  private final int instanceId;
  private final int messagesPerRequest;
  private final StreamClient client;
  private final QueueWithSizeStat<byte[]> receivedMessages;
  private final ILogService logService;
  /**
   * This flag is true from construction and cleared only by close. If close runs before
   * getMessages, getCursor returns null and the loop exits at once.
   */
  private final AtomicBoolean started = new AtomicBoolean();

  public StreamSubscriber(OciStream stream,
                          String group,
                          int instanceId,
                          int messagesPerRequest,
                          StreamClient client,
                          QueueWithSizeStat<byte[]> receivedMessages,
                          ILogService logService) {
    this.name = stream.getTenancy().getName() + "/" + stream.getRegion().getId() + "/" + stream.getName();
    this.streamId = stream.getId();
    this.group = group;
    this.instanceId = instanceId;
    this.messagesPerRequest = messagesPerRequest;
    this.client = client;
    this.receivedMessages = receivedMessages;
    this.logService = logService;
    this.started.set(true);
  }

  private String getCursor() {
    if (!started.get()) {
      return null;
    }

    try {

      // The instance name joins the consumer id with instanceId, so each instanceId is a separate
      // member of the group. TrimHorizon places a group with no committed offset at the oldest
      // retained message.
      final CreateGroupCursorDetails details = CreateGroupCursorDetails.builder().commitOnGet(true).groupName(this.group)
              .instanceName(OciAgentUtils.STREAM_CONSUMER_ID + "/" + instanceId).timeoutInMs(128000)
              .type(CreateGroupCursorDetails.Type.TrimHorizon)
              .build();
      final CreateGroupCursorRequest request = CreateGroupCursorRequest.builder().streamId(streamId).createGroupCursorDetails(details).build();
      final com.oracle.bmc.streaming.responses.CreateGroupCursorResponse response = this.client.createGroupCursor(request);

      String cursor = response.getCursor().getValue();
      log.info(getId() + " group cursor initialized");
      return cursor;
    } catch (Exception e) {
      if (log.isDebugEnabled()) {
        log.error(getId() + " group cursor initialization failed", e);
      } else {
        log.error(getId() + " group cursor initialization failed: " + e);
      }
      logService.warn(500, "oci.stream.cursor.failed", new Object[]{this.name, e});
    }
    return null;
  }

  /**
   * This moves the group back to the trim horizon. Errors are only logged, so the caller keeps its
   * current cursor either way.
   */
  private void updateGroup() {
    try {
      if (log.isDebugEnabled()) {
        log.debug(getId() + " updating group");
      }

      com.oracle.bmc.streaming.model.UpdateGroupDetails groupDetails =
              com.oracle.bmc.streaming.model.UpdateGroupDetails.builder()
                      .type(com.oracle.bmc.streaming.model.UpdateGroupDetails.Type.TrimHorizon)
                      .build();
      UpdateGroupRequest groupRequest = UpdateGroupRequest.builder()
              .streamId(this.streamId)
              .groupName(this.group)
              .updateGroupDetails(groupDetails)
              .build();
      client.updateGroup(groupRequest);

    } catch (Exception e) {
      log.error(getId() + " group update failed", e);
    }
  }


  /**
   * This call blocks until close. The method holds this object's monitor except while in wait, so
   * close's synchronized block can only run during a sleep or after the loop ends, never in the
   * middle of a request.
   */
  public synchronized void getMessages() {
    String cursor = getCursor();
    long sleepTimeout = MIN_SLEEP_TIMEOUT_MILLIS;
    boolean groupUpdated = false;
    while (started.get()) {
      try {
        if (cursor == null) {
          // safe sleep up to 32 seconds before next attempt
          try {
            wait(MAX_SLEEP_TIMEOUT_MILLIS);
          } catch (InterruptedException ex) {
            log.debug(getId() + " cursor wait interrupted");
          }
          if (!started.get()) {
            break;
          }
          cursor = getCursor();
          // A fresh cursor re-enables one group reset for the next 400 response.
          groupUpdated = false;
          if (cursor == null) {
            continue;
          }
        }

        GetMessagesRequest messagesRequest = GetMessagesRequest.builder()
                .streamId(streamId)
                .limit(this.messagesPerRequest)
                .cursor(cursor)
                .build();
        GetMessagesResponse r = this.client.getMessages(messagesRequest);
        for (Message m : r.getItems()) {
          receivedMessages.add(m.getValue());
        }

        cursor = r.getOpcNextCursor();
        int size = r.getItems().size();
        if (log.isTraceEnabled()) {
          log.trace(getId() + " get messages " + size);
        }

        // A full batch suggests more data is waiting, so the loop fetches again at once. For
        // example, with a limit of 100, a batch of 100 causes no sleep, a batch of 40 resets the
        // sleep to 1 s first, and repeated empty batches grow the sleep toward 32 s.
        if (started.get() && size < this.messagesPerRequest) {
          if (size > 0) {
            sleepTimeout = MIN_SLEEP_TIMEOUT_MILLIS;
          }
          try {
            wait(sleepTimeout);// safe sleep
          } catch (InterruptedException e) {
            log.debug(getId() + " messages wait interrupted");
          }
          if (sleepTimeout < MAX_SLEEP_TIMEOUT_MILLIS) {
            sleepTimeout *= 2;
          }
        }
        // A successful fetch clears the flag, so a later 400 again tries a group reset before the
        // cursor is dropped.
        groupUpdated = false;
      } catch (BmcException e) {
        // On the first 400 the group is reset and the same cursor is retried at once. A second 400
        // in a row drops the cursor, so the next pass waits and creates a new one.
        if (e.getStatusCode() == 400) {
          log.warn(getId() + " get messages failed: " + e);
          if (groupUpdated) {
            cursor = null;
          } else {
            updateGroup();
            groupUpdated = true;
          }
        } else {
          // Other errors discard the cursor, which leads to the 32 s wait and a new group cursor.
          onException(e);
          cursor = null;
        }
      } catch (Exception e) {
        onException(e);
        cursor = null;
      }
    }
    log.info(getId() +  " is stopped");
  }

  private void onException(Exception e) {
    if (log.isDebugEnabled()) {
      log.warn(getId() + " get messages failed", e);
    } else {
      log.warn(getId() + " get messages failed: " + e);
    }
  }

  @Override
  public void close() {
    try {
      // The flag is cleared before the monitor is taken, so the woken loop sees it as false and
      // exits instead of issuing another request on the closed client.
      started.set(false);
      synchronized (this) {
        this.client.close();
        this.notifyAll();
      }
      if (log.isDebugEnabled()) {
        log.debug(getId() + " stream subscriber closed");
      }
    } catch (Exception e) {
      log.warn(getId() + " close failed: " + e);
    }
  }

  private String getId() {
    return name + "/" + instanceId;
  }
}
