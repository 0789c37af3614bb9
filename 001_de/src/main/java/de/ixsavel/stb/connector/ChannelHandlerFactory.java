package de.ixsavel.stb.connector;

import io.netty.channel.ChannelHandler;

/**
 * Each call must return a new instance, since a handler holding per-channel state cannot be shared
 * between channels.
 */
public interface ChannelHandlerFactory {
    /**
     * Should create and return a new instance of a ChannelHandler
     * @return The created channel Handler
     */
    ChannelHandler newHandler();
}
