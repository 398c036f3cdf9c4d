/*
 * Talks to a VMware manager's REST API over HTTPS with basic authentication. It offers a
 * credential check and a paged walk over virtual wires that gathers their port-group backing
 * values. The constructor builds one Jersey client, and every later request reuses it. Subclasses
 * supply how a response body becomes a VirtualWiresList and which status codes raise an error;
 * both are called after each request, the status check first.
 */
package com.lanvovel.updater.agent.netops.vmware;

import com.lanvovel.client.ssl.SSLUtils;
import com.lanvovel.nf2sl.service.exception.NfiException;
import com.lanvovel.updater.agent.netops.vmware.entity.DataPage;
import com.lanvovel.updater.agent.netops.vmware.entity.PagingInfo;
import com.lanvovel.updater.agent.netops.vmware.entity.VirtualWire;
import com.lanvovel.updater.agent.netops.vmware.entity.VirtualWiresList;
import com.lanvovel.updater.agent.netops.vmware.vshield.VShieldException;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter;
import com.sun.jersey.client.urlconnection.HTTPSProperties;

import java.security.GeneralSecurityException;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.ws.rs.core.MediaType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractVMWareRestClient implements IVMWareRestClient {
    /**
     * Relative path appended to the address for both the paged listing and the credential check.
     */
    private static final String VIRTUAL_WIRES_PATH = "api/2.0/vdn/virtualwires";

    /**
     * Connect and read timeouts in milliseconds (20 and 60 seconds), applied to the shared client.
     */
    private static final int CONNECTION_TIMEOUT = 20000;
    private static final int READ_TIMEOUT = 60000;

    protected final Log log = LogFactory.getLog(getClass());
    protected final Client client;
    private final String address;

    protected AbstractVMWareRestClient(String address, String userName, String password) {
        // strip any scheme given by the caller and always use https
        this.address = "https://" + address.replaceFirst("http(s)?:(/)+", "");

        try {
            SSLContext sslContext = SSLUtils.getDefaultSslContext();

            ClientConfig clientCfg = new DefaultClientConfig();
            // Hostname checking uses the JVM-wide default verifier together with the SSL context
            // from SSLUtils.
            clientCfg.getProperties().put(HTTPSProperties.PROPERTY_HTTPS_PROPERTIES,
                    new HTTPSProperties(HttpsURLConnection.getDefaultHostnameVerifier(), sslContext));

            clientCfg.getFeatures().put("com.sun.jersey.config.feature.DisableXmlSecurity", false);

            client = Client.create(clientCfg);
            // Redirects are not followed, so a 3xx reply reaches checkResponseStatusCode as its
            // own status.
            client.setFollowRedirects(false);
            // The basic-auth filter adds the user name and password to every request made through
            // this client.
            client.addFilter(new HTTPBasicAuthFilter(userName, password));
            client.setConnectTimeout(CONNECTION_TIMEOUT);
            client.setReadTimeout(READ_TIMEOUT);

            log.info("VMWare rest client initialized: " + this.address);
        } catch (GeneralSecurityException e) {
            throw new NfiException("SSL configuration failed: " + e.getMessage(), e);
        }
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public Set<String> getVirtualWiresPortGroups() throws VShieldException {
        Set<String> portGroups = new HashSet<>();

        PagingInfo page = null;
        int startIndex = 0;

        // Fetches one page per pass. With 45 wires in pages of 20, the passes start at 0, 20 and
        // 40, and the loop stops once startIndex reaches 60, which exceeds the total.
        do {
            ClientResponse response = getResource(VIRTUAL_WIRES_PATH, startIndex)
                    .accept(MediaType.APPLICATION_XML_TYPE).get(ClientResponse.class);
            // The subclass check runs before decoding, so an error status throws instead of being
            // parsed.
            checkResponseStatusCode(response);

            VirtualWiresList<? extends DataPage<VirtualWire>> list = getVirtualWiresList(response);

            // A reply that lacks a list, a data page or paging info ends the walk early and
            // returns whatever earlier pages gathered.
            if (list == null || list.getDataPage() == null || list.getDataPage().getPagingInfo() == null) {
                return portGroups;
            }

            if (list.getDataPage().getElements() != null) {
                for (VirtualWire vw : list.getDataPage().getElements()) {
                    if (vw == null) {
                        continue;
                    }

                    if (log.isDebugEnabled()) {
                        log.debug(vw.getName() + ", objId=" + vw.getObjectId() +
                                ", vdnId=" + vw.getVdnId() + ", pg="
                                + (vw.getBacking() != null ? vw.getBacking().getBackingValue() : null));
                    }

                    // Only wires backed by a port group contribute. The type match ignores case,
                    // and the set drops duplicate values.
                    if (vw.getBacking() != null &&
                            "portgroup".equalsIgnoreCase(vw.getBacking().getBackingType())) {
                        portGroups.add(vw.getBacking().getBackingValue());
                    }
                }
            }

            page = list.getDataPage().getPagingInfo();
            // The next page begins right after this one, based on the server's paging info rather
            // than a count of the elements read.
            startIndex = page.getStartIndex() + page.getPageSize();

            if (log.isTraceEnabled()) {
                // Logs the last index read, capped at the total: for start 40, size 20 and total
                // 45 it prints 40 to 45.
                log.trace("Read VirtualWires from " + page.getStartIndex() +
                        " to " + Math.min(page.getTotalCount(), startIndex - 1));
            }

        } while (page.getTotalCount() >= startIndex);

        return portGroups;
    }

    @Override
    public void testCredentials() throws VShieldException {
        // Asks for a page size of zero, so only the status matters here. The response is closed in
        // the finally block even when the check throws.
        ClientResponse response = client.resource(address)
                .path(VIRTUAL_WIRES_PATH)
                .queryParam("pagesize", "0")
                .accept(MediaType.APPLICATION_XML_TYPE)
                .get(ClientResponse.class);
        try {
            checkResponseStatusCode(response);
        } finally {
            response.close();
        }
    }

    /**
     * Decodes the body of a response that has already passed the status check.
     */
    protected abstract VirtualWiresList<? extends DataPage<VirtualWire>> getVirtualWiresList(ClientResponse response);

    /**
     * Expected to throw for any status it rejects; returning normally lets the caller go on and
     * read the body.
     */
    protected abstract void checkResponseStatusCode(ClientResponse response);

    private WebResource getResource(String path, int startIndex) {
        // Each call adds a startindex query parameter to the shared address and path.
        return client.resource(address).path(path).queryParam("startindex", String.valueOf(startIndex));
    }

}
