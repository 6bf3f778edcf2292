/*
 * Maps one client class config to the provider metadata type that a given registry kind expects.
 */
package com.yy.anka.io.client.registry;

import com.yy.anka.io.client.route.ClientClassConfig;
import com.yy.anka.io.registry.ProviderMeta;

public interface ClassProviderMetaBuilder<T extends ProviderMeta> {
    T buildMeta(ClientClassConfig clientClassConfig);
}
