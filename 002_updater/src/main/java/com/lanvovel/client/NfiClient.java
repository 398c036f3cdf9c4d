/*
 * Builds one JAX-RS client per instance with its own TLS context and connection factory, and
 * registers SessionFilter on it to carry the session cookie. login posts the configured form and
 * succeeds only if a response set that cookie. Later calls such as getVersion and getResource
 * reuse the cookie, and logout drops it. The jsessionid field is shared between the synchronized
 * login and logout and the filter, which runs on whatever thread sends a request.
 */
package com.lanvovel.client;

import com.lanvovel.client.config.IClientConfig;
import com.lanvovel.client.config.X509Configuration;
import com.lanvovel.client.ssl.SSLUtils;
import com.lanvovel.nf2sl.service.exception.NfiException;
import com.lanvovel.nf2sl.web.entity.NfiRestMessage;
import com.lanvovel.nf2sl.web.entity.VersionElement;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.ClientRequestContext;
import jakarta.ws.rs.client.ClientRequestFilter;
import jakarta.ws.rs.client.ClientResponseContext;
import jakarta.ws.rs.client.ClientResponseFilter;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.Cookie;
import jakarta.ws.rs.core.Form;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.NewCookie;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.client.ClientRequest;
import org.glassfish.jersey.client.HttpUrlConnectorProvider;
import org.glassfish.jersey.logging.LoggingFeature;

/**
 * REST session with a controller (or an NFO peer): TLS with an optional client certificate, form
 * login, and the JSESSIONID cookie taken from any response and sent with every request.
 */
public abstract class NfiClient implements INfiClient {

    private static final String SESSION_COOKIE = "JSESSIONID";
    /**
     * The connector waits 30 seconds to connect and 60 seconds for a response.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 30000;
    private static final int READ_TIMEOUT_MILLIS = 60000;

    protected final Log log = LogFactory.getLog(getClass());
    protected final Client client;
    protected final SSLContext sslContext;
    /**
     * Read by SessionFilter outside the synchronized methods, hence volatile; null means no
     * session.
     */
    protected volatile Cookie jsessionid;

    private final IClientConfig config;
    private final String target;

    protected NfiClient(IClientConfig config, boolean peer) {
        this.config = config;
        // The peer flag changes only the label used in log and error messages.
        this.target = (peer ? "NFO peer " : "NFO Controller ") + config.getControllerUri();
        try {
            sslContext = createSslContext(config.getX509Config(), config.getX509TrustConfig());
        } catch (GeneralSecurityException | IOException e) {
            throw new NfiException("SSL initialization failed: " + e.getMessage(), e);
        }
        // Each connection gets this client's socket factory: the connector would otherwise take
        // the JVM's default one once the custom CA store has replaced it.
        SSLSocketFactory socketFactory = sslContext.getSocketFactory();
        HttpUrlConnectorProvider connector = new HttpUrlConnectorProvider().connectionFactory(url -> {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Plain HTTP connections come back unchanged.
            if (connection instanceof HttpsURLConnection https) {
                https.setSSLSocketFactory(socketFactory);
            }
            return connection;
        });
        client = ClientBuilder.newBuilder()
                .withConfig(new ClientConfig().connectorProvider(connector))
                .sslContext(sslContext)
                .property(ClientProperties.FOLLOW_REDIRECTS, false)
                .property(ClientProperties.CONNECT_TIMEOUT, CONNECT_TIMEOUT_MILLIS)
                .property(ClientProperties.READ_TIMEOUT, READ_TIMEOUT_MILLIS)
                .build();
        client.register(new SessionFilter());
        if (config.isEnableClientLogging()) {
            client.register(new LoggingFeature(Logger.getLogger(getClass().getName()), Level.INFO,
                    LoggingFeature.Verbosity.PAYLOAD_TEXT, 8192));
        }
    }

    private static SSLContext createSslContext(X509Configuration keyConf, X509Configuration trustConf)
            throws GeneralSecurityException, IOException {
        // With no key and no trust store, the JVM's default context is used; that is whatever
        // SSLUtils.configureDefaultSslContext last installed, if it ran.
        if (keyConf == null && trustConf == null) {
            return SSLContext.getDefault();
        }
        KeyManager[] keyManagers = null;
        if (keyConf != null) {
            KeyStore ks = readStore(keyConf);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(keyConf.getAlgorithm() != null
                    ? keyConf.getAlgorithm() : KeyManagerFactory.getDefaultAlgorithm());
            // X509Configuration falls back to the keystore password when no key password is set.
            kmf.init(ks, keyConf.getKeyPass());
            keyManagers = kmf.getKeyManagers();
        }
        TrustManager[] trustManagers = null;
        if (trustConf != null) {
            trustManagers = new TrustManager[] {SSLUtils.trustManager(readStore(trustConf), trustConf.getAlgorithm())};
        }
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered; null trust managers mean the
        // JVM's default trust.
        ctx.init(keyManagers, trustManagers, null);
        return ctx;
    }

