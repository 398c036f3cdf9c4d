/*
 * Configures and drives several sources of account activity: domain controller security event logs
 * (read locally or over WinRM), UDP and TCP/TLS syslog listeners, Microsoft Entra ID (Azure)
 * clients and Okta clients. getCustomParams and getListParams describe the settings as 18 ordered
 * parameters and six watch lists. updateCustomParams and updateListParams validate incoming
 * values, copy them into fields and set pending-change flags for the exclude pattern and the
 * exclude addresses. init reads those fields to create, reconfigure or stop each input and
 * consumes the flags, readWatchList polls whatever inputs exist, and stop tears them down except
 * on scheduled stops. The per-IP user limit and the exclude-user pattern are also pushed into
 * static AccountsContext settings.
 */
package com.lanvovel.updater.agent.account;

import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.data.dto.LogLevel;
import com.lanvovel.nf2sl.data.dto.TmplDurationFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplNumberFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplPasswordFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplStringFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.service.entity.CustomParameter;
import com.lanvovel.nf2sl.service.util.CustomParamUtils;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;
import com.lanvovel.nf2sl.service.util.TimeUtils;
import com.lanvovel.nf2sl.service.util.ValidationUtils;
import com.lanvovel.updater.IControllerService;
import com.lanvovel.updater.ILogService;
import com.lanvovel.updater.agent.AgentConfigurationException;
import com.lanvovel.updater.agent.AgentOperation;
import com.lanvovel.updater.agent.IAgent;
import com.lanvovel.updater.agent.account.azure.AzureClientSet;
import com.lanvovel.updater.agent.account.entity.AddressFormatter;
import com.lanvovel.updater.agent.account.entity.AzureIdp;
import com.lanvovel.updater.agent.account.entity.OktaIdp;
import com.lanvovel.updater.agent.account.entity.SyslogIdp;
import com.lanvovel.updater.agent.account.entity.TcpSyslogIdp;
import com.lanvovel.updater.agent.account.okta.OktaClientSet;
import com.lanvovel.updater.agent.account.wmi.IDCEventsProvider;
import com.lanvovel.updater.agent.account.wmi.WinrmCredentials;
import com.lanvovel.updater.agent.syslog.DnsLookup;
import com.lanvovel.updater.agent.syslog.SyslogInput;
import com.lanvovel.updater.agent.syslog.UdpSyslogServer;

import java.io.Writer;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.spi.StandardLevel;

/**
 * User Identity monitor agent implementation.
 */
public class AccountAgent implements IAgent {

    /**
     * Looked up under the plain name "AccountAgent" rather than the class name, so it does not
     * fall under the package categories in loggerCategories; it is used to announce level changes.
     */
    private static final Log globalLog = LogFactory.getLog("AccountAgent");
    private static final Log log = LogFactory.getLog(AccountAgent.class);

    /**
     * Logger categories whose level follows the Log level parameter: this class's package and the
     * package of UdpSyslogServer, so loggers under either package take the chosen level.
     */
    private static final Set<String> loggerCategories = Set.of(
            AccountAgent.class.getPackage().getName(),
            UdpSyslogServer.class.getPackage().getName());

    static final int AGENT_ID = 100620;

    /**
     * Parameter ids run from 1 to 18 without gaps because paramIdToIndex maps id N to list index
     * N-1. getCustomParams must return the parameters in this id order and updateCustomParams
     * expects the same order, so a new parameter needs the next consecutive id, a matching
     * position in getCustomParams and a raised size check.
     */
    static final int DOMAIN_PARAM_ID = 1;
    static final int DNS_PARAM_ID = 2;
    static final int EVENTS_TIMESPAN_PARAM_ID = 3;
    static final int MAX_EVENTS_PARAM_ID = 4;
    static final int SYSLOG_CONCURRENCY_PARAM_ID = 5;
    static final int TCP_READ_TIMEOUT_PARAM_ID = 6;
    static final int TLS_SVR_CERT_CHAIN_PARAM_ID = 7;
    static final int TLS_SVR_KEY_PARAM_ID = 8;
    static final int TLS_SVR_KEY_PWD_PARAM_ID = 9;
    static final int MAX_USERS_PER_IP_PARAM_ID = 10;
    static final int EXCLUDE_ACCOUNT_PATTERN_PARAM_ID = 11;

    static final int WINRM_USER_PARAM_ID = 12;
    static final int WINRM_PASSWORD_PARAM_ID = 13;
    static final int WINRM_PORT_PARAM_ID = 14;
    static final int WINRM_PROTO_PARAM_ID = 15;
    static final int AUTH_PROTOCOL_PARAM_ID = 16;
    static final int KERBEROS_TICKET_CACHE_PARAM_ID = 17;

