package com.vmware.vim25;

import java.util.List;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.ws.RequestWrapper;
import jakarta.xml.ws.ResponseWrapper;

/**
 * The vSphere API operations that 018_vcenter calls, document/literal wrapped in the urn:vim25
 * namespace: each request element names the operation and holds "_this", the server object it is
 * called on; each answer holds "returnval". The subtypes listed below are the ones a server may
 * name with xsi:type in a property value or a polymorphic member.
 */
@WebService(name = "VimPortType", targetNamespace = "urn:vim25")
@XmlSeeAlso({ArrayOfManagedObjectReference.class, ArrayOfGuestNicInfo.class, ArrayOfHostVirtualNic.class,
        ArrayOfPhysicalNic.class, ArrayOfVirtualDevice.class, VirtualEthernetCard.class, VirtualE1000.class,
        VirtualE1000e.class, VirtualPCNet32.class, VirtualVmxnet3.class, VirtualEthernetCardNetworkBackingInfo.class,
        VirtualEthernetCardDistributedVirtualPortBackingInfo.class, VMwareDVSPortSetting.class,
        VMwareDVSConfigInfo.class, VMwareDVSConfigSpec.class, VirtualMachinePowerState.class, TaskInfoState.class,
        LocalizedMethodFault.class, TraversalSpec.class})
public interface VimPortType {

    String NS = "urn:vim25";
    String ACTION = "urn:vim25/6.5";

    @WebMethod(operationName = "RetrieveServiceContent", action = ACTION)
    @WebResult(name = "returnval", targetNamespace = NS)
    @RequestWrapper(localName = "RetrieveServiceContent", targetNamespace = NS)
    @ResponseWrapper(localName = "RetrieveServiceContentResponse", targetNamespace = NS)
    ServiceContent retrieveServiceContent(@WebParam(name = "_this", targetNamespace = NS) ManagedObjectReference _this)
            throws RuntimeFaultFaultMsg;

    // The vSphere binding also declares InvalidLoginFaultMsg and InvalidLocaleFaultMsg for Login.
    // Because this stub does not declare them, JAX-WS hands a rejected login to the caller as an
    // unchecked SOAPFaultException rather than as a checked fault.
    @WebMethod(operationName = "Login", action = ACTION)
    @WebResult(name = "returnval", targetNamespace = NS)
    @RequestWrapper(localName = "Login", targetNamespace = NS)
    @ResponseWrapper(localName = "LoginResponse", targetNamespace = NS)
    UserSession login(@WebParam(name = "_this", targetNamespace = NS) ManagedObjectReference _this,
            @WebParam(name = "userName", targetNamespace = NS) String userName,
            @WebParam(name = "password", targetNamespace = NS) String password,
            @WebParam(name = "locale", targetNamespace = NS) String locale) throws RuntimeFaultFaultMsg;

    @WebMethod(operationName = "Logout", action = ACTION)
    @RequestWrapper(localName = "Logout", targetNamespace = NS)
    @ResponseWrapper(localName = "LogoutResponse", targetNamespace = NS)
    void logout(@WebParam(name = "_this", targetNamespace = NS) ManagedObjectReference _this)
            throws RuntimeFaultFaultMsg;

    @WebMethod(operationName = "CreateContainerView", action = ACTION)
    @WebResult(name = "returnval", targetNamespace = NS)
    @RequestWrapper(localName = "CreateContainerView", targetNamespace = NS)
    @ResponseWrapper(localName = "CreateContainerViewResponse", targetNamespace = NS)
    ManagedObjectReference createContainerView(@WebParam(name = "_this", targetNamespace = NS) ManagedObjectReference _this,
            @WebParam(name = "container", targetNamespace = NS) ManagedObjectReference container,
            @WebParam(name = "type", targetNamespace = NS) List<String> type,
            @WebParam(name = "recursive", targetNamespace = NS) boolean recursive) throws RuntimeFaultFaultMsg;

    @WebMethod(operationName = "RetrievePropertiesEx", action = ACTION)
    @WebResult(name = "returnval", targetNamespace = NS)
    @RequestWrapper(localName = "RetrievePropertiesEx", targetNamespace = NS)
    @ResponseWrapper(localName = "RetrievePropertiesExResponse", targetNamespace = NS)
    RetrieveResult retrievePropertiesEx(@WebParam(name = "_this", targetNamespace = NS) ManagedObjectReference _this,
            @WebParam(name = "specSet", targetNamespace = NS) List<PropertyFilterSpec> specSet,
            @WebParam(name = "options", targetNamespace = NS) RetrieveOptions options)
            throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg;

