/*
 * Pulls event records from a domain controller over WMI through JNA COM calls and hands each
 * complete one to an EventsConsumer. requestEvents creates a locator, connects to the controller's
 * root\cimv2 namespace and sets the proxy blanket. It then runs one WQL query per time window
 * supplied by the base class, reading at most eventsLimit results per window. COM is initialized
 * in the multithreaded model when the object is built, and again if a locator cannot be created;
 * comInitialized and securityInitialized record what this object set up, so uninitCOM and close
 * undo only that. Authentication settings and locale come from system properties read once in the
 * constructor.
 */
package com.lanvovel.updater.agent.account.wmi;

import com.lanvovel.nf2sl.service.exception.ExecutionException;
import com.lanvovel.updater.agent.account.EventsConsumer;
import com.lanvovel.updater.agent.account.entity.CimInterval;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.COM.COMException;
import com.sun.jna.platform.win32.COM.COMUtils;
import com.sun.jna.platform.win32.COM.Wbemcli;
import com.sun.jna.platform.win32.Ole32;
import com.sun.jna.platform.win32.OleAuto;
import com.sun.jna.platform.win32.Variant;
import com.sun.jna.platform.win32.WTypes;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;


import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads logon and Kerberos events from a controller's Security log over WMI/DCOM (JNA COM, on
 * Windows only), in the query windows of the base class.
 */
public class WmiDcomEventsProvider extends AbstractDCEventsProvider {

    private static final Log log = LogFactory.getLog(WmiDcomEventsProvider.class );

    /**
     * True only after this object's own CoInitializeEx succeeded, so uninitCOM calls
     * CoUninitialize only to balance that call.
     */
    private boolean comInitialized = false;
    /**
     * Set once CoInitializeSecurity succeeded or was not needed, which lets later initCOM calls
     * skip it; uninitCOM clears it.
     */
    private boolean securityInitialized = false;

    /**
     * As a signed int this is -1; the properties are parsed unsigned, so passing 4294967295 yields
     * the same value.
     */
    private static final int RPC_C_AUTHN_DEFAULT = 0xFFFFFFFF;

    /**
     * Property names read from each result object in onEvent, in this order.
     */
    private static final WTypes.LPWSTR REC_NUMBER = new WTypes.LPWSTR("RecordNumber");
    private static final WTypes.LPWSTR TIME = new WTypes.LPWSTR("TimeWritten");
    private static final WTypes.LPWSTR EVENT_ID = new WTypes.LPWSTR("EventIdentifier");
    private static final WTypes.LPWSTR MESSAGE = new WTypes.LPWSTR("Message");

    private final int wmiAuthnSvc;
    private final int wmiAuthzSvc;
    private final WTypes.LPOLESTR wmiServerPrincName;
    private final int wmiAuthnLevel;
    private final String wmiLocale;
    private final WTypes.BSTR wqlStr;

    /**
     * Each numeric property is parsed unsigned, so values above Integer.MAX_VALUE are kept as
     * negative ints, and non-numeric text throws NumberFormatException. Unset properties fall back
     * to the default authentication service, 0 for authorization and level, no server principal
     * and locale MS_409.
     */
    public WmiDcomEventsProvider() {
        String authnSvc = System.getProperty("wmiAuthnSvc");
        this.wmiAuthnSvc = null == authnSvc ? RPC_C_AUTHN_DEFAULT : Integer.parseUnsignedInt(authnSvc);
        String authzSvc = System.getProperty("wmiAuthzSvc");
        this.wmiAuthzSvc = null == authzSvc ? 0 : Integer.parseUnsignedInt(authzSvc);
        String serverPrincName = System.getProperty("wmiServerPrincName");
        this.wmiServerPrincName = null == serverPrincName ? null : new WTypes.LPOLESTR(serverPrincName);
        String authnLevel = System.getProperty("wmiAuthnLevel");
        this.wmiAuthnLevel = null == authnLevel ? 0 : Integer.parseUnsignedInt(authnLevel);
        String locale = System.getProperty("wmiLocale");
        this.wmiLocale = null == locale ? "MS_409" : locale;

        if (log.isDebugEnabled()) {
            log.debug("wmiAuthnSvc=" + Integer.toUnsignedString(wmiAuthnSvc) + " wmiAuthzSvc=" + Integer.toUnsignedString(wmiAuthzSvc) + " wmiServerPrincName=" + wmiServerPrincName + " wmiAuthnLevel=" + wmiAuthnLevel + " wmiLocale=" + wmiLocale);
        }
        // Allocated once and reused as the query language for every ExecQuery; close frees it.
        this.wqlStr = OleAuto.INSTANCE.SysAllocString("WQL");
        // A failed start does not throw here; createLocator runs initCOM again when no locator can
        // be created.
        if (!initCOM()) {
            uninitCOM();
        }
    }

