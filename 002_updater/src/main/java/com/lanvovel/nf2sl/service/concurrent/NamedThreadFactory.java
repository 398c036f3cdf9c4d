/*
 * The counter starts at zero and incrementAndGet runs before the name is built, so the first
 * thread ends in 1; being atomic, it keeps names unique when threads are created concurrently.
 */
package com.lanvovel.nf2sl.service.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Daemon threads named prefix1, prefix2, ...
 */
public class NamedThreadFactory implements ThreadFactory {

    private final String prefix;
    private final AtomicInteger count = new AtomicInteger();

    public NamedThreadFactory(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(r, prefix + count.incrementAndGet());
        // Daemon threads do not keep the JVM alive at exit.
        t.setDaemon(true);
        return t;
    }
}
