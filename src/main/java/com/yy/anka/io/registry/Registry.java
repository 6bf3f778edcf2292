package com.yy.anka.io.registry;

/**
 * Where the servers of a service are found.
 */
public interface Registry {

    Provider getProvider(ProviderMeta providerMeta);
}
