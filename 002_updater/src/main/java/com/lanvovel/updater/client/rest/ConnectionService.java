/*
 * Connects an updater to its controller through REST calls and a pushed-event subscription. Most
 * REST methods send XML or multipart bodies to paths taken from the configuration and check the
 * status code. A login-redirect response becomes a SessionTimeoutException, and an error body
 * becomes a typed exception. sendMessage, sendTaskResponse and syncUpdater catch that timeout, log
 * in again and retry once. subscribe needs an existing session cookie and opens an Atmosphere
 * socket; its decoders and message handler refresh a shared heartbeat timestamp that isSubscribed
 * compares against the configured interval. Agent task statuses that were not confirmed as stopped
 * are kept and sent again after each subscribe.
 */
package com.lanvovel.updater.client.rest;

import com.lanvovel.client.HTTPHeaderFilter;
import com.lanvovel.client.NfiClient;
import com.lanvovel.client.exception.SessionTimeoutException;
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.ModuleStateDto;
import com.lanvovel.nf2sl.data.dto.UpdaterLogDto;
import com.lanvovel.nf2sl.service.entity.DataSetOps;
import com.lanvovel.nf2sl.service.entity.SnmpCredentials;
import com.lanvovel.nf2sl.service.entity.Updater;
import com.lanvovel.nf2sl.service.entity.UpdaterTargetPeer;
import com.lanvovel.nf2sl.service.exception.StateException;
import com.lanvovel.nf2sl.service.exception.UpdaterConflictException;
import com.lanvovel.nf2sl.service.exception.UpdaterException;
import com.lanvovel.nf2sl.service.exception.VersionException;
import com.lanvovel.nf2sl.web.entity.AgentTaskResult;
import com.lanvovel.nf2sl.web.entity.ConfigElement;
import com.lanvovel.nf2sl.web.entity.ExceptionElement;
import com.lanvovel.nf2sl.web.entity.ListElement;
import com.lanvovel.nf2sl.web.entity.NfiRestMessage;
import com.lanvovel.nf2sl.web.entity.ServerStatus;
import com.lanvovel.nf2sl.web.entity.UpdaterTaskResponse;
import com.lanvovel.updater.IControllerService;
import com.lanvovel.updater.client.IConnectionService;
import com.lanvovel.updater.client.WebSocketListener;
import com.lanvovel.updater.client.atmosphere.BinaryProtocolDecoder;
import com.lanvovel.updater.client.atmosphere.StringProtocolDecoder;
import com.lanvovel.updater.config.IConfiguration;
import com.lanvovel.updater.config.PeerConfiguration;

import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.IdentityCipherSuiteFilter;
import io.netty.handler.ssl.JdkSslContext;
import io.netty.handler.ssl.SslContext;

import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.GenericType;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLContext;

import org.apache.commons.collections4.CollectionUtils;
import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.AsyncHttpClientConfig;
import org.asynchttpclient.DefaultAsyncHttpClient;
import org.asynchttpclient.DefaultAsyncHttpClientConfig;
import org.atmosphere.wasync.ClientFactory;
import org.atmosphere.wasync.Decoder;
import org.atmosphere.wasync.Event;
import org.atmosphere.wasync.Request;
import org.atmosphere.wasync.Socket;
import org.atmosphere.wasync.impl.AtmosphereClient;
import org.atmosphere.wasync.impl.AtmosphereRequest;
import org.atmosphere.wasync.impl.DefaultOptions;
import org.atmosphere.wasync.impl.DefaultOptionsBuilder;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.MultiPartFeature;

/**
 * Adds controller operations on top of the base REST client, whose session cookie, SSL context,
 * JAX-RS client and login/logout it uses.
 */
public class ConnectionService extends NfiClient implements IConnectionService, IControllerService {

    /**
     * How long wait for targets
     */
    private static final long TARGETS_READ_TIMEOUT = 120000;

