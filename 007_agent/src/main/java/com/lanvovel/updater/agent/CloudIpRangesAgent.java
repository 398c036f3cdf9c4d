/*
 * Top-level scheduled agent that collects public IP ranges of four cloud providers by running one
 * child agent per provider. Settings arrive as five custom parameters: four URLs plus the Azure
 * link pattern. updateCustomParams validates and stores them, and init builds the missing
 * children, gives them the log service and initializes them. readWatchList runs the children in
 * parallel, each adding to the shared static IpRangesContext, and then makes the combined ranges
 * disjoint; finish clears that context, so calls go init, readWatchList, finish. stop keeps the
 * children only for SCHEDULE stops.
 */
package com.lanvovel.updater.agent;

import com.lanvovel.nf2sl.data.dto.TmplStringFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.service.entity.CustomParameter;
import com.lanvovel.nf2sl.service.exception.CustomParameterException;
import com.lanvovel.updater.IControllerService;
import com.lanvovel.updater.ILogService;

import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CloudIpRangesAgent implements IAgent {

    protected static final Log log = LogFactory.getLog(CloudIpRangesAgent.class);

    /**
     * Also passed to every child as its agent id, so children report under this agent.
     */
    static final int AGENT_ID = 202010;
    /**
     * Parameter ids run 1 to 5 and must equal each parameter's position plus one, because
     * getCustomParameterValue reads them by index.
     */
    private static final int AWS_URL_PARAM_ID = 1;
    private static final int AZURE_URL_PARAM_ID = 2;
    private static final int AZURE_HREF_PATTERN_PARAM_ID = 3;
    private static final int GCP_URL_PARAM_ID = 4;
    private static final int OCI_URL_PARAM_ID = 5;

    private static final String DEFAULT_AWS_URL = "https://ip-ranges.amazonaws.com/ip-ranges.json";
    private static final String DEFAULT_GCP_URL = "https://www.gstatic.com/ipranges/cloud.json";
    private static final String DEFAULT_OCI_URL = "https://docs.oracle.com/iaas/tools/public_ip_ranges.json";

    // Azure page contains the download link, the pattern allows to get just corresponding link.
    private static final String DEFAULT_AZURE_URL = "https://www.microsoft.com/en-us/download/confirmation.aspx?id=56519";
    /**
     * Capture group 1 holds the quoted download link of a ServiceTags JSON file found on the Azure
     * page.
     */
    private static final String DEFAULT_AZURE_HREF_PATTERN = "\"(https://download\\.microsoft\\.com/[\\w-/]+/ServiceTags_\\w+\\.json)\"";

    private ILogService logService;

    /**
     * A null URL means the provider is disabled: init then drops its child, and getAgents skips
     * it.
     */
    private volatile String awsUrl = DEFAULT_AWS_URL;
    private volatile String azureUrl = DEFAULT_AZURE_URL;
    private volatile String azureHrefPattern = DEFAULT_AZURE_HREF_PATTERN;
    private volatile String gcpUrl = DEFAULT_GCP_URL;
    private volatile String ociUrl = DEFAULT_OCI_URL;

    /**
     * Children are created in init and reset in stop or updateCustomParams; volatile because
     * parameter updates and runs may happen on different threads.
     */
    private volatile AwsIpRangesAgent awsAgent;
    private volatile AzureIpRangesAgent azureAgent;
    private volatile GcpIpRangesAgent gcpAgent;
    private volatile OciIpRangesAgent ociAgent;

    @Override
    public void setLogService(ILogService logService) {
        this.logService = logService;
    }

    @Override
    public void setControllerService(IControllerService ctrlService) {
        // not used
    }

    @Override
    public int getId() {
        return AGENT_ID;
    }

    @Override
    public String getName() {
        return "Cloud IP ranges monitor";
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
        return "0 20 0/12 * * *";   // at minute 20 every 12 hours. It's the agent schedule, not childs!
    }

    @Override
    public List<CustomParameter> getCustomParams() {
        CustomParameter awsUrlParam = new CustomParameter(AWS_URL_PARAM_ID, "AWS IP Ranges URL",
            new TmplStringFieldTypeDto(), DEFAULT_AWS_URL);
        awsUrlParam.setValue(awsUrl);

        CustomParameter azureUrlParam = new CustomParameter(AZURE_URL_PARAM_ID, "Azure IP Ranges URL",
            new TmplStringFieldTypeDto(), DEFAULT_AZURE_URL);
        azureUrlParam.setValue(azureUrl);

        CustomParameter azureHttpPatternParam = new CustomParameter(AZURE_HREF_PATTERN_PARAM_ID, "Azure href pattern",
            new TmplStringFieldTypeDto(), DEFAULT_AZURE_HREF_PATTERN);
        azureHttpPatternParam.setValue(azureHrefPattern);

        CustomParameter gcpUrlParam = new CustomParameter(GCP_URL_PARAM_ID, "Google Cloud IP Ranges URL",
            new TmplStringFieldTypeDto(), DEFAULT_GCP_URL);
        gcpUrlParam.setValue(gcpUrl);

        CustomParameter ociUrlParam = new CustomParameter(OCI_URL_PARAM_ID, "Oracle Cloud IP Ranges URL",
            new TmplStringFieldTypeDto(), DEFAULT_OCI_URL);
        ociUrlParam.setValue(ociUrl);

        // The order here fixes the indexes that updateCustomParams relies on: AWS at 0, Azure URL
        // at 1, pattern at 2, GCP at 3, OCI at 4.
        return Arrays.asList(awsUrlParam, azureUrlParam, azureHttpPatternParam, gcpUrlParam, ociUrlParam);
    }

    @Override
    public void updateCustomParams(List<CustomParameter> params) {
        // Blank values come back as null, which disables that provider.
        String awsUrlParam = getCustomParameterValue(params, AWS_URL_PARAM_ID);
        String azureUrlParam = getCustomParameterValue(params, AZURE_URL_PARAM_ID);
        String azureHrefPatternParam = getCustomParameterValue(params, AZURE_HREF_PATTERN_PARAM_ID);
        String gcpUrlParam = getCustomParameterValue(params, GCP_URL_PARAM_ID);
        String ociUrlParam = getCustomParameterValue(params, OCI_URL_PARAM_ID);

        // A URL object is built only when the value changed; createURL throws on a malformed value
        // before any field is modified, so a bad value leaves the old settings in place.
        URL awsUrl = awsUrlParam != null && !awsUrlParam.equals(this.awsUrl) ? createURL(awsUrlParam) : null;
        URL azureUrl = azureUrlParam != null && !azureUrlParam.equals(this.azureUrl) ? createURL(azureUrlParam) : null;
        URL gcpUrl = gcpUrlParam != null && !gcpUrlParam.equals(this.gcpUrl) ? createURL(gcpUrlParam) : null;
        URL ociUrl = ociUrlParam != null && !ociUrlParam.equals(this.ociUrl) ? createURL(ociUrlParam) : null;

        if (azureHrefPatternParam != null && !azureHrefPatternParam.equals(this.azureHrefPattern)) {
            try {
                // Compiled only to validate; the compiled pattern is discarded and the child
                // receives the string.
                Pattern.compile(azureHrefPatternParam);
            }
            catch (Exception e) {
                throw new CustomParameterException("Wrong azure href pattern format: " + e.getMessage(), e);
            }
        }

        // A changed URL with a live child retargets it; a blank value drops the child; a changed
        // URL with no child is left for init to create from the stored field.
        if (awsUrl != null && awsAgent != null) {
            awsAgent.setUrl(awsUrl);
        }
        else if (awsUrlParam == null) {
            awsAgent = null;
        }

        if (azureUrl != null && azureAgent != null) {
            azureAgent.setUrl(azureUrl);
        }
        else if (azureUrlParam == null) {
            azureAgent = null;
        }

        // The current pattern is pushed to a live Azure child on every update, whether or not it
        // changed.
        if (azureAgent != null) {
            azureAgent.setHrefPattern(azureHrefPatternParam);
        }

        if (gcpUrl != null && gcpAgent != null) {
            gcpAgent.setUrl(gcpUrl);
        }
        else if (gcpUrlParam == null) {
            gcpAgent = null;
        }

        if (ociUrl != null && ociAgent != null) {
            ociAgent.setUrl(ociUrl);
        }
        else if (ociUrlParam == null) {
            ociAgent = null;
        }

        // Stored only after all validation above succeeded; init reads these fields when it
        // creates children.
        this.awsUrl = awsUrlParam;
        this.azureUrl = azureUrlParam;
        this.azureHrefPattern = azureHrefPatternParam;
        this.gcpUrl = gcpUrlParam;
        this.ociUrl = ociUrlParam;
    }

    /**
     * Wraps MalformedURLException as CustomParameterException so a bad setting is reported as a
     * parameter error.
     */
    protected URL createURL(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            throw new CustomParameterException("Unexpected URL format: " + url + ": " + e.getMessage(), e);
        }
    }
    
    /**
     * Example: id 3 is read from params.get(2), and if that entry has a different id an
     * IllegalArgumentException is thrown.
     */
    private static String getCustomParameterValue(List<CustomParameter> params, int id) {
        // all parameters must exist (even empty ones) so we just take them by index
        CustomParameter p = params.get(id - 1);
        if (p.getId() != id) {
            throw new IllegalArgumentException("Unexpected custom parameter: " + p.getId() + ", expected " + id);
        }
        return StringUtils.trimToNull(p.getValue());
    }

    @Override
    public List<WatchListDto> getListParams() {
        return null;
    }

    @Override
    public void updateListParams(List<WatchListDto> wLists) {
        // nothing to do. There is not watch list.
    }

    @Override
    public void init(AgentOperation op) {
        // Existing children are kept because updateCustomParams has already retargeted them; only
        // missing ones are created and disabled ones dropped.
        if (awsUrl != null) {
            if (awsAgent == null) awsAgent = new AwsIpRangesAgent(AGENT_ID, awsUrl);
        } else
            awsAgent = null;

        if (azureUrl != null) {
            if (azureAgent == null) azureAgent = new AzureIpRangesAgent(AGENT_ID, azureUrl, azureHrefPattern);
        } else
            azureAgent = null;

        if (gcpUrl != null) {
            if (gcpAgent == null) gcpAgent = new GcpIpRangesAgent(AGENT_ID, gcpUrl);
        } else
            gcpAgent = null;

        if (ociUrl != null) {
            if (ociAgent == null) ociAgent = new OciIpRangesAgent(AGENT_ID, ociUrl);
        } else
            ociAgent = null;

        // Every active child, new or reused, gets the log service and the same operation.
        getAgents().forEach(a -> {
            a.setLogService(logService);
            a.init(op);
        });
    }

    @Override
    public void stop(AgentOperation op) {
        // On a SCHEDULE stop the children survive for the next run; any other operation stops them
        // and discards them, so the next init recreates them.
        if (op != AgentOperation.SCHEDULE) {
            getAgents().forEach(a -> a.stop(op));
            awsAgent = null;
            azureAgent = null;
            gcpAgent = null;
            ociAgent = null;
        }
    }

    @Override
    public void readWatchList(Writer out) {
        // download and process all IPs
        getAgents().parallelStream().forEach(a -> {
            try {
                a.readWatchList( out);
            } catch (Exception e) {
                // skip
                logService.warn(500, "cloud.ip.ranges.failed", new Object[]{a.getName(), e.getMessage()});
            }
        });

        // Runs after all children have added their ranges, so it sees the combined set from every
        // provider.
        IpRangesContext.disjoint();

        log.info("Total IP ranges ipv4=" + IpRangesContext.getRangesIPv4().size() + " ipv6=" + IpRangesContext.getRangesIPv6().size());
    }

    @Override
    public void finish() {
        // clean up
        IpRangesContext.clear();
    }

    /**
     * Returns the non-null children in the order AWS, Azure, GCP, OCI.
     */
    private List<IAgent> getAgents() {
        return toList(awsAgent, azureAgent, gcpAgent, ociAgent);
    }

    private static List<IAgent> toList(IAgent... agents) {
        List<IAgent> aList = new ArrayList<>(agents.length);
        for (IAgent a: agents) {
            if (a != null) aList.add(a);
        }
        return aList;
    }

}
