/*
 * One-shot decoders that sit in the client's shared, mutable decoder list. Each call forwards to
 * the wrapped decoder. The first time that decoder returns the library's ABORT constant, every
 * wrapper of this kind is removed from the list. The padding-and-heartbeat decoder is then swapped
 * for a HeartbeatDecoderWrapper that shares the same timestamp, so heartbeat tracking starts only
 * after a protocol message. The list must therefore support removal, replacement and insertion.
 */
package com.lanvovel.updater.client.atmosphere;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.atmosphere.wasync.Decoder;
import org.atmosphere.wasync.Event;
import org.atmosphere.wasync.decoder.PaddingAndHeartbeatDecoder;

public abstract class ProtocolDecoderWrapper<U, T> implements Decoder<U, T> {

    private static final Log log = LogFactory.getLog(ProtocolDecoderWrapper.class);

    private final List<Decoder<?, ?>> decoders;
    private final Decoder<U, T> delegate;
    private final AtomicLong lastHeartbeatNanos;

    ProtocolDecoderWrapper(List<Decoder<?, ?>> decoders, Decoder<U, T> delegate, AtomicLong lastHeartbeatNanos) {
        this.decoders = decoders;
        this.delegate = delegate;
        this.lastHeartbeatNanos = lastHeartbeatNanos;
    }

    @Override
    public T decode(Event e, U s) {
        T result = delegate.decode(e, s);
        // This is an identity comparison: only the shared ABORT instance triggers the switch, and
        // an equal-looking result built elsewhere does not.
        if (result == Decoder.Decoded.ABORT) {
            log.debug("Protocol message received");
            decoders.removeIf(d -> d instanceof ProtocolDecoderWrapper);
            replaceHeartbeatDecoder();
        }
        return result;
    }

    private void replaceHeartbeatDecoder() {
        for (int i = 0; i < decoders.size(); i++) {
            Decoder<?, ?> d = decoders.get(i);
            if (d instanceof PaddingAndHeartbeatDecoder) {
                log.debug("Replace heartbeat decoder");
                decoders.set(i, new HeartbeatDecoderWrapper((PaddingAndHeartbeatDecoder) d, lastHeartbeatNanos));
                return;
            }
        }
        log.warn("Heartbeat decoder not found");
        // With no existing heartbeat decoder, a fresh one is inserted at index zero, ahead of
        // every other decoder.
        decoders.add(0, new HeartbeatDecoderWrapper(new PaddingAndHeartbeatDecoder(), lastHeartbeatNanos));
    }

}