    static final int LOG_LEVEL_PARAM_ID = 18;

    /**
     * These defaults match the default values offered in getCustomParams, so a fresh agent and an
     * unedited parameter list agree.
     */
    private static final String DEFAULT_EVENTS_TIMESPAN = "2h";
    private static final int DEFAULT_SYSLOG_CONCURRENCY = 4;
    private static final String DEFAULT_TCP_READ_TIMEOUT = "5m";
    private static final int DEFAULT_MAX_USERS_PER_IP = 3;
    private static final int DEFAULT_WINRM_PORT = 5986;

    /**
     * Value of the USERDNSDOMAIN environment variable read once at construction, null when it is
     * unset; it is both the default of the DNS Domain parameter and the initial domain.
     */
    private final String defaultDomain;
    /**
     * Events source handed to DCEventLogsClient, null from the public constructor; a non-null
     * provider alone is enough for init to start the domain controller client, even off Windows
     * and without WinRM settings.
     */
    private final IDCEventsProvider eventsProvider;
    /**
     * Set by the host through setLogService and passed to every input client and syslog watch-list
     * converter; init calls logService.info, so it must be set before init.
     */
    private ILogService logService;

    // agent configuration
    private String domain;
    /**
     * Raw DNS server text as entered, kept so getCustomParams can echo it back; dnsServersList
     * holds the split addresses and is null when the parameter is blank.
     */
    private String dnsServers;
    private List<String> dnsServersList;
    private String eventsTimespan = DEFAULT_EVENTS_TIMESPAN;
    /**
     * Starts at the same 100000 that getCustomParams offers as the Events limit default, within
     * the offered range of 1000 to 500000.
     */
    private int eventsLimit = 100_000;
    private int syslogConcurrency = DEFAULT_SYSLOG_CONCURRENCY;
    private String tcpReadTimeout = DEFAULT_TCP_READ_TIMEOUT;
    private String tlsCertChainFile;
    private String tlsKeyFile;
    /**
     * Key password kept as a char array; it is turned back into a String only when getCustomParams
     * reports it.
     */
    private char[] tlsKeyPwd;
    private int maxAccountsPerIp = DEFAULT_MAX_USERS_PER_IP;
    private String excludeAccountPattern;
    /**
     * True while a new exclude pattern has not yet been applied to already known accounts; set
     * with |= so several updates before init leave it set, and cleared by
     * excludeAccountsIfChanged.
     */
    private boolean excludeAccountPatternChanged;
    private String winrmUsername;
    private char[] winrmPassword;
    private int winrmPort = DEFAULT_WINRM_PORT;
    private String winrmProto = "HTTPS";
    /**
     * init passes true to WinrmCredentials only for the exact string "NTLM"; any other value,
     * including "Kerberos" or null, passes false.
     */
    private String authProtocol = "NTLM";
    private String kerberosTicketCache;
    /**
     * Current Log4j level; setLogLevel compares against it to skip reconfiguring loggers when the
     * level has not changed.
     */
    private Level logLevel = Level.INFO;

    // watch lists
    private List<String> domainControllerList;
    /**
     * Watch-list values stay null until a data set is received; init uses null to decide whether
     * to start or stop the matching input.
     */
    private List<SyslogIdp> udpSyslogIdps;
    private List<TcpSyslogIdp> tcpSyslogIdps;
    private Set<AzureIdp> azureIdps;
    private Set<OktaIdp> oktaIdps;
    /**
     * Starts as a fresh formatter so init has one to hand the inputs before any exclude address
     * list arrives.
     */
    private AddressFormatter addressFormat = new AddressFormatter();
    /**
     * Set when a received exclude address list differs from the current formatter, and cleared by
     * excludeAccountsIfChanged after it re-applies the exclusions.
     */
    private boolean addressFormatChanged;

    // runtime
    private DCEventLogsClient dcClient;
    /**
     * Live inputs created by init and reset to null when stopped; readWatchList polls only the
     * non-null ones.
     */
    private SyslogInput syslogInput;
    private AzureClientSet azureInput;
    private OktaClientSet oktaInput;

    /**
     * No injected events provider here, so the domain controller client starts only with WinRM
     * settings or on Windows.
     */
    public AccountAgent() {
        this(null);
    }

    /**
     * Package-private constructor that accepts an events provider; it takes the domain default
     * from the environment and logs it with the OS name.
     */
    AccountAgent(IDCEventsProvider eventsProvider) {
        this.defaultDomain = System.getenv("USERDNSDOMAIN");
        this.domain = defaultDomain;
        this.eventsProvider = eventsProvider;
        log.info("DNS domain: " + domain + ", OS: " + System.getProperty("os.name"));
    }

