package com.yy.anka.io.netty;

/**
 * A client that sends messages of type T to one server.
 */
public interface Client<T> {

    void send(T message) throws Exception;
}
