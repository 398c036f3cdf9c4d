/*
 * NSX flavour of the shared REST client. It decodes a response body into a VirtualWiresList and
 * turns any status other than 200 into an NsxException whose message names NSX.
 */
package com.lanvovel.updater.agent.vcenter.netops.vmware.nsx;

import com.lanvovel.updater.agent.vcenter.netops.vmware.AbstractVMWareRestClient;
import com.lanvovel.updater.agent.vcenter.netops.vmware.entity.DataPage;
import com.lanvovel.updater.agent.vcenter.netops.vmware.entity.VirtualWire;
import com.lanvovel.updater.agent.vcenter.netops.vmware.entity.VirtualWiresList;

import jakarta.ws.rs.core.Response;

public class NsxClient extends AbstractVMWareRestClient {

    public NsxClient(final String address,
                     final String userName,
                     final String password) {
        super(address, userName, password);
    }

    @Override
    protected VirtualWiresList<? extends DataPage<VirtualWire>> getVirtualWiresList(Response response) {
        // The raw class token is enough, because the element-name mapping on VirtualWiresList
        // decides whether the page becomes a DataPage or a SortedDataPage.
        return response.readEntity(VirtualWiresList.class);
    }

    @Override
    protected void checkResponseStatusCode(Response response) throws NsxException {
        if (response.getStatus() == Response.Status.FORBIDDEN.getStatusCode()) {
            throw new NsxException("Invalid NSX user name or password");
        }
        if (response.getStatus() != Response.Status.OK.getStatusCode()) {
            throw new NsxException("Unexpected NSX response status code: " + response.getStatus());
        }
    }
}