    @Override
    public int getId() {
        return AGENT_ID;
    }

    @Override
    public String getName() {
        return "User identity monitor";
    }

    @Override
    public int getModuleId() {
        return 0;
    }

    @Override
    public int getWatchListId() {
        return 0;
    }

    @Override
    public String getDefaultCronExpr() {
        // Six fields with seconds first: second 0 of every minute.
        return "0 0/1 * * * *";
    }

    @Override
    public void setLogService(ILogService logService) {
        this.logService = logService;
    }

    @Override
    public void setControllerService(IControllerService ctrlService) {
        // do nothing
    }

    /**
     * Builds the 18 parameters in id order, each with its field type, range or choice list,
     * default and the current field value, so the list can be edited and passed back to
     * updateCustomParams. Numbers are turned into strings, and the two passwords are turned from
     * char arrays into plain strings, empty when unset.
     */
    @Override
    public List<CustomParameter> getCustomParams() {
        var domainParam = new CustomParameter(
                DOMAIN_PARAM_ID, "DNS Domain", new TmplStringFieldTypeDto(), defaultDomain);
        domainParam.setValue(this.domain);

        var dnsParam = new CustomParameter(
                DNS_PARAM_ID, "DNS Servers (optional)", new TmplStringFieldTypeDto(), "");
        dnsParam.setValue(this.dnsServers);

        var timespanParam = new CustomParameter(
                EVENTS_TIMESPAN_PARAM_ID, "Events timespan",
                new TmplDurationFieldTypeDto("timespan", 0, 24 * 60 * 60L),
                DEFAULT_EVENTS_TIMESPAN);
        timespanParam.setValue(this.eventsTimespan);

        var maxEventsParam = new CustomParameter(
                MAX_EVENTS_PARAM_ID, "Events limit",
                new TmplNumberFieldTypeDto("int", 1000, 500_000L),
                "100000");
        maxEventsParam.setValue(String.valueOf(this.eventsLimit));

        var concurrencyParam = new CustomParameter(
                SYSLOG_CONCURRENCY_PARAM_ID, "UDP Syslog concurrency",
                new TmplNumberFieldTypeDto("number", 1, Integer.MAX_VALUE),
                String.valueOf(DEFAULT_SYSLOG_CONCURRENCY));
        concurrencyParam.setValue(String.valueOf(syslogConcurrency));

        var tcpReadTimeoutParam = new CustomParameter(
                TCP_READ_TIMEOUT_PARAM_ID, "TCP Syslog read timeout",
                new TmplDurationFieldTypeDto("timeout", 0, 24 * 60 * 60L),
                "5m");
        tcpReadTimeoutParam.setValue(this.tcpReadTimeout);

        var certParam = new CustomParameter(
                TLS_SVR_CERT_CHAIN_PARAM_ID, "TLS server certificate chain file", new TmplStringFieldTypeDto(), "");
        certParam.setValue(tlsCertChainFile);

        var keyParam = new CustomParameter(
                TLS_SVR_KEY_PARAM_ID, "TLS server key file", new TmplStringFieldTypeDto(), "");
        keyParam.setValue(this.tlsKeyFile);

        var keyPwdParam = new CustomParameter(
                TLS_SVR_KEY_PWD_PARAM_ID, "TLS server key password", new TmplPasswordFieldTypeDto(), "");
        keyPwdParam.setValue(this.tlsKeyPwd != null ? new String(this.tlsKeyPwd) : "");

        var maxAccsParam = new CustomParameter(
                MAX_USERS_PER_IP_PARAM_ID, "Max Users per IP",
                new TmplNumberFieldTypeDto("number", 1, 5),
                String.valueOf(DEFAULT_MAX_USERS_PER_IP));
        maxAccsParam.setValue(Integer.toString(this.maxAccountsPerIp));

        var excludeAccParam = new CustomParameter(
                EXCLUDE_ACCOUNT_PATTERN_PARAM_ID, "Exclude user names with this pattern",
                new TmplStringFieldTypeDto(), "");
        excludeAccParam.setValue(this.excludeAccountPattern);

        var winrmUserParam = new CustomParameter(
                WINRM_USER_PARAM_ID, "WinRM username", new TmplStringFieldTypeDto(), "");
        winrmUserParam.setValue(this.winrmUsername);

        var winrmPasswordParam = new CustomParameter(
                WINRM_PASSWORD_PARAM_ID, "WinRM password", new TmplPasswordFieldTypeDto(), "");
        winrmPasswordParam.setValue(this.winrmPassword != null ? new String(this.winrmPassword) : "");

        var winrmPortParam = new CustomParameter(
                WINRM_PORT_PARAM_ID, "WinRM port", new TmplNumberFieldTypeDto("number", 1, 65535),
                Integer.toString(DEFAULT_WINRM_PORT));
        winrmPortParam.setValue(Integer.toString(this.winrmPort));

        var winrmProtoParam = new CustomParameter(
                WINRM_PROTO_PARAM_ID, "WinRM protocol", new TmplStringFieldTypeDto(null, "HTTPS|HTTP"), "HTTPS");
        winrmProtoParam.setValue(this.winrmProto);

        var authProtocolParam = new CustomParameter(
                AUTH_PROTOCOL_PARAM_ID, "Authentication protocol",
                new TmplStringFieldTypeDto(null, "NTLM|Kerberos"), "NTLM");
        authProtocolParam.setValue(this.authProtocol);

        var kerberosTicketCacheParam = new CustomParameter(
                KERBEROS_TICKET_CACHE_PARAM_ID, "Kerberos ticket cache", new TmplStringFieldTypeDto(), "");
        kerberosTicketCacheParam.setValue(this.kerberosTicketCache);

        var logLevelParam = new CustomParameter(
                LOG_LEVEL_PARAM_ID, "Log level", CustomParamUtils.buildLogLevelType(), Level.INFO.toString());
        logLevelParam.setValue(this.logLevel.toString());

        // Each position in this list must equal the id minus one, because getCustomParameterValue
        // reads by index and rejects a mismatched id.
        return Arrays.asList(domainParam, dnsParam, timespanParam, maxEventsParam, concurrencyParam,
                tcpReadTimeoutParam, certParam, keyParam, keyPwdParam, maxAccsParam, excludeAccParam,
                winrmUserParam, winrmPasswordParam, winrmPortParam, winrmProtoParam, authProtocolParam,
                kerberosTicketCacheParam, logLevelParam);
    }