    /**
     * Holds the current subscription socket, or null when there is none; it is written only inside
     * synchronized methods and volatile so that reads see the latest socket.
     */
    private volatile Socket wSocket;
    /**
     * Becomes true only after a socket opened successfully, and is cleared before any deliberate
     * close so the CLOSE handler can tell a dropped connection from an unsubscribe.
     */
    private final AtomicBoolean wSocketOpened = new AtomicBoolean(false);
    /**
     * Holds the System.nanoTime of the last sign of life from the controller; it is shared with
     * the protocol decoders and the message handler, which update it as data arrives.
     */
    private final AtomicLong lastHeartbeatNanos = new AtomicLong();
    private final IConfiguration config;

    /**
     * Maps each agent id to its latest unconfirmed task result, so each agent keeps at most one
     * entry; it is concurrent because sendTaskStatus is not synchronized and may run from several
     * threads.
     */
    private final Map<Integer, AgentTaskResult> agentStatuses = new ConcurrentHashMap<>();

    public ConnectionService(IConfiguration config) {
        this(config, false);
    }

    /**
     * Builds a client in peer mode; the public constructor always builds a non-peer client.
     */
    public static ConnectionService forPeer(PeerConfiguration config) {
        return new ConnectionService(config, true);
    }

    private ConnectionService(IConfiguration config, boolean peer) {
        super(config, peer);
        addFilter(new HTTPHeaderFilter("User-Agent", "nfi-updater/" + config.getRestApiVersion()));
        // MultiPartFeature is needed for the multipart form bodies posted by sendLogs and
        // updateDataSet.
        client.register(MultiPartFeature.class);
        this.config = config;
    }

    /**
     * Subscribe the current instance for Web Socket updates from the controller.
     * See {@link #isSubscribed()} to check subscription status.
     *
     * @param listener the handler of the incoming events.
     */
    @Override
    public synchronized void subscribe(WebSocketListener listener) throws IOException {
        // Closes any earlier socket first, so at most one subscription is open per instance; the
        // call re-enters the same monitor, so it does not deadlock.
        unsubscribe();
        // The session cookie is copied into the Cookie header below, so subscribing without one
        // fails at once instead of opening an unauthenticated socket.
        if (jsessionid == null)
            throw new UpdaterException("Please login before subscribe");

        AtmosphereClient client = ClientFactory.getDefault().newClient(AtmosphereClient.class);

        // WebSocket is listed before long polling, so wAsync falls back to long polling only if
        // the WebSocket transport cannot be used.
        AtmosphereRequest request = client.newRequestBuilder()
                .method(Request.METHOD.GET)
                .header("Content-Type", "application/xml")
                .header("Accept", "application/xml")
                .header("Cookie", jsessionid.getName() + '=' + jsessionid.getValue())
                .uri(config.getUpdaterSubscribeUrl())
                .transport(Request.TRANSPORT.WEBSOCKET)
                .transport(Request.TRANSPORT.LONG_POLLING)
                .build();

        // With the Atmosphere protocol enabled, the builder normally installs two decoders, and
        // both are wrapped so protocol traffic also refreshes the heartbeat; any other count is
        // only logged and the decoders stay as they are.
        if (request.enableProtocol()) {
            if (request.decoders().size() == 2) {
                wrapProtocolDecoder(request.decoders(), 0);
                wrapProtocolDecoder(request.decoders(), 1);
            } else {
                log.warn("Unexpected decoders size: " + request.decoders());
            }
        }

        // Each subscription gets its own async HTTP client built from this client's SSL context,
        // and wAsync is told to reconnect on its own after drops.
        DefaultOptions options = client.newOptionsBuilder()
                .reconnect(true)
                .runtime(createAsyncClient(), false)
                .build();

        try {
            // The CLOSE handler probes the controller only while the opened flag is set, so closes
            // from unsubscribe or a failed open do not trigger a keepAlive; failures of that probe
            // are logged, not thrown.
            wSocket = client.create(options)
                    .on(Event.MESSAGE, new WebSocketXMLMessageHandler(listener, lastHeartbeatNanos))
                    .on(Event.CLOSE, o -> {
                        if (wSocketOpened.get()) {
                            try {
                                keepAlive();
                            } catch (Exception e) {
                                log.warn("Controller unavailable", e);
                            }
                        }});
            // Waits up to 60 seconds for the open. The heartbeat is stamped before the flag is set
            // so isSubscribed does not report an immediate timeout.
            wSocket = wSocket.open(request, 60, TimeUnit.SECONDS);
            lastHeartbeatNanos.set(System.nanoTime());
            wSocketOpened.set(true);
        } catch (IOException e) {
            log.error("Subscribe failed", e);
        }
        if (isSubscribed()) {
            log.info("WebSocket opened");
        } else {
            // Clearing the flag stops later CLOSE events on the failed socket from calling
            // keepAlive.
            wSocketOpened.set(false);
            log.error("WebSocket failed");
        }
        log.debug("Sending agent statuses: " + agentStatuses.size());
        // Pending statuses are resent even if the socket failed. The loop runs over a copy because
        // sendTaskStatus removes or puts entries in the same map while it runs.
        new HashMap<>(agentStatuses).forEach((k, v) -> sendTaskStatus(v));
    }

