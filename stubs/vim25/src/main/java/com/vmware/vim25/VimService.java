package com.vmware.vim25;

import javax.xml.namespace.QName;

import jakarta.xml.ws.BindingProvider;
import jakarta.xml.ws.Service;
import jakarta.xml.ws.WebEndpoint;
import jakarta.xml.ws.WebServiceClient;
import jakarta.xml.ws.soap.SOAPBinding;

/**
 * The vSphere API client, built from {@link VimPortType} alone (no WSDL is shipped). The caller
 * sets the endpoint address in the port's request context.
 */
@WebServiceClient(name = "VimService", targetNamespace = "urn:vim25Service")
public class VimService extends Service {

    private static final QName SERVICE = new QName("urn:vim25Service", "VimService");
    private static final QName PORT = new QName("urn:vim25Service", "VimPort");

    public VimService() {
        super(null, SERVICE);
        addPort(PORT, SOAPBinding.SOAP11HTTP_BINDING, null);
    }

    /**
     * A port that skips the elements and xsi:types this binding does not name, as servers send
     * many more than it declares.
     */
    @WebEndpoint(name = "VimPort")
    public VimPortType getVimPort() {
        VimPortType port = getPort(PORT, VimPortType.class);
        ((BindingProvider) port).getRequestContext().put("set-jaxb-validation-event-handler", false);
        return port;
    }
}