    /**
     * A null list is ignored and any size other than 18 is rejected. Each value is read by
     * position and trimmed, with blank text becoming null. Every check that can throw (ids,
     * domain, DNS addresses, durations, integer parsing, regex compiling) runs before the first
     * field is assigned, so a rejected list leaves the previous settings in place.
     */
    @Override
    public void updateCustomParams(List<CustomParameter> params) {
        if (params == null) {
            return;
        }
        if (params.size() != 18) {
            throw new IllegalArgumentException("Wrong custom parameters size: " + params.size());
        }

        var domain = getCustomParameterValue(params, DOMAIN_PARAM_ID);
        // A blank domain is allowed and stored as null; otherwise it needs at least one dot and
        // must pass the domain-name check, so "corp" is rejected while "corp.example.com" can
        // pass.
        if ((domain != null) && ((domain.indexOf('.') < 0) || !ValidationUtils.isValidDomainName(domain))) {
            throw new IllegalArgumentException("Wrong domain format, expect something like \"example.com\"");
        }

        var dnsServers = getCustomParameterValue(params, DNS_PARAM_ID);
        List<String> dnsServersList = null;
        if (dnsServers != null) {
            var ips = org.apache.commons.lang3.StringUtils.split(dnsServers, ",; ");
            var p = InetAddressUtils.getIpAddressPattern();
            for (var ip : ips) {
                if (!p.matcher(ip).matches()) {
                    throw new IllegalArgumentException("Invalid DNS: " + ip);
                }
            }
            dnsServersList = Arrays.asList(ips);
        }

        var timespan = getCustomParameterValue(params, EVENTS_TIMESPAN_PARAM_ID);
        try {
            // Parsed only to validate it; the raw text is stored and parsed again in init.
            TimeUtils.parseDurationSeconds(timespan);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid Logs timespan format: " + timespan + ". " + e.getMessage());
        }

        // Integer.parseInt throws NumberFormatException for blank (null) or non-numeric text,
        // which also aborts the update before any field changes.
        var eventsLimit = Integer.parseInt(getCustomParameterValue(params, MAX_EVENTS_PARAM_ID));

        var syslogConcurrency = Integer.parseInt(getCustomParameterValue(params, SYSLOG_CONCURRENCY_PARAM_ID));
        var tcpTimeout = getCustomParameterValue(params, TCP_READ_TIMEOUT_PARAM_ID);
        try {
            // Validated the same way; configureSyslogInput parses the stored text again.
            TimeUtils.parseDurationSeconds(tcpTimeout);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid TCP Syslog read timeout format: " + tcpTimeout + ". " + e.getMessage());
        }

        var certPath = getCustomParameterValue(params, TLS_SVR_CERT_CHAIN_PARAM_ID);
        var keyPath = getCustomParameterValue(params, TLS_SVR_KEY_PARAM_ID);
        // Blank TLS paths and password become null and are later forwarded to the syslog input's
        // SSL setup as they are.
        var keyPwd = getCustomParameterValue(params, TLS_SVR_KEY_PWD_PARAM_ID);

        var logLevel = getCustomParameterValue(params, LOG_LEVEL_PARAM_ID);

        var maxUsers = Integer.parseInt(getCustomParameterValue(params, MAX_USERS_PER_IP_PARAM_ID));
        var excludeAccPattern = getCustomParameterValue(params, EXCLUDE_ACCOUNT_PATTERN_PARAM_ID);

        var winrmUsername = getCustomParameterValue(params, WINRM_USER_PARAM_ID);
        var winrmPassword = getCustomParameterValue(params, WINRM_PASSWORD_PARAM_ID);
        var winrmPort = Integer.parseInt(getCustomParameterValue(params, WINRM_PORT_PARAM_ID));
        var winrmProto = getCustomParameterValue(params, WINRM_PROTO_PARAM_ID);
        var authProtocol = getCustomParameterValue(params, AUTH_PROTOCOL_PARAM_ID);
        var kerberosTicketCache = getCustomParameterValue(params, KERBEROS_TICKET_CACHE_PARAM_ID);

        // Validate
        Pattern exclAccPattern;
        try {
            // Compiling both validates the pattern and yields the Pattern given to AccountsContext
            // at the end; a blank pattern passes null.
            exclAccPattern = excludeAccPattern != null ? Pattern.compile(excludeAccPattern) : null;
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid Exclude user name pattern format: " + e.getMessage());
        }

        // Update
        setLogLevel(logLevel);

        // Validation is complete here; the fields are overwritten with the validated values,
        // blanks included as null.
        this.domain = domain;
        this.dnsServers = dnsServers;
        this.dnsServersList = dnsServersList;
        this.eventsLimit = eventsLimit;
        this.syslogConcurrency = syslogConcurrency;
        this.tcpReadTimeout = tcpTimeout;
        this.eventsTimespan = timespan;
        this.tlsCertChainFile = certPath;
        this.tlsKeyFile = keyPath;
        // Passwords are kept as char arrays; a blank value becomes null.
        this.tlsKeyPwd = keyPwd != null ? keyPwd.toCharArray() : null;

        this.maxAccountsPerIp = maxUsers;
        // Null-safe, case-sensitive comparison of old and new pattern: replacing "svc_.*" with
        // "svc_.*" leaves the flag as it was, while replacing null with "svc_.*" sets it; |= keeps
        // an unconsumed earlier change set.
        this.excludeAccountPatternChanged |= !Strings.CS.equals(excludeAccountPattern, excludeAccPattern);
        this.excludeAccountPattern = excludeAccPattern;

        this.winrmUsername = winrmUsername;
        this.winrmPassword = winrmPassword != null ? winrmPassword.toCharArray() : null;
        this.winrmPort = winrmPort;
        this.winrmProto = winrmProto;
        this.authProtocol = authProtocol;
        this.kerberosTicketCache = kerberosTicketCache;

        // Logs the applied settings with each password shown as "*" when set.
        if (log.isInfoEnabled()) {
            log.info("domain=" + this.domain +
                    " dnsServers=" + this.dnsServersList +
                    " eventsLimit=" + this.eventsLimit +
                    " syslogConcurrency=" + this.syslogConcurrency +
                    " tcpReadTimeout=" + tcpTimeout +
                    " eventsTimespan=" + timespan +
                    " tlsCertChainFile=" + tlsCertChainFile +
                    " tlsKeyFile=" + tlsKeyFile +
                    " tlsKeyPwd=" + (tlsKeyPwd != null ? "*" : "-") +
                    " maxAccsPerIp=" + maxAccountsPerIp +
                    " excludeAccPattern=" + excludeAccountPattern +
                    " winrmUsername=" + this.winrmUsername +
                    " winrmPassword=" + (this.winrmPassword != null ? "*" : "''") +
                    " winrmPort=" + winrmPort +
                    " winrmProto=" + winrmProto +
                    " authProtocol=" + this.authProtocol +
                    " kerberosTicketCache=" + this.kerberosTicketCache);
        }

        // The compiled pattern and per-IP limit take effect in AccountsContext right away;
        // re-filtering already known accounts waits for init.
        AccountsContext.setExcludeAccountPattern(exclAccPattern);
        AccountsContext.setMaxAccountsPerIp(maxAccountsPerIp);
    }