    /**
     * Only the builder's own nested decoders, matched by class-name prefix and simple name, are
     * replaced; each wrapper receives the decoder list, the original decoder and the shared
     * heartbeat. Any other decoder is left in place with a warning.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void wrapProtocolDecoder(List<Decoder<?, ?>> decoders, int idx) {
        Decoder d = decoders.get(idx);
        String className = d.getClass().getSimpleName();
        if (d.getClass().getName().startsWith(AtmosphereRequest.AtmosphereRequestBuilder.class.getName())) {
            if ("BDecoder".equals(className)) {
                log.debug("Replace BDecoder");
                decoders.set(idx, new BinaryProtocolDecoder(decoders, d, lastHeartbeatNanos));
                return;
            } else if ("SDecoder".equals(className)) {
                log.debug("Replace SDecoder");
                decoders.set(idx, new StringProtocolDecoder(decoders, d, lastHeartbeatNanos));
                return;
            }
        }
        log.warn("Unexpected decoder: " + d.getClass().getName());
    }

    private AsyncHttpClient createAsyncClient() {
        return new DefaultAsyncHttpClient(asyncClientConfig(sslContext));
    }

    /**
     * Builds a client-side TLS context limited to TLSv1.2 without client certificates. Connect and
     * read timeouts of -1 disable those timeouts, so a long-lived socket is not cut off while
     * idle. With no cookie store, the session is sent only through the explicit Cookie header.
     * Host name checking of the server certificate stays enabled.
     */
    static AsyncHttpClientConfig asyncClientConfig(SSLContext sslContext) {
        SslContext context = new JdkSslContext(sslContext, true, null,
                IdentityCipherSuiteFilter.INSTANCE, null, ClientAuth.NONE,
                new String[] {"TLSv1.2"}, false);
        return new DefaultAsyncHttpClientConfig.Builder()
                .setFollowRedirect(true)
                .setConnectTimeout(-1)
                .setReadTimeout(-1)
                .setUserAgent("wAsync/2.0")
                .setCookieStore(null)
                .setEnablewebSocketCompression(false)
                .setSslContext(context)
                .setEnabledProtocols(new String[] {"TLSv1.2"})
                .setTcpNoDelay(true)
                .setKeepAlive(true)
                .setDisableHttpsEndpointIdentificationAlgorithm(false)
                .build();
    }

    /**
     * Close Web Socket if opened for subscription.
     */
    @Override
    public synchronized void unsubscribe() {
        // The flag is cleared before close so the CLOSE handler treats this as deliberate and does
        // not call keepAlive.
        if (wSocket != null) {
            wSocketOpened.set(false);
            wSocket.close();
            wSocket = null;
            log.info("WebSocket closed");
        }
    }

