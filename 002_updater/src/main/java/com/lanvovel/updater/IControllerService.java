package com.lanvovel.updater;

import com.lanvovel.nf2sl.service.entity.SnmpCredentials;
import com.lanvovel.nf2sl.web.entity.ConfigElement;

import java.io.InputStream;
import java.util.List;

/**
 * What the agents may ask of the primary controller.
 */
public interface IControllerService {

    /**
     * Replaces the records of one of the agent's configuration data sets with the CSV given.
     */
    void updateDataSet(int agentId, long dataSetId, InputStream data);

    List<SnmpCredentials> getAllSnmpCredentials();

    /**
     * The controller's host, without scheme or port: where its IPFIX collector listens.
     */
    String getServerAddress();

    ConfigElement getServerConfig();
}
