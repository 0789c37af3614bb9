/*
 * Opens one connection to the gateway for a single update download and reports the outcome on the
 * event bus. The constructor builds a TLS client context from the certificate manager. It also
 * sets up a bootstrap whose initializer gets the target host and port from the profile's EmtId
 * URI, plus a factory that makes an UpdateDownloadHandler. run starts connect, and a failed
 * attempt goes to handleConnectError. handleConnectError retries on the channel's event loop until
 * the profile's retry count is used up, then posts an ERROR response. A channel that has closed is
 * never reopened.
 */
package de.ixsavel.stb.connector;

import com.google.common.eventbus.EventBus;

import de.ixsavel.stb.api.CertificateType;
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

/**
 * Netty Client to connect to the SMGW.
 * <p>
 * It uses the SOCKSv5 protocol and without knowing the target address.
 * <p>
 * {@link SmgwClientHandler}
 */
public class SmgwUpdateClient implements SmgwClientBase {

    /**
     * Each client owns its own event loop group, and shutDown ends that group.
     */
    private static final Logger logger = LoggerFactory.getLogger(SmgwUpdateClient.class);

    private final EventLoopGroup group = new NioEventLoopGroup();

    private final Bootstrap bs = new Bootstrap();

    private final String updateProfile;
    /**
     * Starts as the profile's retry count and is decremented on each failed connect; once it
     * reaches zero or less the download is reported as failed.
     */
    private AtomicInteger numberOfReconnects = new AtomicInteger(0);

    private final EventBus eventBus;

    private final int reconnectTimeout;

    /**
     * connected is true only between a successful connect and the close of that channel;
     * shuttingDown only stops further retries after a failed connect.
     */
    private boolean connected;
    private boolean shuttingDown;

    private Channel channel;

    /**
     * AttributeKey.valueOf returns the same key for the same name, so this reads the stage that
     * the pipeline handlers store under tlsStateKey.
     */
    private final AttributeKey<Socks5TlsState> tlsStateKey = AttributeKey.valueOf("tlsStateKey");

