/*
 * Fetches ACI bridge-domain subnets from an APIC controller and writes them out as CSV watch-list
 * rows. updateCustomParams stores the URI, username and password in fields, and init rejects a
 * missing URI. readWatchList then passes the stored settings to ApicClient, sorts the returned
 * BDSubnet objects and writes one row for each subnet that does not overlap an earlier written
 * one.
 */
package com.lanvovel.updater.agent.aci;

import com.lanvovel.nf2sl.data.dto.LogLevel;
import com.lanvovel.nf2sl.data.dto.TmplPasswordFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplStringFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.service.entity.CustomParameter;
import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;
import com.lanvovel.updater.IControllerService;
import com.lanvovel.updater.ILogService;
import com.lanvovel.updater.agent.AgentConfigurationException;
import com.lanvovel.updater.agent.AgentOperation;
import com.lanvovel.updater.agent.IAgent;
import com.opencsv.CSVWriter;

import java.io.Writer;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AciAgent implements IAgent {

    private static final Log log = LogFactory.getLog(AciAgent.class);

    /**
     * Parameter ids double as 1-based positions: getCustomParameterValue reads id N from list
     * index N-1.
     */
    private static final int URI_PARAM_ID = 1;
    private static final int USERNAME_PARAM_ID = 2;
    private static final int PASSWORD_PARAM_ID = 3;

    /** CSV report: truncate long tenant and BD names */
    private static final int TENANT_NAME_LEN = 31;
    private static final int BD_NAME_LEN = 31;

    private String apicUri;
    private String userName;
    /**
     * Kept as a char array and turned into a String only when parameters are listed or ApicClient
     * builds the login body.
     */
    private char[] password;

    @Override
    public int getId() {
        // The underscore is a digit separator, so the id is 1006229, which is the module id 10062
        // followed by 29.
        return 10062_29;
    }

    @Override
    public String getName() {
        return "ACI BD subnets";
    }

    @Override
    public int getModuleId() {
        return 10062;
    }

    @Override
    public int getWatchListId() {
        return 22;
    }

    @Override
    public String getDefaultCronExpr() {
        return "0 20 0/1 * * *";
    }

    @Override
    public void setLogService(ILogService logService) {
    }

    @Override
    public void setControllerService(IControllerService ctrlService) {
    }

    @Override
    public List<CustomParameter> getCustomParams() {
        var uriParam = new CustomParameter(URI_PARAM_ID, "APIC URI", new TmplStringFieldTypeDto(), "");
        uriParam.setValue(apicUri);
        var usernameParam = new CustomParameter(USERNAME_PARAM_ID, "Username", new TmplStringFieldTypeDto(), "");
        usernameParam.setValue(userName);
        var passwordParam = new CustomParameter(PASSWORD_PARAM_ID, "Password", new TmplPasswordFieldTypeDto(), "");
        // Stored values may still be null before updateCustomParams runs; a null password is shown
        // as an empty string.
        passwordParam.setValue(password != null ? new String(password) : "");
        return List.of(uriParam, usernameParam, passwordParam);
    }

    @Override
    public void updateCustomParams(List<CustomParameter> params) {
        String uri = getCustomParameterValue(params, URI_PARAM_ID);
        String username = getCustomParameterValue(params, USERNAME_PARAM_ID);
        String password = getCustomParameterValue(params, PASSWORD_PARAM_ID);
        // Only the URI and username are logged; the password is not.
        log.info("apic_uri=" + uri + " username=" + username);
        apicUri = uri;
        userName = username;
        // ApicClient skips login unless both username and password are non-null, so a blank
        // password leads to an unauthenticated query.
        this.password = password != null ? password.toCharArray() : null;
    }

    protected static String getCustomParameterValue(List<CustomParameter> params, int id) {
        // Lookup is positional: the element found is checked against the id rather than searched
        // for, so a reordered list throws IllegalArgumentException.
        var p = params.get(id - 1);
        if (p.getId() != id) {
            throw new IllegalArgumentException("Unexpected custom parameter: " + p.getId() + ", expected " + id);
        }
        // Surrounding whitespace is trimmed, and a blank or null value becomes null; for example,
        // "  " gives null.
        return StringUtils.trimToNull(p.getValue());
    }

    @Override
    public List<WatchListDto> getListParams() {
        return null;
    }

    @Override
    public void updateListParams(List<WatchListDto> wLists) {
    }

    @Override
    public void init(AgentOperation op) {
        // A blank URI was already trimmed to null, so this check catches both a missing value and
        // one that is only whitespace.
        if (StringUtils.isEmpty(apicUri)) {
            throw new AgentConfigurationException(LogLevel.NOTICE, getName() + " agent: APIC URI parameter is required");
        }
    }

    @Override
    public void readWatchList(Writer out) {
        var client = new ApicClient(apicUri, userName, password);
        try {
            var subnets = client.subnets();
            // With no subnets, nothing at all is written to out.
            if (subnets.isEmpty()) {
                return;
            }
            // Ordering by low address puts any subnet that starts inside an earlier one after it,
            // which the overlap pass depends on. Tenant, BD name and rank break ties, so equal
            // starts come out in a fixed order.
            subnets.sort((s1, s2) -> {
                int cmp = InetAddressUtils.compareIps(s1.getRange().getLow(), s2.getRange().getLow());
                if (cmp != 0) {
                    return cmp;
                }
                cmp = Strings.CS.compare(s1.getTenant(), s2.getTenant());
                if (cmp != 0) {
                    return cmp;
                }
                cmp = Strings.CS.compare(s1.getBdName(), s2.getBdName());
                if (cmp != 0) {
                    return cmp;
                }
                return Integer.compare(s1.getRank(), s2.getRank());
            });

            var writer = new CSVWriter(out);
            var prev = subnets.get(0);
            write(writer, prev);
            for (int i = 1; i < subnets.size(); i++) {
                var cur = subnets.get(i);
                if (InetAddressUtils.compareIps(prev.getRange().getHigh(), cur.getRange().getLow()) >= 0) {
                    log.debug("Overlapping BD subnets: " + prev + " and " + cur);
                } else {
                    prev = cur;
                    write(writer, prev);
                }
            }

            // Flushing pushes the buffered rows into out; out is not closed here.
            writer.flush();
        } catch (Exception e) {
            throw new WatchListException("BD subnets read failed: " + e, e);
        }
    }

    /**
     * Row layout is low address, range index, BD name, tenant. abbreviate cuts a name longer than
     * 31 characters to 28 characters plus "...".
     */
    private static void write(CSVWriter writer, BDSubnet s) {
        writer.writeNext(new String[] {
                InetAddressUtils.ip4ToString(s.getRange().getLow()),
                Integer.toString(s.getRange().getIndex()),
                StringUtils.abbreviate(s.getBdName(), BD_NAME_LEN),
                StringUtils.abbreviate(s.getTenant(), TENANT_NAME_LEN)
        });
    }
}