    @Override
    public List<WatchListDto> getListParams() {
        // Six lists in a fixed order: domain controllers, UDP syslog IdPs, TCP syslog IdPs, Azure,
        // Okta and exclude IPs; updateListParams reads them back by these positions.
        return List.of(AgentUtils.buildDCWatchList(),
                AgentUtils.buildUdpSyslogIdpsWatchList(),
                AgentUtils.buildTcpSyslogIdpsWatchList(),
                AgentUtils.buildAzureWatchList(),
                AgentUtils.buildOktaWatchList(),
                AgentUtils.buildExcludeIPsWatchList());
    }

    @Override
    public void updateListParams(List<WatchListDto> wLists) {
        // A null or empty list changes nothing and any count other than six is rejected. At each
        // position a missing data set or record list keeps the previous field value, so a source
        // once configured stays configured until a new data set replaces it.
        if (CollectionUtils.isEmpty(wLists)) {
            return;
        }
        if (wLists.size() != 6) {
            throw new IllegalArgumentException("Unexpected watch lists count: " + wLists.size());
        }
        DataSetDto ds = wLists.get(0).getDataSet();
        if ((ds != null) && (ds.getDataRecords() != null)) {
            this.domainControllerList = AgentUtils.toDomainControllerList(ds.getDataRecords());
            log.info("Configure domain controllers: " + this.domainControllerList);
        } else {
            log.info("Domain Controller list is not provided");
        }

        ds = wLists.get(1).getDataSet();
        if ((ds != null) && (ds.getDataRecords() != null)) {
            this.udpSyslogIdps = AgentUtils.toUdpSyslogIdps(ds.getDataRecords(), logService);
            log.info("Configure UDP syslog IDPs: " + this.udpSyslogIdps);
        } else {
            log.info("UDP syslog IDPs list is not provided");
        }
        ds = wLists.get(2).getDataSet();
        if ((ds != null) && (ds.getDataRecords() != null)) {
            this.tcpSyslogIdps = AgentUtils.toTcpSyslogIdps(ds.getDataRecords(), logService);
            log.info("Configure TCP/TLS syslog IDPs: " + this.tcpSyslogIdps);
        } else {
            log.info("TCP/TLS syslog IDPs list is not provided");
        }
        ds = wLists.get(3).getDataSet();
        if ((ds != null) && (ds.getDataRecords() != null)) {
            this.azureIdps = AgentUtils.toAzureIdps(ds.getDataRecords());
            log.info("Configure Azure IDPs: " + this.azureIdps);
        } else {
            log.info("Azure IDPs list is not provided");
        }
        ds = wLists.get(4).getDataSet();
        if ((ds != null) && (ds.getDataRecords() != null)) {
            this.oktaIdps = AgentUtils.toOktaIdp(ds.getDataRecords());
            log.info("Configure Okta IDPs: " + this.oktaIdps);
        } else {
            log.info("Okta IDPs list is not provided");
        }
        ds = wLists.get(5).getDataSet();
        if ((ds != null) && (ds.getDataRecords() != null)) {
            var addressFormat = AgentUtils.toAddressFormatter(ds.getDataRecords());
            // Compared with equals against the current formatter; init re-applies address
            // exclusion to known accounts only when this flag is set.
            this.addressFormatChanged = !Objects.equals(addressFormat, this.addressFormat);
            this.addressFormat = addressFormat;
            log.info("Configure Exclude addresses: total=" + this.addressFormat.excludeSize());
            if (log.isDebugEnabled() && (this.addressFormat.excludeSize() > 0)) {
                log.debug("excludeAddresses=" + this.addressFormat);
            }
        } else {
            log.info("Exclude addresses list is not provided");
        }
    }

