/*
 * Walks the search tree of a MaxMind DB depth-first and hands each leaf that points into the data
 * section to a consumer, with the prefix bits and prefix length. walkIpv4 or walkIpv6 sets the
 * shared buffer, bit array and search mode, then recurses from the start node for that address
 * width. getNode turns a leaf record into its JSON data using the buffer set by a walk. In IPv6
 * mode the walk does not descend into the IPv4 start node.
 */
package com.lanvovel.updater.agent.geoip.maxmind;

import com.fasterxml.jackson.databind.JsonNode;
import com.maxmind.db.Reader;
import com.lanvovel.updater.agent.geoip.GeoIpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MmdbTreeWalker extends Reader {
    private static final Log log = LogFactory.getLog(MmdbTreeWalker.class);

    public interface INodeConsumer {
        /**
         * The bits array is reused for the whole walk, one 0 or 1 per byte; only the first mask
         * entries belong to this prefix.
         */
        void accept(byte[] bits, int mask, int record);
    }

    private final INodeConsumer nodeConsumer;
    private ByteBuffer buf;
    private byte[] bits;
    /**
     * True only during walkIpv6; it makes treeWalk stop at the IPv4 start node.
     */
    private boolean ipIPv6Search;

    public MmdbTreeWalker(InputStream source, INodeConsumer nodeConsumer) throws IOException {
        super(source);
        this.nodeConsumer = nodeConsumer;
        if (log.isDebugEnabled()) {
            log.debug("mmdb: " + metadata.getDatabaseType() + " " + metadata.getBuildDate());
            if (log.isTraceEnabled()) {
                log.trace(metadata);
                log.trace("IPv4Start: " + ipV4Start);
            }
        }
    }

    public void walkIpv4() throws IOException {
        buf = getByteBuffer();

        bits = new byte[32];

        ipIPv6Search = false;

        treeWalk(startNode(bits.length), 0);
    }

    public void walkIpv6() throws IOException {
        buf = getByteBuffer();

        bits = new byte[128];

        ipIPv6Search = true;

        treeWalk(startNode(bits.length), 0);
    }

    public JsonNode getNode(int record) {
        try {
            return resolveDataPointer(buf, record);
        } catch (IOException e) {
            // A failed lookup is logged and returns null instead of throwing.
            log.warn(e);
        }
        return null;
    }

    private void treeWalk(final int record, final int mask) throws IOException {
        // Stopping here keeps IPv4 networks from being reported again in their IPv6 form.
        if (ipIPv6Search && record == ipV4Start) {
            if (log.isTraceEnabled()) {
                log.trace(
                        String.format("Break ipv4 %016x%016x/%d", Long.valueOf(GeoIpUtils.bitsToLong(bits, 0, Math.min(64, mask))),
                                Long.valueOf(GeoIpUtils.bitsToLong(bits, 64, Math.max(0, mask - 64))), Integer.valueOf(mask)));
            }
            return;
        }

        // Records above the node count point into the data section; equal to it means no data
        if (record > metadata.getNodeCount()) {
            nodeConsumer.accept(bits, mask, record);
        } else if (record < metadata.getNodeCount()) {
            // Sets bit number mask before descending, so depth equals prefix length; a record
            // equal to the node count ends the branch silently.
            bits[mask] = 0;
            int left = readNode(buf, record, 0);
            treeWalk(left, mask + 1);

            bits[mask] = 1;
            int right = readNode(buf, record, 1);
            treeWalk(right, mask + 1);
        }
    }
}
