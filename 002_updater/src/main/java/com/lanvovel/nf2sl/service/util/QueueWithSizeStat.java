package com.lanvovel.nf2sl.service.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A thread-safe unbounded queue that also keeps its last sizes, sampled by each sizesSlope call
 * (e.g. every 10 s), to tell a queue that keeps growing from one that drains.
 */
public class QueueWithSizeStat<E> extends LinkedBlockingQueue<E> {

    private static final long serialVersionUID = 1L;

    /** How many samples the statistics cover. */
    private static final int SAMPLES = 6;

    private final Deque<Integer> sizes = new ArrayDeque<>(SAMPLES);

    /**
     * Samples the current size and returns the least-squares slope of the samples kept, in elements
     * per sample; 0 with fewer than two samples.
     */
    public synchronized double sizesSlope() {
        if (sizes.size() == SAMPLES) {
            sizes.removeFirst();
        }
        sizes.addLast(size());
        int n = sizes.size();
        if (n < 2) {
            return 0;
        }
        double meanX = (n - 1) / 2.0;
        double meanY = sizes.stream().mapToInt(Integer::intValue).average().orElse(0);
        double num = 0;
        double den = 0;
        int x = 0;
        for (int y : sizes) {
            num += (x - meanX) * (y - meanY);
            den += (x - meanX) * (x - meanX);
            x++;
        }
        return num / den;
    }

    /**
     * The smallest size sampled by sizesSlope among the samples kept; the current size before any.
     */
    public synchronized int getMinSize() {
        return sizes.stream().mapToInt(Integer::intValue).min().orElse(size());
    }
}
