/*
 * Single callback that runs one invocation and may throw any exception.
 */
package com.yy.anka.io.core.invoke.interceptor;

public interface Invoker {

    void invoke() throws Exception;
}
