/*
 * Defines the configuration watch lists for the user identity monitor and turns their records back
 * into IDP objects, domain controller names and an address-exclusion formatter. It also holds
 * helpers for addresses, certificates and system properties. Each build method fixes a field
 * order, and the matching converter reads values by that same index: the UDP list's six fields
 * become values[0] to values[5] in toUdpSyslogIdp. Most converters return null for an empty record
 * list. The syslog converters log and skip bad lines instead of throwing. The class keeps no
 * mutable state; IS_OS_WIN is set once when the class loads.
 */
package com.lanvovel.updater.agent.account;

import com.google.common.net.InetAddresses;
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.IpfixTemplateDto;
import com.lanvovel.nf2sl.data.dto.TemplateDto;
import com.lanvovel.nf2sl.data.dto.TemplateField;
import com.lanvovel.nf2sl.data.dto.TmplDurationFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplFieldDefinitionDto;
import com.lanvovel.nf2sl.data.dto.TmplNumberFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplPasswordFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplStringFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.WLFieldOption;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.data.dto.WatchListTemplate;
import com.lanvovel.nf2sl.service.util.IniFileReader;
import com.lanvovel.nf2sl.service.util.TimeUtils;
import com.lanvovel.updater.ILogService;
import com.lanvovel.updater.agent.account.entity.AddressFormatter;
import com.lanvovel.updater.agent.account.entity.AzureIdp;
import com.lanvovel.updater.agent.account.entity.OktaIdp;
import com.lanvovel.updater.agent.account.entity.SyslogIdp;
import com.lanvovel.updater.agent.account.entity.TcpSyslogIdp;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMParser;

public final class AgentUtils {
    private static final Log log = LogFactory.getLog(AgentUtils.class);

    /**
     * Set once in the static initializer from the "os.name" prefix; it stays false when that
     * property is absent.
     */
    public static final boolean IS_OS_WIN;

    public static final String AGENT_NAME = "User identity monitor";
    public static final String ACCOUNT_REGEXP_GROUP = "account";
    public static final String ADDRESS_REGEXP_GROUP = "address";
    public static final int MAX_ACCOUNT_NAME_LENGTH = 256;
    public static final int MAX_ACCOUNTS = 5;
    public static final int MAX_STR_LENGTH = 64;
    private static final int MAX_HOST_NAME_LENGTH = 255;
    private static final int MAX_PATTERN_LENGTH = 2 * 1024;
    private static final int MAX_CERT_LENGTH = 1024;
    /**
     * Upper bound of the timeout field in seconds: 30 days is 2,592,000.
     */
    private static final long MAX_TIMEOUT = TimeUnit.DAYS.toSeconds(30);

    private static final String UDP_SYSLOG_LIST_NAME = "UDP Syslog Input";
    private static final String TCP_SYSLOG_LIST_NAME = "TCP/TLS Syslog Input";
    private static final String AZURE_LIST_NAME = "Microsoft Entra ID";
    private static final String OKTA_LIST_NAME = "Okta Identity Cloud";
    private static final String EXCLUDE_IPS_LIST_NAME = "Exclude IP addresses";

    /**
     * A relative path, so it resolves against the process working directory and not the install
     * location.
     */
    private static final String AZURE_PROPERTIES = "../conf/azure-ad.properties";

    static {
        String osName = System.getProperty("os.name");
        IS_OS_WIN = osName != null && osName.startsWith("Windows");
    }

    /**
     * The list has one string column of up to 512 characters; the title marks it optional.
     */
    public static WatchListDto buildDCWatchList() {
        TemplateDto dcTmpl = new IpfixTemplateDto();
        // The field list and the WLFieldOption label list are parallel: entry n of one names entry
        // n of the other, so both must change together.
        dcTmpl.setFields(Collections.singletonList(buildStringField(512)));
        WatchListTemplate dcWlTmpl = new WatchListTemplate(dcTmpl,
            Collections.singletonList(new WLFieldOption("Domain Controller")));
        WatchListDto dcWL = new WatchListDto(1, "Domain Controllers (optional)", dcWlTmpl);
        dcWL.setEnabled(true);
        return dcWL;
    }

