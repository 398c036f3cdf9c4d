/*
 * vShield Manager flavour of the shared REST client. It decodes a response body into a
 * VirtualWiresList and rejects every status except 200 with a VShieldException whose message names
 * vShield Manager.
 */
package com.lanvovel.updater.agent.vcenter.netops.vmware.vshield;

import com.lanvovel.updater.agent.vcenter.netops.vmware.AbstractVMWareRestClient;
import com.lanvovel.updater.agent.vcenter.netops.vmware.entity.DataPage;
import com.lanvovel.updater.agent.vcenter.netops.vmware.entity.VirtualWire;
import com.lanvovel.updater.agent.vcenter.netops.vmware.entity.VirtualWiresList;

import jakarta.ws.rs.core.Response;

public class VShieldClient extends AbstractVMWareRestClient {

    public VShieldClient(final String address,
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
    protected void checkResponseStatusCode(Response response) throws VShieldException {
        if (response.getStatus() == Response.Status.FORBIDDEN.getStatusCode()) {
            throw new VShieldException("Invalid vShield Manager user name or password");
        }
        if (response.getStatus() != Response.Status.OK.getStatusCode()) {
            throw new VShieldException("Unexpected vShield Manager response status code: " + response.getStatus());
        }
    }
}
