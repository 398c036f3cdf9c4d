/*
 * Paces record export: sets a rate, sizes checkpoint batches, and sleeps between them.
 */
package com.lanvovel.updater.agent.aws.s3;

public interface IRateController
{
   void setRateLimit(int messagesPerSec);

   int checkpointRecordsCount();

   void throttle(long lastIterationTimeNano) throws InterruptedException;
}
