/*
 * Stand-in for the controller (NFO), not the real one: one connection's requests. REST under
 * /nfirapi/ needs the JSESSIONID of a form login (otherwise 302 to login.html, which the updater
 * takes as a login redirect); /nfirapi/updater/<uid>/subscribe is upgraded to a websocket;
 * /admin/task needs no session.
 */
package com.lanvovel.stubs.controller;

import com.lanvovel.nf2sl.service.entity.Updater;
import com.lanvovel.nf2sl.web.entity.ExceptionElement;
import com.lanvovel.nf2sl.web.entity.ListElement;
import com.lanvovel.nf2sl.web.entity.NfiRestMessage;
import com.lanvovel.nf2sl.web.entity.ServerStatus;
import com.lanvovel.nf2sl.web.entity.VersionElement;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.cookie.Cookie;
import io.netty.handler.codec.http.cookie.DefaultCookie;
import io.netty.handler.codec.http.cookie.ServerCookieDecoder;
import io.netty.handler.codec.http.cookie.ServerCookieEncoder;
import io.netty.handler.codec.http.multipart.DefaultHttpDataFactory;
import io.netty.handler.codec.http.multipart.HttpData;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;

import jakarta.xml.bind.JAXBException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

/**
 * Handles one connection's aggregated HTTP requests and, after a subscribe upgrade, its websocket
 * frames, saving uploads and getting answers through the owning ControllerStandIn. handleHttp
 * checks decoding and serves /admin/task, login.html and the j_security_check POST without a
 * session. It sends any other API call that lacks a known JSESSIONID to login.html and passes the
 * rest to route, which switches on a key built from method and path (uid as *, numeric segments as
 * #). subscribe stores the handshaker and uid in this per-connection handler, so handleFrame
 * depends on an earlier successful upgrade. reply closes the channel after answering a request
 * that is not keep-alive.
 */
class ControllerHandler extends SimpleChannelInboundHandler<Object> {

    private static final String SESSION_COOKIE = "JSESSIONID";
    private static final String XML = "application/xml";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final ControllerStandIn owner;
    private WebSocketServerHandshaker handshaker;
    private String wsUid;

