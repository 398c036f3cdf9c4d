/*
 * Runs WQL queries over WS-Management enumeration and returns each result instance as a map from
 * property name to text value. The constructor builds a dedicated CXF bus that forces the async
 * HTTP conduit and wraps WinRMInvocationHandler in a dynamic proxy. When Kerberos is the only
 * method, it registers KerberosNamedScheme; over plain HTTP it also installs the Kerberos
 * interceptors and a KerberosEncryptionConduit, all sharing one KerberosSecurityContext.
 * executeWql sends an Enumerate, keeps any items it returns, then pulls recursively until
 * EndOfSequence or a null context id. close releases the Kerberos context, conduit factory, client
 * and bus.
 */
package com.lanvovel.updater.agent.account.wsman;

import com.lanvovel.nf2sl.service.exception.NfiException;
import com.lanvovel.updater.agent.account.AgentUtils;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.ws.BindingProvider;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.stream.IntStream;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.commons.lang3.reflect.MethodUtils;
import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.configuration.security.AuthorizationPolicy;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.endpoint.PreexistingConduitSelector;
import org.apache.cxf.service.model.EndpointInfo;
import org.apache.cxf.transport.http.HTTPConduitFactory;
import org.apache.cxf.transport.http.asyncclient.AsyncHTTPConduit;
import org.apache.cxf.transport.http.asyncclient.AsyncHTTPConduitFactory;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.Credentials;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ConnectTimeoutException;
import org.metricshub.winrm.Utils;
import org.metricshub.winrm.WinRMHttpProtocolEnum;
import org.metricshub.winrm.exceptions.WinRMException;
import org.metricshub.winrm.service.WinRMEndpoint;
import org.metricshub.winrm.service.WinRMWebService;
import org.metricshub.winrm.service.client.WinRMInvocationHandler;
import org.metricshub.winrm.service.client.auth.AuthenticationEnum;
import org.metricshub.winrm.service.client.auth.ntlm.NTCredentialsWithEncryption;
import org.metricshub.winrm.service.client.encryption.DecryptAndVerifyInInterceptor;
import org.metricshub.winrm.service.client.encryption.SignAndEncryptOutInterceptor;
import org.metricshub.winrm.service.enumeration.Enumerate;
import org.metricshub.winrm.service.enumeration.EnumerateResponse;
import org.metricshub.winrm.service.enumeration.EnumerationContextType;
import org.metricshub.winrm.service.enumeration.FilterType;
import org.metricshub.winrm.service.enumeration.Pull;
import org.metricshub.winrm.service.enumeration.PullResponse;
import org.metricshub.winrm.service.wsman.AnyListType;
import org.metricshub.winrm.service.wsman.MixedDataType;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Facade for WSMan Web Service.
 */
public class WSManService implements AutoCloseable {

    /**
     * Resource URI handed to the invocation handler, so queries run against the WMI root/cimv2
     * namespace.
     */
    private static final String RESOURCE_CIMV2 = "http://schemas.microsoft.com/wbem/wsman/1/wmi/root/cimv2/*";
    private static final String DIALECT_WQL = "http://schemas.microsoft.com/wbem/wsman/1/WQL";

    static final String NS_WSMAN = "http://schemas.dmtf.org/wbem/wsman/1/wsman.xsd";
    static final String NS_ENUM = "http://schemas.xmlsoap.org/ws/2004/09/enumeration";
    /**
     * Prefix given to the OptimizeEnumeration and MaxElements elements added to each Enumerate
     * body.
     */
    static final String NS_ENUM_PREFIX = "ns3";
    /**
     * Items and EndOfSequence are matched in both the enumeration and the WS-Management
     * namespaces, so a response using either one is accepted.
     */
    private static final QName WSEN_ITEMS_QNAME = new QName(NS_ENUM, "Items");
    private static final QName WSMAN_ITEMS_QNAME = new QName(NS_WSMAN, "Items");
    private static final QName WSEN_END_OF_SEQUENCE_QNAME = new QName(NS_ENUM, "EndOfSequence");
    private static final QName WSMAN_END_OF_SEQUENCE_QNAME = new QName(NS_WSMAN, "EndOfSequence");
    /**
     * Name of the only JAXB wrapper that toRow turns into a row.
     */
    private static final QName WSMAN_XML_FRAGMENT_QNAME = new QName(NS_WSMAN, "XmlFragment");

