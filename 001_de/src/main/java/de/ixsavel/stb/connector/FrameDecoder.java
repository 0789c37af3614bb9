/*
 * Splits the inbound byte stream into frames with a 4-byte header (a reserved byte, a protocol
 * byte and a 2-byte payload length) and passes on only the payload. Netty's length-field decoder
 * does the buffering and slicing.
 */
package de.ixsavel.stb.connector;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.util.AttributeKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FrameDecoder extends LengthFieldBasedFrameDecoder {

    private static final Logger log = LoggerFactory.getLogger(FrameDecoder.class);

    private final AttributeKey<Socks5TlsState> tlsStateKey = AttributeKey.valueOf("tlsStateKey");

    private final static int LENGTH_FIELD_OFFSET = 2;
    private final static int LENGTH_FIELD_LENGTH = 2;
    private final static int INITIAL_BYTES_TO_STRIP = 4;
    private final static int LENGTH_ADJUSTMENT = 0;
    /**
     * 65535, the largest 2-byte length, plus the 4 header bytes, so the size limit never rejects a
     * frame the header can describe.
     */
    private final static int MAX_FRAME_LENGTH = 65539;

    public FrameDecoder() {
        super(MAX_FRAME_LENGTH, LENGTH_FIELD_OFFSET, LENGTH_FIELD_LENGTH, LENGTH_ADJUSTMENT, INITIAL_BYTES_TO_STRIP);
    }

    @Override
    protected Object decode(ChannelHandlerContext ctx, ByteBuf in) throws Exception {

        // The TLS state is read only for trace logging; framing is the same in every state.
        Socks5TlsState tlsState = ctx.channel().attr(tlsStateKey).get();
        log.trace("TLS State {}", tlsState);

        // Byte 0 reserved byte
        // Byte 1 u-proto info
        // Byte 2-3 Length
        // Byte 4-x Payload

        return super.decode(ctx, in);
    }
}