    @Override
    public void setEventsLimit(int eventsLimit) {
        // The limit caps how many results forEachEvents reads from each window's enumerator.
        this.eventsLimit = eventsLimit;
    }

    /**
     * Windows are processed in order until getQueryNextInterval returns null. The locator is
     * released inside connect, and the services proxy is released in the finally block even when a
     * window throws. Because createLocator and connect sit outside the try, a failure there leaves
     * nothing for this method to release.
     */
    @Override
    public void requestEvents(String dc, long afterMs,
                             EventsConsumer eventsConsumer) {
        Wbemcli.IWbemLocator pLoc = createLocator();
        final Wbemcli.IWbemServices pSvc = connect(pLoc, dc);
        try {
            setSecurityLevels(pSvc);
            for (CimInterval cimInt = getQueryFirstInterval(eventsConsumer.getSessions(), afterMs);
                 cimInt != null; cimInt = getQueryNextInterval(cimInt)) {
                if (log.isDebugEnabled()) {
                    log.debug(dc + ": executing wmi query " + cimInt);
                }
                // The consumer is cleared before each window so state from the previous window
                // does not carry over.
                eventsConsumer.reset();
                // connectionsMonitored() is passed as the flag for leaving logoff events out of
                // the query.
                Wbemcli.IEnumWbemClassObject pEnumerator = executeQuery(
                        pSvc, cimInt, eventsConsumer.connectionsMonitored());
                try {
                    int eventsCnt = forEachEvents(dc, pEnumerator,
                            eventsConsumer);
                    eventsConsumer.addEventsReceived(eventsCnt);
                    // An empty window moves the stored time to its start.
                    if (eventsCnt == 0) {
                        updateLastEventTime(eventsConsumer.getSessions(), cimInt);
                    }
                } finally {
                    // Clean up the pEnumerator object
                    pEnumerator.Release();
                }
            }
        } finally {
            pSvc.Release();
        }
    }

    /**
     * Tries to create the locator directly. If that returns null, COM is initialized and creation
     * is tried once more; after a second failure COM is undone and a COMException is thrown. The
     * stop flag is checked before each step.
     */
    private Wbemcli.IWbemLocator createLocator() {
        assertNotStopped();
        Wbemcli.IWbemLocator pLoc = Wbemcli.IWbemLocator.create();
        if (pLoc != null) {
            return pLoc;
        }
        assertNotStopped();
        if (initCOM()) {
            assertNotStopped();
            pLoc = Wbemcli.IWbemLocator.create();
            if (pLoc != null) {
                return pLoc;
            }
        }
        uninitCOM();
        throw new COMException("Failed to create WbemLocator object");
    }

    /**
     * For dc "dc1" the namespace path is \\dc1\root\cimv2, with null user, password and authority
     * and the configured locale. The locator is released whether or not the connection succeeds,
     * so callers must not touch it afterwards.
     */
    private Wbemcli.IWbemServices connect(Wbemcli.IWbemLocator pLoc, String dc) {
        assertNotStopped();
        try {
            return pLoc.ConnectServer("\\\\" + dc
                            + "\\root\\cimv2", null, null, wmiLocale,
                    0, null, null);
        } finally {
            // Release the locator. It is not needed anymore.
            pLoc.Release();
        }
    }

    /**
     * Applies the configured authentication settings to the services proxy before any query uses
     * it. Integer.toHexString prints the HRESULT unsigned, so a failure code reads as eight hex
     * digits starting with 8.
     */
    private void setSecurityLevels(Wbemcli.IWbemServices pSvc) {
        assertNotStopped();
        // impersonation level 3 = RPC_C_IMP_LEVEL_IMPERSONATE, capabilities 0 = EOAC_NONE
        WinNT.HRESULT hres = Ole32.INSTANCE.CoSetProxyBlanket(pSvc,
                wmiAuthnSvc, wmiAuthzSvc, wmiServerPrincName, wmiAuthnLevel,
                Ole32.RPC_C_IMP_LEVEL_IMPERSONATE, null,
                Ole32.EOAC_NONE);
        if (COMUtils.FAILED(hres)) {
            throw new COMException("Could not set proxy blanket. Error code 0x"
                    + Integer.toHexString(hres.intValue()), hres);
        }
    }

