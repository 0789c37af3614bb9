/*
 * Stand-in for the smart-meter gateway (SMGW) that the box reaches its control centre through.
 * It does the gateway's side of the wire on 127.0.0.1:
 *   --mode socks (purposes HKS3, HKS3_NTP, HKS3_UPDATE): SOCKS5 greeting (the box offers method
 *     0x06, the stub answers --method, 6 unless given), then TLS inside length-framed chunks
 *     ([b0][b1][len16][payload]) with a client certificate, the box's negotiation byte and its
 *     SOCKS CONNECT to the profile's emtId host:port, then data;
 *   --mode tls (purpose TLS): a plain TLS server with client certificate; the stub speaks first.
 * What happens with the data (--data):
 *   relay   requests come from connections to 127.0.0.1:--requests-port (e.g. curl), go through
 *           the tunnel to the box's REST server, and the answers go back and are printed;
 *   ntp     NTP requests from the tunnel are answered with the stub's clock;
 *   connect the tunnel is joined to a TCP connection to the CONNECT target (e.g. an update server).
 * Run with the service's libraries (Netty):
 *   java -cp '001_de/target/lib/*' stubs/gateway/SmgwStub.java --port 7001 --cert gw.pem --key gw.key \
 *     [--client-ca stb.pem] [--mode socks|tls] [--data relay|ntp|connect] [--requests-port 7080] [--method 6]
 * Certificates and keys are PEM files (keys PKCS#8); without --client-ca any client certificate is
 * taken. It prints one line per event, e.g. "CONNECTED", "CONNECT 127.0.0.1:443", "CLOSED".
 */

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.MessageToByteEncoder;
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.ssl.SslProvider;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;
import io.netty.util.internal.logging.InternalLoggerFactory;
import io.netty.util.internal.logging.JdkLoggerFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

public class SmgwStub {

    private static final long NTP_EPOCH_OFFSET = 2208988800L;
    /** SOCKS5 reply to CONNECT: status, reserved, IPv4 address type, 0.0.0.0:0. */
    private static final byte[] CONNECT_OK = {5, 0, 0, 1, 0, 0, 0, 0, 0, 0};
    private static final byte[] CONNECT_REFUSED = {5, 5, 0, 1, 0, 0, 0, 0, 0, 0};

    private final Map<String, String> options;
    private final SslContext sslContext;
    private final EventLoopGroup group = new NioEventLoopGroup();
    /** The box's channel once data flows, and the requesting connection whose answer is due. */
    private volatile Channel tunnel;
    private volatile Channel requester;

    SmgwStub(Map<String, String> options) throws Exception {
        this.options = options;
        SslContextBuilder builder = SslContextBuilder.forServer(new File(options.get("cert")), new File(options.get("key")))
                .sslProvider(SslProvider.JDK).clientAuth(ClientAuth.REQUIRE);
        if (options.containsKey("client-ca")) {
            builder.trustManager(new File(options.get("client-ca")));
        } else {
            builder.trustManager(InsecureTrustManagerFactory.INSTANCE);
        }
        this.sslContext = builder.build();
    }

    public static void main(String[] args) throws Exception {
        // Netty's own debug output would drown the stub's lines
        InternalLoggerFactory.setDefaultFactory(JdkLoggerFactory.INSTANCE);
        Map<String, String> options = new HashMap<>(Map.of("mode", "socks", "data", "relay", "method", "6"));
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        if (!options.containsKey("port") || !options.containsKey("cert") || !options.containsKey("key")) {
            System.err.println("usage: SmgwStub --port P --cert C.pem --key K.pem [--client-ca CA.pem] [--mode socks|tls]"
                    + " [--data relay|ntp|connect] [--requests-port R] [--method M]");
            System.exit(2);
        }
        new SmgwStub(options).start();
    }

    static void print(String line) {
        System.out.println(line);
        System.out.flush();
    }