    /**
     * Adds header requesting an estimate of the total number of elements in the enumeration sequence.
     */
    public static final boolean REQUEST_ESTIMATE = AgentUtils.getSystemBooleanProperty("winrmRequestTotalEstimate", false);

    private final Bus bus;
    private final WinRMWebService wsmanWS;
    private final Client wsmanClient;
    private final DatatypeFactory datatypeFactory;
    private final DocumentBuilder documentBuilder;
    /**
     * Milliseconds; also sent as the MaxTime of every Pull.
     */
    private final long timeout;
    /**
     * Number of items requested in each Enumerate and each Pull.
     */
    private final int maxElements;
    /**
     * Non-null only when Kerberos is the sole method and the endpoint uses HTTP. The auth scheme,
     * the interceptors and the conduit then all share this one instance.
     */
    private KerberosSecurityContext kerberosSecurityContext;

    /**
     * Constructor
     *
     * @param winRMEndpoint
     * @param timeout         timeout in milliseconds
     * @param ticketCache     location of the Kerberos ticket cache file
     * @param authentications The list of supported authentication mechanisms.
     * @param maxElements
     */
    public WSManService(WinRMEndpoint winRMEndpoint, long timeout, Path ticketCache, List<AuthenticationEnum> authentications, int maxElements) {
        this.timeout = timeout;
        this.maxElements = maxElements;
        // A new bus per instance keeps the async conduit properties below from reaching other
        // clients' buses.
        bus = BusFactory.newInstance().createBus();
        // Together these properties make CXF use the async HTTP conduit for every request, which
        // the AsyncHTTPConduit cast in installKerberosEncryption relies on.
        bus.getProperties().put("use.async.http.conduit", true);
        bus.getProperties().put("org.apache.cxf.transport.http.async.usePolicy", AsyncHTTPConduitFactory.UseAsyncPolicy.ALWAYS);
        WinRMInvocationHandler wqlInvocation = new WinRMInvocationHandler(winRMEndpoint, bus, timeout, RESOURCE_CIMV2,
                ticketCache, authentications);
        try {
            // DatatypeFactory builds Pull MaxTime durations, and DocumentBuilder creates the DOM
            // elements for Enumerate bodies and the estimate header; a failure of either aborts
            // construction with NfiException.
            datatypeFactory = DatatypeFactory.newInstance();
        } catch (DatatypeConfigurationException e) {
            throw new NfiException("DatatypeFactory creation failed", e);
        }
        try {
            documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new NfiException("DocumentBuilder creation failed", e);
        }
        // The proxy routes WinRMWebService calls through the handler, whose CXF client is then
        // fetched so its interceptors and request context can be changed.
        wsmanWS = createProxyService(wqlInvocation);
        wsmanClient = wqlInvocation.getClient();
        // Kerberos setup changes only when KERBEROS is the single listed method. With an empty
        // list or several methods, the handler's own setup is left as it is.
        if (authentications.size() == 1 && authentications.get(0).equals(AuthenticationEnum.KERBEROS)) {
            boolean http = winRMEndpoint.getProtocol() == WinRMHttpProtocolEnum.HTTP;
            this.kerberosSecurityContext = http ? new KerberosSecurityContext() : null;
            // The registry maps the "Kerberos" scheme name to KerberosNamedScheme with stripPort
            // and useCanonicalHostname both true. Over HTTPS the holder passed in is null, so the
            // scheme falls back to its parent's token generation.
            Registry<AuthSchemeProvider> authSchemeRegistry = RegistryBuilder.<AuthSchemeProvider>create()
            		.register("Kerberos", new KerberosNamedScheme.Provider(true, true, kerberosSecurityContext)).build();
			wsmanClient.getRequestContext().put(AuthSchemeProvider.class.getName(), authSchemeRegistry);
			// Install sign and encryption interceptors if needed:
			if (http) {
				// Message-level encryption is installed only for HTTP, where the transport itself
				// does not encrypt.
				installKerberosEncryption(kerberosSecurityContext);
			}
        }
        // REQUEST_ESTIMATE is read once when the class loads, so a later change to the system
        // property affects no instance.
        if (REQUEST_ESTIMATE) {
            wsmanClient.getOutInterceptors().add(new WSManTotalEstimateHeader(documentBuilder));
        }
    }

