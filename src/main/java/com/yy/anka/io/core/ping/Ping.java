package com.yy.anka.io.core.ping;

/**
 * The request of a connection check (`anka_thrift_pingpong`): a thrift bean with one field, the
 * time in ms.
 */
public class Ping {

    private long timestamp;

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
