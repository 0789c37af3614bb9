/*
 * Forwards payloads from a TCP channel to a UDP socket that is bound when that channel becomes
 * active. The datagram channel runs on the TCP channel's event loop with an NtpDataHandler that is
 * given the TCP channel. Each payload goes to the address in the datagram channel's ntpSenderKey
 * attribute, and only while the TCP channel's TLS state is DATA. Further TCP reads are requested
 * explicitly after a successful bind, after a successful send, or when a message is dropped for
 * lack of a recipient. Closing or failing the TCP side closes the datagram channel.
 */
package de.ixsavel.stb.connector;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOption;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.util.AttributeKey;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NtpServerHandler extends SimpleChannelInboundHandler<ByteBuf> {

    private static final Logger log = LoggerFactory.getLogger(NtpServerHandler.class);

    private final String ntpHost;
    private final int ntpPort;

    private final AttributeKey<Socks5TlsState> tlsStateKey = AttributeKey.valueOf("tlsStateKey");
    private final AttributeKey<InetSocketAddress> ntpSenderKey = AttributeKey.valueOf("ntpSenderKey");


    /**
     * Holds the datagram channel for this handler's TCP connection. It is assigned as soon as the
     * bind starts, before the channel is active.
     */
    private Channel outboundChannel;


    public NtpServerHandler(String ntpHost, int ntpPort) {
        this.ntpHost = ntpHost;
        this.ntpPort = ntpPort;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        setupUdpServer(ctx.channel());
    }


    @Override
    protected void channelRead0(ChannelHandlerContext ctx, ByteBuf msg) throws Exception {
        final Channel inboundChannel = ctx.channel();

        log.debug("TLS State {}", inboundChannel.attr(this.tlsStateKey));

        // A missing state is not DATA, so messages are dropped until the state reaches DATA and
        // the datagram channel is bound and active.
        if (!(inboundChannel.attr(this.tlsStateKey).get() == Socks5TlsState.DATA) || outboundChannel == null ||!outboundChannel.isActive()) {
            return;
        }

        log.debug("Recipient set {}", outboundChannel.hasAttr(ntpSenderKey));

        if(! outboundChannel.hasAttr(ntpSenderKey)) {
            // recipient is not known yet, drop the message and read the next one
            ctx.channel().read();
            return;
        }

        InetSocketAddress sender = outboundChannel.attr(ntpSenderKey).get();
        log.debug("Recipient is {}", sender);

        // A copy is written because SimpleChannelInboundHandler releases msg when channelRead0
        // returns, and that happens before this asynchronous write completes.
        ChannelFuture f = outboundChannel.writeAndFlush(new DatagramPacket(msg.copy(), sender));
        // send request to the outbound channel
        f.addListener((ChannelFutureListener) future -> {
            if (future.isSuccess()) {
                // was able to write, read next.
                ctx.channel().read();
            } else {
                // failed to write, close the outbound channel
                log.info("Sending data to the STB failed, close the connection");
                // future.channel() is the datagram channel, so a failed send closes only the UDP
                // side, and no further TCP read is requested.
                future.channel().close();
            }
        });


    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        if (outboundChannel != null) {
            // Closing the datagram channel when the TCP side ends releases the bound UDP port.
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

    /**
     * Registering on the TCP channel's own event loop means both channels' handlers run on the
     * same thread.
     */
    private ChannelFuture setupUdpServer(Channel inboundChannel) {
        Bootstrap b = new Bootstrap();
        b.group(inboundChannel.eventLoop())
                .channel(NioDatagramChannel.class)
                .option(ChannelOption.SO_BROADCAST, true)
                .handler(new NtpDataHandler(inboundChannel));

        ChannelFuture f = b.bind(this.ntpHost, this.ntpPort);
        outboundChannel = f.channel();
        f.addListener((ChannelFutureListener) future -> {
            log.info("Bind to the NTP UDP port under {}:{}, success {}", this.ntpHost, this.ntpPort, future.isSuccess());
            if (future.isSuccess()) {
                // connection complete start to read first data
                inboundChannel.read();
            } else {
                // If the port cannot be bound, the TCP connection is closed, since nothing could
                // be forwarded.
                inboundChannel.close();
            }
        });
        return f;
    }




}
