/*
 * NSX flavour of the REST client: it decodes the listing body as a VirtualWiresList and reports
 * failures as NsxException.
 */
package com.lanvovel.updater.agent.netops.vmware.nsx;

import com.lanvovel.updater.agent.netops.vmware.AbstractVMWareRestClient;
import com.lanvovel.updater.agent.netops.vmware.entity.DataPage;
import com.lanvovel.updater.agent.netops.vmware.entity.VirtualWire;
import com.lanvovel.updater.agent.netops.vmware.entity.VirtualWiresList;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.GenericType;

public class NsxClient extends AbstractVMWareRestClient {

    public NsxClient(String address, String userName, String password) {
        super(address, userName, password);
    }

    @Override
    protected VirtualWiresList<? extends DataPage<VirtualWire>> getVirtualWiresList(ClientResponse response) {
        // A raw GenericType lets the body decode without fixing which page class it holds.
        return (VirtualWiresList) response.getEntity(new GenericType(VirtualWiresList.class));
    }

    @Override
    protected void checkResponseStatusCode(ClientResponse response) {
        // 403 is read as bad credentials. Any other status except 200, a redirect included, raises
        // a generic error that carries the code.
        if (response.getStatus() == ClientResponse.Status.FORBIDDEN.getStatusCode()) {
            throw new NsxException("Invalid NSX user name or password");
        } else if (response.getStatus() != ClientResponse.Status.OK.getStatusCode()) {
            throw new NsxException("Unexpected NSX response status code: " + response.getStatus());
        }
    }
}