    /**
     * The six fields are name, port, host, logon regex, logoff regex and timeout, in the order
     * toUdpSyslogIdp reads them.
     */
    public static WatchListDto buildUdpSyslogIdpsWatchList() {
        TemplateDto tmpl = new IpfixTemplateDto();
        tmpl.setFields(List.of(buildStringField(MAX_STR_LENGTH),
            buildPortField(), buildStringField(MAX_HOST_NAME_LENGTH),
            buildStringField(MAX_PATTERN_LENGTH), buildStringField(MAX_PATTERN_LENGTH), buildTimeoutField()));
        WatchListTemplate dcWlTmpl = new WatchListTemplate(tmpl,
            List.of(new WLFieldOption("IDP name"), new WLFieldOption("Port"),
                new WLFieldOption("Host Name"), new WLFieldOption("Logon pattern"),
                new WLFieldOption("Logoff pattern"), new WLFieldOption("Session timeout")));
        WatchListDto dcWL = new WatchListDto(2, UDP_SYSLOG_LIST_NAME, dcWlTmpl);
        dcWL.setEnabled(true);
        return dcWL;
    }

    /**
     * The same first six fields as the UDP list, plus a TLS bit and a client-certificate file;
     * toTcpSyslogIdp reads exactly these eight values.
     */
    public static WatchListDto buildTcpSyslogIdpsWatchList() {
        TemplateDto tmpl = new IpfixTemplateDto();
        tmpl.setFields(List.of(buildStringField(MAX_STR_LENGTH),
            buildPortField(), buildStringField(MAX_HOST_NAME_LENGTH),
            buildStringField(MAX_PATTERN_LENGTH), buildStringField(MAX_PATTERN_LENGTH),
            buildTimeoutField(), buildBitField(), buildStringField(MAX_CERT_LENGTH)));
        WatchListTemplate dcWlTmpl = new WatchListTemplate(tmpl,
            List.of(new WLFieldOption("IDP name"), new WLFieldOption("Port"),
                new WLFieldOption("Host Name"), new WLFieldOption("Logon pattern"),
                new WLFieldOption("Logoff pattern"), new WLFieldOption("Session timeout"),
                new WLFieldOption("TLS"), new WLFieldOption("TLS client certificates file")));
        WatchListDto dcWL = new WatchListDto(3, TCP_SYSLOG_LIST_NAME, dcWlTmpl);
        dcWL.setEnabled(true);
        return dcWL;
    }

    /**
     * The field order name, tenant, application, secret and timeout is the index order read by
     * toAzureIdps.
     */
    public static WatchListDto buildAzureWatchList() {
        TemplateDto tmpl = new IpfixTemplateDto();
        tmpl.setFields(List.of(buildStringField(MAX_STR_LENGTH),
            buildStringField(MAX_STR_LENGTH), buildStringField(MAX_STR_LENGTH),
            buildPasswordField(), buildTimeoutField()));
        WatchListTemplate wlTmpl = new WatchListTemplate(tmpl,
            List.of(new WLFieldOption("IDP name"), new WLFieldOption("Tenant ID"),
                new WLFieldOption("Application (client) ID"),
                new WLFieldOption("Secret key"), new WLFieldOption("Session timeout")));
        WatchListDto azureWL = new WatchListDto(4, AZURE_LIST_NAME, wlTmpl);
        azureWL.setEnabled(true);
        return azureWL;
    }

    /**
     * The field order name, domain, token and timeout matches toOktaIdp's values[0] to values[3].
     */
    public static WatchListDto buildOktaWatchList() {
        TemplateDto tmpl = new IpfixTemplateDto();
        tmpl.setFields(List.of(buildStringField(MAX_STR_LENGTH),
            buildStringField(MAX_HOST_NAME_LENGTH),
            buildPasswordField(), buildTimeoutField()));
        WatchListTemplate wlTmpl = new WatchListTemplate(tmpl,
            List.of(new WLFieldOption("IDP name"), new WLFieldOption("Okta domain"),
                new WLFieldOption("API token"), new WLFieldOption("Session timeout")));
        WatchListDto oktaWL = new WatchListDto(5, OKTA_LIST_NAME, wlTmpl);
        oktaWL.setEnabled(true);
        return oktaWL;
    }

    /**
     * Only the first column, the address, is used by toAddressFormatter; the comment column is
     * ignored there.
     */
    public static WatchListDto buildExcludeIPsWatchList() {
        TemplateDto tmpl = new IpfixTemplateDto();
        tmpl.setFields(List.of(buildStringField(MAX_STR_LENGTH), buildStringField(MAX_STR_LENGTH)));
        WatchListTemplate wlTmpl = new WatchListTemplate(tmpl,
            List.of(new WLFieldOption("Address"), new WLFieldOption("Comment")));
        WatchListDto wl = new WatchListDto(100, EXCLUDE_IPS_LIST_NAME, wlTmpl);
        wl.setEnabled(true);
        return wl;
    }