    /**
     * @return true if subscribed and Socket is open
     */
    @Override
    public synchronized boolean isSubscribed() {
        // All conditions must hold, including a recent heartbeat. For example, with a 30-second
        // interval and the last heartbeat 31 seconds ago, this returns false even though the
        // socket status is still open. The nanoTime difference stays correct across counter
        // wraparound.
        return wSocket != null && wSocketOpened.get() &&
                wSocket.status() != Socket.STATUS.CLOSE && wSocket.status() != Socket.STATUS.ERROR &&
                System.nanoTime() - lastHeartbeatNanos.get() < config.getHeartbeatIntervalNanos();
    }

    /**
     * Logout and disconnect.
     */
    @Override
    public synchronized void shutdown() {
        // Each step has its own catch, so logout still runs when closing the socket throws, and
        // neither failure escapes shutdown.
        try {
            unsubscribe();
        } catch (Throwable e) {
            log.warn("WebSocket close failed", e);
        }
        try {
            logout();
        } catch (Throwable e) {
            log.warn("Logout failed", e);
        }
    }

    /**
     * Returns true on 204, or after logging in again when the controller redirects to login; the
     * new session is not probed again. Any other status returns false, while transport exceptions
     * propagate to the caller.
     */
    @Override
    public synchronized boolean keepAlive() {
        try (Response response = getResource(config.getKeepAlivePath()).request(MediaType.APPLICATION_XML_TYPE).get()) {
            if (response.getStatus() == Response.Status.NO_CONTENT.getStatusCode()) {
                log.debug("NFO Controller is alive");
                return true;
            }
            if (isLoginRedirect(response)) {
                log.warn("Session invalidated, login again");
                login();
                return true;
            }
            log.warn("Unexpected respond status: " + response.getStatus());
            return false;
        }
    }

    @Override
    public void sendMessage(UpdaterLogDto msg) {
        if (log.isDebugEnabled())
            log.debug(msg);
        try {
            // Retries exactly once after logging in again; a second session timeout propagates.
            // Statuses other than 201 that are not login redirects are only logged.
            postUpdaterMessage(msg);
        } catch (SessionTimeoutException e) {
            log.warn("Updater synchronization failed, trying login...", e);
            login();
            postUpdaterMessage(msg);
        }
    }

    @Override
    public <T> void sendTaskResponse(long taskId, UpdaterLogDto msg, T content) {
        if (log.isDebugEnabled() && msg != null)
            log.debug(msg);
        UpdaterTaskResponse<T> taskResponse = new UpdaterTaskResponse<T>(taskId, msg, content);
        try {
            postUpdaterTaskResponse(taskResponse);
        } catch (SessionTimeoutException e) {
            log.warn("Updater synchronization failed, trying login...", e);
            login();
            postUpdaterTaskResponse(taskResponse);
        }
    }

