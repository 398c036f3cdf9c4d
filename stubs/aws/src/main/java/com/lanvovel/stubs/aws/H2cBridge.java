/*
 * A plain bridge, not an AWS service: the Kinesis client of the KCL (010_aws) speaks HTTP/2 without
 * TLS (prior knowledge), and kinesalite, the Kinesis stand-in, speaks HTTP/1.1 only. This listens on
 * a loopback port for HTTP/2 and hands each request as it is, headers and body, to the given
 * HTTP/1.1 server, and its answer back. Usage: H2cBridge --port=<port> --target=<URL>.
 */
package com.lanvovel.stubs.aws;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http2.Http2FrameCodecBuilder;
import io.netty.handler.codec.http2.Http2MultiplexHandler;
import io.netty.handler.codec.http2.Http2StreamFrameToHttpObjectCodec;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.Set;

public class H2cBridge {

    private static final Set<String> NOT_COPIED = Set.of("host", "content-length", "connection", "expect");

    private final String target;
    private final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private EventLoopGroup group;
    private Channel channel;

    public H2cBridge(String target) {
        this.target = target;
    }

    public static void main(String[] args) throws Exception {
        String port = args[0].substring(args[0].indexOf('=') + 1);
        String target = args[1].substring(args[1].indexOf('=') + 1);
        H2cBridge b = new H2cBridge(target).start(Integer.parseInt(port));
        System.out.println("HTTP/2 bridge on 127.0.0.1:" + b.getPort() + " to " + target);
    }

    public H2cBridge start(int port) throws InterruptedException {
        group = new NioEventLoopGroup(2);
        channel = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel ch) {
                        ch.pipeline().addLast(Http2FrameCodecBuilder.forServer().build(),
                                new Http2MultiplexHandler(new ChannelInitializer<Channel>() {
                                    @Override
                                    protected void initChannel(Channel stream) {
                                        stream.pipeline().addLast(new Http2StreamFrameToHttpObjectCodec(true),
                                                new HttpObjectAggregator(16 << 20), new Forward());
                                    }
                                }));
                    }
                })
                .bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port)).sync().channel();
        return this;
    }

    public int getPort() {
        return ((InetSocketAddress) channel.localAddress()).getPort();
    }

    public void stop() {
        channel.close();
        group.shutdownGracefully();
    }

    private class Forward extends SimpleChannelInboundHandler<FullHttpRequest> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest req) throws Exception {
            HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(target + req.uri()))
                    .method(req.method().name(), HttpRequest.BodyPublishers.ofByteArray(ByteBufUtil.getBytes(req.content())));
            for (Map.Entry<String, String> h : req.headers()) {
                if (!h.getKey().startsWith(":") && !NOT_COPIED.contains(h.getKey().toLowerCase())
                        && !h.getKey().toLowerCase().startsWith("x-http2")) {
                    b.header(h.getKey(), h.getValue());
                }
            }
            HttpResponse<byte[]> r = http.send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
            FullHttpResponse resp = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                    HttpResponseStatus.valueOf(r.statusCode()), Unpooled.wrappedBuffer(r.body()));
            r.headers().map().forEach((k, v) -> {
                if (!k.startsWith(":") && !NOT_COPIED.contains(k.toLowerCase()) && !k.equalsIgnoreCase("transfer-encoding")) {
                    resp.headers().add(k, v);
                }
            });
            resp.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, r.body().length);
            ctx.writeAndFlush(resp);
        }
    }
}
