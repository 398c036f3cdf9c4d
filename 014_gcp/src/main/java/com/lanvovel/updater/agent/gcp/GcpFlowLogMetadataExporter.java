/*
 * Works like the plain GCP flow log exporter but keeps instance, VPC and location metadata:
 * messages are parsed with appendMetadata on, written by VpcFlowLogWriter in metadata mode, and
 * encoded against the extended IpfixTemplate4ContextEx and IpfixTemplate6ContextEx singletons. The
 * template contexts are held in static fields.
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

public class GcpFlowLogMetadataExporter extends FlowLogExporter<VpcFlowLog> {

    private static final ITemplateAware<TemplateRecord> IP4_TMPL = IpfixTemplate4ContextEx.getInstance();
    private static final ITemplateAware<TemplateRecord> IP6_TMPL = IpfixTemplate6ContextEx.getInstance();

    public GcpFlowLogMetadataExporter(IpfixExporterWrapper exporter, IExporterIPAware<VpcFlowLog> expIpProvider) {
        super(exporter, expIpProvider, null);
    }

    @Override
    protected ILogWriter<VpcFlowLog> newLogWriter(ByteBuffer buf) {
        return new VpcFlowLogWriter(buf, true);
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
     * Each call builds its own parser with metadata enabled, since a parser instance closes its
     * reader at the end of parse.
     */
    @Override
    protected VpcFlowLog parse(String message) {
        return new GcpFlowLogParser(message, true).parse();
    }
}
