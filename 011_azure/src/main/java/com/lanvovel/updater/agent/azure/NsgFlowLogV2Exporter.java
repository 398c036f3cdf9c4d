/*
 * Fills in the record writer, the IPv4 and IPv6 template contexts and the parse step of the shared
 * FlowLogExporter for NSG version 2 and VNet flow log records. It matches the version 1 exporter
 * except for the extended template contexts. Raw messages are never parsed here.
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
import com.lanvovel.updater.agent.azure.ipfix.NsgIpfixTemplate4ContextEx;
import com.lanvovel.updater.agent.azure.ipfix.NsgIpfixTemplate6ContextEx;

import java.nio.ByteBuffer;

/**
 * Exports NSG flow logs version 2 and VNet flow logs: templates 264 (IPv4) and 265 (IPv6), with state, encryption and counters. The records come parsed from storage.FlowLogReader.
 */
public class NsgFlowLogV2Exporter extends FlowLogExporter<AzureFlowLog> {

	public NsgFlowLogV2Exporter(IpfixExporterWrapper exporter, IExporterIPAware<AzureFlowLog> expIpProvider) {
		super(exporter, expIpProvider, null);
	}

	@Override
	protected ILogWriter<AzureFlowLog> newLogWriter(ByteBuffer buf) {
		// This is the same writer class as version 1; the extended template contexts below set the
		// larger record layout.
		return new AzureFlowLogWriter(buf);
	}

	@Override
	protected ITemplateAware<TemplateRecord> getIpv4TmplCtx() {
		// The Ex contexts carry the state, encryption and counter fields that version 2 and VNet
		// records add.
		return NsgIpfixTemplate4ContextEx.getInstance();
	}

	@Override
	protected ITemplateAware<TemplateRecord> getIpv6TmplCtx() {
		return NsgIpfixTemplate6ContextEx.getInstance();
	}

	@Override
	protected AzureFlowLog parse(String message) {
		// This always throws, because the records arrive already parsed as AzureFlowLog objects.
		throw new UnsupportedOperationException("NSG flow log records are read by FlowLogReader");
	}
}
