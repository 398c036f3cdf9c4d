/*
 * Builds the file in two phases. city calls append records to the data buffer and return their
 * offsets; network calls then hang those offsets in a binary tree of two-slot arrays. toBytes
 * flattens the tree, appends the data section and writes the metadata, emptying the buffer to
 * reuse it, so all records must be added before it. Every value starts with a one-byte control
 * holding the type in the top three bits and the size in the low five. Types above 7 therefore use
 * the extended form, and sizes must stay below 29, which the format reserves for longer sizes.
 */
package com.lanvovel.updater.agent.geoip;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Writes a small MMDB file for the tests: an IPv6 search tree with 24-bit records (IPv4 networks
 * under ::/96) and a data section of GeoLite2-City-style records.
 */
final class MmdbFile {
    /**
     * Each slot is null for no data, an Integer data offset, or a child node.
     */
    private final Object[] root = new Object[2];
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();

    /** Adds a city record to the data section; returns its offset there. */
    int city(long continentId, long countryId, long subdivId, long cityId, double lat, double lon) {
        final int offset = data.size();
        control(7, 5); // map of 5
        key("continent").control(7, 1).key("geoname_id").uint32(continentId);
        key("country").control(7, 1).key("geoname_id").uint32(countryId);
        // Type 0 marks an extended type, and the next byte holds the real type minus 7, here array
        // 11 as 4.
        key("subdivisions").control(0, 1).data.write(11 - 7); // extended type: array of 1
        control(7, 1).key("geoname_id").uint32(subdivId);
        key("city").control(7, 1).key("geoname_id").uint32(cityId);
        key("location").control(7, 2).key("latitude").real(lat).key("longitude").real(lon);
        return offset;
    }

    /** Maps a network (an IPv4 one under ::/96) to the record at dataOffset. */
    MmdbFile network(String cidr, int dataOffset) throws Exception {
        final String[] parts = cidr.split("/");
        final byte[] address = InetAddress.getByName(parts[0]).getAddress();
        // An IPv4 /24 walks 96 zero bits and then 24 address bits, 120 in all. The last bit stores
        // the offset in place of a node.
        final int skip = (address.length == 4) ? 96 : 0;
        final int bits = skip + Integer.parseInt(parts[1]);
        Object[] node = root;
        for (int i = 0; i < bits; i++) {
            final int bit = (i < skip) ? 0 : (address[(i - skip) / 8] >> (7 - (i - skip) % 8)) & 1;
            if (i == bits - 1) {
                node[bit] = dataOffset;
            } else {
                if (node[bit] == null) {
                    node[bit] = new Object[2];
                }
                node = (Object[]) node[bit];
            }
        }
        return this;
    }

    byte[] toBytes() {
        // Breadth-first order numbers the root 0, and each node's index is its record value.
        // indexOf finds the arrays by identity.
        final java.util.List<Object[]> nodes = new java.util.ArrayList<>();
        nodes.add(root);
        for (int i = 0; i < nodes.size(); i++) {
            for (Object child : nodes.get(i)) {
                if (child instanceof Object[]) {
                    nodes.add((Object[]) child);
                }
            }
        }
        final int nodeCount = nodes.size();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object[] node : nodes) {
            for (Object child : node) {
                final int record = (child instanceof Object[]) ? nodes.indexOf(child)
                        : (child == null) ? nodeCount : nodeCount + 16 + (Integer) child;
                out.write(record >>> 16);
                out.write(record >>> 8);
                out.write(record);
            }
        }
        out.writeBytes(new byte[16]);
        out.writeBytes(data.toByteArray());
        data.reset();
        // This is the metadata start marker, and the metadata map follows it.
        out.writeBytes(new byte[] {(byte) 0xAB, (byte) 0xCD, (byte) 0xEF});
        out.writeBytes("MaxMind.com".getBytes(StandardCharsets.US_ASCII));
        control(7, 9).key("node_count").uint32(nodeCount).key("record_size").uint16(24)
                .key("ip_version").uint16(6).key("database_type").key("GeoLite2-City")
                .key("binary_format_major_version").uint16(2).key("binary_format_minor_version").uint16(0)
                .key("description").control(7, 0).key("languages").control(0, 0).data.write(11 - 7);
        key("build_epoch").control(0, 8).data.write(9 - 7);
        data.writeBytes(ByteBuffer.allocate(8).putLong(1_700_000_000L).array());
        out.writeBytes(data.toByteArray());
        return out.toByteArray();
    }

    private MmdbFile control(int type, int size) {
        data.write((type << 5) | size);
        return this;
    }

    private MmdbFile key(String s) {
        final byte[] b = s.getBytes(StandardCharsets.UTF_8);
        control(2, b.length).data.writeBytes(b);
        return this;
    }

    private MmdbFile uint16(int v) {
        control(5, 2).data.writeBytes(new byte[] {(byte) (v >>> 8), (byte) v});
        return this;
    }

    private MmdbFile uint32(long v) {
        // The long is cut to its low 32 bits, so values up to 2^32−1 keep their unsigned bytes.
        control(6, 4).data.writeBytes(ByteBuffer.allocate(4).putInt((int) v).array());
        return this;
    }

    private MmdbFile real(double v) {
        control(3, 8).data.writeBytes(ByteBuffer.allocate(8).putDouble(v).array());
        return this;
    }
}
