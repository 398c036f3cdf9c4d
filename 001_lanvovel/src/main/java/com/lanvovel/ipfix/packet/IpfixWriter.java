/*
 * Encodes IPFIX messages into a ByteBuffer supplied by the caller: first the message header, then
 * one template, options template or data set. ByteBuffer's default big-endian order gives network
 * byte order. Lengths come from each entity's getSize, so the caller must size the buffer from the
 * same values. Overflow and other errors surface as IpfixException.
 */
package com.lanvovel.ipfix.packet;

import com.lanvovel.ipfix.IpfixException;

import java.nio.ByteBuffer;

public class IpfixWriter {

    private static final short IPFIX_VERSION = 10;
    private static final int TEMPLATE_SET_ID = 2;
    private static final int OPTIONS_TEMPLATE_SET_ID = 3;

    private final ByteBuffer buf;

    public IpfixWriter(ByteBuffer buf) {
        this.buf = buf;
    }

    public void writeMessageHeader(int length, int sequenceNumber, int observationDomainId) {
        try {
            buf.putShort(IPFIX_VERSION);
            // The cast keeps the low 16 bits, which IPFIX reads as an unsigned length.
            buf.putShort((short) length);
            // Export time is in whole seconds since the epoch.
            buf.putInt((int) (System.currentTimeMillis() / 1000));
            buf.putInt(sequenceNumber);
            buf.putInt(observationDomainId);

        } catch (Exception e) {
            throw new IpfixException("IPFIX MessageHeader format failed: " + e, e);
        }
    }

    public void writeTemplateSet(TemplateSet<TemplateRecord> tmplSet) {
        try {
            writeSetHeader(TEMPLATE_SET_ID, tmplSet.getSize());
            for (TemplateRecord tmpl : tmplSet.tmplRecords) {
                writeTemplateRecord(tmpl);
            }

        } catch (Exception e) {
            throw new IpfixException("IPFIX Template Set format failed: " + e, e);
        }
    }

    public void writeOptionsTemplateSet(TemplateSet<OptionsTemplateRecord> tmplSet) {
        try {
            writeSetHeader(OPTIONS_TEMPLATE_SET_ID, tmplSet.getSize());
            for (OptionsTemplateRecord tmpl : tmplSet.tmplRecords) {
                writeOptionsTemplateRecord(tmpl);
            }

        } catch (Exception e) {
            throw new IpfixException("IPFIX Options Template Set format failed: " + e, e);
        }
    }

    public void writeDataSet(DataSet ds) {
        try {
            // A data set's set ID is its template ID, and the size is taken before put consumes
            // ds.data.
            writeSetHeader(ds.tmplId, ds.getSize());
            buf.put(ds.data);

        } catch (Exception e) {
            throw new IpfixException("IPFIX DataSet format failed: " + e, e);
        }
    }

    private void writeSetHeader(int setId, int length) {

        buf.putShort((short) setId);
        buf.putShort((short) length);
    }

    private void writeTemplateRecord(TemplateRecord tmpl) {

        buf.putShort((short) tmpl.templateId);
        buf.putShort((short) tmpl.fields.size());
        for (FieldSpecifier fs : tmpl.fields) {
            writeFieldSpecifier(fs);
        }
    }
    private void writeOptionsTemplateRecord(OptionsTemplateRecord tmpl) {

        buf.putShort((short) tmpl.templateId);
        buf.putShort((short) tmpl.fields.size());
        // This extra 2-byte scope field count is what OptionsTemplateRecord.getHeaderSize adds.
        buf.putShort((short) tmpl.scopeFieldCount);
        for (FieldSpecifier fs : tmpl.fields) {
            writeFieldSpecifier(fs);
        }
    }

    private void writeFieldSpecifier(FieldSpecifier fs) {

        buf.putShort((short) fs.id);
        buf.putShort((short) fs.length);
        // An enterprise-specific specifier carries 4 more bytes, matching FieldSpecifier.getSize:
        // 4 bytes without an enterprise ID, 8 with one.
        if (fs.enterpriseId != 0) {
            buf.putInt(fs.enterpriseId);
        }
    }
}
