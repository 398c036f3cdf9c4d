/*
 * Splits a per-second message limit into 200 ms windows and shares each window's quota among the
 * pool's active threads. setRateLimit stores the per-window quota. Each exporting thread asks
 * checkpointRecordsCount how many records to send before pausing, then passes the elapsed time to
 * throttle, which pads the window out to 200 ms.
 */
package com.lanvovel.updater.agent.aws.s3;

import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MultithreadRateController implements IRateController
{
    private static final Log log = LogFactory.getLog(MultithreadRateController.class);
    private static final long INTERVAL_MS = 200;
    private static final int MSGS_DIVISOR = (int) (1000 / INTERVAL_MS);

    private final ThreadPoolExecutor executor;
    private volatile int limit;

    public MultithreadRateController(ThreadPoolExecutor executor) { this.executor = executor; }

    public void setRateLimit(int rateLimit)
    {
        // Ceiling division by the 5 windows per second: 1001 msgs/sec gives 201 per window, and
        // zero or a negative rate turns limiting off.
        limit = rateLimit > 0 ? -Math.floorDiv(-rateLimit, MSGS_DIVISOR) : 0;
        if(log.isDebugEnabled()) {
            log.debug(String.format("Rate limit %d messages per %d ms", limit, INTERVAL_MS));
        }
    }

    public int checkpointRecordsCount()
    {
        int limit = this.limit;
        if(limit <= 0) {
            return 0;
        }

        int threadsCnt = executor.getActiveCount();
        // Ceiling split across the active threads: a quota of 200 with 3 threads gives 67 each,
        // and with no active threads the whole quota is used.
        limit = threadsCnt > 0 ? -Math.floorDiv(-limit, threadsCnt) : limit;

        if(log.isTraceEnabled()) {
            log.trace(String.format("Checkpoint: limit=%d threads=%d", limit, threadsCnt));
        }

        return limit;
    }

    public void throttle(long nano) throws InterruptedException
    {
        if(limit > 0) {
            long millis = nano/1_000_000L;
            if(millis < INTERVAL_MS) {
                Thread.sleep(INTERVAL_MS - millis);
            }
        }
    }
}
