/*
 * Lookup data for S2sRegistry: the dst the daemon is asked about, or direct addresses that replace
 * it.
 */
package com.yy.anka.io.registry.impl;

import com.yy.anka.io.registry.ProviderMeta;

import java.net.InetSocketAddress;

public class S2sProviderMeta implements ProviderMeta {

    /**
     * The service name the s2s daemon reports servers for.
     */
    private String dst;

    /**
     * When non-empty, S2sRegistry serves these as a LocalProvider and never subscribes to the
     * daemon.
     */
    private InetSocketAddress[] directAddress;

    public String getDst() {
        return dst;
    }

    public void setDst(String dst) {
        this.dst = dst;
    }

    public InetSocketAddress[] getDirectAddress() {
        return directAddress;
    }

    public void setDirectAddress(InetSocketAddress[] directAddress) {
        this.directAddress = directAddress;
    }
}
