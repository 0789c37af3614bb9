/*
 * Acts once per channel, when it becomes active: it marks the channel as being in the DATA stage,
 * posts CONNECTED and then gives its place in the pipeline to a handler from the factory.
 */
package de.ixsavel.stb.connector;

import com.google.common.eventbus.EventBus;

import de.ixsavel.stb.events.EventType;
import de.ixsavel.stb.events.SmgwCommunicationEvent;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.AttributeKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TlsClientHandler extends ChannelInboundHandlerAdapter{
	
    private static final Logger log = LoggerFactory.getLogger(NtpDataHandler.class);
    
    private ChannelHandlerFactory channelHandlerFactory;
    
	private EventBus eventBus;
    
    private final AttributeKey<Socks5TlsState> tlsStateKey = AttributeKey.valueOf("tlsStateKey");
    
    public TlsClientHandler(ChannelHandlerFactory channelHandlerFactory, EventBus eventBus) {
		this.channelHandlerFactory = channelHandlerFactory;
		this.eventBus = eventBus;
	}

	@Override
    public void channelActive(final ChannelHandlerContext ctx) {
        log.info("Connected to the TLS-Gateway at {}", ctx.channel().remoteAddress());
        // Stored under the shared tlsStateKey name, which lets TlsClient.isConnected report true
        // for this channel.
        ctx.channel().attr(tlsStateKey).set(Socks5TlsState.DATA);
        eventBus.post(new SmgwCommunicationEvent(EventType.CONNECTED));
        // Replace this handler with the connection handler from the factory
        log.debug("Before {}", ctx.pipeline().toMap().keySet().toString());
        ChannelHandler smgwClientConnHandler = channelHandlerFactory.newHandler();
        // The new handler is added right after this one, by name, before this one is removed, so
        // it takes the same position; the name must match the one TlsClientInitializer uses.
        ctx.pipeline().addAfter("smgwClient", "smgwClientConnHandler", smgwClientConnHandler);
        ctx.pipeline().remove("smgwClient");
        log.debug("After {}", ctx.pipeline().toMap().keySet().toString());  
        log.info("fireChannelActive");
        // Fired after the swap so that the handler from the factory receives channelActive;
        // without it the new handler would never learn that the channel is active.
        ctx.fireChannelActive();
    }

}
