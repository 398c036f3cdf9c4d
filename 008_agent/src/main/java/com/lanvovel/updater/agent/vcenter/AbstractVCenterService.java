/*
 * Connects to a vCenter server over its SOAP API, reads distributed switches and port groups
 * through the property collector, and applies IPFIX-related reconfigurations as server tasks.
 * vCenterLogin must run first, because it sets the vimPort and serviceContent that every retrieval
 * and update uses; vCenterLogout clears them again. Reads go through retrieveProperties: it builds
 * a container view over a root for one managed type, fetches the processor's properties page by
 * page using continuation tokens, and hands each object to the processor. Writes build a config
 * spec and an object reference from the entity's id, then start a reconfigure task. They block in
 * waitForUpdate until the task reports success or error, and throw VCenterConfigurationException
 * on anything but success.
 */
package com.lanvovel.updater.agent.vcenter;

import com.lanvovel.client.ssl.SSLUtils;
import com.lanvovel.nf2sl.service.exception.NfiException;
import com.lanvovel.updater.ILogService;
import com.lanvovel.updater.agent.vcenter.entity.VCenter;
import com.lanvovel.updater.agent.vcenter.entity.VCenterCredentials;
import com.lanvovel.updater.agent.vcenter.entity.VdsInfo;
import com.lanvovel.updater.agent.vcenter.entity.VdsPortGroup;
import com.vmware.vim25.BoolPolicy;
import com.vmware.vim25.DVPortgroupConfigSpec;
import com.vmware.vim25.InvalidPropertyFaultMsg;
import com.vmware.vim25.LocalizedMethodFault;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.ObjectUpdate;
import com.vmware.vim25.PropertyChange;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertyFilterUpdate;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.RetrieveOptions;
import com.vmware.vim25.RetrieveResult;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.TraversalSpec;
import com.vmware.vim25.UpdateSet;
import com.vmware.vim25.VMwareDVSConfigSpec;
import com.vmware.vim25.VMwareDVSPortSetting;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.VimService;
import com.vmware.vim25.WaitOptions;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSessionContext;
import javax.xml.ws.BindingProvider;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base vSphere V API connector
 * 
 */
public abstract class AbstractVCenterService {
    /**
     * Built from getClass(), so log output is named after the concrete subclass rather than this
     * base class.
     */
    protected final Log log = LogFactory.getLog(getClass());

    // default timeouts for SOAP endpoints
    private static final int CONNECTION_TIMEOUT = 20 * 1000;
    /**
     * Both values are in milliseconds (20000 to connect, 60000 to read) and go into the request
     * context during login.
     */
    private static final int READ_TIMEOUT = 60 * 1000;

    // Properties used in property collector filter specs
    private static final String TASK_STATE = "info.state";
    /**
     * These are property paths on a Task object that the filter in waitForUpdate watches. They
     * also serve as switch case labels, so they must stay compile-time constants.
     */
    private static final String TASK_ERR = "info.error";

    protected final VCenterCredentials credentials;
    protected final ILogService logService;

    /**
     * Stays null until vCenterLogin succeeds and goes back to null in vCenterLogout; vCenterLogin
     * treats a non-null value as "already logged in".
     */
    protected VimPortType vimPort;
    protected ServiceContent serviceContent;
    /**
     * Taken from the About info at login; vCenterLogout does not clear it, so it keeps the last
     * server's value.
     */
    protected String vCenterUUID;

    protected AbstractVCenterService(VCenterCredentials credentials, ILogService logService) {
        this.credentials = credentials;
        this.logService = logService;
    }

    public String getServerName() {
        return credentials != null ? credentials.getServerName() : null;
    }

    // should be used after vCenterLogin() only
    public String getVCenterUUID() {
        return vCenterUUID;
    }

    public abstract VCenter read();


    /**
     * Searches the whole inventory from the root folder. Without a prior login, serviceContent is
     * null and this throws a NullPointerException.
     */
    public Map<String, VdsInfo> getVDSMap() throws Exception {
        VdsResultProcessor vdsResultProcessor = new VdsResultProcessor(null, log);
        retrieveProperties(serviceContent.getRootFolder(), vdsResultProcessor);
        return vdsResultProcessor.getAll();
    }

    /**
     * Uses the same root-folder search as getVDSMap, with a port-group processor; it also needs a
     * prior login.
     */
    public Map<String, VdsPortGroup> getPortGroups() throws Exception {
        PortGroupResultProcessor portGroupResultProcessor = new PortGroupResultProcessor(null, log);
        retrieveProperties(serviceContent.getRootFolder(), portGroupResultProcessor);
        return portGroupResultProcessor.getAll();
    }

