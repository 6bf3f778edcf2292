/*
 * Callback that lets a component adjust a NioClientBootstrap before use.
 */
package com.yy.anka.io.client.netty;

public interface NioClientBootstrapConfigurable {

    /**
     * <pre>配置nioClientBootstrap
     * </pre>
     */
    void configNioClientBootstrap(NioClientBootstrap bootstrap);

}
