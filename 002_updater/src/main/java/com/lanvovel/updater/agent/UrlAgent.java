package com.lanvovel.updater.agent;

import com.lanvovel.nf2sl.data.dto.TmplStringFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.service.entity.CustomParameter;
import com.lanvovel.nf2sl.service.exception.CustomParameterException;
import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.updater.IControllerService;
import com.lanvovel.updater.ILogService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An agent that reads its watch list from a URL (http, https or file). The URL is the agent's
 * custom parameter 1; a run opens it and hands the connection to the subclass. An HTTP error
 * status fails the run with a WatchListHttpException.
 */
public abstract class UrlAgent implements IAgent {

    private static final int HREF_PARAM_ID = 1;

    protected final Log log = LogFactory.getLog(getClass());
    protected ILogService logService;
    /**
     * The URL the next run reads; null while none is set.
     */
    protected URL href;

    private final int agentId;
    private final int moduleId;
    private final int watchListId;
    private final String defaultHref;

    public UrlAgent(int agentId, int moduleId, int watchListId, String defaultHref) {
        this.agentId = agentId;
        this.moduleId = moduleId;
        this.watchListId = watchListId;
        this.defaultHref = defaultHref;
        this.href = defaultHref != null ? createURL(defaultHref) : null;
    }

    @Override
    public int getId() {
        return agentId;
    }

    @Override
    public int getModuleId() {
        return moduleId;
    }

    @Override
    public int getWatchListId() {
        return watchListId;
    }

    @Override
    public void setLogService(ILogService logService) {
        this.logService = logService;
    }

    @Override
    public void setControllerService(IControllerService ctrlService) {
        // not used
    }

    public String getURL() {
        return href != null ? href.toString() : null;
    }

    /**
     * The URL parameter (id 1) with the default URL and the current value.
     */
    protected CustomParameter getHrefCustomParam() {
        CustomParameter p = new CustomParameter(HREF_PARAM_ID, "URL", new TmplStringFieldTypeDto(), defaultHref);
        p.setValue(getURL());
        return p;
    }

    @Override
    public List<CustomParameter> getCustomParams() {
        return Arrays.asList(getHrefCustomParam());
    }

    @Override
    public void updateCustomParams(List<CustomParameter> params) {
        for (CustomParameter p : params) {
            if (p.getId() == HREF_PARAM_ID) {
                href = createURL(p.getValue());
            }
        }
    }

    @Override
    public List<WatchListDto> getListParams() {
        return null;
    }

    @Override
    public void updateListParams(List<WatchListDto> wLists) {
        // no watch-list parameters
    }

    /**
     * A blank or malformed value is refused with CustomParameterException.
     */
    protected URL createURL(String url) {
        if (StringUtils.isBlank(url)) {
            throw new CustomParameterException(getName() + " URL can't be empty");
        }
        try {
            return new URL(url.trim());
        } catch (MalformedURLException e) {
            throw new CustomParameterException("Unexpected URL format: " + url + ": " + e.getMessage(), e);
        }
    }

    /**
     * Opens href, lets configureConnection set headers and timeouts, checks the HTTP status and
     * hands the connection to readWatchList(URLConnection, Writer).
     */
    @Override
    public void readWatchList(Writer out) throws IOException {
        if (href == null) {
            throw new WatchListException(getName() + " URL is not set");
        }
        URLConnection connection = href.openConnection();
        configureConnection(connection);
        try {
            if (connection instanceof HttpURLConnection http) {
                int code = http.getResponseCode();
                if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    throw new WatchListHttpException(code, getName() + ": HTTP " + code + " "
                            + StringUtils.defaultString(http.getResponseMessage()) + " from " + href);
                }
            }
            readWatchList(connection, out);
        } finally {
            if (connection instanceof HttpURLConnection http) {
                http.disconnect();
            }
        }
    }

    /**
     * Called before the connection is opened; nothing by default.
     */
    protected void configureConnection(URLConnection connection) {
    }

    protected abstract void readWatchList(URLConnection connection, Writer out) throws IOException;

    /**
     * The body as UTF-8 text.
     */
    protected BufferedReader getReader(URLConnection connection) throws IOException {
        return new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
    }

    protected BufferedReader getBufferedReader(URLConnection connection) throws IOException {
        return getReader(connection);
    }

    protected void assertNotNull(Writer out) {
        if (out == null) {
            throw new WatchListException("Null output");
        }
    }
}