    /**
     * Reads the parameter at index id - 1 and checks its id, so a reordered list fails with a
     * clear message instead of assigning a value to the wrong setting; blank or null text comes
     * back as null.
     */
    private static String getCustomParameterValue(List<CustomParameter> params, int id) {
        var p = params.get(paramIdToIndex(id));
        if (p.getId() != id) {
            throw new IllegalArgumentException("Unexpected custom parameter: " + p.getId() + ", expected " + id);
        }
        return StringUtils.trimToNull(p.getValue());
    }

    static int paramIdToIndex(int id) {
        // Ids start at 1, so id 1 maps to index 0 and id 18 to index 17.
        return id - 1;
    }

    private void setLogLevel(String logLevel) {
        // Level.toLevel maps a null or unknown name to DEBUG, so a blank Log level parameter
        // selects DEBUG; Level constants are shared instances, so the identity check detects an
        // unchanged level.
        var level = Level.toLevel(logLevel);
        if (level == this.logLevel) {
            return;
        }
        setLog4jLevel(level);
    }

    /**
     * Records the level, applies it to both package categories, then sets org.apache.cxf one step
     * quieter: ALL stays ALL, TRACE gives DEBUG, DEBUG gives INFO, INFO gives WARN, and any other
     * level is passed through unchanged.
     */
    private void setLog4jLevel(Level level) {
        this.logLevel = level;

        // logLevel already holds the new level here.
        globalLog.info("Set log level: " + logLevel);
        loggerCategories.forEach(cat -> Configurator.setLevel(cat, level));

        Level cxfLevel;
        if (level.getStandardLevel() == StandardLevel.ALL) {
            cxfLevel = Level.ALL;
        } else if (level.getStandardLevel() == StandardLevel.TRACE) {
            cxfLevel = Level.DEBUG;
        } else if (level.getStandardLevel() == StandardLevel.DEBUG) {
            cxfLevel = Level.INFO;
        } else if (level.getStandardLevel() == StandardLevel.INFO) {
            cxfLevel = Level.WARN;
        } else {
            cxfLevel = level;
        }
        Configurator.setLevel("org.apache.cxf", cxfLevel);
    }