    /**
     * Clears the credentials cached by {@link WinRMInvocationHandler}.
     *
     * @return number of removed entries
     * @throws IllegalAccessException
     */
    public static int clearCredentials() throws IllegalAccessException {
        // Reads WinRMInvocationHandler's private static CREDENTIALS map by reflection, forcing
        // access. The count is taken before clearing, so three cached entries return 3 and leave
        // the map empty, and a null field value returns 0.
        Map<?, ?> credMap = (Map<?, ?>)FieldUtils.readDeclaredStaticField(WinRMInvocationHandler.class, "CREDENTIALS", true);
        int size = 0;
        if (credMap != null) {
            size = credMap.size();
            credMap.clear();
        }
        return size;
    }

    private void installKerberosEncryption(KerberosSecurityContext securityContext) {
		// The library's own sign/encrypt and decrypt/verify interceptors are removed first, so
		// messages are not processed by both sets.
		wsmanClient.getOutInterceptors().removeIf(i -> i instanceof SignAndEncryptOutInterceptor);
		wsmanClient.getInInterceptors().removeIf(i -> i instanceof DecryptAndVerifyInInterceptor);
		wsmanClient.getOutInterceptors().add(new KerberosSignAndEncryptOutInterceptor(securityContext));
		wsmanClient.getInInterceptors().add(new KerberosDecryptAndVerifyInInterceptor(securityContext));
		try {
			// The cast holds because the bus properties force the async conduit.
			AsyncHTTPConduit existing = (AsyncHTTPConduit) wsmanClient.getConduit();
			EndpointInfo endpointInfo = wsmanClient.getEndpoint().getEndpointInfo();
			AsyncHTTPConduitFactory factory = (AsyncHTTPConduitFactory) endpointInfo.getProperty(HTTPConduitFactory.class.getName());
			// The replacement conduit reuses the existing conduit's target and factory, then
			// copies its client policy, TLS parameters and authorization so requests go out as
			// before.
			KerberosEncryptionConduit conduit = new KerberosEncryptionConduit(
					bus,
			        endpointInfo,
					existing.getTarget(),
					factory);
			conduit.setClient(existing.getClient());
			if (existing.getTlsClientParameters() != null) {
				conduit.setTlsClientParameters(existing.getTlsClientParameters());
			}
			// A missing authorization policy is replaced by an empty one, so the new conduit never
			// holds a null policy.
			conduit.setAuthorization(existing.getAuthorization() != null ? existing.getAuthorization() : new AuthorizationPolicy());
			if (existing.getProxyAuthorization() != null) {
				conduit.setProxyAuthorization(existing.getProxyAuthorization());
			}
			conduit.getClient().setAutoRedirect(true);
			// PreexistingConduitSelector pins the client to the new conduit for every later
			// invocation.
			wsmanClient.setConduitSelector(new PreexistingConduitSelector(conduit, wsmanClient.getEndpoint()));
		} catch (IOException e) {
			throw new NfiException("Failed to install Kerberos encryption conduit", e);
		}
	}

    private static WinRMWebService createProxyService(WinRMInvocationHandler winRMInvocationHandler) {
        // Every call on the returned object, including BindingProvider methods, is handled by
        // winRMInvocationHandler.
        return (WinRMWebService) Proxy.newProxyInstance(
                WinRMWebService.class.getClassLoader(),
                new Class[]{WinRMWebService.class, BindingProvider.class},
                winRMInvocationHandler);
    }

