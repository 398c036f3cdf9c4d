/*
 * Holds encoded data records, the template ID they follow and their count, which the exporter adds
 * to the sequence number.
 */
package com.lanvovel.ipfix.packet;

import java.nio.ByteBuffer;

public class DataSet implements IpfixSet {

    final int tmplId;
    final int dataRecordCount;
    final ByteBuffer data;

    public DataSet(int tmplId, int dataRecordCount, ByteBuffer data) {
        this.tmplId = tmplId;
        this.dataRecordCount = dataRecordCount;
        this.data = data;
    }

    public int getTmplId() {
        return tmplId;
    }

    public int getDataRecordCount() {
        return dataRecordCount;
    }

    public ByteBuffer getData() {
        return data;
    }

    @Override
    public int getSize() {
        // Depends on the buffer's position, so it must be read before the bytes are written out.
        return HEADER_SIZE + data.remaining();
    }
}