    void start() throws Exception {
        new ServerBootstrap().group(group).channel(NioServerSocketChannel.class).option(ChannelOption.SO_REUSEADDR, true)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        print("ACCEPTED " + ch.remoteAddress());
                        ch.closeFuture().addListener(f -> print("CLOSED"));
                        if (options.get("mode").equals("tls")) {
                            addTls(ch, false);
                        } else {
                            ch.pipeline().addLast("greeting", new Greeting());
                        }
                    }
                }).bind("127.0.0.1", Integer.parseInt(options.get("port"))).sync();
        if (options.containsKey("requests-port")) {
            new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel ch) {
                            ch.pipeline().addLast(new Requests());
                        }
                    }).bind("127.0.0.1", Integer.parseInt(options.get("requests-port"))).sync();
        }
        print("LISTENING " + options.get("port"));
    }

    /** TLS of the box's connection: framed (socks mode) or plain (tls mode). */
    void addTls(Channel ch, boolean framed) {
        SslHandler ssl = sslContext.newHandler(ch.alloc());
        ssl.handshakeFuture().addListener(f -> {
            if (f.isSuccess()) {
                X509Certificate client = (X509Certificate) ssl.engine().getSession().getPeerCertificates()[0];
                print("TLS " + client.getSubjectX500Principal().getName());
                if (!framed) {
                    dataUp(ch);
                }
            } else {
                print("TLS FAILED " + f.cause());
                ch.close();
            }
        });
        if (framed) {
            ch.pipeline().addLast("frameDecoder", new LengthFieldBasedFrameDecoder(65539, 2, 2, 0, 4));
            ch.pipeline().addLast("frameEncoder", new MessageToByteEncoder<ByteBuf>() {
                @Override
                protected void encode(ChannelHandlerContext ctx, ByteBuf msg, ByteBuf out) {
                    out.writeByte(0).writeByte(0).writeShort(msg.readableBytes()).writeBytes(msg);
                }
            });
        }
        ch.pipeline().addLast("ssl", ssl);
        ch.pipeline().addLast("inner", framed ? new Inner() : new Data());
    }

    void dataUp(Channel ch) {
        tunnel = ch;
        print("CONNECTED");
    }

    /** SOCKS5 greeting in plain text: "05 n methods..." answered with "05 method". */
    class Greeting extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            ByteBuf in = (ByteBuf) msg;
            try {
                if (in.readableBytes() < 3 || in.getByte(0) != 5) {
                    print("BAD GREETING");
                    ctx.close();
                    return;
                }
                int methods = in.getUnsignedByte(1);
                boolean tls = false;
                for (int i = 0; i < methods && 2 + i < in.readableBytes(); i++) {
                    tls |= in.getUnsignedByte(2 + i) == 6;
                }
                int method = Integer.parseInt(options.get("method"));
                print("GREETING offers TLS " + tls + ", answer method " + method);
                ctx.pipeline().remove(this);
                if (method == 6) {
                    addTls(ctx.channel(), true);
                }
                ctx.writeAndFlush(Unpooled.wrappedBuffer(new byte[] {5, (byte) method}));
            } finally {
                in.release();
            }
        }
    }

    /** Inside the framed TLS: the negotiation byte, the SOCKS CONNECT, then data. */
    class Inner extends ChannelInboundHandlerAdapter {
        private int step;

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            ByteBuf in = (ByteBuf) msg;
            if (step == 0) {
                print("NEGOTIATION " + in.readableBytes() + " byte(s)");
                in.release();
                step = 1;
                ctx.writeAndFlush(Unpooled.wrappedBuffer(new byte[] {0}));
            } else if (step == 1) {
                // 05 01 00 03 len host port
                int hostLength = in.getUnsignedByte(4);
                String host = in.toString(5, hostLength, StandardCharsets.US_ASCII);
                int port = in.getUnsignedShort(5 + hostLength);
                in.release();
                step = 2;
                print("CONNECT " + host + ":" + port);
                ctx.pipeline().replace(this, "data", new Data());
                if (options.get("data").equals("connect")) {
                    connectTo(ctx.channel(), host, port);
                } else {
                    ctx.writeAndFlush(Unpooled.wrappedBuffer(CONNECT_OK));
                    dataUp(ctx.channel());
                }
            }
        }
    }

    /** Joins the tunnel to a TCP connection to the CONNECT target. */
    void connectTo(Channel box, String host, int port) {
        box.config().setAutoRead(false);
        new Bootstrap().group(group).channel(NioSocketChannel.class).handler(new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel ch) {
                ch.pipeline().addLast(new Pipe(box));
            }
        }).connect(host, port).addListener((ChannelFutureListener) f -> {
            if (f.isSuccess()) {
                box.pipeline().get(Data.class).target = f.channel();
                box.writeAndFlush(Unpooled.wrappedBuffer(CONNECT_OK));
                dataUp(box);
            } else {
                print("CONNECT FAILED " + f.cause());
                box.writeAndFlush(Unpooled.wrappedBuffer(CONNECT_REFUSED));
            }
            box.config().setAutoRead(true);
        });
    }

    /** Data from the box. */
    class Data extends ChannelInboundHandlerAdapter {
        volatile Channel target;

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            ByteBuf in = (ByteBuf) msg;
            switch (options.get("data")) {
                case "ntp" -> answerNtp(ctx, in);
                case "connect" -> {
                    if (target != null) {
                        target.writeAndFlush(in);
                    } else {
                        in.release();
                    }
                }
                default -> {
                    print("ANSWER " + in.toString(StandardCharsets.UTF_8));
                    Channel to = requester;
                    if (to != null && to.isActive()) {
                        to.writeAndFlush(in);
                    } else {
                        in.release();
                    }
                }
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            if (target != null) {
                target.close();
            }
            if (tunnel == ctx.channel()) {
                tunnel = null;
            }
        }
    }

    /** Answers a client NTP packet (mode 3) with a server packet (mode 4) of the stub's clock. */
    static void answerNtp(ChannelHandlerContext ctx, ByteBuf request) {
        try {
            if (request.readableBytes() < 48) {
                return;
            }
            print("NTP REQUEST");
            long now = System.currentTimeMillis();
            ByteBuf answer = Unpooled.buffer(48);
            int version = (request.getByte(0) >> 3) & 7;
            answer.writeByte((version << 3) | 4).writeByte(1).writeByte(request.getByte(2)).writeByte(-20);
            answer.writeInt(0).writeInt(0).writeBytes("LOCL".getBytes(StandardCharsets.US_ASCII));
            writeNtpTime(answer, now);
            answer.writeBytes(request, 40, 8);
            writeNtpTime(answer, now);
            writeNtpTime(answer, now);
            ctx.writeAndFlush(answer);
        } finally {
            request.release();
        }
    }

    static void writeNtpTime(ByteBuf out, long millis) {
        out.writeInt((int) (millis / 1000 + NTP_EPOCH_OFFSET));
        out.writeInt((int) ((millis % 1000) * 0x100000000L / 1000));
    }

    /** Bytes of the CONNECT target back into the tunnel. */
    static class Pipe extends ChannelInboundHandlerAdapter {
        private final Channel box;

        Pipe(Channel box) {
            this.box = box;
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            box.writeAndFlush(msg);
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            box.close();
        }
    }

    /** A connection to --requests-port: its bytes go through the tunnel as a request. */
    class Requests extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            Channel to = tunnel;
            ByteBuf in = (ByteBuf) msg;
            if (to == null) {
                print("NO TUNNEL");
                in.release();
                ctx.close();
                return;
            }
            requester = ctx.channel();
            print("REQUEST " + in.toString(StandardCharsets.UTF_8).lines().findFirst().orElse(""));
            ChannelFuture write = to.writeAndFlush(in);
            write.addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
        }
    }
}