    /**
     * Agent statuses go out as task responses with the fixed task id 1. For example, a result for
     * agent 7 that is sent but not stopped stays in the map and is resent on the next subscribe. A
     * stopped result is removed once sent. A result whose send throws is kept, even if it is
     * stopped.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void sendTaskStatus(AgentTaskResult taskResult) {
        try {
            sendTaskResponse(1L, null, taskResult);
            if (taskResult.isStopped()) {
                agentStatuses.remove(taskResult.getAgentId());
                return;
            }
        } catch (Exception e) {
            log.warn(String.format("%d: agent task result %d send failed: %s",
                    taskResult.getAgentId(), taskResult.getCode(), e));
        }
        // retry on next success connection
        agentStatuses.put(taskResult.getAgentId(), taskResult);
    }

    @Override
    public void sendLogs(InputStream input, Long taskId) {
        // The task id forms part of the upload path, so it is required.
        if (taskId == null) {
            throw new IllegalArgumentException("Task ID is not provided");
        }

        FormDataMultiPart part = new FormDataMultiPart()
                .field("file", input, MediaType.APPLICATION_OCTET_STREAM_TYPE);

        // A status other than 204 is only logged; nothing is thrown, and there is no login retry
        // here, unlike the message and task-response senders.
        try (Response response = getResource(config.getLogPath(taskId))
                .request(MediaType.APPLICATION_JSON).post(Entity.entity(part, MediaType.MULTIPART_FORM_DATA))) {
            if (response.getStatus() == Response.Status.NO_CONTENT.getStatusCode()) {
                log.debug("Logs has been sent");
            } else {
                log.warn("Send logs failed, response status: " + response.getStatus());
            }
        }
    }

    private void postUpdaterMessage(UpdaterLogDto msg) {
        try (Response response = getResource(config.getMessagesPath()).request(MediaType.APPLICATION_XML_TYPE).post(Entity.xml(msg))) {
            // This endpoint reports success with 201 Created, while the other posts in this class
            // expect 204 No Content.
            if (response.getStatus() == Response.Status.CREATED.getStatusCode()) {
                log.trace("Message has been sent");
            } else {
                if (isLoginRedirect(response))
                    throw new SessionTimeoutException();
                log.warn("Message send failed: unexpected respond status: " + response.getStatus());
            }
        }
    }

    private void postUpdaterTaskResponse(UpdaterTaskResponse<?> taskResponse) {
        try (Response response = getResource(config.getTaskResponsePath()).request(MediaType.APPLICATION_XML_TYPE)
                .post(Entity.xml(taskResponse))) {
            if (response.getStatus() == Response.Status.NO_CONTENT.getStatusCode()) {
                log.debug("Task response has been sent");
            } else {
                if (isLoginRedirect(response))
                    throw new SessionTimeoutException();
                log.warn("Task response send failed: unexpected respond status: " + response.getStatus());
            }
        }
    }

    /**
     * Synchronized so updater synchronizations do not overlap; the single retry after login
     * happens while the monitor is still held.
     */
    @Override
    public synchronized Updater syncUpdater(Updater upd) {
        try {
            return postUpdater(upd);
        } catch (SessionTimeoutException e) {
            log.warn("Updater synchronization failed, trying login...", e);
            login();
            return postUpdater(upd);
        }
    }

