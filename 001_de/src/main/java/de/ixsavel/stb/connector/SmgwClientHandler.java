/*
 * Drives a client-side SOCKS5 setup to the SMGW over a Netty channel. It offers a single auth
 * method, wraps the link in framed TLS once that method is accepted, sends a one-byte negotiation,
 * then issues a CONNECT to the configured host and port. Progress is kept in a per-channel state
 * attribute that moves from IDLE through HANDSHAKE, NEGOTIATION and CONNECTING to DATA, and the
 * idle and raw-read handlers branch on it. On a successful CONNECT the handler replaces itself and
 * the SOCKS codecs with a handler from the factory and posts a CONNECTED event.
 */
package de.ixsavel.stb.connector;

import com.google.common.eventbus.EventBus;

import de.ixsavel.stb.events.EventType;
import de.ixsavel.stb.events.SmgwCommunicationEvent;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.socksx.SocksMessage;
import io.netty.handler.codec.socksx.SocksVersion;
import io.netty.handler.codec.socksx.v5.DefaultSocks5CommandRequest;
import io.netty.handler.codec.socksx.v5.DefaultSocks5InitialRequest;
import io.netty.handler.codec.socksx.v5.Socks5AddressType;
import io.netty.handler.codec.socksx.v5.Socks5AuthMethod;
import io.netty.handler.codec.socksx.v5.Socks5CommandResponse;
import io.netty.handler.codec.socksx.v5.Socks5CommandResponseDecoder;
import io.netty.handler.codec.socksx.v5.Socks5CommandStatus;
import io.netty.handler.codec.socksx.v5.Socks5CommandType;
import io.netty.handler.codec.socksx.v5.Socks5InitialResponse;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.AttributeKey;
import io.netty.util.ReferenceCountUtil;

