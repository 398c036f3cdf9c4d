/*
 * Batches sampling records into a buffer taken from the exporter wrapper and sends them as IPFIX
 * data sets. The writer built in the constructor appends into that same buffer, while this class
 * decides when to flush. The template context supplies the options template that sendTemplate
 * announces and the record size used to test for space.
 */
package com.lanvovel.ipfix.sampling;

import com.lanvovel.ipfix.ITemplateAware;
import com.lanvovel.ipfix.IpfixExporterWrapper;
import com.lanvovel.ipfix.packet.OptionsTemplateRecord;
import com.lanvovel.ipfix.packet.TemplateSet;

import java.nio.ByteBuffer;
import java.util.function.Function;

/**
 * Common IPFIX sampling exporter wrapper.
 * @param <E> type of sampling record.
 */
public class SamplingExporter<E extends ISamplingRecord> implements ISamplingExporter<E> {

    private final IpfixExporterWrapper exporter;
    private final ITemplateAware<OptionsTemplateRecord> template;
    private final ByteBuffer buf;
    private final ISamplingWriter<E> writer;

    private int dataSetCount = 0;
    private int recordsCount = 0;

    public SamplingExporter(IpfixExporterWrapper exporter, ITemplateAware<OptionsTemplateRecord> template, Function<ByteBuffer, ISamplingWriter<E>> writerBuilder) {
        this.exporter = exporter;
        this.template = template;
        this.buf = exporter.allocateBuffer();
        this.writer = writerBuilder.apply(buf);
    }

    /**
     * IPFIX exporter wrapper used to export sampling information.
     * @return IPFIX exporter wrapper used to export sampling information.
     */
    public IpfixExporterWrapper getExporter() {
        return exporter;
    }

    @Override
    public int getDataSetCount() {
        return dataSetCount;
    }

    @Override
    public int getRecordsCount() {
        return recordsCount;
    }

    @Override
    public void sendTemplate() {
        exporter.sendOptionsTemplate(new TemplateSet<>(new OptionsTemplateRecord[]{template.getTemplateRecord()}));
    }

    @Override
    public void export(E sampling) {
        // Checked before every write, so a full buffer is sent instead of overflowing.
        if (buf.remaining() < template.getRecordSize()) {
            flush();
        }

        writer.write(sampling);
        // Counted only after write returns, so a record whose write threw is not counted.
        recordsCount++;
    }

    @Override
    public void flush() {
        // An empty buffer sends nothing and leaves dataSetCount unchanged.
        if (buf.position() > 0) {
            buf.flip();
            exporter.sendDataSet(buf, template);
            dataSetCount++;
        }
    }
}