    @Override
    public void close() {
        // The order is: Kerberos context disposed, conduit factory shut down, client destroyed,
        // then bus shut down. The state check means a second close does not shut the bus down
        // again.
        if (kerberosSecurityContext != null) {
            kerberosSecurityContext.dispose();
        }
        AsyncHTTPConduitFactory factory = wsmanClient.getEndpoint().getEndpointInfo().getProperty(HTTPConduitFactory.class.getName(),
                AsyncHTTPConduitFactory.class);
        if (factory != null) {
            factory.shutdown();
        }
        wsmanClient.destroy();
        if (bus.getState() != Bus.BusState.SHUTDOWN) {
            bus.shutdown(true);
        }
    }

    /**
     * Resets the encryption state of the cached NTLM credentials via reflection.
     *
     * @throws ReflectiveOperationException
     */
    public void resetEncryption() throws ReflectiveOperationException {
        // The credentials are taken from the CXF request context. Only NTCredentialsWithEncryption
        // gets resetEncryption invoked reflectively, with non-public access forced and a single
        // null argument; any other type, or none, does nothing.
        Credentials creds = (Credentials)wsmanClient.getRequestContext().get(Credentials.class.getName());
        if (creds instanceof NTCredentialsWithEncryption) {
            MethodUtils.invokeMethod(creds, true, "resetEncryption", new Object[]{null});
        }
    }

    /**
     * Executes WQL query and collect results returned by pull.
     *
     * @param wqlQuery WQL query
     * @param timeout  timeout in milliseconds
     * @return {@link List} of data maps
     * @throws WinRMException if error occurs during execution
     */
    public List<Map<String, Object>> executeWql(String wqlQuery, long timeout) throws WinRMException, TimeoutException {
        try {
            // The enumerate and all following pulls run as one task given to Utils.execute with
            // the timeout argument, not the constructor's timeout.
            return Utils.execute(() -> {
                List<Map<String, Object>> rows = new ArrayList<>();
                EnumerateResponse enumerateResponse = this.enumerate(wqlQuery);
                // With OptimizeEnumeration, items can arrive in the Enumerate response itself, so
                // pulling starts only if that response lacked EndOfSequence.
                boolean endOfSequence = getItemsFrom(enumerateResponse, rows);
                if (!endOfSequence) {
                    // An empty enumeration context gives a null id, and pull then returns at once
                    // without sending anything.
                    String nextContextId = getContextIdFrom(enumerateResponse.getEnumerationContext());
                    this.pull(nextContextId, rows);
                }
                return rows;
            }, timeout);
        } catch (InterruptedException | ExecutionException e) {
            // Failures are unwrapped to their root cause. A ConnectException whose message
            // contains "Timeout", a ConnectTimeoutException or a SocketTimeoutException becomes
            // TimeoutException with the outer message; any other cause becomes WinRMException. A
            // TimeoutException raised by Utils.execute is not caught here and propagates as it is.
            if(e.getCause() != null){
                Throwable t = ExceptionUtils.getRootCause(e);
                if((t instanceof ConnectException && Strings.CS.contains(t.getMessage(), "Timeout")) || t instanceof ConnectTimeoutException || t instanceof SocketTimeoutException){
                    throw new TimeoutException(e.getMessage());
                }
                throw new WinRMException(t, t.getMessage());
            }
            else{
                // With no cause, the caught exception itself is wrapped.
                throw new WinRMException(e);
            }
        }
    }

    private EnumerateResponse enumerate(String wqlQuery) {
        // The query goes into a Filter with the WQL dialect. OptimizeEnumeration asks the server
        // to return items in the Enumerate response, and MaxElements caps that batch at
        // maxElements.
        FilterType filterType = new FilterType();
        filterType.setDialect(DIALECT_WQL);
        filterType.getContent().add(wqlQuery);
        Enumerate body = new Enumerate();
        body.setFilter(filterType);
        Document doc = documentBuilder.newDocument();
        Element opt = doc.createElementNS(NS_ENUM, "OptimizeEnumeration");
        opt.setPrefix(NS_ENUM_PREFIX);
        body.getAny().add(opt);
        Element max = doc.createElementNS(NS_ENUM, "MaxElements");
        max.setPrefix(NS_ENUM_PREFIX);
        max.setTextContent(String.valueOf(this.maxElements));
        body.getAny().add(max);
        return wsmanWS.enumerate(body);
    }

