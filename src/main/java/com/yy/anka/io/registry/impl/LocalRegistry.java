/*
 * Registry that needs no lookup: each getProvider call wraps the meta's direct addresses in a new
 * LocalProvider, which has no listeners.
 */
package com.yy.anka.io.registry.impl;

import com.yy.anka.io.registry.Provider;
import com.yy.anka.io.registry.ProviderMeta;
import com.yy.anka.io.registry.Registry;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Serves the direct addresses of the config as they are.
 */
public class LocalRegistry implements Registry {

    @Override
    public Provider getProvider(ProviderMeta providerMeta) {
        // Any meta other than LocalProviderMeta fails here with a ClassCastException.
        return new LocalProvider(((LocalProviderMeta) providerMeta).getDirectAddress());
    }

    /**
     * A fixed list of addresses.
     */
    public static class LocalProvider implements Provider<InetSocketAddress> {

        private final List<InetSocketAddress> addresses;

        public LocalProvider(InetSocketAddress[] directAddress) {
            // Arrays.asList views the array without copying it; a null array gives an empty list,
            // so select finds no node later.
            addresses = directAddress != null ? Arrays.asList(directAddress) : new ArrayList<InetSocketAddress>();
        }

        @Override
        public List<InetSocketAddress> getProvideInfos() {
            return addresses;
        }
    }
}
