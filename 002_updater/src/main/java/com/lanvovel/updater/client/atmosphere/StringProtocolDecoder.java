/*
 * String form of ProtocolDecoderWrapper. It hands the shared decoder list, the string decoder it
 * wraps and the heartbeat timestamp straight to the superclass.
 */
package com.lanvovel.updater.client.atmosphere;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.atmosphere.wasync.Decoder;

public class StringProtocolDecoder extends ProtocolDecoderWrapper<String, Decoder.Decoded<String>> {

    public StringProtocolDecoder(List<Decoder<?, ?>> decoders, Decoder<String, Decoder.Decoded<String>> delegate, AtomicLong lastHeartbeatNanos) {
        super(decoders, delegate, lastHeartbeatNanos);
    }

}
