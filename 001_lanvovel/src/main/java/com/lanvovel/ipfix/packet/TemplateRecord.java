/*
 * Holds a template ID and its field specifiers and computes two sizes once at construction: size,
 * the record's encoded length, and recordSize, the bytes in each data record.
 */
package com.lanvovel.ipfix.packet;

import java.util.List;

/**
 * A Template Record contains a Template ID, Field Count, and a set of Field Specifiers.
 */
public class TemplateRecord implements IpfixEntity {

    final int templateId;
    final List<FieldSpecifier> fields;
    final int size;
    final int recordSize;

    public TemplateRecord(int templateId, List<FieldSpecifier> fields) {
        this.templateId = templateId;
        this.fields = fields;
        this.size = calculateSize();
        // Both are computed from the list as given, so later changes to the list are not
        // reflected.
        this.recordSize = calculateRecordSize();
    }

    public int getTemplateId() {
        return templateId;
    }

    public List<FieldSpecifier> getFields() {
        return fields;
    }

    @Override
    public int getSize() {
        return size;
    }

    public int getRecordSize() {
        return recordSize;
    }

    protected int getHeaderSize() {
        return HEADER_SIZE;
    }

    /**
     * Two plain fields of lengths 4 and 2 give size 4 + 4 + 4 = 12 and recordSize 6.
     */
    private int calculateSize() {

        int size = getHeaderSize();
        for (FieldSpecifier fs : fields) {
            size += fs.getSize();
        }
        return size;
    }

    private int calculateRecordSize() {

        int size = 0;
        for (FieldSpecifier f : fields) {
            size += f.getLength();
        }
        return size;
    }
}