    /**
     * Sends the config version held in the VdsInfo together with the new settings. The call blocks
     * until the server task ends and throws VCenterConfigurationException if the task does not
     * succeed.
     */
    public void reconfigureVds(VdsInfo vds) throws Exception {
        if (log.isDebugEnabled()) {
            log.info("Reconfigure " + vds);
        }

        VMwareDVSConfigSpec sec = getVdsConfigSpec(vds);
        ManagedObjectReference ref = getVdsReference(vds);
        // The reconfiguration runs asynchronously on the server; the returned task reference is
        // what waitForUpdate watches.
        ManagedObjectReference taskRef = vimPort.reconfigureDvsTask(ref, sec);
        waitForUpdate(taskRef);
    }

    /**
     * Changes only the IPFIX flag of the port group's default port setting, and blocks until the
     * task finishes the same way reconfigureVds does.
     */
    public void updatePortGroupIpfix(VdsPortGroup pg) throws Exception {
        if (log.isDebugEnabled()) {
            log.info("Updating " + pg.getId() + " ipfix enabled: " + pg.isIpfixEnabled());
        }

        DVPortgroupConfigSpec spec = getPortgroupConfigSpec(pg);
        ManagedObjectReference ref = getPortGroupReference(pg);
        ManagedObjectReference taskRef = vimPort.reconfigureDVPortgroupTask(ref, spec);
        waitForUpdate(taskRef);
    }

    /**
     * Fetches, for every object of the processor's type under container, the processor's property
     * paths, and feeds each returned object to the processor. The finally block finds the
     * container view as the object of the first ObjectSpec in the first filter spec, which depends
     * on propertyFilterSpecs returning exactly one spec with one object.
     */
    protected void retrieveProperties(ManagedObjectReference container, RetrieveResultProcessor resultProcessor)
            throws Exception {
        List<PropertyFilterSpec> specs = propertyFilterSpecs(container, resultProcessor.getType(), resultProcessor.getProperties());
        try {
            RetrieveResult rslts = vimPort.retrievePropertiesEx(serviceContent.getPropertyCollector(),
                    specs,
                    new RetrieveOptions());

            processResults(rslts, resultProcessor);
        } finally {
            // The container view is a server-side object; destroying it here releases it even when
            // retrieval or processing throws.
            vimPort.destroyView(specs.get(0).getObjectSet().get(0).getObj());
        }
    }

    private List<PropertyFilterSpec> propertyFilterSpecs(ManagedObjectReference container, String type, String... additionalProps) throws RuntimeFaultFaultMsg {
        ManagedObjectReference viewManager = serviceContent.getViewManager();
        // The last argument (true) makes the view recursive, so it holds matching objects at any
        // depth below container, not just direct children.
        ManagedObjectReference containerView = vimPort.createContainerView(viewManager, container, Arrays.asList(type), true);

        PropertyFilterSpec spec = new PropertyFilterSpec();
        PropertySpec propSpec = new PropertySpec();
        // With all set to false, only the listed paths are fetched instead of every property of
        // the type.
        propSpec.setAll(Boolean.FALSE);
        propSpec.setType(type);
        // additionalProperties
        for (String p: additionalProps)
            propSpec.getPathSet().add(p);

        ObjectSpec objSpec = new ObjectSpec();
        objSpec.setObj(containerView);
        // The view object itself is skipped, so only objects reached through the traversal below
        // appear in the result.
        objSpec.setSkip(Boolean.TRUE);

        // The traversal follows the ContainerView's "view" property, which lists the objects the
        // view contains.
        TraversalSpec ts = new TraversalSpec();
        ts.setName("view");
        ts.setPath("view");
        ts.setSkip(false);
        ts.setType("ContainerView");

        objSpec.getSelectSet().add(ts);

        spec.getPropSet().add(propSpec);
        spec.getObjectSet().add(objSpec);

        return Arrays.asList(spec);
    }

    /**
     * A large result can arrive in pages. Each page carries a token, and each continuation call
     * returns the next page plus a new token; a null or empty token ends the loop.
     */
    private void processResults(RetrieveResult rslts, RetrieveResultProcessor processor) throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {
        String token = populate(rslts, processor);
        while (token != null && !token.isEmpty()) {
            rslts = vimPort.continueRetrievePropertiesEx(serviceContent.getPropertyCollector(), token);
            token = populate(rslts, processor);
        }
    }

    /**
     * Returns this page's continuation token. A null result yields null, which stops paging, and
     * objects without a property set are not passed to the processor.
     */
    private String populate(RetrieveResult rslts, RetrieveResultProcessor processor) {
        String token = null;
        if (rslts != null) {
            token = rslts.getToken();
            for (ObjectContent oc : rslts.getObjects()) {
                if (oc.getPropSet() != null)
                    processor.process(oc);
            }
        }
        return token;
    }