    /**
     * The query text from buildQuery is copied into a BSTR, which is freed in the finally block
     * once ExecQuery has returned. The flags return an enumerator at once and allow results to be
     * read only forward; checkRC turns a failed HRESULT into an exception.
     */
    private Wbemcli.IEnumWbemClassObject executeQuery(Wbemcli.IWbemServices services,
                                                    CimInterval cimInt, boolean ignoreLogoffEvents) {
        assertNotStopped();
        WTypes.BSTR queryStr = OleAuto.INSTANCE.SysAllocString(buildQuery(cimInt, ignoreLogoffEvents));
        try {
            PointerByReference pbr = new PointerByReference();
            WinNT.HRESULT res = services.ExecQuery(wqlStr, queryStr,
                    Wbemcli.WBEM_FLAG_RETURN_IMMEDIATELY | Wbemcli.WBEM_FLAG_FORWARD_ONLY,
                    null, pbr);
            COMUtils.checkRC(res);
            return new Wbemcli.IEnumWbemClassObject(pbr.getValue());
        } finally {
            OleAuto.INSTANCE.SysFreeString(queryStr);
        }
    }

    /**
     * Reads results one at a time with Next, waiting up to WMI_QUERY_TIMEOUT for each. It stops at
     * eventsLimit, at end of data, or when Next hands back no object. Every returned object
     * counts, including ones onEvent drops, so with eventsLimit 100 and 250 matching records the
     * count is 100 and the rest stay unread.
     */
    private int forEachEvents(String dc,
                              Wbemcli.IEnumWbemClassObject pEnumerator, EventsConsumer ec) {
        IntByReference uReturn = new IntByReference(0);
        // One VARIANT is reused for every property of every event.
        Variant.VARIANT.ByReference vtProp = new Variant.VARIANT.ByReference();
        // An array of length one makes each Next call request a single object.
        Pointer[] pclsObj = new Pointer[1];
        int eventsCnt = 0;
        {
            int i = 0;
            while (pEnumerator.getPointer() != Pointer.NULL
                    && i < eventsLimit) {
                assertNotStopped();
                WinNT.HRESULT hres = pEnumerator.Next((int) WMI_QUERY_TIMEOUT,
                        pclsObj.length, pclsObj, uReturn);
                // 1 = S_FALSE, 0x40005 = WBEM_S_NO_MORE_DATA, 0x40004 = WBEM_S_TIMEDOUT
                if (hres.intValue() == Wbemcli.WBEM_S_FALSE || hres.intValue() == Wbemcli.WBEM_S_NO_MORE_DATA) {
                    break;
                } else if (hres.intValue() == Wbemcli.WBEM_S_TIMEDOUT) {
                    throw new ExecutionException("No results after "
                            + WMI_QUERY_TIMEOUT + " ms.");
                } else if (COMUtils.FAILED(hres)) {
                    throw new COMException(
                            "Failed to enumerate results. Error code 0x"
                                    + Integer.toHexString(hres.intValue()),
                            hres);
                }
                // A success code with no object returned also ends the loop.
                if (uReturn.getValue() == 0) {
                    if (log.isDebugEnabled()) {
                        log.debug(dc + ": no next event");
                    }
                    break;
                }
                eventsCnt++;
                // The wrapper is released in the finally block even if the consumer throws, so no
                // returned object is left unreleased.
                CustomIWbemClassObject clsObj = new CustomIWbemClassObject(
                        pclsObj[0]);
                try {
                    onEvent(dc, ec, clsObj, vtProp);
                } finally {
                    clsObj.Release();
                }
                // i and eventsCnt rise together; i only bounds the loop.
                i++;
            }
        }
        if (log.isDebugEnabled()) {
            log.debug(dc + ": receive events " + eventsCnt);
        }
        return eventsCnt;
    }

