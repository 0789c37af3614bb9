/*
 * Opens one TCP connection, with TLS when the profile URL's scheme is https, to the host and port
 * taken from the communication profile's URL. It hands that connection to UpdateDownloadHandler,
 * which performs the actual downloads. The constructor only configures the Bootstrap, and run()
 * makes the first connect attempt. Failed attempts are rescheduled on the event loop until the
 * retry count runs out, and then an ERROR UpdateResponseEvent is posted. Connection state is
 * published through the connected flag and as CONNECTED/DISCONNECT events on the EventBus, and
 * shutDown closes any open channel and stops the event loop group.
 */
package de.ixsavel.stb.connector;

import com.google.common.eventbus.EventBus;

import de.ixsavel.stb.api.CommunicationProfile;
import de.ixsavel.stb.configuration.ApplicationConfig;
import de.ixsavel.stb.events.EventType;
import de.ixsavel.stb.events.SmgwCommunicationEvent;
import de.ixsavel.stb.events.update.UpdateRequestEvent;
import de.ixsavel.stb.events.update.UpdateResponseEvent;
import de.ixsavel.stb.services.CertificateManager;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoop;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslProvider;
import io.netty.util.concurrent.Future;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateClient implements SmgwClientBase {

    private static final Logger logger = LoggerFactory.getLogger(UpdateClient.class);

    private final EventLoopGroup group = new NioEventLoopGroup();
    private final Bootstrap bs = new Bootstrap();

    /**
     * Remaining connect attempts: set from conRetries in the constructor, decremented once per
     * failed connect and set to 0 after a successful one.
     */
    private AtomicInteger numberOfReconnects = new AtomicInteger(0);
    private final EventBus eventBus;
    private final int reconnectTimeout;

    /**
     * Set to true only by the success listener in connect() and back to false at the start of
     * connect() and when the channel closes.
     */
    private boolean connected;
    /**
     * Set once by shutDown(); while it is true, failed connects are not rescheduled.
     */
    private boolean shuttingDown;

    private String updateProfile;
    /**
     * Holds the open channel between a successful connect and its close, and is null otherwise,
     * which is what shutDown checks before closing.
     */
    private Channel channel;

    /**
     * Creates a new {@link UpdateClient} for downloading an update
     *
     * @param event
     * @param eventBus
     * @param communicationProfile
     * @param certificateManager
     * @param config
     * @throws SSLException
     * @throws MalformedURLException
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     */
    public UpdateClient(
        UpdateRequestEvent event,
        EventBus eventBus,
        CommunicationProfile communicationProfile,
        CertificateManager certificateManager,
        ApplicationConfig config)
        throws SSLException, MalformedURLException, NoSuchAlgorithmException, KeyStoreException {
        this.eventBus = eventBus;
        updateProfile = event.getUpdateProfile();
        reconnectTimeout = communicationProfile.getConRetryWait();
        // conRetries counts total attempts, not extra ones: with 3, failures decrement it to 2
        // (retry), 1 (retry), then 0 (give up), so three connects are made; with 0 or 1 the first
        // failure already posts ERROR.
        numberOfReconnects.set(communicationProfile.getConRetries());

        // get scheme, host, port and path from url
        final URL downloadBaseUrl = new URL(communicationProfile.getEmtId());
        // URL.getPort() returns -1 when the URL names no port, and each branch below then fills in
        // its scheme's default port.
        int remotePort = downloadBaseUrl.getPort();

        final ChannelInitializer<SocketChannel> channelInitializer;
        // Any protocol other than https gets the plain pipeline in the else branch.
        if ("https".equals(downloadBaseUrl.getProtocol())) {
            if (remotePort < 0) remotePort = 443;
            // init ssl context with truststore
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Initialising with a null KeyStore makes the factory use the JVM's default trust
            // store, so server certificates are checked against that store.
            tmf.init((KeyStore) null);
            if (logger.isTraceEnabled()) {
                logger.trace("Trusted certs:");
                // Only runs with trace logging on; it lists the issuers accepted by the first
                // trust manager, cast to X509TrustManager.
                for (X509Certificate cert : ((X509TrustManager) tmf.getTrustManagers()[0]).getAcceptedIssuers()) {
                    logger.trace(cert.getSubjectDN().getName());
                }
            }

            // The SSL handlers built from this context use the JDK provider and only the cipher
            // suites from the application config.
            SslContext sslCtx = SslContextBuilder
                .forClient()
                .trustManager(tmf)
                .ciphers(config.cipherSuites())
                .sslProvider(SslProvider.JDK)
                .build();

            channelInitializer = new ChannelInitializer<SocketChannel>() {
                @Override
                protected void initChannel(SocketChannel ch) throws Exception {
                    // Order is raw-byte logger, then TLS, then the download handler; the download
                    // handler later inserts the HTTP codec just before itself, so HTTP runs above
                    // TLS.
                    ch.pipeline().addLast("logger", new LoggingHandler("de.ixsavel.stb.connector.LoggerNet", LogLevel.TRACE));
                    ch.pipeline().addLast("ssl", sslCtx.newHandler(ch.alloc()));
                    // toURI() is called here, when the channel is set up, so a URISyntaxException
                    // surfaces during channel initialisation rather than from the constructor.
                    ch.pipeline().addLast("client", new UpdateDownloadHandler(downloadBaseUrl.toURI(), event, eventBus, config));
                }
            };
        } else {
            if (remotePort < 0) remotePort = 80;

            channelInitializer = new ChannelInitializer<SocketChannel>() {
                @Override
                protected void initChannel(SocketChannel ch) throws Exception {
                    ch.pipeline().addLast("logger", new LoggingHandler("de.ixsavel.stb.connector.LoggerNet", LogLevel.TRACE));
                    ch.pipeline().addLast("client", new UpdateDownloadHandler(downloadBaseUrl.toURI(), event, eventBus, config));
                }
            };
        }

        // AUTO_READ is off, so bytes are only read when a handler calls read();
        // UpdateDownloadHandler does so after sending a request and after each message.
        bs.group(group)
            .channel(NioSocketChannel.class)
            .remoteAddress(downloadBaseUrl.getHost(), remotePort)
            .option(ChannelOption.TCP_NODELAY, true)
            .option(ChannelOption.AUTO_READ, false)
            .option(ChannelOption.SO_KEEPALIVE, true)

            // Add an event handler to the end of the pipeline
            .handler(channelInitializer);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        // Returns as soon as the first attempt has been started; the outcome arrives later in the
        // connect listener.
        connect();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Future<?> shutDown() {
        logger.info("Shut down the connection");
        shuttingDown = true;
        // An open channel is closed first; the group is shut down in any case.
        if (channel != null) {
            logger.info("Closing the channel");
            channel.close();
        }
        logger.info("Shutdown group");
        // Zero quiet period and a one-second timeout; the returned future completes once the group
        // has terminated.
        return group.shutdownGracefully(0, 1, TimeUnit.SECONDS);
    }

    /**
     * Creates a new connection to the remote server
     */
    private void connect() {
        logger.info("Will try to connect to {}", bs.config().remoteAddress());
        connected = false;
        // Non-blocking: the listener below runs on the channel's event loop once the attempt
        // succeeds or fails.
        final ChannelFuture f = bs.connect();
        f.addListener((ChannelFutureListener) future -> {
            if (!future.isSuccess()) {
                handleConnectError(future.channel().eventLoop());
            } else { // success
                // store the used channel
                channel = future.channel();
                connected = true;
                eventBus.post(new SmgwCommunicationEvent(EventType.CONNECTED));
                // reset the number of reconnects
                numberOfReconnects.set(0);
                // Fires for every close, whether started by the download handler after completion
                // or error or by shutDown; it only reports DISCONNECT and never reconnects.
                future.channel().closeFuture().addListener((ChannelFutureListener) closeFuture -> {
                    logger.info("Channel closed shutdown in progress {}", shuttingDown);
                    channel = null;
                    connected = false;
                    eventBus.post(new SmgwCommunicationEvent(EventType.DISCONNECT));
                });
            }
        });
    }

    private void handleConnectError(final EventLoop loop) {
        // The count is decremented before shuttingDown is checked, so reaching zero posts ERROR
        // even during shutdown, while a shutdown with attempts left simply stops without an event.
        if (numberOfReconnects.decrementAndGet() <= 0) {
            // no more retries left
            eventBus.post(new UpdateResponseEvent(updateProfile, EventType.ERROR));
        } else if (!shuttingDown) {
            logger.info("No connection, try reconnect {} in {} seconds", numberOfReconnects, reconnectTimeout);
            // The retry runs on the failed channel's event loop after reconnectTimeout seconds and
            // calls connect() again, which adds a fresh listener.
            loop.schedule(() -> {
                    try {
                        connect();
                    } catch (Exception e) {
                        logger.error("There was an error connecting to {}", bs.config().remoteAddress(), e);
                    }
                },
                reconnectTimeout,
                TimeUnit.SECONDS);
        }
    }

    /**
     * Returns if the update client has an open connection
     * @return true if a connection is open
     */
    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public boolean isControlChannel() {
        // This client never acts as the control channel.
        return false;
    }
}
