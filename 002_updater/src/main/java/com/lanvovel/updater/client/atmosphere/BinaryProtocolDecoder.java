/*
 * Byte-array form of ProtocolDecoderWrapper. It hands the shared decoder list, the byte decoder it
 * wraps and the heartbeat timestamp straight to the superclass.
 */
package com.lanvovel.updater.client.atmosphere;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.atmosphere.wasync.Decoder;

public class BinaryProtocolDecoder extends ProtocolDecoderWrapper<byte[], Decoder.Decoded<byte[]>> {

    public BinaryProtocolDecoder(List<Decoder<?, ?>> decoders, Decoder<byte[], Decoder.Decoded<byte[]>> delegate, AtomicLong lastHeartbeatNanos) {
        super(decoders, delegate, lastHeartbeatNanos);
    }

}
