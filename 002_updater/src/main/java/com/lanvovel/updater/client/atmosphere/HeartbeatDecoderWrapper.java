/*
 * Wraps a padding-and-heartbeat decoder so that each heartbeat it consumes stores the current
 * nanoTime in the shared AtomicLong, where other code can read how recently one arrived. Decoded
 * results are returned unchanged; recording the time is the only added effect.
 */
package com.lanvovel.updater.client.atmosphere;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.atmosphere.wasync.Decoder;
import org.atmosphere.wasync.Event;
import org.atmosphere.wasync.decoder.PaddingAndHeartbeatDecoder;

public class HeartbeatDecoderWrapper implements Decoder<String, Decoder.Decoded<String>> {

    private static final Log log = LogFactory.getLog(HeartbeatDecoderWrapper.class);

    private final PaddingAndHeartbeatDecoder delegate;
    private final AtomicLong lastHeartbeatNanos;

    public HeartbeatDecoderWrapper(PaddingAndHeartbeatDecoder delegate, AtomicLong lastHeartbeatNanos) {
        this.delegate = delegate;
        this.lastHeartbeatNanos = lastHeartbeatNanos;
        // The clock starts at construction, so elapsed time is measured from when the wrapping
        // began and not from zero.
        this.lastHeartbeatNanos.set(System.nanoTime());
    }

    @Override
    public Decoded<String> decode(Event e, String s) {
        Decoded<String> d = delegate.decode(e, s);
        // Only an abort that carries a non-null payload counts as a heartbeat; an abort with a
        // null payload leaves the timestamp as it was.
        if (d.action() == Decoded.ACTION.ABORT) {
            if (d.decoded() != null) {
                lastHeartbeatNanos.set(System.nanoTime());
                if (log.isDebugEnabled()) {
                    log.debug("Heartbeat " + d.decoded());
                }
            }
        }
        return d;
    }
}
