/*
 * Connects GCP VPC flow logs to the generic FlowLogExporter without instance metadata: each JSON
 * message is parsed with appendMetadata off, written by VpcFlowLogWriter in its non-metadata mode,
 * and encoded against the IpfixTemplate4Context and IpfixTemplate6Context singletons. Both
 * template contexts are fetched once and held in static fields.
 */
package com.lanvovel.updater.agent.gcp;

import com.lanvovel.flowlog.FlowLogExporter;
import com.lanvovel.flowlog.IExporterIPAware;
import com.lanvovel.flowlog.ILogWriter;
import com.lanvovel.ipfix.ITemplateAware;
import com.lanvovel.ipfix.IpfixExporterWrapper;
import com.lanvovel.ipfix.packet.TemplateRecord;
import com.lanvovel.updater.agent.gcp.entity.VpcFlowLog;

import java.nio.ByteBuffer;

public class GcpFlowLogExporter extends FlowLogExporter<VpcFlowLog> {

    private static final ITemplateAware<TemplateRecord> IP4_TMPL = IpfixTemplate4Context.getInstance();
    private static final ITemplateAware<TemplateRecord> IP6_TMPL = IpfixTemplate6Context.getInstance();

    public GcpFlowLogExporter(IpfixExporterWrapper exporter, IExporterIPAware<VpcFlowLog> expIpProvider) {
        super(exporter, expIpProvider, null);
    }

    @Override
    protected ILogWriter<VpcFlowLog> newLogWriter(ByteBuffer buf) {
        return new VpcFlowLogWriter(buf, false);
    }

    @Override
    protected ITemplateAware<TemplateRecord> getIpv4TmplCtx() {
        return IP4_TMPL;
    }

    @Override
    protected ITemplateAware<TemplateRecord> getIpv6TmplCtx() {
        return IP6_TMPL;
    }

    /**
     * A new parser is built for each message because GcpFlowLogParser holds its reader and result
     * and closes the reader when parse ends; a FlowLogFormatException passes through to the
     * caller.
     */
    @Override
    protected VpcFlowLog parse(String message) {
        return new GcpFlowLogParser(message, false).parse();
    }
}
