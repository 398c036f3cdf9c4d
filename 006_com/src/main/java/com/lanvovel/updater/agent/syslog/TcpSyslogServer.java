/*
 * Runs a Netty syslog listener on one TCP port, optionally wrapped in TLS, and passes each decoded
 * message with its receive time to the consumer. start() binds a single NioEventLoopGroup, and
 * each accepted channel gets a pipeline of read timeout, optional SSL, SyslogDecoder and
 * SyslogHandler. setReadTimeoutSec and configureTls change settings on the fly. The first swaps
 * the "timeout" handler in every open channel. The second stops the server and restarts it with a
 * new SslContext. start(), stop(), configureTls and the timeout swap all synchronize on the
 * server, so the channel group and worker group are never replaced while being used.
 */
package com.lanvovel.updater.agent.syslog;

import com.google.common.net.InetAddresses;
import com.lanvovel.nf2sl.service.exception.NfiException;
import com.lanvovel.nf2sl.service.util.CertificateUtils;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.ssl.SslHandshakeCompletionEvent;
import io.netty.handler.timeout.ReadTimeoutException;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TcpSyslogServer implements ISyslogServer {
    private final static Log log = LogFactory.getLog(TcpSyslogServer.class);

    public static final int TCP_SYSLOG_MSG_LENGTH = 8 * 1024;
    private final static long CHANNEL_TIMEOUT_SEC = TimeUnit.MINUTES.toSeconds(5);
    private final static int BACKLOG = 128;
    private final static String TIMEOUT_HANDLER_NAME = "timeout";

    private final ISyslogMessageConsumer syslogConsumer;
    private final int port;
    /**
     * Atomic so setReadTimeoutSec can publish a new value that channels accepted later read
     * through getReadTimeoutHandler without holding the lock.
     */
    private final AtomicLong readTimeoutSec = new AtomicLong(CHANNEL_TIMEOUT_SEC);

    private EventLoopGroup workerGroup;
    private ChannelGroup channels;
    /**
     * Volatile because initChannel runs on event-loop threads and reads whatever context
     * configureTls last set; null means plain TCP.
     */
    private volatile SslContext sslCtx;

    private volatile boolean active;

    /**
     *
     * @param syslogConsumer - syslog message consumer
     * @param port - TCP port
     */
    public TcpSyslogServer(ISyslogMessageConsumer syslogConsumer, int port) {
        this.syslogConsumer = syslogConsumer;
        this.port = port;
    }

    /**
     *
     * @param timeout - read timeout (sec.)
     */
    public void setReadTimeoutSec(long timeout) {
        // The new value is stored even when the server is inactive, so the next start() uses it.
        // Open channels are updated only when the server is active and the value actually changed.
        long oldValue = readTimeoutSec.getAndSet(timeout);
        if (active && oldValue != timeout) {
            synchronized (this) {
                if (channels != null) {
                    int cnt = 0;
                    for (Channel ch : channels) {
                        try {
                            // Replaces the handler under the same name so a later change can find
                            // it again; a fresh ReadTimeoutHandler restarts that channel's idle
                            // clock with the new period.
                            ch.pipeline().replace(TIMEOUT_HANDLER_NAME, TIMEOUT_HANDLER_NAME, getReadTimeoutHandler());
                            cnt++;
                        } catch (Exception e) {
                            log.warn("Timeout handler replace failed for " + ch, e);
                        }
                    }
                    log.info("Timeout is changed for " + cnt + " channel(s): " + timeout + "s");
                }
            }
        }
    }

    /**
     *
     * @param sslContextBuilder - SSL context builder or null
     * @param clientCerts - PEM certificates
     */
    public synchronized void configureTls(SslContextBuilder sslContextBuilder, Collection<String> clientCerts) {
        // Remembers whether the server was running, because stop() clears the flag and only a
        // running server should be restarted.
        final boolean active = this.active;
        stop();
        if (sslContextBuilder == null) {
            log.info(port + ": no ssl");
            sslCtx = null;
            if (active) {
                start();
            }
        } else {
            try {
                Collection<X509Certificate> certs = CertificateUtils.readPemCertificates(clientCerts);
                if (log.isInfoEnabled()) {
                    final StringBuilder buf = new StringBuilder();
                    buf.append(port).append(": ssl client certs, total ").append(certs.size());
                    for (X509Certificate c : certs) {
                        buf.append('\n');
                        CertificateUtils.formatCert(buf, c);
                    }
                    log.info(buf);
                }
                // An empty certificate list switches client authentication off; otherwise clients
                // must present a certificate signed by or matching one of these. For example, two
                // PEM entries give REQUIRE with a trust manager holding both.
                sslCtx = sslContextBuilder.clientAuth(certs.isEmpty() ? ClientAuth.NONE : ClientAuth.REQUIRE)
                                          .trustManager(certs)
                                          .build();
            } catch (Throwable t) {
                throw new NfiException("TLS configuration failed: " + t, t);
            } finally {
                // Runs on failure too. A failed build leaves sslCtx at its previous value, so the
                // server comes back with the old TLS setup before the NfiException propagates.
                if (active) {
                    start();
                }
            }
        }
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public synchronized void start() {
        try {
            // One group serves both the accepting socket and the accepted connections.
            workerGroup = new NioEventLoopGroup();
            channels = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
            ServerBootstrap b = new ServerBootstrap()
                    .group(workerGroup)
                    .channel(NioServerSocketChannel.class)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        public void initChannel(SocketChannel ch) {
                            String id = channelToId(ch);
                            // Reads the volatile once so the "(tls)" tag and the SSL handler come
                            // from the same context even if configureTls runs concurrently.
                            final SslContext sslCtx = TcpSyslogServer.this.sslCtx;
                            if (sslCtx != null) {
                              id += "(tls)";
                              if (log.isDebugEnabled()) {
                                  log.debug(id + ": new connection");
                              }
                            } else {
                                log.info(id + ": Accept connection");
                            }

                            // Adding the channel to the group lets setReadTimeoutSec reach it and
                            // stop() close it; the group drops the channel on its own when it
                            // closes.
                            channels.add(ch);
                            // The timeout sits ahead of SSL, so it measures raw bytes arriving,
                            // including a stalled handshake. The name "timeout" is what
                            // setReadTimeoutSec replaces.
                            ch.pipeline().addLast(TIMEOUT_HANDLER_NAME, getReadTimeoutHandler());
                            if (sslCtx != null) {
                                // The name "ssl" is what userEventTriggered looks up to read the
                                // session after the handshake.
                                ch.pipeline().addLast("ssl", sslCtx.newHandler(ch.alloc()));
                            }

                            ch.pipeline().addLast(new SyslogDecoder(id), new SyslogHandler(id));
                            if (log.isDebugEnabled()) {
                                log.debug(id + ": channel initialized: " + ch.pipeline().names());
                            }
                        }
                    })
                    .option(ChannelOption.SO_BACKLOG, BACKLOG)
                    .childOption(ChannelOption.SO_KEEPALIVE, true);

            // Waits for the bind to finish so a busy or forbidden port is reported here rather
            // than later on an event-loop thread.
            ChannelFuture f = b.bind(port).await();
            if (f.cause() != null) {
                throw f.cause();
            }

            active = true;
            log.info(String.format("%s Syslog server is started on %s", sslCtx != null ? "TLS" : "TCP", f.channel().localAddress()));
        } catch (Throwable t) {
            // Releases the half-built worker group and channel group before wrapping the failure,
            // leaving the server inactive.
            stop();
            throw new NfiException("TCP Syslog Input can not be started, port " + port, t);
        }
    }

    @Override
    public synchronized void stop() {
        // Clearing the flag first makes decoders stop their loops and lets exception handlers log
        // at debug instead of warn during shutdown.
        active = false;
        if (workerGroup != null) {
            try {
                // Waits at most 30 seconds; on timeout or interrupt the failure is only logged at
                // debug and the reference is still cleared.
                workerGroup.shutdownGracefully().await(30, TimeUnit.SECONDS);
                log.info(port + ": worker group closed");
            } catch (Throwable t) {
                if (log.isDebugEnabled()) {
                    log.debug(port + ": worker group shutdown failed: " + t);
                }
            } finally {
                workerGroup = null;
            }
        }
        if (channels != null) {
            try {
                channels.close();
            } catch (Throwable t) {
                if (log.isDebugEnabled()) {
                    log.debug(port + ": channels close failed: " + t);
                }
            } finally {
                channels = null;
            }
        }
    }

    private ChannelHandler getReadTimeoutHandler() {
        return new ReadTimeoutHandler(readTimeoutSec.get(), TimeUnit.SECONDS);
    }

    private class SyslogHandler extends ChannelInboundHandlerAdapter {
        private final String id;

        public SyslogHandler(String id) {
            this.id = id;
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg)  {
            // A consumer failure is logged and swallowed, so one bad message does not close the
            // connection. The message is then forwarded down the pipeline.
            if (msg != null) {
                try {
                    syslogConsumer.accept(System.currentTimeMillis(), (String) msg);
                } catch (Exception e) {
                    if (log.isDebugEnabled()) {
                        log.debug(id + ": syslog processing failed: " + e + (log.isTraceEnabled() ? "" : "\n" + msg));
                    }
                }
            }
            ctx.fireChannelRead(msg);
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            // The connection is closed for any error. Errors seen after stop() are expected from
            // the shutdown and are logged only at debug.
            ctx.close();
            if (active) {
                log.warn(id + ": syslog error", cause);
            } else if (log.isDebugEnabled()) {
                log.debug(id + ": syslog read error", cause);
            }
        }
    }

    private class SyslogDecoder extends ByteToMessageDecoder {
        /**
         * One buffer per connection is reused for every frame. Its size, TCP_SYSLOG_MSG_LENGTH,
         * caps a message at 8192 bytes including any restored '<'.
         */
        private final byte[] msgBuf = new byte[TCP_SYSLOG_MSG_LENGTH];
        private final String id;

        /**
         * Set false by exceptionCaught so bytes already buffered are not decoded after the channel
         * is being closed.
         */
        private volatile boolean opened = true;

        public SyslogDecoder(String id) {
            this.id = id;
        }

        @Override
        public void channelUnregistered(ChannelHandlerContext ctx) {
            log.info(id + ": Close connection");
            ctx.fireChannelUnregistered();
        }

        @Override
        protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
            // The first byte selects the framing: a digit starts an octet count, '<' starts a
            // newline-terminated message, and stray LF or NUL bytes between frames are skipped.
            while (active && opened && in.isReadable()) {
                // The mark covers the first byte as well, so an incomplete frame rewinds fully.
                // ByteToMessageDecoder calls decode again when more bytes arrive.
                in.markReaderIndex();
                byte c = in.readByte();
                String msg;
                if (isDigit(c)) {
                    msg = readOctetCountingFrame(in, c);
                } else if (c == '<') {
                    msg = readNonTransparentFrame(in);
                } else if (isSyslogTrailer(c)) {
                    continue;
                } else {
                    throw new SyslogFormatException(
                            "Invalid TCP syslog message framing format: first octet is 0x"
                            + toHex(c) + ", expect digit or '<'");
                }

                if (msg == null) {
                    in.resetReaderIndex();
                    break;
                }
                if (log.isTraceEnabled()) {
                    log.trace(id + ": " + msg);
                }
                out.add(msg);
            }
        }

        //Octet Counting Framing
        private String readOctetCountingFrame(ByteBuf in, byte c) throws SyslogFormatException {
            int length = 0;
            do {
                // For an ASCII digit, the low four bits give its value. For example, "123 " builds
                // 1, 12, 123. A leading '0' yields 0 and is rejected, and the running value is
                // checked after every digit, so it cannot exceed 8192 or overflow.
                length = length * 10 + (c & 0xf);
                if (length <= 0 || length > msgBuf.length) {
                    throw new SyslogFormatException("Invalid TCP syslog message length: " + length);
                }
                // No byte after the digits yet means the count or separator is still in flight, so
                // return null and let decode rewind.
                if (!in.isReadable()) {
                    return null;
                }
            } while (isDigit(c = in.readByte()));
            if (c != ' ') {
                throw new SyslogFormatException(
                        "Invalid TCP syslog message separator: 0x" + toHex(c));
            }

            // Waits until the whole frame body is buffered; a partial body returns null and the
            // count is reparsed next time.
            if (in.readableBytes() >= length) {
                if (log.isTraceEnabled()) {
                    log.trace(id + ": reading " + length + " syslog octets...");
                }
                in.readBytes(msgBuf, 0, length);
                return new String(msgBuf, 0, length, StandardCharsets.UTF_8);
            }
            return null;
        }

        //Non-Transparent-Framing
        private String readNonTransparentFrame(ByteBuf in) throws SyslogFormatException {
            if (log.isTraceEnabled()) {
                log.trace(id + ": reading non transparent frame...");
            }
            // Returns the absolute index of the first LF or NUL, or -1 when no terminator has
            // arrived yet.
            int i = in.forEachByte(b -> !isSyslogTrailer(b));
            if (i < 0) {
                // Without a terminator, the frame is rejected once the buffered bytes can no
                // longer fit with the '<', rather than waiting forever.
                if (in.readableBytes() > msgBuf.length - 1) {
                    throw new SyslogFormatException("Non transparent framing syslog message is too long");
                }
                return null;
            }
            // The length excludes the already consumed '<'. For "<34>hi\n", the bytes after '<'
            // are "34>hi\n", so the length is 5, the message is the 6 bytes "<34>hi", and the
            // newline is skipped.
            int length = i - in.readerIndex();
            if (length > msgBuf.length - 1) {
                throw new SyslogFormatException(
                        "Non transparent framing syslog message is too long: " + length);
            }
            if (length > 0) {
                // Restores the '<' that decode consumed when choosing this framing.
                msgBuf[0] = '<';
                in.readBytes(msgBuf, 1, length);
                if (log.isTraceEnabled()) {
                    log.trace(id + ": read " + (length + 1) + " bytes before separator 0x" + toHex(in.getByte(i)));
                }
                in.skipBytes(1);
                return new String(msgBuf, 0, length + 1, StandardCharsets.UTF_8);
            }
            // A '<' followed directly by a terminator is an empty message and is rejected.
            throw new SyslogFormatException("Invalid syslog message: '<'");
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            opened = false;
            ctx.close();
            if (active) {
                if (cause instanceof ReadTimeoutException) {
                    log.warn(id + ": connection read timeout");
                } else if (cause.getCause() instanceof SSLException) {
                    if (log.isTraceEnabled()) {
                        log.trace(id + ": ssl error", cause.getCause());
                    } else if (log.isDebugEnabled()) {
                        log.debug(id + ": ssl error: " + cause.getCause());
                    }
                } else if (log.isDebugEnabled()) {
                    log.warn(id + ": connection error", cause);
                } else {
                    log.warn(id + ": connection error: " + cause);
                }
            } else if (log.isDebugEnabled()) {
                log.debug(id + ": connection read error", cause);
            }
        }

        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
            // Passes the event on first so later handlers still see it, and then logs only
            // successful handshakes.
            super.userEventTriggered(ctx, evt);
            if (evt == SslHandshakeCompletionEvent.SUCCESS
                && log.isInfoEnabled()) {
                final SslHandler h = (SslHandler)ctx.channel().pipeline().get("ssl");
                if (h != null) {
                    try {
                        SSLSession s = h.engine().getSession();
                        // When the client presented no certificate, as with ClientAuth.NONE, this
                        // throws and the catch below logs a warning instead of the accept line.
                        Certificate[] certs = s.getPeerCertificates();
                        final StringBuilder buf = new StringBuilder();
                        buf.append(id).append(": Accept connection: ").append(s.getProtocol());
                        if (log.isDebugEnabled()) {
                            buf.append(' ').append(s.getCipherSuite());
                        }

                        for (Certificate c : certs) {
                            buf.append("\nSHA1: ").append(CertificateUtils.sha1(c));
                        }
                        log.info(buf);
                    } catch (Throwable e) {
                        log.warn(id + ": ssl certificate info failed: " + e);
                    }
                }
            }
        }
    }

    private static boolean isDigit(byte c) {
        return c >= '0' && c <= '9';
    }

    private static boolean isSyslogTrailer(byte c) {
        // Both LF and NUL end a non-transparent frame, and both are skipped between frames.
        return c == '\n' || c == '\0';
    }

    private static String toHex(byte c) {
        // Converts the byte as unsigned so 0xFF prints as "ff" rather than a sign-extended value.
        return Integer.toHexString(Byte.toUnsignedInt(c));
    }

    private String channelToId(SocketChannel ch) {
        StringBuilder id = new StringBuilder().append(port).append(':');
        try {
            final InetSocketAddress addr = ch.remoteAddress();
            id.append(InetAddresses.toAddrString(addr.getAddress())).append(':').append(addr.getPort());
        } catch (Exception e) {
            log.warn(port + ": Get remote address failed: " + e);
            id.append(ch.id().asShortText());
        }
        return id.toString();
    }
}
