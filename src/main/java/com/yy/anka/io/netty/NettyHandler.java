package com.yy.anka.io.netty;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands each decoded inbound message to the dispatcher and each exception to the error handler.
 * One instance is shared by every channel of a bootstrap.
 */
@ChannelHandler.Sharable
public class NettyHandler extends ChannelInboundHandlerAdapter {

    private static final Logger logger = LoggerFactory.getLogger(NettyHandler.class);

    private final Dispatcher dispatcher;

    private final ErrorHandler errorHandler;

    public NettyHandler(Dispatcher dispatcher, ErrorHandler errorHandler) {
        this.dispatcher = dispatcher;
        this.errorHandler = errorHandler;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        dispatcher.dispatch(ctx.channel(), msg);
    }

    /**
     * Without an error handler, logs the exception and closes the channel.
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        if (errorHandler != null) {
            errorHandler.handleError(ctx.channel(), cause);
        } else {
            logger.warn("channel " + ctx.channel().remoteAddress() + " error, closing it", cause);
            ctx.close();
        }
    }
}