    /**
     * The length argument is the column's maximum string length; every string column shares the
     * same definition type.
     */
    private static TemplateField buildStringField(int length) {
        TmplFieldDefinitionDto fldDef = new TmplFieldDefinitionDto(94, 0);
        fldDef.setType(new TmplStringFieldTypeDto("string", null));
        return new TemplateField(fldDef, length);
    }

    /**
     * An unsigned 16-bit column that accepts 0 to 65535 and takes 2 bytes.
     */
    private static TemplateField buildPortField() {
        TmplFieldDefinitionDto fldDef = new TmplFieldDefinitionDto(11, 0);
        fldDef.setType(new TmplNumberFieldTypeDto("uint16", 0L, (long) 0xFFFF));
        return new TemplateField(fldDef, 2);
    }

    /**
     * A duration column limited to 60 through MAX_TIMEOUT, stored in 4 bytes.
     */
    private static TemplateField buildTimeoutField() {
        TmplFieldDefinitionDto fldDef = new TmplFieldDefinitionDto(998, 39001);
        fldDef.setType(new TmplDurationFieldTypeDto("timeout", 60L, MAX_TIMEOUT));
        return new TemplateField(fldDef, 4);
    }

    /**
     * A 0/1 column; toTcpSyslogIdp treats only the stored text "1" as enabled.
     */
    private static TemplateField buildBitField() {
        TmplFieldDefinitionDto fldDef = new TmplFieldDefinitionDto(61, 0);
        fldDef.setType(new TmplNumberFieldTypeDto("bit", 0L, 1L));
        return new TemplateField(fldDef, 1);
    }

    /**
     * A password-typed column of 64 bytes, used for the Azure secret and the Okta token.
     */
    private static TemplateField buildPasswordField() {
        TmplFieldDefinitionDto fldDef = new TmplFieldDefinitionDto(999, 39001);
        fldDef.setType(new TmplPasswordFieldTypeDto("password"));
        return new TemplateField(fldDef, 64);
    }

    /**
     * Each value is trimmed, and blank entries are dropped: [" dc1 ", "  "] gives ["dc1"].
     */
    public static List<String> toDomainControllerList(List<DataRecordDto> records) {
        if (records.isEmpty()) {
            return null;
        }
        List<String> domainControllerList = new ArrayList<>(records.size());
        for (DataRecordDto dr : records) {
            String dc = StringUtils.trimToNull(dr.getValue(0));
            if (dc != null) {
                domainControllerList.add(dc);
            }
        }
        // Returns null, not an empty list, both for no records and when every entry was blank.
        return domainControllerList.size() > 0 ? domainControllerList : null;
    }

    public static List<SyslogIdp> toUdpSyslogIdps(List<DataRecordDto> records, ILogService logService) {
        return toSyslogIdps(records, logService, UDP_SYSLOG_LIST_NAME, AgentUtils::toUdpSyslogIdp);
    }

    public static List<TcpSyslogIdp> toTcpSyslogIdps(List<DataRecordDto> records, ILogService logService) {
        return toSyslogIdps(records, logService, TCP_SYSLOG_LIST_NAME, AgentUtils::toTcpSyslogIdp);
    }

    /**
     * Shared by the UDP and TCP paths: the constructor function turns one record's string values
     * into an IDP, and this method checks its patterns, logs rejected lines and collects the rest.
     */
    private static <E extends SyslogIdp> List<E> toSyslogIdps(List<DataRecordDto> records, ILogService logService,
            String listName, Function<String[], E> constructor) {
        if (records.isEmpty()) {
            return null;
        }
        List<E> syslogIdps = new ArrayList<>(records.size());
        // A 1-based line number for log messages; it advances for every record, rejected or not,
        // so it matches the record's position in the list.
        int i = 1;
        for (DataRecordDto dr : records) {
            try {
                E idp = constructor.apply(dr.getStringValues());
                boolean isValidRegexp = true;
                // Each pattern that is present must contain both named groups; a missing pattern
                // is allowed here.
                if (idp.getLogon() != null && !hasCapturingGroups(idp.getLogon())) {
                    isValidRegexp = false;
                }
                if (idp.getLogoff() != null && !hasCapturingGroups(idp.getLogoff())) {
                    isValidRegexp = false;
                }
                // A line is rejected when either pattern lacks the groups or when both patterns
                // are missing, because such a line could never yield an account.
                if (!isValidRegexp || (idp.getLogon() == null && idp.getLogoff() == null)) {
                    logService.warn(HttpURLConnection.HTTP_BAD_REQUEST, String.format(
                        "%s. %s list invalid regexp, line %d. Capturing groups \"%s\" and \"%s\" aren't defined.",
                        AGENT_NAME, listName, i, ACCOUNT_REGEXP_GROUP, ADDRESS_REGEXP_GROUP));
                } else {
                    syslogIdps.add(idp);
                }
            } catch (PatternSyntaxException e) {
                // A regex syntax error is reported as 400 with the parser's own message; this
                // catch must stay above the generic one because PatternSyntaxException is an
                // Exception subclass.
                logService.warn(HttpURLConnection.HTTP_BAD_REQUEST, String.format(
                    "%s. %s list invalid regexp, line %d. %s", AGENT_NAME, listName, i, e.getMessage()));
            } catch (Exception e) {
                // Any other failure, such as a wrong value count or a non-numeric port from
                // parseInt, is logged as 500, and the loop moves on.
                logService.warn(HttpURLConnection.HTTP_INTERNAL_ERROR, String.format(
                    "%s. %s list invalid line %d. %s", AGENT_NAME, listName, i, e.getMessage()));
            }
            ++i;
        }
        // Returns null when no line passed, matching the other converters' empty result.
        return syslogIdps.isEmpty() ? null : syslogIdps;
    }