    /**
     * Reads the four properties in order; if any Get fails, the miss is logged and the event is
     * dropped without reaching the consumer. An event is passed on only when both time and message
     * are non-empty.
     */
    private void onEvent(String dc, EventsConsumer ec,
                         CustomIWbemClassObject clsObj, Variant.VARIANT.ByReference vtProp) {

        WinNT.HRESULT hres = clsObj.Get(REC_NUMBER, vtProp);
        if (COMUtils.FAILED(hres)) {
            onMissingField(dc, REC_NUMBER, hres);
            return;
        }
        // RecordNumber arrives as a 32-bit int and is widened unsigned, so 0xFFFFFFFF becomes
        // 4294967295 instead of -1.
        long num = Integer.toUnsignedLong(vtProp.intValue());

        hres = clsObj.Get(TIME, vtProp);
        if (COMUtils.FAILED(hres)) {
            onMissingField(dc, TIME, hres);
            return;
        }
        // getString frees the BSTR, so the text is copied out before the VARIANT is filled again.
        String time = getString(vtProp);

        hres = clsObj.Get(EVENT_ID, vtProp);
        if (COMUtils.FAILED(hres)) {
            onMissingField(dc, EVENT_ID, hres);
            return;
        }
        int eventId = vtProp.intValue();

        hres = clsObj.Get(MESSAGE, vtProp);
        if (COMUtils.FAILED(hres)) {
            onMissingField(dc, MESSAGE, hres);
            return;
        }
        String message = getString(vtProp);
        // A null time or message from getString counts as empty here, so such events are skipped.
        if (StringUtils.isNotEmpty(time) && StringUtils.isNotEmpty(message)) {
            ec.accept(num, eventId, time, message);
        }
    }

    /**
     * Copies the BSTR into a Java String and frees the native string; a VARIANT holding no BSTR
     * yields null.
     */
    private static String getString(Variant.VARIANT.ByReference vtProp) {
        WTypes.BSTR str = (WTypes.BSTR) vtProp.getValue();
        if (str != null) {
            String result = str.getValue();
            OleAuto.INSTANCE.SysFreeString(str);
            return result;
        }
        return null;
    }

    /**
     * Logged only at debug level; otherwise the event is dropped without trace.
     */
    private static void onMissingField(String dc, WTypes.LPWSTR field, WinNT.HRESULT hres) {
        if (log.isDebugEnabled()) {
            log.debug(dc + ": missing " + field + ". Error code 0x"
                    + Integer.toHexString(hres.intValue()));
        }
    }

    /**
     * Joins the multithreaded apartment. RPC_E_CHANGED_MODE means the thread already uses another
     * model; that counts as success and security is marked done, while comInitialized stays false
     * so uninitCOM will not call CoUninitialize. After a fresh initialization, process security is
     * set up next.
     */
    private synchronized boolean initCOM() {
        assertNotStopped();
        log.debug("Initializing COM");
        WinNT.HRESULT hres = Ole32.INSTANCE.CoInitializeEx(null,
                Ole32.COINIT_MULTITHREADED);
        if (COMUtils.FAILED(hres)) {
            // may be already initialized with another concurrency model
            if (hres.intValue() == WinNT.RPC_E_CHANGED_MODE) {
                log.debug("COM library already initialized.");
                securityInitialized = true;
                return true;
            } else {
                log.error("Failed to initialize COM library. Error code 0x"
                        + Integer.toHexString(hres.intValue()));
                return false;
            }
        }
        comInitialized = true;
        return initComSecurity();
    }

    /**
     * Runs only until securityInitialized is set, and only under initCOM's lock. RPC_E_TOO_LATE,
     * returned when process security is already in place, is accepted; any other failure undoes
     * this object's CoInitializeEx and reports false.
     */
    private boolean initComSecurity() {
        if (securityInitialized) {
            return true;
        }
        assertNotStopped();
        log.debug("Initializing COM security");
        WinNT.HRESULT hres = Ole32.INSTANCE.CoInitializeSecurity(null,
                RPC_C_AUTHN_DEFAULT, null, null, wmiAuthnLevel,
                Ole32.RPC_C_IMP_LEVEL_IMPERSONATE, null, Ole32.EOAC_NONE,
                null);
        if (COMUtils.FAILED(hres) && hres.intValue() != WinNT.RPC_E_TOO_LATE) {
            log.error("Failed to initialize security. Error code 0x"
                    + Integer.toHexString(hres.intValue()));
            Ole32.INSTANCE.CoUninitialize();
            comInitialized = false;
            return false;
        }
        securityInitialized = true;
        return true;
    }

    /**
     * Clearing both flags makes the next initCOM repeat the full setup, security included.
     */
    private synchronized void uninitCOM() {
        if (comInitialized) {
            log.debug("Uninitializing COM");
            Ole32.INSTANCE.CoUninitialize();
            comInitialized = false;
            securityInitialized = false;
        }
    }

    @Override
    public void stop() {
        log.debug("Stopping...");
        // Only sets the flag; work stops at the next check, so a pending Next may still wait up to
        // the query timeout.
        super.stop();
    }

    /**
     * wqlStr is freed in the finally block even if uninitialization throws; queries must not run
     * after close.
     */
    @Override
    public void close() {
        try {
            uninitCOM();
        } finally {
            OleAuto.INSTANCE.SysFreeString(wqlStr);
        }
    }
}
