package com.yy.anka.io.core.ping;

/**
 * The reply to a Ping: a thrift bean with one field, the time in ms.
 */
public class Pong {

    private long timestamp;

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