    /**
     * Brings each input in line with the current fields and may run repeatedly, so each branch
     * reuses, reconfigures or stops an existing input rather than always creating one. isInit
     * records whether any input was set up. Only a SCHEDULE operation handles syslog and raises an
     * error when nothing is configured; other operations still set up the domain controller, Azure
     * and Okta inputs.
     */
    @Override
    public void init(AgentOperation op) {
        boolean isInit = false;

        // Sets the limit again and re-applies pending exclusions to already known accounts before
        // the inputs run.
        AccountsContext.setMaxAccountsPerIp(maxAccountsPerIp);
        excludeAccountsIfChanged();

        // DC
        boolean winrm = StringUtils.isNotEmpty(winrmUsername) || StringUtils.isNotEmpty(kerberosTicketCache);
        // WinRM mode is chosen when a WinRM username or a Kerberos ticket cache is set; without
        // WinRM mode, Windows or an injected provider this block leaves any existing client as it
        // is.
        if (winrm || AgentUtils.IS_OS_WIN || eventsProvider != null) {
            // With neither a domain nor a manual controller list there is nothing to query, so the
            // client is stopped and the user is told through logService.
            if (StringUtils.isEmpty(domain) && CollectionUtils.isEmpty(domainControllerList)) {
                logService.info("Please set DNS domain or manually set list of Domain Controllers.");
                stopDcClient();
            } else {
                // A client built for the other access mode is discarded, because the mode is fixed
                // when the client is constructed.
                if ((dcClient != null) && (dcClient.isWinrm() != winrm)) {
                    stopDcClient();
                }
                if (dcClient == null) {
                    dcClient = new DCEventLogsClient(eventsProvider, logService, winrm);
                }
                // Seconds to milliseconds: 7200 seconds gives 7,200,000 ms.
                long timespanMillis = TimeUtils.parseDurationSeconds(eventsTimespan) * 1000;
                // Credentials are built only in WinRM mode; the first argument is true only when
                // authProtocol is exactly "NTLM".
                WinrmCredentials creds = winrm ? new WinrmCredentials(
                        "NTLM".equals(authProtocol), winrmUsername, winrmPassword, winrmPort, winrmProto,
                        kerberosTicketCache) : null;

                dcClient.init(domain, domainControllerList, dnsServersList, timespanMillis, eventsLimit,
                        addressFormat, creds);
                isInit = true;
            }
        }

        // MS Entra ID
        if (azureIdps != null) {
            // Any non-null set, even an empty one, starts or updates the Azure clients; only null,
            // meaning no data set has been received, stops them.
            startAzureInput();
            isInit = true;
        } else {
            stopAzureInput();
        }

        // Okta
        if (oktaIdps != null) {
            // Same rule as Azure: a received set starts or updates the Okta clients, null stops
            // them.
            startOktaInput();
            isInit = true;
        } else {
            stopOktaInput();
        }

        // syslog
        if (op == AgentOperation.SCHEDULE) {
            // Syslog is stopped only when neither the UDP nor the TCP IdP list has been received.
            if ((udpSyslogIdps == null) && (tcpSyslogIdps == null)) {
                stopSyslogInput();
            } else {
                // First start: build the input with the concurrency and a DNS lookup over the
                // configured servers, set formatter, timeout, TLS and both listener sets, then
                // start it.
                if (syslogInput == null) {
                    syslogInput = new SyslogInput(syslogConcurrency, new DnsLookup(dnsServersList), logService);
                    syslogInput.setAddressFormatter(addressFormat);
                    configureSyslogInput();
                    syslogInput.configureUdpInputs(udpSyslogIdps);
                    syslogInput.configureTcpInputs(tcpSyslogIdps);
                    syslogInput.start();
                } else {
                    // Already running: apply the current settings and update the listener sets in
                    // place without restarting the input.
                    syslogInput.setAddressFormatter(addressFormat);
                    configureSyslogInput();
                    syslogInput.setConcurrency(syslogConcurrency);
                    syslogInput.updateUdpInputs(udpSyslogIdps);
                    syslogInput.updateTcpInputs(tcpSyslogIdps);
                }
                isInit = true;
            }

            // Nothing was configured for a scheduled run, so a NOTICE-level configuration
            // exception is thrown; its message mentions domain controllers only on Windows.
            if (!isInit) {
                log.info("Init failed, not configured");
                throw new AgentConfigurationException(LogLevel.NOTICE,
                        (AgentUtils.IS_OS_WIN ? "Domain Controller(s), " : "") +
                                "Syslog Inputs and Microsoft Entra ID aren't configured");
            }
        }
    }

