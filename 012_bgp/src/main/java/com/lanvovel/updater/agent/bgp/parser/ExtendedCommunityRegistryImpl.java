/*
 * Parses one BGP extended community from a buffer. It reads the type and subtype bytes, then the
 * six value bytes as either a two-octet global and four-octet local administrator or the reverse.
 * The result is wrapped in an ExtendedCommunities object carrying the transitive flag. Unknown
 * types are skipped and yield null. Serialization is not supported.
 */
package com.lanvovel.updater.agent.bgp.parser;

import com.lanvovel.updater.agent.bgp.entity.BgpExtCommunity;
import com.lanvovel.updater.agent.bgp.entity.ExtCommunity;

import io.netty.buffer.ByteBuf;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.opendaylight.protocol.bgp.parser.spi.extended.community.ExtendedCommunityRegistry;
import org.opendaylight.protocol.bgp.parser.spi.extended.community.ExtendedCommunityUtil;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.message.rev200120.path.attributes.attributes.ExtendedCommunities;
import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.message.rev200120.path.attributes.attributes.ExtendedCommunitiesBuilder;

/**
 * Implementation of ExtendedCommunity registry
 */
public class ExtendedCommunityRegistryImpl implements ExtendedCommunityRegistry {

	private static final Log log = LogFactory.getLog(ExtendedCommunityRegistryImpl.class);

	/**
	 * Bit 6 of the type byte; masking it off sends transitive and non-transitive forms of a type
	 * to the same case, e.g. 0x41 & ~0x40 = 1.
	 */
	private static final int NON_TRANS_FLAG = 1 << 6;

	/**
	 * Value bytes that follow the type and subtype, making eight bytes per community.
	 */
	private static final int EXTENDED_COMMUNITY_LENGTH = 6;

	@Override
	public ExtendedCommunities parseExtendedCommunity(final ByteBuf buffer) {
		final byte type = buffer.readByte();
		final byte subtype = buffer.readByte();

		final ExtCommunity ec;

		// type is a signed byte, so a type with the high bit set, e.g. 0x80, stays negative after
		// masking and falls to default.
		switch (type & ~NON_TRANS_FLAG) {
		case 0:
			// two-octet global administrator, four-octet local administrator
			ec = new ExtCommunity(type, subtype, buffer.readUnsignedShort(), buffer.readInt());
			break;
		case 1:
		case 2:
			// four-octet global administrator, two-octet local administrator
			ec = new ExtCommunity(type, subtype, buffer.readInt(), buffer.readUnsignedShort());
			break;
		default:
			ec = null;
			break;
		}

		// No value byte has been read on this path, so skipping six keeps the buffer aligned on
		// the next community.
		if (ec == null) {
			buffer.skipBytes(EXTENDED_COMMUNITY_LENGTH);
			if (log.isDebugEnabled()) {
				log.debug("Skipping unknown extended community type=" + type + " sub-type=" + subtype);
			}
			// Callers receive null for any type other than 0, 1 or 2 after masking.
			return null;
		}

		return new ExtendedCommunitiesBuilder()
				.setTransitive(ExtendedCommunityUtil.isTransitive(type))
				.setExtendedCommunity(new BgpExtCommunity(ec))
				.build();
	}

	@Override
	public void serializeExtendedCommunity(final ExtendedCommunities extendedCommunity,  final ByteBuf byteAggregator) {
		throw new UnsupportedOperationException();
	}

}
