/*
 * Remembers values with the System.nanoTime of their latest add, in a concurrent map. Entries
 * leave only through removeAllExpired or clear, so contains still reports expired values until
 * removeAllExpired runs.
 */
package com.lanvovel.updater.agent.account.wmi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class ExpiringCache<E> {
    private final Map<E, Long> map = new ConcurrentHashMap<>();
    private final long expireNanos;

    public ExpiringCache(long duration, TimeUnit unit) {
        this.expireNanos = unit.toNanos(duration);
    }

    public long getExpireNanos() {
        return expireNanos;
    }

    public void add(E value) {
        long currentTime = System.nanoTime();
        map.put(value, currentTime);
    }

    public boolean contains(E value) {
        return map.containsKey(value);
    }

    public void removeAllExpired() {
        long currentTime = System.nanoTime();
        // Subtracts nanoTime values rather than comparing them, so the test stays correct across
        // counter wrap. With a one-second expiry, an entry goes once now minus its time reaches
        // 1000000000.
        map.entrySet().removeIf(entry -> {
            return currentTime - entry.getValue() >= expireNanos;
        });
    }

    public int size() {
        return map.size();
    }

    public void clear() {
        map.clear();
    }
}
