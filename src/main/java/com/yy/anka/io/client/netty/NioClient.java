/*
 * Sends packets over a single Netty channel that is opened lazily and reopened on demand. send
 * connects first when no active channel exists, then writes without waiting for the result. A
 * failed write closes the channel, so connected() turns false and the next send reconnects. close
 * shuts the channel and marks the client closed for good, after which send throws.
 */
package com.yy.anka.io.client.netty;

import com.yy.anka.io.netty.Client;
import com.yy.ent.commons.protopack.base.Packet;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

import java.net.SocketAddress;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NioClient
 * 
 */
public class NioClient implements Client<Packet> {

	protected final static Logger logger = LoggerFactory.getLogger(NioClient.class);
	private NioClientBootstrap nioClientBootstrap;
	private String ip;
	private int port;
	/**
	 * Volatile so a channel opened by one thread is seen by senders on other threads without
	 * holding the lock.
	 */
	private volatile Channel channel;
	/**
	 * Once set, it stays true, and both send and connect refuse to run.
	 */
	private volatile boolean closed;
	private final Lock connectLock = new ReentrantLock();

	public NioClient(String ip, int port, NioClientBootstrap nioClientBootstrap) throws Exception {
		this.ip = ip;
		this.port = port;
		this.nioClientBootstrap = nioClientBootstrap;
	}

	@Override
	public void send(Packet req) throws Exception {
	    if (closed()) {
            throw new IllegalStateException("client already closed");
        }
		if (connected()) {
			actuallySend(req);
		} else {
			connect();
			actuallySend(req);
		}
	}

	/**
	 * Checks connected() again under the lock, so when several senders race only the first opens a
	 * channel and the rest reuse it.
	 */
	private void connect() throws Exception {
        if (closed()) {
            throw new IllegalStateException("client already closed");
        }
        connectLock.lock();
        try {
            if (connected()) {
                return;
            }
            ChannelFuture future = nioClientBootstrap.getBootstrap().connect(ip, port);
            // Blocks the caller until the connect finishes or the bootstrap's connect timeout
            // expires.
            future.awaitUninterruptibly();
            if (!future.isSuccess()) {
                // The Netty failure cause is wrapped so the caller of send sees why the connect
                // failed.
                throw new Exception(future.cause());
            }
            this.channel = future.channel();
        } finally {
            connectLock.unlock();
        }
	}

	/**
	 * Assumes channel is non-null, which send guarantees by connecting first; the write result
	 * arrives later on the listener.
	 */
	private void actuallySend(final Packet req) throws Exception {
		channel.writeAndFlush(req).addListener(new ChannelFutureListener() {

			@Override
			public void operationComplete(ChannelFuture future) throws Exception {
				// A failed write is only logged and the channel closed; the caller of send is not
				// told, and the packet is not resent.
				if (!future.isSuccess()) {
					logger.warn("send Packet " + req + " error", future.cause());
					closeChannel();
				}
			}
		});
	}

	/**
	 * 单个client才调用.
	 * <p>
	 * 不能被底层调用,否则业务层还在用, 会抛异常
	 */
    public void close() {
        // Closes the channel before setting the flag; closeChannel leaves the channel reference in
        // place, and connected() relies on isActive to report it down.
        closeChannel();
        closed = true;
    }

    private void closeChannel() {
        if (channel != null) {
            ChannelFuture cf = channel.close();
            cf.addListener(new ChannelFutureListener() {

                @Override
                public void operationComplete(ChannelFuture future) throws Exception {
                    if (!future.isSuccess()) {
                        logger.warn("close channel " + getRemoteAddress() + " error", future.cause());
                    }
                }
            });
        }
    }

	/**
	 * True only for a channel that exists and is still active, so a closed but retained channel
	 * triggers a reconnect.
	 */
	public boolean connected() {
		return channel != null && channel.isActive();
	}

	public SocketAddress getRemoteAddress() {
		if (channel != null) {
			return channel.remoteAddress();
		}
		return null;
	}

    public boolean closed() {
        return closed;
    }

}
