/*
 * Builds S2S registry metadata from exactly two config fields, the destination service name and
 * the direct target addresses.
 */
package com.yy.anka.io.client.registry.impl;

import com.yy.anka.io.client.registry.ClassProviderMetaBuilder;
import com.yy.anka.io.client.route.ClientClassConfig;
import com.yy.anka.io.registry.impl.S2sProviderMeta;

public class S2sClassProviderMetaBuilder implements ClassProviderMetaBuilder<S2sProviderMeta> {

    @Override
    public S2sProviderMeta buildMeta(ClientClassConfig clientClassConfig) {
        S2sProviderMeta s2sProviderMeta = new S2sProviderMeta();
        s2sProviderMeta.setDst(clientClassConfig.getDst());
        s2sProviderMeta.setDirectAddress(clientClassConfig.getDirectAddress());
        return s2sProviderMeta;
    }
}
