package de.ixsavel.stb.connector;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramPacket;
import io.netty.util.AttributeKey;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler of the local NTP UDP socket: remembers the sender of each request under ntpSenderKey,
 * so that NtpServerHandler can send the answer back to it, and writes the payload into the
 * tunnel.
 */
public class NtpDataHandler extends SimpleChannelInboundHandler<DatagramPacket> {

    private static final Logger log = LoggerFactory.getLogger(NtpDataHandler.class);

    private final AttributeKey<InetSocketAddress> ntpSenderKey = AttributeKey.valueOf("ntpSenderKey");

    private final Channel inboundChannel;

    public NtpDataHandler(Channel inboundChannel) {
        this.inboundChannel = inboundChannel;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket packet) {
        log.debug("NTP request of {} bytes from {}", packet.content().readableBytes(), packet.sender());
        ctx.channel().attr(ntpSenderKey).set(packet.sender());
        inboundChannel.writeAndFlush(packet.content().retain());
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        log.warn("Caught an exception", cause);
    }
}
