/*
 * Runs BMP servers and clients on event loops it owns. The constructor picks epoll or NIO groups;
 * createServer binds a server bootstrap on the boss and worker groups; createClient connects a
 * client bootstrap on the worker group. connect and reconnect form a loop: a successful connect
 * hooks reconnect onto the channel's close, a failed one calls reconnect directly, and reconnect
 * schedules the next connect after clientReconnectDelay ms. The volatile closing flag, set by
 * beforeClose or close, ends the loop, and close then shuts down the worker group before the boss
 * group.
 */
package com.lanvovel.updater.agent.bgp.bmp;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.epoll.Epoll;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;

import java.net.InetSocketAddress;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.opendaylight.protocol.bmp.api.BmpSessionFactory;
import org.opendaylight.protocol.bmp.api.BmpSessionListenerFactory;
import org.opendaylight.protocol.bmp.impl.BmpDispatcherUtil;
import org.opendaylight.protocol.bmp.impl.BmpHandlerFactory;
import org.opendaylight.protocol.bmp.spi.registry.BmpMessageRegistry;
import org.opendaylight.protocol.concepts.KeyMapping;

/**
 * The agent's BMP dispatcher. It owns its event loops (epoll where available, which TCP-MD5
 * needs), binds servers and connects clients through bgpcep's bootstraps, and connects a client
 * again at a fixed delay after a failed connect or a closed session, until beforeClose.
 */
public class BmpDispatcherImpl implements AutoCloseable {

    private static final Log log = LogFactory.getLog(BmpDispatcherImpl.class);

    /**
     * CONNECT_TIMEOUT is in milliseconds per client connect; SHUTDOWN_TIMEOUT is in seconds for
     * each group's graceful shutdown.
     */
    private static final int CONNECT_TIMEOUT = 5000;
    private static final long SHUTDOWN_TIMEOUT = 10;

    private final BmpHandlerFactory handlerFactory;
    private final BmpSessionFactory sessionFactory;
    private final int clientReconnectDelay;
    private final EventLoopGroup bossGroup;
    private final EventLoopGroup workerGroup;
    /**
     * closing is written by the caller's thread and read on event loop threads, hence volatile; it
     * is only ever set to true.
     */
    private volatile boolean closing;

    public BmpDispatcherImpl(BmpMessageRegistry registry, BmpSessionFactory sessionFactory, int clientReconnectDelay) {
        this.handlerFactory = new BmpHandlerFactory(registry);
        this.sessionFactory = sessionFactory;
        this.clientReconnectDelay = clientReconnectDelay;
        // bgpcep's bootstraps pick epoll channels whenever epoll is available, so the loops must match
        if (Epoll.isAvailable()) {
            // A single boss thread serves the server's accepts, while the worker group uses
            // Netty's default thread count.
            bossGroup = new EpollEventLoopGroup(1);
            workerGroup = new EpollEventLoopGroup();
        } else {
            bossGroup = new NioEventLoopGroup(1);
            workerGroup = new NioEventLoopGroup();
        }
    }

    public ChannelFuture createServer(InetSocketAddress address, BmpSessionListenerFactory listenerFactory,
                                      KeyMapping keys) {
        // The bind is not awaited: the log line is written and the future returned before the bind
        // has succeeded or failed.
        ChannelFuture future = BmpDispatcherUtil.createServerBootstrap(sessionFactory, handlerFactory, listenerFactory,
            BmpDispatcherUtil::createChannelWithDecoder, bossGroup, workerGroup, keys).bind(address);
        log.info("BMP server on " + address);
        return future;
    }

    /**
     * Returns the first connect; later connects of the same client are made here in the
     * background.
     */
    public ChannelFuture createClient(InetSocketAddress address, BmpSessionListenerFactory listenerFactory,
                                      KeyMapping keys) {
        Bootstrap bootstrap = BmpDispatcherUtil.createClientBootstrap(sessionFactory, handlerFactory,
            BmpDispatcherUtil::createChannelWithDecoder, listenerFactory, address, workerGroup, CONNECT_TIMEOUT, keys);
        log.info("BMP client to " + address);
        return connect(bootstrap, address);
    }

    private ChannelFuture connect(Bootstrap bootstrap, InetSocketAddress address) {
        ChannelFuture future = bootstrap.connect();
        // The listener runs when the connect completes. On success it waits for that channel to
        // close; on failure it schedules a retry. A cancelled connect does neither, which ends
        // this client's loop.
        future.addListener((ChannelFutureListener) f -> {
            if (f.isSuccess()) {
                // Every session end, whether the device or this side closed it, leads to
                // reconnect; that is why beforeClose must run before channels are closed on
                // purpose.
                f.channel().closeFuture().addListener((ChannelFutureListener) c -> reconnect(bootstrap, address));
            } else if (!f.isCancelled()) {
                log.info("BMP device " + address + " connect failed: " + f.cause());
                reconnect(bootstrap, address);
            }
        });
        return future;
    }

    private void reconnect(Bootstrap bootstrap, InetSocketAddress address) {
        // closing is checked here and again when the scheduled task runs, because beforeClose may
        // be called during the delay.
        if (closing) {
            return;
        }
        log.info("BMP device " + address + ": next connect in " + clientReconnectDelay + " ms");
        try {
            // schedule throws RejectedExecutionException once the worker group is shutting down;
            // that ends this client's loop with a debug line.
            workerGroup.schedule(() -> {
                if (!closing) {
                    connect(bootstrap, address);
                }
            }, clientReconnectDelay, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            log.debug("BMP device " + address + ": no reconnect, the dispatcher is closed");
        }
    }

    /**
     * Stops the reconnects, so that closing the channels does not open new ones.
     */
    public void beforeClose() {
        closing = true;
    }

    @Override
    public void close() throws InterruptedException {
        // closing is set before the shutdown, so channel closes caused by the shutdown schedule no
        // reconnect. Each sync waits up to SHUTDOWN_TIMEOUT seconds with a zero quiet period.
        closing = true;
        workerGroup.shutdownGracefully(0, SHUTDOWN_TIMEOUT, TimeUnit.SECONDS).sync();
        bossGroup.shutdownGracefully(0, SHUTDOWN_TIMEOUT, TimeUnit.SECONDS).sync();
    }
}
