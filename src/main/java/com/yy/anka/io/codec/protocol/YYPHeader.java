package com.yy.anka.io.codec.protocol;

/**
 * Header of a YYP frame: the uri the frame is sent to.
 */
public class YYPHeader {

    private final int uri;

    public YYPHeader(int uri) {
        this.uri = uri;
    }

    /**
     * The uri in decimal.
     */
    public String uri() {
        return String.valueOf(uri);
    }
}
