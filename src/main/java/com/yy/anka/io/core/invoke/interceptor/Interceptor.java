package com.yy.anka.io.core.invoke.interceptor;

/**
 * Runs around a call; it passes control on by calling invoker.invoke().
 */
public interface Interceptor {

    void intercept(Invoker invoker) throws Exception;
}
