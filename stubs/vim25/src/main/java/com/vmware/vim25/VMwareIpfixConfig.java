package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "VMwareIpfixConfig")
public class VMwareIpfixConfig {
    protected String collectorIpAddress;
    protected Integer collectorPort;
    protected Long observationDomainId;
    protected int activeFlowTimeout;
    protected int idleFlowTimeout;
    protected int samplingRate;
    protected boolean internalFlowsOnly;

    public String getCollectorIpAddress() {
        return collectorIpAddress;
    }

    public void setCollectorIpAddress(String value) {
        this.collectorIpAddress = value;
    }

    public Integer getCollectorPort() {
        return collectorPort;
    }

    public void setCollectorPort(Integer value) {
        this.collectorPort = value;
    }

    public Long getObservationDomainId() {
        return observationDomainId;
    }

    public void setObservationDomainId(Long value) {
        this.observationDomainId = value;
    }

    public int getActiveFlowTimeout() {
        return activeFlowTimeout;
    }

    public void setActiveFlowTimeout(int value) {
        this.activeFlowTimeout = value;
    }

    public int getIdleFlowTimeout() {
        return idleFlowTimeout;
    }

    public void setIdleFlowTimeout(int value) {
        this.idleFlowTimeout = value;
    }

    public int getSamplingRate() {
        return samplingRate;
    }

    public void setSamplingRate(int value) {
        this.samplingRate = value;
    }

    public boolean isInternalFlowsOnly() {
        return internalFlowsOnly;
    }

    public void setInternalFlowsOnly(boolean value) {
        this.internalFlowsOnly = value;
    }
}
