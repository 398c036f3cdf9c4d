/*
 * Base REST client for a VMware endpoint that collects the names of port groups backing virtual
 * wires. The constructor forces the address to https and builds a Jersey client with basic
 * authentication, fixed timeouts and redirects turned off. getVirtualWiresPortGroups pages through
 * the virtual wires resource by start index. Subclasses supply response status checking and body
 * parsing, and the method collects the backing values whose type is "portgroup". testCredentials
 * sends one request with page size zero and relies on checkResponseStatusCode to signal failure.
 */
package com.lanvovel.updater.agent.vcenter.netops.vmware;

import com.lanvovel.updater.agent.vcenter.netops.vmware.entity.DataPage;
import com.lanvovel.updater.agent.vcenter.netops.vmware.entity.PagingInfo;
import com.lanvovel.updater.agent.vcenter.netops.vmware.entity.VirtualWire;
import com.lanvovel.updater.agent.vcenter.netops.vmware.entity.VirtualWiresList;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.client.JerseyClientBuilder;
import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;

public abstract class AbstractVMWareRestClient implements IVMWareRestClient {

    private static final String VIRTUAL_WIRES_PATH = "api/2.0/vdn/virtualwires";

    /**
     * The timeouts are in milliseconds: 20 s to connect and 60 s to read.
     */
    private static final int CONNECTION_TIMEOUT = 20000;
    private static final int READ_TIMEOUT = 60000;

    protected final Log log = LogFactory.getLog(getClass());
    
    protected final Client client;
    private final String address;

    protected AbstractVMWareRestClient(String address, String userName, String password) {
        this.address = "https://" + address.replaceFirst("http(s)?:(/)+", "");

        client = new JerseyClientBuilder()
                .register(HttpAuthenticationFeature.basic(userName, password))
                .connectTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
                .readTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS)
                .property(ClientProperties.FOLLOW_REDIRECTS, false)
                .build();
        log.info("VMWare rest client initialized: " + this.address);
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public Set<String> getVirtualWiresPortGroups() {
        Set<String> portGroups = new HashSet<>();
        PagingInfo page = null;
        // taking into account empty/partially filled pages
        int startIndex = 0;
        // Each pass requests one page starting at startIndex and adds its port groups to the
        // shared set.
        do {
            WebTarget resource = getResource(VIRTUAL_WIRES_PATH, startIndex);
            Response response = resource.request(MediaType.APPLICATION_XML_TYPE).get();

            checkResponseStatusCode(response);
            VirtualWiresList<? extends DataPage<VirtualWire>> list = getVirtualWiresList(response);

            // A missing list, data page or paging info ends the walk, returning whatever earlier
            // pages already added.
            if(list == null || list.getDataPage() == null || list.getDataPage().getPagingInfo() == null) {
                return portGroups;
            }

            if(list.getDataPage().getElements() != null) {
                for(VirtualWire vw : list.getDataPage().getElements()) {
                    if(vw == null){
                        continue;
                    }

                    if(log.isDebugEnabled()){
                        log.debug(vw.getName() + ", objId=" + vw.getObjectId() + ", vdnId=" + vw.getVdnId() + ", pg="
                                + (vw.getBacking() != null ? vw.getBacking().getBackingValue() : null));
                    }

                    // Only backings of type "portgroup", in any letter case, are kept. The set
                    // drops names repeated across wires or pages.
                    if(vw.getBacking() != null && "portgroup".equalsIgnoreCase(vw.getBacking().getBackingType())) {
                        portGroups.add(vw.getBacking().getBackingValue());
                    }
                }
            }
            page = list.getDataPage().getPagingInfo();
            // The next index comes from the server's start and size, not from the number of
            // elements, so empty or partial pages still advance. With size 20 and total 45, pages
            // start at 0, 20 and 40, and the loop stops when 60 exceeds 45.
            startIndex = page.getStartIndex() + page.getPageSize();
            if(log.isTraceEnabled()){
                // The last index is capped at the total count so the trace does not report entries
                // beyond it.
                log.trace("Read VirtualWires from " + page.getStartIndex() + " to " + Math.min(page.getTotalCount(), startIndex - 1));
            }
        } while (page.getTotalCount() >= startIndex);

        return portGroups;
    }

    @Override
    public void testCredentials() {
        // A page size of 0 asks for no elements, so only the status matters; try-with-resources
        // closes the response.
        WebTarget resource = client .target(address)
                .path(VIRTUAL_WIRES_PATH)
                .queryParam("pagesize", "0");

        try (Response response = resource.request(MediaType.APPLICATION_XML_TYPE).get()) {
            checkResponseStatusCode(response);
        }
    }

    /**
     * Called once per page; a null result, or one missing its page or paging info, stops
     * getVirtualWiresPortGroups.
     */
    protected abstract VirtualWiresList<? extends DataPage<VirtualWire>> getVirtualWiresList(Response response);

    /**
     * Returns nothing, so both callers can learn of a bad status only through an exception it
     * throws.
     */
    protected abstract void checkResponseStatusCode(Response response);

    /**
     * Each page request adds the start index as the startindex query parameter to the base address
     * and path.
     */
    private WebTarget getResource(String path, int startIndex) {
        return client.target(address)
                .path(path)
                .queryParam("startindex", String.valueOf(startIndex));
    }
}
