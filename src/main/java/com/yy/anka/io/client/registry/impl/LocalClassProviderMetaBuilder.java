/*
 * Builds metadata for a local registry. It carries only the config's direct target addresses, and
 * no other config field is read.
 */
package com.yy.anka.io.client.registry.impl;

import com.yy.anka.io.client.registry.ClassProviderMetaBuilder;
import com.yy.anka.io.client.route.ClientClassConfig;
import com.yy.anka.io.registry.impl.LocalProviderMeta;

public class LocalClassProviderMetaBuilder implements ClassProviderMetaBuilder<LocalProviderMeta> {

    @Override
    public LocalProviderMeta buildMeta(ClientClassConfig clientClassConfig) {
        LocalProviderMeta localProviderMeta = new LocalProviderMeta();
        localProviderMeta.setDirectAddress(clientClassConfig.getDirectAddress());
        return localProviderMeta;
    }
}