    /**
     * Requires exactly the six values laid out by buildUdpSyslogIdpsWatchList; any other count
     * throws, and toSyslogIdps logs the line and skips it.
     */
    private static SyslogIdp toUdpSyslogIdp(String[] values) {
        if (values.length != 6) {
            throw new IllegalArgumentException("Invalid UDP Syslog Input record size");
        }
        return new SyslogIdp.SyslogIdpBuilder()
            .setName(values[0])
            .setPort(Integer.parseInt(values[1]))
            .setHostName(values[2])
            .setLogonRegexp(values[3])
            .setLogoffRegexp(values[4])
            .setTimeoutSec(TimeUtils.parseDurationSeconds(values[5]))
            .build();
    }

    /**
     * Requires exactly eight values: the six UDP values followed by the TLS flag and the
     * certificate file.
     */
    private static TcpSyslogIdp toTcpSyslogIdp(String[] values) {
        if (values.length != 8) {
            throw new IllegalArgumentException("Invalid TCP/TLS Syslog Input record size");
        }
        TcpSyslogIdp.TlsSyslogIdpBuilder bld = new TcpSyslogIdp.TlsSyslogIdpBuilder();
        bld
            .setName(values[0])
            .setPort(Integer.parseInt(values[1]))
            .setHostName(values[2])
            .setLogonRegexp(values[3])
            .setLogoffRegexp(values[4])
            .setTimeoutSec(TimeUtils.parseDurationSeconds(values[5]));
        // TLS is on only when the stored value is exactly "1"; "true" or an empty string turns it
        // off.
        return bld
            .setSsl("1".equals(values[6]))
            .setClientCertificate(values[7])
            .build();
    }

    /**
     * Builds one Azure IDP per record and attaches optional extra properties from the INI file
     * whose section name equals the IDP name.
     */
    public static Set<AzureIdp> toAzureIdps(List<DataRecordDto> records) {
        if (records.isEmpty()) {
            return null;
        }

        Map<String, Properties> profiles = null;
        // The file is optional: if it is missing or unreadable, profiles stays null and every IDP
        // gets null properties.
        Path p = Path.of(AZURE_PROPERTIES);
        if (Files.isRegularFile(p) && Files.isReadable(p)) {
            try (IniFileReader reader = new IniFileReader(Files.newBufferedReader(p))) {
                profiles = reader.read();
            } catch (Exception e) {
                // A parse failure is only logged, so the IDPs are still built, just without
                // profile properties.
                log.warn(AZURE_PROPERTIES+" read failed", e);
            }
        }

        Set<AzureIdp> azureIdps = new LinkedHashSet<>();
        for (DataRecordDto dr : records) {
            String[] values = dr.getStringValues();
            String name = values[0];
            // An empty name never selects a section; an IDP whose name has no section also gets
            // null.
            Properties properties = profiles != null && !StringUtils.isEmpty(name) ? profiles.get(name) : null;
            // The timeout field holds seconds, and the IDP takes milliseconds: 3600 seconds
            // becomes 3,600,000 ms. Unlike the syslog path, an exception from any record
            // propagates and no set is returned.
            AzureIdp idp = AzureIdp.builder()
                .setName(name)
                .setTenantID(values[1])
                .setApplicationID(values[2])
                .setSecretKey(values[3])
                .setTimeoutMillis(TimeUtils.parseDurationSeconds(values[4]) * 1000)
                .setProperties(properties)
                .build();
            // The LinkedHashSet keeps record order and drops an IDP equal to one already added.
            azureIdps.add(idp);
        }
        return azureIdps;
    }