    /**
     * Consumes the two change flags by re-filtering known accounts by the exclude regexp and by
     * the exclude addresses. A failure is logged and the flag is still cleared, so a failed pass
     * is not repeated until the setting changes again.
     */
    private void excludeAccountsIfChanged() {
        if (this.excludeAccountPatternChanged) {
            log.debug("Exclude accounts regexp has been changed, exclude existing accounts");
            try {
                AccountsContext.excludeAccountsByRegexp();
            } catch (Exception e) {
                log.error("Exclude accounts by regexp failed", e);
            }
            this.excludeAccountPatternChanged = false;
        }

        if (this.addressFormatChanged) {
            log.debug("Exclude accounts addresses set has been changed, exclude existing accounts");
            try {
                AccountsContext.excludeAccountsByIPs(addressFormat);
            } catch (Exception e) {
                log.error("Exclude accounts by IPs failed", e);
            }
            this.addressFormatChanged = false;
        }
    }

    private void configureSyslogInput() {
        // Used by both the first-start and update paths of init; the timeout text was validated in
        // updateCustomParams and is parsed to seconds here.
        syslogInput.setTcpReadTimeout(TimeUtils.parseDurationSeconds(tcpReadTimeout));
        syslogInput.configureSsl(tlsCertChainFile, tlsKeyFile, tlsKeyPwd);
    }

    @Override
    public void stop(AgentOperation op) {
        // A SCHEDULE stop keeps every input running between scheduled runs; any other operation
        // stops all four inputs and clears AccountsContext.
        if (op != AgentOperation.SCHEDULE) {
            stopDcClient();
            stopSyslogInput();
            stopAzureInput();
            stopOktaInput();
            AccountsContext.clear();
        }
    }

    /**
     * Each stop helper stops the input and nulls the field, so init later builds a fresh one and
     * readWatchList skips it; calling it when already stopped does nothing.
     */
    private void stopDcClient() {
        if (this.dcClient != null) {
            this.dcClient.stop();
            this.dcClient = null;
        }
    }

    private void stopSyslogInput() {
        if (this.syslogInput != null) {
            this.syslogInput.stop();
            this.syslogInput = null;
        }
    }

    /**
     * Creates the Azure client set once, and on every init hands it the current formatter and IdP
     * set so changed settings reach the existing clients.
     */
    private void startAzureInput() {
        if (this.azureInput == null) {
            this.azureInput = new AzureClientSet(logService);
        }
        this.azureInput.setAddressFormatter(addressFormat);
        this.azureInput.setIdps(this.azureIdps);
    }

    private void stopAzureInput() {
        if (this.azureInput != null) {
            this.azureInput.stop();
            this.azureInput = null;
        }
    }

    /**
     * Creates the Okta client set once and refreshes its formatter and IdP set on every init.
     */
    private void startOktaInput() {
        if (this.oktaInput == null) {
            this.oktaInput = new OktaClientSet(logService);
        }
        this.oktaInput.setAddressFormatter(addressFormat);
        this.oktaInput.setIdps(this.oktaIdps);
    }

    private void stopOktaInput() {
        if (this.oktaInput != null) {
            this.oktaInput.stop();
            this.oktaInput = null;
        }
    }

    /**
     * Polls each running input once and does not use the writer. Domain controller security logs
     * are read first; syslog clears before checking activity, while Azure and Okta request new
     * connections before removing expired ones.
     */
    @Override
    public void readWatchList(Writer out) {
        if (this.dcClient != null) {
            this.dcClient.readSecurityLogs();
        }

        if (syslogInput != null) {
            syslogInput.removeExpiredConnections(); // cleanup previous run results first
            syslogInput.checkActivity();
        }

        if (azureInput != null) {
            azureInput.requestConnections();
            azureInput.removeExpiredConnections();
        }
        if (oktaInput != null) {
            oktaInput.requestConnections();
            oktaInput.removeExpiredConnections();
        }
    }
}
