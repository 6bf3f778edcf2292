package com.yy.anka.io.rpc.exception;

/**
 * Failure of a remote call. type carries the thrift or transport error type where there is one.
 */
public class AnkaException extends Exception {

    private final int type;

    public AnkaException(String msg, int type) {
        super(msg);
        this.type = type;
    }

    public AnkaException(String msg, Throwable cause, int type) {
        super(msg, cause);
        this.type = type;
    }

    public AnkaException(String msg, Throwable cause) {
        this(msg, cause, 0);
    }

    public int getType() {
        return type;
    }
}
