/*
 * Adapts the generic FlowLogExporter to VCN flow logs by supplying the pieces that depend on the
 * record type. These are a JSON parser for each incoming message, a writer that encodes a
 * VcnFlowLog into a buffer, and the IPv4 and IPv6 IPFIX template contexts.
 */
package com.lanvovel.updater.agent.oci;

import com.lanvovel.flowlog.FlowLogExporter;
import com.lanvovel.flowlog.IExporterIPAware;
import com.lanvovel.flowlog.ILogWriter;
import com.lanvovel.ipfix.ITemplateAware;
import com.lanvovel.ipfix.IpfixExporterWrapper;
import com.lanvovel.ipfix.packet.TemplateRecord;
import com.lanvovel.updater.agent.oci.entity.VcnFlowLog;
import com.lanvovel.updater.agent.oci.ipfix.VcnFlowLogWriter;
import com.lanvovel.updater.agent.oci.ipfix.VcnIpfixTemplate4Context;
import com.lanvovel.updater.agent.oci.ipfix.VcnIpfixTemplate6Context;

import java.nio.ByteBuffer;

public class VcnFlowLogExporter extends FlowLogExporter<VcnFlowLog> {

	public VcnFlowLogExporter(IpfixExporterWrapper exporter, IExporterIPAware<VcnFlowLog> expIpProvider) {
		super(exporter, expIpProvider, null);
	}
	
	@Override
	protected ILogWriter<VcnFlowLog> newLogWriter(ByteBuffer buf) {
		// Each call wraps the given buffer in a fresh writer, so no writer state carries over
		// between buffers.
		return new VcnFlowLogWriter(buf);
	}

	@Override
	protected ITemplateAware<TemplateRecord> getIpv4TmplCtx() {
		return VcnIpfixTemplate4Context.getInstance();
	}

	@Override
	protected ITemplateAware<TemplateRecord> getIpv6TmplCtx() {
		return VcnIpfixTemplate6Context.getInstance();
	}

	@Override
	protected VcnFlowLog parse(String message) {
		// A new parser is built for every message because a parser reads exactly one message. It
		// returns null when the record's status is not "ok" and throws FlowLogFormatException for
		// malformed JSON or missing addresses.
		return new VcnFlowLogParser(message).parse();
	}
}
