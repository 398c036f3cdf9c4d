/*
 * Fills in the record writer, the IPv4 and IPv6 template contexts and the parse step of the shared
 * FlowLogExporter for NSG flow log version 1 records. Only the template choice separates it from
 * the version 2 exporter. Raw messages are never parsed here.
 */
package com.lanvovel.updater.agent.azure;

import com.lanvovel.flowlog.FlowLogExporter;
import com.lanvovel.flowlog.IExporterIPAware;
import com.lanvovel.flowlog.ILogWriter;
import com.lanvovel.ipfix.ITemplateAware;
import com.lanvovel.ipfix.IpfixExporterWrapper;
import com.lanvovel.ipfix.packet.TemplateRecord;
import com.lanvovel.updater.agent.azure.entity.AzureFlowLog;
import com.lanvovel.updater.agent.azure.ipfix.AzureFlowLogWriter;
import com.lanvovel.updater.agent.azure.ipfix.NsgIpfixTemplate4Context;
import com.lanvovel.updater.agent.azure.ipfix.NsgIpfixTemplate6Context;

import java.nio.ByteBuffer;

/**
 * Exports NSG flow logs version 1: templates 262 (IPv4) and 263 (IPv6). The records come parsed from storage.FlowLogReader.
 */
public class NsgFlowLogV1Exporter extends FlowLogExporter<AzureFlowLog> {

	public NsgFlowLogV1Exporter(IpfixExporterWrapper exporter, IExporterIPAware<AzureFlowLog> expIpProvider) {
		// The exporter and the VNet exporter-IP lookup are passed through, and the third argument
		// is null.
		super(exporter, expIpProvider, null);
	}

	@Override
	protected ILogWriter<AzureFlowLog> newLogWriter(ByteBuffer buf) {
		// A new writer is made for each buffer. The V2 exporter uses the same writer class, so
		// that class writes the records for both template sets.
		return new AzureFlowLogWriter(buf);
	}

	@Override
	protected ITemplateAware<TemplateRecord> getIpv4TmplCtx() {
		// These are the version 1 templates, without the extra state, encryption and counter
		// fields.
		return NsgIpfixTemplate4Context.getInstance();
	}

	@Override
	protected ITemplateAware<TemplateRecord> getIpv6TmplCtx() {
		return NsgIpfixTemplate6Context.getInstance();
	}

	@Override
	protected AzureFlowLog parse(String message) {
		// This always throws, because the exporter is fed AzureFlowLog records that are already
		// parsed.
		throw new UnsupportedOperationException("NSG flow log records are read by FlowLogReader");
	}
}
