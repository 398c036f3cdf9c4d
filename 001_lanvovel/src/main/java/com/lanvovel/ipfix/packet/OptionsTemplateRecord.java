/*
 * A template record with a scope field count, which must lie between 1 and the number of fields,
 * for example 1 to 3 for three fields.
 */
package com.lanvovel.ipfix.packet;

import java.util.List;

public class OptionsTemplateRecord extends TemplateRecord {

    final int scopeFieldCount;

    public OptionsTemplateRecord(int templateId, List<FieldSpecifier> fields, int scopeFieldCount) {

        super(templateId, fields);

        if ((scopeFieldCount <= 0) || (scopeFieldCount > fields.size())) {
            throw new IllegalArgumentException("Invalid scope field count: " + scopeFieldCount);
        }

        this.scopeFieldCount = scopeFieldCount;
    }

    public int getScopeFieldCount() {
        return scopeFieldCount;
    }

    @Override
    protected int getHeaderSize() {
        // Called from the superclass constructor before scopeFieldCount is set, so it must not
        // read instance fields.
        return HEADER_SIZE + Short.BYTES;
    }
}
