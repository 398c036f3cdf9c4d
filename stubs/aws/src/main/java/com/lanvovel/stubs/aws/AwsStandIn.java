/*
 * Stand-in for Amazon Web Services, not the real cloud: one HTTP server on 127.0.0.1 that answers
 * the calls of the AWS agents (010_aws) from a JSON data file a person edits, read again when it
 * changes. The agents reach it through the SDK's AWS_ENDPOINT_URL_* variables. It speaks
 *  - STS and EC2 (query protocol, XML): GetCallerIdentity from "accounts" (access key, secret,
 *    account, ARN); each EC2 action X answers the data file's "ec2"."X" object written as XML (an
 *    array becomes <item> elements), its first list narrowed by the request's "...Id.N" values;
 *    an action the file lacks answers nothing found;
 *  - CloudWatch Logs (JSON 1.1, X-Amz-Target Logs_20140328.*): DescribeLogStreams,
 *    DescribeSubscriptionFilters, GetLogEvents, PutLogEvents, from "logGroups" (group name to its
 *    "subscriptionFilters" and "streams": stream name to its events); events put are kept in memory
 *    and, for a group with a Kinesis subscription filter, sent on gzip'ed as the subscription's
 *    JSON to the Kinesis endpoint given at the start (kinesalite);
 *  - S3 (path-style): GET ?location, GET ?notification from "buckets" (region, owner, queue
 *    configurations), GET and PUT of objects (kept in memory); a PUT object sends the bucket's
 *    ObjectCreated:Put event to each queue of its notification;
 *  - SQS (JSON 1.0, X-Amz-Target AmazonSQS.*): GetQueueUrl, GetQueueAttributes, ReceiveMessage
 *    (long polling, visibility timeout), DeleteMessage, ChangeMessageVisibilityBatch, SendMessage.
 * A call that carries a SigV4 signature must be signed with the secret of its access key in
 * "accounts", else it is refused (SignatureDoesNotMatch / InvalidClientTokenId); an unsigned call
 * (a person's curl) is taken as it is. What it answers is said on stdout.
 */
