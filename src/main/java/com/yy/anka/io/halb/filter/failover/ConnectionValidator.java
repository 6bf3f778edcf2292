package com.yy.anka.io.halb.filter.failover;

/**
 * Checks a pooled connection before it is handed out.
 */
public interface ConnectionValidator<T> {

    boolean isValid(T connection);
}
