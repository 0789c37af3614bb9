/*
 * Builds the starting pipeline for each new SMGW socket: network logging, a 30-second write
 * timeout, the SOCKS5 client encoder and initial-response decoder, idle detection, and a fresh
 * SmgwClientHandler holding that connection's state. SmgwClientHandler uses the names logger,
 * smgwClient, socks5Encoder and socks5InitialDecoder as insertion anchors and removal targets, so
 * renaming them breaks the setup.
 */
package de.ixsavel.stb.connector;

import com.google.common.eventbus.EventBus;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.socksx.v5.Socks5AddressEncoder;
import io.netty.handler.codec.socksx.v5.Socks5ClientEncoder;
import io.netty.handler.codec.socksx.v5.Socks5InitialResponseDecoder;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.handler.timeout.WriteTimeoutHandler;

public class SmgwClientInitializer extends ChannelInitializer<SocketChannel> {
  private final SslContext sslCtx;
  private final String clsHost;
  private final int clsPort;
  private EventBus eventBus;
  private final ChannelHandlerFactory channelHandlerFactory;

  public SmgwClientInitializer(ChannelHandlerFactory channelHandlerFactory, String clsHost, int clsPort, SslContext sslCtx, EventBus eventBus) {

    this.channelHandlerFactory = channelHandlerFactory;
    this.sslCtx = sslCtx;
    this.clsHost = clsHost;
    this.clsPort = clsPort;
    this.eventBus = eventBus;
  }

  @Override
  public void initChannel(SocketChannel ch) {
    ch.pipeline().addLast("logger", new LoggingHandler("de.ixsavel.stb.connector.LoggerNet", LogLevel.TRACE));
    ch.pipeline().addLast("writeTimeoutHandler", new WriteTimeoutHandler(30));
    ch.pipeline().addLast("socks5Encoder", new Socks5ClientEncoder(Socks5AddressEncoder.DEFAULT));
    ch.pipeline().addLast("socks5InitialDecoder", new Socks5InitialResponseDecoder());
    // Reader idle after 60 s and writer idle after 30 s, with the all-idle timer off;
    // SmgwClientHandler turns these into a setup timeout and a keepalive.
    ch.pipeline().addLast("idleStateHandler", new IdleStateHandler(60, 30, 0));
    // A new handler per channel, because it keeps per-connection fields such as the captured
    // channel.
    ch.pipeline().addLast("smgwClient", new SmgwClientHandler(channelHandlerFactory,clsHost, clsPort, sslCtx, eventBus));
  }
}
