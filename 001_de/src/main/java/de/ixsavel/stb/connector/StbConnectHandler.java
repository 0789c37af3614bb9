package de.ixsavel.stb.connector;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOption;
import io.netty.util.AttributeKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Event Handler for the SOCKS connection handling. This handler connect the
 * inbound channel with the outbound channel and vice versa.
 * <p>
 * {@link SmgwClientHandler}
 */
public class StbConnectHandler extends ChannelInboundHandlerAdapter {

    private static final Logger log = LoggerFactory.getLogger(StbConnectHandler.class);

    private final String stbHost;

    private final int stbPort;

    /**
     * AttributeKey.valueOf returns the same key for the same name, so this key reads the state the
     * clients set.
     */
    private final AttributeKey<Socks5TlsState> tlsStateKey = AttributeKey.valueOf("tlsStateKey");

    private Channel outboundChannel;

    /**
     * The connect to the STB; while it is pending, further DATA messages wait for it.
     */
    private ChannelFuture outboundConnect;

    /**
     * Create a new {@link io.netty.channel.ChannelInboundHandlerAdapter}
     *
     * @param stbHost host of the STB
     * @param stbPort port of the STB
     */
    public StbConnectHandler(String stbHost, int stbPort) {
        this.stbHost = stbHost;
        this.stbPort = stbPort;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        Channel inboundChannel = ctx.channel();
        log.debug("TLS State {}", inboundChannel.attr(tlsStateKey));

        // Until the channel reaches DATA, messages pass on unchanged to the next handler.
        if (inboundChannel.attr(tlsStateKey).get().equals(Socks5TlsState.DATA)) {
            // The first DATA message opens the STB connection and is forwarded once it is up.
            if (outboundChannel != null && outboundChannel.isActive()) {
                // Because auto-read is off, the next inbound read is requested only after this
                // write succeeds. A slow STB therefore throttles the SMGW side.
                outboundChannel.writeAndFlush(msg).addListener((ChannelFutureListener) future -> {
                    if (future.isSuccess()) {
                        ctx.channel().read();
                    } else {
                        log.info("Sending data to the STB failed, close the connection");
                        // future.channel() here is the STB channel, not the inbound one.
                        future.channel().close();
                    }
                });
            } else if (outboundConnect != null && !outboundConnect.isDone()) {
                // Handled again, in order, once the pending connect is done.
                outboundConnect.addListener(future -> channelRead(ctx, msg));
            } else {
                // If the inbound side is already inactive, the message is not forwarded.
                if (inboundChannel.isActive()) {
                    connectToStb(inboundChannel, msg);
                }
            }
        }
        else {
            super.channelRead(ctx, msg);
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        // Closing the SMGW side also closes the STB side.
        if (outboundChannel != null) {
            outboundChannel.close();
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        log.warn("Caught an exception", cause);
        if (outboundChannel != null) {
            outboundChannel.close();
        }
    }

    private ChannelFuture connectToStb(Channel inboundChannel, Object msg) {
        log.info("Start the connection to the STB {}:{}", stbHost, stbPort);
        Bootstrap bootstrap = new Bootstrap();
        // Sharing the inbound event loop and channel class keeps both channels on one thread.
        bootstrap.group(inboundChannel.eventLoop())
                .channel(inboundChannel.getClass())
                .handler(new StbClientHandler(inboundChannel))
                .option(ChannelOption.AUTO_READ, false);
        ChannelFuture f = bootstrap.connect(stbHost, stbPort);
        // Set before the connect completes. A read arriving in the meantime waits for f.
        outboundChannel = f.channel();
        outboundConnect = f;
        f.addListener((ChannelFutureListener) future -> {
            log.info("Connectet to the STB, success {}", future.isSuccess());
            if (future.isSuccess()) {

                addOutboundCloseDetectListener();

                // connection complete, forward the first data
                if (msg != null) {
                    outboundChannel.writeAndFlush(msg).addListener((ChannelFutureListener) writeFuture -> {
                        if (writeFuture.isSuccess()) {
                            // was able to flush out data, start to read the next chunk
                            inboundChannel.read();
                        } else {
                            writeFuture.channel().close();
                        }
                    });
                } else {
                    inboundChannel.read();
                }
            } else {
                log.info("Connection to the STB failed, close all connections");
                // Close the connection if the connection attempt has failed.
                inboundChannel.close();
            }
        });
        return f;
    }

    private void addOutboundCloseDetectListener() {
        /* Log when the connection to the STB is closed */
        outboundChannel.closeFuture().addListener((ChannelFutureListener) future -> log.info("Connection to the STB closed"));
    }
}
