/*
 * Talks to a vCenter server through the vSphere SOAP API, with CXF transport and configurable TLS
 * checks. vCenterLogin caches the port and service content, and every other call depends on them.
 * Reads build a recursive container view and page through property-collector results, handing each
 * object to a result processor. Writes submit a switch or port-group reconfigure task and block
 * until the server reports the task finished. Subclasses supply the agent name used in error
 * reports and the read of the whole inventory.
 */
package com.lanvovel.updater.agent.vcenter.service;

import com.lanvovel.updater.ILogService;
import com.lanvovel.updater.agent.vcenter.PortGroupResultProcessor;
import com.lanvovel.updater.agent.vcenter.RetrieveResultProcessor;
import com.lanvovel.updater.agent.vcenter.VCenterConfigurationException;
import com.lanvovel.updater.agent.vcenter.VdsResultProcessor;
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

import jakarta.xml.ws.BindingProvider;

import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transport.https.InsecureTrustManager;

public abstract class AbstractVCenterService {

    /**
     * Keyed by the runtime class, so log records name the concrete subclass.
     */
    protected final Log log = LogFactory.getLog(getClass());

    /**
     * System property names read by configureTLS. Both checks stay on when the property is unset.
     */
    private static final String HOSTNAME_VERIFY_ENABLE_PROP = "vcenterHostnameVerifierEnable";
    private static final String TLS_VERIFY_ENABLE_PROP = "vcenterTlsVerifyEnable";
    /**
     * Connect and request timeouts in milliseconds (20 s and 60 s), set on the request context at
     * login.
     */
    private static final int CONNECTION_TIMEOUT = 20000;
    private static final int READ_TIMEOUT = 60000;
    /**
     * Task property paths the filter in taskPropertyFilterSpec subscribes to. waitForUpdate uses
     * the same constants as switch labels, so both places stay in step.
     */
    private static final String TASK_STATE = "info.state";
    private static final String TASK_ERR = "info.error";

    protected final VCenterCredentials credentials;
    protected final ILogService logService;
    /**
     * Non-null exactly while a session is open. vCenterLogin sets it only after login succeeds,
     * and vCenterLogout resets it to null.
     */
    protected VimPortType vimPort;
    protected ServiceContent serviceContent;
    /**
     * Copied from the server's About info on each successful login.
     */
    protected String vCenterUUID;

    protected AbstractVCenterService(final VCenterCredentials credentials, final ILogService logService) {
        this.credentials = credentials;
        this.logService = logService;
    }

    /**
     * Returns null when no credentials object was given.
     */
    public String getServerName() {
        return credentials != null ? credentials.getServerName() : null;
    }

    public String getVCenterUUID() {
        return vCenterUUID;
    }

    protected abstract String getAgentName();

    public abstract VCenter read();

    /**
     * Collects every object the processor's type names anywhere under the root folder, keyed as
     * the processor decides. It needs a prior successful vCenterLogin, because serviceContent is
     * null until then.
     */
    public Map<String, VdsInfo> getVDSMap() throws Exception {
        final VdsResultProcessor vdsResultProcessor = new VdsResultProcessor(null, log);
        retrieveProperties(serviceContent.getRootFolder(), vdsResultProcessor);
        return vdsResultProcessor.getAll();
    }

    /**
     * Same scan as getVDSMap, but collects port groups. It also needs an open session.
     */
    public Map<String, VdsPortGroup> getPortGroups() throws Exception {
        final PortGroupResultProcessor portGroupResultProcessor = new PortGroupResultProcessor(null, log);
        retrieveProperties(serviceContent.getRootFolder(), portGroupResultProcessor);
        return portGroupResultProcessor.getAll();
    }