import java.security.cert.Certificate;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmgwClientHandler extends SimpleChannelInboundHandler<SocksMessage> {

  private static final Logger log = LoggerFactory.getLogger(SmgwClientHandler.class);
  /**
   * Offered as the only auth method in the initial request; the SMGW's reply must name the same
   * method or the connection is closed.
   */
  private static Socks5AuthMethod authMethodTls = Socks5AuthMethod.valueOf((byte)6);
  /**
   * Delay between accepting the auth method and inserting the TLS handlers into the pipeline, see
   * channelRead0.
   */
  private static final int WAIT_TIMEOUT = 1000;  // Milliseconds
  /**
   * Handshake limit for the SslHandler; a handshake that fails fails the handshake future, whose
   * listener in buildSslHandler closes the channel.
   */
  private static final int HANDSHAKE_TIMEOUT = 30; // seconds
  private final ChannelHandlerFactory channelHandlerFactory;
  private final String clsHost;
  private final int clsPort;
  private final SslContext sslCtx;
  private EventBus eventBus;
  /**
   * Per-channel setup phase; each protocol step sets it, and userEventTriggered and channelRead
   * decide on it.
   */
  private final AttributeKey<Socks5TlsState> tlsStateKey = AttributeKey.valueOf("tlsStateKey");
  /**
   * False from activation until a CONNECT succeeds, then true; public so code outside this handler
   * can read it from the channel.
   */
  public static final AttributeKey<Boolean> socksConnectedKey = AttributeKey.valueOf("socksConnectedKey");
  /**
   * Channel to the SMGW, captured in channelActive; later callbacks and the scheduled task write
   * to it instead of using a context.
   */
  private Channel inboundChannel;

  public SmgwClientHandler(ChannelHandlerFactory channelHandlerFactory, String clsHost, int clsPort, SslContext sslCtx, EventBus eventBus) {
    this.channelHandlerFactory = channelHandlerFactory;
    this.clsHost = clsHost;
    this.clsPort = clsPort;
    this.sslCtx = sslCtx;
    this.eventBus = eventBus;
  }

  @Override
  public void channelActive(ChannelHandlerContext ctx) {
    log.info("Connected to the SMGW at {}", ctx.channel().remoteAddress());
    inboundChannel = ctx.channel();
    inboundChannel.attr(tlsStateKey).set(Socks5TlsState.IDLE);
    inboundChannel.attr(socksConnectedKey).set(false);

    log.info("Send the initial SOCKS5 request with auth method {}", authMethodTls);
    inboundChannel.writeAndFlush(new DefaultSocks5InitialRequest(authMethodTls)).addListener((ChannelFutureListener) future -> {
      if (future.isSuccess()) {
        log.debug("Start read");
        inboundChannel.read();
      } else {
        log.info("Sending request failed, close the connection");
        future.channel().close();
      }
    });
  }

  @Override
  public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
    if (evt instanceof IdleStateEvent) {
      Socks5TlsState socks5TlsState = ctx.channel().attr(tlsStateKey).get();
      IdleStateEvent e = (IdleStateEvent) evt;
      if (e.state() == IdleState.READER_IDLE) {
        if (socks5TlsState != Socks5TlsState.DATA) {
          log.error("Read timeout while setup the SOCKS connection");
          ctx.close();
        }
      } else if (e.state() == IdleState.WRITER_IDLE) {
        if (socks5TlsState == Socks5TlsState.DATA) {
          // Keepalive if needed
          log.debug("sending zero bytes");
          ctx.writeAndFlush(ctx.alloc().buffer());
        }
      }
    }
  }

  @Override
  protected void channelRead0(ChannelHandlerContext ctx, SocksMessage socksRequest) throws Exception {

    if (socksRequest.version() == SocksVersion.SOCKS5) {
      if (socksRequest instanceof Socks5InitialResponse) {
        Socks5InitialResponse initialResponse = (Socks5InitialResponse) socksRequest;
        log.info("Initial SOCKS5 response {}", initialResponse);
        if (initialResponse.authMethod().equals(authMethodTls)) {
          log.debug("Create the TLS handler");
          // The SslHandler and its handshake listener are built now but only inserted after
          // WAIT_TIMEOUT.
          SslHandler sslHandler = buildSslHandler(ctx);

          log.debug("Wait {} ms before starting the tls handshake", WAIT_TIMEOUT);
          // Runs on the channel's own event loop after WAIT_TIMEOUT ms, the same thread that calls
          // the handlers.
          inboundChannel.eventLoop().schedule(() -> {
            inboundChannel.attr(tlsStateKey).set(Socks5TlsState.HANDSHAKE);
            // Inserted right after the network logger, so inbound bytes pass framedecoder, then
            // ssl, then loggerPlain: they are unframed, then decrypted. Outbound SOCKS messages
            // are encoded, encrypted by ssl and then framed by frameencoder. The handshake
            // proceeds once ssl sits in the active pipeline.
            ctx.pipeline().addAfter("logger", "framedecoder", new FrameDecoder());
            ctx.pipeline().addAfter("framedecoder", "frameencoder", new FrameEncoder());
            ctx.pipeline().addAfter("frameencoder", "ssl", sslHandler);
            ctx.pipeline().addAfter("ssl", "loggerPlain", new LoggingHandler("de.ixsavel.stb.connector.LoggerPlain", LogLevel.TRACE));
          }, WAIT_TIMEOUT, TimeUnit.MILLISECONDS);
        } else {
          log.info("Close the connection");
          inboundChannel.close();
        }
      }

      if (socksRequest instanceof Socks5CommandResponse) {
        Socks5CommandResponse commandResponse = (Socks5CommandResponse) socksRequest;
        log.info("SOCKS5 command response {}", commandResponse);
        if (commandResponse.status() == Socks5CommandStatus.SUCCESS) {
          // Switches to DATA and publishes the link before the pipeline is changed.
          inboundChannel.attr(tlsStateKey).set(Socks5TlsState.DATA);
          inboundChannel.attr(socksConnectedKey).set(true);
          eventBus.post(new SmgwCommunicationEvent(EventType.CONNECTED));
          log.debug("Before {}", ctx.pipeline().toMap().keySet().toString());
          ChannelHandler smgwClientConnHandler = channelHandlerFactory.newHandler();
          // The replacement is added after this handler while the name smgwClient still exists as
          // an anchor. Only then are this handler, the SOCKS encoder and both decoders removed,
          // including the command decoder inserted in sendConnectCommand, so later bytes pass
          // through untouched.
          ctx.pipeline().addAfter("smgwClient", "smgwClientConnHandler", smgwClientConnHandler);
          ctx.pipeline().remove("smgwClient");
          ctx.pipeline().remove("socks5Encoder");
          ctx.pipeline().remove("socks5CommandDecoder");
          ctx.pipeline().remove("socks5InitialDecoder");
          log.debug("After {}", ctx.pipeline().toMap().keySet().toString());
          inboundChannel.read();
          log.info("fireChannelActive");
          // Fired from this removed context, the event reaches the handler just added after it,
          // which sees channelActive as if the connection had just opened.
          ctx.fireChannelActive();
        } else {
          log.info("Close the connection");
          inboundChannel.close();
        }
      }
    } else {
      log.info("Unexpected SOCKS5 request {}, Close the connection", socksRequest);
      inboundChannel.close();
    }
  }

  /**
   * Creates the SslHandler from the shared context with a 30 s handshake limit. On success its
   * listener logs the first peer certificate at debug level and calls sendNegotiation; on failure
   * it closes the channel.
   */
  private SslHandler buildSslHandler(ChannelHandlerContext ctx) {
    SslHandler sslHandler = sslCtx.newHandler(ctx.alloc());
    sslHandler.setHandshakeTimeout(HANDSHAKE_TIMEOUT, TimeUnit.SECONDS);
    sslHandler.handshakeFuture().addListener(future -> {
      if (future.isSuccess()) {
        log.info("TLS Handshake complete, status: {}", sslHandler.engine().getHandshakeStatus());
        if (log.isDebugEnabled()) {
          Certificate[] certificates = sslHandler.engine().getSession().getPeerCertificates();
          if (certificates.length > 0) {
            log.debug("TLS certificate of the SMGW {}", certificates[0]);
          }
        }
        sendNegotiation();
      } else {
        log.info("TLS Handshake failed, close the connection");
        inboundChannel.close();
      }
    });
    return sslHandler;
  }

  @Override
  public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
    if (inboundChannel.attr(tlsStateKey).get() == Socks5TlsState.NEGOTIATION) {
      log.info("Got the negotiation response {}", msg);
      ReferenceCountUtil.release(msg);
      sendConnectCommand();
    } else {
      super.channelRead(ctx, msg);
    }
  }

  @Override
  public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
    log.warn("Caught an exception", cause);
  }

  /**
   * Sets NEGOTIATION before writing the single zero byte, so the reply is caught by the
   * channelRead override.
   */
  private void sendNegotiation() {
    log.info("Send empty negotiation");
    inboundChannel.attr(tlsStateKey).set(Socks5TlsState.NEGOTIATION);
    inboundChannel.writeAndFlush(inboundChannel.alloc().buffer(1).writeByte(0));
  }

  /**
   * Adds the command response decoder after loggerPlain, on the decrypted side of ssl, so the
   * CONNECT reply becomes a Socks5CommandResponse. The DOMAIN address type sends clsHost as a
   * name, and a read is requested only after the write succeeds.
   */
  private void sendConnectCommand() {
    inboundChannel.pipeline().addAfter("loggerPlain", "socks5CommandDecoder", new Socks5CommandResponseDecoder());
    inboundChannel.attr(tlsStateKey).set(Socks5TlsState.CONNECTING);
    DefaultSocks5CommandRequest commandRequest = new DefaultSocks5CommandRequest(Socks5CommandType.CONNECT,
                                                                                 Socks5AddressType.DOMAIN, clsHost, clsPort);
    log.info("Send connect command {}", commandRequest);
    inboundChannel.writeAndFlush(commandRequest).addListener((ChannelFutureListener) future -> {
      if (future.isSuccess()) {
        log.info("Wait for command response");
        inboundChannel.read();
      } else {
        future.channel().close();
      }
    });
  }
}