    /**
     * Values are passed positionally as name, domain, token and timeout, with the timeout
     * converted from seconds to milliseconds.
     */
    public static Set<OktaIdp> toOktaIdp(List<DataRecordDto> records) {
        if (records.isEmpty()) {
            return null;
        }
        Set<OktaIdp> oktaIdps = new LinkedHashSet<>();
        for (DataRecordDto dr : records) {
            String[] values = dr.getStringValues();
            OktaIdp idp = new OktaIdp(values[0], values[1], values[2], TimeUtils.parseDurationSeconds(values[3]) * 1000);
            oktaIdps.add(idp);
        }
        return oktaIdps;
    }

    /**
     * Never returns null: an empty record list yields a formatter with no exclusions.
     */
    public static AddressFormatter toAddressFormatter(List<DataRecordDto> records) {
        AddressFormatter fmt = new AddressFormatter();
        if (records.isEmpty()) {
            return fmt;
        }
        for (DataRecordDto dr : records) {
            // Only column 0, the address, is handed to the formatter, as it is stored.
            fmt.exclude(dr.getValue(0));
        }
        return fmt;
    }

    /**
     * A textual check: the pattern source must contain both "(?<account>" and "(?<address>". A
     * pattern like "(?<account>\S+) from (?<address>\S+)" passes, and one with only the account
     * group fails.
     */
    private static boolean hasCapturingGroups(Pattern p) {
        String regexp = p.pattern();
        return regexp.contains("(?<" + ACCOUNT_REGEXP_GROUP + ">") &&
            regexp.contains("(?<" + ADDRESS_REGEXP_GROUP + ">");
    }

    /**
     * Guava parses only IP literals, with no DNS lookup, and throws IllegalArgumentException on
     * anything else. A loopback address gives null; other addresses come back in canonical form,
     * so "2001:db8:0:0:0:0:0:1" becomes "2001:db8::1".
     */
    public static String formatAddress(String address) {
        InetAddress a = InetAddresses.forString(address);
        return a.isLoopbackAddress() ? null : InetAddresses.toAddrString(a);
    }

    public static boolean isIpv4(String address) {
        return address.indexOf(':') < 0;
    }

    /**
     * Reads every PEM object from each file in turn and keeps only certificates, so keys and other
     * objects in the same file are skipped.
     */
    public static Collection<X509Certificate> readCertificates(Collection<String> files) throws CertificateException {
        if (CollectionUtils.isEmpty(files)) {
            return Collections.emptyList();
        }
        // Insertion order is kept, and a certificate repeated across files is kept once.
        Set<X509Certificate> result = new LinkedHashSet<>();
        JcaX509CertificateConverter cvt = new JcaX509CertificateConverter();
        for (String f : files) {
            // FileNotFoundException is caught before IOException because it is a subclass; both
            // are rethrown as IllegalArgumentException. A CertificateException from the conversion
            // reaches the caller unchanged.
            try (PEMParser pr = new PEMParser(new FileReader(f))) {
                Object c;
                while ((c = pr.readObject()) != null) {
                    if (c instanceof X509CertificateHolder) {
                        result.add(cvt.getCertificate((X509CertificateHolder) c));
                    }
                }
            } catch (FileNotFoundException e) {
                throw new IllegalArgumentException("Certificate file not found: "+f);
            } catch (IOException e) {
                throw new IllegalArgumentException("Certificate file "+f+" read failed: "+e, e);
            }
        }
        return result;
    }

    /**
     * Uses parseUnsignedInt, so "-1" throws NumberFormatException while "4294967295" is accepted
     * and returned as the int -1.
     */
    public static int getSystemUnsignedIntProperty(String name, int defaultValue) {
        String prop = System.getProperty(name);
        return prop != null ? Integer.parseUnsignedInt(prop) : defaultValue;
    }

    /**
     * A malformed value throws NumberFormatException.
     */
    public static long getSystemLongProperty(String name, long defaultValue) {
        String prop = System.getProperty(name);
        if (prop != null) {
            long val = Long.parseLong(prop);
            // Zero and negative values fall back to the default, so "0" returns defaultValue.
            if (val > 0) {
                return val;
            }
        }
        return defaultValue;
    }

    /**
     * Any set value other than true-like text such as "true", "on" or "yes" gives false, not the
     * default.
     */
    public static boolean getSystemBooleanProperty(String name, boolean defaultValue) {
        String prop = System.getProperty(name);
        return prop != null ? BooleanUtils.toBoolean(prop) : defaultValue;
    }
}
