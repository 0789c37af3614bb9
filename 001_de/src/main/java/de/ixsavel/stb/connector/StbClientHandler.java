package de.ixsavel.stb.connector;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler of the connection from the tunnel to the STB's own REST server (AUTO_READ off). Every
 * answer of the REST server is written back into the tunnel; the next chunk is read once that
 * write succeeded. The tunnel stays open when the REST server closes its connection:
 * StbConnectHandler connects again with the next request.
 */
public class StbClientHandler extends ChannelInboundHandlerAdapter {

    private static final Logger log = LoggerFactory.getLogger(StbClientHandler.class);

    private final Channel inboundChannel;

    public StbClientHandler(Channel inboundChannel) {
        this.inboundChannel = inboundChannel;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        ctx.read();
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        inboundChannel.writeAndFlush(msg).addListener((ChannelFutureListener) future -> {
            if (future.isSuccess()) {
                ctx.channel().read();
            } else {
                log.info("Sending the answer of the STB into the tunnel failed, close the connection to the STB");
                ctx.channel().close();
            }
        });
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        log.warn("Caught an exception", cause);
        ctx.channel().close();
    }
}
