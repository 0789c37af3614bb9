/*
 * Keeps a TLS connection to the gateway for as long as the client runs, reconnecting whenever a
 * connect fails or the channel closes. The constructor builds the TLS context from the certificate
 * manager's key and trust manager factories. It also sets up a bootstrap whose
 * TlsClientInitializer receives the given handler factory. run starts connect. On both the failure
 * path and in the close listener, the next connect is scheduled on the channel's event loop after
 * the profile's retry wait, unless shuttingDown is set. shutDown sets that flag, closes any open
 * channel and shuts down the group.
 */
package de.ixsavel.stb.connector;

import com.google.common.eventbus.EventBus;

import de.ixsavel.stb.api.CommunicationProfile;
import de.ixsavel.stb.configuration.ApplicationConfig;
import de.ixsavel.stb.events.EventType;
import de.ixsavel.stb.events.SmgwCommunicationEvent;
import de.ixsavel.stb.services.CertificateManager;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoop;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslProvider;
import io.netty.util.AttributeKey;
import io.netty.util.concurrent.Future;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Netty Client to connect to the SMGW.
 * <p>
 * It uses of an TLS connection and without knowing the target address.
 */
public class TlsClient implements SmgwClientBase {

    private static final Logger logger = LoggerFactory.getLogger(TlsClient.class);

    private final EventLoopGroup group = new NioEventLoopGroup();

    private final Bootstrap bs = new Bootstrap();

    /**
     * Counts failed attempts since the last successful connect and is only written to the log;
     * there is no retry limit here.
     */
    private AtomicInteger numberOfReconnects = new AtomicInteger(0);

    private final EventBus eventBus;

    /**
     * Seconds to wait before each reconnect, taken from the profile's conRetryWait.
     */
    private final int reconnectTimeout;

    private boolean connected;
    private boolean shuttingDown;

    private Channel channel;

    /**
     * AttributeKey.valueOf returns the same key for the same name, so this reads the stage
     * TlsClientHandler stores under tlsStateKey.
     */
    private final AttributeKey<Socks5TlsState> tlsStateKey = AttributeKey.valueOf("tlsStateKey");

    /**
     * Creates a new client to connect to the SMGW over a TLS connection and without knowing the
     * target address
     *
     * @param eventBus           Guava event bus for publishing events
     * @param communicationProfile
     * @param certificateManager
     * @throws SSLException
     */
    public TlsClient(EventBus eventBus, CommunicationProfile communicationProfile, CertificateManager certificateManager,
        ApplicationConfig config, ChannelHandlerFactory channelHandler) throws SSLException {

        this.eventBus = eventBus;
        
        this.reconnectTimeout = communicationProfile.getConRetryWait();

        // The key and trust material come whole from the certificate manager; no certificate names
        // from the profile are used.
        TrustManagerFactory trustManagerFactory = certificateManager.getTlsClientTrustManagerFactory();
        
        KeyManagerFactory keyManagerFactory = certificateManager.getTlsClientKeyManagerFactory();
        
        final SslContext sslCtx = SslContextBuilder.forClient()
            .keyManager(keyManagerFactory)
            .trustManager(trustManagerFactory)
            .ciphers(config.cipherSuites())
            .sslProvider(SslProvider.JDK)
            .build();
        
        // AUTO_READ is off, so the handlers in the pipeline must call read() to receive data.
        bs.group(group)
            .channel(NioSocketChannel.class)
            .remoteAddress(communicationProfile.getGwIpAddress(), communicationProfile.getGwIpPort())
            .option(ChannelOption.TCP_NODELAY, true)
            .option(ChannelOption.AUTO_READ, false)
            .option(ChannelOption.SO_KEEPALIVE, true)
            .handler(new TlsClientInitializer(channelHandler, sslCtx, eventBus));
    }

    @Override
    public void run() {
        connect();
    }

    /**
     * Used to close this smgw client
     *
     * @return a promise of the shutdown event
     */
    @Override
    public Future<?> shutDown() {

        logger.info("Shut down the connection");
        // Set before the channel is closed so the close listener in connect sees it and schedules
        // no reconnect.
        shuttingDown = true;

        // An open channel is closed first; the group is shut down in any case.
        if (channel != null) {
            logger.info("Closing the channel");
            channel.close();
        }
        logger.info("Shutdown group");
        return group.shutdownGracefully(0, 1, TimeUnit.SECONDS);
    }

    private void connect() {
        logger.info("Will try to connect to {}", bs.config().remoteAddress());
        connected = false;
        ChannelFuture connectFuture = bs.connect();

        connectFuture.addListener((ChannelFutureListener) future -> {
            // Taken from this attempt's channel; the retry after a failure and the reconnect after
            // a close both run on this loop.
            EventLoop loop = future.channel().eventLoop();

            if (!future.isSuccess()) {
                numberOfReconnects.incrementAndGet();
                // Once shutdown is under way, a failed connect is not retried.
                if (!shuttingDown) {
                    loop.schedule(() -> {
                        logger.info("No connection, try reconnect {}", numberOfReconnects);
                        connect();
                    }, reconnectTimeout, TimeUnit.SECONDS);
                }
            } else {
                channel = future.channel();
                connected = true;
                eventBus.post(new SmgwCommunicationEvent(EventType.CONNECTED));
                numberOfReconnects.set(0);
                // Any close of the channel posts DISCONNECT and, outside shutdown, schedules a
                // fresh connect that builds a new channel and pipeline.
                future.channel().closeFuture().addListener((ChannelFutureListener) closeFuture -> {
                    logger.info("Channel closed shutdown in progress {}", shuttingDown);
                    channel = null;
                    connected = false;
                    eventBus.post(new SmgwCommunicationEvent(EventType.DISCONNECT));
                    if (!shuttingDown) {
                        loop.schedule(() -> {
                            logger.info("Channel closed, try reconnect {}", numberOfReconnects);
                            connect();
                        }, reconnectTimeout, TimeUnit.SECONDS);
                    }
                });
            }
        });
    }

    @Override
    public boolean isConnected() {
        // TlsClientHandler sets DATA when the channel becomes active, so this turns true once the
        // new pipeline is active.
        return connected && channel != null && channel.attr(tlsStateKey).get() == Socks5TlsState.DATA;
    }

	@Override
	public boolean isControlChannel() {
		// Marks this connection as the control channel, unlike SmgwUpdateClient.
		return true;
	}

}