    private String pull(String contextId, List<Map<String, Object>> rows) throws WinRMException {
        // A null id means nothing is left to pull.
        if (contextId == null) {
            return null;
        }
        EnumerationContextType enumContext = new EnumerationContextType();
        enumContext.getContent().add(contextId);
        Pull body = new Pull();
        body.setEnumerationContext(enumContext);
        // newDuration(long) takes milliseconds, so a timeout of 30000 is sent as a 30-second
        // MaxTime. Each Pull asks for up to maxElements items.
        body.setMaxElements(BigInteger.valueOf(this.maxElements));
        body.setMaxTime(datatypeFactory.newDuration(this.timeout));
        PullResponse response = wsmanWS.pull(body);
        // A null response is treated as a failure and reported with the context id that was sent.
        if (response == null) {
            throw new WinRMException(String.format("Pull failed for context id: %s", contextId));
        }
        boolean endOfSequence = getItemsFrom(response, rows);
        // A missing or empty context yields a null id for the next pull.
        String nextContextId = response.getEnumerationContext() == null ? null : getContextIdFrom(response.getEnumerationContext());
        // Recursion continues with the next id until EndOfSequence or a null id. Each page adds
        // one stack frame, and executeWql ignores the id that is finally returned.
        return endOfSequence ? nextContextId : pull(nextContextId, rows);
    }

    /**
     * Walks the response content in order: Items, as JAXB or DOM, add rows; EndOfSequence returns
     * true at once; anything else throws. Returning false means the content ended without
     * EndOfSequence and pulling must continue.
     */
    private boolean getItemsFrom(EnumerateResponse response, List<Map<String, Object>> rows) throws WinRMException {
        for (Object object : response.getAny()) {
            if (object instanceof JAXBElement jaxbElement) {
                if (WSEN_ITEMS_QNAME.equals(jaxbElement.getName()) || WSMAN_ITEMS_QNAME.equals(jaxbElement.getName())) {
                    // A nil Items element adds no rows.
                    if (jaxbElement.isNil()) {
                        continue;
                    }
                    if (jaxbElement.getValue() instanceof AnyListType itemList) {
                        for (Object item : itemList.getAny()) {
                            Map<String, Object> r = toRow(item);
                            if(r != null) {
                                rows.add(r);
                            }
                            else {
                                // toRow returns null for item shapes it cannot read, and that null
                                // becomes an error, so items are never dropped silently.
                                throw new WinRMException("Unsupported element of type %s in EnumerateResponse: %s", (item != null ? item.getClass() : null), item);
                            }
                        }
                    } else {
                        throw new WinRMException("Unsupported value in EnumerateResponse Items: %s of type: %s", jaxbElement.getValue(),
                                jaxbElement.getValue().getClass());
                    }
                } else if (WSEN_END_OF_SEQUENCE_QNAME.equals(jaxbElement.getName()) || WSMAN_END_OF_SEQUENCE_QNAME.equals(jaxbElement.getName())) {
                    return true;
                } else {
                    throw new WinRMException("Unsupported element in EnumerateResponse: %s with name: %s", jaxbElement, jaxbElement.getName());
                }
            } else if (object instanceof Node node) {
                // winrm-java 1.1.02 declares no Items element, so the items arrive as a DOM node
                if (isNamed(node, WSEN_ITEMS_QNAME) || isNamed(node, WSMAN_ITEMS_QNAME)) {
                    // Only element children become rows, so whitespace text between items is
                    // skipped. toRow never returns null for a Node, so no check is needed here.
                    for (Node item = node.getFirstChild(); item != null; item = item.getNextSibling()) {
                        if (item.getNodeType() == Node.ELEMENT_NODE) {
                            rows.add(toRow(item));
                        }
                    }
                    continue;
                }
                // Same namespace-plus-local-name test that isNamed performs, applied to both
                // EndOfSequence names.
                if ((WSEN_END_OF_SEQUENCE_QNAME.getNamespaceURI().equals(node.getNamespaceURI()) && WSEN_END_OF_SEQUENCE_QNAME.getLocalPart().equals(node.getLocalName()))
                        || (WSMAN_END_OF_SEQUENCE_QNAME.getNamespaceURI().equals(node.getNamespaceURI()) && WSMAN_END_OF_SEQUENCE_QNAME.getLocalPart().equals(node.getLocalName()))) {
                    return true;
                }
                throw new WinRMException("Unsupported node in EnumerateResponse: %s with namespace: %s", node.toString(), node.getNamespaceURI());
            } else {
                throw new WinRMException("Unsupported element in EnumerateResponse: %s, with type: %s", object, object != null ? object.getClass() : null);
            }
        }
        return false;
    }

