/*
 * Holds the Netty client Bootstrap that every NioClient uses to open channels. Callers set the
 * dispatcher, error handler, codec, connect timeout and optionally a worker group, then call init;
 * getBootstrap returns null until init has run. Each channel gets a pipeline of decoder, encoder
 * and one shared business handler. stop shuts down the worker group.
 */
package com.yy.anka.io.client.netty;

import com.yy.anka.io.netty.Dispatcher;
import com.yy.anka.io.netty.ErrorHandler;
import com.yy.anka.io.netty.NettyHandler;
import com.yy.anka.io.netty.codec.Codec;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollSocketChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import org.apache.commons.lang3.SystemUtils;

/**
 * NioClientBootstrap
 * 
 */
public class NioClientBootstrap {

	private Dispatcher handlerDispatcher;
	private ErrorHandler errorHandler;// 处理系统异常及其他框架异常
	/**
	 * Connect timeout in milliseconds; it is copied into the bootstrap only by init, so changing
	 * it afterwards affects nothing until init runs again.
	 */
	private int ctimeout = 10_000;
	private Bootstrap bootstrap;
	private EventLoopGroup workerGroup;
	// codec
	private Codec<?> codec;

	public NioClientBootstrap() {

	}

	public NioClientBootstrap(Dispatcher dispatcher, int ctimeout) {
		this.handlerDispatcher = dispatcher;
		this.ctimeout = ctimeout;
	}

	public void init() {
		// A worker group supplied through setWorkerGroup is kept; otherwise one is created here.
		if (workerGroup == null) {
			// Epoll on Linux, NIO elsewhere; the channel class below uses the same test, so the
			// group and channel type always match.
			workerGroup = SystemUtils.IS_OS_LINUX ? new EpollEventLoopGroup() : new NioEventLoopGroup();
		}
		bootstrap = new Bootstrap();
		// nettyhandler
		final NettyHandler nettyHandler = new NettyHandler(handlerDispatcher, errorHandler);
		bootstrap.group(workerGroup)//
				.channel(SystemUtils.IS_OS_LINUX ? EpollSocketChannel.class : NioSocketChannel.class)
				.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, ctimeout)//
				.handler(new ChannelInitializer<SocketChannel>() {
					@Override
					protected void initChannel(SocketChannel ch) throws Exception {
						// The codec field is read when each channel is initialised, so it must be
						// set before the first connect.
						ch.pipeline().addLast("decode", codec.getDecoder());
						ch.pipeline().addLast("encode", codec.getEncoder());
						ch.pipeline().addLast("business_handler", nettyHandler);
					}
				});
	}

	public Bootstrap getBootstrap() {
		return bootstrap;
	}

	public int getCtimeout() {
		return ctimeout;
	}

	public void setCtimeout(int ctimeout) {
		this.ctimeout = ctimeout;
	}

	public Dispatcher getHandlerDispatcher() {
		return handlerDispatcher;
	}

	public void setHandlerDispatcher(Dispatcher handlerDispatcher) {
		this.handlerDispatcher = handlerDispatcher;
	}

	public EventLoopGroup getWorkerGroup() {
		return workerGroup;
	}

	public void setWorkerGroup(EventLoopGroup workerGroup) {
		this.workerGroup = workerGroup;
	}

	public void setErrorHandler(ErrorHandler errorHandler) {
		this.errorHandler = errorHandler;
	}

	public Codec<?> getCodec() {
		return codec;
	}

	public void setCodec(Codec<?> codec) {
		this.codec = codec;
	}

    /**
     * Shuts down the group even when it was supplied from outside, which stops every channel using
     * it.
     */
    public void stop() {
        if (workerGroup != null) {
            workerGroup.shutdownGracefully();
        }
    }

}
