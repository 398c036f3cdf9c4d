package com.lanvovel.updater.agent;

import com.lanvovel.ipfix.INetFlowExporter;
import com.lanvovel.ipfix.IpfixExporter;
import com.lanvovel.ipfix.IpfixExporterWrapper;
import com.lanvovel.ipfix.packet.TemplateRecord;
import com.lanvovel.ipfix.packet.TemplateSet;
import com.lanvovel.nf2sl.data.dto.LogLevel;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * An agent that sends flow records as IPFIX to the collector of the controller: the controller's
 * host, on the UDP port of its server configuration.
 */
public abstract class IpfixExportableAgent extends ConfigurableAgent {

    /**
     * Empty until configureIpfixExporter; the wrapper reads it on every send.
     */
    protected final AtomicReference<INetFlowExporter> ipfixExporter = new AtomicReference<>();
    protected final IpfixExporterWrapper exporterWrapper;

    protected IpfixExportableAgent() {
        exporterWrapper = new IpfixExporterWrapper(ipfixExporter, buildTemplateSet());
    }

    /**
     * The templates the agent's records use; called once, by the constructor.
     */
    protected abstract TemplateSet<TemplateRecord> buildTemplateSet();

    /**
     * Points the exporter at the controller's collector, as the controller's server configuration
     * says now: builds it the first time, follows a new port, and rebuilds it for a new host.
     *
     * @throws AgentConfigurationException when the controller names no collector port
     */
    protected synchronized void configureIpfixExporter() {
        int port = ctrlService.getServerConfig().getIpfixPort();
        if (port <= 0 || port > 65535) {
            throw new AgentConfigurationException(LogLevel.ERROR, "No IPFIX collector port in the server configuration: " + port);
        }
        InetAddress address;
        try {
            address = InetAddress.getByName(ctrlService.getServerAddress());
        } catch (UnknownHostException e) {
            throw new AgentConfigurationException(LogLevel.ERROR, "IPFIX collector address unknown: " + e.getMessage());
        }
        INetFlowExporter exp = ipfixExporter.get();
        if (exp != null && exp.getCollectorAddress().equals(address)) {
            if (exp.getCollectorPort() != port) {
                log.info("IPFIX collector port: " + port);
                exp.setCollectorPort(port);
            }
            return;
        }
        log.info("IPFIX collector: " + address.getHostAddress() + ":" + port);
        closeQuietly(ipfixExporter.getAndSet(new IpfixExporter(getId(), address, port)));
    }
}
