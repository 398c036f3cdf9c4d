/*
 * Tests the AWS agent's rules from literal inputs. They cover flow log lines through the fixed and
 * custom-format parsers, an SQS event through SqsMessageReader, and exporter IPs kept in
 * VpcContext. They also check the IPFIX record sizes that VpcFlowLogWriter writes, route
 * splitting, the rate controller's per-interval budget and duplicate-account detection in
 * AwsClientCollection. Each test builds its own objects and shares only the V5 format string. The
 * last test also sets a system property and starts a local server.
 */
package com.lanvovel.updater.agent.aws;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvovel.ipfix.IpfixExporterWrapper;
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;
import com.lanvovel.stubs.aws.AwsStandIn;
import com.lanvovel.updater.ILogService;
import com.lanvovel.updater.agent.FlowLogFormatException;
import com.lanvovel.updater.agent.aws.entity.AwsProfile;
import com.lanvovel.updater.agent.aws.entity.AwsResourceType;
import com.lanvovel.updater.agent.aws.entity.AwsRoute;
import com.lanvovel.updater.agent.aws.entity.S3ObjectEntity;
import com.lanvovel.updater.agent.aws.entity.VpcFlowLog;
import com.lanvovel.updater.agent.aws.parser.CustomFlowLogParser;
import com.lanvovel.updater.agent.aws.parser.VpcFlowLogParser;
import com.lanvovel.updater.agent.aws.s3.MultithreadRateController;
import com.lanvovel.updater.agent.aws.s3.SqsMessageReader;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import software.amazon.awssdk.services.ec2.model.Vpc;
import software.amazon.kinesis.metrics.MetricsLevel;

class AwsRulesTest {

    /**
     * The format has 22 columns, so each v5 line below has 22 space-separated values; a line with
     * fewer is rejected, as the first test's last assertion shows.
     */
    private static final String V5 = "${version} ${vpc-id} ${subnet-id} ${instance-id} ${interface-id} ${account-id} "
            + "${type} ${srcaddr} ${dstaddr} ${srcport} ${dstport} ${pkt-srcaddr} ${pkt-dstaddr} ${protocol} ${bytes} "
            + "${packets} ${start} ${end} ${action} ${tcp-flags} ${flow-direction} ${log-status}";

    @Test
    void flowLogVersionsTwoToFiveAndCustomFormats() throws Exception {
        // The getInstance parser reads the fixed 14-column version 2 layout: version, account,
        // interface, addresses, ports, protocol, packets, bytes, start, end, action and status.
        VpcFlowLog v2 = VpcFlowLogParser.getInstance().parse(
                "2 111122223333 eni-0a1 10.0.1.10 172.31.1.30 443 49152 6 10 8400 1600000000 1600000060 REJECT OK");
        assertEquals("eni-0a1", v2.getNetworkInterfaceId());
        // The mask reads the port as unsigned 16-bit, which matters if it is held in a short,
        // since 49152 exceeds 32767.
        assertEquals(49152, v2.getDestPort() & 0xffff);
        // Times are seconds in the line and milliseconds in the record, so 1600000060 becomes
        // 1600000060000.
        assertEquals(1600000060000L, v2.getEndTime());
        assertEquals(1, v2.getAction(), "reject");
        // A v2 line has no packet address column, so the record holds four zero bytes there.
        assertArrayEquals(new byte[4], v2.getPktSrcAddr(), "the unknown packet address of a v2 record");
        // The fixed parser accepts version 2 only; the same columns under version 3 throw.
        assertThrows(FlowLogFormatException.class, () -> VpcFlowLogParser.getInstance().parse(
                "3 111122223333 eni-0a1 10.0.1.10 172.31.1.30 443 49152 6 10 8400 1600000000 1600000060 ACCEPT OK"));

        // v5 (an unknown column keeps its place), IPv4 behind a NAT: the packet addresses are kept
        VpcFlowLog v5 = CustomFlowLogParser.buildFormat(V5).parse("5 vpc-0a subnet-0a1 i-0web1 eni-0a1 111122223333 "
                + "IPv4 10.0.1.10 172.31.1.30 443 49152 198.51.100.10 172.31.1.30 6 8400 10 1600000000 1600000060 "
                + "ACCEPT 18 ingress OK");
        assertEquals("vpc-0a", v5.getVpcId());
        assertEquals("i-0web1", v5.getInstanceId());
        assertEquals(18, v5.getTcpFlags());
        assertArrayEquals(InetAddress.getByName("198.51.100.10").getAddress(), v5.getPktSrcAddr());
        // Bytes is the 15th column (8400) and packets the 16th (10), so this shows the two
        // counters are not swapped.
        assertEquals(8400, v5.getBytes());
        // S3 objects name their columns in a header line; a v3 format without packet addresses
        VpcFlowLog v3 = CustomFlowLogParser.buildHeaders("version vpc-id interface-id srcaddr dstaddr srcport dstport "
                + "protocol packets bytes start end action log-status").parse("3 vpc-0b eni-0b1 2600:1f18:2:1::30 "
                + "10.0.1.10 53 5353 17 1 80 1600000000 1600000060 ACCEPT OK");
        assertEquals(16, v3.getDestAddr().length, "an IPv4 address beside an IPv6 one is mapped");
        // pkt-srcaddr is absent from this header, yet it also comes back 16 bytes long, matching
        // the record's IPv6 width.
        assertEquals(16, v3.getPktSrcAddr().length);
        // A line with 3 values against the 22-column format throws instead of leaving fields
        // unset.
        assertThrows(FlowLogFormatException.class, () -> CustomFlowLogParser.buildFormat(V5).parse("5 vpc-0a OK"));
    }

