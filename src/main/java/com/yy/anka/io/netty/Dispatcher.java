package com.yy.anka.io.netty;

import io.netty.channel.Channel;

/**
 * Receives each decoded inbound message with the channel it came on.
 */
public interface Dispatcher {

    void dispatch(Channel channel, Object message) throws Exception;
}
