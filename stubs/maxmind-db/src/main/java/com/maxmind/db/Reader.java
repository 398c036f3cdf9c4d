/*
 * The project's own small replacement for the MaxMind DB reader, not the published library. It is
 * written from the MMDB file format and from its callers (003_agent's MmdbTreeWalker and the geo
 * agents), and has only the members they use: the whole file in memory, its metadata, the search
 * tree's records (24, 28 or 32 bits) and the data section decoded into Jackson nodes.
 */
package com.maxmind.db;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class Reader implements Closeable {
    private static final byte[] METADATA_START_MARKER =
            {(byte) 0xAB, (byte) 0xCD, (byte) 0xEF, 'M', 'a', 'x', 'M', 'i', 'n', 'd', '.', 'c', 'o', 'm'};
    /** Zero bytes between the search tree and the data section. */
    private static final int DATA_SECTION_SEPARATOR_SIZE = 16;

    private static final int TYPE_EXTENDED = 0;
    private static final int TYPE_POINTER = 1;
    private static final int TYPE_STRING = 2;
    private static final int TYPE_DOUBLE = 3;
    private static final int TYPE_BYTES = 4;
    private static final int TYPE_UINT16 = 5;
    private static final int TYPE_UINT32 = 6;
    private static final int TYPE_MAP = 7;
    private static final int TYPE_INT32 = 8;
    private static final int TYPE_UINT64 = 9;
    private static final int TYPE_UINT128 = 10;
    private static final int TYPE_ARRAY = 11;
    private static final int TYPE_BOOLEAN = 14;
    private static final int TYPE_FLOAT = 15;

    private static final JsonNodeFactory NODES = JsonNodeFactory.instance;

    private ByteBuffer buffer;
    private final int dataSectionStart;
    private final int dataSectionEnd;

    protected Metadata metadata;
    /** The node reached after 96 zero bits from node 0 in an IPv6 tree; 0 in an IPv4 tree. */
    protected int ipV4Start;

    /**
     * Reads the whole stream into memory: callers close it as soon as the constructor returns.
     */
    public Reader(InputStream source) throws IOException {
        buffer = ByteBuffer.wrap(source.readAllBytes()).asReadOnlyBuffer();
        final int metadataStart = findMetadataStart();
        final ByteBuffer buf = getByteBuffer();
        buf.position(metadataStart);
        metadata = new Metadata(decode(buf, metadataStart));
        final int recordSize = metadata.getRecordSize();
        if ((recordSize != 24) && (recordSize != 28) && (recordSize != 32)) {
            throw new IOException("Unsupported MMDB record size: " + recordSize);
        }
        dataSectionStart = metadata.getNodeCount() * recordSize / 4 + DATA_SECTION_SEPARATOR_SIZE;
        dataSectionEnd = metadataStart - METADATA_START_MARKER.length;
        if (dataSectionStart > dataSectionEnd) {
            throw new IOException("MMDB search tree is larger than the file");
        }
        if (metadata.getIpVersion() == 6) {
            int node = 0;
            for (int i = 0; (i < 96) && (node < metadata.getNodeCount()); i++) {
                node = readNode(buf, node, 0);
            }
            ipV4Start = node;
        }
    }

    /** The offset right after the last metadata marker. */
    private int findMetadataStart() throws IOException {
        for (int i = buffer.limit() - METADATA_START_MARKER.length; i >= 0; i--) {
            int j = 0;
            while ((j < METADATA_START_MARKER.length) && (buffer.get(i + j) == METADATA_START_MARKER[j])) {
                j++;
            }
            if (j == METADATA_START_MARKER.length) {
                return i + j;
            }
        }
        throw new IOException("Not an MMDB file: no metadata marker found");
    }

    /** A fresh read-only view of the whole file. */
    protected ByteBuffer getByteBuffer() {
        return buffer.duplicate();
    }

    /** Where a lookup of bitLength bits starts: IPv4 addresses of an IPv6 tree start at ipV4Start. */
    protected int startNode(int bitLength) {
        return ((metadata.getIpVersion() == 6) && (bitLength == 32)) ? ipV4Start : 0;
    }

    /** The left (index 0) or right (index 1) record of a search-tree node. */
    protected int readNode(ByteBuffer buf, int nodeNumber, int index) throws IOException {
        if ((index != 0) && (index != 1)) {
            throw new IllegalArgumentException("Invalid node index: " + index);
        }
        final int recordSize = metadata.getRecordSize();
        final int base = nodeNumber * (recordSize / 4);
        switch (recordSize) {
            case 24:
                return readUnsigned(buf, base + index * 3, 3);
            case 28:
                // The middle byte holds the top 4 bits of the left (high nibble) and right record.
                final int middle = buf.get(base + 3) & 0xFF;
                return (index == 0)
                        ? ((middle & 0xF0) << 20) | readUnsigned(buf, base, 3)
                        : ((middle & 0x0F) << 24) | readUnsigned(buf, base + 4, 3);
            default:
                return readUnsigned(buf, base + index * 4, 4);
        }
    }

    /**
     * Decodes the data a search-tree record above node_count points to.
     */
    protected JsonNode resolveDataPointer(ByteBuffer buf, int record) throws IOException {
        final long offset = (long) record - metadata.getNodeCount() - DATA_SECTION_SEPARATOR_SIZE;
        if ((offset < 0) || (dataSectionStart + offset >= dataSectionEnd)) {
            throw new IOException("MMDB data pointer out of range: " + record);
        }
        final ByteBuffer data = buf.duplicate();
        data.position(dataSectionStart + (int) offset);
        return decode(data, dataSectionStart);
    }

    /** Decodes one field at the buffer's position; pointers count from base. */
    private JsonNode decode(ByteBuffer buf, int base) throws IOException {
        final int ctrl = buf.get() & 0xFF;
        int type = ctrl >>> 5;
        if (type == TYPE_POINTER) {
            final int pointer = readPointer(buf, ctrl);
            final ByteBuffer target = buf.duplicate();
            target.position(base + pointer);
            return decode(target, base);
        }
        if (type == TYPE_EXTENDED) {
            type = 7 + (buf.get() & 0xFF);
        }
        int size = ctrl & 0x1F;
        if (size >= 29) {
            final int n = size - 28;
            size = new int[] {29, 285, 65821}[n - 1] + readUnsigned(buf, buf.position(), n);
            buf.position(buf.position() + n);
        }
        switch (type) {
            case TYPE_STRING:
                return NODES.textNode(new String(readBytes(buf, size), StandardCharsets.UTF_8));
            case TYPE_DOUBLE:
                checkSize(type, size, 8);
                return NODES.numberNode(buf.getDouble());
            case TYPE_FLOAT:
                checkSize(type, size, 4);
                return NODES.numberNode(buf.getFloat());
            case TYPE_BYTES:
                return NODES.binaryNode(readBytes(buf, size));
            case TYPE_UINT16:
                return NODES.numberNode((int) readBigEndian(buf, type, size, 2));
            case TYPE_UINT32:
                return NODES.numberNode(readBigEndian(buf, type, size, 4));
            case TYPE_INT32:
                return NODES.numberNode((int) readBigEndian(buf, type, size, 4));
            case TYPE_UINT64:
            case TYPE_UINT128:
                checkSize(type, size, (type == TYPE_UINT64) ? 8 : 16);
                return NODES.numberNode(new BigInteger(1, readBytes(buf, size)));
            case TYPE_BOOLEAN:
                return NODES.booleanNode(size != 0);
            case TYPE_MAP:
                final ObjectNode map = NODES.objectNode();
                for (int i = 0; i < size; i++) {
                    final String key = decode(buf, base).asText();
                    map.set(key, decode(buf, base));
                }
                return map;
            case TYPE_ARRAY:
                final ArrayNode array = NODES.arrayNode(size);
                for (int i = 0; i < size; i++) {
                    array.add(decode(buf, base));
                }
                return array;
            default:
                throw new IOException("Unsupported MMDB data type " + type + " at " + (buf.position() - 1));
        }
    }

    private static int readPointer(ByteBuffer buf, int ctrl) {
        final int ss = (ctrl >>> 3) & 0x3;
        final int vvv = ctrl & 0x7;
        final int n = ss + 1;
        final int value = readUnsigned(buf, buf.position(), n);
        buf.position(buf.position() + n);
        switch (ss) {
            case 0:
                return (vvv << 8) | value;
            case 1:
                return ((vvv << 16) | value) + 2048;
            case 2:
                return ((vvv << 24) | value) + 526336;
            default:
                return value;
        }
    }

    private static void checkSize(int type, int size, int max) throws IOException {
        if (size > max) {
            throw new IOException("MMDB field of type " + type + " has invalid size " + size);
        }
    }

    /** A big-endian unsigned value of up to max bytes. */
    private static long readBigEndian(ByteBuffer buf, int type, int size, int max) throws IOException {
        checkSize(type, size, max);
        long value = 0;
        for (int i = 0; i < size; i++) {
            value = (value << 8) | (buf.get() & 0xFF);
        }
        return value;
    }

    private static int readUnsigned(ByteBuffer buf, int offset, int n) {
        int value = 0;
        for (int i = 0; i < n; i++) {
            value = (value << 8) | (buf.get(offset + i) & 0xFF);
        }
        return value;
    }

    private static byte[] readBytes(ByteBuffer buf, int size) {
        final byte[] bytes = new byte[size];
        buf.get(bytes);
        return bytes;
    }

    /** Releases the file's bytes. */
    @Override
    public void close() {
        buffer = null;
    }
}
