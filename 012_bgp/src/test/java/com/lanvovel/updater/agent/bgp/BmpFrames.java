package com.lanvovel.updater.agent.bgp;

import com.google.common.net.InetAddresses;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

/**
 * BMP v3 frames (RFC 7854) written byte by byte, as a router sends them: Initiation, Peer Up and
 * Route Monitoring of one global IPv4 peer (BGP ID 10.0.0.9, AS 65000) carrying BGP-4 UPDATEs
 * (RFC 4271, multiprotocol RFC 4760, VPN RFC 4364). End-of-RIB is an empty UPDATE.
 */
final class BmpFrames {

    private BmpFrames() {
    }

    static byte[] initiation() {
        return frame(4, Unpooled.buffer());
    }

    static byte[] peerUp() {
        ByteBuf b = peerHeader();
        b.writeZero(12).writeBytes(ip("127.0.0.1")).writeShort(179).writeShort(50179);
        for (int i = 0; i < 2; i++) {
            // sent and received OPEN: version 4, AS 65000, hold time 90, BGP ID, no parameters
            bgp(b, 1, Unpooled.buffer().writeByte(4).writeShort(65000).writeShort(90).writeBytes(ip("10.0.0.9")).writeByte(0));
        }
        return frame(3, b);
    }

    /**
     * A Route Monitoring message: an UPDATE withdrawing the IPv4 prefixes in withdrawn (none if
     * null) and announcing the IPv4 prefixes in nlri with the given path attributes.
     */
    static byte[] update(String[] withdrawn, byte[] attributes, String... nlri) {
        ByteBuf body = Unpooled.buffer();
        ByteBuf routes = Unpooled.buffer();
        for (String p : withdrawn != null ? withdrawn : new String[0]) {
            prefix(routes, p);
        }
        body.writeShort(routes.readableBytes()).writeBytes(routes);
        body.writeShort(attributes.length).writeBytes(attributes);
        for (String p : nlri) {
            prefix(body, p);
        }
        ByteBuf b = peerHeader();
        bgp(b, 2, body);
        return frame(0, b);
    }

    static byte[] endOfRib() {
        return update(null, new byte[0]);
    }

    static byte[] attributes(byte[]... attributes) {
        ByteBuf b = Unpooled.buffer();
        for (byte[] a : attributes) {
            b.writeBytes(a);
        }
        return ByteBufUtil.getBytes(b);
    }

    static byte[] origin() {
        return attribute(0x40, 1, Unpooled.buffer().writeByte(0));
    }

    static byte[] asPath(int... asNumbers) {
        ByteBuf v = Unpooled.buffer().writeByte(2).writeByte(asNumbers.length);
        for (int as : asNumbers) {
            v.writeInt(as);
        }
        return attribute(0x40, 2, v);
    }

    static byte[] nextHop(String ipv4) {
        return attribute(0x40, 3, Unpooled.wrappedBuffer(ip(ipv4)));
    }

    /**
     * Pairs of AS number and value.
     */
    static byte[] communities(int... asAndValues) {
        ByteBuf v = Unpooled.buffer();
        for (int i = 0; i < asAndValues.length; i += 2) {
            v.writeShort(asAndValues[i]).writeShort(asAndValues[i + 1]);
        }
        return attribute(0xC0, 8, v);
    }

    /**
     * A two-octet-AS specific extended community (type 0), e.g. subtype 2, a route target.
     */
    static byte[] extendedCommunity(int subtype, int as, int assigned) {
        return attribute(0xC0, 16, Unpooled.buffer().writeByte(0).writeByte(subtype).writeShort(as).writeInt(assigned));
    }

    /**
     * An optional transitive attribute of a type no registry knows (99).
     */
    static byte[] unknownAttribute() {
        return attribute(0xC0, 99, Unpooled.buffer().writeInt(0x12345678));
    }

    /**
     * MP_REACH_NLRI of one VPN-IPv4 route (AFI 1, SAFI 128): one MPLS label, the 8-byte route
     * distinguisher, the prefix.
     */
    static byte[] mpReachVpnIpv4(String nextHop, long routeDistinguisher, String prefix) {
        ByteBuf v = Unpooled.buffer().writeShort(1).writeByte(128);
        v.writeByte(12).writeZero(8).writeBytes(ip(nextHop)).writeByte(0);
        int length = Integer.parseInt(prefix.substring(prefix.indexOf('/') + 1));
        v.writeByte(24 + 64 + length).writeMedium(0x000101).writeLong(routeDistinguisher);
        v.writeBytes(ip(prefix.substring(0, prefix.indexOf('/'))), 0, (length + 7) / 8);
        return attribute(0x80, 14, v);
    }

    /**
     * MP_REACH_NLRI of one IPv6 unicast route (AFI 2, SAFI 1).
     */
    static byte[] mpReachIpv6(String nextHop, String prefix) {
        ByteBuf v = Unpooled.buffer().writeShort(2).writeByte(1);
        v.writeByte(16).writeBytes(ip(nextHop)).writeByte(0);
        prefix(v, prefix);
        return attribute(0x80, 14, v);
    }

    private static byte[] attribute(int flags, int type, ByteBuf value) {
        return ByteBufUtil.getBytes(Unpooled.buffer().writeByte(flags).writeByte(type)
            .writeByte(value.readableBytes()).writeBytes(value));
    }

    private static void prefix(ByteBuf b, String prefix) {
        int length = Integer.parseInt(prefix.substring(prefix.indexOf('/') + 1));
        b.writeByte(length).writeBytes(ip(prefix.substring(0, prefix.indexOf('/'))), 0, (length + 7) / 8);
    }

    /**
     * The per-peer header: global peer, IPv4, pre-policy, no distinguisher, address 127.0.0.1.
     */
    private static ByteBuf peerHeader() {
        return Unpooled.buffer().writeByte(0).writeByte(0).writeZero(8).writeZero(12).writeBytes(ip("127.0.0.1"))
            .writeInt(65000).writeBytes(ip("10.0.0.9")).writeInt(0).writeInt(0);
    }

    private static void bgp(ByteBuf b, int type, ByteBuf body) {
        b.writeBytes(new byte[] {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1});
        b.writeShort(19 + body.readableBytes()).writeByte(type).writeBytes(body);
    }

    private static byte[] frame(int type, ByteBuf body) {
        return ByteBufUtil.getBytes(Unpooled.buffer().writeByte(3).writeInt(6 + body.readableBytes()).writeByte(type)
            .writeBytes(body));
    }

    private static byte[] ip(String address) {
        return InetAddresses.forString(address).getAddress();
    }
}