    ControllerHandler(ControllerStandIn owner) {
        this.owner = owner;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Object msg) {
        if (msg instanceof FullHttpRequest req) {
            handleHttp(ctx, req);
        } else if (msg instanceof WebSocketFrame frame) {
            handleFrame(ctx, frame);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        owner.log("Connection " + ctx.channel().remoteAddress() + " closed: " + cause);
        ctx.close();
    }

    private void handleHttp(ChannelHandlerContext ctx, FullHttpRequest req) {
        String path = new QueryStringDecoder(req.uri()).path();
        try {
            if (!req.decoderResult().isSuccess()) {
                replyError(ctx, req, 400, "Bad request");
            } else if (path.equals("/admin/task")) {
                adminTask(ctx, req);
            } else if (!path.startsWith(ControllerStandIn.API_PREFIX)) {
                replyError(ctx, req, 404, "Not found: " + path);
            } else {
                String rel = path.substring(ControllerStandIn.API_PREFIX.length());
                String session = session(req);
                if (rel.equals("j_security_check") && req.method().equals(HttpMethod.POST)) {
                    login(ctx, req);
                } else if (rel.equals("login.html")) {
                    reply(ctx, req, HttpResponseStatus.OK, "text/html",
                            "<html><body>Controller stand-in: log in with a form POST to j_security_check</body></html>"
                                    .getBytes(StandardCharsets.UTF_8));
                } else if (session == null) {
                    owner.log(req.method() + " " + rel + " without session -> 302 login.html");
                    reply(ctx, req, HttpResponseStatus.FOUND, null, new byte[0],
                            "Location", ControllerStandIn.API_PREFIX + "login.html");
                } else if (rel.equals("logout")) {
                    owner.sessions().remove(session);
                    owner.log("Logout: session dropped");
                    reply(ctx, req, HttpResponseStatus.NO_CONTENT, null, new byte[0]);
                } else {
                    route(ctx, req, rel);
                }
            }
        } catch (Exception e) {
            owner.log(req.method() + " " + path + " failed: " + e);
            replyError(ctx, req, 500, e.toString());
        }
    }

    /**
     * The path with the uid (after "updater/") as "*" and every number as "#" selects the call;
     * the numbers are the ids of the path, in order.
     */
    private void route(ChannelHandlerContext ctx, FullHttpRequest req, String rel) throws IOException, JAXBException {
        String[] segments = rel.split("/");
        List<Long> ids = new ArrayList<>();
        String uid = null;
        StringBuilder key = new StringBuilder(req.method().name()).append(' ');
        for (int i = 0; i < segments.length; i++) {
            String s = segments[i];
            if (i == 1 && segments[0].equals("updater")) {
                uid = s;
                s = "*";
            } else if (!s.isEmpty() && s.length() < 19 && s.chars().allMatch(Character::isDigit)) {
                ids.add(Long.parseLong(s));
                s = "#";
            }
            key.append(i > 0 ? "/" : "").append(s);
        }
        ControllerConfig c = owner.config();
        owner.log(req.method() + " " + rel);
        switch (key.toString()) {
            case "GET about" -> replyXml(ctx, req, new VersionElement(c.buildNumber, c.apiVersion));
            case "GET server/status" -> replyXml(ctx, req, new ServerStatus(c.serverState));
            case "GET server/config" -> replyXml(ctx, req, owner.serverConfig());
            case "POST updater" -> sync(ctx, req, c);
            case "GET updater/*" -> reply(ctx, req, HttpResponseStatus.OK, XML, updaterReply(c, uid));
            case "GET updater/*/keepalive" -> reply(ctx, req, HttpResponseStatus.NO_CONTENT, null, new byte[0]);
            case "GET updater/*/subscribe" -> subscribe(ctx, req, uid);
            case "GET updater/*/targets" -> replyXml(ctx, req, new ListElement<>((long) c.peers.size(), c.peers));
            case "GET updater/*/snmp/credentials" -> reply(ctx, req, HttpResponseStatus.OK, "application/json",
                    c.snmpCredentials.strip().getBytes(StandardCharsets.UTF_8));
            case "GET updater/*/agents/#/datasets/#" -> {
                ControllerConfig.DataSet ds = c.findDataSet(ids.get(0).intValue(), ids.get(1));
                replyXml(ctx, req, ds == null || ds.records.isEmpty() ? new ListElement<>(0L, null)
                        : new ListElement<>((long) ds.records.size(), ds.records));
            }
            case "POST updater/*/agents/#/datasets/#" -> saveMultipart(ctx, req, "fileInput",
                    "dataset-agent" + ids.get(0) + "-ds" + ids.get(1), "csv", uid);
            case "POST updater/*/agents/#/watchlist" -> saveMultipart(ctx, req, "fileInput",
                    "watchlist-agent" + ids.get(0), "csv", uid);
            case "POST updater/*/logs/#" -> saveMultipart(ctx, req, "file", "logs-task" + ids.get(0), "zip", uid);
            case "POST updater/*/agents/#/operations" -> saveXml(ctx, req, "operations-agent" + ids.get(0), uid, 204);
            case "POST updater/*/messages" -> saveXml(ctx, req, "message", uid, 201);
            case "POST updater/*/tasks" -> saveXml(ctx, req, "taskResponse", uid, 204);
            case "POST modules/#/state" -> saveXml(ctx, req, "moduleState-" + ids.get(0), null, 204);
            default -> replyError(ctx, req, 404, "Not found: " + req.method() + " " + rel);
        }
    }

    private void login(ChannelHandlerContext ctx, FullHttpRequest req) {
        Map<String, List<String>> form = new QueryStringDecoder(
                req.content().toString(StandardCharsets.UTF_8), false).parameters();
        String user = form.containsKey("j_username") ? form.get("j_username").get(0) : null;
        String password = form.containsKey("j_password") ? form.get("j_password").get(0) : null;
        ControllerConfig c = owner.config();
        if (user == null || !user.equals(c.user) || (c.password != null && !c.password.equals(password))) {
            owner.log("Login refused for " + user);
            reply(ctx, req, HttpResponseStatus.FOUND, null, new byte[0],
                    "Location", ControllerStandIn.API_PREFIX + "login.html?error");
            return;
        }
        byte[] random = new byte[16];
        RANDOM.nextBytes(random);
        String id = HexFormat.of().withUpperCase().formatHex(random);
        owner.sessions().add(id);
        DefaultCookie cookie = new DefaultCookie(SESSION_COOKIE, id);
        cookie.setPath("/nfirapi");
        cookie.setHttpOnly(true);
        cookie.setSecure(true);
        owner.log("Login " + user + ": new session");
        reply(ctx, req, HttpResponseStatus.FOUND, null, new byte[0], "Location", ControllerStandIn.API_PREFIX,
                "Set-Cookie", ServerCookieEncoder.STRICT.encode(cookie));
    }

    private String session(FullHttpRequest req) {
        String header = req.headers().get(HttpHeaderNames.COOKIE);
        if (header != null) {
            for (Cookie cookie : ServerCookieDecoder.LAX.decode(header)) {
                if (SESSION_COOKIE.equals(cookie.name()) && owner.sessions().contains(cookie.value())) {
                    return cookie.value();
                }
            }
        }
        return null;
    }

    /** POST updater: saves the posted Updater and answers the configured one (or the sync error). */
    private void sync(ChannelHandlerContext ctx, FullHttpRequest req, ControllerConfig c)
            throws IOException, JAXBException {
        byte[] body = ByteBufUtil.getBytes(req.content());
        Object posted = owner.xml().read(body);
        if (!(posted instanceof Updater updater)) {
            replyError(ctx, req, 400, "Expected <updater>, got " + posted.getClass().getSimpleName());
            return;
        }
        String uid = updater.getUpdaterUID();
        owner.save("updater-" + String.valueOf(uid).replaceAll("[^A-Za-z0-9._-]", "_"), "xml", uid, body, true);
        if (c.syncError != null) {
            owner.log("Sync of " + uid + " answered with error " + c.syncError.code + " (config syncError)");
            replyError(ctx, req, c.syncError.code, c.syncError.message);
            return;
        }
        reply(ctx, req, HttpResponseStatus.OK, XML, updaterReply(c, uid));
    }

    /** The configured Updater, with updaterUID set to the caller's uid (marshalled under lock). */
    private byte[] updaterReply(ControllerConfig c, String uid) {
        synchronized (c) {
            c.updater.setUpdaterUID(uid);
            return owner.xml().write(new NfiRestMessage(c.updater));
        }
    }

    private void subscribe(ChannelHandlerContext ctx, FullHttpRequest req, String uid) {
        if (!"websocket".equalsIgnoreCase(req.headers().get(HttpHeaderNames.UPGRADE))) {
            replyError(ctx, req, 501, "Only the websocket transport is served");
            return;
        }
        String url = "wss://" + req.headers().get(HttpHeaderNames.HOST) + new QueryStringDecoder(req.uri()).path();
        handshaker = new WebSocketServerHandshakerFactory(url, null, true, ControllerStandIn.MAX_CONTENT)
                .newHandshaker(req);
        if (handshaker == null) {
            WebSocketServerHandshakerFactory.sendUnsupportedVersionResponse(ctx.channel());
            return;
        }
        wsUid = uid;
        handshaker.handshake(ctx.channel(), req).addListener(f -> {
            if (f.isSuccess()) {
                owner.subscribed(ctx.channel(), uid);
            } else {
                owner.log("WebSocket handshake of " + uid + " failed: " + f.cause());
            }
        });
    }

    private void handleFrame(ChannelHandlerContext ctx, WebSocketFrame frame) {
        if (frame instanceof CloseWebSocketFrame close) {
            handshaker.close(ctx.channel(), close.retain());
        } else if (frame instanceof PingWebSocketFrame) {
            ctx.writeAndFlush(new PongWebSocketFrame(frame.content().retain()));
        } else if (frame instanceof TextWebSocketFrame text) {
            owner.log("WebSocket text from " + wsUid + ": " + text.text());
        }
    }

    private void adminTask(ChannelHandlerContext ctx, FullHttpRequest req) {
        if (!req.method().equals(HttpMethod.POST)) {
            replyText(ctx, req, HttpResponseStatus.METHOD_NOT_ALLOWED, "POST one task content XML");
            return;
        }
        try {
            long taskId = owner.pushTask(req.content().toString(StandardCharsets.UTF_8));
            replyText(ctx, req, HttpResponseStatus.OK, String.valueOf(taskId));
        } catch (IllegalArgumentException e) {
            owner.log("Admin task refused: " + e.getMessage());
            replyText(ctx, req, HttpResponseStatus.BAD_REQUEST, e.getMessage());
        } catch (IllegalStateException e) {
            owner.log("Admin task not sent: no subscriber");
            replyText(ctx, req, HttpResponseStatus.CONFLICT, "No subscriber");
        }
    }

    private void saveMultipart(ChannelHandlerContext ctx, FullHttpRequest req, String part, String kind, String ext,
            String uid) throws IOException {
        HttpPostRequestDecoder decoder = new HttpPostRequestDecoder(new DefaultHttpDataFactory(false), req);
        try {
            for (InterfaceHttpData d : decoder.getBodyHttpDatas()) {
                if (d instanceof HttpData data && part.equals(d.getName())) {
                    owner.save(kind, ext, uid, data.get(), false);
                    reply(ctx, req, HttpResponseStatus.NO_CONTENT, null, new byte[0]);
                    return;
                }
            }
        } finally {
            decoder.destroy();
        }
        replyError(ctx, req, 400, "No multipart part \"" + part + "\"");
    }

    private void saveXml(ChannelHandlerContext ctx, FullHttpRequest req, String kind, String uid, int status)
            throws IOException {
        owner.save(kind, "xml", uid, ByteBufUtil.getBytes(req.content()), true);
        reply(ctx, req, HttpResponseStatus.valueOf(status), null, new byte[0]);
    }

    private void replyXml(ChannelHandlerContext ctx, FullHttpRequest req, Object content) {
        reply(ctx, req, HttpResponseStatus.OK, XML, owner.xml().write(new NfiRestMessage(content)));
    }

    private void replyError(ChannelHandlerContext ctx, FullHttpRequest req, int code, String message) {
        reply(ctx, req, HttpResponseStatus.valueOf(code), XML,
                owner.xml().write(new NfiRestMessage(new ExceptionElement(code, message))));
    }

    private void replyText(ChannelHandlerContext ctx, FullHttpRequest req, HttpResponseStatus status, String text) {
        reply(ctx, req, status, "text/plain; charset=UTF-8", (text + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /** headers: name, value, name, value ... */
    private void reply(ChannelHandlerContext ctx, FullHttpRequest req, HttpResponseStatus status, String type,
            byte[] body, String... headers) {
        FullHttpResponse res = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, Unpooled.wrappedBuffer(body));
        if (type != null) {
            res.headers().set(HttpHeaderNames.CONTENT_TYPE, type);
        }
        for (int i = 0; i + 1 < headers.length; i += 2) {
            res.headers().add(headers[i], headers[i + 1]);
        }
        if (status.code() != 204) {
            HttpUtil.setContentLength(res, body.length);
        }
        boolean keepAlive = HttpUtil.isKeepAlive(req);
        HttpUtil.setKeepAlive(res, keepAlive);
        ChannelFuture f = ctx.writeAndFlush(res);
        if (!keepAlive) {
            f.addListener(ChannelFutureListener.CLOSE);
        }
    }
}
