package com.lanvovel.updater.agent;

import com.lanvovel.ipfix.ITemplateAware;
import com.lanvovel.ipfix.packet.FieldSpecifier;
import com.lanvovel.ipfix.packet.TemplateRecord;
import com.lanvovel.ipfix.packet.TemplateSet;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.service.entity.CustomParameter;

import java.io.Writer;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.List;

/**
 * Agent 301 of the tests: each run sends its template and two records to the controller's
 * collector.
 */
public class IpfixTestAgent extends IpfixExportableAgent implements ITemplateAware<TemplateRecord> {

    private static final TemplateRecord TEMPLATE = new TemplateRecord(256,
            List.of(new FieldSpecifier(8, 4), new FieldSpecifier(7, 2)));

    @Override
    public int getId() {
        return 301;
    }

    @Override
    public String getName() {
        return "IPFIX test agent";
    }

    @Override
    public int getModuleId() {
        return 0;
    }

    @Override
    public int getWatchListId() {
        return 0;
    }

    @Override
    public String getDefaultCronExpr() {
        return "0 0 1 1 *";
    }

    @Override
    protected Collection<String> buildLoggerCategories() {
        return List.of(getClass().getName());
    }

    @Override
    protected TemplateSet<TemplateRecord> buildTemplateSet() {
        return new TemplateSet<>(TEMPLATE);
    }

    @Override
    protected boolean isClosed() {
        return false;
    }

    @Override
    public List<CustomParameter> getCustomParams() {
        return List.of();
    }

    @Override
    public void updateCustomParams(List<CustomParameter> params) {
    }

    @Override
    public List<WatchListDto> getListParams() {
        return null;
    }

    @Override
    public void updateListParams(List<WatchListDto> wLists) {
    }

    @Override
    public void readWatchList(Writer out) {
        configureIpfixExporter();
        exporterWrapper.sendTemplate();
        ByteBuffer buf = exporterWrapper.allocateBuffer();
        buf.putInt(0x0a000001).putShort((short) 80).putInt(0x0a000002).putShort((short) 443).flip();
        exporterWrapper.sendDataSet(buf, this);
    }

    @Override
    public int getTemplateId() {
        return 256;
    }

    @Override
    public TemplateRecord getTemplateRecord() {
        return TEMPLATE;
    }

    @Override
    public int getRecordSize() {
        return 6;
    }
}
