package com.yy.anka.io.netty;

import io.netty.channel.Channel;

/**
 * Handles an exception raised on a channel.
 */
public interface ErrorHandler {

    void handleError(Channel channel, Throwable cause);
}