    /**
     * Creates a new client to connect to the SMGW, using the SOCKSv5 protokoll and without knowing the
     * target address
     *
     * @param eventBus           Guava event bus for publishing events
     * @param communicationProfile
     * @param certificateManager
     * @throws SSLException
     * @throws URISyntaxException
     */
    public SmgwUpdateClient(UpdateRequestEvent requestEvent, EventBus eventBus, CommunicationProfile communicationProfile,
        CertificateManager certificateManager, ApplicationConfig config) throws SSLException, URISyntaxException {

        this.eventBus = eventBus;
        this.updateProfile = requestEvent.getUpdateProfile();

        this.reconnectTimeout = communicationProfile.getConRetryWait();
        this.numberOfReconnects.set(communicationProfile.getConRetries());
        // get the certificates

        X509Certificate clientCertificate = certificateManager.getCertificate(CertificateType.STB, communicationProfile.getLocalTlsCert());
        PrivateKey privateKey = certificateManager.getKeyCertificate(communicationProfile.getLocalTlsCert());
        // An EmtId that is not a valid URI makes the constructor throw URISyntaxException here,
        // before any TLS setup.
        URI downloadBaseUri = new URI(communicationProfile.getEmtId());

        logger.debug("Will use the TLS certificate {} for the connection to the SMGW", clientCertificate);

        List<X509Certificate> smgwRootCertificate;
        // With auto-detection, every SMGW root certificate known to the certificate manager is
        // trusted; otherwise only the one named in the profile is.
        if (communicationProfile.getAutoDetectSmgwTlsCert()) {
            smgwRootCertificate = certificateManager.getSmgwRootCertificates();
        } else {
            smgwRootCertificate = Collections.singletonList(certificateManager.getCertificate(CertificateType.SMGW, communicationProfile.getSmgwTlsCert()));
        }
        TrustManagerFactory trustManagerFactory = new SmgwTrustManagerFactory(smgwRootCertificate, certificateManager, config.certSmgwAuthenticate());

        // The client presents the STB certificate with its private key, offers only the configured
        // cipher suites and uses the JDK TLS provider.
        final SslContext sslCtx = SslContextBuilder.forClient()
            .keyManager(privateKey, clientCertificate)
            .trustManager(trustManagerFactory)
            .ciphers(config.cipherSuites())
            .sslProvider(SslProvider.JDK)
            .build();
        
        String clsHost = "";
        int clsPort = 0;
        try {
        	 // The same URI as downloadBaseUri, split into host and port for the initializer;
        	 // URI.getPort gives -1 when the URI carries no port.
        	 URI uri = new URI(communicationProfile.getEmtId());
			clsHost = uri.getHost();
			clsPort = uri.getPort();
		}
		catch (URISyntaxException e) {
			logger.error("There was an error communicationProfile uri {}", communicationProfile.getEmtId(), e);
		}
           
        // Each call of the factory makes a new UpdateDownloadHandler for the same request, base
        // URI and configuration.
        ChannelHandlerFactory channelHandler = () -> new UpdateDownloadHandler(downloadBaseUri, requestEvent,eventBus, config, true);
        // Connects to the gateway IP address and port from the profile; AUTO_READ is off, so data
        // arrives only when a handler calls read().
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
        // An open channel is closed first; the group is shut down in any case.
        shuttingDown = true;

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
        // Every attempt, including retries, uses the same bootstrap, so it reaches the same
        // address with the same pipeline setup.
        ChannelFuture connectFuture = bs.connect();

        connectFuture.addListener((ChannelFutureListener) future -> {
            if (!future.isSuccess()) {
            	handleConnectError(future.channel().eventLoop());
            } else {
                channel = future.channel();
                connected = true;
                eventBus.post(new SmgwCommunicationEvent(EventType.CONNECTED));
                numberOfReconnects.set(0);

                future.channel().closeFuture().addListener((ChannelFutureListener) closeFuture -> {
                    // A channel closed before the SOCKS5 stage finished ends the download with
                    // ERROR; after it, the download handler has posted the result itself, and only
                    // DISCONNECT is posted here.
                    boolean wasConnected = channel.attr(SmgwClientHandler.socksConnectedKey).get();
                    logger.info("Channel closed. Was connected over Socks5 {}. Shutdown in progress {}", wasConnected, shuttingDown);
                    // Cleared so that isConnected turns false and shutDown finds no channel left
                    // to close.
                    channel = null;
                    connected = false;
                    eventBus.post(new SmgwCommunicationEvent(EventType.DISCONNECT));
                    if (!wasConnected) {
                        eventBus.post(new UpdateResponseEvent(updateProfile, EventType.ERROR));
                    }
                });
            }
        });
    }

	private void handleConnectError(EventLoop loop) {
		// The counter is decremented before the test, so the profile value is the total number of
		// attempts. For example, 3 allows three: the first two failures take it to 2 and 1 with a
		// retry each, and the third takes it to 0 and posts ERROR. A value of 0 or 1 gives one
		// attempt.
		if(numberOfReconnects.decrementAndGet() <= 0) {
			eventBus.post(new UpdateResponseEvent(updateProfile, EventType.ERROR));
		}
		else if (!shuttingDown) {
			logger.info("No connection, try reconnect {}", numberOfReconnects);
			// The next attempt waits reconnectTimeout seconds, the profile's conRetryWait, on the
			// event loop of the channel that failed.
			loop.schedule(this::connect, reconnectTimeout, TimeUnit.SECONDS);    			
		}
	}

    @Override
    public boolean isConnected() {
        // All three must hold: a successful connect, a channel not yet closed, and the channel's
        // tlsStateKey attribute at DATA as set by the pipeline handlers.
        return connected && channel != null && channel.attr(tlsStateKey).get() == Socks5TlsState.DATA;
    }

	@Override
	public boolean isControlChannel() {
		// Marks this as a download connection, not the control channel; TlsClient returns true
		// here.
		return false;
	}

}