package com.lanvovel.stubs.aws;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AwsStandIn {

    private static final Pattern AUTH = Pattern.compile(
            "AWS4-HMAC-SHA256 Credential=([^/]+)/(\\d{8})/([^/]+)/([^/]+)/aws4_request, ?SignedHeaders=([^,]+), ?Signature=([0-9a-f]+)");

    private final int requestedPort;
    private final Path dataFile;
    private final String kinesisEndpoint;
    private final HttpClient http = HttpClient.newHttpClient();
    /** Events put, by "group/stream". */
    private final Map<String, List<JsonObject>> putEvents = new ConcurrentHashMap<>();
    /** Objects put, by "bucket/key". */
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    /** Queue name to its messages. */
    private final Map<String, List<Message>> queues = new ConcurrentHashMap<>();
    private JsonObject data;
    private FileTime dataTime;
    private HttpServer server;

    private static final class Message {
        final String id = UUID.randomUUID().toString();
        final String body;
        String receipt;
        long visibleAt;

        Message(String body) {
            this.body = body;
        }
    }

    /**
     * @param port            0 picks a free port (see {@link #getPort()})
     * @param kinesisEndpoint where events of subscribed groups go (kinesalite), or null
     */
    public AwsStandIn(int port, Path dataFile, String kinesisEndpoint) {
        this.requestedPort = port;
        this.dataFile = dataFile;
        this.kinesisEndpoint = kinesisEndpoint;
    }

    /** --port=N --data=file [--kinesis=URL of kinesalite] */
    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new TreeMap<>();
        for (String a : args) {
            opts.put(a.substring(2, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
        }
        if (!opts.containsKey("port") || !opts.containsKey("data")) {
            System.err.println("usage: AwsStandIn --port=<port> --data=<data.json> [--kinesis=<kinesalite URL>]");
            System.exit(2);
        }
        AwsStandIn s = new AwsStandIn(Integer.parseInt(opts.get("port")), Path.of(opts.get("data")),
                opts.get("kinesis")).start();
        System.out.println("AWS stand-in (not the real cloud) on http://127.0.0.1:" + s.getPort() + " with " + opts.get("data"));
    }

    public AwsStandIn start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        server.createContext("/", this::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized JsonObject data() throws IOException {
        FileTime t = Files.getLastModifiedTime(dataFile);
        if (data == null || !t.equals(dataTime)) {
            data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
            dataTime = t;
        }
        return data;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String target = ex.getRequestHeaders().getFirst("X-Amz-Target");
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            String protocol = target != null ? "json" : ex.getRequestMethod().equals("POST") && type != null
                    && type.startsWith("application/x-www-form-urlencoded") ? "query" : "s3";
            String refused = checkSignature(ex, body);
            if (refused != null) {
                System.out.println("refused " + ex.getRequestURI() + ": " + refused);
                error(ex, protocol, 403, refused.startsWith("InvalidClientTokenId") ? "InvalidClientTokenId"
                        : "SignatureDoesNotMatch", refused);
            } else if (target != null) {
                String op = target.substring(target.indexOf('.') + 1);
                JsonObject req = body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(body,
                        StandardCharsets.UTF_8)).getAsJsonObject();
                System.out.println(target + " " + req);
                JsonObject resp = target.startsWith("AmazonSQS.") ? sqs(op, req) : logs(op, req);
                if (resp == null) {
                    error(ex, protocol, 400, "ResourceNotFoundException", op + " " + req + " not found");
                } else {
                    // SQS calls also get the JSON 1.1 content type here, while the real SQS JSON
                    // protocol answers with application/x-amz-json-1.0.
                    send(ex, 200, "application/x-amz-json-1.1", resp.toString().getBytes(StandardCharsets.UTF_8));
                }
            } else if (protocol.equals("query")) {
                Map<String, String> form = parse(new String(body, StandardCharsets.UTF_8));
                System.out.println("query " + form);
                query(ex, form);
            } else {
                s3(ex, body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            error(ex, "json", 500, "InternalFailure", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    // ---- SigV4

    private JsonObject accountByKey(String accessKeyId) throws IOException {
        for (JsonElement a : data().getAsJsonArray("accounts")) {
            if (a.getAsJsonObject().get("accessKeyId").getAsString().equals(accessKeyId)) {
                return a.getAsJsonObject();
            }
        }
        return null;
    }

    private String checkSignature(HttpExchange ex, byte[] body) throws Exception {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // Only the Authorization header is checked. A presigned URL that carries its signature in
        // the query string therefore passes as unsigned, whereas the real services verify
        // query-string signatures too.
        if (auth == null) {
            return null;
        }
        Matcher m = AUTH.matcher(auth);
        if (!m.matches()) {
            return "IncompleteSignature: " + auth;
        }
        JsonObject account = accountByKey(m.group(1));
        if (account == null) {
            return "InvalidClientTokenId: the access key " + m.group(1) + " is unknown";
        }
        StringBuilder canonical = new StringBuilder(ex.getRequestMethod()).append('\n')
                .append(ex.getRequestURI().getRawPath()).append('\n');
        String rawQuery = ex.getRequestURI().getRawQuery();
        List<String> params = new ArrayList<>();
        if (rawQuery != null) {
            for (String p : rawQuery.split("&")) {
                params.add(p.contains("=") ? p : p + "=");
            }
        }
        params.sort(null);
        canonical.append(String.join("&", params)).append('\n');
        for (String h : m.group(5).split(";")) {
            String v = ex.getRequestHeaders().getFirst(h);
            canonical.append(h).append(':').append(v == null ? "" : v.trim().replaceAll(" +", " ")).append('\n');
        }
        // The x-amz-content-sha256 value is used as given and never compared with the body, and
        // X-Amz-Date is not checked for age. Real S3 refuses a mismatched hash, and the real
        // services refuse a request whose time is too far from now.
        String payloadHash = ex.getRequestHeaders().getFirst("x-amz-content-sha256");
        canonical.append('\n').append(m.group(5)).append('\n')
                .append(payloadHash != null ? payloadHash : hex(MessageDigest.getInstance("SHA-256").digest(body)));
        String scope = m.group(2) + "/" + m.group(3) + "/" + m.group(4) + "/aws4_request";
        String toSign = "AWS4-HMAC-SHA256\n" + ex.getRequestHeaders().getFirst("X-Amz-Date") + "\n" + scope + "\n"
                + hex(MessageDigest.getInstance("SHA-256").digest(canonical.toString().getBytes(StandardCharsets.UTF_8)));
        byte[] key = ("AWS4" + account.get("secretAccessKey").getAsString()).getBytes(StandardCharsets.UTF_8);
        for (String part : new String[] {m.group(2), m.group(3), m.group(4), "aws4_request", toSign}) {
            key = hmac(key, part);
        }
        return hex(key).equals(m.group(6)) ? null
                : "The request signature we calculated does not match the signature you provided";
    }

    private static byte[] hmac(byte[] key, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] b) {
        return HexFormat.of().formatHex(b);
    }

    // ---- STS and EC2

    private void query(HttpExchange ex, Map<String, String> form) throws Exception {
        String action = form.get("Action");
        StringBuilder xml = new StringBuilder("<").append(action).append("Response>");
        if ("GetCallerIdentity".equals(action)) {
            Matcher m = AUTH.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
            JsonObject a = m.matches() ? accountByKey(m.group(1)) : null;
            if (a == null) {
                error(ex, "query", 403, "MissingAuthenticationToken", "Request is missing Authentication Token");
                return;
            }
            xml.append("<GetCallerIdentityResult><Arn>").append(a.get("arn").getAsString()).append("</Arn><UserId>")
                    .append(a.get("accessKeyId").getAsString()).append("</UserId><Account>")
                    .append(a.get("account").getAsString()).append("</Account></GetCallerIdentityResult>");
        } else {
            JsonObject ec2 = data().getAsJsonObject("ec2");
            JsonObject resp = ec2.has(action) ? ec2.getAsJsonObject(action).deepCopy() : new JsonObject();
            narrow(resp, form);
            toXml(resp, xml);
        }
        // Both STS and EC2 answers get a lower-case requestId element and no XML namespace. Real
        // STS puts the id under ResponseMetadata/RequestId, and both real services set an xmlns.
        xml.append("<requestId>").append(UUID.randomUUID()).append("</requestId></").append(action).append("Response>");
        send(ex, 200, "text/xml", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Keeps, of the first list, the items whose "xId" is among the request's "XId.N" values. */
    private static void narrow(JsonObject resp, Map<String, String> form) {
        // Filter.N.Name/Value and paging parameters such as MaxResults are ignored, and an ID
        // missing from the list is simply left out. Real EC2 applies the filters and answers a
        // NotFound error, such as InvalidInstanceID.NotFound, for an unknown ID.
        for (Map.Entry<String, String> p : form.entrySet()) {
            Matcher m = Pattern.compile("(\\w+Id)\\.\\d+").matcher(p.getKey());
            if (!m.matches()) {
                continue;
            }
            String field = Character.toLowerCase(m.group(1).charAt(0)) + m.group(1).substring(1);
            List<String> wanted = form.entrySet().stream().filter(e -> e.getKey().startsWith(m.group(1) + "."))
                    .map(Map.Entry::getValue).toList();
            for (Map.Entry<String, JsonElement> e : resp.entrySet()) {
                if (e.getValue().isJsonArray()) {
                    JsonArray kept = new JsonArray();
                    e.getValue().getAsJsonArray().forEach(i -> {
                        JsonElement id = i.getAsJsonObject().get(field);
                        if (id != null && wanted.contains(id.getAsString())) {
                            kept.add(i);
                        }
                    });
                    e.setValue(kept);
                    return;
                }
            }
        }
    }

    private static void toXml(JsonElement e, StringBuilder xml) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> c : e.getAsJsonObject().entrySet()) {
                xml.append('<').append(c.getKey()).append('>');
                toXml(c.getValue(), xml);
                xml.append("</").append(c.getKey()).append('>');
            }
        } else if (e.isJsonArray()) {
            for (JsonElement i : e.getAsJsonArray()) {
                xml.append("<item>");
                toXml(i, xml);
                xml.append("</item>");
            }
        } else if (!e.isJsonNull()) {
            xml.append(e.getAsString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        }
    }

    // ---- CloudWatch Logs

    private JsonObject group(String name) throws IOException {
        JsonObject groups = data().getAsJsonObject("logGroups");
        return groups.has(name) ? groups.getAsJsonObject(name) : null;
    }

    private List<JsonObject> events(JsonObject group, String groupName, String stream) {
        List<JsonObject> all = new ArrayList<>();
        JsonObject streams = group.getAsJsonObject("streams");
        if (streams.has(stream)) {
            streams.getAsJsonArray(stream).forEach(e -> all.add(e.getAsJsonObject()));
        }
        all.addAll(putEvents.getOrDefault(groupName + "/" + stream, List.of()));
        return all;
    }

    private JsonObject logs(String op, JsonObject req) throws Exception {
        String groupName = req.has("logGroupName") ? req.get("logGroupName").getAsString() : "";
        JsonObject group = group(groupName);
        if (group == null) {
            return null;
        }
        JsonObject resp = new JsonObject();
        switch (op) {
            case "DescribeSubscriptionFilters" -> resp.add("subscriptionFilters", group.has("subscriptionFilters")
                    ? group.get("subscriptionFilters") : new JsonArray());
            case "DescribeLogStreams" -> {
                JsonArray streams = new JsonArray();
                // The ARN is groupName:log-stream:name rather than a full arn:aws:logs ARN with
                // region and account. logStreamNamePrefix, orderBy and paging are ignored.
                for (String s : group.getAsJsonObject("streams").keySet()) {
                    JsonObject o = new JsonObject();
                    o.addProperty("logStreamName", s);
                    o.addProperty("arn", groupName + ":log-stream:" + s);
                    streams.add(o);
                }
                resp.add("logStreams", streams);
            }
            case "GetLogEvents" -> {
                List<JsonObject> all = events(group, groupName, req.get("logStreamName").getAsString());
                long start = req.has("startTime") ? req.get("startTime").getAsLong() : 0;
                int from = req.has("nextToken") ? Integer.parseInt(req.get("nextToken").getAsString().substring(2)) : 0;
                // endTime, limit and startFromHead are ignored, and all matching events come in
                // one page, whereas real GetLogEvents caps a page at 10,000 events or 1 MB.
                JsonArray out = new JsonArray();
                for (int i = from; i < all.size(); i++) {
                    if (all.get(i).get("timestamp").getAsLong() >= start) {
                        out.add(all.get(i));
                    }
                }
                resp.add("events", out);
                resp.addProperty("nextForwardToken", "f/" + all.size());
                resp.addProperty("nextBackwardToken", "b/0");
            }
            case "PutLogEvents" -> {
                String stream = req.get("logStreamName").getAsString();
                // The stream is created on the first put, and a missing event timestamp is filled
                // in. Real PutLogEvents refuses a stream that does not exist and requires a
                // timestamp on every event.
                List<JsonObject> list = putEvents.computeIfAbsent(groupName + "/" + stream,
                        k -> new java.util.concurrent.CopyOnWriteArrayList<>());
                JsonArray put = new JsonArray();
                for (JsonElement e : req.getAsJsonArray("logEvents")) {
                    JsonObject ev = e.getAsJsonObject();
                    if (!ev.has("timestamp")) {
                        ev.addProperty("timestamp", System.currentTimeMillis());
                    }
                    ev.addProperty("ingestionTime", System.currentTimeMillis());
                    list.add(ev);
                    put.add(ev);
                }
                forwardToKinesis(group, groupName, stream, put);
            }
            default -> {
                return null;
            }
        }
        return resp;
    }

    /** What CloudWatch Logs does for a Kinesis subscription filter: one gzip'ed JSON record. */
    private void forwardToKinesis(JsonObject group, String groupName, String stream, JsonArray events) throws Exception {
        if (!group.has("subscriptionFilters")) {
            return;
        }
        // Every put event is forwarded without applying the filter's filterPattern, and only
        // Kinesis destinations are handled. The call is synchronous, so an unreachable endpoint
        // turns the PutLogEvents call into a 500, whereas the real service delivers
        // asynchronously.
        for (JsonElement f : group.getAsJsonArray("subscriptionFilters")) {
            String arn = f.getAsJsonObject().get("destinationArn").getAsString();
            if (!arn.contains(":kinesis:") || kinesisEndpoint == null) {
                continue;
            }
            JsonObject msg = new JsonObject();
            msg.addProperty("messageType", "DATA_MESSAGE");
            msg.addProperty("owner", arn.split(":")[4]);
            msg.addProperty("logGroup", groupName);
            msg.addProperty("logStream", stream);
            JsonArray names = new JsonArray();
            names.add(f.getAsJsonObject().get("filterName"));
            msg.add("subscriptionFilters", names);
            JsonArray logEvents = new JsonArray();
            for (JsonElement e : events) {
                JsonObject le = new JsonObject();
                le.addProperty("id", UUID.randomUUID().toString());
                le.add("timestamp", e.getAsJsonObject().get("timestamp"));
                le.add("message", e.getAsJsonObject().get("message"));
                logEvents.add(le);
            }
            msg.add("logEvents", logEvents);
            ByteArrayOutputStream gz = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
                out.write(msg.toString().getBytes(StandardCharsets.UTF_8));
            }
            JsonObject put = new JsonObject();
            put.addProperty("StreamName", arn.substring(arn.lastIndexOf('/') + 1));
            put.addProperty("PartitionKey", stream);
            put.addProperty("Data", Base64.getEncoder().encodeToString(gz.toByteArray()));
            HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create(kinesisEndpoint))
                    .header("X-Amz-Target", "Kinesis_20131202.PutRecord")
                    .header("Content-Type", "application/x-amz-json-1.1")
                    .header("Authorization", "AWS4-HMAC-SHA256 Credential=stand-in/20260101/" + arn.split(":")[3]
                            + "/kinesis/aws4_request, SignedHeaders=host, Signature=0")
                    .header("X-Amz-Date", "20260101T000000Z")
                    .POST(HttpRequest.BodyPublishers.ofString(put.toString())).build(), HttpResponse.BodyHandlers.ofString());
            System.out.println("Kinesis PutRecord " + put.get("StreamName") + ": " + r.statusCode() + " " + r.body());
        }
    }

    // ---- SQS

    private List<Message> queue(String urlOrName) {
        // Any name gives a queue, created on first use, so these calls never answer
        // QueueDoesNotExist the way real SQS does for an unknown URL.
        return queues.computeIfAbsent(urlOrName.substring(urlOrName.lastIndexOf('/') + 1),
                k -> new java.util.concurrent.CopyOnWriteArrayList<>());
    }

    private JsonObject sqs(String op, JsonObject req) throws Exception {
        JsonObject resp = new JsonObject();
        switch (op) {
            case "GetQueueUrl" -> {
                String name = req.get("QueueName").getAsString();
                if (!data().getAsJsonObject("queues").has(name)) {
                    return null;
                }
                resp.addProperty("QueueUrl", "http://127.0.0.1:" + getPort() + "/"
                        + data().getAsJsonObject("queues").get(name).getAsString() + "/" + name);
            }
            case "GetQueueAttributes" -> {
                JsonObject attrs = new JsonObject();
                // Always returns this one attribute, whatever AttributeNames asked for.
                attrs.addProperty("ReceiveMessageWaitTimeSeconds", "1");
                resp.add("Attributes", attrs);
            }
            // Answers an empty object, without the MessageId and MD5OfMessageBody that real
            // SendMessage returns.
            case "SendMessage" -> queue(req.get("QueueUrl").getAsString()).add(new Message(req.get("MessageBody").getAsString()));
            case "ReceiveMessage" -> {
                List<Message> q = queue(req.get("QueueUrl").getAsString());
                int max = req.has("MaxNumberOfMessages") ? req.get("MaxNumberOfMessages").getAsInt() : 1;
                long visibility = req.has("VisibilityTimeout") ? req.get("VisibilityTimeout").getAsLong() : 30;
                long until = System.currentTimeMillis() + 1000L * (req.has("WaitTimeSeconds")
                        ? req.get("WaitTimeSeconds").getAsInt() : 0);
                JsonArray out = new JsonArray();
                do {
                    long now = System.currentTimeMillis();
                    synchronized (q) {
                        for (Message m : q) {
                            if (out.size() < max && m.visibleAt <= now) {
                                m.receipt = UUID.randomUUID().toString();
                                m.visibleAt = now + visibility * 1000;
                                JsonObject o = new JsonObject();
                                o.addProperty("MessageId", m.id);
                                o.addProperty("ReceiptHandle", m.receipt);
                                o.addProperty("MD5OfBody", hex(MessageDigest.getInstance("MD5")
                                        .digest(m.body.getBytes(StandardCharsets.UTF_8))));
                                o.addProperty("Body", m.body);
                                out.add(o);
                            }
                        }
                    }
                    if (out.size() == 0) {
                        Thread.sleep(100);
                    }
                } while (out.size() == 0 && System.currentTimeMillis() < until);
                resp.add("Messages", out);
            }
            case "DeleteMessage" -> queue(req.get("QueueUrl").getAsString())
                    .removeIf(m -> req.get("ReceiptHandle").getAsString().equals(m.receipt));
            case "ChangeMessageVisibilityBatch" -> {
                List<Message> q = queue(req.get("QueueUrl").getAsString());
                JsonArray ok = new JsonArray();
                for (JsonElement e : req.getAsJsonArray("Entries")) {
                    JsonObject entry = e.getAsJsonObject();
                    synchronized (q) {
                        q.stream().filter(m -> entry.get("ReceiptHandle").getAsString().equals(m.receipt))
                                .forEach(m -> m.visibleAt = System.currentTimeMillis()
                                        + 1000 * entry.get("VisibilityTimeout").getAsLong());
                    }
                    JsonObject o = new JsonObject();
                    o.add("Id", entry.get("Id"));
                    ok.add(o);
                }
                resp.add("Successful", ok);
                resp.add("Failed", new JsonArray());
            }
            default -> {
                return null;
            }
        }
        return resp;
    }

    // ---- S3

    private void s3(HttpExchange ex, byte[] body) throws Exception {
        String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), StandardCharsets.UTF_8).substring(1);
        String query = String.valueOf(ex.getRequestURI().getRawQuery());
        int slash = path.indexOf('/');
        String bucketName = slash < 0 ? path : path.substring(0, slash);
        String key = slash < 0 ? "" : path.substring(slash + 1);
        System.out.println("s3 " + ex.getRequestMethod() + " " + ex.getRequestURI());
        JsonObject buckets = data().getAsJsonObject("buckets");
        if (!buckets.has(bucketName)) {
            error(ex, "s3", 404, "NoSuchBucket", "The specified bucket does not exist");
            return;
        }
        JsonObject bucket = buckets.getAsJsonObject(bucketName);
        String owner = ex.getRequestHeaders().getFirst("x-amz-expected-bucket-owner");
        if (owner != null && !owner.equals(bucket.get("owner").getAsString())) {
            error(ex, "s3", 403, "AccessDenied", "Access Denied");
            return;
        }
        String ns = " xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"";
        if (key.isEmpty() && query.startsWith("location")) {
            send(ex, 200, "application/xml", ("<LocationConstraint" + ns + ">" + bucket.get("region").getAsString()
                    + "</LocationConstraint>").getBytes(StandardCharsets.UTF_8));
        } else if (key.isEmpty() && query.startsWith("notification")) {
            StringBuilder xml = new StringBuilder("<NotificationConfiguration" + ns + ">");
            for (JsonElement q : bucket.getAsJsonArray("queueConfigurations")) {
                // Only queue configurations are written, with the queue ARN's hashCode as the Id
                // instead of a configured Id.
                xml.append("<QueueConfiguration><Id>").append(q.getAsJsonObject().get("queueArn").getAsString().hashCode())
                        .append("</Id><Queue>").append(q.getAsJsonObject().get("queueArn").getAsString()).append("</Queue>");
                q.getAsJsonObject().getAsJsonArray("events").forEach(e -> xml.append("<Event>").append(e.getAsString())
                        .append("</Event>"));
                xml.append("</QueueConfiguration>");
            }
            send(ex, 200, "application/xml", xml.append("</NotificationConfiguration>").toString()
                    .getBytes(StandardCharsets.UTF_8));
        } else if (ex.getRequestMethod().equals("PUT") && !key.isEmpty()) {
            objects.put(path, body);
            // Each PUT notifies every configured queue, ignoring its events list and any prefix or
            // suffix filter. Real S3 only notifies configurations whose event type and filter
            // match.
            for (JsonElement q : bucket.getAsJsonArray("queueConfigurations")) {
                String arn = q.getAsJsonObject().get("queueArn").getAsString();
                queue(arn.substring(arn.lastIndexOf(':') + 1)).add(new Message(event(bucketName, bucket, key, body.length)));
            }
            ex.getResponseHeaders().set("ETag", "\"" + hex(MessageDigest.getInstance("MD5").digest(body)) + "\"");
            send(ex, 200, "application/xml", new byte[0]);
        } else if (objects.containsKey(path)) {
            send(ex, 200, "application/octet-stream", objects.get(path));
        } else {
            error(ex, "s3", 404, "NoSuchKey", "The specified key does not exist.");
        }
    }

    /**
     * The record lacks fields that the real notification carries, such as userIdentity,
     * requestParameters, the object's eTag and sequencer.
     */
    private static String event(String bucketName, JsonObject bucket, String key, int size) {
        JsonObject s3 = new JsonObject();
        JsonObject b = new JsonObject();
        b.addProperty("name", bucketName);
        b.addProperty("arn", "arn:aws:s3:::" + bucketName);
        s3.add("bucket", b);
        JsonObject o = new JsonObject();
        o.addProperty("key", key);
        o.addProperty("size", size);
        s3.add("object", o);
        JsonObject r = new JsonObject();
        r.addProperty("eventVersion", "2.1");
        r.addProperty("eventSource", "aws:s3");
        r.addProperty("awsRegion", bucket.get("region").getAsString());
        r.addProperty("eventTime", Instant.now().toString());
        r.addProperty("eventName", "ObjectCreated:Put");
        r.add("s3", s3);
        JsonArray records = new JsonArray();
        records.add(r);
        JsonObject msg = new JsonObject();
        msg.add("Records", records);
        return msg.toString();
    }

    // ---- HTTP

    private static Map<String, String> parse(String form) {
        Map<String, String> m = new TreeMap<>();
        for (String p : form.split("&")) {
            int eq = p.indexOf('=');
            if (eq > 0) {
                m.put(URLDecoder.decode(p.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return m;
    }

    private static void error(HttpExchange ex, String protocol, int status, String code, String message) throws IOException {
        String msg = message.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        switch (protocol) {
            case "query" -> send(ex, status, "text/xml", ("<ErrorResponse><Error><Type>Sender</Type><Code>" + code
                    + "</Code><Message>" + msg + "</Message></Error><RequestId>1</RequestId></ErrorResponse>")
                    .getBytes(StandardCharsets.UTF_8));
            case "s3" -> send(ex, status, "application/xml", ("<Error><Code>" + code + "</Code><Message>" + msg
                    + "</Message></Error>").getBytes(StandardCharsets.UTF_8));
            default -> {
                JsonObject o = new JsonObject();
                o.addProperty("__type", code);
                o.addProperty("message", message);
                ex.getResponseHeaders().set("x-amzn-query-error", code + ";Sender");
                send(ex, status, "application/x-amz-json-1.1", o.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("x-amzn-RequestId", UUID.randomUUID().toString());
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }
}
