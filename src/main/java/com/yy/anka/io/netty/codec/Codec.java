package com.yy.anka.io.netty.codec;

import io.netty.channel.ChannelHandler;

/**
 * The decoder and encoder of messages of type T. Each call gives a new handler, as a decoder
 * keeps the state of one channel.
 */
public interface Codec<T> {

    ChannelHandler getDecoder();

    ChannelHandler getEncoder();
}