    @WebMethod(operationName = "ContinueRetrievePropertiesEx", action = ACTION)
    @WebResult(name = "returnval", targetNamespace = NS)
    @RequestWrapper(localName = "ContinueRetrievePropertiesEx", targetNamespace = NS)
    @ResponseWrapper(localName = "ContinueRetrievePropertiesExResponse", targetNamespace = NS)
    RetrieveResult continueRetrievePropertiesEx(@WebParam(name = "_this", targetNamespace = NS) ManagedObjectReference _this,
            @WebParam(name = "token", targetNamespace = NS) String token)
            throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg;

    @WebMethod(operationName = "FetchDVPorts", action = ACTION)
    @WebResult(name = "returnval", targetNamespace = NS)
    @RequestWrapper(localName = "FetchDVPorts", targetNamespace = NS)
    @ResponseWrapper(localName = "FetchDVPortsResponse", targetNamespace = NS)
    List<DistributedVirtualPort> fetchDVPorts(@WebParam(name = "_this", targetNamespace = NS) ManagedObjectReference _this,
            @WebParam(name = "criteria", targetNamespace = NS) DistributedVirtualSwitchPortCriteria criteria)
            throws RuntimeFaultFaultMsg;

    @WebMethod(operationName = "ReconfigureDvs_Task", action = ACTION)
    @WebResult(name = "returnval", targetNamespace = NS)
    @RequestWrapper(localName = "ReconfigureDvs_Task", targetNamespace = NS)
    @ResponseWrapper(localName = "ReconfigureDvs_TaskResponse", targetNamespace = NS)
    ManagedObjectReference reconfigureDvsTask(@WebParam(name = "_this", targetNamespace = NS) ManagedObjectReference _this,
            @WebParam(name = "spec", targetNamespace = NS) DVSConfigSpec spec) throws RuntimeFaultFaultMsg;

    @WebMethod(operationName = "ReconfigureDVPortgroup_Task", action = ACTION)
    @WebResult(name = "returnval", targetNamespace = NS)
    @RequestWrapper(localName = "ReconfigureDVPortgroup_Task", targetNamespace = NS)
    @ResponseWrapper(localName = "ReconfigureDVPortgroup_TaskResponse", targetNamespace = NS)
    ManagedObjectReference reconfigureDVPortgroupTask(@WebParam(name = "_this", targetNamespace = NS) ManagedObjectReference _this,
            @WebParam(name = "spec", targetNamespace = NS) DVPortgroupConfigSpec spec) throws RuntimeFaultFaultMsg;

    @WebMethod(operationName = "CreateFilter", action = ACTION)
    @WebResult(name = "returnval", targetNamespace = NS)
    @RequestWrapper(localName = "CreateFilter", targetNamespace = NS)
    @ResponseWrapper(localName = "CreateFilterResponse", targetNamespace = NS)
    ManagedObjectReference createFilter(@WebParam(name = "_this", targetNamespace = NS) ManagedObjectReference _this,
            @WebParam(name = "spec", targetNamespace = NS) PropertyFilterSpec spec,
            @WebParam(name = "partialUpdates", targetNamespace = NS) boolean partialUpdates)
            throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg;

    // The vSphere binding declares InvalidCollectorVersionFaultMsg for WaitForUpdatesEx, not
    // InvalidPropertyFaultMsg. With this stub, a collector-version fault from the server arrives
    // as an unchecked SOAPFaultException.
    @WebMethod(operationName = "WaitForUpdatesEx", action = ACTION)
    @WebResult(name = "returnval", targetNamespace = NS)
    @RequestWrapper(localName = "WaitForUpdatesEx", targetNamespace = NS)
    @ResponseWrapper(localName = "WaitForUpdatesExResponse", targetNamespace = NS)
    UpdateSet waitForUpdatesEx(@WebParam(name = "_this", targetNamespace = NS) ManagedObjectReference _this,
            @WebParam(name = "version", targetNamespace = NS) String version,
            @WebParam(name = "options", targetNamespace = NS) WaitOptions options)
            throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg;

    @WebMethod(operationName = "DestroyPropertyFilter", action = ACTION)
    @RequestWrapper(localName = "DestroyPropertyFilter", targetNamespace = NS)
    @ResponseWrapper(localName = "DestroyPropertyFilterResponse", targetNamespace = NS)
    void destroyPropertyFilter(@WebParam(name = "_this", targetNamespace = NS) ManagedObjectReference _this)
            throws RuntimeFaultFaultMsg;

    @WebMethod(operationName = "DestroyView", action = ACTION)
    @RequestWrapper(localName = "DestroyView", targetNamespace = NS)
    @ResponseWrapper(localName = "DestroyViewResponse", targetNamespace = NS)
    void destroyView(@WebParam(name = "_this", targetNamespace = NS) ManagedObjectReference _this)
            throws RuntimeFaultFaultMsg;
}