    @Test
    void anSqsEventRecordWithFieldsAfterItsS3SectionGivesItsLogObject() throws Exception {
        // eventTime comes after the s3 section, so this checks that trailing fields do not stop
        // the object from being read.
        try (SqsMessageReader reader = new SqsMessageReader("{\"Records\":[{\"eventSource\":\"aws:s3\",\"eventName\":"
                + "\"ObjectCreated:Put\",\"s3\":{\"bucket\":{\"name\":\"b\"},\"object\":{\"key\":"
                + "\"AWSLogs/111122223333/vpcflowlogs/us-east-1/x.log.gz\"}},\"eventTime\":\"2026-12-17T00:00:00Z\"}]}")) {
            assertTrue(reader.hasNext());
            S3ObjectEntity object = reader.getS3Object();
            // The only source of account and region is the object key, in its
            // AWSLogs/<account>/vpcflowlogs/<region>/ segments.
            assertEquals("111122223333 us-east-1", object.getAccount() + " " + object.getRegion());
            // The message holds one record, so the reader is exhausted after one object.
            assertFalse(reader.hasNext());
        }
    }

    @Test
    void noDataAndSkipDataLinesGiveNoRecord() throws Exception {
        // A NODATA status with dashes in the data columns yields null, not a record or an
        // exception.
        assertNull(VpcFlowLogParser.getInstance().parse("2 111122223333 eni-0a1 - - - - - - - 1600000000 1600000060 - NODATA"));
        // The custom-format parser treats a SKIPDATA status the same way.
        assertNull(CustomFlowLogParser.buildFormat(V5).parse("5 vpc-0a subnet-0a1 - eni-0a1 111122223333 - - - - - - - "
                + "- - - 1600000000 1600000060 - - - SKIPDATA"));
    }

    @Test
    void exporterIpIsTheFirstAddressOfTheVpcCidrOrTheUsersValue() {
        VpcContext context = new VpcContext();
        context.putVpc(Vpc.builder().vpcId("vpc-0a").ownerId("111122223333").cidrBlock("10.0.0.0/16").build(), "us-east-1")
                .incrementIfCount();
        DataRecordDto row = context.getVpcRecords().get(0);
        assertEquals("10.0.0.0", row.getValue(5));

        // The values are cloned so that the edit goes only into the imported row, not into the
        // array the row handed out.
        String[] edited = row.getStringValues().clone();
        edited[5] = "192.0.2.7";
        context.importVpcs(List.of(new DataRecordDto(edited)));
        VpcFlowLog flowLog = new VpcFlowLog();
        flowLog.setNetworkInterfaceId("eni-0a1");
        // The ENI must be mapped to the VPC before getVpcByEniID can resolve it.
        context.putEniVpc("eni-0a1", context.getVpcById("vpc-0a"));
        // The exporter IP is compared as an int, the form that ip4StringToInt gives.
        assertEquals(InetAddressUtils.ip4StringToInt("192.0.2.7"), context.getVpcByEniID("eni-0a1").getExporterIPv4());
        // the user's value stays when EC2 reports the VPC again
        context.putVpc(Vpc.builder().vpcId("vpc-0a").ownerId("111122223333").cidrBlock("10.0.0.0/16").build(), "us-east-1")
                .incrementIfCount();
        assertEquals("192.0.2.7", context.getVpcRecords().get(0).getValue(5));
    }

