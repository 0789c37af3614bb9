/*
 * Builds the pipeline for each TlsClient channel: traffic logging, TLS with a 30 second handshake
 * timeout, write and idle timeouts, and last the TlsClientHandler named smgwClient. That handler
 * later replaces itself with the connection handler. Inbound bytes pass the TLS handler first, so
 * every handler after it sees only decrypted data.
 */
package de.ixsavel.stb.connector;

import com.google.common.eventbus.EventBus;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.handler.timeout.WriteTimeoutHandler;

import java.util.concurrent.TimeUnit;

import javax.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Initializer to set up the pipeline of the TLS client channels
 *
 */
public class TlsClientInitializer extends ChannelInitializer<SocketChannel> {

    private static final Logger log = LoggerFactory.getLogger(TlsClientInitializer.class);

    /**
     * One value of 30 seconds serves as the handshake timeout, the write timeout and the
     * writer-idle time; the reader-idle time is twice that, 60 seconds.
     */
    private static final int HANDSHAKE_TIMEOUT = 30;

    private final SslContext sslCtx;

    private EventBus eventBus;

    private final ChannelHandlerFactory channelHandlerFactory;

    public TlsClientInitializer(ChannelHandlerFactory channelHandlerFactory, SslContext sslCtx, EventBus eventBus) {
        this.channelHandlerFactory = channelHandlerFactory;
        this.sslCtx = sslCtx;
        this.eventBus = eventBus;
    }


    @Override
    public void initChannel(SocketChannel ch) {
        // Placed first, so it logs the raw, still encrypted traffic at TRACE under the named
        // logger.
        ch.pipeline().addLast("logger", new LoggingHandler("de.ixsavel.stb.connector.LoggerNet", LogLevel.TRACE));
        ch.pipeline().addLast("tls", buildSslHandler(ch));
        ch.pipeline().addLast("writeTimeoutHandler", new WriteTimeoutHandler(HANDSHAKE_TIMEOUT));
        // All-idle is 0, which turns that check off; this handler only fires idle events, and
        // later handlers must act on them.
        ch.pipeline().addLast("idleStateHandler", new IdleStateHandler(2*HANDSHAKE_TIMEOUT, HANDSHAKE_TIMEOUT, 0));
        // TlsClientHandler looks up the name smgwClient to insert its replacement and remove
        // itself.
        ch.pipeline().addLast("smgwClient", new TlsClientHandler(channelHandlerFactory, eventBus));
    }

    /**
     * Creates the TLS handler
     */
    private SslHandler buildSslHandler(Channel ch) {

        // A new SslHandler is made per channel from the shared context, since each SslHandler
        // holds the state of one TLS session.
        SslHandler sslHandler = sslCtx.newHandler(ch.alloc());
        sslHandler.setHandshakeTimeout(HANDSHAKE_TIMEOUT, TimeUnit.SECONDS);

        // The listener only logs; at debug level it also logs the first certificate of the peer
        // chain.
        sslHandler.handshakeFuture().addListener(future -> {
            if (future.isSuccess()) {
                log.info("TLS Handshake complete, status: {}", sslHandler.engine().getHandshakeStatus());
                if(log.isDebugEnabled()) {
                	X509Certificate[] certificates = sslHandler.engine().getSession().getPeerCertificateChain();
                	if (certificates.length > 0)
                		log.debug("TLS certificate of the Cloud {}", certificates[0]);
                }
            } else {
                log.info("TLS Handshake failed, close the connection");
            }
        });
        
        return sslHandler;
    }
}
