/*
 * Connects VPC flow logs to the generic flow-log exporter. It supplies the IPFIX template contexts
 * for IPv4 and IPv6, a writer that serializes records into the given buffer, and the text parsing
 * step. Parsing goes through a configurable parser. Fields the log line lacks are filled from the
 * account and interface set on this exporter, so callers set those before feeding messages from a
 * given stream.
 */
package com.lanvovel.updater.agent.aws;

import com.lanvovel.flowlog.FlowLogExporter;
import com.lanvovel.flowlog.IExporterIPAware;
import com.lanvovel.flowlog.ILogWriter;
import com.lanvovel.ipfix.ITemplateAware;
import com.lanvovel.ipfix.IpfixExporterWrapper;
import com.lanvovel.ipfix.packet.TemplateRecord;
import com.lanvovel.updater.agent.ILogParser;
import com.lanvovel.updater.agent.aws.entity.VpcFlowLog;
import com.lanvovel.updater.agent.aws.parser.VpcFlowLogParser;

import java.nio.ByteBuffer;
import java.util.Queue;

public class VpcFlowLogExporter extends FlowLogExporter<VpcFlowLog>
{
	/**
	 * The template contexts are singletons shared by every exporter instance.
	 */
	private static final ITemplateAware<TemplateRecord> IPV4_TMPL_CTX = VpcIpfixTemplate4Context.getInstance();
	private static final ITemplateAware<TemplateRecord> IPV6_TMPL_CTX = VpcIpfixTemplate6Context.getInstance();

	private String accountId;
	private String interfaceId;
	private ILogParser parser;

	public VpcFlowLogExporter(
			IpfixExporterWrapper exporter,
			IExporterIPAware<VpcFlowLog> expIpProvider,
			Queue<VpcFlowLog> flowLogsWithoutExporter)
	{
		// With no account or parser, parse uses the default VPC parser and leaves missing account
		// ids null.
		this(exporter, expIpProvider, flowLogsWithoutExporter, null, null);
	}

	public VpcFlowLogExporter(
			IpfixExporterWrapper exporter,
			IExporterIPAware<VpcFlowLog> expIpProvider,
			Queue<VpcFlowLog> flowLogsWithoutExporter,
			String accountId,
			ILogParser parser)
	{
		super(exporter, expIpProvider, flowLogsWithoutExporter);
		this.accountId = accountId;
		setParser(parser);
	}

	@Override
	protected ILogWriter<VpcFlowLog> newLogWriter(ByteBuffer buf)
	{
		return new VpcFlowLogWriter(buf);
	}

	@Override
	protected ITemplateAware<TemplateRecord> getIpv4TmplCtx()
	{
		return IPV4_TMPL_CTX;
	}

	@Override
	protected ITemplateAware<TemplateRecord> getIpv6TmplCtx()
	{
		return IPV6_TMPL_CTX;
	}

	@Override
	protected VpcFlowLog parse(String message)
	{
		// Values from the message take priority. The exporter's account and interface only fill
		// fields the parser left null.
		VpcFlowLog fl = parser.parse(message);
		if (fl != null) {
			if (fl.getAccountId() == null) {
				fl.setAccountId(accountId);
			}
			if (fl.getNetworkInterfaceId() == null) {
				fl.setNetworkInterfaceId(interfaceId);
			}
		}
		return fl;
	}

	public void setAccountId(String accountId)
	{
		this.accountId = accountId;
	}

	public void setInterfaceId(String interfaceId)
	{
		this.interfaceId = interfaceId;
	}

	public void setParser(ILogParser parser)
	{
		// A null argument selects the VPC flow-log parser singleton, so the parser field is never
		// null after construction.
		this.parser = parser != null ? parser : VpcFlowLogParser.getInstance();
	}
}