    private Updater postUpdater(Updater upd) {
        try (Response response = getResource(config.getUpdaterPostPath()).request(MediaType.APPLICATION_XML_TYPE).post(Entity.xml(upd))) {
            // Any 2xx is success. On failure, the code inside the error body, not the HTTP status,
            // picks the exception: 505 gives VersionException, 409 gives UpdaterConflictException,
            // and any other code gives UpdaterException. With no error body, an UpdaterException
            // carries the HTTP status.
            if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
                if (isLoginRedirect(response))
                    throw new SessionTimeoutException();
                log.error("Updater synchronization failed: " + response.getStatus());
                ExceptionElement exc = (ExceptionElement) getContent(response);
                if (exc == null)
                    throw new UpdaterException(response.getStatus() + ": updater synchronization failed");
                if (exc.getCode() == 505)
                    throw new VersionException(exc.getMessage());
                if (exc.getCode() == 409)
                    throw new UpdaterConflictException(exc.getMessage());
                throw new UpdaterException(exc.toString());
            }

            // Returns the updater as the controller sent it back in the response envelope, not the
            // object that was posted.
            return (Updater) getContent(response);
        }
    }

    @Override
    public List<DataRecordDto> getAgentConfigDataRecords(int agentId, long id) {
        try (Response response = getResource(config.getAgentConfigDataRecordsPath(agentId, id))
                .request(MediaType.APPLICATION_XML_TYPE).get()) {
            if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
                if (isLoginRedirect(response))
                    throw new SessionTimeoutException();
                log.error("Configuration data records GET failed: " + response.getStatus());
                ExceptionElement exc = (ExceptionElement) getContent(response);
                throw new UpdaterException(exc != null ? exc.toString() : response.getStatus() + ": configuration data records GET failed");
            }

            @SuppressWarnings("unchecked")
            ListElement<DataRecordDto> records = (ListElement<DataRecordDto>) getContent(response);
            // A null item list with a total of 0 becomes an empty list; otherwise the item list is
            // returned as received.
            return records.getItems() == null && records.getTotal().intValue() == 0 ?
                    Collections.emptyList() : records.getItems();
        }
    }

    /**
     * Returns true only on a 204; a 409 error body still throws UpdaterConflictException instead
     * of returning false.
     */
    @Override
    public boolean updateWatchList(int agentId, InputStream dsInput) {
        String wlPath = config.getWatchListPath(agentId);
        return updateDataSet(wlPath, dsInput);
    }

    /**
     * The success flag is dropped here, so callers learn of failure only through the conflict or
     * session-timeout exceptions.
     */
    @Override
    public void updateDataSet(int agentId, long dsId, InputStream dsInput) {
        String dsPath = config.getAgentConfigDataRecordsPath(agentId, dsId);
        updateDataSet(dsPath, dsInput);
    }

    /**
     * Shared by the watch-list and data-set uploads. It posts the stream as a text/plain form
     * field named fileInput. A login redirect throws with no retry, and other failures log the
     * error body before the conflict check.
     */
    private boolean updateDataSet(String path, InputStream dsInput) {
        FormDataMultiPart part = new FormDataMultiPart()
                .field("fileInput", dsInput, MediaType.TEXT_PLAIN_TYPE);

        try (Response response = getResource(path).request(MediaType.APPLICATION_XML_TYPE).post(Entity.entity(part, MediaType.MULTIPART_FORM_DATA))) {
            if (Response.Status.NO_CONTENT.getStatusCode() == response.getStatus()) {
                log.debug("WatchList update success: " + path);
                return true;
            }

            if (isLoginRedirect(response))
                throw new SessionTimeoutException();

            log.warn("Watch list update failed: " + response.getStatus());
            ExceptionElement exc = (ExceptionElement) getContent(response);
            log.warn("Watch list exception: " + exc);
            verifyNotRejected(exc);
            return false;
        }
    }

    @Override
    public boolean addDataSetOps(int agentId, List<DataSetOps> operations) {
        // A null or empty operation list is treated as success without any request.
        if (CollectionUtils.isEmpty(operations)) {
            log.trace("No DS operations");
            return true;
        }

        String path = config.getDataSetOpsPath(agentId);
        // The operations are wrapped in a list envelope whose total is left null.
        try (Response response = getResource(path).request(MediaType.APPLICATION_XML_TYPE).post(Entity.xml(new ListElement<>(null, operations)))) {
            if (Response.Status.NO_CONTENT.getStatusCode() == response.getStatus()) {
                log.debug(agentId + ": send DS operations: " + operations.size());
                return true;
            }

            if (isLoginRedirect(response))
                throw new SessionTimeoutException();

            log.warn("Send DS operations failed: " + response.getStatus());
            ExceptionElement exc = (ExceptionElement) getContent(response);
            log.warn("DS operations exception: " + exc);
            verifyNotRejected(exc);
            return false;
        }
    }

    /**
     * Accepts a null body and throws only for code 409, so other rejections leave the caller to
     * return false.
     */
    private static void verifyNotRejected(ExceptionElement exc) {
        if (exc != null && exc.getCode() == 409)
            throw new UpdaterConflictException(exc.getMessage());
    }

    /**
     * Success is a 204; every other outcome throws, either SessionTimeoutException for a login
     * redirect or StateException with the error body or the HTTP status.
     */
    public void postState(ModuleStateDto state) {
        String path = config.getPostStatePath(state.getModuleId());
        try (Response response = getResource(path).request(MediaType.APPLICATION_XML_TYPE).post(Entity.xml(state))) {
            if (Response.Status.NO_CONTENT.getStatusCode() == response.getStatus()) {
                if (log.isTraceEnabled())
                    log.trace("Post state success: " + path);
                return;
            }

            if (isLoginRedirect(response))
                throw new SessionTimeoutException();

            log.warn("Post state failed: " + response.getStatus());
            ExceptionElement exc = (ExceptionElement) getContent(response);
            throw new StateException(exc != null ? exc.toString() : response.getStatus() + ": post state failed");
        }
    }

    public String getServerAddress() {
        // Gives only the host part of the controller URI, without scheme or port.
        return config.getControllerUri().getHost();
    }

    public ConfigElement getServerConfig() {
        // Same error handling as the other GETs: login redirect, then error body, then HTTP status
        // as the fallback message.
        try (Response response = getResource(config.getServerConfigPath())
                .request(MediaType.APPLICATION_XML_TYPE).get()) {
            if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
                if (isLoginRedirect(response))
                    throw new SessionTimeoutException();
                log.error("NFO server config GET failed: " + response.getStatus());
                ExceptionElement exc = (ExceptionElement) getContent(response);
                throw new UpdaterException(exc != null ? exc.toString() : response.getStatus() + ": get server config failed");
            }

            return (ConfigElement) getContent(response);
        }
    }

    public List<SnmpCredentials> getAllSnmpCredentials() {
        // Unlike the XML calls, this reads the JSON body straight into a typed list rather than
        // through the NfiRestMessage envelope.
        try (Response response = getResource(config.getSnmpCredentialsPath())
                .request(MediaType.APPLICATION_JSON_TYPE).get()) {
            if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
                if (isLoginRedirect(response))
                    throw new SessionTimeoutException();
                log.error("SNMP credentials GET failed: " + response.getStatus());
                ExceptionElement exc = (ExceptionElement) getContent(response);
                throw new UpdaterException(exc != null ? exc.toString() : response.getStatus() + ": SNMP credentials GET failed");
            }

            return response.readEntity(new GenericType<List<SnmpCredentials>>() {});
        }
    }

    @Override
    public ServerStatus getServerStatus() {
        // Returns the status object unwrapped from the response envelope; a failure throws
        // UpdaterException.
        try (Response response = getResource(config.getServerStatusPath())
                .request(MediaType.APPLICATION_XML_TYPE).get()) {
            if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
                if (isLoginRedirect(response))
                    throw new SessionTimeoutException();
                log.error("NFO server status GET failed: " + response.getStatus());
                ExceptionElement exc = (ExceptionElement) getContent(response);
                throw new UpdaterException(exc != null ? exc.toString() : response.getStatus() + ": get server status failed");
            }

            return (ServerStatus) getContent(response);
        }
    }

    @Override
    public List<UpdaterTargetPeer> getUpdaterTargets() {
        // The read timeout is raised to 120000 ms (two minutes) for this request only, so other
        // calls keep the client's default.
        try (Response response = getResource(config.getUpdaterTargetsPath())
                .request(MediaType.APPLICATION_XML_TYPE).property(ClientProperties.READ_TIMEOUT, TARGETS_READ_TIMEOUT).get()) {
            if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
                if (isLoginRedirect(response))
                    throw new SessionTimeoutException();

                log.error("Updater targets GET failed: " + response.getStatus());
                ExceptionElement exc = (ExceptionElement) getContent(response);
                throw new UpdaterException(exc != null ? exc.toString() : response.getStatus() + ": get updater targets failed");
            }

            @SuppressWarnings("unchecked")
            ListElement<UpdaterTargetPeer> list = (ListElement<UpdaterTargetPeer>) getContent(response);
            // A missing item list is returned as an empty list, so callers never get null from
            // this method.
            return list.getItems() == null ? Collections.emptyList() : list.getItems();
        }
    }

    /**
     * Unwraps the common NfiRestMessage envelope; callers cast the content to the type they
     * expect, so a body of another type fails with ClassCastException.
     */
    private static Object getContent(Response response) {
        return response.readEntity(NfiRestMessage.class).getContent();
    }

}