    @Test
    void ipv4AndIpv6RecordsHaveTheirTemplatesLengths() throws Exception {
        // Type, srcaddr and dstaddr are filled in per address family; the packet addresses are
        // '-', so both records carry zeros there.
        String line = "5 vpc-0a subnet-0a1 i-0web1 eni-0a1 111122223333 %s %s %s 443 49152 - - 6 900 3 1600000000 "
                + "1600000060 ACCEPT 2 egress OK";
        ByteBuffer buf = ByteBuffer.allocate(1000);
        VpcFlowLogWriter writer = new VpcFlowLogWriter(buf);
        // 0x0a000000 is the exporter address, written first in each record, as the getInt(0) check
        // confirms.
        writer.write(0x0a000000, CustomFlowLogParser.buildFormat(V5).parse(String.format(line, "IPv4", "10.0.1.10",
                "172.31.1.30")));
        // exporter, account 12, VPC 22, ENI 22, addresses, ports, protocol, counters, times, action, subnet 24,
        // instance 19, flags, type, packet addresses (unknown: zeros)
        assertEquals(160, buf.position());
        assertEquals(0x0a000000, buf.getInt(0));
        writer.write(0x0a000000, CustomFlowLogParser.buildFormat(V5).parse(String.format(line, "IPv6",
                "2600:1f18:1:1::10", "2600:1f18:2:1::30")));
        // The IPv6 record adds 48 bytes: 12 more for each of four addresses (source, destination
        // and both packet addresses), so 160 + 48 = 208.
        assertEquals(160 + 208, buf.position());
        // The type byte sits just before the two 16-byte packet addresses, 33 bytes back from the
        // record's end at 368.
        assertEquals(2, buf.get(160 + 208 - 33), "type IPv6");
        // The template sizes must equal the bytes the writer produces, or the fields would be read
        // at the wrong offsets.
        assertEquals(160, VpcIpfixTemplate4Context.getInstance().getTemplateRecord().getRecordSize());
        assertEquals(208, VpcIpfixTemplate6Context.getInstance().getTemplateRecord().getRecordSize());
    }

    @Test
    void routesAreMadeDisjointTheMostSpecificWinning() {
        List<AwsRoute> routes = VpcUtils.disjointRoutes(List.of(
                AwsRoute.build("vpc-0b", AwsResourceType.VPC, "172.16.0.0/12"),
                AwsRoute.build("", AwsResourceType.UNKNOWN, "172.31.1.0/24")));
        List<String> ranges = new ArrayList<>();
        routes.forEach(r -> ranges.add(InetAddressUtils.ip4ToString(r.getRange().getLow()) + "-"
                + InetAddressUtils.ip4ToString(r.getRange().getHigh()) + " " + r.getDstResourceType()));
        // The /24 keeps its whole range and its UNKNOWN type, while the VPC route keeps the parts
        // below and above it.
        assertEquals(List.of("172.16.0.0-172.31.0.255 VPC", "172.31.1.0-172.31.1.255 UNKNOWN",
                "172.31.2.0-172.31.255.255 VPC"), ranges);
    }

    @Test
    void theRecordsRateLimitIsSharedPerIntervalAmongTheThreads() throws Exception {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        MultithreadRateController rate = new MultithreadRateController(executor);
        // With no limit set, the checkpoint count is 0.
        assertEquals(0, rate.checkpointRecordsCount(), "no limit");
        rate.setRateLimit(1001);
        // 1001 records per second over a 200 ms interval is 200.2, rounded up to 201.
        assertEquals(201, rate.checkpointRecordsCount(), "per 200 ms, rounded up");
        long start = System.nanoTime();
        // Passing 50 ms leaves about 150 ms of the 200 ms interval to sleep; the check at 140 ms
        // allows 10 ms of timer slack.
        rate.throttle(50_000_000L);
        assertTrue(System.nanoTime() - start >= 140_000_000L, "sleeps out the rest of the interval");
        executor.shutdown();
    }

    @Test
    void anAccountGivenTwiceIsReported() throws Exception {
        AwsStandIn aws = new AwsStandIn(0, Path.of("../stubs/aws/conf/aws-data.json"), null).start();
        // The SDK endpoint property is pointed at the local server's port, so the clients built
        // below call that server.
        System.setProperty("aws.endpointUrl", "http://127.0.0.1:" + aws.getPort());
        List<String> messages = new ArrayList<>();
        // The proxy logger records the first argument of info and the second argument of every
        // other method, which here is the message key.
        ILogService logService = (ILogService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ILogService.class}, (p, m, args) -> {
                    // The block is synchronized so that calls from several threads do not race on
                    // the plain list.
                    synchronized (messages) {
                        messages.add(String.valueOf(args[m.getName().equals("info") ? 0 : 1]));
                    }
                    return null;
                });
        AwsProfile profile = new AwsProfile("lab", "AKIALAB0000000000001", "lab-secret-key", "us-east-1");
        // This profile has the same key pair as the first but a different name.
        AwsProfile again = new AwsProfile("lab-again", "AKIALAB0000000000001", "lab-secret-key", "us-east-1");
        try (AwsClientCollection clients = AwsClientCollection.builder().setLogService(logService)
                .setExporterWrapper(new IpfixExporterWrapper(new AtomicReference<>(), null)).setContext(new VpcContext())
                .setProfiles(List.of(profile, again)).setRoles(List.of()).setSessionDuration(3600)
                .setKclMetricsLevel(MetricsLevel.NONE).setS3Concurrency(1).build()) {
            // The duplicate yields no second client, and exactly one duplicate-account message is
            // logged.
            assertEquals(1, clients.getClients().size());
            assertEquals(List.of("aws.vpc.duplicate.account"), messages);
        } finally {
            // The server is stopped even when an assertion fails.
            aws.stop();
        }
    }
}
