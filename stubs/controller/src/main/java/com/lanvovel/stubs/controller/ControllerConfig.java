/*
 * Stand-in for the controller (NFO), not the real one: the file a person edits to say what the
 * stand-in answers. It is XML in the project's own wire format: <updater> and <peer> are exactly
 * what the Updater and UpdaterTargetPeer DTOs marshal, <dataRecord> what DataRecordDto marshals.
 */
package com.lanvovel.stubs.controller;

import com.lanvovel.client.config.ClientConfig;
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.service.entity.Updater;
import com.lanvovel.nf2sl.service.entity.UpdaterTargetPeer;
import com.lanvovel.nf2sl.web.entity.ConfigElement;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Root element {@code <controller>}. Every element is optional; the initial values are the
 * defaults. Without a password any password is accepted for the user.
 */
@XmlRootElement(name = "controller")
@XmlAccessorType(XmlAccessType.FIELD)
public class ControllerConfig {

    String user = "updater";
    String password;
    String buildNumber = "1.0.0";
    int apiVersion = ClientConfig.REST_API_VERSION;
    String serverState = "STARTED";
    /**
     * GET server/config: {@code <serverConfig><ipfixPort>4739</ipfixPort></serverConfig>}. When set,
     * the stand-in's IPFIX collector listens on that UDP port (0: a free one, which the answer names).
     */
    ConfigElement serverConfig;
    /** When set, every sync (POST updater) is answered with this error instead of the updater. */
    SyncError syncError;
    Updater updater;
    @XmlElement(name = "peer")
    List<UpdaterTargetPeer> peers = new ArrayList<>();
    @XmlElement(name = "dataSet")
    List<DataSet> dataSets = new ArrayList<>();
    /** GET updater/{uid}/snmp/credentials: the JSON array of the SnmpCredentials, as it is written. */
    String snmpCredentials = "[]";

    /** {@code <syncError code="409" message="..."/>}: the HTTP status is the code as well. */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class SyncError {
        @XmlAttribute
        int code = 409;
        @XmlAttribute
        String message = "Updater conflict";
    }

    /** {@code <dataSet agentId="1" id="3"><dataRecord><value>..</value></dataRecord></dataSet>} */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class DataSet {
        @XmlAttribute
        int agentId;
        @XmlAttribute
        long id;
        @XmlElement(name = "dataRecord")
        List<DataRecordDto> records = new ArrayList<>();
    }

    DataSet findDataSet(int agentId, long id) {
        return dataSets.stream().filter(d -> d.agentId == agentId && d.id == id).findFirst().orElse(null);
    }
}
