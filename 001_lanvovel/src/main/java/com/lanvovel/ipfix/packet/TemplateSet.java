/*
 * Groups template records of one kind into a set whose size, 4 header bytes plus each record's
 * size, is computed once. A single 12-byte record gives 16.
 */
package com.lanvovel.ipfix.packet;

/**
 * A Template Set contains one or more Template Records.
 */
public class TemplateSet<T extends TemplateRecord> implements IpfixSet {

    final T[] tmplRecords;
    final int size;

    @SafeVarargs
    public TemplateSet(T... tmplRecords) {
        this.tmplRecords = tmplRecords;
        this.size = calculateSize();
    }

    public T[] getTmplRecords() {
        return tmplRecords;
    }

    @Override
    public int getSize() {
        return size;
    }

    private int calculateSize() {

        int size = HEADER_SIZE;
        for (TemplateRecord tmpl : tmplRecords) {
            size += tmpl.getSize();
        }
        return size;
    }
}