    /**
     * Synchronized with vCenterLogout so login and logout on one instance cannot interleave. A
     * second call after a successful login returns at once without reconnecting.
     */
    public synchronized void vCenterLogin() {
        if (this.vimPort != null) {
            if (log.isTraceEnabled())
                log.trace(getServerName() + " already logged in");
            return;  // already connected
        }

        // Dereferences credentials directly, so they must be non-null here. This check runs before
        // the try, so its IllegalArgumentException is thrown as-is rather than wrapped.
        if (StringUtils.isEmpty(credentials.getServerName()) || StringUtils.isEmpty(credentials.getUserName())
                || StringUtils.isEmpty(credentials.getPassword())) {
            throw new IllegalArgumentException("Some vCenter required parameters aren't provided, please check the Agent configuration: " + credentials.getServerName());
        }

        String url = "https://" + credentials.getServerName() + "/sdk/vimService";

        try {
            // The fixed ServiceInstance reference, with type and value both "ServiceInstance", is
            // the entry point from which ServiceContent is retrieved.
            ManagedObjectReference SVC_INST_REF = new ManagedObjectReference();
            HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
            SSLContext sc = SSLUtils.getDefaultSslContext();
            SSLSessionContext sslsc = sc.getServerSessionContext();
            // A timeout of 0 means cached SSL sessions do not expire.
            sslsc.setSessionTimeout(0);

            SVC_INST_REF.setType("ServiceInstance");
            SVC_INST_REF.setValue("ServiceInstance");
            VimService vimService = new VimService();
            // This local variable shadows the field, so a failed connection never leaves a
            // half-initialised port in the field.
            VimPortType vimPort = vimService.getVimPort();
            Map<String, Object> ctxt = ((BindingProvider) vimPort).getRequestContext();
            ctxt.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, url);
            // Keeping the session makes the session cookie set by login travel with every later
            // call on this port.
            ctxt.put(BindingProvider.SESSION_MAINTAIN_PROPERTY, true);
            // vCenter SSL config
            ctxt.put("com.sun.xml.internal.ws.transport.https.client.SSLSocketFactory", sc.getSocketFactory());
            ctxt.put("com.sun.xml.internal.ws.transport.https.client.hostname.verifier", hv);
            // Timeout settings
            ctxt.put("com.sun.xml.internal.ws.connect.timeout", CONNECTION_TIMEOUT);
            ctxt.put("com.sun.xml.internal.ws.request.timeout", READ_TIMEOUT);

            // ServiceContent holds the references to the session manager, property collector, view
            // manager and root folder that the rest of the class uses.
            ServiceContent serviceContent = vimPort.retrieveServiceContent(SVC_INST_REF);
            vimPort.login(serviceContent.getSessionManager(),
                    credentials.getUserName(),
                    credentials.getPassword(),
                    null);

            // assign if success
            this.vimPort = vimPort;
            this.serviceContent = serviceContent;

            log.info("Connected to " + credentials.getServerName() + ": " + serviceContent.getAbout().getFullName());
            log.debug("vCenter Server type is " + serviceContent.getAbout().getApiType());
            log.debug("vCenter API version is " + serviceContent.getAbout().getVersion());

            vCenterUUID = serviceContent.getAbout().getInstanceUuid();
            log.info("vCenter UUID is " + vCenterUUID);

        } catch (Throwable e) {
            // The fields are assigned only after login succeeds, so this call mostly finds nothing
            // to undo. It does clean up when a failure comes after assignment, for example while
            // reading the About info. The cause is then wrapped with the server name.
            vCenterLogout();
            throw new NfiException("vCenter " + credentials.getServerName() + " connection failed: " + e.getMessage(), e);
        }
    }

    /**
     * The fields are reset in finally, so even a failed logout leaves the instance logged out and
     * ready for a fresh login.
     */
    public synchronized void vCenterLogout() {
        if (this.vimPort != null) {
            try {
                vimPort.logout(serviceContent.getSessionManager());
                log.debug("vCenter logout");
            } catch (Throwable t) {
                log.warn("vCenter logout failed", t);
            } finally {
                this.vimPort = null;
                this.serviceContent = null;
            }
        }
    }

    /**
     * Registers a property filter on the task's state and error, then repeatedly waits for
     * changes. Each call passes the last version, so only newer changes come back. The loop ends
     * only when the state becomes SUCCESS or ERROR; any other state keeps it waiting.
     */
    private void waitForUpdate(ManagedObjectReference taskRef) throws Exception {
        ManagedObjectReference pCollector = serviceContent.getPropertyCollector();
        ManagedObjectReference pFilter = vimPort.createFilter(pCollector, taskPropertyFilterSpec(taskRef), true);
        try {
            TaskInfoState taskState = null;
            String errMsg = null;
            // An empty version asks for the current values first; each later call passes the
            // version returned by the previous one.
            String version = "";
            boolean wait = true;
            WaitOptions waitOptions = new WaitOptions();

            while (wait) {
                UpdateSet uSet = vimPort.waitForUpdatesEx(pCollector, version, waitOptions);
                // A null update set, or one without filter updates, repeats the wait with the same
                // version.
                if (uSet != null && uSet.getFilterSet() != null) {
                    version = uSet.getVersion();

                    List<PropertyFilterUpdate> pfUpdates = uSet.getFilterSet();
                    for (PropertyFilterUpdate pfu : pfUpdates) {
                        List<ObjectUpdate> oUpdates = pfu.getObjectSet();
                        for (ObjectUpdate ou : oUpdates) {
                            List<PropertyChange> pChanges = ou.getChangeSet();
                            for (PropertyChange pc : pChanges) {
                                String name = pc.getName();
                                switch (name) {
                                    case TASK_STATE:
                                        TaskInfoState state = (TaskInfoState) pc.getVal();
                                        log.debug("Task state is " + state.value());
                                        if (state == TaskInfoState.SUCCESS || state == TaskInfoState.ERROR) {
                                            wait = false;
                                            taskState = state;
                                        }
                                        break;
                                    case TASK_ERR:
                                        // The error property can be absent or null until the task
                                        // fails, so only a LocalizedMethodFault value replaces
                                        // errMsg.
                                        if (pc.getVal() instanceof LocalizedMethodFault) {
                                            errMsg = ((LocalizedMethodFault) pc.getVal()).getLocalizedMessage();
                                        }
                                        break;
                                    default:
                                        log.debug("Unexpected property: " + name);
                                        break;
                                }
                            }
                        }
                    }
                }
            }

            // An ERROR state with no fault message still fails, with a message built from the
            // state name.
            if (taskState != TaskInfoState.SUCCESS) {
                if (StringUtils.isEmpty(errMsg))
                    errMsg = "Unexpected TaskInfoState: " + taskState;
                throw new VCenterConfigurationException(errMsg);
            }

        } finally {
            // The filter is server-side and is destroyed even when waiting or the failure check
            // throws.
            vimPort.destroyPropertyFilter(pFilter);
        }
    }

    /**
     * The switch id from VdsInfo becomes the value of a DistributedVirtualSwitch managed object
     * reference.
     */
    private ManagedObjectReference getVdsReference(VdsInfo vds) {
        ManagedObjectReference ref = new ManagedObjectReference();
        ref.setType("DistributedVirtualSwitch");
        ref.setValue(vds.getId());
        return ref;
    }

    /**
     * Only the config version, switch IP address and IPFIX config are filled in this spec.
     */
    private VMwareDVSConfigSpec getVdsConfigSpec(VdsInfo vds) {
        VMwareDVSConfigSpec spec = new VMwareDVSConfigSpec();
        spec.setConfigVersion(vds.getConfigVersion());
        spec.setSwitchIpAddress(vds.getIp());
        spec.setIpfixConfig(vds.getIpfixConfig());
        return spec;
    }

    private ManagedObjectReference getPortGroupReference(VdsPortGroup pg) {
        ManagedObjectReference ref = new ManagedObjectReference();
        ref.setType("DistributedVirtualPortgroup");
        ref.setValue(pg.getId());
        return ref;
    }

    private DVPortgroupConfigSpec getPortgroupConfigSpec(VdsPortGroup pg) {
        DVPortgroupConfigSpec spec = new DVPortgroupConfigSpec();
        VMwareDVSPortSetting settings = new VMwareDVSPortSetting();
        BoolPolicy policy = new BoolPolicy();
        // Inherited is false, so the value set here applies to this port group instead of coming
        // from the switch.
        policy.setInherited(false); // config from this PG
        policy.setValue(pg.isIpfixEnabled());
        settings.setIpfixEnabled(policy);
        spec.setDefaultPortConfig(settings);
        spec.setConfigVersion(pg.getConfigVersion());
        return spec;
    }

    /**
     * Uses the reference's own type as the property type, so the same spec works for any task
     * reference passed in.
     */
    private PropertyFilterSpec taskPropertyFilterSpec(ManagedObjectReference objmor) {
        PropertyFilterSpec spec = new PropertyFilterSpec();
        ObjectSpec oSpec = new ObjectSpec();
        oSpec.setObj(objmor);
        oSpec.setSkip(Boolean.FALSE);
        spec.getObjectSet().add(oSpec);
        PropertySpec pSpec = new PropertySpec();
        pSpec.getPathSet().add(TASK_STATE);
        pSpec.getPathSet().add(TASK_ERR);
        pSpec.setType(objmor.getType());
        spec.getPropSet().add(pSpec);
        return spec;
    }

}