    /**
     * Sends the switch's config version, IP and IPFIX settings as a reconfigure task, then blocks
     * in waitForUpdate. A failed task surfaces as VCenterConfigurationException.
     */
    public void reconfigureVds(final VdsInfo vds) throws Exception {
        if (log.isInfoEnabled()) {
            log.info("Reconfigure "+vds);
        }
        final VMwareDVSConfigSpec spec = getVdsConfigSpec(vds);
        final ManagedObjectReference taskRef = vimPort.reconfigureDvsTask(vds.getMoRef(), spec);
        waitForUpdate(taskRef);
    }

    public void updatePortGroupIpfix(final VdsPortGroup pg) throws Exception {
        if (log.isInfoEnabled()) {
            log.info("Updating "+pg.getId()+" ipfix enabled: "+pg.isIpfixEnabled());
        }
        final DVPortgroupConfigSpec spec = getPortgroupConfigSpec(pg);
        // The reference is built locally from the port group id with the fixed type, without
        // asking the server.
        final ManagedObjectReference ref = getPortGroupReference(pg);
        final ManagedObjectReference taskRef = vimPort.reconfigureDVPortgroupTask(ref, spec);
        waitForUpdate(taskRef);
    }

    /**
     * Fetches the processor's properties for all matching objects under container, across as many
     * result pages as the server returns. The container view created for the query is destroyed in
     * the finally block, even when retrieval or processing throws.
     */
    protected void retrieveProperties(final ManagedObjectReference container,
                                      final RetrieveResultProcessor resultProcessor) throws Exception {
        final List<PropertyFilterSpec> specs =
                propertyFilterSpecs(container, resultProcessor.getType(), resultProcessor.getProperties());
        try {
            final RetrieveResult rslts = vimPort.retrievePropertiesEx(
                    serviceContent.getPropertyCollector(),
                    specs,
                    new RetrieveOptions());
            processResults(rslts, resultProcessor);
        } finally {
            // The single spec from propertyFilterSpecs has exactly one ObjectSpec, whose object is
            // the container view created for this query.
            vimPort.destroyView(specs.get(0).getObjectSet().get(0).getObj());
        }
    }

    /**
     * Builds the one filter spec used by retrieveProperties. It asks the view manager for a
     * container view of the given type, then selects only the named properties of the objects in
     * that view.
     */
    private List<PropertyFilterSpec> propertyFilterSpecs(final ManagedObjectReference container,
                                                         final String type,
                                                         final String ... additionalProps) throws RuntimeFaultFaultMsg {
        final ManagedObjectReference viewManager = serviceContent.getViewManager();
        final ManagedObjectReference containerView = vimPort.createContainerView(
                viewManager, container, Collections.singletonList(type), true);
        PropertyFilterSpec spec = new PropertyFilterSpec();
        PropertySpec propSpec = new PropertySpec();
        // With all set to false, only the listed paths come back. For example, properties {"name",
        // "config"} give a pathSet of exactly those two.
        propSpec.setAll(Boolean.FALSE);
        propSpec.setType(type);
        for (String p : additionalProps) {
            propSpec.getPathSet().add(p);
        }
        ObjectSpec objSpec = new ObjectSpec();
        objSpec.setObj(containerView);
        // The view object itself is skipped. Only the objects reached through its view property
        // are reported.
        objSpec.setSkip(Boolean.TRUE);
        // Follows the ContainerView's view property to each member object, so the property spec
        // applies to those members.
        TraversalSpec ts = new TraversalSpec();
        ts.setName("view");
        ts.setPath("view");
        ts.setSkip(false);
        ts.setType("ContainerView");
        objSpec.getSelectSet().add(ts);
        spec.getPropSet().add(propSpec);
        spec.getObjectSet().add(objSpec);
        return Collections.singletonList(spec);
    }

    /**
     * Processes the first page, then keeps fetching while the returned token is non-empty. For
     * example, page 1 with token "t1" triggers continueRetrievePropertiesEx, and page 2 with a
     * null token ends the loop.
     */
    private void processResults(RetrieveResult rslts,
                                final RetrieveResultProcessor processor) throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {
        for (String token = populate(rslts, processor);
             token != null && !token.isEmpty();
             token = populate(rslts, processor) ) {
            rslts = vimPort.continueRetrievePropertiesEx(serviceContent.getPropertyCollector(), token);
        }
    }