    private static boolean isNamed(Node node, QName name) {
        // Compares namespace URI and local name, so any prefix matches. A node without a namespace
        // never matches, because its null URI is not equal to a non-null one.
        return name.getNamespaceURI().equals(node.getNamespaceURI()) && name.getLocalPart().equals(node.getLocalName());
    }

    /**
     * Items are read from getItems() when present. The end is signalled only by a non-null
     * EndOfSequence.
     */
    private static boolean getItemsFrom(PullResponse response, List<Map<String, Object>> rows) throws WinRMException {
        // Missing Items counts as an empty list, so a response carrying only EndOfSequence adds no
        // rows.
        for (Object item : response.getItems() == null ? List.<Object>of() : response.getItems().getAny()) {
            Map<String, Object> r = toRow(item);
            if(r != null) {
                rows.add(r);
            }
            else {
                throw new WinRMException("The pull response contains an unsupported item %s of type %s", item, (item != null ? item.getClass() : null));
            }
        }
        // Only the presence of EndOfSequence matters, not its content.
        return response.getEndOfSequence() != null;
    }

    private static String getContextIdFrom(EnumerationContextType context) throws WinRMException {
        // Outcomes: a null context or null content throws; an empty list returns null, which ends
        // pulling; exactly one String entry is the id, so ["abc"] returns "abc"; a single
        // non-String entry or two or more entries throw.
        if (context == null || context.getContent() == null) {
            throw new WinRMException("EnumerationContext %s has no content.", context);
        } else if (context.getContent().isEmpty()) {
            // The content is empty but not null: nothing more to pull
            return null;
        } else if (context.getContent().size() == 1) {
            Object content = context.getContent().get(0);
            if (content instanceof String) {
                return (String) content;
            }
            throw new WinRMException("Unsupported EnumerationContext content: %s", content);
        }
        throw new WinRMException("EnumerationContext contains too many elements, expected: 1 actual: %d", context.getContent().size());
    }

    private static Map<String, Object> toRow(Object item) throws WinRMException {
        // For a DOM node, every child, element or text, maps its local name to its text content.
        // Text children have a null local name and so land under a null key. When two children
        // share a name, the later text overwrites the earlier one.
        if(item instanceof Node node){
            return IntStream.range(0, node.getChildNodes().getLength())
                        // `NodeList#item` can return null
                        .mapToObj(node.getChildNodes()::item)
                        .filter(Objects::nonNull)
                        .collect(HashMap::new, (map, child)-> map.put(child.getLocalName(), child.getTextContent()),
                                HashMap::putAll);
        }
        else if (item instanceof JAXBElement<?> element && (WSMAN_XML_FRAGMENT_QNAME.equals(element.getName()) && !element.isNil())) {
            // Inside a non-nil XmlFragment, Node entries become properties and String entries are
            // skipped as text. Any other entry throws, and a value that is not MixedDataType falls
            // through to return null.
            if(element.getValue() instanceof MixedDataType mixed){
                Map<String, Object> row = new HashMap<>();
                for (Object nestedItem : mixed.getContent()) {
                    if(nestedItem instanceof String) {
                        continue;
                    }
                    if(nestedItem instanceof Node child) {
                        row.put(child.getLocalName(), child.getTextContent());
                    }
                    else {
                        throw new WinRMException("Unsupported element of type %s in XmlFragment: %s", nestedItem.getClass(),nestedItem);
                    }
                }
                return row;
            }
        }
        return null;
    }
}
