/*
 * Streams one gzipped flow-log object from S3, line by line, into an exporter. The first line is a
 * column header from which a parser is built, and the provider uses that parser to pick an
 * exporter for the object. The exporter sends its template first and then exports each following
 * line. Export is paced by the rate controller: after each checkpoint batch of accepted records
 * the thread throttles and fetches a fresh batch size. Each object's exporter counters are added
 * to the shared Statistics returned by getStatistics.
 */
package com.lanvovel.updater.agent.aws.s3;

import com.lanvovel.flowlog.FlowLogExporter;
import com.lanvovel.flowlog.Statistics;
import com.lanvovel.updater.agent.ILogParser;
import com.lanvovel.updater.agent.aws.entity.S3ObjectEntity;
import com.lanvovel.updater.agent.aws.entity.VpcFlowLog;
import com.lanvovel.updater.agent.aws.parser.CustomFlowLogParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;

public class S3FlowLogsConsumer implements S3ObjectConsumer
{
    private static final Log log = LogFactory.getLog(S3FlowLogsConsumer.class);

    private final S3Client client;
    private final IRateController rateController;
    private final IFlowLogExporterProvider exporterProvider;
    private final Statistics stat = new Statistics();

    public S3FlowLogsConsumer(S3Client client, IRateController rateController, IFlowLogExporterProvider exporterProvider)
    {
        this.client = client;
        this.rateController = rateController;
        this.exporterProvider = exporterProvider;
    }

    @Override
    public void consume(S3ObjectEntity obj)
    {
        final long tId = Thread.currentThread().getId();

        if(log.isTraceEnabled()) {
            log.trace(tId + ": staring export " + obj);
        }

        final GetObjectRequest request = GetObjectRequest.builder()
            .bucket(obj.getBucketName()).key(obj.getObjectKey()).build();

        // A failure fetching the object is thrown out of consume, because it happens before the
        // try block that logs errors.
        final ResponseInputStream<GetObjectResponse> input = client.getObject(request);

        if(log.isTraceEnabled()) {
            log.trace(tId + ": " + input.response());
        }

        int line = 0;
        String msg = null;
        FlowLogExporter<VpcFlowLog> exporter = null;

        // Both the S3 stream and the reader are closed however the block exits, including the
        // early returns.
        try( ResponseInputStream<GetObjectResponse> in = input;
             BufferedReader reader = new BufferedReader(
            new InputStreamReader(new GZIPInputStream(in), StandardCharsets.UTF_8)) )
        {
            // read headers line
            msg = reader.readLine();
            // An empty object has no header, so nothing is exported and the statistics are left
            // unchanged.
            if(msg == null) { return; }

            if(log.isTraceEnabled()) {
                log.trace(tId + ": building parser for headers: " + msg);
            }

            final ILogParser parser = CustomFlowLogParser.buildHeaders(msg);

            if(log.isTraceEnabled()) {
                log.trace(tId + ": " + parser);
            }

            exporter = exporterProvider.getLogExporter(obj, parser);
            if(exporter == null) {
                log.warn(obj + " failed, exporter not found");
                return;
            }

            // send ipfix template
            exporter.getExporter().sendTemplate();

            // A checkpoint of 0 means no limit: the counter goes negative on the first decrement
            // and does not reach zero again, so throttle is not called.
            int checkpoint = rateController.checkpointRecordsCount();
            long startNano = System.nanoTime();

            while( (msg = reader.readLine()) != null )
            {
                // Only lines the exporter accepts count toward the checkpoint, while line counts
                // every data line, so a failure log reports how many data lines were read before
                // the failing one.
                if(exporter.export(msg) && --checkpoint == 0)
                {
                    rateController.throttle(System.nanoTime() - startNano);

                    startNano = System.nanoTime();
                    checkpoint = rateController.checkpointRecordsCount();
                }

                ++line;
            }

            exporter.flush();
        }
        catch(Throwable e) {
            // Any failure, including an interrupt during throttle, is logged with the data-line
            // count and the last line read, and does not propagate.
            log.warn(String.format("%d: %s export failed: line=%d msg=%s", tId, obj, line, msg), e);
        }

        // Statistics are still updated after a failed export, so the partial counts are kept.
        if(exporter != null)
        {
            if(log.isDebugEnabled()) {
                log.debug(String.format(tId + " export %s ipfix_msgs=%d records=%d", obj,
                    exporter.getDataSetCount(), exporter.getRecordsCount()));
            }

            stat.update(exporter);
        }
    }

    @Override
    public Statistics getStatistics()
    {
        return stat;
    }
}