    /**
     * A null result yields a null token, which stops paging. Objects without a property set are
     * skipped and never reach the processor.
     */
    private String populate(final RetrieveResult rslts, final RetrieveResultProcessor processor) {
        String token = null;
        if (rslts != null) {
            token = rslts.getToken();
            for (ObjectContent oc : rslts.getObjects()) {
                if (oc.getPropSet() != null) {
                    processor.process(oc);
                }
            }
        }

        return token;
    }

    /**
     * Synchronized with vCenterLogout so the session fields change together. It returns true at
     * once if a session is already open. Missing credentials throw IllegalArgumentException before
     * the try block. Any other failure is logged, reported to logService with code 503, and yields
     * false.
     */
    public synchronized boolean vCenterLogin() {
        if (vimPort != null) {
            if (log.isTraceEnabled()) {
                log.trace(getServerName() + " already logged in");
            }

            return true;
        }

        // StringUtils.isEmpty treats null and "" alike, so either one counts as missing.
        if (StringUtils.isEmpty(credentials.getServerName()) ||
                StringUtils.isEmpty(credentials.getUserName()) ||
                StringUtils.isEmpty(credentials.getPassword())) {
            throw new IllegalArgumentException(
                    "Some vCenter required parameters aren't provided, please check the Agent configuration: "
                            + credentials.getServerName()
            );
        }

        final String url = "https://" + credentials.getServerName() + "/sdk/vimService";

        try {
            // ServiceInstance is the fixed root managed object of the vSphere API, and
            // retrieveServiceContent starts from it.
            ManagedObjectReference svcInstRef = new ManagedObjectReference();
            svcInstRef.setType("ServiceInstance");
            svcInstRef.setValue("ServiceInstance");

            VimService vimService = new VimService();
            // This local variable shadows the field. The field is assigned only after login
            // succeeds, so a failed attempt never leaves a half-initialised port visible to other
            // methods.
            VimPortType vimPort = vimService.getVimPort();
            // TLS settings must be on the conduit before the first remote call,
            // retrieveServiceContent, opens the connection.
            configureTLS(vimPort);

            Map<String, Object> ctxt = ((BindingProvider) vimPort).getRequestContext();
            ctxt.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, url);
            // Keeps the session cookie, so later calls on this port run inside the logged-in
            // session.
            ctxt.put(BindingProvider.SESSION_MAINTAIN_PROPERTY, true);
            ctxt.put("com.sun.xml.ws.connect.timeout", CONNECTION_TIMEOUT);
            ctxt.put("com.sun.xml.ws.request.timeout", READ_TIMEOUT);

            ServiceContent serviceContent = vimPort.retrieveServiceContent(svcInstRef);
            vimPort.login(serviceContent.getSessionManager(),
                    credentials.getUserName(),
                    credentials.getPassword(),
                    null);

            this.vimPort = vimPort;
            this.serviceContent = serviceContent;
            log.info("Connected to " + credentials.getServerName()
                    + ": " + serviceContent.getAbout().getFullName());
            log.debug("vCenter Server type is " + serviceContent.getAbout().getApiType());
            log.debug("vCenter API version is " + serviceContent.getAbout().getVersion());

            this.vCenterUUID = serviceContent.getAbout().getInstanceUuid();
            log.info("vCenter UUID is " + vCenterUUID);

            return true;
        } catch (Throwable e) {
            vCenterLogout();
            log.error("vCenter " + credentials.getServerName() + " connection failed", e);
            logService.error(503, "netops.vc.login.failed",
                    new Object[]{getAgentName(), getServerName(), ExceptionUtils.getRootCauseMessage(e)});
            return false;
        }
    }

    /**
     * Does nothing when no session is open. The finally block clears both fields even when the
     * remote logout fails, so the next vCenterLogin starts a fresh session.
     */
    public synchronized void vCenterLogout() {
        if (vimPort != null) {
            try {
                vimPort.logout(serviceContent.getSessionManager());
                log.debug("vCenter logout");
            } catch (Throwable t) {
                log.warn("vCenter logout failed", t);
            } finally {
                vimPort = null;
                serviceContent = null;
            }
        }
    }

    /**
     * Watches the task's info.state and info.error through a property filter. It loops on
     * waitForUpdatesEx until the state reaches SUCCESS or ERROR, then throws unless it was
     * SUCCESS. The filter is destroyed in the finally block whatever the outcome.
     */
    private void waitForUpdate(final ManagedObjectReference taskRef) throws Exception {
        final ManagedObjectReference pCollector = serviceContent.getPropertyCollector();
        // The final true asks for partial updates, so later rounds report only the changed
        // properties.
        final ManagedObjectReference pFilter = vimPort.createFilter(pCollector, taskPropertyFilterSpec(taskRef), true);
        try {
            TaskInfoState taskState = null;
            String errMsg = null;
            // An empty version makes the first wait return current values. Each later call passes
            // the version from the previous update set, so it waits for newer changes only.
            String version = "";
            boolean wait = true;
            WaitOptions waitOptions = new WaitOptions();
            while (wait) {
                final UpdateSet uSet = vimPort.waitForUpdatesEx(pCollector, version, waitOptions);
                // An empty update set leaves the version unchanged and waits again.
                if (uSet == null || uSet.getFilterSet() == null) {
                    continue;
                }

                version = uSet.getVersion();
                final List<PropertyFilterUpdate> pfUpdates = uSet.getFilterSet();
                for (PropertyFilterUpdate pfu : pfUpdates) {
                    final List<ObjectUpdate> oUpdates = pfu.getObjectSet();
                    for (ObjectUpdate ou : oUpdates) {
                        final List<PropertyChange> pChanges = ou.getChangeSet();
                        for (PropertyChange pc : pChanges) {
                            final String name = pc.getName();
                            switch (name) {
                                case TASK_STATE:
                                    // Queued and running states are only logged. The loop ends
                                    // only on one of the two final states.
                                    TaskInfoState state = (TaskInfoState)pc.getVal();
                                    log.debug("Task state is " + state.value());
                                    if (state == TaskInfoState.SUCCESS || state == TaskInfoState.ERROR) {
                                        wait = false;
                                        taskState = state;
                                    }
                                    break;

                                // The error may arrive in the same batch as the final state or an
                                // earlier one. It is kept until the loop ends.
                                case TASK_ERR:
                                    if (pc.getVal() instanceof LocalizedMethodFault) {
                                        errMsg = ((LocalizedMethodFault)pc.getVal()).getLocalizedMessage();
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

            // If the task ended in ERROR with a fault message "X", the exception carries "X". If
            // no message arrived, it reads "Unexpected TaskInfoState: ERROR".
            if (taskState != TaskInfoState.SUCCESS) {
                if (StringUtils.isEmpty(errMsg)) {
                    errMsg = "Unexpected TaskInfoState: " + taskState;
                }
                throw new VCenterConfigurationException(errMsg);
            }
        } finally {
            vimPort.destroyPropertyFilter(pFilter);
        }
    }

    /**
     * Only the config version, switch IP and IPFIX config are set. Other fields of the spec stay
     * unset.
     */
    private VMwareDVSConfigSpec getVdsConfigSpec(final VdsInfo vds) {
        final VMwareDVSConfigSpec spec = new VMwareDVSConfigSpec();
        spec.setConfigVersion(vds.getConfigVersion());
        spec.setSwitchIpAddress(vds.getIp());
        spec.setIpfixConfig(vds.getIpfixConfig());

        return spec;
    }

    private ManagedObjectReference getPortGroupReference(final VdsPortGroup pg) {
        final ManagedObjectReference ref = new ManagedObjectReference();
        ref.setType("DistributedVirtualPortgroup");
        ref.setValue(pg.getId());

        return ref;
    }

    /**
     * Builds a port-group spec that changes only the default-port IPFIX flag, together with the
     * port group's config version.
     */
    private DVPortgroupConfigSpec getPortgroupConfigSpec(final VdsPortGroup pg) {
        final DVPortgroupConfigSpec spec = new DVPortgroupConfigSpec();
        final VMwareDVSPortSetting settings = new VMwareDVSPortSetting();
        final BoolPolicy policy = new BoolPolicy();
        // Marked as not inherited, so the port group's own value applies instead of the one from
        // the switch.
        policy.setInherited(false);
        policy.setValue(pg.isIpfixEnabled());
        settings.setIpfixEnabled(policy);

        spec.setDefaultPortConfig(settings);
        spec.setConfigVersion(pg.getConfigVersion());

        return spec;
    }

    /**
     * Watches a single object, the given task, and no traversal. The property type comes from the
     * reference, so the spec matches whatever type the task reference carries.
     */
    private PropertyFilterSpec taskPropertyFilterSpec(final ManagedObjectReference objmor) {
        final PropertyFilterSpec spec = new PropertyFilterSpec();
        final ObjectSpec oSpec = new ObjectSpec();
        oSpec.setObj(objmor);
        // With skip set to false, the task object itself is reported. It is the only object in the
        // set.
        oSpec.setSkip(Boolean.FALSE);
        spec.getObjectSet().add(oSpec);
        final PropertySpec pSpec = new PropertySpec();
        pSpec.getPathSet().add(TASK_STATE);
        pSpec.getPathSet().add(TASK_ERR);
        pSpec.setType(objmor.getType());
        spec.getPropSet().add(pSpec);

        return spec;
    }

    /**
     * Sets CXF TLS options on the port's HTTP conduit from two system properties. Hostname
     * checking follows vcenterHostnameVerifierEnable. When vcenterTlsVerifyEnable is on, the JVM
     * default SSLContext is used; when it is off, no-op trust managers that do not check
     * certificates are installed.
     */
    private void configureTLS(final VimPortType port) {
        final Client client = ClientProxy.getClient(port);
        final HTTPConduit http = (HTTPConduit)client.getConduit();

        final TLSClientParameters tlsParams = new TLSClientParameters();

        final boolean hostnameVerifierEnable = getSystemBooleanProperty(HOSTNAME_VERIFY_ENABLE_PROP, true);
        tlsParams.setUseHttpsURLConnectionDefaultHostnameVerifier(hostnameVerifierEnable);
        // The CN check is switched off exactly when hostname verification is disabled, so the two
        // settings never contradict each other.
        tlsParams.setDisableCNCheck(!hostnameVerifierEnable);

        final boolean tlsVerifyEnable = getSystemBooleanProperty(TLS_VERIFY_ENABLE_PROP, true);
        if (tlsVerifyEnable) {
            try {
                tlsParams.setSslContext(SSLContext.getDefault());
            } catch (NoSuchAlgorithmException e) {
                log.error("SSLContext configuration failed", e);
                // If no default SSLContext exists, the connection falls back to the
                // HttpsURLConnection default socket factory.
                tlsParams.setUseHttpsURLConnectionDefaultSslSocketFactory(true);
            }
        } else {
            tlsParams.setTrustManagers(InsecureTrustManager.getNoOpX509TrustManagers());
            // The context is cleared, so the trust managers set just above are used rather than a
            // prebuilt context.
            tlsParams.setSslContext(null);
        }

        http.setTlsClientParameters(tlsParams);
    }

    /**
     * An unset property gives defaultValue. Otherwise BooleanUtils.toBoolean decides: "true",
     * "yes", "on" and similar give true, and any other text, such as "no" or "0", gives false.
     */
    protected static boolean getSystemBooleanProperty(String name, boolean defaultValue) {
        final String prop = System.getProperty(name);
        return prop != null ? BooleanUtils.toBoolean(prop) : defaultValue;
    }
}
