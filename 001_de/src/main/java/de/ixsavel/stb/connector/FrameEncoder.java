/*
 * Writes each outbound payload behind the same 4-byte header the decoder strips: a fixed 0x01
 * byte, the channel's current TLS state value, then a 2-byte payload length.
 */
package de.ixsavel.stb.connector;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.util.AttributeKey;

import java.util.List;

public class FrameEncoder extends LengthFieldPrepender {



    private final AttributeKey<Socks5TlsState> tlsStateKey = AttributeKey.valueOf("tlsStateKey");

    private final static int LENGTH_FIELD_LENGTH = 2;


    public FrameEncoder() {
        super(LENGTH_FIELD_LENGTH);
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, ByteBuf msg, List<Object> out) throws Exception {
        // The attribute must be set before the first write, because getValue is called on it
        // directly.
        Socks5TlsState tlsState = ctx.channel().attr(tlsStateKey).get();

        // add the reserved byte
        out.add(ctx.alloc().buffer(1).writeByte(0x01));
        // add info for u proto
        out.add(ctx.alloc().buffer(1).writeByte(tlsState.getValue()));

        // Appends the length and then the payload after the two bytes added above, giving the
        // order the decoder expects.
        super.encode(ctx, msg, out);
    }
}
