/*
 * Defines how GCP VPC flow log exporters are created, as a plain variant or a metadata variant,
 * exposing the IPFIX exporter they wrap and a shared, mutable append-metadata flag.
 */
package com.lanvovel.updater.agent.gcp;

import com.lanvovel.flowlog.FlowLogExporter;
import com.lanvovel.ipfix.IpfixExporterWrapper;
import com.lanvovel.updater.agent.gcp.entity.VpcFlowLog;

import java.util.concurrent.atomic.AtomicBoolean;

public interface IFlowLogExporterBuilder {

    AtomicBoolean getAppendMetadata();

    IpfixExporterWrapper getExporter();

    FlowLogExporter<VpcFlowLog> build();

    FlowLogExporter<VpcFlowLog> buildWithMetadata();
}
