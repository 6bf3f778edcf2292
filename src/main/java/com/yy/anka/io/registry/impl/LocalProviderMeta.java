/*
 * Holds the fixed server addresses that LocalRegistry serves; a null array yields no servers.
 */
package com.yy.anka.io.registry.impl;

import com.yy.anka.io.registry.ProviderMeta;

import java.net.InetSocketAddress;

public class LocalProviderMeta implements ProviderMeta {

    private InetSocketAddress[] directAddress;

    public InetSocketAddress[] getDirectAddress() {
        return directAddress;
    }

    public void setDirectAddress(InetSocketAddress[] directAddress) {
        this.directAddress = directAddress;
    }
}
