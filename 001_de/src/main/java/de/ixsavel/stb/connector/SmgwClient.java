/*
 * Keeps a client TLS connection open to the gateway address named in a communication profile,
 * re-establishing it until shut down. The constructor builds the TLS context and a bootstrap whose
 * pipeline comes from SmgwClientInitializer. run starts connect, which on success stores the
 * channel, posts CONNECTED and adds a close listener. On failure or on close, connect schedules
 * another attempt after the retry wait, and a close also posts DISCONNECT. shutDown sets a flag
 * that stops this rescheduling before it closes the channel and the event loop group.
 */
package de.ixsavel.stb.connector;

import com.google.common.eventbus.EventBus;

import de.ixsavel.stb.api.CertificateType;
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

import java.net.URI;
import java.net.URISyntaxException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmgwClient implements SmgwClientBase {

    private static final Logger logger = LoggerFactory.getLogger(SmgwClient.class);

    private final EventLoopGroup group;

    private final Bootstrap bs;
    /**
     * Counts failed attempts since the last success and is reset on each successful connect. It
     * appears only in log output, so it does not limit retries.
     */
    private AtomicInteger numberOfReconnects;
    private final EventBus eventBus;
    /**
     * The wait in seconds before each reconnect, taken from the profile's retry wait.
     */
    private final int reconnectTimeout;
    private boolean connected;
    private boolean shuttingDown;
    private Channel channel;


    /**
     * It uses the same key name as the frame codecs, so Netty returns one shared key and all of
     * them see a single attribute per channel.
     */
    private final AttributeKey<Socks5TlsState> tlsStateKey = AttributeKey.valueOf("tlsStateKey");


    private boolean isControlChannel;



    public SmgwClient(EventBus eventBus,
                      CommunicationProfile communicationProfile,
                      CertificateManager certificateManager,
                      ApplicationConfig config,
                      boolean isControlChannel,
                      ChannelHandlerFactory channelHandler) throws SSLException {
        this.group = new NioEventLoopGroup();
        this.bs = new Bootstrap();
        this.numberOfReconnects = new AtomicInteger(0);
        this.eventBus = eventBus;
        this.reconnectTimeout =  communicationProfile.getConRetryWait();
        this.isControlChannel = isControlChannel;


        X509Certificate certificate = certificateManager.getCertificate(CertificateType.STB, communicationProfile.getLocalTlsCert());
        PrivateKey privateKey = certificateManager.getKeyCertificate(communicationProfile.getLocalTlsCert());
        logger.debug("Will use the TLS certificate {} for the connection to the SMGW", certificate);


        List<X509Certificate> smgwCerts;
        // With auto-detection every SMGW root certificate is trusted; otherwise only the one
        // configured SMGW certificate is. The list goes into SmgwTrustManagerFactory together with
        // the config's authenticate setting.
        if(communicationProfile.getAutoDetectSmgwTlsCert()) {
            // use all SMGW root certificates to build the ssl context
            smgwCerts = certificateManager.getSmgwRootCertificates();
        } else {
            smgwCerts = Collections.singletonList(certificateManager.getCertificate(CertificateType.SMGW, communicationProfile.getSmgwTlsCert()));
        }


        TrustManagerFactory trustManagerFactory = new SmgwTrustManagerFactory(smgwCerts, certificateManager, config.certSmgwAuthenticate());



        // The context presents the STB certificate and key, checks the peer through the factory
        // above, limits the cipher suites to the configured ones and uses the JDK TLS
        // implementation.
        SslContext sslCtx = SslContextBuilder.forClient()
                .keyManager(privateKey, certificate)
                .trustManager(trustManagerFactory)
                .ciphers(config.cipherSuites())
                .sslProvider(SslProvider.JDK)
                .build();


        // The EMT ID is parsed as a URI only for the host and port handed to the initializer. A
        // syntax error is logged and leaves these defaults, and a URI without a port yields -1.
        String clsHost = "";
        int clsPort = 0;
        try {
            URI uri = new URI(communicationProfile.getEmtId());
            clsHost = uri.getHost();
            clsPort = uri.getPort();
        } catch (URISyntaxException e) {
            logger.error("No valid URI {}", communicationProfile.getEmtId(), e);
        }

        bs.group(group)
                .channel(NioSocketChannel.class)
                .remoteAddress(communicationProfile.getGwIpAddress(), communicationProfile.getGwIpPort())
                .option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.AUTO_READ, false)
                .option(ChannelOption.SO_KEEPALIVE, true)
                .handler(new SmgwClientInitializer(channelHandler, clsHost, clsPort, sslCtx, eventBus));
    }


    @Override
    public void run() {
        this.connect();
    }

    @Override
    public Future<?> shutDown() {
        logger.info("Shut down the connection");

        // Set before closing so that the close listener in connect sees it and does not schedule a
        // reconnect.
        this.shuttingDown = true;

        // An open channel is closed first; the group is shut down in any case.
        if (this.channel != null) {

            logger.info("Closing the channel");

            this.channel.close();
        }

        logger.info("Shutdown group");

        // A quiet period of 0 and a timeout of 1 second let the group stop almost at once; the
        // returned future completes when it has terminated.
        return this.group.shutdownGracefully(0, 1, TimeUnit.SECONDS);
    }


    private void connect() {


        logger.info("Will try to connect to {}", this.bs.config().remoteAddress());
        // Cleared before every attempt, so isConnected is false while a connect or reconnect is
        // pending.
        this.connected = false;

        final ChannelFuture connectFuture = this.bs.connect();
        connectFuture.addListener((ChannelFutureListener) future -> {

            // The loop is taken from this attempt's channel, so the retry can be scheduled on the
            // group even when the connect failed.
            final EventLoop loop = future.channel().eventLoop();

            if (future.isSuccess()) {
                this.channel = future.channel();
                this.connected = true;

                this.eventBus.post(new SmgwCommunicationEvent(EventType.CONNECTED));

                // reset reconnect counter
                this.numberOfReconnects.set(0);

                future.channel().closeFuture().addListener((ChannelFutureListener) channelCloseFuture -> {
                    logger.info("Channel closed shutdown in progress {}", this.shuttingDown);
                    // Clearing the field makes isConnected false and keeps shutDown from closing
                    // an already closed channel.
                    this.channel = null;
                    this.connected = false;
                    this.eventBus.post(new SmgwCommunicationEvent(EventType.DISCONNECT));
                    // A close caused by shutDown finds shuttingDown set and ends the cycle; any
                    // other close schedules a new connect after reconnectTimeout seconds.
                    if (!this.shuttingDown) {
                        loop.schedule(() -> {
                            logger.info("Channel closed, try reconnect {}", this.numberOfReconnects);
                            this.connect();
                        }, reconnectTimeout, TimeUnit.SECONDS);
                    }
                });

            } else {
                this.numberOfReconnects.incrementAndGet();

                // reconnect after the configured retry wait time.
                if(!this.shuttingDown) {
                    loop.schedule(() -> {
                        logger.info("No connection, try reconnect {}", this.numberOfReconnects);
                        this.connect();
                    }, reconnectTimeout, TimeUnit.SECONDS);
                }
            }
        });
    }


    @Override
    public boolean isConnected() {
        // All three conditions must hold: the connect succeeded, the channel has not closed since,
        // and its TLS state attribute equals DATA. A missing state counts as not connected.
        return this.connected && this.channel != null && this.channel.attr(this.tlsStateKey).get() == Socks5TlsState.DATA;
    }

    @Override
    public boolean isControlChannel() {
        return isControlChannel;
    }
}