    private static KeyStore readStore(X509Configuration conf) throws GeneralSecurityException, IOException {
        KeyStore ks = SSLUtils.readKeyStore(conf);
        // SSLUtils.readKeyStore returns null for a missing file; turning that into an IOException
        // makes the constructor report it as an SSL initialization failure.
        if (ks == null) {
            throw new IOException("Key store not found: " + conf.getKeystoreFile());
        }
        return ks;
    }

    public void addFilter(ClientRequestFilter filter) {
        client.register(filter);
    }

    public WebTarget getResource(String path) {
        // Builds a fresh target on each call: the controller URI with the given path appended.
        return client.target(config.getControllerUri()).path(path);
    }

    /**
     * An expired session answers 401, or redirects to the login page.
     */
    public boolean isLoginRedirect(Response response) {
        if (response.getStatus() == Response.Status.UNAUTHORIZED.getStatusCode()) {
            return true;
        }
        URI location = response.getLocation();
        // A 302 whose Location path ends with the configured login page, for example
        // /app/login.html, is true; a 302 elsewhere, or a 200, is false.
        return response.getStatusInfo().getFamily() == Response.Status.Family.REDIRECTION
                && location != null && location.getPath() != null
                && location.getPath().endsWith(config.getLoginPage());
    }

    @Override
    public synchronized void login() {
        // Clearing first keeps the old cookie off the login request and makes the check below pass
        // only if this login's own response set a cookie.
        jsessionid = null;
        Form form = new Form()
                .param(config.getUserNameParam(), config.getUserName())
                .param(config.getPasswordParam(), config.getPassword());
        try (Response response = getResource(config.getLoginPath()).request().post(Entity.form(form))) {
            Response.Status.Family family = response.getStatusInfo().getFamily();
            // A redirect counts as success unless it points at the login page, which means the
            // credentials were rejected.
            if (isLoginRedirect(response) || (family != Response.Status.Family.SUCCESSFUL
                    && family != Response.Status.Family.REDIRECTION)) {
                throw new NfiException("Login to " + target + " failed: " + response.getStatus());
            }
            // SessionFilter's response side sets jsessionid while the post above runs.
            if (jsessionid == null) {
                throw new NfiException("Login to " + target + " failed: no session cookie");
            }
            log.info("Logged in to " + target + " as " + config.getUserName());
        }
    }

    @Override
    public synchronized void logout() {
        // With no session, no logout request is sent.
        if (jsessionid == null) {
            return;
        }
        try (Response response = getResource(config.getLogoutPath()).request().get()) {
            log.debug("Logout from " + target + ": " + response.getStatus());
        } finally {
            // The session is dropped even if the logout request throws.
            jsessionid = null;
        }
    }

    @Override
    public VersionElement getVersion() {
        try (Response response = getResource(config.getAboutPath()).request(MediaType.APPLICATION_XML_TYPE).get()) {
            if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
                throw new NfiException("Version request to " + target + " failed: " + response.getStatus());
            }
            // Expects the message content to be a VersionElement; any other content type fails the
            // cast.
            return (VersionElement) response.readEntity(NfiRestMessage.class).getContent();
        }
    }

    /**
     * Sends the session cookie, keeps the newest one a response sets, and hands the client's
     * message body workers to MessageBodyWorkersHolder.
     */
    private class SessionFilter implements ClientRequestFilter, ClientResponseFilter {

        @Override
        public void filter(ClientRequestContext requestContext) {
            // Stores the workers only while the holder is empty, so the first request through any
            // client supplies them.
            if (MessageBodyWorkersHolder.getWorkers() == null) {
                MessageBodyWorkersHolder.setWorkers(((ClientRequest) requestContext).getWorkers());
            }
            Cookie session = jsessionid;
            // A request that already carries a Cookie header keeps it and gets no session cookie
            // added.
            if (session != null && !requestContext.getHeaders().containsKey(HttpHeaders.COOKIE)) {
                requestContext.getHeaders().add(HttpHeaders.COOKIE, session.getName() + '=' + session.getValue());
            }
        }

        @Override
        public void filter(ClientRequestContext requestContext, ClientResponseContext responseContext) {
            NewCookie session = responseContext.getCookies().get(SESSION_COOKIE);
            // Responses that set no JSESSIONID leave the current session in place.
            if (session != null) {
                jsessionid = session;
            }
        }
    }
}
